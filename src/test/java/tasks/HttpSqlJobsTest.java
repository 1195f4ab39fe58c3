package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import com.crushftp.client.Common;
import com.crushftp.job.JobBroker;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Http against a JDK HttpServer on loopback, SQL against the PostgreSQL that .ci/run starts. */
class HttpSqlJobsTest {
	static HttpServer server;
	static String base;
	static Vector<Properties> seen = new Vector<>();
	// the next calls to /flaky that answer 500; cancel makes the next call cancel the running jobs
	static int failures;
	static boolean cancel;
	static String dbUrl = setting("QUALALOR_DB_URL", "jdbc:postgresql://127.0.0.1:5432/qualalor");
	static String dbUser = setting("QUALALOR_DB_USER", "qualalor"), dbPass = setting("QUALALOR_DB_PASS", "qualalor");

	@TempDir
	File dir;

	static String setting(String key, String def) {
		return System.getProperty(key, System.getenv(key) == null ? def : System.getenv(key));
	}

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Properties r = new Properties();
			r.put("method", ex.getRequestMethod());
			r.put("uri", ex.getRequestURI().toString());
			ex.getRequestHeaders().forEach((k, v) -> r.put(k.toLowerCase(), v.get(0)));
			r.put("body", new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			seen.add(r);
			String path = ex.getRequestURI().getPath();
			if (cancel) {
				cancel = false;
				for (Object t : JobBroker.runningTasks)
					((Properties) t).put("status", "cancelled");
			}
			int code = path.startsWith("/code/") ? Integer.parseInt(path.substring(6)) : path.startsWith("/flaky") && failures-- > 0 ? 500 : 200;
			byte[] out = (path.equals("/token") ? "{\"access_token\":\"tok" + seen.size() + "\"}" : "got " + r.getProperty("body")).getBytes("UTF-8");
			ex.getResponseHeaders().add("Set-Cookie", "s=" + seen.size());
			ex.sendResponseHeaders(code, code == 204 ? -1 : out.length);
			ex.getResponseBody().write(code == 204 ? new byte[0] : out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@BeforeEach
	void setUp() {
		home(dir);
		seen.clear();
		failures = 0;
	}

	Properties http(String name, String url, String... kv) {
		Properties t = task("Http", name, "destUrl", base + url, "httpMethod", "post", "maxFiles", "100", "delay", "0", "retry_delay", "0");
		for (int x = 0; x + 1 < kv.length; x += 2)
			t.put(kv[x], kv[x + 1]);
		return t;
	}

	static Vector headers(String... values) {
		Vector v = new Vector();
		for (String s : values) {
			Properties h = new Properties();
			h.put("value", s);
			v.addElement(h);
		}
		return v;
	}

	Vector items() throws Exception {
		return files(new File(dir, "in"), "a.txt", "one", "b.txt", "second");
	}

	@Test
	void httpJob() throws Exception {
		Properties t = http("post", "/in/{name}", "post", "name={name}&size={size}", "username", "bob", "password", "pw", "save_result", "true", "save_result_file", dir + "/out/{name}.resp", "save_result_add", "true");
		t.put("headers", headers("X-Item: {name}"));
		Properties tracker = run(job("http", t), items());
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals(2, seen.size());
		Properties r = seen.get(1);
		assertEquals("POST /in/b.txt name=b.txt&size=6 b.txt", r.get("method") + " " + r.get("uri") + " " + r.get("body") + " " + r.get("x-item"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes()), r.get("authorization"));
		assertEquals("got name=a.txt&size=3", Files.readString(new File(dir, "out/a.txt.resp").toPath()));
		Vector out = out(tracker, "post");
		assertEquals(4, out.size());
		assertEquals("200", ((Properties) out.elementAt(2)).getProperty("http_response_code"));
		assertTrue(((Properties) out.elementAt(3)).getProperty("url").endsWith("/out/b.txt.resp"));
		// without save_result the body goes to the item, and a GET sends no body nor Content-Type
		t = http("get", "/q?n={name}", "httpMethod", "get");
		tracker = run(job("http", t), items());
		assertEquals("got", ((Properties) out(tracker, "get").elementAt(1)).getProperty("http_response_log"));
		assertEquals("s=4", ((Properties) out(tracker, "get").elementAt(1)).getProperty("set-cookie"));
		assertEquals("GET /q?n=b.txt null", seen.get(3).get("method") + " " + seen.get(3).get("uri") + " " + seen.get(3).get("content-type"));
	}

	@Test
	void uploads() throws Exception {
		Properties tracker = run(job("up", http("raw", "/raw/{name}", "httpMethod", "put", "post", "{file}")), items());
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("PUT /raw/b.txt second 6", seen.get(1).get("method") + " " + seen.get(1).get("uri") + " " + seen.get(1).get("body") + " " + seen.get(1).get("content-length"));
		// multipart: form fields from post, the file part named by "file", the submit entry and the closing boundary
		Properties t = http("multi", "/form/{name}", "post", "note={name}&file=upload&submit=Send");
		t.put("headers", headers("Content-Type: multipart/form-data"));
		tracker = run(job("up", t), items());
		assertEquals("completed", tracker.getProperty("status"));
		String body = seen.get(3).getProperty("body"), boundary = seen.get(3).getProperty("content-type").split("boundary=")[1];
		assertEquals(body.length(), Integer.parseInt(seen.get(3).getProperty("content-length")));
		assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nb.txt\r\n"), body);
		assertTrue(body.contains("name=\"upload\"; filename=\"b.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nsecond\r\n"), body);
		assertTrue(body.endsWith("name=\"submit\"\r\n\r\nSend\r\n--" + boundary + "--\r\n"), body);
	}

	@Test
	void responseCodesAndRetries() throws Exception {
		// two failed attempts, then the third of retries=2 answers 200
		failures = 2;
		Properties tracker = run(job("codes", http("flaky", "/flaky", "retries", "2")), items());
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals(4, seen.size());
		// a code outside success_response_codes fails the step on the first item, which stays in the output
		seen.clear();
		tracker = run(job("codes", http("c404", "/code/404", "retries", "1")), items());
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertEquals(2, seen.size());
		assertTrue(log(tracker).contains("HTTP Response Code:404:Not Found"));
		assertEquals(2, out(tracker, "c404").size());
		tracker = run(job("codes", http("c404", "/code/404", "success_response_codes", "200,404")), items());
		assertEquals("completed", tracker.getProperty("status"));
		// a bodyless 204 is a success by default
		tracker = run(job("codes", http("c204", "/code/204")), items());
		assertEquals("completed", tracker.getProperty("status"));
		// a setting that fails before the first attempt fails the step too
		tracker = run(job("codes", http("bad", "/x", "retries", "two")), items());
		assertEquals("completed-errors", tracker.getProperty("status"));
		// maxFiles=1 in a 10 s window: each call past the first waits "delay" ms
		long start = System.currentTimeMillis();
		run(job("codes", http("slow", "/x", "maxFiles", "1", "delay", "400")), items());
		assertTrue(System.currentTimeMillis() - start >= 400);
	}

	@Test
	void queuedCallsReplay() throws Exception {
		// a failed call of a *_QUEUE task is kept and replayed first by the next run
		failures = 1;
		Properties t = http("send_QUEUE", "/flaky/{name}", "post", "n={name}");
		assertEquals("completed-errors", run(job("queue", t), items()).getProperty("status"));
		assertEquals(1, seen.size());
		Properties tracker = run(job("queue", t), items());
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("n=a.txt,n=a.txt,n=a.txt,n=b.txt", seen.get(0).get("body") + "," + seen.get(1).get("body") + "," + seen.get(2).get("body") + "," + seen.get(3).get("body"));
		assertTrue(log(tracker).contains("QUEUE_RETRY:Finished processing prior failed queue...0 items remain."));
		// a job cancelled during the replay stops before its first item and hands on no null item
		failures = 1;
		run(job("queue", t), items());
		cancel = true;
		tracker = run(job("queue", t), items());
		assertEquals(6, seen.size());
		assertFalse(out(tracker, "send_QUEUE").contains(null));
	}

	@Test
	void oauthAndAwsSignature() throws Exception {
		Properties profile = new Properties();
		profile.put("token_url", base + "/token");
		profile.put("client_id", "id1");
		profile.put("client_secret", "s&1");
		Common.writeXMLObject(dir + "/connect_profiles/api.XML", profile, "connect_profile");
		Properties t = http("oauth", "/api", "post", "x={name}", "http_oauth_profile", "{connect_start}api{connect_end}", "username", "bob");
		assertEquals("completed", run(job("auth", t), items()).getProperty("status"));
		assertEquals("grant_type=client_credentials&client_id=id1&client_secret=s%261", seen.get(0).get("body"));
		assertEquals("Bearer tok1", seen.get(1).get("authorization"));
		assertEquals("Bearer tok3", seen.get(3).get("authorization"));
		// AWS signature v4 (a v12 feature: the v12_beta preference opens it here)
		Common.System2.put("v12_beta", "true");
		try {
			seen.clear();
			t = http("aws", "/api/v1?b=2&a=1", "post", "x={name}", "http_auth_type", "aws", "aws_access_key", "AKID", "aws_secret_key", "secret", "aws_region", "eu-west-1", "aws_service", "execute-api", "aws_session_token", "tok");
			assertEquals("completed", run(job("auth", t), items()).getProperty("status"));
			// iam_lookup with a blank secret key looks the instance role up, which fails here
			Properties tracker = run(job("auth", http("iam", "/api", "http_auth_type", "aws", "aws_access_key", "iam_lookup")), items());
			assertTrue(log(tracker).contains("No cloud instance metadata service is reachable here"), log(tracker));
		} finally {
			Common.System2.remove("v12_beta");
		}
		Properties r = seen.get(0);
		String date = r.getProperty("x-amz-date");
		assertTrue(r.getProperty("authorization").matches("AWS4-HMAC-SHA256 Credential=AKID/" + date.substring(0, 8) + "/eu-west-1/execute-api/aws4_request, SignedHeaders=host;x-amz-content-sha256;x-amz-date;x-amz-security-token, Signature=[0-9a-f]{64}"), r.getProperty("authorization"));
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("x=a.txt".getBytes())), r.get("x-amz-content-sha256"));
		assertEquals("tok", r.get("x-amz-security-token"));
	}

	static Connection db() throws Exception {
		Connection c = null;
		try {
			c = DriverManager.getConnection(dbUrl, dbUser, dbPass);
		} catch (Exception e) {
			Assumptions.assumeTrue(false, "no database at " + dbUrl + ": " + e);
		}
		c.createStatement().execute("drop table if exists qualalor_files");
		c.createStatement().execute("create table qualalor_files (name varchar(100) primary key, size int)");
		return c;
	}

	Properties sql(String name, String query, String... kv) {
		Properties t = task("SQL", name, "db_url", dbUrl, "db_user", dbUser, "db_pass", dbPass, "db_driver", "org.postgresql.Driver", "db_driver_file", "", "db_query", query);
		for (int x = 0; x + 1 < kv.length; x += 2)
			t.put(kv[x], kv[x + 1]);
		return t;
	}

	@Test
	void sqlJob() throws Exception {
		try (Connection c = db()) {
			// the driver read from db_driver_file by its own class loader
			System.setProperty("crushftp.security.classloader", "true");
			String jar = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			Properties insert = sql("insert", "insert into qualalor_files values ('{name}', {size})", "db_driver_file", jar);
			Properties select = sql("select", "update qualalor_files set size = size * 2 where name = '{name}'; select name, size from qualalor_files order by name");
			Properties tracker = run(job("sql", insert, select), items());
			assertEquals("completed", tracker.getProperty("status"));
			Vector out = out(tracker, "select");
			assertEquals(6, out.size());
			Properties a = (Properties) out.elementAt(0), row = (Properties) out.elementAt(5);
			assertEquals("1", a.getProperty("result_count"));
			assertEquals("[name, size]", "" + a.get("sql_columns"));
			// rows count from 1 after the update's count
			assertEquals("b.txt 12 sql://2/", row.get("name") + " " + row.get("size") + " " + row.getProperty("url").substring(0, 8));
			ResultSet rs = c.createStatement().executeQuery("select sum(size) from qualalor_files");
			rs.next();
			assertEquals(18, rs.getInt(1));
		} finally {
			System.clearProperty("crushftp.security.classloader");
		}
	}

	@Test
	void sqlRollbackAndErrors() throws Exception {
		try (Connection c = db()) {
			// with rollback the step is one transaction: the second item's failure undoes the first insert
			Properties t = sql("tx", "insert into qualalor_files values ('x', {size})", "rollback", "true");
			Properties tracker = run(job("sqlerr", t), items());
			assertEquals("completed-errors", tracker.getProperty("status"));
			assertTrue(log(tracker).contains("duplicate key value violates unique constraint"));
			ResultSet rs = c.createStatement().executeQuery("select count(*) from qualalor_files");
			rs.next();
			assertEquals(0, rs.getInt(1));
			// a failed login fails the step with the database's message, before any item
			t = sql("login", "select 1", "db_pass", "wrong", "rollback", "true");
			tracker = run(job("sqlerr", t), items());
			assertTrue(log(tracker).contains("password authentication failed"), log(tracker));
			assertFalse(out(tracker, "login").contains(null));
		}
	}
}
