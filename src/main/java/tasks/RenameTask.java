/*
 * Renames each item whose URL matches the source filter to a target built from the newName
 * template, keeping one logged-in client while consecutive targets share protocol, user, password,
 * host and port. For each match it builds the target URL, reconnects only when that connection key
 * changes, then tries the rename up to retry+1 times, optionally deleting an existing target file,
 * touching the result and moving a keyword preview file. Renamed folders are remembered so later
 * items under them have their URLs rewritten instead of being renamed again. Every input item
 * reaches newItems, and any failed rename makes the task raise an error after the loop, with the
 * client logged out in the finally block.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class RenameTask extends Task {
	public RenameTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		try {
			Vector parentItems = new Vector();
			int processed = 0;
			boolean ok_overall = true;
			GenericClient c = null;
			String last_root = "";
			try {
				for (int x = 0; x < items.size(); x++) {
					Start.checkStatus(tracker, this);
					Properties item = (Properties) items.elementAt(x);
					lastItem = item;
					String urlStr = item.getProperty("url");
					VRL vrl = new VRL(urlStr);
					// An item is renamed only if its decoded URL matches the filter; when
					// process_first is set to anything but "false", only the first match is
					// renamed and later matches fall to the else branch and pass through
					// unchanged.
					if ((Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(urlStr), false, 0)) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
						processed++;
						Start.checkStatus(tracker, this);
						Properties tempPrefs = GenericClient.copyConnectionItems(item);
						// {item_num} is the 1-based position in items, so the third item gets "3".
						String urlStr2 = Common.replace_str(prefs.getProperty("newName"), "{item_num}", "" + (x + 1));
						urlStr2 = replace_vars_path(urlStr2, item, info);
						// A result without ":" is treated as relative: it is URL-encoded and then
						// prefixed with all_but_last of the source URL, so a plain name lands
						// beside the source.
						if (urlStr2.indexOf(":") < 0)
							urlStr2 = Common.url_encode(urlStr2);
						if (urlStr2.indexOf(":") < 0)
							urlStr2 = Common.all_but_last(urlStr) + urlStr2;
						urlStr2 = Common.dots(urlStr2);
						if (urlStr2.indexOf(":////") < 0) {
							urlStr2 = Common.replace_str(urlStr2, "\\", "/");
							urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
							urlStr2 = Common.replace_str(urlStr2, "//", "/");
							urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
						}
						if (urlStr2.startsWith("/"))
							urlStr2 = "file:/" + urlStr2;
						if (urlStr2.toLowerCase().startsWith("file:/") && !urlStr2.toLowerCase().startsWith("file://")) {
							urlStr2 = "file://" + urlStr2.substring("file:/".length());
						}
						VRL vrl2 = new VRL(urlStr2);

						// Connection key of the target; when it differs from the last one, the old
						// client is logged out and a new one is created and logged in.
						String new_root = vrl2.getProtocol() + ":" + vrl2.getUsername() + ":" + vrl2.getPassword() + ":" + vrl2.getHost() + ":" + vrl2.getPort();
						if (c == null || !last_root.equals(new_root)) {
							if (c != null)
								c.logout();
							drainLog();
							// The client is built from the source URL vrl; S3 clients log in at
							// the source's parent path, others with a fixed label.
							c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
							setClientConfig(prefs, c, vrl);
							c.setupConfig(tempPrefs, item);
							if (c instanceof S3CrushClient) {
								c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
							} else
								c.login(vrl.getUsername(), vrl.getPassword(), "RenameTask");
							last_root = new_root;
						}
						drainLog();
						boolean ok = false;
						boolean parentRenamed = false;
						int retry = 0;
						// A missing or non-numeric retry setting leaves retry at 0, which gives
						// exactly one attempt.
						try {
							retry = Integer.parseInt(prefs.getProperty("retry", "0"));
						} catch (Exception e) {
						}
						// An item under a folder already renamed in this run only has that
						// folder's old URL prefix replaced by its new URL (url2) and counts as
						// done, so no rename call is made for it.
						if (prefs.getProperty("skipSubitems", "true").equals("true")) {
							for (int xx = 0; xx < parentItems.size(); xx++) {
								Properties pitem = (Properties) parentItems.elementAt(xx);
								if (item.getProperty("url").startsWith(pitem.getProperty("url"))) {
									item.put("url", Common.replace_str(item.getProperty("url"), pitem.getProperty("url"), pitem.getProperty("url2")));
									ok = true;
									parentRenamed = true;
								}
							}
						}

						// With retry 2 the test sees 2, 1 and 0 as true and -1 as false, so at
						// most three attempts; a success ends the loop early.
						while (retry-- >= 0 && !ok) {
							String url_old = item.getProperty("url");
							String name_old = item.getProperty("the_file_name");
							Start.checkStatus(tracker, this);
							msg("renaming " + vrl.safe() + " to " + vrl2.safe());
							// With overwrite on and a different target, an existing target of type
							// FILE is deleted first; a folder at the target is left alone.
							if (prefs.getProperty("overwrite", "false").equals("true") && !vrl2.getPath().equals(vrl.getPath())) {
								Properties del_stat = c.stat(vrl2.getPath());
								if (del_stat != null && del_stat.getProperty("type").equalsIgnoreCase("FILE")) {
									c.delete(vrl2.getPath());
								} // end if
							} // end if
							drainLog();
							// Identical source and target paths count as success without calling
							// the client.
							if (vrl.getPath().equals(vrl2.getPath())) {
								ok = true;
							} else
								ok = c.rename(vrl.getPath(), vrl2.getPath(), prefs.getProperty("overwrite", "false").equals("true"));

							if (ok && prefs.getProperty("touch", "false").equals("true")) {
								// touch the item
								long new_time = System.currentTimeMillis();
								c.mdtm(vrl2.getPath(), new_time);
								item.put("modified", "" + new_time);
							}
							drainLog();

							// A rename reported as failed still counts as done when the source no
							// longer exists and the target does.
							if (!ok && c.stat(vrl.getPath()) == null && c.stat(vrl2.getPath()) != null) {
								// source is gone and destination exists, so treat the rename as done
								ok = true;
							}
							// The one-second pause only happens when another attempt remains.
							if (!ok && retry >= 0) {
								msg("rename failed, trying again..." + vrl2.safe());
								Thread.sleep(1 * 1000);
							}
							if (ok) {
								if (prefs.getProperty("update_keywords", "false").equals("true")) {
									String preview_path = "";
									// The preview path comes from task_bridge's getPreviewPath by
									// reflection; a failure there is logged and leaves the path
									// empty, which skips the preview rename.
									try {
										if (task_bridge != null)
											preview_path = task_bridge.getClass().getDeclaredMethod("getPreviewPath", new Class[] { Properties.class }).invoke(task_bridge, new Object[] { item }) + "";
									} catch (Exception e) {
										msg(e);
									}
									if (!preview_path.equals("") && !preview_path.startsWith("Error: ")) {
										long mdtm = new File_U(preview_path).lastModified();
										boolean rename_ok = new File_U(preview_path).renameTo(new File_U(Common.all_but_last(preview_path) + vrl2.getName()));
										// Failing to move the preview file throws, which ends the
										// whole task through the outer catch.
										if (rename_ok == false) {
											throw new Exception("Could not reanme keyword! Path source: " + preview_path + " dest : " + Common.all_but_last(preview_path) + vrl2.getName());
										} else {
											new File_U(Common.all_but_last(preview_path) + vrl2.getName()).setLastModified(mdtm);
										}
									} else {
										msg("Could not found keyword path! Path=" + vrl.getPath() + " Preview path : " + preview_path);
									}
								}
								item.put("url_old", url_old);
								item.put("name_old", name_old);
								item.put("the_file_name_old", name_old);
							}
						} // end while
						Start.checkStatus(tracker, this);
						if (ok) {
							// The clone carries the new URL and name onward, while the original
							// item keeps its old URL plus url2 so a renamed folder can serve as a
							// prefix for later children.
							Properties newItem = (Properties) item.clone();
							if (!parentRenamed) {
								if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
									parentItems.addElement(item);
								}
								// A trailing "/" is added to url2 when the old URL has one, so
								// prefix replacement of child URLs keeps its separator.
								item.put("url2", vrl2.toString() + (item.getProperty("url").endsWith("/") && !vrl2.toString().endsWith("/") ? "/" : ""));
								newItem.put("url", vrl2.toString());
								newItem.put("name", Common.last(vrl2.toString()));
								newItem.put("the_file_name", newItem.getProperty("name"));
								if (newItem.containsKey("path"))
									newItem.put("the_file_path", newItem.getProperty("path"));
							}
							newItems.addElement(newItem);
							addStat(newItem, true);
						} else {
							if (c.stat(vrl2.getPath()) != null) {
								msg("Item already exists, so rename failed..." + vrl2.safe());
							}
						}
						drainLog();
						log(ok, ok + "", item);
						// A failed item passes through unchanged with a failed stat and marks the
						// whole run as failed.
						if (!ok) {
							newItems.addElement(item);
							addStat(item, false);
							ok_overall = false;
						} // end if
					} else {
						newItems.addElement(item);
						addStat(item, true);
					}
				} // end for
			} finally {
				if (c != null) {
					c.logout();
				}
				drainLog();
			}
			if (ok_overall == false)
				throw new Exception("Rename failed after " + prefs.getProperty("retry", "1") + " attempts.");
		} catch (Exception e) {
			// Any exception records the error and makes sure the item being processed at that
			// moment still appears in newItems.
			error = e;
			msg(e);
			log(false, e.toString(), null);
			drainLog(true);
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
	}
}
