/*
 * Copies job items from their source URLs to a destination built from the destPath pref, with
 * retries, optional connection pooling and a cap on parallel transfers. run makes two passes over
 * the items: matching directories go one at a time through doTransfer, then files, each inline or
 * on a worker thread while threads_active holds the number in flight. doTransfer logs in a source
 * client, can wait for the file to stop changing, and tries a same-server rename when asked to
 * move. Otherwise it streams bytes to a destination client while hashing them and reporting
 * progress through add_current_item and update_progress. Results are written back into the item
 * properties and newItems, and the cDest and cSource fields keep connections between items only in
 * single-thread mode.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.GenericClientMulti;
import com.crushftp.client.LineReader;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.SFTPClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The task state below is shared by every transfer that run starts, including those on worker
 * threads.
 */
public class CopyTask extends Task {
	/**
	 * Inside the anonymous Runnable in run, this names the Runnable, so the outer instance is kept
	 * here for locking and for Start.checkStatus.
	 */
	CopyTask thisObj = this;

	public CopyTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Destination client kept between items. doTransfer sets it only when threads is "1", the
	 * client is not a GenericClientMulti and dst_pooled is off. It is cleared after a failed
	 * attempt and closed and logged out when run ends.
	 */
	GenericClient cDest = null;
	/**
	 * Number of file transfers started but not yet finished. It is changed only inside
	 * synchronized blocks on thisObj and is read by the polling loops in run.
	 */
	int threads_active = 0;
	/**
	 * Counts items handed to doTransfer in both passes, so a directory done in the first pass
	 * counts against process_first in the second.
	 */
	int processed = 0;
	/**
	 * Base URL of the source connection held in cSource. doTransfer reuses that client only when
	 * the next item's base URL is equal to it.
	 */
	String lastSourceUrl = null;
	GenericClient cSource = null;

	public void run() {
		try {

			// process the matching directories first.
			for (int x = 0; x < items.size(); x++) {
				// Start.checkStatus is consulted before each item, as before most steps below,
				// with the tracker and this task.
				Start.checkStatus(this.tracker, this);
				Properties item = (Properties) items.elementAt(x);
				// Resets the item's error markers. doTransfer's finally treats only an empty value
				// or "NONE" as success when deciding whether to pool or keep connections, so a
				// stale error would count as a failure.
				item.put("last_error", "NONE");
				item.put("the_file_error", "");
				lastItem = item;

				String url = item.getProperty("url");
				// The sourceFilter pref, after variable replacement and URL decoding, is matched
				// against the decoded item URL. This first pass only takes items whose type is
				// DIR.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)
						&& (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equals("DIR"))) {
					Start.checkStatus(this.tracker, thisObj);
					// Directories run in the calling thread, one after another.
					// preserveModifiedDate defaults to true, changed defaults to 0 (no wait for
					// the file to settle) and changedTimeout defaults to 10 seconds.
					boolean ok = doTransfer(url, item, false, (prefs.getProperty("preserveModifiedDate", "true").equals("true")), Integer.parseInt(prefs.getProperty("changed", "0")), Integer.parseInt(prefs.getProperty("changedTimeout", "10"))); // never use -- move
					processed++;
					log(ok, "" + ok, item);
				}
				drainLog();
			}

			// process the remaining files
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(this.tracker, this);
				Properties item = (Properties) items.elementAt(x);
				// check threads, if can process us, process us, otherwise wait and try again
				int thread_count = Integer.parseInt(replace_vars_line(prefs.getProperty("threads"), item, info));
				prefs.put("thread_count", "" + thread_count);
				item.put("last_error", "NONE");
				item.put("the_file_error", "");
				// Polls every 100 ms until a worker slot is free. With thread_count 1 the loop
				// never waits, because each transfer runs inline and finishes before the next
				// item.
				while (threads_active >= thread_count) {
					Start.checkStatus(this.tracker, this);
					Thread.sleep(100);
				}
				lastItem = item;
				String url = item.getProperty("url");
				// With process_first set to "true", an item passes only while processed is still
				// 0. Example: if one directory was handled in the first pass, processed is 1 and
				// every file goes to the else branch without being copied.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)
						&& (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					// Directories that pass this check were already handled in the first pass, so
					// they are neither transferred again nor added to newItems here.
					if (!item.getProperty("the_file_type", item.getProperty("type", "FILE")).equals("DIR")) {
						// The counters are raised before the worker starts, so the wait loop above
						// sees the slot as taken at once.
						processed++;
						synchronized (thisObj) {
							threads_active++;
						}
						// The worker captures url and item. On failure it records the error on the
						// item and adds the item to newItems if it is not there yet. The finally
						// always releases the slot, so the waits in run end even after a failure.
						Runnable r = new Runnable() {
							public void run() {
								try {
									Start.checkStatus(tracker, thisObj);
									boolean ok = doTransfer(url, item, false, (prefs.getProperty("preserveModifiedDate", "true").equals("true")), Integer.parseInt(prefs.getProperty("changed", "0")), Integer.parseInt(prefs.getProperty("changedTimeout", "10"))); // never use -- move
									log(ok, "" + ok, item);
								} catch (Exception e) {
									// The error field is shared by all workers, so it holds
									// whichever failure was written last.
									error = e;
									item.put("last_error", "" + error);
									drainLog(true);
									msg(e);
									log(false, e.toString(), null);
									// doTransfer may already have added the item to newItems, so
									// the index check keeps it from appearing twice.
									if (newItems.indexOf(item) < 0) {
										newItems.addElement(item);
									}
								} finally {
									synchronized (thisObj) {
										threads_active--;
									}
								}
							}
						};
						// Only a threads value above 1 hands the work to Worker.startWorker.
						// Otherwise it runs in this thread, and threads_active is back to 0 before
						// the next item.
						if (thread_count > 1) {
							Worker.startWorker(r);
						} else {
							r.run();
						}
					}
				} else {
					// will not process us
					newItems.addElement(item);
				}
				drainLog();
			}
			// Waits for every worker to finish before the finally below closes the shared
			// connections.
			while (threads_active > 0) {
				Start.checkStatus(this.tracker, this);
				Thread.sleep(100);
			}
		} catch (Exception e) {
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		} finally {
			// close and logout each sit in their own try, so a failure in one still lets the other
			// run and lets the source cleanup go ahead.
			if (cDest != null) {
				try {
					cDest.close();
				} catch (Exception e1) {
					msg(e1);
				}
				try {
					cDest.logout();
				} catch (Exception e1) {
					msg(e1);
				}
			}
			
			if (cSource != null) {
				try {
					cSource.close();
				} catch (Exception e1) {
					msg(e1);
				}
				try {
					cSource.logout();
				} catch (Exception e1) {
					msg(e1);
				}
			}
		}
	}

	/**
	 * @param urlStr
	 *            - Source to be copied
	 * @param item
	 *            - The properties propagating over the job
	 * @param move
	 *            -- true= move, false=copy
	 * @param preserveModifiedDate
	 * @param changedTimeout
	 * @param changed
	 * @throws Exception
	 */
	public boolean doTransfer(String urlStr, Properties item, boolean move, boolean preserveModifiedDate, int changed, int changedTimeout) throws Exception {
		
		// When cache_name is set, the list of already copied items is kept in info under "cache_"
		// plus that name, so other tasks in the same job that use the same name see it. It is
		// created empty on first use.
		Vector cachedItems = null;
		if (!prefs.getProperty("cache_name", "").trim().equals("")) {
			cachedItems = (Vector) info.get("cache_" + prefs.getProperty("cache_name"));
			if (cachedItems == null)
				cachedItems = new Vector();
			info.put("cache_" + prefs.getProperty("cache_name"), cachedItems);
		}

		// Local handle on the destination client: the cached cDest, or null, in which case the
		// retry loop below connects.
		GenericClient cDest2 = this.cDest;
		VRL vrl = new VRL(urlStr); // source

		Start.checkStatus(this.tracker, this);
		// Connection settings copied from the item. They feed setupConfig now and setClientConfig
		// when the source logs in again after a failed attempt.
		Properties tempPrefs = GenericClient.copyConnectionItems(item); // in case we have to re-login, we might have to relogin with a new URL each time.

		Vector pool_dest = null;
		Vector pool_src = null;
		// Pools are keyed by base URL. The map is locked while a key is looked up or added, so two
		// threads cannot each create their own list for the same server.
		String base_url = Common.getBaseUrl(vrl.toString());
		synchronized (pools) {
			pool_src = (Vector) pools.get(base_url);
			if (pool_src == null) {
				pool_src = new Vector();
				pools.put(base_url, pool_src);
			}
		}

		// Total attempts is retry plus one. Example: retry "2" gives 3 attempts. Failed source
		// logins below use up attempts from this same count, because retry_attempt is not reset
		// before the copy loop.
		int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
		msg("Retries : " + retries);
		int retry_attempt = 0;
		GenericClient c = null;
		// Reuses the source client from the previous item when it points at the same base URL, and
		// skips the login.
		if (this.lastSourceUrl != null && this.lastSourceUrl.equals(Common.getBaseUrl(vrl.toString()))) {
			c = this.cSource;
		} else {
			boolean pooled = false;
			synchronized (pool_src) {
				// With src_pooled on, the first idle client in the pool is taken. It is already
				// logged in, so the login loop below is skipped for it.
				if (prefs.getProperty("src_pooled", "false").equals("true")) {
					if (pool_src.size() > 0) {
						c = (GenericClient) pool_src.remove(0);
						pooled = true;
					}
				}
			}
			if (!pooled) {
				c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			}
			c.setConfig("simple", prefs.getProperty("simple", "false"));
			// The version system property defaults to 10. At 10 or higher, the job info map, with
			// the schedule name stored as alert_shedule_name, is attached to the client.
			if (Integer.parseInt(System.getProperty("crushftp.version", "10")) >= 10) {
				if (parentObj != null && parentObj.getSettings() != null) {
					info.put("alert_shedule_name", parentObj.getSettings().getProperty("scheduleName", ""));
				}
				c.job_info = info;
			}
			c.setupConfig(replaceVariablesOnProperties(tempPrefs), item);
			if (!pooled) {
				retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
				// Each failed login logs the client out and sleeps before the next try. The final
				// failure is rethrown. That happens before the try below, so it leaves doTransfer
				// and reaches the caller's catch in run.
				while (retry_attempt < retries) {
					try {
						// S3 clients get the parent folder of the source path as the third login
						// argument. Every other client gets "CopyTask".
						if (c instanceof S3CrushClient) { // allow S3 paths from directory listing
							c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
						} else {
							c.login(vrl.getUsername(), vrl.getPassword(), "CopyTask");
						}
						log_sftp_info(c, "SOURCE");
						break;
					} catch (Exception e) {
						String error_message = "" + e;
						retry_attempt++;
						drainLog();
						try {
							c.logout();
						} catch (Exception ee) {
							msg(ee);
						}
						Start.checkStatus(this.tracker, this);
						if (retry_attempt >= retries)
							throw e;
						msg("Retrying source login (" + (retry_attempt + 1) + "): " + error_message);
						// retry_delay is in seconds. Example: "5" gives 5000 ms. With
						// power_of_two_delay on, set_power_of_two_delay gets that base delay and
						// the zero-based attempt index.
						long delay = (Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000);
						if(prefs.getProperty("power_of_two_delay", "false").equals("true")){
							delay = set_power_of_two_delay(delay, retry_attempt-1);
						}
						Thread.sleep(delay);
						Start.checkStatus(this.tracker, this);
					}
				}
			}
			// The source client is cached only when the raw threads pref is exactly "1". Parallel
			// workers would otherwise share one client.
			if (prefs.getProperty("threads", "1").equals("1")) {
				this.lastSourceUrl = Common.getBaseUrl(vrl.toString());
				this.cSource = c;
			}
		}

		boolean ok = false;
		try {
			String urlStr2 = replace_vars_path(prefs.getProperty("destPath"), item, info);

			urlStr2 = Common.dots(urlStr2);
			if (urlStr2.indexOf(":////") < 0) {
				urlStr2 = Common.replace_str(urlStr2, "\\", "/");
				urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
				urlStr2 = Common.replace_str(urlStr2, "//", "/");
				urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
			}
			if (urlStr2.startsWith("/")) {
				urlStr2 = "file:/" + urlStr2;
			}
			if (urlStr.toLowerCase().startsWith("file:/") && !urlStr.toLowerCase().startsWith("file://")) {
				urlStr = "file://" + urlStr.substring("file:/".length());
			}
			if (urlStr2.toLowerCase().startsWith("file:/") && !urlStr2.toLowerCase().startsWith("file://")) {
				urlStr2 = "file://" + urlStr2.substring("file:/".length());
			}
			// The source VRL is rebuilt because urlStr may have just been rewritten.
			vrl = new VRL(urlStr);

			VRL vrl2 = new VRL(urlStr2);

			// Wait for the source file to stop changing before copying it.
			if (changed > 0) {
				boolean timed_out = false;
				// The newer timeout rule applies only when the version property is 11 or more and
				// the item is not a directory.
				boolean isV11 = Integer.parseInt(System.getProperty("crushftp.version", "10")) >= 11 && !item.getProperty("the_file_type", item.getProperty("type", "FILE")).equals("DIR");
				try {
					Start.checkStatus(this.tracker, this);
					// Baseline size and modified time that every later poll is compared against.
					long size = c.getLength(vrl.getPath());
					Start.checkStatus(this.tracker, this);
					long modified = c.getLastModified(vrl.getPath());
					Start.checkStatus(this.tracker, this);
					long startTime = new Date().getTime();
					long first_change = -1;
					// Polls every "changed" seconds until one interval passes with no change in
					// size or modified time. Any failure to stat, other than a timeout, just
					// skips the check and the copy goes ahead.
					do {
						// Sleeps one second at a time for changed seconds, checking job status
						// after each second.
						for (int x = 0; x < changed; x++) {
							Thread.sleep(1000);
							Start.checkStatus(this.tracker, this);
						}
						long size2 = c.getLength(vrl.getPath());
						long modified2 = c.getLastModified(vrl.getPath());
						if (size2 != size || modified2 != modified) {
							size = size2;
							modified = modified2;
							long elapsed = new Date().getTime() - startTime;
							if (first_change < 0)
								first_change = elapsed;

							if (isV11) {
								// Times out only when the first change was seen before the
								// deadline and the current change is past it. Example:
								// changedTimeout 10, changed 3, changes at 3, 6, 9 and 12 s:
								// first_change is 3000 and elapsed is 12000, so it throws. A file
								// whose first change comes after 10 s keeps being polled.
								if (first_change < (changedTimeout * 1000L) && elapsed > (changedTimeout * 1000L)) {
									timed_out = true;
									msg("Timeout occurred waiting for file to not change:" + vrl.safe());
									throw new Exception("Timeout occurred waiting for file to not change:" + vrl.safe());
								}
							} else {
								// The pre-v11 branch keeps waiting until the deadline has passed,
								// then fails the item like the v11 timeout.
								if ((startTime + (changedTimeout * 1000)) < new Date().getTime()) {
									timed_out = true;
									msg("Timeout occurred waiting for file to not change:" + vrl.safe());
									throw new Exception("Timeout occurred waiting for file to not change:" + vrl.safe());
								}
							}
						} else {
							break;
						}
					} while (true);
				} catch (InterruptedException e) {
					msg("Interrupted, checking on job status and continuing on.");
					Start.checkStatus(this.tracker, this);
				} catch (Exception e) {
					// Only a timeout fails the item. Any other stat error just skips the check.
					if (timed_out)
						throw e;
					msg("Skipping file size changed check:" + e.toString());
				}

			}
			drainLog();

			Start.checkStatus(this.tracker, this);

			String ui1 = vrl.getUserInfo();
			String ui2 = vrl2.getUserInfo();
			String host1 = vrl.getHost();
			String host2 = vrl2.getHost();
			// Missing user info or host becomes "", so the equality tests before a rename compare
			// strings instead of hitting null.
			if (ui1 == null) {
				ui1 = "";
			}
			if (ui2 == null) {
				ui2 = "";
			}
			if (host1 == null) {
				host1 = "";
			}
			if (host2 == null) {
				host2 = "";
			}
			boolean skip = false;
			// A cached entry matches on name, path and modified time. The different defaults, -1
			// and -2, mean an entry or item without a modified value never matches. A match marks
			// the item ok, and that skips the copy below.
			for (int xx = 0; cachedItems != null && xx < cachedItems.size(); xx++) {
				Start.checkStatus(this.tracker, this);
				Properties p = (Properties) cachedItems.elementAt(xx);
				if (p.getProperty("name").equals(item.getProperty("the_file_name")) && p.getProperty("the_file_path").equals(item.getProperty("the_file_path"))
						&& p.getProperty("modified", "-1").equals(item.getProperty("modified", "-2"))) {
					skip = true;
					ok = true;
					log(true, "Skipped cached item:" + ok, item);
					msg("Skipped cached item:" + item.getProperty("name"));
					break;
				}
			}

			// A server-side rename is ruled out when any PGP download or upload flag is set on the
			// source client or in the upload prefs, and for directories.
			boolean skip_rename = (c.getConfig("pgpDecryptDownload", "").equals("true") || c.getConfig("pgpEncryptDownload", "").equals("true")
					|| c.getConfig("pgpDecryptUpload", "").equals("true") || c.getConfig("pgpEncryptUpload", "").equals("true")
					|| item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR") || prefs.getProperty("pgpDecryptUpload", "").equals("true") || prefs.getProperty("pgpEncryptUpload", "").equals("true"));
			// The hash algorithm comes from a system property and defaults to MD5. The digest is
			// filled from the bytes the copy moves.
			MessageDigest md5 = MessageDigest.getInstance(System.getProperty("crushftp.hash_algorithm", "MD5"));
			// Can we rename source to destination? Yes if move, same connection info, and same protocol. Do it.
			if (!skip_rename && !skip && move && vrl.getProtocol().equalsIgnoreCase(vrl2.getProtocol()) && ui1.equals(ui2) && host1.equals(host2) && vrl.getPort() == vrl2.getPort()) {
				msg("Attempting rename move " + vrl.safe() + " to " + vrl2.safe());
				Start.checkStatus(this.tracker, this);
				try {
					ok = c.rename(vrl.getPath(), vrl2.getPath(), false);
					msg("Rename response :  " + ok);
					// After a successful rename of a file with no stored hash, the destination is
					// read back to compute one. Otherwise the existing hash is saved as
					// the_file_md5_original, which stops it from being overwritten further down.
					if (ok && item.getProperty("the_file_md5", "").equals("") && item.getProperty("type", "FILE").equals("FILE")) {
						InputStream in = c.download(vrl2.getPath(), -1, -1, true);
						try {
							byte[] b = new byte[65535];
							int bytesRead = 0;
							boolean do_md5 = System.getProperty("crushftp.jobs_md5", "true").equals("true");
							while (bytesRead >= 0) {
								bytesRead = in.read(b);
								if (bytesRead > 0) {
									if (do_md5) {
										md5.update(b, 0, bytesRead);
									}
								}
							}
						} finally {
							in.close();
						}
					} else {
						if (item != null) {
							item.put("the_file_md5_original", item.getProperty("the_file_md5", ""));
						}
					}
				} catch (Exception e) {
					msg(e);
				}
			}
			drainLog();
			// Working copy of the prefs with script variables replaced for this one item. If
			// replacement fails, the clone keeps the unreplaced values.
			java.util.Properties prefs_tmp = (java.util.Properties) (prefs.clone());
			try{
				java.util.Vector itemsTmp = new java.util.Vector();
				itemsTmp.addElement(item);
				parentObj.replaceScriptVars(prefs_tmp, this, itemsTmp, info);
			}catch(Exception e){
				msg(e);
			}
			// Normal copy when the rename did not happen.
			Start.checkStatus(this.tracker, this);

			// the_file_start is also the start time update_progress uses for the speed figure.
			item.put("the_file_start", "" + System.currentTimeMillis());
			activity.put("the_file_start", item.getProperty("the_file_start"));
			// Skipped when the rename worked or the item was found in the cache, since both set
			// ok.
			if (!ok) {
				if (move) {
					msg("Do a copy source to destination, then a delete source.");
				}

				// The destination pool is looked up the same way as the source pool, keyed by the
				// destination base URL.
				base_url = Common.getBaseUrl(vrl2.toString());
				// Locks on pools, as for the source pool, so two threads cannot each create a
				// separate list for the same key.
				synchronized (pools) {
					pool_dest = (Vector) pools.get(base_url);
					if (pool_dest == null) {
						pool_dest = new Vector();
						pools.put(base_url, pool_dest);
					}
				}
				// Each pass is one full copy attempt. Example: retry "2" with one failed source
				// login leaves 2 of the 3 attempts for copying.
				while (retry_attempt < retries) {
					InputStream in = null;
					OutputStream out = null;
					try {
						// Clears any partial hash, so each attempt hashes only its own bytes.
						md5.reset();
						msg("attempting copy (" + (retry_attempt + 1) + ") from:" + vrl.safe());
						msg("attempting copy (" + (retry_attempt + 1) + ") to:" + vrl2.safe());

						// A retry clears the error recorded by the previous attempt, so a later
						// success ends with no error on the item.
						if (retry_attempt > 0) {
							item.put("last_error", "NONE");
							item.put("the_file_error", "");
							error = null;
						}
						Start.checkStatus(this.tracker, this);
						// cDest2 is null on the first item, when nothing is cached, and after any
						// failed attempt, which forces a fresh or pooled destination connection.
						if (cDest2 == null) {
							boolean pooled = false;
							synchronized (pool_dest) {
								if (prefs_tmp.getProperty("dst_pooled", "false").equals("true")) {
									if (pool_dest.size() > 0) {
										cDest2 = (GenericClient) pool_dest.remove(0);
										pooled = true;
									}
								}
							}
							if (!pooled)
								cDest2 = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs_tmp.getProperty("name", ""));
							cDest2.setConfig("simple", prefs_tmp.getProperty("simple", "false"));

							setClientConfig(prefs_tmp, cDest2, vrl2);

							if (!pooled) {
								if (cDest2 instanceof S3CrushClient) { // allow S3 paths from directory listing
									cDest2.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
								} else {
									cDest2.login(vrl2.getUsername(), vrl2.getPassword(), "CopyTask");
								}
								log_sftp_info(cDest2, "DEST");
							}
							// The destination is kept for later items only in single-thread mode,
							// for clients that are not GenericClientMulti, and when destination
							// pooling is off.
							if (prefs_tmp.getProperty("threads", "1").equals("1") && !(cDest2 instanceof GenericClientMulti) && !prefs_tmp.getProperty("dst_pooled", "false").equals("true")) {
								this.cDest = cDest2;
							}
						} else {
							// update the prefs of the existing connection for batch upload postscripts
							if (!prefs_tmp.getProperty("before_download_script", "").equals(""))
								cDest2.setConfig("before_download_script", prefs_tmp.getProperty("before_download_script", ""));
							if (!prefs_tmp.getProperty("after_download_script", "").equals(""))
								cDest2.setConfig("after_download_script", prefs_tmp.getProperty("after_download_script", ""));

							if (!prefs_tmp.getProperty("before_upload_script", "").equals(""))
								cDest2.setConfig("before_upload_script", prefs_tmp.getProperty("before_upload_script", ""));
							if (!prefs_tmp.getProperty("after_upload_script", "").equals(""))
								cDest2.setConfig("after_upload_script", prefs_tmp.getProperty("after_upload_script", ""));

							if (!prefs_tmp.getProperty("before_dir_script", "").equals(""))
								cDest2.setConfig("before_dir_script", prefs_tmp.getProperty("before_dir_script", ""));
							if (!prefs_tmp.getProperty("after_dir_script", "").equals(""))
								cDest2.setConfig("after_dir_script", prefs_tmp.getProperty("after_dir_script", ""));
						}

						long modified = 0;
						// Long.parseLong throws when the item has no modified value. That lands in
						// the retry catch below and uses up an attempt.
						if (preserveModifiedDate) {
							modified = Long.parseLong(item.getProperty("modified"));
							// Zero means the listing gave no date, so the source is asked with
							// stat. If that also gives nothing, the current time is used.
							if (modified == 0) {
								try {
									// this server may not supply this
									// information, so do a stat on the file
									modified = Long.parseLong(c.stat(vrl.getPath()).getProperty("modified", "" + System.currentTimeMillis()));
								} catch (Exception e) {
									msg(e);
								}
							}
							if (modified == 0) {
								modified = System.currentTimeMillis();
							}
						}
						// Directories are only created on the destination, and nothing is streamed
						// for them.
						if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equals("DIR")) {
							Start.checkStatus(this.tracker, this);
							cDest2.makedirs(vrl2.getPath());
							ok = true;
							if (move) {
								// clean up folders too if we are doing move and the folder ended up empty...
								if (item.containsKey("source_move_item")) {
									Properties item2 = (Properties) item.remove("source_move_item");
									c.setupConfig(c.getConfig(), item2);
									if (c.stat(vrl.getPath()) != null) {
										Vector tmp_list = new Vector();
										c.list(vrl.getPath(), tmp_list);
										if (tmp_list.size() == 0) {
											c.delete(vrl.getPath());
											msg("Deleted source folder folder since it was empty:" + VRL.safe(item));
										}
									}
								}
								item.put("source_move_item", item.clone());
							}
							msg("Making folder as part of the copy action:" + vrl2.getPath() + " from original:" + VRL.safe(item));
						} else {
							long len = 0L;
							boolean skipTransfer = false;
							boolean blocked = false;
							boolean gotLen = false;
							// The destination length is read when resuming, when appending in
							// non-simple mode, or on a retry with resume_failure set. A failed
							// read leaves len at 0.
							if (prefs_tmp.getProperty("resume", "false").equalsIgnoreCase("true") || (prefs_tmp.getProperty("append", "false").equalsIgnoreCase("true") && prefs_tmp.getProperty("simple", "false").equalsIgnoreCase("false")) || (retry_attempt > 0 && prefs_tmp.getProperty("resume_failure", "false").equalsIgnoreCase("true"))) {
								gotLen = true;
								try {
									len = cDest2.getLength(vrl2.getPath());
									item.put("size_remote", "" + len);
								} catch (Exception e) {
									msg(e);
								}
							}
							// The destination folder plus the resolved block_overwrite_pattern
							// names a file to look for. Any positive length for it blocks the copy
							// further down.
							if (!prefs_tmp.getProperty("block_overwrite_pattern", "").equalsIgnoreCase("")) {
								urlStr2 = Common.all_but_last(vrl2.toString());
								urlStr2 = urlStr2 + replace_vars_path(prefs_tmp.getProperty("block_overwrite_pattern").trim(), item, info);// FIXME check performance here
								urlStr2 = Common.dots(urlStr2);
								gotLen = true;
								try {
									len = cDest2.getLength(new VRL(urlStr2).getPath());
									msg("Checking if " + new VRL(urlStr2).safe() + " exists on remote...:" + len);
									item.put("size_remote", "" + len);
								} catch (Exception e) {
									msg(e);
								}
							}
							// Skips identical-looking files. Example: source 1000 bytes and
							// destination 1000 bytes with append off gives skipTransfer. An empty
							// or missing destination never skips.
							if (len > 0 && len == c.getLength(vrl.getPath()) && prefs_tmp.getProperty("append", "false").equalsIgnoreCase("false")) {
								skipTransfer = true;
							}
							item.put("blocked", "false");
							if (!prefs_tmp.getProperty("block_overwrite_pattern", "").equalsIgnoreCase("") && len > 0) {
								blocked = true;
								item.put("blocked", "true");
							}
							// When the destination already has data, copyUnique picks one of three
							// strategies. A name starting with "!" sends the upload to the first
							// free name made with counter 1 to 500. Any other non-empty name
							// renames the existing file to the first free such name. With no name,
							// the existing file is renamed to the target plus ".0" up to ".499".
							if (prefs_tmp.getProperty("copyUnique", "").equals("true") && !blocked) {
								long tempLen = len;
								if (!gotLen)
									tempLen = cDest2.getLength(vrl2.getPath());

								if (tempLen > 0) {
									if (prefs_tmp.getProperty("copyUniqueName", "").startsWith("!")) {
										for (int x = 0; x < 500; x++) {
											VRL vrl3 = new VRL(Common.all_but_last(vrl2.toString()) + replace_vars_path(prefs_tmp.getProperty("copyUniqueName", "").substring(1), item, info, x + 1));
											if (cDest2.stat(vrl3.getPath()) == null) {
												msg("Found available name, will transfer to: " + vrl3.getPath());
												// The new file goes to the free name and the
												// existing destination file is left untouched. If
												// all 500 names are taken, vrl2 keeps its original
												// value.
												vrl2 = vrl3;
												break;
											}
										}
									} else if (!prefs_tmp.getProperty("copyUniqueName", "").equals("")) {
										for (int x = 0; x < 500; x++) {
											VRL vrl3 = new VRL(Common.all_but_last(vrl2.toString()) + replace_vars_path(prefs_tmp.getProperty("copyUniqueName", ""), item, info, x + 1));
											if (cDest2.stat(vrl3.getPath()) != null) {
												continue;
											}
											try {
												boolean renamed = cDest2.rename(vrl2.getPath(), vrl3.getPath(), false);
												if (renamed) {
													msg("Renamed item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
													// After the existing file is renamed away, there is
													// a one-second pause before the upload starts.
													Thread.sleep(1000);
													break;
												} else {
													// This exception is caught by the handler just below
													// and thrown again with the same message plus the
													// cause.
													throw new Exception("Could not rename item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
												}
											} catch (Exception e) {
												throw new Exception("Could not rename item from : " + vrl2.getPath() + " to : " + vrl3.getPath() + " Error : " + e);
											}
										}
									} else {
										for (int x = 0; x < 500; x++) {
											VRL vrl3 = new VRL(vrl2.toString() + "." + x);
											if (cDest2.stat(vrl3.getPath()) != null) {
												continue;
											}
											try {
												boolean renamed = cDest2.rename(vrl2.getPath(), vrl3.getPath(), false);
												if (renamed) {
													msg("Renamed item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
													Thread.sleep(1000);
													break;
												} else {
													throw new Exception("Could not rename item from : " + vrl2.getPath() + " to : " + vrl3.getPath());
												}
											} catch (Exception e) {
												throw new Exception("Could not rename item from : " + vrl2.getPath() + " to : " + vrl3.getPath() + " Error : " + e);
											}
										}
									}
								}
							}
							if (!skipTransfer && !blocked) {
								// Download offset: the destination length when resuming, or 0 when
								// appending, so the whole source is sent and added to the end.
								long len2 = len;
								if (prefs_tmp.getProperty("append", "false").equalsIgnoreCase("true"))
									len2 = 0;
								// Key paths that contain braces have their variables resolved and
								// written back into the client config. After that, later items see
								// the resolved path.
								if (c.getConfig("pgpDecryptDownload", "").equals("true")) {
									if (c.getConfig("pgpPrivateKeyDownloadPath", "").contains("{") && c.getConfig("pgpPrivateKeyDownloadPath", "").contains("}"))
										c.setConfig("pgpPrivateKeyDownloadPath", replace_vars_path(c.getConfig("pgpPrivateKeyDownloadPath", ""), item, info));
									msg("pgpDecryptDownload:" + new VRL(c.getConfig("pgpPrivateKeyDownloadPath", "")).safe());
								}
								if (c.getConfig("pgpEncryptDownload", "").equals("true")) {
									if (c.getConfig("pgpPublicKeyDownloadPath", "").contains("{") && c.getConfig("pgpPublicKeyDownloadPath", "").contains("}"))
										c.setConfig("pgpPublicKeyDownloadPath", replace_vars_path(c.getConfig("pgpPublicKeyDownloadPath", ""), item, info));
									msg("pgpEncryptDownload:" + new VRL(c.getConfig("pgpPublicKeyDownloadPath", "")).safe());
								}
								if (c.getConfig("pgpDecryptUpload", "").equals("true")) {
									if (c.getConfig("pgpPrivateKeyUploadPath", "").contains("{") && c.getConfig("pgpPrivateKeyUploadPath", "").contains("}"))
										c.setConfig("pgpPrivateKeyUploadPath", replace_vars_path(c.getConfig("pgpPrivateKeyUploadPath", ""), item, info));
									msg("pgpDecryptUpload:" + new VRL(c.getConfig("pgpPrivateKeyUploadPath", "")).safe());
								}
								if (c.getConfig("pgpEncryptUpload", "").equals("true")) {
									if (c.getConfig("pgpPublicKeyUploadPath", "").contains("{") && c.getConfig("pgpPublicKeyUploadPath", "").contains("}"))
										c.setConfig("pgpPublicKeyUploadPath", replace_vars_path(c.getConfig("pgpPublicKeyUploadPath", ""), item, info));
									msg("pgpEncryptUpload:" + new VRL(c.getConfig("pgpPublicKeyUploadPath", "")).safe());
								}
								// The stored key password is decrypted. If it starts with "{", its
								// variables are replaced and it is encrypted again before going
								// back into the config.
								if (!c.getConfig("pgpPrivateKeyDownloadPassword", "").equals("")) {
									String key_pass = Common.encryptDecrypt(c.getConfig("pgpPrivateKeyDownloadPassword", ""), false);
									if (key_pass.startsWith("{")) {
										key_pass = replace_vars_line(key_pass, item, info);
										key_pass = Common.encryptDecrypt(key_pass, true);
										c.setConfig("pgpPrivateKeyDownloadPassword", key_pass);
									}
								}
								long downloaded_size = 0;
								long upload_size = 0;
								String temp_name = prefs_tmp.getProperty("temp_name", "");
								try {
									in = c.download(vrl.getPath(), len2, -1, prefs_tmp.getProperty("ascii", "false").equals("false"));
									// Simple-mode append passes -2 as the length to upload instead
									// of the measured destination length.
									if (prefs_tmp.getProperty("append", "false").equalsIgnoreCase("true") && prefs_tmp.getProperty("simple", "false").equalsIgnoreCase("true"))
										len = -2L;
									// The same path and password resolution as above is applied to
									// the destination client's PGP settings.
									if (cDest2.getConfig("pgpDecryptDownload", "").equals("true")) {
										if (cDest2.getConfig("pgpPrivateKeyDownloadPath", "").contains("{") && cDest2.getConfig("pgpPrivateKeyDownloadPath", "").contains("}"))
											cDest2.setConfig("pgpPrivateKeyDownloadPath", replace_vars_path(cDest2.getConfig("pgpPrivateKeyDownloadPath", ""), item, info));
										msg("pgpDecryptDownload:" + new VRL(cDest2.getConfig("pgpPrivateKeyDownloadPath", "")).safe());
									}
									if (cDest2.getConfig("pgpEncryptDownload", "").equals("true")) {
										if (cDest2.getConfig("pgpPublicKeyDownloadPath", "").contains("{") && cDest2.getConfig("pgpPublicKeyDownloadPath", "").contains("}"))
											cDest2.setConfig("pgpPublicKeyDownloadPath", replace_vars_path(cDest2.getConfig("pgpPublicKeyDownloadPath", ""), item, info));
										msg("pgpEncryptDownload:" + new VRL(cDest2.getConfig("pgpPublicKeyDownloadPath", "")).safe());
									}
									if (cDest2.getConfig("pgpDecryptUpload", "").equals("true")) {
										if (cDest2.getConfig("pgpPrivateKeyUploadPath", "").contains("{") && cDest2.getConfig("pgpPrivateKeyUploadPath", "").contains("}"))
											cDest2.setConfig("pgpPrivateKeyUploadPath", replace_vars_path(cDest2.getConfig("pgpPrivateKeyUploadPath", ""), item, info));
										msg("pgpDecryptUpload:" + new VRL(cDest2.getConfig("pgpPrivateKeyUploadPath", "")).safe());
									}
									if (cDest2.getConfig("pgpEncryptUpload", "").equals("true")) {
										if (cDest2.getConfig("pgpPublicKeyUploadPath", "").contains("{") && cDest2.getConfig("pgpPublicKeyUploadPath", "").contains("}"))
											cDest2.setConfig("pgpPublicKeyUploadPath", replace_vars_path(cDest2.getConfig("pgpPublicKeyUploadPath", ""), item, info));
										msg("pgpEncryptUpload:" + new VRL(cDest2.getConfig("pgpPublicKeyUploadPath", "")).safe());
									}
									if (!cDest2.getConfig("pgpPrivateKeyUploadPassword", "").equals("")) {
										String key_pass = Common.encryptDecrypt(cDest2.getConfig("pgpPrivateKeyUploadPassword", ""), false);
										if (key_pass.startsWith("{")) {
											key_pass = replace_vars_line(key_pass, item, info);
											key_pass = Common.encryptDecrypt(key_pass, true);
											cDest2.setConfig("pgpPrivateKeyUploadPassword", key_pass);
										}
									}
									// With temp_name set, the upload goes to that name in the
									// destination folder and is renamed into place once the stream
									// closes.
									if (!temp_name.equals("")) {
										temp_name = replace_vars_path(temp_name, item, info);
										if (!cDest2.getConfig("encryption_cypher", "").equals("")) {
											cDest2.setConfig("encryption_cypher_upload", cDest2.getConfig("encryption_cypher", ""));
											msg("pgpEncryptCypher:" + cDest2.getConfig("encryption_cypher", ""));
										}
										// The third upload argument is true unless append is on.
										// The fourth is true unless ascii is on.
										out = cDest2.upload(Common.all_but_last(vrl2.getPath()) + temp_name, len, prefs_tmp.getProperty("append", "false").equalsIgnoreCase("false"), prefs_tmp.getProperty("ascii", "false").equals("false"));
									} else {
										out = cDest2.upload(vrl2.getPath(), len, prefs_tmp.getProperty("append", "false").equalsIgnoreCase("false"), prefs_tmp.getProperty("ascii", "false").equals("false"));
									}

									drainLog();
									Start.checkStatus(this.tracker, this);
									// Progress starts at len, so a resumed transfer reports the
									// part already on the destination as done.
									activity.put("the_file_loc", "" + len);
									activity.put("the_file_size", item.getProperty("the_file_size", item.getProperty("size", "1")));
									// Tracking entries for the transfer views use the source host
									// for incoming and the destination host for outgoing.
									// add_current_item returns null for file URLs.
									Properties current_in_item = add_current_item(System.currentTimeMillis(), item, len2, vrl.getHost(), vrl.getProtocol(), "incoming_transfers");
									Properties current_out_item = add_current_item(System.currentTimeMillis(), item, len, vrl2.getHost(), vrl2.getProtocol(), "outgoing_transfers");
									// These flags are "true" when no tracking entry was registered
									// for that side.
									activity.put("INCOMING", "" + (current_in_item == null));
									activity.put("OUTGOING", "" + (current_out_item == null));

									try {
										byte[] b = null;
										boolean do_md5 = System.getProperty("crushftp.jobs_md5", "true").equals("true");
										// In line-conversion mode, lines are read with LineReader
										// using the chosen end-of-line. Any value other than CRLF,
										// LF or CR falls back to "\r\n".
										if (!prefs_tmp.getProperty("ascii_convert", "none").equals("none")) {
											msg("Copying in ASCII " + prefs_tmp.getProperty("ascii_convert", "none") + "mode...");
											String eol = "\r\n";
											if (prefs_tmp.getProperty("ascii_convert", "none").equalsIgnoreCase("CRLF")) {
												eol = "\r\n";
											} else if (prefs_tmp.getProperty("ascii_convert", "none").equalsIgnoreCase("LF")) {
												eol = "\n";
											} else if (prefs_tmp.getProperty("ascii_convert", "none").equalsIgnoreCase("CR")) {
												eol = "\r";
											}
											LineReader in2 = new LineReader(in, eol);
											b = new byte[0];
											while (b != null) {
												b = in2.readLineOS();
												if (b != null) {
													downloaded_size += b.length;
													out.write(b);
													upload_size += b.length;
													if (do_md5) {
														md5.update(b);
													}
													update_progress(b.length, current_in_item, current_out_item);
													Start.checkStatus(this.tracker, this);
												}
											}
											in2.close();
										} else {
											// A read of 0 bytes writes nothing. The loop ends only
											// when read returns -1.
											b = new byte[1048576]; // 1mb buffer
											int bytesRead = 0;
											while (bytesRead >= 0) {
												bytesRead = in.read(b);
												if (bytesRead > 0) {
													downloaded_size += bytesRead;
													out.write(b, 0, bytesRead);
													upload_size += bytesRead;
													if (do_md5) {
														md5.update(b, 0, bytesRead);
													}
													update_progress(bytesRead, current_in_item, current_out_item);
													Start.checkStatus(this.tracker, this);
												}
											}
										}
									} catch (Exception e) {
										msg(e);
										throw e;
									} finally {
										// The tracking entries are removed through task_bridge by
										// reflection, even when the copy failed.
										if (current_in_item != null && task_bridge != null) {
											task_bridge.getClass().getDeclaredMethod("remove_current_item", new Class[] { Properties.class }).invoke(task_bridge, new Object[] { current_in_item });
										}
										if (current_out_item != null && task_bridge != null) {
											task_bridge.getClass().getDeclaredMethod("remove_current_item", new Class[] { Properties.class }).invoke(task_bridge, new Object[] { current_out_item });
										}
									}

									item.put("the_file_end", "" + System.currentTimeMillis());
									Start.checkStatus(this.tracker, this);
								} catch (Exception e) {
									error = e;
									msg(e);
									// Matches the exception class name without regard to case and
									// replaces error with the exception returned by its
									// getRealException method, found by reflection.
									if (e.getClass().toString().toLowerCase().indexOf("sshioexception") >= 0) {
										Method m = e.getClass().getDeclaredMethod("getRealException", null);
										msg((Exception) m.invoke(e, null));
										error = (Exception) m.invoke(e, null);
									}
									item.put("last_error", "" + error);
									item.put("the_file_error", "" + error);
									throw e;
								} finally {
									// Both streams are closed whether the copy worked or not. The
									// temp rename and size check below run only after a clean
									// close.
									if (in != null) {
										in.close();
									}
									if (out != null) {
										out.close();
									}
								}
								// validate_size compares the bytes read in this attempt with the
								// item's size property. A mismatch throws and goes to the retry
								// catch.
								if (prefs_tmp.getProperty("validate_size", "false").equals("true")) {
									if (downloaded_size != Long.parseLong(item.getProperty("size"))) {
										msg("File download size difference: " + vrl2.safe() + " downloaded:" + downloaded_size + " vs. server_size:" + item.getProperty("size"));

										throw new Exception("File download size difference: " + vrl2.getPath() + " downloaded:" + downloaded_size + " vs. server_size:" + item.getProperty("size"));
									}
									msg("File download size verified: " + vrl2.safe() + " downloaded:" + downloaded_size + " vs. server_size:" + item.getProperty("size") + " Uploaded:" + upload_size);
								}
								// Deletes any existing target first, so the temp file can be
								// renamed onto the final name. A failed rename fails the attempt.
								if (!temp_name.equals("")) {
									// remove old file
									try {
										if (cDest2.stat(vrl2.getPath()) != null) {
											cDest2.delete(vrl2.getPath());
										}
									} catch (Exception e) {
										msg("Ignoring error...file may not exist so this is expected:" + e);
									}
									boolean renamed = cDest2.rename(Common.all_but_last(vrl2.getPath()) + temp_name, vrl2.getPath(), true);
									if (!renamed) {
										throw new Exception("Renaming temp file failed:" + Common.all_but_last(vrl2.getPath()) + temp_name + " to " + vrl2.safe());
									}
								}
							}
							drainLog();
							if (blocked) {
								msg("Copy skipped, file exists:" + vrl.safe());
							} else if (skipTransfer) {
								msg("Copy skipped, files are the same size:" + vrl.safe());
							} else {
								msg("Copy finished:" + vrl.safe());
							}
							Start.checkStatus(this.tracker, this);
							// Reached also for blocked and skipped files, so they count as
							// successful.
							ok = true;
						}

						// A move deletes the source only for files that were not blocked. It tries
						// up to 10 times, one second apart, and stops early if stat shows the
						// source is already gone.
						if (move && item.getProperty("type", "FILE").equals("FILE") && !item.getProperty("blocked", "false").equals("true")) {
							msg("Deleting source for copy/move:" + vrl.safe());
							Start.checkStatus(this.tracker, this);
							ok = false;
							int loops = 0;
							try {
								while (!ok && loops++ < 10) {
									ok = c.delete(vrl.getPath());
									if (!ok) {
										if (c.stat(vrl.getPath()) == null) {
											msg("Skipping delete (after copy) since file no longer exists.");
											ok = true;
											break;
										}
										Thread.sleep(1000);
									}
								}
							} catch (Exception e) {
								msg(e);
							}
							if (!ok) {
								throw new Exception("Move/delete failed to delete the file! " + vrl.getPath());
							}
						}
						// For copies, rename_after_copy renames the source, with up to retries + 1
						// tries. After a rename the item's url, name and the_file_name point at
						// the new source name.
						if (!move && !prefs_tmp.getProperty("rename_after_copy", "").equals("")) {
							String temp_name = prefs_tmp.getProperty("rename_after_copy", "");
							if (!temp_name.equals("")) {
								temp_name = replace_vars_path(temp_name, item, info);
								VRL vrl3 = new VRL(Common.all_but_last("" + vrl) + temp_name);
								for (int x = 0; x < (retries + 1); x++) {
									boolean renamed = c.rename(vrl.getPath(), vrl3.getPath(), true);
									if (!renamed && x >= retries)
										throw new Exception("Renaming source file failed after copy:" + vrl.safe() + " to " + vrl3.safe());
									if (renamed) {
										// update the urls/names/paths
										item.put("url2", vrl3.toString());
										item.put("url", vrl3.toString());
										item.put("name", Common.last(vrl3.toString()));
										item.put("the_file_name", Common.last(vrl3.toString()));
										msg("Renamed source file " + vrl.safe() + " to " + vrl3.safe());
										break;
									}
									Thread.sleep(Integer.parseInt(prefs_tmp.getProperty("retry_delay", "0")) * 1000);
								}
							}
						}
						// Setting the destination modified time and reading the server response
						// are best effort. A failure is only logged.
						try {
							if (preserveModifiedDate) {
								cDest2.mdtm(vrl2.getPath(), modified);
							}
							if (!cDest2.getConfig("upload_server_response", "").equals(""))
								item.put("upload_server_response", cDest2.getConfig("upload_server_response", ""));
						} catch (Exception e) {
							msg(e);
						}
						// Leaves the retry loop after a successful attempt.
						break;
					} catch (Exception e) {
						String error_message = "" + e;
						// A bare IOException with an empty message gets " Connection failure."
						// added, so the item error is readable.
						if (e instanceof IOException && error_message.trim().equals("java.io.IOException:"))
							error_message += " Connection failure.";
						item.put("last_error", error_message);
						drainLog(true);
						retry_attempt++;

						// make sure the SOCKET opened is closed.
						try {
							if (in != null)
								in.close();
						} catch (Exception ee) {
							msg("Aborting copy error...");
							msg(e);
							msg(ee);
						}

						// Drops the cached source and logs it out, then logs out and closes the
						// destination. Nulling cDest2 and cDest makes the next attempt connect
						// again.
						this.cSource = null;
						this.lastSourceUrl = null;
						drainLog();
						c.logout();
						drainLog();

						msg("Resetting source and destination connections due to error...");
						try {
							cDest2.logout(); // might not be connected
							cDest2.close();
						} catch (Exception ee) {
							msg(e);
							msg(ee);
						}
						cDest2 = null;
						cDest = null;

						Start.checkStatus(this.tracker, this);
						if (retry_attempt >= retries)
							throw e;

						// The source logs in again with the saved connection settings, passing ""
						// as the third argument for non-S3 clients. If this login throws, the
						// exception leaves the retry loop and reaches the outer catch.
						setClientConfig(tempPrefs, c, vrl);

						if (c instanceof S3CrushClient) { // allow S3 paths from directory listing
							c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
						} else {
							c.login(vrl.getUsername(), vrl.getPassword(), "");
						}

						msg("Retrying (" + (retry_attempt + 1) + "): " + error_message);
						long delay = (Integer.parseInt(prefs_tmp.getProperty("retry_delay", "0")) * 1000);
						if(prefs_tmp.getProperty("power_of_two_delay", "false").equals("true")){
							delay = set_power_of_two_delay(delay, retry_attempt-1);
						}
						Thread.sleep(delay);
						Start.checkStatus(this.tracker, this);

						// The hash of the bytes moved before the failure is stored. digest also
						// resets the MessageDigest.
						String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
						// Left-pads the hex form to 32 characters. Example: a digest with one
						// leading zero byte prints as 30 characters and gets two zeros added.
						while (hash.length() < 32)
							hash = "0" + hash;
						item.put("the_file_md5", hash); // save current md5
					}
				}
			}
			item.put("the_file_end", "" + System.currentTimeMillis());
			// The last speed from update_progress, in bytes per second, is stored in KB per
			// second.
			item.put("the_file_speed", "" + (Long.parseLong(activity.getProperty("the_file_transfer_speed", "0")) / 1024L));
			// Keeps the hash saved by the rename path when the_file_md5_original was set.
			// Otherwise the digest of this transfer becomes the item's hash.
			if (item.getProperty("the_file_md5_original", "").equals("")) {
				String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
				while (hash.length() < 32)
					hash = "0" + hash;
				item.put("the_file_md5", hash);
			}
			// For copies, statistics are recorded against a clone that describes the destination
			// file.
			if (!move) {
				Properties statItem = (Properties) item.clone();
				statItem.put("url", vrl2.toString());
				statItem.put("the_file_name", Common.last(vrl2.toString()));
				statItem.put("name", statItem.getProperty("the_file_name"));
				statItem.put("protocol", vrl2.getProtocol().toLowerCase());
				statItem.put("the_file_path", vrl2.getPath());
				statItem.put("path", vrl2.getPath());
				addStat(statItem, true);
			}
			// Clears the progress keys, so the next transfer starts from empty values.
			activity.remove("the_file_loc");
			activity.remove("the_file_transfer_remaining");
			activity.remove("the_file_transfer_speed");

			activity.remove("the_file_loc_f");
			activity.remove("the_file_transfer_remaining_f");
			activity.remove("the_file_transfer_speed_f");
			activity.put("the_file_end", item.getProperty("the_file_end"));
			drainLog();
			Start.checkStatus(this.tracker, this);

			if (ok) {
				if (!skip) {
					// Successful items not already found in the cache are added to it unless
					// add_cache is "false".
					if (cachedItems != null && prefs_tmp.getProperty("add_cache", "true").equals("true"))
						cachedItems.addElement(item.clone());
					if ((cachedItems != null && !prefs_tmp.getProperty("find_cache_write", "").equals("")) && !skip) {
						// Every task in tasks_2 whose connectionID equals find_cache_write runs a
						// FindCacheTask synchronously, sharing this job's info map.
						for (int x = 0; x < this.tasks_2.size(); x++) {
							Properties task_tmp = (Properties) tasks_2.elementAt(x);
							if (task_tmp.getProperty("connectionID", "none").equalsIgnoreCase(prefs_tmp.getProperty("find_cache_write", ""))) {
								Task t = new FindCacheTask(task_tmp, new Vector(), info, new Vector());
								t.tracker = tracker;
								t.parentObj = parentObj;
								t.run();
							}
						}
					}
				}
				// Moves always pass the item on. Copies pass it on unless exclude_item is "true".
				if (move) {// move
					newItems.addElement(item);
				} else if (!prefs_tmp.getProperty("exclude_item", "false").equals("true")) {
					newItems.addElement(item);
				}

				// addAfterCopy also passes on a separate item for the destination file, carrying
				// the SSH key settings from the prefs and the decrypted key password.
				if (prefs_tmp.getProperty("addAfterCopy", "false").equals("true") && !move) {
					Properties newItem = (Properties) Common.CLONE(item);
					newItem.put("ssh_private_key", prefs_tmp.getProperty("ssh_private_key", ""));
					newItem.put("protocol", vrl2.getProtocol().toLowerCase());
					String pass = prefs_tmp.getProperty("ssh_private_key_pass", "");
					pass = Common.encryptDecrypt(pass, false);
					copyOverImportantKeys(newItem, c.getConfig("ssh_private_key_pass", ""));
					newItem.put("ssh_private_key_pass", pass);
					newItem.put("ssh_two_factor", prefs_tmp.getProperty("ssh_two_factor", "false"));
					// A "+" in the destination path is encoded as %2B in the new item's URL.
					newItem.put("url", Common.replace_str(vrl2.toString(), vrl2.getPath(), Common.replace_str(vrl2.getPath(), "+", "%2B")));
					newItem.put("the_file_name", Common.last(vrl2.toString()));
					newItem.put("name", newItem.getProperty("the_file_name"));
					String original_source_path = item.getProperty("path", item.getProperty("the_file_path"));
					// The destination path is cut to the length of the original path. Example:
					// original "/in/a.txt" and destination "/out/in/a.txt" give "/in/a.txt". If
					// the result does not start with "/", the full destination path is used.
					if (original_source_path != null && original_source_path.length() <= vrl2.getPath().length())
						newItem.put("the_file_path", vrl2.getPath().substring(vrl2.getPath().length() - original_source_path.length()));
					else
						newItem.put("the_file_path", vrl2.getPath());

					if (!newItem.getProperty("the_file_path").startsWith("/")) {
						newItem.put("the_file_path", vrl2.getPath());
					}
					newItem.put("path", newItem.getProperty("the_file_path"));
					newItems.addElement(newItem);
				} else if (move) {// rename
					item.put("url", vrl2.toString());
					item.put("the_file_name", Common.last(vrl2.toString()));
					item.put("name", item.getProperty("the_file_name"));
					item.put("protocol", vrl2.getProtocol().toLowerCase());
					String original_source_path = item.getProperty("the_file_path");
					if (original_source_path != null && original_source_path.length() <= vrl2.getPath().length())
						item.put("the_file_path", vrl2.getPath().substring(vrl2.getPath().length() - original_source_path.length()));
					else
						item.put("the_file_path", vrl2.getPath());

					if (!item.getProperty("the_file_path").startsWith("/")) {
						item.put("the_file_path", vrl2.getPath());
					}
					item.put("path", item.getProperty("the_file_path"));
					copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
				}
			}
		} catch (Exception e) {
			// Any failure not handled above marks the item, logs it and passes it on once through
			// newItems.
			item.put("last_error", "" + e);
			item.put("the_file_error", "" + e);
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(item) < 0) {
				newItems.addElement(item);
			}
		} finally {
			// A destination client that is not kept in cDest goes back to its pool only when
			// dst_pooled is on and the item has no error. Otherwise it is closed and logged out.
			if (cDest == null && cDest2 != null) {
				if (prefs.getProperty("dst_pooled", "false").equals("true") && (item.getProperty("last_error", "").equals("") || item.getProperty("last_error", "").equals("NONE"))) {
					synchronized (pool_dest) {
						pool_dest.addElement(cDest2);
					}
				} else {
					cDest2.close();
					cDest2.logout();
				}
			}
			
			// On success with src_pooled on, the source client goes back to its pool and is no
			// longer cached. In multi-thread mode or after an error it is logged out. Otherwise it
			// stays in cSource for the next item.
			if (prefs.getProperty("src_pooled", "false").equals("true") && (item.getProperty("last_error", "").equals("") || item.getProperty("last_error", "").equals("NONE"))) {
				synchronized (pool_src) {
					pool_src.addElement(c);
					this.cSource = null;
					this.lastSourceUrl = null;
				}
			} else if (!prefs.getProperty("threads", "1").equals("1") || (!item.getProperty("last_error", "").equals("") && !item.getProperty("last_error", "").equals("NONE"))) {
				c.logout();
				this.cSource = null;
				this.lastSourceUrl = null;
			}
		}
		drainLog();
		return ok;
	}

	/**
	 * Builds a tracking record with a random id for the server's transfer views and registers it
	 * through task_bridge by reflection. It returns null for file protocol URLs, before anything
	 * is registered, and on any exception.
	 */
	public Properties add_current_item(long start_transfer_time, Properties item, long current_loc, String ip, String protocol, String transfer_item) {
		try {
			Properties current_item = new Properties();
			current_item.put("id", Common.makeBoundary(11));
			current_item.put("transfer_item", transfer_item);
			current_item.put("name", item.getProperty("name"));
			current_item.put("modified", item.getProperty("modified", "0"));
			current_item.put("the_file_size", item.getProperty("size", "0"));
			current_item.put("size", current_item.getProperty("the_file_size"));
			current_item.put("the_file_speed", "0");
			current_item.put("current_loc", "" + current_loc);
			// A null parentObj or settings object throws here, which the catch turns into a null
			// return.
			current_item.put("user_name", "JOB:" + this.parentObj.getSettings().getProperty("scheduleName", ""));
			current_item.put("user_ip", ip);
			current_item.put("user_protocol", protocol);
			current_item.put("the_file_start", "" + start_transfer_time);
			current_item.put("the_file_type", item.getProperty("type", "FILE"));
			current_item.put("root_dir", item.getProperty("root_dir", "/"));
			current_item.put("job_item", "true"); // extra flag

			if (protocol.equalsIgnoreCase("FILE"))
				return null;

			if (task_bridge != null) {
				task_bridge.getClass().getDeclaredMethod("add_current_item", new Class[] { Properties.class }).invoke(task_bridge, new Object[] { current_item });
			}
			return current_item;
		} catch (Exception e) {
			com.crushftp.client.Common.log("SERVER", 2, e);
		}
		return null;
	}

	/**
	 * Logs the SSH server info, host key, key exchange, cipher and MAC from the client config, and
	 * only for SFTPClient instances.
	 */
	private void log_sftp_info(GenericClient c, String header) {
		if (c instanceof SFTPClient) {
			header += ":";
			header += c.getConfig().getProperty("sftp_server_info") + ":";
			header += "HOST=" + c.getConfig().getProperty("sftp_host_key") + ", ";
			header += "KEX=" + c.getConfig().getProperty("sftp_kex") + ", ";
			header += "CIPHER=" + c.getConfig().getProperty("sftp_cipher") + ", ";
			header += "MAC=" + c.getConfig().getProperty("sftp_mac");
			msg(header);
		}
	}

	/**
	 * Adds bytes to the_file_loc and derives the remaining size and the speed in bytes per second.
	 * Example: 2,000,000 bytes after 4000 ms gives 500000 per second, stored on the tracking
	 * records as 488 after dividing by 1024.
	 */
	private void update_progress(int bytes, Properties current_in_item, Properties current_out_item) {
		try {
			long the_file_loc = Long.parseLong(activity.getProperty("the_file_loc", "0"));
			the_file_loc += bytes;
			activity.put("the_file_loc", "" + the_file_loc);
			// the_file_size defaults to "1" when no size was set before the copy.
			long the_file_transfer_remaining = (Long.parseLong(activity.getProperty("the_file_size", "1")) - the_file_loc);
			activity.put("the_file_transfer_remaining", "" + the_file_transfer_remaining);
			activity.put("the_file_transfer_speed", "0");
			long file_transfered_time = (System.currentTimeMillis() - Long.parseLong(activity.getProperty("the_file_start")));
			long the_file_transfer_speed = 0;
			try {
				// The zero-time check covers the first chunk, which can land in the same
				// millisecond as the_file_start.
				if (file_transfered_time != 0) {
					the_file_transfer_speed = (long) (the_file_loc / ((file_transfered_time) * .001));
					activity.put("the_file_transfer_speed", "" + the_file_transfer_speed);
				}
			} catch (ArithmeticException e) {
				msg("File location : " + the_file_loc);
				msg("Time in miliseconds : " + file_transfered_time);
				msg(e);
			}

			activity.put("the_file_loc_f", Common.format_bytes_short2(the_file_loc));
			activity.put("the_file_transfer_remaining_f", Common.format_bytes_short2(the_file_transfer_remaining));
			activity.put("the_file_transfer_speed_f", Common.format_bytes_short2(the_file_transfer_speed) + "/sec");

			// The incoming record reports its bytes to task_bridge's addTotalBytesReceived, and
			// the outgoing record to addTotalBytesSent.
			if (current_in_item != null) { // upload
				current_in_item.put("current_loc", "" + (Long.parseLong(current_in_item.getProperty("current_loc", "0")) + bytes));
				current_in_item.put("the_file_speed", "" + (the_file_transfer_speed / 1024));
				current_in_item.put("now", "" + System.currentTimeMillis());
				if (task_bridge != null) {
					task_bridge.getClass().getDeclaredMethod("addTotalBytesReceived", new Class[] { Properties.class, String.class }).invoke(task_bridge, new Object[] { current_in_item, "" + bytes });
				}
			}
			if (current_out_item != null) { // download
				current_out_item.put("current_loc", "" + (Long.parseLong(current_out_item.getProperty("current_loc", "0")) + bytes));
				current_out_item.put("the_file_speed", "" + (the_file_transfer_speed / 1024));
				current_out_item.put("now", "" + System.currentTimeMillis());
				if (task_bridge != null) {
					task_bridge.getClass().getDeclaredMethod("addTotalBytesSent", new Class[] { Properties.class, String.class }).invoke(task_bridge, new Object[] { current_out_item, "" + bytes });
				}
			}
		} catch (Exception e) {
			msg(e);
		}
	}
}
