/*
 * Runs the job runner through the JobRun helpers: list-ordered jobs, connection graphs with
 * failure routing and fail jumps, resuming a saved in-progress run, a custom Java task, the Copy
 * task's options, and Task's variable filling. Each test gets a fresh temp folder as home, and the
 * runner keeps job files and history under dir/jobs/<schedule name>/. Marker shows what a Java
 * task class does: read its prefs, walk items, and add to newItems whatever it passes on.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class StartJobsTest {
	@TempDir
	File dir;

	@BeforeEach
	void setUp() {
		home(dir);
	}

	String read(String path) throws Exception {
		return Files.readString(new File(dir, path).toPath());
	}

	@Test
	void twoCopyEventJob() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one", "b.txt", "two");
		Properties job = job("", task("Copy", "first", "destPath", dir + "/out1/{name}"), task("Copy", "second", "destPath", dir + "/out2/{name}"));
		Properties tracker = run(job, items);
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("two", read("out1/b.txt"));
		assertEquals("one", read("out2/a.txt"));
		// The saved job, its history and its in-progress state all sit under this folder, named
		// after the generated schedule name.
		String jobDir = dir + "/jobs/" + tracker.getProperty("scheduleName") + "/";
		assertTrue(tracker.getProperty("scheduleName").startsWith("__"));
		// Start.loadJob reads back the saved job, and the task list keeps its order, so element 0
		// is "first".
		assertEquals("first", ((Properties) ((Vector) Start.loadJob(tracker.getProperty("scheduleName")).get("tasks")).elementAt(0)).getProperty("name"));
		Properties history = (Properties) Common.readXMLObject(new File_S(tracker.getProperty("history_obj_path")));
		assertTrue(tracker.getProperty("history_obj_path").startsWith(jobDir));
		assertEquals("completed", history.getProperty("status"));
		// The history holds one activity per task, two here.
		assertEquals(2, ((Vector) history.get("active_items")).size());
		assertTrue(log(tracker).contains("second:Starting..."));
		// The in-progress file named by the tracker id is gone once the run completes.
		assertFalse(new File(jobDir + "inprogress/" + tracker.getProperty("id") + ".XML").exists());
	}

	@Test
	@Timeout(60)
	void failureRouting() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one");
		// a failing step follows its failure connection
		Properties bad = task("Copy", "bad", "destPath", dir + "/x/{name}", "retry", "0");
		// The plain tasks.Task class stands in as a step that just runs.
		Properties rescue = task("Java", "rescue", "full_class", "tasks.Task");
		Properties never = task("Copy", "never", "destPath", dir + "/never/{name}");
		link(bad, "success", never);
		link(bad, "failure", rescue);
		// Deleting the source is what makes "bad" fail.
		new File(dir, "in/a.txt").delete();
		Properties tracker = run(graph("routes", bad, never, rescue), items);
		// "never" sits on the success connection, so only bad and rescue run.
		assertEquals("bad,rescue", ran(tracker));
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertEquals(1, ((Vector) tracker.get("errors")).size());
		// with no failure connection it goes to "Default Failure", matched by trimmed name ignoring case
		bad.remove("connections");
		// The name has spaces and mixed case, but it must still be found as the "Default Failure"
		// task.
		Properties fallback = task("Java", " default FAILURE ", "full_class", "tasks.Task", "connectionID", "df");
		tracker = run(graph("routes", bad, fallback), items);
		// ran reports names as written, spaces included, so the result is "bad, default FAILURE ".
		assertEquals("bad, default FAILURE ", ran(tracker));
		// a failing "default failure" task does not route to itself
		tracker = run(graph("routes", task("Copy", "default failure", "destPath", dir + "/df/{name}")), items);
		assertEquals("default failure", ran(tracker));
		assertEquals("completed-errors", tracker.getProperty("status"));
	}

	@Test
	void listOrderAndFailJump() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one");
		Properties job = job("plain", task("Copy", "one", "destPath", dir + "/1/{name}"), task("Copy", "two", "destPath", dir + "/2/{name}"));
		// With no connections the tasks run in list order.
		assertEquals("one,two", ran(run(job, items)));
		assertEquals("one", read("2/a.txt"));
		// Removing the source makes step one fail in the second job.
		new File(dir, "in/a.txt").delete();
		// fail_jump "THREE" matches the task "three" despite the case, so a failure skips "two".
		job = job("plain", task("Copy", "one", "destPath", dir + "/1/{name}", "fail_jump", "THREE"), task("Copy", "two", "destPath", dir + "/2/{name}"), task("Java", "three", "full_class", "tasks.Task"));
		assertEquals("one,three", ran(run(job, items)));
	}

	@Test
	void restoreInterruptedJob() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one");
		Properties job = job("resume", task("Copy", "one", "destPath", dir + "/out/{name}"));
		// A first full run supplies a real tracker to edit into an interrupted state.
		Properties tracker = run(job, items);
		// the saved state of a run that stopped inside its step
		new File(dir, "out/a.txt").delete();
		// Marks the first activity active and the tracker running, as if the run stopped inside
		// its step. The history path is dropped so the restored run is not tied to the old history
		// file.
		Properties activity = (Properties) ((Vector) tracker.get("active_items")).elementAt(0);
		activity.put("status", "active");
		tracker.put("status", "running");
		tracker.remove("history_obj_path");
		// Saved under inprogress with the tracker id, where the restore looks for it.
		Common.writeXMLObject(dir + "/jobs/resume/inprogress/" + tracker.getProperty("id") + ".XML", tracker, "tracker");
		// new_job_id names the saved run, and restore_job in the event asks to resume it. The item
		// list is empty because the items come from the saved state.
		job.put("new_job_id", tracker.getProperty("id"));
		Properties event = new Properties();
		event.put("restore_job", "true");
		Properties restored = run(job, new Vector(), event);
		assertEquals("completed", restored.getProperty("status"));
		assertEquals("one", read("out/a.txt"));
		// The in-progress file is removed once the resumed run completes.
		assertFalse(new File(dir, "jobs/resume/inprogress/" + tracker.getProperty("id") + ".XML").exists());
	}

	public static class Marker extends Task {
		public Marker(Properties prefs, Vector items, Properties info, Vector threads) {
			super(prefs, items, info, threads);
		}

		public void run() {
			// Uses the first Properties in prop_item. customJavaTask expects the label's {name}
			// and {taskName} to arrive filled in, since run does no substitution itself.
			Properties p = (Properties) ((Vector) prefs.get("prop_item")).elementAt(0);
			for (int x = 0; x < items.size(); x++) {
				((Properties) items.elementAt(x)).put("marked", p.getProperty("label"));
				// Only items added to newItems reach out(), so without this line the step would
				// pass nothing on.
				newItems.addElement(items.elementAt(x));
			}
		}
	}

	@Test
	void customJavaTask() throws Exception {
		Properties t = task("Java", "custom", "full_class", Marker.class.getName());
		Vector props = new Vector();
		Properties p = new Properties();
		p.put("label", "seen {name} by {taskName}");
		props.addElement(p);
		t.put("prop_item", props);
		Properties tracker = run(job("custom", t), files(new File(dir, "in"), "a.txt", "one"));
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("seen a.txt by custom", ((Properties) out(tracker, "custom").elementAt(0)).getProperty("marked"));
	}

	@Test
	void copyRules() throws Exception {
		files(new File(dir, "in"), "a.txt", "new", "b.log", "skip");
		new File(dir, "in/a.txt").setLastModified(1500000000000L);
		Vector items = new Vector();
		// The items are built directly, so b.log is an input too and must be dropped by the source
		// filter.
		items.addElement(item(new File(dir, "in/a.txt")));
		items.addElement(item(new File(dir, "in/b.log")));
		Files.createDirectories(new File(dir, "out/x").toPath());
		Files.writeString(new File(dir, "out/x/a.txt").toPath(), "old");
		// into folders it makes, from item variables, with the source filter, temp name and modified time
		Properties tracker = run(job("copy", task("Copy", "c", "sourceFilter", "*.txt", "destPath", dir + "/out/{yyyy}/{name}", "temp_name", "{name}.tmp")), items);
		assertEquals("completed", tracker.getProperty("status"));
		File copied = new File(dir, "out/" + new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()) + "/a.txt");
		assertEquals("new", Files.readString(copied.toPath()));
		assertEquals(1500000000000L, copied.lastModified());
		// Only one entry is in the year folder, so the temporary name was renamed away and b.log
		// was not copied.
		assertEquals(1, copied.getParentFile().list().length);
		// overwrite by default, or keep the old file under a unique name
		run(job("copy", task("Copy", "c", "sourceFilter", "*.txt", "destPath", dir + "/out/x/{name}", "copyUnique", "true")), items);
		assertEquals("new", read("out/x/a.txt"));
		assertEquals("old", read("out/x/a.txt.0"));
		// a source that does not exist fails the step with the error in the log
		new File(dir, "in/a.txt").delete();
		tracker = run(job("copy", task("Copy", "c", "sourceFilter", "*.txt", "destPath", dir + "/out/y/{name}")), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		// The log must name the missing file.
		assertTrue(log(tracker).contains("a.txt"), log(tracker));
		assertFalse(new File(dir, "out/y/a.txt").exists());
		// with changed set, a file still growing is copied once it has stopped changing
		File grow = new File(dir, "in/grow.txt");
		Files.writeString(grow.toPath(), "0");
		items = new Vector(java.util.List.of(item(grow)));
		// Appends the digits 1 to 9, one every 300 ms, about 2.7 s in all, while the copy runs.
		Thread writer = new Thread(() -> {
			try {
				for (int x = 1; x < 10; x++) {
					Thread.sleep(300);
					Files.writeString(grow.toPath(), "" + x, java.nio.file.StandardOpenOption.APPEND);
				}
			} catch (Exception e) {
			}
		});
		writer.start();
		// With changed set to "1", the copy must wait for the file to stop growing; the expected
		// result is the full "0123456789", not a partial copy.
		run(job("copy", task("Copy", "c", "destPath", dir + "/out/z/{name}", "changed", "1")), items);
		// Joins the writer before reading so every append is in place.
		writer.join();
		assertEquals("0123456789", read("out/z/grow.txt"));
	}

	@Test
	void variableFilling() throws Exception {
		Properties item = new Properties();
		item.put("name", "a.txt");
		Properties info = new Properties();
		info.put("who", "me");
		// Builds a Task directly, with no items, only to call its variable helpers.
		Task t = new Task(task("Copy", "tn"), new Vector(), info, new Vector());
		// Trace: {name} becomes a.txt from the item, {who} becomes me from info, {taskName}
		// becomes tn from the task, and {r}{n}{t} become CR, LF and tab. The unknown {nope} is
		// left as written, and {yyyy} becomes the current year.
		assertEquals("a.txt|me|tn|\r\n\t|{nope}|" + new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()), t.replace_vars_line("{name}|{who}|{taskName}|{r}{n}{t}|{nope}|{yyyy}", item, info));
		Vector items = new Vector();
		items.addElement(item);
		Properties item2 = (Properties) item.clone();
		item2.put("name", "b.txt");
		items.addElement(item2);
		// The <LINE> block is repeated once per item, giving "[a.txt;b.txt;]".
		assertEquals("[a.txt;b.txt;]", t.replace_vars("[<LINE>{name};</LINE>]", items, info));
	}
}
