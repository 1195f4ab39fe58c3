/*
 * Creates a directory for each item matching sourceFilter, with the path built from the destPath
 * template and the item's variables. One client is kept per root (protocol, user, password, host,
 * port) and reused while consecutive items share it. Paths already made by this task are skipped.
 * With no input items, a placeholder built from destPath still yields one directory and is removed
 * from newItems at the end.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class MakeDirectoryTask extends Task {
	public MakeDirectoryTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Keyed by the full VRL string, and filled only after makedirs succeeds.
	 */
	Properties prior_creates = new Properties();

	public void run() {
		Properties fake_item = null;
		try {
			newItems = (Vector) items.clone();
			if (items.size() == 0) {
				String destPath = replace_vars_path(prefs.getProperty("destPath"), info, info);
				fake_item = new Properties();
				fake_item.put("url", destPath);
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", new VRL(destPath).getPath());
				items.addElement(fake_item);
			}
			GenericClient c = null;
			String last_root = "";
			try {
				for (int x = 0; x < items.size(); x++) {
					Start.checkStatus(tracker, this);
					Properties item = (Properties) items.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
						Start.checkStatus(tracker, this);
						String url2 = replace_vars_path(prefs.getProperty("destPath"), item, info);
						url2 = Common.dots(url2);
						if (url2.indexOf(":////") < 0) {
							url2 = Common.replace_str(url2, "\\", "/");
							url2 = Common.replace_str(url2, "://", ":\\\\");
							url2 = Common.replace_str(url2, "//", "/");
							url2 = Common.replace_str(url2, ":\\\\", "://");
						}
						VRL vrl = new VRL(url2);
						if (prior_creates.containsKey("" + vrl)) {
							if (prefs.getProperty("name", "").toLowerCase().endsWith("_debug")) {
								msg("Directory already exists, skipping creation: " + vrl.safe());
							}
						} else {
							msg("MakeDirectory:" + vrl.safe());
							Properties tempPrefs = GenericClient.copyConnectionItems(item);
							// Credentials are part of the root, so a change of user or password
							// forces a new login.
							String new_root = vrl.getProtocol() + ":" + vrl.getUsername() + ":" + vrl.getPassword() + ":" + vrl.getHost() + ":" + vrl.getPort();
							if (c == null || (last_root.equals(new_root) == false)) {
								if (c != null)
									c.logout();
								drainLog();
								c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
								c.setupConfig(tempPrefs, item);
								setClientConfig(prefs, c, vrl);
								// S3 clients log in with the parent of the target path, and others
								// with the fixed label MakeDirectory.
								if (c instanceof S3CrushClient)
									c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								else
									c.login(vrl.getUsername(), vrl.getPassword(), "MakeDirectory");
								last_root = new_root;
							}
							Start.checkStatus(tracker, this);
							try {
								c.makedirs(vrl.getPath());
								prior_creates.put("" + vrl, "");
							} catch (Exception e) {
								// Errors whose text contains "exists", in any case, count as
								// success but are not recorded in prior_creates.
								if (("" + e).toLowerCase().indexOf("exists") < 0)
									throw e;
							}
							log(true, "true", item);
							addStat(item, true);
							// With process_first set, the loop stops after the first directory
							// made.
							if (prefs.getProperty("process_first", "false").equals("true")) {
								break;
							}
						}
					}
				}
			} finally {
				if (c != null) {
					c.logout();
				}
				drainLog();
			}
		} catch (Exception e) {
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			// On error, the item being processed is appended to newItems if absent.
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
		if (fake_item != null)
			newItems.remove(fake_item);
	}
}
