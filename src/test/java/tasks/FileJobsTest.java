/*
 * Tests the tasks that move, rename, delete, create, find, filter, sort and time files, and the
 * steps that pause, end or join a job. Each test builds jobs or linked graphs with the JobRun
 * helpers and runs them over files in a fresh temp folder. It then checks the tracker status, the
 * order of steps run (ran), the items each step hands on (out) and the state of the disk. Several
 * tests reuse one item Vector over several runs, so each later run starts from what earlier runs
 * left on disk. find builds a Find job over in/ that each test can adjust with key/value pairs.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import com.crushftp.job.JobBroker;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileJobsTest {
	@TempDir
	File dir;

	@BeforeEach
	void setUp() {
		home(dir);
	}

	File f(String path) {
		return new File(dir, path);
	}

	String urls(Vector items) {
		// Builds a semicolon-terminated list of item urls, used for substring checks.
		String s = "";
		for (Object o : items)
			s += ((Properties) o).getProperty("url") + ";";
		return s;
	}

	String names(Vector items) {
		String s = "";
		for (Object o : items)
			s += ((Properties) o).getProperty("name") + ",";
		return s;
	}

	// the_file_name as the host's items carry it
	Vector named(Vector items) {
		// Changes the items in place and returns the same Vector.
		for (Object o : items)
			((Properties) o).put("the_file_name", ((Properties) o).getProperty("name"));
		return items;
	}

	@Test
	void move() throws Exception {
		Vector items = files(f("in/sub"), "a.txt", "one", "b.txt", "two");
		// The folder item is put first, so the folder and its files are moved in one run.
		items.insertElementAt(item(f("in/sub")), 0);
		Properties tracker = run(job("move", task("Move", "m", "destPath", "file://" + dir + "/out/{name}")), items);
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
		assertTrue(f("out/a.txt").exists() && f("out/b.txt").exists() && f("out/sub").isDirectory());
		// Moving the folder also removes in/sub from its old place.
		assertFalse(f("in/sub").exists());
		assertTrue(urls(out(tracker, "m")).contains("file://" + dir + "/out/a.txt"), urls(out(tracker, "m")));
		// a bad threads setting fails the step before the first item, and no null item is passed on
		tracker = run(job("move", task("Move", "m", "destPath", dir + "/out3/{name}", "threads", "x")), files(f("in"), "d.txt", "4"));
		// The setting "x" is not a number. The check is only that no null item reaches the output.
		assertFalse(out(tracker, "m").contains(null));
		// the inner copy runs the task named by find_cache_write, which saves the cache
		Properties m = task("Move", "m", "destPath", dir + "/out2/{name}", "cache_name", "c", "find_cache_write", "w");
		// graph puts both tasks in the job, so Move can reach the FindCache task named w through
		// find_cache_write.
		tracker = run(graph("move", m, task("FindCache", "w", "cache_mode", "write", "cache_folder", dir + "/cache/", "cache_name", "c")), files(f("in"), "c.txt", "3"));
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
		assertTrue(f("cache/c").exists());
	}

	@Test
	void rename() throws Exception {
		Vector items = files(f("in/d"), "a.txt", "one");
		items.insertElementAt(item(f("in/d")), 0);
		items.addAll(files(f("in"), "c.txt", "three"));
		Properties tracker = run(job("rename", task("Rename", "r", "sourceFilter", "*/d*", "newName", "file://" + dir + "/in/e")), named(items));
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
		assertTrue(f("in/e/a.txt").exists());
		assertEquals("file://" + dir + "/in/e/a.txt", ((Properties) out(tracker, "r").elementAt(1)).getProperty("url"));
		// a folder renamed by a bare name stays in its parent
		tracker = run(job("rename", task("Rename", "r", "newName", "d2")), named(new Vector(java.util.List.of(item(f("in/e"))))));
		assertTrue(f("in/d2/a.txt").exists(), log(tracker));
		// {name}.old renames each matching file beside itself, giving a.txt.old and b.txt.old.
		tracker = run(job("rename", task("Rename", "r", "sourceFilter", "*.txt", "newName", "{name}.old")), named(files(f("x"), "a.txt", "1", "b.txt", "2")));
		assertTrue(f("x/a.txt.old").exists() && f("x/b.txt.old").exists(), log(tracker));
	}

	@Test
	void delete() throws Exception {
		Vector items = files(f("in/d"), "a.txt", "one");
		items.insertElementAt(item(f("in/d")), 0);
		items.addAll(files(f("in"), "c.log", "three"));
		Properties tracker = run(job("del", task("Delete", "d", "sourceFilter", "*/d/*")), items);
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
		assertFalse(f("in/d").exists());
		// Deleted items are dropped from the output, and only c.log, outside the filter, is passed
		// on.
		assertEquals("c.log,", names(out(tracker, "d")));
		// an item whose delete throws is passed on like a failed one
		tracker = run(job("del", task("Delete", "d", "destPath", "nope://x/{name}")), files(f("in"), "e.txt", "5"));
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertEquals("e.txt,", names(out(tracker, "d")));
	}

	@Test
	void makeDirectory() throws Exception {
		Vector items = files(f("in"), "a.txt", "one", "b.txt", "two");
		Properties tracker = run(job("md", task("MakeDirectory", "md", "destPath", dir + "/out/{name}_dir/")), items);
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
		assertTrue(f("out/a.txt_dir").isDirectory() && f("out/b.txt_dir").isDirectory());
		assertEquals(2, out(tracker, "md").size());
		// With no input items the folder is still made once.
		tracker = run(job("md", task("MakeDirectory", "md", "destPath", dir + "/out/none/")), new Vector());
		assertTrue(f("out/none").isDirectory(), log(tracker));
		Properties t = task("MakeDirectory", "x", "destPath", dir + "/out/one/");
		// A task without a name key must still run inside a graph.
		t.remove("name");
		tracker = run(graph("md", t), items);
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
	}

	@Test
	void find() throws Exception {
		files(f("in/sub"), "a b.txt", "one", "c.log", "two");
		files(f("in"), "d.txt", "three");
		Properties tracker = run(job("find", task("Find", "f", "findUrl", "file://" + dir + "/in/", "findFilter", "*.txt", "depth", "2", "changing", "false")), new Vector());
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
		// depth 2 reaches in/sub. Top-level d.txt is listed before the subfolder's file.
		assertEquals("d.txt,a b.txt,", names(out(tracker, "f")));
		// The space in the name is matched in its %20 form. Items keep a path relative to findUrl,
		// /sub/a b.txt.
		tracker = run(job("find", task("Find", "f", "findUrl", "file://" + dir + "/in/", "findFilter", "*a%20b*", "depth", "2", "changing", "false")), new Vector());
		assertEquals("a b.txt,", names(out(tracker, "f")), log(tracker));
		assertEquals("/sub/a b.txt", ((Properties) out(tracker, "f").elementAt(0)).getProperty("path"));
		// a Find with max_items whose listing fails stops its watcher before the next step
		Properties bad = task("Find", "f", "findUrl", dir + "/none/", "max_items", "5", "changing", "false", "fail_jump", "w");
		// Listing dir/none fails, and fail_jump sends the run to w. Lingers is then read to check
		// that the max_items watcher is not still running.
		tracker = run(job("find", bad, task("Java", "w", "full_class", Lingers.class.getName(), "wait", "500", "code", "tasks.FindTask")), new Vector());
		assertEquals("f,w", ran(tracker));
		assertFalse(Lingers.running, "the max_items watcher outlives the task");
	}

	@Test
	void exclude() throws Exception {
		Vector items = files(f("in"), "a.txt", "1", "b.log", "2", "c.txt", "3", "d.txt", "4", "e.log", "5");
		Properties tracker = run(job("ex", task("Exclude", "e", "sourceFilter", "*.log", "limit_size", "2")), items);
		// *.log items are dropped, and limit_size 2 keeps the first two of the remaining a, c and
		// d.
		assertEquals("a.txt,c.txt,", names(out(tracker, "e")));
		tracker = run(job("ex", task("Exclude", "e", "sourceFilter", "*.log", "process_first", "true")), items);
		// process_first stops after the first match, so b.log is dropped and the later e.log is
		// kept.
		assertEquals("a.txt,c.txt,d.txt,e.log,", names(out(tracker, "e")));
	}

	@Test
	void sort() throws Exception {
		// File sizes are b=2, a=1 and c=3 bytes, so sorting {size} as numbers ascending gives
		// a,b,c.
		Vector items = files(f("in"), "b", "22", "a", "3", "c", "111");
		Properties tracker = run(job("sort", task("Sort", "s", "sort_variable", "{size}", "sort_direction", "ascending", "sort_type", "number")), items);
		assertEquals("a,b,c,", names(out(tracker, "s")));
		tracker = run(job("sort", task("Sort", "s", "sort_variable", "name", "sort_direction", "descending", "sort_type", "text")), items);
		assertEquals("c,b,a,", names(out(tracker, "s")));
		// a value that is no number fails the step, and the items outside the filter still go on
		tracker = run(job("sort", task("Sort", "s", "sourceFilter", "*.txt", "sort_variable", "name", "sort_direction", "ascending", "sort_type", "number")), files(f("in2"), "10.txt", "1", "9.txt", "2", "c.log", "3"));
		assertEquals("completed-errors", tracker.getProperty("status"));
		// 10.txt and 9.txt sort as text, not as numbers, so they fail the numeric sort and keep
		// their input order. c.log, outside the filter, still goes on.
		assertEquals("10.txt,9.txt,c.log,", names(out(tracker, "s")));
	}

	@Test
	void breakpointAndKill() throws Exception {
		// Polls every 50 ms, sets the first paused task in JobBroker.runningTasks back to running,
		// then exits. Polling a clone lets the job thread change the list while it is being read.
		Thread resume = new Thread(() -> {
			try {
				while (true) {
					for (Object o : (Vector) JobBroker.runningTasks.clone())
						if (((Properties) o).getProperty("status", "").equals("paused")) {
							((Properties) o).put("status", "running");
							return;
						}
					Thread.sleep(50);
				}
			} catch (Exception e) {
			}
		});
		resume.start();
		Vector items = files(f("in"), "a.txt", "1", "b.txt", "2");
		Properties bp = task("Breakpoint", "bp");
		Properties after = task("Java", "after", "full_class", "tasks.Task");
		link(bp, "failure", after);
		Properties tracker = run(graph("bp", bp, after), items);
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
		// The step linked on failure runs after the pause, and both items reach it.
		assertEquals("bp,after", ran(tracker));
		assertEquals(2, out(tracker, "after").size());
		assertTrue(log(tracker).contains("Job paused."));
		tracker = run(job("kill", task("Kill", "k", "end_status", "cancelled"), task("Java", "after", "full_class", "tasks.Task")), items);
		assertEquals("cancelled", tracker.getProperty("status"));
		// Kill with end_status cancelled ends the job before the following Java step.
		assertEquals("k", ran(tracker));
		// completed: the earlier errors are cleared and the job ends as completed
		Properties bad = task("Delete", "bad", "destPath", "nope://x/{name}", "fail_jump", "k");
		tracker = run(job("kill", bad, task("Java", "skipped", "full_class", "tasks.Task"), task("Kill", "k", "end_status", "completed")), items);
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("bad,k", ran(tracker));
		assertEquals(0, ((Vector) tracker.get("errors")).size());
	}

	@Test
	void waitAndLimits() throws Exception {
		Vector items = files(f("in"), "a.txt", "1", "b.txt", "2");
		long t0 = System.currentTimeMillis();
		Properties tracker = run(job("w", task("Wait", "w", "delay", "300", "wait_time_unit", "milliseconds")), items);
		// The 300 ms delay is a lower bound on the run's time.
		assertTrue(System.currentTimeMillis() - t0 >= 300);
		assertEquals(2, out(tracker, "w").size());
		// The condition "{name} matches pattern a*" lets the step go on long before the one-minute
		// delay, which the 30 s check below measures from t0.
		tracker = run(job("w", task("Wait", "w", "delay", "1", "wait_time_unit", "minutes", "conditional_enabled", "true", "variable1", "{name}", "variable2", "a*", "variableCondition", "matches pattern")), items);
		assertEquals("completed", tracker.getProperty("status"));
		assertTrue(System.currentTimeMillis() - t0 < 30000);
		// No name contains q, so the condition waits out its 300 ms and logs that it was not met.
		tracker = run(job("w", task("Wait", "w", "delay", "300", "wait_time_unit", "milliseconds", "conditional_enabled", "true", "variable1", "{name}", "variable2", "q", "variableCondition", "contains")), items);
		assertTrue(log(tracker).contains("Condition not met in specified time period"), log(tracker));
		Properties job = job("w", task("Wait", "w", "delay", "1", "wait_time_unit", "hours"));
		// A runtime limit of -1 minutes cancels the job instead of letting it wait the full hour.
		job.put("max_runtime_minutes", "-1");
		tracker = run(job, items);
		assertEquals("cancelled", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("Job runtime reached!"));
	}

	@Test
	void findCache() throws Exception {
		files(f("in"), "a.txt", "1", "b.txt", "2");
		// The same job reads the seen cache, finds only files not in it, then writes the cache
		// back. That order lets the second run return only the new c.txt.
		Properties job = job("fc", task("FindCache", "r", "cache_folder", dir + "/cache/", "cache_name", "seen"), task("Find", "f", "findUrl", dir + "/in/", "findFilter", "*", "changing", "false", "cache_name", "seen"), task("FindCache", "w", "cache_mode", "write", "cache_folder", dir + "/cache/", "cache_name", "seen"));
		assertEquals("a.txt,b.txt,", names(out(run(job, new Vector()), "f")));
		files(f("in"), "c.txt", "3");
		assertEquals("c.txt,", names(out(run(job, new Vector()), "f")));
	}

	@Test
	void waitThreads() throws Exception {
		Properties a = task("Java", "a", "full_class", "tasks.Task");
		Properties b = task("Exclude", "b", "sourceFilter", "*.log");
		Properties c = task("Exclude", "c", "sourceFilter", "*.txt");
		Properties w = task("Wait", "w", "delay", "0", "waitThreads", "true");
		Properties end = task("Java", "end", "full_class", "tasks.Task");
		// a fans out to b and c, and both feed w, where waitThreads joins the branches before end.
		link(a, "success", b);
		link(a, "success", c);
		link(b, "success", w);
		link(c, "success", w);
		link(w, "success", end);
		Properties tracker = run(graph("wt", a, b, c, w, end), files(f("in"), "a.txt", "1", "b.log", "2"));
		assertEquals("completed", tracker.getProperty("status"), log(tracker));
		assertTrue(ran(tracker).endsWith(",end"), ran(tracker));
		// b drops b.log and c drops a.txt, so end gets one item from each branch, two in all.
		assertEquals(2, out(tracker, "end").size());
	}

	Vector find(String... kv) throws Exception {
		Properties t = task("Find", "f", "findUrl", dir + "/in/", "findFilter", "*", "changing", "false");
		// Lays the given pairs over the base Find settings. A trailing key with no value is
		// skipped.
		for (int x = 0; x + 1 < kv.length; x += 2)
			t.put(kv[x], kv[x + 1]);
		return out(run(job("find", t), new Vector()), "f");
	}

	@Test
	void findRules() throws Exception {
		files(f("in/sub"), "x.txt", "1");
		files(f("in"), "old.txt", "1", "new.txt", "2", "grow.txt", "3");
		// 7200000 ms puts old.txt two hours in the past, beyond the one-hour limit used below.
		f("in/old.txt").setLastModified(System.currentTimeMillis() - 7200000);
		// type and age
		assertEquals("grow.txt,new.txt,old.txt,", names(find("ignore_folders", "true")));
		assertEquals("old.txt,", names(find("hours", "1")));
		// modified_comparison new flips the age test, so the recent files and the sub folder are
		// kept.
		assertEquals("grow.txt,new.txt,sub,", names(find("hours", "1", "modified_comparison", "new")));
		// a file that grows between the two listings is dropped
		Thread grow = new Thread(() -> {
			try {
				// Appends 30 times, every 100 ms, so grow.txt keeps changing for about three
				// seconds.
				for (int x = 0; x < 30; x++) {
					Files.writeString(f("in/grow.txt").toPath(), "more" + x, java.nio.file.StandardOpenOption.APPEND);
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		});
		grow.start();
		// grow.txt is left out because its size changes between the two listings taken a second
		// apart.
		assertEquals("new.txt,old.txt,", names(find("ignore_folders", "true", "changing", "true", "changingAll", "false", "delay_check_interval", "1")));
		// The writer thread is joined so the test does not finish while it is still appending.
		grow.join();
	}

	@Test
	void findVfs() throws Exception {
		// Points user lookups at the temp folder before the user file is written under
		// users/main/.
		System.setProperty("host.users_location", dir + "/users/");
		Properties user = new Properties();
		user.put("home", "file://" + dir + "/home/");
		user.put("file_filter", "*.log");
		com.crushftp.client.Common.writeXMLObject(dir + "/users/main/alice.XML", user, "user");
		files(f("home/sub"), "c.txt", "3");
		files(f("home"), "a.txt", "1", "b.log", "2", "z.txt", "3");
		Vector found = find("findUrl", "vfs://alice:pw@main/", "depth", "2", "ignore_folders", "true");
		// b.log, which matches the user's file_filter, is left out. The results still come from
		// the user's home, and depth 2 reaches sub/c.txt.
		assertEquals("a.txt,z.txt,c.txt,", names(found));
		assertEquals("file://" + dir + "/home/sub/c.txt", ((Properties) found.elementAt(2)).getProperty("url"));
	}
}
