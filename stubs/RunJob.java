// Stand-in for the host's event trigger: runs jobs/<name>/job.XML on the files named on the command line, or takes up an interrupted run (jobs/<name>/inprogress/<id>.XML) as the host does after a stop.
import QualaLor.Start;

import com.crushftp.client.Common;

import crushftp.handlers.TaskBridge;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class RunJob {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: RunJob <job name> [-restore <id> | file ...]   (jobs folder: -Dcrushftp.jobs_location=DIR/)");
			System.exit(2);
		}
		Properties job = Start.loadJob(args[0]);
		if (job == null) {
			System.err.println("No job: " + System.getProperty("crushftp.jobs_location", "./") + "jobs/" + args[0] + "/job.XML");
			System.exit(2);
		}
		Properties event = new Properties();
		event.put("name", args[0]);
		int first = 1;
		if (args.length > 2 && args[1].equals("-restore")) {
			event.put("restore_job", "true");
			job.put("new_job_id", args[2]);
			first = 3;
		}
		Vector items = new Vector();
		for (int x = first; x < args.length; x++) {
			File f = new File(args[x]).getAbsoluteFile();
			Properties item = new Properties();
			item.put("url", "file://" + Common.url_encode(f.getPath() + (f.isDirectory() ? "/" : "")));
			item.put("name", f.getName());
			item.put("the_file_name", f.getName());
			item.put("path", f.getParent() + "/");
			item.put("real_path", item.getProperty("path"));
			item.put("size", "" + f.length());
			item.put("modified", "" + f.lastModified());
			item.put("type", f.isDirectory() ? "DIR" : "FILE");
			items.addElement(item);
		}
		Properties info = new Properties();
		TaskBridge.runJob(job, items, event, info);
		Properties tracker = (Properties) info.get("tracker");
		String status = tracker == null ? "no tracker" : tracker.getProperty("status", "");
		System.out.println("status: " + status);
		if (tracker != null) {
			System.out.println("errors: " + (tracker.get("errors") == null ? "none" : tracker.get("errors")));
			Vector activities = (Vector) tracker.get("active_items");
			for (int x = 0; activities != null && x < activities.size(); x++) {
				Properties activity = (Properties) activities.elementAt(x);
				Properties prefs = (Properties) activity.get("prefs");
				System.out.println("task " + (prefs == null ? "" : prefs.getProperty("name", "")) + (activity.containsKey("error") ? " (failed: " + activity.getProperty("error") + ")" : ""));
				Vector newItems = (Vector) activity.get("newItems");
				for (int xx = 0; newItems != null && xx < newItems.size(); xx++)
					System.out.println("  -> " + (newItems.elementAt(xx) instanceof Properties ? ((Properties) newItems.elementAt(xx)).getProperty("url") : newItems.elementAt(xx)));
			}
			System.out.println("job log: " + tracker.getProperty("log_file"));
		}
		System.exit("completed".equals(status) ? 0 : 1);
	}
}
