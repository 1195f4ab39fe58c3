package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import com.crushftp.client.Common;
import crushftp.server.daemon.DMZServerCommon;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlowJobsTest {
	@TempDir
	File dir;

	@BeforeEach
	void setUp() throws Exception {
		home(dir);
		// a job that marks its items with the parent's name and makes a folder per item
		Properties mark = task("UserVariable", "mark", "varName", "ITEM_parent", "varValue", "{parentScheduleName}");
		Properties md = task("MakeDirectory", "md", "destPath", dir + "/made/{name}/");
		link(mark, "success", md);
		Common.writeXMLObject(dir + "/jobs/child/job.XML", graph("child", mark, md), "job");
	}

	Vector items() throws Exception {
		return files(new File(dir, "in"), "a.txt", "1", "b.txt", "22");
	}

	String names(Vector items) {
		String s = "";
		for (Object o : items)
			s += ((Properties) o).getProperty("name") + ",";
		return s;
	}

	Properties jump(Properties j) throws Exception {
		return jump(j, items());
	}

	Properties jump(Properties j, Vector items) throws Exception {
		Properties yes = task("Java", "yes", "full_class", "tasks.Task");
		Properties no = task("Java", "no", "full_class", "tasks.Task");
		j.put("jump_task", "yes");
		j.put("jump_false_task_id", "no");
		Common.System2.put("enterprise_level", "1");
		try {
			return run(graph("jump", j, yes, no), items);
		} finally {
			Common.System2.remove("enterprise_level");
		}
	}

	@Test
	void jumpConditions() throws Exception {
		Properties t = jump(task("Jump", "j", "variable1", "{name}", "variable2", "a.txt"));
		assertEquals("j,yes,no", ran(t));
		assertEquals("a.txt,", names(out(t, "yes")));
		assertEquals("b.txt,", names(out(t, "no")));
		t = jump(task("Jump", "j", "variable1", "{item_count}", "variable2", "1", "variableCondition", "greater than"));
		assertEquals("a.txt,b.txt,", names(out(t, "yes")));
		t = jump(task("Jump", "j", "variable1", "{name}", "variable2", "*b*", "variableCondition", "!match pattern"));
		assertEquals("a.txt,", names(out(t, "yes")));
		// GROUPBY runs the jump_task_id once per distinct value
		t = jump(task("Jump", "j", "variable1", "GROUPBY", "variable2", "{size}", "variableCondition", "matches pattern", "jump_task_id", "yes"));
		assertEquals("j,yes,yes", ran(t));
		// with no items nothing passes the filter
		t = jump(task("Jump", "j", "variable1", "{filtered_count}", "variable2", "0"), new Vector());
		assertEquals("j,yes", ran(t));
		// behind the licence gate the condition is not applied and nothing jumps
		Properties j = task("Jump", "j", "variable1", "{name}", "variable2", "a.txt", "jump_task", "yes");
		t = run(graph("jump", j, task("Java", "yes", "full_class", "tasks.Task")), items());
		assertEquals("j", ran(t));
		assertTrue(log(t).contains("Conditionals only apply for Enterprise licenses."));
	}

	@Test
	void linkJob() throws Exception {
		Properties t = run(job("", task("Link", "l", "link", "job:child")), items());
		assertEquals("completed", t.getProperty("status"), log(t));
		assertTrue(new File(dir, "made/b.txt").isDirectory());
		assertEquals(t.getProperty("scheduleName"), ((Properties) out(t, "l").elementAt(0)).getProperty("ITEM_parent"));
		// run_job runs the job by name through the bridge
		t = run(job("p", task("Link", "l", "link", "job:child", "run_job", "true", "run_job_items", "true")), files(new File(dir, "in"), "c.txt", "3"));
		assertEquals("completed", t.getProperty("status"), log(t));
		assertTrue(new File(dir, "made/c.txt").isDirectory());
		t = run(job("p", task("Link", "l", "link", "job:nojob")), items());
		assertTrue(log(t).contains("Unable to find the given link : job:nojob"));
	}

	@Test
	void linkToTheHost() throws Exception {
		Properties t = run(job("p", task("Link", "l", "link", "plugin:x:name")), items());
		assertEquals("completed-errors", t.getProperty("status"), log(t));
		assertTrue(log(t).contains("No plugins are loaded here."));
		System.setProperty("crushftp.version", "11");
		DMZServerCommon.dmzInstanceNames.put("dmz1", "");
		try {
			t = run(job("p", task("Link", "l", "link", "job:child", "use_dmz", "agent:bob")), items());
			assertTrue(log(t).contains("No agent is connected here: bob"), log(t));
			t = run(job("p", task("Link", "l", "link", "job:child", "use_dmz", "dmz1")), items());
			assertTrue(log(t).contains("No DMZ server is connected here: dmz1"));
			DMZServerCommon.dmzInstanceNames.clear();
			// "All" runs it here and through the bridge, which answers with the linked job's log and items
			t = run(job("p", task("Link", "l", "link", "job:child", "use_dmz", "All")), items());
			assertEquals("completed", t.getProperty("status"), log(t));
			assertTrue(log(t).contains("All:") && log(t).contains("md:MakeDirectory"), log(t));
			assertEquals(2, out(t, "l").size());
			// a linked job that fails on the other servers fails the step
			Common.writeXMLObject(dir + "/jobs/bad/job.XML", job("bad", task("Link", "l", "link", "job:nojob")), "job");
			t = run(job("p", task("Link", "l", "link", "job:bad", "use_dmz", "Opposite Internal")), items());
			assertEquals("completed-errors", t.getProperty("status"), log(t));
		} finally {
			System.clearProperty("crushftp.version");
			DMZServerCommon.dmzInstanceNames.clear();
		}
	}

	@Test
	void linkAfterStartBeforeEnd() throws Exception {
		Properties job = graph("p", task("Java", "main", "full_class", "tasks.Task"));
		job.put("link_after_start", "job:child");
		job.put("link_before_end", "job:child");
		Properties t = run(job, items());
		assertEquals("completed", t.getProperty("status"), log(t));
		assertEquals("!!!Link after start task!!!,mark,md,main,!!!Link before end task!!!,mark,md", ran(t));
		assertEquals(1, ((Vector) job.get("tasks")).size());
		assertTrue(new File(dir, "made/a.txt").isDirectory());
		// a job saved without connections runs the link task first as well
		job = job("q", task("Java", "main", "full_class", "tasks.Task"));
		job.put("link_after_start", "job:child");
		t = run(job, items());
		assertEquals("!!!Link after start task!!!,mark,md,main", ran(t), log(t));
	}

	String v(Properties item, String key) {
		return item.getProperty(key);
	}

	@Test
	void userVariableModes() throws Exception {
		String key = java.util.Base64.getEncoder().encodeToString("k".getBytes());
		Properties uv = task("UserVariable", "uv", "varName", "color", "varValue", "red {name}", "varName1", "ITEM_size2", "varValue1", "{size}{size}",
				"varName2", "USER_INFO_who", "varValue2", "me", "varName3", "GLOBAL_g", "varValue3", "G", "varName4", "ITEM_p", "varValue4", "{properties_parse_start}a=1{n}b=2{properties_parse_end}",
				"varName5", "ITEM_x", "varValue5", "{xml_parse_start}<r><x>3</x></r>{xml_parse_end}", "varName6", "ITEM_j", "varValue6", "{json_parse_start}{\"k\":\"v\"}{json_parse_end}",
				"varName7", "ITEM_s", "varValue7", "{sign_hmacsha256_start:" + key + "}text{sign_hmacsha256_end}", "varName8", "ITEM_l", "varValue8", "{save_list_start}saved{save_list_end}",
				"varName9", "ITEM_q", "varValue9", "{properties_parse_start}c=\u00fc{properties_parse_end}");
		Properties load = task("UserVariable", "load {connect_start}prof{connect_end}", "sourceFilter", "*b.txt", "varName", "ITEM_l", "varValue", "{load_list_start}saved{load_list_end}");
		Properties profile = new Properties();
		profile.put("host", "h1");
		Common.writeXMLObject(System.getProperty("crushftp.jobs_location") + "connect_profiles/prof.XML", profile, "profile");
		try {
			Properties t = run(job("uv", uv, load), items());
			assertEquals("completed", t.getProperty("status"), log(t));
			assertEquals("red b.txt", t.getProperty("color"));
			assertEquals("G", ((Properties) Common.System2.get("global_variables")).getProperty("GLOBAL_g"));
			Properties a = (Properties) out(t, "uv").elementAt(0);
			assertEquals("11|1|2|3|v|\u00fc", v(a, "ITEM_size2") + "|" + v(a, "a") + "|" + v(a, "b") + "|" + v(a, "x") + "|" + v(a, "k") + "|" + v(a, "c"));
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
			mac.init(new javax.crypto.spec.SecretKeySpec("k".getBytes(), "HmacSHA256"));
			assertEquals(java.util.Base64.getEncoder().encodeToString(mac.doFinal("text".getBytes())), v(a, "sign_hmacsha256_value"));
			assertEquals("a.txt,b.txt,", names(out(t, "load {connect_start}prof{connect_end}")));
			assertEquals("h1", ((Properties) out(t, "load {connect_start}prof{connect_end}").elementAt(1)).getProperty("connect_host"));
		} finally {
			Common.System2.remove("global_variables");
		}
		// a list that was never saved loads as no items
		Properties t = run(job("uv", task("UserVariable", "none", "varName", "ITEM_l", "varValue", "{load_list_start}nolist{load_list_end}")), items());
		assertEquals("completed", t.getProperty("status"), log(t));
		assertEquals("", names(out(t, "none")));
		// after an error the task hands on its items, and nothing empty, to the failure path
		Properties bad = task("UserVariable", "bad", "varName", "ITEM_j", "varValue", "{json_parse_start}x");
		Properties ex = task("Exclude", "ex", "sourceFilter", "*.log");
		link(bad, "failure", ex);
		t = run(graph("uv", bad, ex), items());
		assertEquals("bad,ex", ran(t));
		assertEquals("a.txt,b.txt,", names(out(t, "ex")));
		assertEquals(1, ((Vector) t.get("errors")).size());
	}

	@Test
	void persistentVariables() throws Exception {
		System.setProperty("crushftp.prefs", dir + "/");
		try {
			run(job("p1", task("UserVariable", "set", "varName", "PERSIST_a", "varValue", "1", "varName1", "PERSIST_b", "varValue1", "2")), items());
			Properties t = run(job("p2", task("WriteFile", "w", "filePath", dir + "/out.txt", "fileContents", "{PERSIST_a} {PERSIST_b}")), items());
			assertEquals("1 2", Files.readString(new File(dir, "out.txt").toPath()), log(t));
			assertEquals("2", ((Properties) Common.readXMLObject(new com.crushftp.client.File_S(dir + "/persistent_job_variables.XML"))).getProperty("PERSIST_b"));
		} finally {
			System.clearProperty("crushftp.prefs");
			((Properties) Common.System2.get("persistent_variables")).clear();
		}
	}

	void user(String name, String groups) throws Exception {
		Properties u = new Properties();
		u.put("home", "file://" + dir + "/home_" + name + "/");
		u.put("groups", groups);
		Common.writeXMLObject(dir + "/users/main/" + name + ".XML", u, "user");
	}

	@Test
	void usersList() throws Exception {
		System.setProperty("host.users_location", dir + "/users/");
		user("alice", "staff");
		user("bob", "staff,admin");
		user("carol", "");
		user("dave", "staff");
		Properties ul = task("UsersList", "ul", "userConnectionGroup", "main", "findGroups", "staff", "findUserFilters", "*", "excludeGroups", "admin", "excludeUserFilters", "d*", "taskToCall", "per user");
		Properties per = task("MakeDirectory", "per user", "destPath", dir + "/per/{username}/");
		Properties after = task("MakeDirectory", "after", "destPath", dir + "/after/{username}/");
		link(ul, "success", after);
		Properties t = run(graph("ul", ul, after, per), new Vector());
		assertEquals("completed", t.getProperty("status"), log(t));
		assertEquals("[alice]", java.util.Arrays.toString(new File(dir, "per").list()));
		assertEquals("[{username}]", java.util.Arrays.toString(new File(dir, "after").list()));
		// with includeVFSURL the users whose home matches run on their home folder; no exclude filter excludes nobody
		ul.put("findGroups", "*");
		ul.remove("excludeUserFilters");
		ul.put("includeVFSURL", "*home_c*");
		per.put("destPath", "{url}by_{username}/");
		t = run(graph("ul", ul, per), new Vector());
		assertTrue(new File(dir, "home_carol/by_carol").isDirectory(), log(t));
	}

	@Test
	void report() throws Exception {
		Properties t = run(job("r", task("Report", "rep", "destPath", dir + "/reports/{name}.txt", "reportName", "Sizes")), items());
		assertEquals("completed", t.getProperty("status"), log(t));
		String text = Files.readString(new File(dir, "reports/a.txt.txt").toPath());
		assertTrue(text.contains("reportName: Sizes"), text);
		Vector out = out(t, "rep");
		assertEquals(text, ((Properties) out.elementAt(2)).getProperty("report_content"));
	}
}
