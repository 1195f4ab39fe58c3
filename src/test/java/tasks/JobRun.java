package tasks;

import com.crushftp.client.Common;

import crushftp.handlers.TaskBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/** Builds jobs and items the way the host hands them to Start, and runs them as an event. */
public class JobRun {
	/** Points the jobs folder and the job logs at dir. */
	public static void home(File dir) {
		// System properties are process-wide, so every later run in this JVM writes its jobs and
		// logs under dir until home is called again.
		System.setProperty("crushftp.jobs_location", dir.getPath() + "/");
		System.setProperty("crushftp.log_location", dir.getPath() + "/logs/");
	}

	/** A task with its type, name (also its connectionID) and key/value settings. */
	public static Properties task(String type, String name, String... kv) {
		Properties p = new Properties();
		p.put("type", type);
		p.put("name", name);
		// The name doubles as the connectionID, so link and graph address tasks by name, and two
		// tasks with one name can't be told apart.
		p.put("connectionID", name);
		p.put("sourceFilter", "*");
		p.put("threads", "1");
		// Pairs go in after the defaults, so they override sourceFilter and threads; an odd last
		// key with no value is dropped.
		for (int x = 0; x + 1 < kv.length; x += 2)
			p.put(kv[x], kv[x + 1]);
		return p;
	}

	/** Adds a connection of type success or failure from one task to another. */
	public static void link(Properties from, String type, Properties to) {
		// The first link creates the list; a value there that isn't a Vector is replaced.
		if (!(from.get("connections") instanceof Vector))
			from.put("connections", new Vector());
		Properties c = new Properties();
		c.put("type", type);
		c.put("connectionID", to.getProperty("connectionID"));
		((Vector) from.get("connections")).addElement(c);
	}

	/** A job saved without connections: its tasks run in list order. */
	public static Properties job(String name, Properties... tasks) {
		Properties job = new Properties();
		job.put("scheduleName", name);
		Vector v = new Vector();
		for (Properties t : tasks)
			v.addElement(t);
		job.put("tasks", v);
		return job;
	}

	/** A job whose start connection leads to its first task; the rest follow their links. */
	public static Properties graph(String name, Properties... tasks) {
		Properties job = job(name, tasks);
		Properties start = new Properties();
		start.put("type", "start");
		// tasks must hold at least one task, or this throws.
		start.put("connectionID", tasks[0].getProperty("connectionID"));
		Vector v = new Vector();
		v.addElement(start);
		job.put("connections", v);
		return job;
	}

	public static Properties item(File f) throws Exception {
		Properties item = new Properties();
		// A directory gets a trailing slash so its url names a folder.
		item.put("url", "file://" + Common.url_encode(f.getAbsolutePath() + (f.isDirectory() ? "/" : "")));
		item.put("name", f.getName());
		item.put("the_file_name", f.getName());
		item.put("path", f.getAbsoluteFile().getParent() + "/");
		item.put("size", "" + f.length());
		item.put("modified", "" + f.lastModified());
		item.put("type", f.isDirectory() ? "DIR" : "FILE");
		return item;
	}

	/** Makes files with the given names and contents (name, text, name, text...) in dir, as items. */
	public static Vector files(File dir, String... nameText) throws Exception {
		dir.mkdirs();
		Vector items = new Vector();
		for (int x = 0; x + 1 < nameText.length; x += 2) {
			File f = new File(dir, nameText[x]);
			Files.writeString(f.toPath(), nameText[x + 1]);
			items.addElement(item(f));
		}
		return items;
	}

	/** Runs the job as an event on the items and returns the tracker. */
	public static Properties run(Properties job, Vector items) throws Exception {
		return run(job, items, new Properties());
	}

	public static Properties run(Properties job, Vector items, Properties event) throws Exception {
		Properties info = new Properties();
		TaskBridge.runJob(job, items, event, info);
		return (Properties) info.get("tracker");
	}

	/** Names of the tasks that ran, in order. */
	public static String ran(Properties tracker) {
		String s = "";
		Vector v = (Vector) tracker.get("active_items");
		for (int x = 0; x < v.size(); x++)
			s += (x > 0 ? "," : "") + ((Properties) ((Properties) v.elementAt(x)).get("prefs")).getProperty("name");
		return s;
	}

	/** The new items that the named task handed on. */
	public static Vector out(Properties tracker, String taskName) {
		Vector v = (Vector) tracker.get("active_items");
		for (int x = 0; x < v.size(); x++) {
			Properties a = (Properties) v.elementAt(x);
			// Returns the first task with that name, or null when none by that name ran.
			if (((Properties) a.get("prefs")).getProperty("name").equals(taskName))
				return (Vector) a.get("newItems");
		}
		return null;
	}

	public static String log(Properties tracker) throws Exception {
		return Files.readString(new File(tracker.getProperty("log_file")).toPath());
	}

	/** A next step: after "wait" ms, notes whether any thread still runs code of the class named by "code". */
	public static class Lingers extends Task {
		static boolean running;

		public Lingers(Properties prefs, Vector items, Properties info, Vector threads) {
			super(prefs, items, info, threads);
		}

		public void run() {
			try {
				// "wait" must parse as a long. An interrupt cuts the wait short, and the check
				// below still runs.
				Thread.sleep(Long.parseLong(prefs.getProperty("wait")));
			} catch (InterruptedException e) {
			}
			// Matches by class-name prefix across all threads, this one included.
			running = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> java.util.Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(prefs.getProperty("code"))));
		}
	}
}
