/*
 * Scans a location given by a VRL, possibly through subfolders, and collects the entries that
 * match a filename filter and an age window into newItems for later tasks. run resolves the path,
 * filter and item limit from prefs by variable substitution, logs a client in and calls getList to
 * build a first listing. It can then wait and list again, keeping only entries whose size did not
 * change. A named cache held in info lets repeated runs skip entries already seen, while the
 * find_deleted mode reports entries that vanished or are empty instead. When nothing stable is
 * found, the scan repeats with a fresh login until retry_minutes have passed, and client log lines
 * gathered in ftpLogIn are copied to the task log by drainLog.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

/**
 * A Task whose run appends its results to the inherited newItems; prefs, items, info and threads
 * are passed through to the base class.
 */
public class FindTask extends Task {

	/**
	 * Log lines written by every client created here; drainLog removes them from the front and
	 * prints them.
	 */
	Vector ftpLogIn = new Vector();
	/**
	 * Stays empty while a listing pass runs; appending DONE ends the max item watcher thread
	 * started for that pass.
	 */
	StringBuffer max_items_status = new StringBuffer();
	/**
	 * Lock the watcher holds while it trims the two listing vectors.
	 */
	public Object list_lock = new Object();
	/**
	 * Outer instance for the anonymous Runnables below, where this would refer to the Runnable
	 * itself.
	 */
	FindTask thisObj = this;
    /**
     * Milliseconds in one hour: 1000 * 60 * 60 = 3,600,000.
     */
    static final long hour = 1000 * 60 * 60;
		/**
		 * Placeholder item that supplies values for variables in prefs when no real input item
		 * exists; run removes it from newItems at the end.
		 */
		Properties fake_item = new Properties();
		/**
		 * Set by getList when a matched entry lies outside the age window and
		 * fail_file_out_of_date_range is on; run resets it for each pass, and while it is set the
		 * pass skips the change check and adds no items.
		 */
		boolean fail_file_out_of_date_range = false;

	public FindTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		// -1 means no limit on the number of items added.
		int maxItems2 = -1;
			fake_item.put("url", "virtual://");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
		try {
			String findPath = prefs.getProperty("findUrl");
			// Input items are passed through to the output first; found entries are appended after
			// them.
			newItems.addAll(items);
			String find_filter = prefs.getProperty("findFilter");
			Properties filter_item = null;
			// With input items, the first one supplies the values for variables in the path,
			// filter and max_items.
			if (this.items.size() >= 1) {
				filter_item = (Properties) items.elementAt(0);
				String findPath2 = replace_vars_path(findPath, (Properties) items.elementAt(0), info);
				find_filter = replace_vars_line(prefs.getProperty("findFilter"), (Properties) items.elementAt(0), info);
				find_filter = Common.url_decode(find_filter);
				// When substitution changed the path, items is emptied, while newItems keeps the
				// copies added above; with items empty, entries must later pass the filter instead
				// of all counting as matches.
				if (findPath2.equals(findPath) == false)
					items.removeAllElements();
				findPath = findPath2;
				// max_items applies only when it is set and not "0"; for example "25" gives
				// maxItems2 = 25. A non-numeric result throws and ends the task.
				if (prefs.getProperty("max_items", "").equals("") == false && prefs.getProperty("max_items", "0").equals("0") == false) {
					String max_items_str = "";
					if (items.size() == 0)
						max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), fake_item, info);
					else if (items.size() >= 1)
						max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), (Properties) items.elementAt(0), info);
					if (max_items_str.equals("") == false && max_items_str.equals("0") == false)
						maxItems2 = Integer.parseInt(max_items_str);
				}
			} else {
				// Without input items, the placeholder supplies variable values; a failure is only
				// logged and leaves the unresolved values in place.
				try {
					findPath = replace_vars_path(findPath, fake_item, info);
					find_filter = Common.url_decode(replace_vars_line(prefs.getProperty("findFilter"), fake_item, info));
					String max_items_str = "";
					if (prefs.getProperty("max_items", "").equals("") == false && prefs.getProperty("max_items", "0").equals("0") == false)
						max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), fake_item, info);
					if (max_items_str.equals("") == false && max_items_str.equals("0") == false)
						maxItems2 = Integer.parseInt(max_items_str);
				} catch (Exception e) {
					msg(e);
				}
			}
			// Final copy so the watcher Runnable can read the limit.
			int maxItems = maxItems2;

			VRL vrl = new VRL(findPath);
			msg("Finding items in path:" + vrl.safe());

			Start.checkStatus(tracker, this);
			// The client is picked from the base URL of the path, and VFS paths get a
			// VFSTaskClient instead; both write their log lines into ftpLogIn.
			GenericClient c = com.crushftp.client.Common.getClient(com.crushftp.client.Common.getBaseUrl(vrl.toString(), false), "QualaLor7", ftpLogIn);
			if (vrl.getProtocol().equalsIgnoreCase("VFS"))
				c = new VFSTaskClient(com.crushftp.client.Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
			try {
				prefs.put("zip_list", "false");
				setClientConfig(prefs, c, vrl);
				// S3 clients log in with the parent folder of the path as the starting directory;
				// other clients start with an empty path.
				if (c instanceof S3CrushClient) {
					c.login(vrl.getUsername(), vrl.getPassword(), com.crushftp.client.Common.all_but_last(vrl.getPath()));
				} else {
					c.login(vrl.getUsername(), vrl.getPassword(), "");
				}
				// Start of the retry window that is compared with retry_minutes.
				long start = System.currentTimeMillis();
				long timeOffset = 0;
				timeOffset = getTimeOffset(fake_item);
				// newer true keeps entries modified within the offset before now; false keeps
				// entries older than that.
				boolean newer = prefs.getProperty("modified_comparison", "old").equalsIgnoreCase("new");
				// Both default to 0; with 0 minutes the give-up test passes as soon as any time
				// has elapsed since start, so a failed pass does not retry.
				int retry_minutes = Integer.parseInt(replace_vars_line(prefs.getProperty("retry_minutes", "0"), fake_item, info));
				int retry_delay = Integer.parseInt(replace_vars_line(prefs.getProperty("retry_delay", "0"), fake_item, info));
				// Each pass lists, filters, checks for change and applies the cache; it breaks
				// once a pass succeeds or the retry time is spent.
				while (true) {
					Vector list1 = new Vector();
					Vector list2 = new Vector();
					// With a limit, a background watcher keeps the listing vectors from growing
					// far past it while getList fills them, and copies client log lines every 10
					// seconds.
					if (maxItems > 0) {
						max_items_status.setLength(0);
						Worker.startWorker(new Runnable() {
							public void run() {
								long last_drain = System.currentTimeMillis();
								try {
									while (max_items_status.length() == 0) {
										synchronized (list_lock) {
											// Drops entries from the end only while a list holds
											// more than both 20000 and maxItems: with maxItems 50
											// a list is held at 20000, with maxItems 30000 at
											// 30000.
											while (list1.size() > 20000 && list1.size() > maxItems && max_items_status.length() == 0)
												list1.remove(list1.size() - 1);
											while (list2.size() > 20000 && list2.size() > maxItems && max_items_status.length() == 0)
												list2.remove(list2.size() - 1);
										}
										try {
											Thread.sleep(100);
										} catch (InterruptedException e2) {
										}
										Start.checkStatus(tracker, thisObj);
										if ((System.currentTimeMillis() - last_drain) > 10000) {
											drainLog();
											last_drain = System.currentTimeMillis();
										}
									}
								} catch (Exception e2) {
									msg(e2);
								}
							}
						}, Thread.currentThread().getName() + ":max_item_watcher");
					}
					// Reset before getList, which may set it again during this pass.
					fail_file_out_of_date_range = false;

					// Entries from list1 that pass the filter and age test.
					Vector check1 = new Vector();
					// depth serves as both remaining and starting depth; 1 lists only the folder
					// itself, 2 also its direct subfolders.
					getList(c, list1, vrl, Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), filter_item);
					msg("Got list1 with items:" + list1.size());
					msg("Filtering list with filter:" + find_filter);
					GregorianCalendar gc = new GregorianCalendar();
					int time_offset_min = 0;
					try {
						// time_offset is in hours and may be fractional: 1.5 gives 90 minutes. A
						// missing or unparsable value leaves 0.
						time_offset_min = (int) (Float.parseFloat(prefs.getProperty("time_offset").trim()) * 60);
					} catch (Exception e) {
					}

					msg("Performing Find using criteria:timeOffset=" + timeOffset + " maxItems=" + maxItems + " fail_out_of_range=" + prefs.getProperty("fail_file_out_of_date_range", "false").equals("true") + " filter=" + prefs.getProperty("findFilter"));
					for (int x = 0; x < list1.size(); x++) {
						Start.checkStatus(tracker, this);
						Properties item = (Properties) list1.get(x);
						// Shifts each modified time by the offset in place, so the age checks and
						// cache comparisons below see the shifted value.
						if (prefs.getProperty("time_offset", "0").equals("0") == false) {
							gc.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
							gc.add(gc.MINUTE, time_offset_min);
							item.put("modified", "" + gc.getTimeInMillis());
						}
						// Kept for the log lines written after the loop.
						lastItem = item;
						String url = item.getProperty("url");
						// path is the path part of the URL; folders get a trailing slash.
						item.put("path", new VRL(item.getProperty("url")).getPath());
						if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR") && item.getProperty("path").endsWith("/") == false)
							item.put("path", item.getProperty("path") + "/");

						// With input items present, every entry counts as a match; otherwise its
						// decoded URL must match the filter.
						boolean foundMatch = false;
						if (items.size() > 0)
							foundMatch = true;
						if (items.size() == 0)
							if (Common.do_search(find_filter, com.crushftp.client.Common.url_decode(url), false, 0))
								foundMatch = true;

						// Kept when it is a folder and find_deleted is on, or no age limit is set,
						// or its modified time is on the requested side of now minus the offset.
						// Example with newer, a 2 hour offset and now = 10,000,000: the bound is
						// 2,800,000, so 3,000,000 passes and 2,000,000 fails. A missing modified
						// counts as now.
						if (foundMatch && (prefs.getProperty("find_deleted", "false").equals("true") && item.getProperty("type", "FILE").equalsIgnoreCase("DIR") || timeOffset == 0 || (newer && System.currentTimeMillis() - (timeOffset) <= Long.parseLong(item.getProperty("modified", "" + System.currentTimeMillis())) || (newer == false && System.currentTimeMillis() - (timeOffset) >= Long.parseLong(item.getProperty("modified", "" + System.currentTimeMillis())))))) {
							Start.checkStatus(tracker, this);
							// Unless absolute_paths is on, path becomes relative to the search
							// path but keeps its leading slash: search /a/b/ and entry
							// /a/b/c/x.txt give /c/x.txt.
							if (prefs.getProperty("absolute_paths", "false").equals("true") == false) {
								String tmpPath = item.getProperty("path");
								if (tmpPath.startsWith("/") && vrl.getPath().startsWith("/") == false)
									tmpPath = tmpPath.substring(1);
								item.put("path", tmpPath.substring(vrl.getPath().length() - 1));
							}
							check1.addElement(item);
							if (timeOffset != 0) {
								if (prefs.getProperty("log_comparisons", "true").equals("true"))
									msg("SUCCESS:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis() - (timeOffset)) + " vs. " + item.getProperty("modified"));
							}
							log(true, "Check1:true", item);
						}
					}
					msg("Got list1 with filtered items:" + check1.size());

					// URL to item map of the entries from the second listing that pass.
					Properties check2 = new Properties();
					drainLog();
					// Change check: waits delay_check_interval seconds (default 3), lists again
					// and keeps the second copies that pass the same tests.
					if (prefs.getProperty("changing", "true").equals("true") && !fail_file_out_of_date_range) {
						msg("Waiting to check if items are changing:" + replace_vars_line(prefs.getProperty("delay_check_interval", "3"), fake_item, info));
						// The bound is re-resolved on every step; it sleeps one second per step
						// with a status check each time.
						for (int x = 0; x < Integer.parseInt(replace_vars_line(prefs.getProperty("delay_check_interval", "3"), fake_item, info)); x++) {
							Start.checkStatus(tracker, this);
							Thread.sleep(1000);
						}
						msg("Checking if items are changing...getting list2.");
						Start.checkStatus(tracker, this);
						getList(c, list2, vrl, Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), filter_item);
						msg("Got list2 with items:" + list2.size());
						for (int x = 0; x < list2.size(); x++) {
							Start.checkStatus(tracker, this);
							// The second listing's entry is copied before its modified time is
							// shifted.
							Properties item = new Properties();
							item.putAll((Properties) list2.get(x));
							if (prefs.getProperty("time_offset", "0").equals("0") == false) {
								gc.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
								gc.add(gc.MINUTE, time_offset_min);
								item.put("modified", "" + gc.getTimeInMillis());
							}
							lastItem = item;
							String url = item.getProperty("url");
							boolean foundMatch = false;
							if (items.size() > 0)
								foundMatch = true;
							if (items.size() == 0)
								if (Common.do_search(find_filter, com.crushftp.client.Common.url_decode(url), false, 0))
									foundMatch = true;
							if (foundMatch) {
								Start.checkStatus(tracker, this);
								if (prefs.getProperty("find_deleted", "false").equals("true") && item.getProperty("type", "FILE").equalsIgnoreCase("DIR") || timeOffset == 0 || (newer && System.currentTimeMillis() - (timeOffset) <= Long.parseLong(item.getProperty("modified", "" + System.currentTimeMillis())) || (newer == false && System.currentTimeMillis() - (timeOffset) >= Long.parseLong(item.getProperty("modified", "" + System.currentTimeMillis()))))) {
									// Keyed by URL, which the comparison below looks up from each
									// check1 entry.
									check2.put(item.getProperty("url"), item);
									if (timeOffset != 0)
										if (prefs.getProperty("log_comparisons", "true").equals("true"))
											msg("SUCCESS:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis() - (timeOffset)) + " vs. " + item.getProperty("modified"));
								} else {
									log(true, "Check2:false:" + item.getProperty("name"), item);
									if (timeOffset != 0)
										if (prefs.getProperty("log_comparisons", "true").equals("true"))
											msg("FAILURE:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis() - (timeOffset)) + " vs. " + item.getProperty("modified"));
								}
							}
						}
					}
					msg("Got list2 with filtered items:" + check2.size());
					// Ends the watcher thread for this pass.
					max_items_status.append("DONE");

					// false marks this pass as failed, which leads to a retry or to giving up.
					boolean ok = true;
					if (prefs.getProperty("changing", "true").equals("true") && !fail_file_out_of_date_range) {
						msg("Comparing list1 and list2...");

						Vector goodItems = new Vector();
						Vector goodItems_bad_fs_fix = new Vector();
						// Checks for uploads in progress only run when the version system
						// property, default 10, is at least 11.
						boolean v11 = (Integer.parseInt(System.getProperty("crushftp.version", "10")) >= 11);
						// With changingAll, a count difference, an upload in progress or a size
						// change fails the whole pass and stops the loop at the first problem;
						// otherwise only the affected entries are dropped.
						if (prefs.getProperty("changingAll", "true").equals("true")) {
							if (check1.size() != check2.size()) {
								msg("List1 and list2 count mismatch, and changing all enabled. Skipping size check.  Lists are not the same.");
								ok = false;
							}
							for (int x = 0; x < check1.size() && ok; x++) {
								Start.checkStatus(tracker, this);
								Properties p1 = (Properties) check1.elementAt(x);
								// An entry with no match in the second listing is left out of
								// goodItems without setting ok to false.
								Properties p2 = (Properties) check2.get(p1.getProperty("url"));
								String uploader = (v11 && p2 != null) ? getUploadInProgress(p1) : null;
								if (uploader != null) {
									msg("Excluding item still being uploaded (" + uploader + "):" + VRL.safe(p1));
									lastItem = p1;
									ok = false;
								} else {
									if (p2 != null && p1.getProperty("url").equals(p2.getProperty("url")) == true) {
										if (p1.getProperty("size", "0").equals(p2.getProperty("size", "0")) == true) {
											// goodItems_bad_fs_fix holds the URLs already kept, so
											// an entry listed twice is kept only once.
											if (goodItems_bad_fs_fix.indexOf(p1.getProperty("url")) < 0) {
												goodItems.addElement(p1);
												goodItems_bad_fs_fix.addElement(p1.getProperty("url"));
											} else {
												msg("Excluding duplicate item:" + VRL.safe(p1));
											}
										} else {
											msg("Excluding changing (size) item:" + VRL.safe(p1));
											Start.checkStatus(tracker, this);
											lastItem = p1;
											log(true, "Item1 different", p1);
											log(true, "Item2 different", p2);
											ok = false;
										}
									}
								}
							}
						} else {
							for (int x = 0; x < check1.size(); x++) {
								Start.checkStatus(tracker, this);
								Properties p1 = (Properties) check1.elementAt(x);
								Properties p2 = (Properties) check2.get(p1.getProperty("url"));
								String uploader = (v11 && p2 != null) ? getUploadInProgress(p1) : null;
								if (uploader != null) {
									msg("Excluding item still being uploaded (" + uploader + "):" + VRL.safe(p1));
								} else {
									if (p2 != null && p1.getProperty("url").equals(p2.getProperty("url"))) {
										if (p1.getProperty("size", "0").equals(p2.getProperty("size", "0")) == true) {
											goodItems.addElement(p1);
										} else {
											msg("Excluding changing (size) item:" + VRL.safe(p1));
										}
									}
								}
							}
						}
						// From here on only the entries that passed the change check remain.
						check1 = goodItems;
					}

					// A named cache lives in info under "cache_" plus the name and is stored back,
					// so later runs that share info see the same vector.
					Vector cachedItems = null;
					if (prefs.getProperty("cache_name", "").trim().equals("") == false) {
						cachedItems = (Vector) info.get("cache_" + prefs.getProperty("cache_name"));
						if (cachedItems == null)
							cachedItems = new Vector();
						info.put("cache_" + prefs.getProperty("cache_name"), cachedItems);
					}
					if (ok && !fail_file_out_of_date_range) {
						Start.checkStatus(tracker, this);
						// With a cache, a cached entry whose path is gone from check1, or whose
						// modified time or size no longer agrees, is removed; with find_deleted it
						// is also reported as a new item.
						if (cachedItems != null) {
							// check1 indexed by path; a later entry with the same path replaces an
							// earlier one.
							Properties check1_lookup = new Properties();
							for (int xx = 0; xx < check1.size(); xx++) {
								Properties p = (Properties) check1.elementAt(xx);
								check1_lookup.put(p.getProperty("path"), p);
							}
							// Walks backwards so removeElementAt does not shift entries not yet
							// visited.
							for (int xx = cachedItems.size() - 1; xx >= 0; xx--) {
								Start.checkStatus(tracker, this);
								Properties p = (Properties) cachedItems.elementAt(xx);
								boolean found = false;
								Start.checkStatus(tracker, this);
								Properties item = (Properties) check1_lookup.get(p.getProperty("path"));
								if (item != null) {
									// Cache names ending in _PATH match on path plus modified
									// time, names ending in _SIZE on path plus size; folders match
									// on path alone.
									if (prefs.getProperty("cache_name", "").endsWith("_PATH")) {
										String p1 = p.getProperty("path");
										String p2 = item.getProperty("path");
										if (p1.endsWith("/") == false && p.getProperty("type", "").equalsIgnoreCase("DIR"))
											p1 += "/";
										if (p2.endsWith("/") == false && item.getProperty("type", "").equalsIgnoreCase("DIR"))
											p2 += "/";
										if (p1.equals(p2))
											if (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2"))))
												found = true;
									} else if (prefs.getProperty("cache_name", "").endsWith("_SIZE")) {
										String p1 = p.getProperty("path");
										String p2 = item.getProperty("path");
										if (p1.endsWith("/") == false && p.getProperty("type", "").equalsIgnoreCase("DIR"))
											p1 += "/";
										if (p2.endsWith("/") == false && item.getProperty("type", "").equalsIgnoreCase("DIR"))
											p2 += "/";
										if (p1.equals(p2))
											if (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && p.getProperty("size", "-1").equals(item.getProperty("size", "-2"))))
												found = true;
									}
									// An equal URL with a matching modified time, or a folder,
									// also counts as found whatever the cache name.
									if (p.getProperty("url").equals(item.getProperty("url"))) {
										if (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2"))))
											found = true;
									}
								}
								if (found == false) {
									log(true, "Removing non existant cached item:true", p);
									msg("Removing non existant cached item:" + VRL.safe(p));
									cachedItems.removeElementAt(xx);
									if (prefs.getProperty("find_deleted", "false").equals("true")) {
										log(true, "Added:true", p);
										msg("Added:" + p.getProperty("type") + ":" + VRL.safe(p));
										newItems.addElement(p);
										addStat(p, true);
									}
								}
							}
							check1_lookup.clear();
						} else if (prefs.getProperty("find_deleted", "false").equals("true")) {
							Vector item_threads = new Vector();
							Vector c_threads = new Vector();
							// At most 20 file probes run at once; item_threads holds one id per
							// running probe.
							int max_threads = 20;
							final Properties status = new Properties();
							final Object client_lock = new Object();
							status.put("addedCount", "0");
							// The loop runs only for an S3 client and stops once addedCount
							// reaches maxItems when a limit is set.
							for (int x = 0; x < check1.size() && c instanceof S3CrushClient && (maxItems < 0 || Integer.parseInt(status.getProperty("addedCount")) < maxItems); x++) {
								Start.checkStatus(tracker, this);
								final Properties item = (Properties) check1.elementAt(x);
								// Id made of the index and a short random suffix; the probe
								// removes it in its finally block.
								final String rand_id = x + "_" + Common.makeBoundary(3);
								if (item.getProperty("type", "DIR").equalsIgnoreCase("FILE")) {
									while (item_threads.size() >= max_threads) {
										Start.checkStatus(tracker, this);
										Thread.sleep(100);
									}
									final VRL vrl2 = vrl;
									Runnable r = new Runnable() {
										public void run() {
											status.put("last_activity", "" + System.currentTimeMillis());
											GenericClient c2 = null;
											try {
												VRL vrl = new VRL(item.getProperty("url"));
												// Files of size 0 skip the download and are reported
												// straight away.
												if (item.getProperty("size", "").equals("0") == false) {
													// Creating and configuring clients is serialised on
													// client_lock; each probe gets its own client,
													// listed in c_threads so it can be logged out on
													// cancel.
													synchronized (client_lock) {
														c2 = com.crushftp.client.Common.getClient(com.crushftp.client.Common.getBaseUrl(vrl2.toString()), "QualaLor7", ftpLogIn);
														if (vrl2.getProtocol().equalsIgnoreCase("VFS"))
															c2 = new VFSTaskClient(com.crushftp.client.Common.getBaseUrl(vrl2.toString()), "QualaLor7", ftpLogIn);
														setClientConfig(prefs, c2, vrl2);
													}
													c_threads.addElement(c2);
													status.put("last_activity", "" + System.currentTimeMillis());
													if (c2 instanceof S3CrushClient) {
														c2.login(vrl2.getUsername(), vrl2.getPassword(), com.crushftp.client.Common.all_but_last(vrl2.getPath()));
													} else {
														c2.login(vrl2.getUsername(), vrl2.getPassword(), "");
													}
													Start.checkStatus(tracker, thisObj);
													try {
														// Reads one byte with a 60 second timeout; a failure
														// is only logged, since the result is read from the
														// client's error_msg below.
														c2.setConfig("timeout", "60000");
														InputStream tmp_in = c2.download(vrl.getPath(), 0L, 1L, true);
														tmp_in.read();
														tmp_in.close();
													} catch (Exception e) {
														msg(vrl.getPath() + " 1 byte download failed:" + e);
													}
												}
												status.put("last_activity", "" + System.currentTimeMillis());
												// A file counts as deleted when the client's
												// error_msg contains "does not exist" or its size is
												// 0.
												if ((c2 != null && c2.getConfig("error_msg", "").indexOf("does not exist") >= 0) || item.getProperty("size", "").equals("0")) {
													log(true, "Added:true", item);
													msg("Added:" + item.getProperty("type") + ":" + vrl.getPath());
													item.put("acceptAnyCert", "true");
													item.put("find_deleted", "true");
													newItems.addElement(item);
													addStat(item, true);
													// addedCount is stored as a string in status, so its
													// increment is guarded by the status lock.
													synchronized (status) {
														status.put("addedCount", "" + (Integer.parseInt(status.getProperty("addedCount")) + 1));
													}
												}
												if (c2 != null)
													c2.logout();
												status.put("last_activity", "" + System.currentTimeMillis());
											} catch (Exception e) {
												msg(e);
												try {
													if (c2 != null)
														c2.logout();
												} catch (Exception e2) {
												}
											} finally {
												item_threads.remove(rand_id);
											}
											synchronized (c_threads) {
												if (c2 != null)
													c_threads.remove(c2);
											}
											status.put("last_activity", "" + System.currentTimeMillis());
										}
									};

									item_threads.addElement(rand_id);
									Worker.startWorker(r, Thread.currentThread().getName() + ":find_deleted:" + vrl2.safe());
								} else if (item.getProperty("type", "DIR").equalsIgnoreCase("DIR")) {
									// A folder is reported when listing it returns nothing, unless
									// it uses the virtual protocol.
									VRL vrl_tmp = new VRL(item.getProperty("url"));
									Vector list_tmp = new Vector();
									c.list(vrl_tmp.getPath(), list_tmp);
									if (list_tmp.size() == 0 && vrl_tmp.getProtocol().equalsIgnoreCase("virtual") == false) {
										log(true, "Added:true", item);
										msg("Added:" + item.getProperty("type") + ":" + vrl_tmp.getPath());
										item.put("find_deleted", "true");
										item.put("acceptAnyCert", "true");
										newItems.addElement(item);
										addStat(item, true);
										synchronized (status) {
											status.put("addedCount", "" + (Integer.parseInt(status.getProperty("addedCount")) + 1));
										}
									} else {
										msg("Ignoring:" + item.getProperty("type") + ":" + vrl_tmp.getPath() + ":size=" + list_tmp.size());
									}
								}
							}
							String name_original = Thread.currentThread().getName();
							// Waits while probes remain and either there was activity in the last
							// 5 minutes or a probe client is still open; the thread name shows the
							// progress.
							while (item_threads.size() > 0 && ((System.currentTimeMillis() - Long.parseLong(status.getProperty("last_activity", "" + System.currentTimeMillis())) < (1000 * 60 * 5)) || c_threads.size() > 0)) {
								// If the status check throws, every probe client still open is
								// logged out before the exception is passed on.
								try {
									Start.checkStatus(tracker, this);
								} catch (Exception e) {
									synchronized (c_threads) {
										while (c_threads.size() > 0) {
											GenericClient c3 = (GenericClient) c_threads.remove(0);
											c3.logout();
										}
									}
									throw e;
								}
								Thread.currentThread().setName(name_original + ":c_threads=" + c_threads.size() + ", item_threads=" + item_threads.size() + ", threads=" + threads.size() + ", item_threads_contents:" + item_threads);
								Thread.sleep(100);
							}
							Thread.currentThread().setName(name_original);
						}
						// Each kept entry records the total kept count in items_count.
						for (int x = 0; x < check1.size(); x++) {
							Start.checkStatus(tracker, this);
							Properties p1 = (Properties) check1.elementAt(x);
							p1.put("items_count", "" + check1.size());
						}
						// Normal mode: entries go into newItems with the the_file_* keys set,
						// skipping those the cache already knows and any virtual URL, up to
						// maxItems.
						if (prefs.getProperty("find_deleted", "false").equals("true") == false) {
							msg("Filtering find with check1 items:" + check1.size());
							int addedCount = 0;
							// Cache indexed by the_file_path, which matches the path set on each
							// item below.
							Properties cache_lookup = new Properties();
							for (int xx = 0; cachedItems != null && xx < cachedItems.size(); xx++) {
								Properties p = (Properties) cachedItems.elementAt(xx);
								cache_lookup.put(p.getProperty("the_file_path"), p);
							}
							int skipped = 0;
							for (int x = 0; x < check1.size(); x++) {
								Start.checkStatus(tracker, this);
								Properties item = (Properties) check1.elementAt(x);
								item.put("the_file_name", item.getProperty("name"));
								item.put("the_file_path", item.getProperty("path"));
								item.put("real_path", item.getProperty("path"));
								item.put("the_file_size", item.getProperty("size", "0"));
								copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
								boolean skip = false;
								Start.checkStatus(tracker, this);
								Properties p = (Properties) cache_lookup.get(item.getProperty("the_file_path"));
								// A cached entry with the same name and path is skipped when
								// compareModified accepts its time, it is a folder, or, for a
								// _SIZE cache, its size is equal.
								if (p != null && p.getProperty("name").equals(item.getProperty("the_file_name")) && p.getProperty("the_file_path").equals(item.getProperty("the_file_path")) && (compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2")) || p.getProperty("type", "").equalsIgnoreCase("DIR") || (prefs.getProperty("cache_name", "").endsWith("_SIZE") && p.getProperty("size", "-1").equals(item.getProperty("size", "-2"))))) {
									skip = true;
									// Only the first 9 skips are logged one by one; a total
									// follows when there are more than 10.
									if (++skipped < 10)
										msg("Skipped cached item:" + VRL.safe(item));
								}
								if (item.getProperty("url").toLowerCase().startsWith("virtual:"))
									skip = true;
								if (skip == false && (maxItems < 0 || addedCount < maxItems)) {
									log(true, "Added:true", item);
									msg("Added:" + item.getProperty("type") + ":" + VRL.safe(item));
									addedCount++;
									newItems.addElement(item);
									addStat(item, true);
									// A clone goes into the cache unless add_cache is false, so
									// later puts on the new item do not change the cache entry.
									if (cachedItems != null && prefs.getProperty("add_cache", "true").equals("true"))
										cachedItems.addElement(item.clone());
								}
							}
							if (skipped > 10)
								msg("Skipped " + skipped + " cached items.");
							cache_lookup.clear();
						}
						msg("Completing find with newItems items:" + newItems.size());
					}

					// A pass fails when the change check failed, nothing was kept or an entry was
					// out of range; then it either gives up or logs out, sleeps retry_delay
					// seconds and logs in with a fresh client for another pass.
					if (ok == false || check1.size() == 0 || fail_file_out_of_date_range) {
						log(true, "Found files were still changing.  Ignoring.", lastItem);
						// Example: retry_minutes 5 with 6 minutes elapsed gives 300,000 < 360,000,
						// so it gives up; with fail_no_files on that ends the task with an error.
						if (retry_minutes * 1000 * 60 < System.currentTimeMillis() - start) {
							log(true, "Giving up looking for files after " + retry_minutes + " minutes.", lastItem);
							if (prefs.getProperty("fail_no_files", "false").equals("true")) {
								throw new Exception("No stable items were found.");
							}
							break;
						} else {
							if (c != null)
								c.logout();
							log(true, "Waiting " + retry_delay + " seconds and scanning again.", lastItem);
							Thread.sleep(1000 * retry_delay);
							c = com.crushftp.client.Common.getClient(com.crushftp.client.Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
							if (vrl.getProtocol().equalsIgnoreCase("VFS"))
								c = new VFSTaskClient(com.crushftp.client.Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
							setClientConfig(prefs, c, vrl);
							if (c instanceof S3CrushClient) {
								c.login(vrl.getUsername(), vrl.getPassword(), com.crushftp.client.Common.all_but_last(vrl.getPath()));
							} else {
								c.login(vrl.getUsername(), vrl.getPassword(), "");
							}
						}
					} else
						break;
				}
			} finally {
				// Ends any watcher still running and logs out, also when an exception leaves the
				// loop.
				max_items_status.append("DONE");
				if (c != null)
					c.logout();
			}

			if (prefs.getProperty("fail_no_files", "false").equals("true") && newItems.size() == 0)
				throw new Exception("No items were found.");

			try {
				// After a find with results, the first Find task of the job appends the current
				// time to its last_success_times in the saved job file, once per tracker; any
				// error here is only logged.
				if (newItems.size() > 0 && Common.V() >= 10 && task_bridge != null && tracker.getProperty("updated_last_success_times", "false").equals("true") == false) {
					String first_find_id = Common.getFirstFindInJobConnectionId(parentObj.getSettings());
					if (first_find_id.equals(prefs.getProperty("connectionID", "missing"))) {
						tracker.put("updated_last_success_times", "true");
						Properties settings = Start.loadJob(parentObj.getSettings().getProperty("scheduleName", ""));
						if (settings != null) {
							Vector tasks = (Vector) settings.get("tasks");
							// Find the matching task entry to store the last success times on.
							boolean found_find = false;
							// The loop ends after the first task of type Find, so only that task,
							// or a task before it with the same connectionID, can be updated.
							for (int x = 0; x < tasks.size() && found_find == false; x++) {
								Start.checkStatus(tracker, this);
								Properties task_item = (Properties) tasks.elementAt(x);
								if (found_find == false && task_item.getProperty("connectionID", "NONE").equals(prefs.getProperty("connectionID", "missing"))) {
									// Keep only the most recent success times, then append this one and save the job.
									String last_success_times = task_item.getProperty("last_success_times", "");
									// Drops the oldest times from the front while more than the
									// count property, default 10, remain, before the new time is
									// appended.
									while (last_success_times.split(",").length > Integer.parseInt(System.getProperty("crushftp.tasks.last_success_times_count", "10"))) {
										last_success_times = last_success_times.substring(last_success_times.indexOf(",") + 1);
									}
									task_item.put("last_success_times", last_success_times + (last_success_times.length() > 0 ? "," : "") + System.currentTimeMillis());
									// Saves the job by reflection on task_bridge to
									// jobs/<scheduleName>/job.XML under the jobs_location system
									// property, default "./".
									task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[] { String.class, Object.class, String.class }).invoke(task_bridge, new Object[] { System.getProperty("crushftp.jobs_location", "./") + "jobs/" + settings.getProperty("scheduleName", "") + "/job.XML", settings, "job" });
								}
								if (task_item.getProperty("type", "").equalsIgnoreCase("Find"))
									found_find = true;
							}
						}
					}
				}
			} catch (Exception e) {
				msg(e);
			}
		} catch (Exception e) {
			// The failure is kept in error and logged together with the detailed client log lines.
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
		}
		// The placeholder is removed from the results in case it was added to them.
		if (fake_item != null)
			newItems.remove(fake_item);
		drainLog();
	}

	/**
	 * For file URLs, asks task_bridge by reflection for its incoming_transfers and returns
	 * user_name:path of the first file transfer with the same name; returns null when none
	 * matches, for other protocols, or on error.
	 */
	private String getUploadInProgress(Properties item) {
		try {
			if (task_bridge != null && new VRL(item.getProperty("url")).getProtocol().equalsIgnoreCase("file")) {
				Vector incoming = (Vector) task_bridge.getClass().getDeclaredMethod("siVG", new Class[] { String.class }).invoke(task_bridge, new Object[] { "incoming_transfers" });
				if (incoming == null)
					return null;
				// Works on a copy of the vector.
				incoming = (Vector) incoming.clone();
				for (int x = 0; x < incoming.size(); x++) {
					Properties p = (Properties) incoming.elementAt(x);
					if (p.getProperty("name", "").equals(item.getProperty("name", "")) && p.getProperty("folder_type", "file").equalsIgnoreCase("file"))
						return p.getProperty("user_name", "") + ":" + p.getProperty("path", "");
				}
			}
		} catch (Exception e) {
			msg("Could not check the uploads in progress:" + e);
		}
		return null;
	}

	/**
	 * Converts the minutes, hours and days prefs, after variable substitution, into one
	 * millisecond total: 30 minutes and 1 day give 1,800,000 + 86,400,000 = 88,200,000.
	 */
	public long getTimeOffset(Properties fake_item) {
		long timeOffset = 0;
		timeOffset += (60 * 1000) * Long.parseLong(replace_vars_line(prefs.getProperty("minutes", "0"), fake_item, info));
		timeOffset += hour * Long.parseLong(replace_vars_line(prefs.getProperty("hours", "0"), fake_item, info));
		timeOffset += hour * 24 * Long.parseLong(replace_vars_line(prefs.getProperty("days", "0"), fake_item, info));
		return timeOffset;
	}

	/**
	 * Equal strings match; otherwise numeric times match only when exactly one hour apart either
	 * way. Example: 7,200,000 and 3,600,000 match, 7,200,001 and 3,600,000 do not. Non-numeric
	 * strings match only when equal.
	 */
	public static boolean compareModified(String m1, String m2) {
		if (m1.equals(m2))
			return true;
		try {
			long ml1 = Long.parseLong(m1);
			long ml2 = Long.parseLong(m2);
			if (ml1 == ml2 - hour || ml1 == ml2 + hour)
				return true;
		} catch (NumberFormatException nf) {
		}
		return false;
	}

	/**
	 * Lists the path of vrl into list1: adds entries that match the filter and pass the age and
	 * folder rules, then descends into folders that pass sourceFilter with depth - 1, stopping at
	 * 0.
	 */
	public void getList(GenericClient c, Vector list1, VRL vrl, int depth, int start_depth, Properties filter_item) throws Exception {
		if (depth <= 0)
			return;
		msg("(" + depth + ") Getting list for " + vrl.safe());
		Vector list = new Vector();
		try {
			c.list(vrl.getPath(), list);
		} catch (Exception e) {
			// A listing error on the top folder always throws; in subfolders it throws unless
			// ignore_subfolder_cwd_errors is true, and then the folder is processed with whatever
			// list holds.
			if (depth == start_depth)
				throw e;
			else
				if (prefs.getProperty("ignore_subfolder_cwd_errors", "false").equals("false"))
					throw e;
				else
					msg("Error:" + vrl.safe() + ":" + e);
		}
		long timeOffset = getTimeOffset(fake_item);
		boolean newer = prefs.getProperty("modified_comparison", "old").equalsIgnoreCase("new");
		int total_matched = 0;
		String last_filter = "*";
		for (int x = 0; x < list.size(); x++) {
			Properties item = (Properties) list.elementAt(x);
			// The filter is resolved per entry, from filter_item when given, else from the entry
			// itself.
			String filter = replace_vars_line(prefs.getProperty("findFilter"), filter_item == null ? item : filter_item, info);
			filter = Common.url_decode(filter);
			last_filter = filter;
			// Folder URLs get a trailing slash before matching, which the child URLs also rely on.
			if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR") && item.getProperty("url").endsWith("/") == false)
				item.put("url", item.getProperty("url") + "/");
			String url = com.crushftp.client.Common.url_decode(item.getProperty("url"));
			boolean foundMatch = false;
			if (Common.do_search(filter, url, false, 0))
				foundMatch = true;
			long time_diff = System.currentTimeMillis() - (timeOffset);
			// A matched entry on the wrong side of now minus the offset is not added, and it marks
			// the pass as failed when fail_file_out_of_date_range is on.
			if (foundMatch && timeOffset != 0 && (newer && time_diff > Long.parseLong(item.getProperty("modified", "" + System.currentTimeMillis())) || (newer == false && time_diff < Long.parseLong(item.getProperty("modified", "" + System.currentTimeMillis()))))) {
				if (timeOffset != 0)
					if (prefs.getProperty("log_comparisons", "true").equals("true"))
						msg("FAILURE:" + new VRL(item.getProperty("url")).safe() + " timeOffset=" + timeOffset + " values:" + time_diff + " vs. " + item.getProperty("modified"));
				if (prefs.getProperty("fail_file_out_of_date_range", "false").equals("true")) {
					fail_file_out_of_date_range = true;
					msg("Failing Find task on first pass due to file being out of the date range:" + new VRL(item.getProperty("url")).safe());
				}
			} else if (foundMatch && prefs.getProperty("ignore_folders", "false").equalsIgnoreCase("true") && item.getProperty("type", "").equalsIgnoreCase("DIR") == false) {
				list1.addElement(item);
				total_matched++;
			} else if (foundMatch && prefs.getProperty("ignore_folders", "false").equalsIgnoreCase("false")) {
				list1.addElement(item);
				total_matched++;
			}
		}
		msg("Found " + list.size() + " in folder " + vrl.safe() + " of which " + total_matched + " matched the filename patterns and date/type constraints.  Filter=" + last_filter + "  Total list size now:" + list1.size());
		// Lists every entry of the folder when debug_list is on or the task name contains "debug".
		if (prefs.getProperty("debug_list", "false").equals("true") || prefs.getProperty("name", "").indexOf("debug") >= 0) {
			for (int x = 0; x < list.size(); x++) {
				msg("" + VRL.safe((Properties) list.elementAt(x)));
			}
		}
		// Second pass over the same listing, so all matches of a folder are added before any
		// subfolder is visited.
		for (int x = 0; x < list.size(); x++) {
			Start.checkStatus(tracker, this);
			Properties item = (Properties) list.get(x);
			if (item.getProperty("type", "").equalsIgnoreCase("DIR")) {
				boolean ok = true;
				// A sourceFilter other than "*" or empty must match a folder's decoded URL before
				// it is entered; it limits traversal only, not which entries are added.
				if (prefs.getProperty("sourceFilter", "*").equals("*") == false && prefs.getProperty("sourceFilter", "*").equals("") == false) {
					ok = false;
					String filter = replace_vars_line(prefs.getProperty("sourceFilter", "*"), filter_item == null ? item : filter_item, info);
					filter = Common.url_decode(filter);
					String url = com.crushftp.client.Common.url_decode(item.getProperty("url"));
					if (Common.do_search(filter, url, false, 0))
						ok = true;
					msg("Using source filter for folder traversal logic:" + prefs.getProperty("sourceFilter", "*") + ":ok=" + ok + ":" + VRL.safe(item));
				}
				if (ok)
					getList(c, list1, new VRL(vrl + item.getProperty("name") + "/"), depth - 1, start_depth, filter_item);
			}
		}
	}

	/**
	 * Copies pending client log lines to the task log, leaving out detail lines.
	 */
	public void drainLog() {
		drainLog(false);
	}

	/**
	 * Removes lines from the front until none remain; lines starting with ~ are detail lines,
	 * printed without the ~ only when details is true. Errors are ignored.
	 */
	public void drainLog(boolean details) {
		try {
			while (ftpLogIn.size() > 0) {
				String log = ftpLogIn.remove(0).toString();
				boolean isDetailLog = log.startsWith("~");
				if (!details && isDetailLog)
					continue;
				msg((isDetailLog) ? log.substring(1) : log);
			}
		} catch (Exception e) {
		}
	}

}
