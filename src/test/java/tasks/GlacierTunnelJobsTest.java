package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import com.crushftp.client.Common;
import com.pi4j.io.gpio.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GlacierTunnelJobsTest {
	@TempDir
	File dir;

	@BeforeEach
	void setUp() {
		home(dir);
		System.setProperty("crushftp.glacier_root", dir + "/mirror/");
	}

	@Test
	void glacierInventoryJob() throws Exception {
		files(new File(dir, "vaults/photos/2024"), "a.jpg", "12345");
		files(new File(dir, "vaults/photos"), "b.txt", "xy");
		new File(dir, "vaults/photos/2024/a.jpg").setLastModified(1704190830000L);
		Properties t = task("Glacier", "inventory", "url", "glacier://KEY:SECRET@us-east-1/photos/", "vault_root", dir + "/vaults/", "wait_till_complete", "true");
		// the inventory's UTC dates are read as UTC off UTC too
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
		Properties tracker;
		try {
			tracker = run(job("glacier", t), new Vector());
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
		assertEquals(1704190830000L, new File(dir, "mirror/photos/2024/a.jpg").lastModified());
		assertEquals("completed", tracker.getProperty("status"), "" + tracker.get("errors"));
		Vector out = out(tracker, "inventory");
		assertEquals(2, out.size());
		Properties a = (Properties) out.elementAt(0);
		assertEquals("glacier://KEY:SECRET@us-east-1/photos/2024/a.jpg", a.getProperty("url"));
		assertEquals("5", a.getProperty("size"));
		assertTrue(new File(dir, "mirror/photos/2024/a.jpg").exists());
	}

	@Test
	void glacierPollAndErrors() throws Exception {
		files(new File(dir, "vaults/docs"), "c.txt", "abc");
		// without waiting, a status read that has succeeded mirrors the inventory too
		Properties t = task("Glacier", "poll", "url", "glacier://k:s@host/docs/", "vault_root", dir + "/vaults/");
		Properties tracker = run(job("glacier", t), new Vector());
		assertEquals("Succeeded", tracker.getProperty("amazon_job_satus"));
		assertEquals("3", ((Properties) out(tracker, "poll").elementAt(0)).getProperty("size"));
		t.put("url", "glacier://k:s@host/nothing/");
		tracker = run(job("glacier", t), new Vector());
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(("" + tracker.get("errors")).contains("Vault not found: nothing"), "" + tracker.get("errors"));
		t.put("url", dir.toURI().toString());
		assertTrue(("" + run(job("glacier", t), new Vector()).get("errors")).contains("must point to an Amazone Glacier location"));
	}

	/** A Java task that sends "hello" to the port in its settings and writes the reply to the file "out". */
	public static class Talk extends Task {
		public Talk(Properties prefs, Vector items, Properties info, Vector threads) {
			super(prefs, items, info, threads);
		}

		public void run() {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(prefs.getProperty("port")))) {
				s.getOutputStream().write("hello\n".getBytes());
				Files.writeString(new File(prefs.getProperty("out")).toPath(), new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			} catch (Exception e) {
				error = e;
			}
			newItems.addAll(items);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** An echo server on loopback, and the server's tunnels.XML in dir/server/ naming it as the target. */
	Properties tunnels(String... nameVersion) throws Exception {
		ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket s = echo.accept();
					new Thread(() -> {
						try (s) {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		}).start();
		Vector v = new Vector();
		Properties ports = new Properties();
		for (int x = 0; x + 1 < nameVersion.length; x += 2) {
			Properties t = new Properties();
			t.put("name", nameVersion[x]);
			t.put("tunnel_version", nameVersion[x + 1]);
			t.put("localPort", "" + freePort());
			t.put("destIp", "127.0.0.1");
			t.put("destPort", "" + echo.getLocalPort());
			ports.put(nameVersion[x], t.get("localPort"));
			v.addElement(t);
		}
		Common.writeXMLObject(dir + "/server/tunnels.XML", v, "tunnels");
		return ports;
	}

	Properties tunnel(String name, String action) {
		return task("Tunnel", action + " " + name, "destUrl", dir + "/server", "tunnel_name", name, "tunnel_action", action);
	}

	@Test
	void tunnelStartUseStop() throws Exception {
		String port = tunnels("echo", "tunnel2").getProperty("echo");
		Properties talk = task("Java", "talk", "full_class", Talk.class.getName(), "port", port, "out", dir + "/reply.txt");
		Properties tracker = run(job("tunnel", tunnel("echo", "START"), tunnel("echo", "START"), talk, tunnel("echo", "STOP")), files(new File(dir, "in"), "a.txt", "x"));
		assertEquals("completed", tracker.getProperty("status"), "" + tracker.get("errors"));
		assertEquals("hello", Files.readString(new File(dir, "reply.txt").toPath()));
		String log = log(tracker);
		assertTrue(log.contains("Tunnel2 started:echo"), log);
		assertTrue(log.contains("already exists: active=true"), log);
		assertTrue(log.contains("Stopping prior tunnel:echo"), log);
		assertEquals(1, out(tracker, "STOP echo").size());
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
	}

	@Test
	void tunnel3AndUnknownTunnel() throws Exception {
		String port = tunnels("t3", "tunnel3").getProperty("t3");
		Properties talk = task("Java", "talk", "full_class", Talk.class.getName(), "port", port, "out", dir + "/reply.txt");
		Properties tracker = run(job("tunnel", tunnel("t3", "START"), talk, tunnel("t3", "STOP"), tunnel("nope", "START")), files(new File(dir, "in"), "a.txt", "x"));
		assertEquals("hello", Files.readString(new File(dir, "reply.txt").toPath()));
		assertTrue(log(tracker).contains("Tunnel3 started:t3"));
		assertTrue(("" + tracker.get("errors")).contains("Tunnel 'nope' not found!"), "" + tracker.get("errors"));
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
	}

	/** A RaspberryPi task with its prop_item key/val settings. */
	static Properties pi(String... kv) {
		Vector v = new Vector();
		for (int x = 0; x + 1 < kv.length; x += 2) {
			Properties p = new Properties();
			p.put("key", kv[x]);
			p.put("val", kv[x + 1]);
			v.addElement(p);
		}
		Properties t = task("RaspberryPi", "pi");
		t.put("prop_item", v);
		return t;
	}

	/** Runs the task while a thread sets input pin 3 HIGH on the simulated board once the task listens to it. */
	static Properties runPi(Properties t) throws Exception {
		new Task(); // the host's bridge loads with the first task and puts in the simulated board
		Thread driver = new Thread(() -> {
			try {
				for (int x = 0; x < 200; x++, Thread.sleep(50))
					for (GpioPin p : GpioFactory.getInstance().getProvisionedPins().toArray(new GpioPin[0]))
						if (p.getName().equals("3") && p.getTag() != null && p.getListeners().size() > 0) {
							((SimulatedGpioProvider) p.getProvider()).setState(p.getPin(), PinState.HIGH);
							return;
						}
			} catch (Exception e) {
			}
		});
		driver.start();
		Properties tracker = run(job("pi", t), new Vector());
		driver.join();
		return tracker;
	}

	@Test
	void raspberryPiSetsOutputsAndWaitsForInputs() throws Exception {
		// a later run in the same process gets pin events too, after the first shut its controller down
		for (int x = 0; x < 2; x++) {
			long start = System.currentTimeMillis();
			Properties tracker = runPi(pi("1.pin", "DOWN", "1.write", "HIGH", "3.pin", "DOWN", "3.read", "BLOCK", "timeout", "30000", "add_changed", "false"));
			assertEquals("completed", tracker.getProperty("status"), "" + tracker.get("errors"));
			assertTrue(System.currentTimeMillis() - start < 15000);
			Vector out = out(tracker, "pi");
			assertEquals("pin://1/write/HIGH", ((Properties) out.elementAt(0)).getProperty("url"));
			assertEquals("pin://3/read/HIGH", ((Properties) out.elementAt(1)).getProperty("url"));
			assertEquals("1", ((Properties) out.elementAt(1)).getProperty("changes"));
		}
	}

	@Test
	void raspberryPiReadWithoutBlockDoesNotWait() throws Exception {
		long start = System.currentTimeMillis();
		Properties tracker = run(job("pi", pi("3.pin", "UP", "3.read", "", "timeout", "30000")), new Vector());
		assertEquals("completed", tracker.getProperty("status"));
		assertTrue(System.currentTimeMillis() - start < 15000);
		// unchanged pins are not handed on unless add_changed is false
		assertEquals(0, out(tracker, "pi").size());
	}
}
