/*
 * Produces a report through task_bridge's runReport and passes on the stat of the written report
 * file. The destination comes from destPath, by default {url}, resolved against the first item,
 * gets the same slash and file-URL normalisation as the rename target, and is split into
 * reportFolder and reportFilename added to a copy of prefs. A client then logs in to the
 * destination, stats the file and adds that entry, carrying the runReport result as
 * report_content, after the passed-through items. When Common.V() is below 11 the task returns at
 * once.
 */
package tasks;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class ReportTask extends Task {
	public ReportTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the task on the calling thread and returns null.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		if (Common.V() < 11)
			return;
		// newItems is copied before any placeholder is added, so a placeholder item is never
		// passed on.
		newItems = (Vector) items.clone(); // passthrough files if they exist
		try {
			// Without input a placeholder item is added so variable replacement in destPath still
			// has an item to read.
			if (items.size() == 0) {
				Properties fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			Properties item = (Properties) items.get(0);
			String destPath = prefs.getProperty("destPath", "{url}");
			if (destPath.trim().equals(""))
				destPath = "{url}";
			String url = replace_vars_path(destPath, item, info);
			url = Common.dots(url);
			if (url.indexOf(":////") < 0) {
				url = Common.replace_str(url, "\\", "/");
				url = Common.replace_str(url, "://", ":\\\\");
				url = Common.replace_str(url, "//", "/");
				url = Common.replace_str(url, ":\\\\", "://");
			}
			if (url.startsWith("/"))
				url = "file:/" + url;
			if (url.toLowerCase().startsWith("file:/") && !url.toLowerCase().startsWith("file://")) {
				url = "file://" + url.substring("file:/".length());
			}
			Properties params = new Properties();
			params.putAll(prefs);
			params.put("reportFolder", Common.all_but_last(url));
			params.put("reportFilename", Common.last(url));
			Object response = null;
			if (task_bridge != null)
				response = task_bridge.getClass().getDeclaredMethod("runReport", new Class[] { Properties.class }).invoke(task_bridge, new Object[] { params });
			VRL vrl = new VRL(url);
			GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", clientLogIn);
			c.setConfig("simple", prefs.getProperty("simple", "false"));
			setClientConfig(prefs, c, vrl);
			c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
			// S3 clients log in at the report's parent path; other clients log in with an empty
			// label.
			if (c instanceof S3CrushClient) {
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			} else
				c.login(vrl.getUsername(), vrl.getPassword(), "");
			// The stat of the report path replaces the source item, so only the report file's
			// entry is appended.
			item = c.stat(vrl.getPath());
			item.put("report_content", response);
			newItems.add(item);
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			drainLog(true);
		}
	}
}
