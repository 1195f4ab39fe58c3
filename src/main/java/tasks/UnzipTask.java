/*
 * Extracts zip, tar and tar.gz archives chosen by a source filter. It either streams each archive
 * from a source client into a destination client, or runs an external command on a local path. run
 * walks the items, picks the route from the file suffix and prefs, and collects its output in
 * newItems. unzip and untar copy every entry, hash it with the shared digest, and add one new item
 * per file written. The archive item itself is passed on unless delete_zip removes it. Both
 * extractors retry the whole archive, and unzip can also reopen a stream mid-entry through resume.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class UnzipTask extends Task {
	/**
	 * Shared by every entry the task extracts. It is created on first use with the algorithm named
	 * by the hash_algorithm system property (MD5 by default), then reset before each later entry,
	 * so one task instance extracts only one entry at a time.
	 */
	MessageDigest md5 = null;

	public UnzipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs synchronously; results travel through newItems and the log, and the return value is
	 * always null.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// An item whose decoded URL fails sourceFilter is passed through to newItems
				// unchanged by the else branch below.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					Start.checkStatus(tracker, this);
					// Only names ending in .zip, .tar or .tar.gz, in any case, are extracted; a
					// filtered item with any other suffix is not added to newItems.
					if (item.getProperty("url", "").toLowerCase().endsWith(".zip") || item.getProperty("url", "").toLowerCase().endsWith(".tar") || item.getProperty("url", "").toLowerCase().endsWith(".tar.gz")) {
						VRL vrl = new VRL(item.getProperty("url", ""));
						// When destPath is unset, the archive's own folder is the destination, so
						// /in/a.zip extracts into /in/.
						VRL vrl2 = new VRL(replace_vars_path(prefs.getProperty("destPath", Common.all_but_last(vrl.getPath())), item, info));
						msg("Unzipping " + vrl.safe());
						boolean ok = false;
						// With neither mode configured, the internal route is chosen and written
						// back into prefs, so later items take it as well.
						if (prefs.getProperty("internal_zip", "").equals("") && prefs.getProperty("external_zip", "").equals("")) {
							prefs.put("internal_zip", "true");
						}
						if (prefs.getProperty("internal_zip", "").equals("true")) {
							Start.checkStatus(tracker, this);
							// tar and tar.gz go to untar; everything else reaching this point
							// ended in .zip and goes to unzip.
							if (item.getProperty("url", "").toLowerCase().endsWith(".tar") || item.getProperty("url", "").toLowerCase().endsWith(".tar.gz")) {
								ok = untar(vrl, vrl2, item);
							} else {
								ok = unzip(vrl, vrl2, item);
							}
						} else if (prefs.getProperty("external_zip", "").equals("true")) {
							// The external route is refused when the security.exec system property
							// is "false".
							if (System.getProperty("crushftp.security.exec", "true").equals("false")) {
								throw new Exception("CRUSHFTP RESTRICTED MODE BLOCKS EXECUTE.");
							}
							String path = new VRL(item.getProperty("url", "")).getPath();
							path = Common.sanitizeDOSExec(Common.url_decode(path));
							Start.checkStatus(tracker, this);
							// Extracts into the archive's own folder on the local file system;
							// destPath is not used on this route.
							Process proc = Runtime.getRuntime().exec(new String[] { "ditto", "-xk", path, "./" }, null, new File_U(path).getParentFile());
							StringBuffer errors = new StringBuffer();
							// Copies each line of a process stream into a buffer and the task log,
							// then sets done; draining both streams keeps the child from blocking
							// on a full pipe.
							class Discarder implements Runnable {
								InputStream in = null;
								StringBuffer results = null;
								volatile boolean done = false;

								public Discarder(InputStream in, StringBuffer results) {
									this.in = in;
									this.results = results;
								}

								public void run() {
									BufferedReader proc_in = new BufferedReader(new InputStreamReader(in));
									String data = "";
									try {
										while ((data = proc_in.readLine()) != null) {
											results.append(data + "\r\n");
											msg(data);
										}
										proc_in.close();
									} catch (Exception e) {
									}
									done = true;
								}
							}
							// Standard output goes into a throwaway buffer; only the error stream
							// decides success.
							Worker.startWorker(new Discarder(proc.getInputStream(), new StringBuffer()));
							Discarder errorDiscarder = new Discarder(proc.getErrorStream(), errors);
							Worker.startWorker(errorDiscarder);
							Start.checkStatus(tracker, this);
							proc.waitFor();
							// stderr is read to its end before it is checked.
							while (!errorDiscarder.done) {
								Thread.sleep(100);
							}
							// Any text on the error stream counts as failure, even a warning.
							if (errors.length() == 0) {
								ok = true;
							}

							// The archive item is passed on whenever it was not deleted, including
							// after a failure.
							if (ok && prefs.getProperty("delete_zip", "").equals("true")) {
								// need to delete zip from source
								msg("Deleting:" + vrl.safe());
								new File_U(path).delete();
							} else {
								newItems.addElement(item);
							}
						}
						log(ok, "" + ok, item);
						// process_first stops after the first archive, and the remaining items are
						// never added to newItems.
						if (prefs.getProperty("process_first", "false").equals("true")) {
							return;
						}
					}
				} else {
					newItems.addElement(item);
				}
			}
		} catch (Exception e) {
			// The item handled at failure time is passed on once; lastItem is the archive unless
			// an extractor has already set it to an entry item.
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}

	/**
	 * Drops the last extension and turns backslashes into underscores, e.g. "a.b.zip" gives "a.b".
	 * A result of only dots falls back to "_" plus the name: "..zip" gives "." and then "_..zip".
	 * A leading-dot name such as ".zip" is kept whole, because the dot index must be above 0.
	 */
	static String unzipFolder(String filename) {
		String unzip_folder = (filename.lastIndexOf(".") > 0 ? filename.substring(0, filename.lastIndexOf(".")) : filename);
		unzip_folder = unzip_folder.replace('\\', '_');
		if (unzip_folder.replace(".", "").trim().equals("")) {
			unzip_folder = "_" + filename;
		}
		return unzip_folder;
	}

	public boolean unzip(VRL vrl, VRL vrl2, Properties item) throws Exception {
		// Total number of attempts is retry plus one: retry "2" gives three passes over the
		// archive.
		int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
		int retry_attempt = 0;
		while (retry_attempt < retries) {
			// Size of newItems before this attempt, so a failed attempt can remove what it added.
			int items_before = newItems.size();
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			try {
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				setClientConfig(prefs, c, vrl);
				c.setupConfig(tempPrefs, item);
				// S3 clients log in with the archive's parent folder as the third argument; other
				// clients get the task name.
				if (c instanceof S3CrushClient) {
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				} else {
					c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
				}
				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
				try {
					setClientConfig(prefs, cOut, vrl2);
					if (cOut instanceof S3CrushClient) {
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					} else {
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "UnzipTask");
					}
					cOut.makedirs(vrl2.getPath());
					String path1 = vrl2.getPath();
					String filename = Common.last(vrl.getPath());
					// Files go into a subfolder named after the archive, e.g. destination /out/
					// and a.zip give /out/a/.
					if (prefs.getProperty("unzip_in_folder").equals("true")) {
						path1 += unzipFolder(filename) + "/";
					}
					Start.checkStatus(tracker, this);
					// Source stream is decoded with UTF8 names and Unicode extra fields; prefs
					// decide whether stored entries with a data descriptor are accepted.
					ZipArchiveInputStream zin = new ZipArchiveInputStream(c.download(vrl.getPath(), 0, -1, true), "UTF8", true, prefs.getProperty("allow_stored_entries_with_data_descriptor", "true").equals("true"));
					OutputStream out = null;
					try {
						ArchiveEntry entry = null;
						// Counts every entry read, including directories and skipped ones, so
						// resume can advance the same number of entries from the start.
						long entry_count = 0;
						Vector folders = new Vector();
						while ((entry = zin.getNextEntry()) != null) {
							Start.checkStatus(tracker, this);
							entry_count++;
							String path2 = entry.getName();
							// When enabled, entries whose data the library cannot read, such as
							// encrypted ones or ones with an unsupported method, are logged and
							// skipped.
							if (prefs.getProperty("skip_not_readeable_entry", "false").equals("true")) {
								if (!zin.canReadEntryData(entry)) {
									msg("Can't read Zip entry data :" + entry.getName());
									continue;
								}
							}
							// The name is decoded and backslashes become slashes. Every ".." is
							// removed, then Common.dots runs, and a leading slash is dropped so
							// the name joins path1 as a relative path; "../x/y.txt" is "/x/y.txt"
							// before those last two steps.
							path2 = Common.url_decode(path2);
							path2 = path2.replace('\\', '/');
							path2 = path2.replace('\\', '/');
							path2 = Common.replace_str(path2, "..", "");
							path2 = Common.dots(path2);
							if (path2.startsWith("/")) {
								path2 = path2.substring(1);
							}
							// Directories are created and their time recorded as "millis:path" for
							// the final pass; they yield no new item.
							if (entry.isDirectory()) {
								msg("Unzipping item:" + path1 + path2);
								cOut.makedirs(path1 + path2);
								folders.addElement(entry.getLastModifiedDate().getTime() + ":" + path1 + path2);
								continue;
							}
							// The entry filter applies only when Common.V() is at least 10; an
							// empty filter means "*". It is matched against the destination URL
							// plus entry path, without the archive subfolder.
							if (Common.V() >= 10) {
								String zip_file_filter = replace_vars_line(prefs.getProperty("unzip_file_filter", "*"), item, info);
								zip_file_filter = Common.url_decode(zip_file_filter);
								if (zip_file_filter.trim().equals("")) {
									zip_file_filter = "*";
								}
								if (!Common.do_search(zip_file_filter, Common.url_decode(vrl2.toString() + path2), false, 0)) {
									continue;
								}
							}

							msg("Unzipping item:" + path1 + path2);
							cOut.makedirs(Common.all_but_last(path1 + path2));
							byte b[] = new byte[32768];
							int bytes_read = 0;
							Start.checkStatus(tracker, this);
							out = cOut.upload(path1 + path2, 0, true, true);

							// Each new item starts as a copy of the archive item. url points at
							// the extracted file, while path and the_file_path hold the entry path
							// with a leading slash.
							Properties newItem = (Properties) item.clone();
							String unzip_in_folder = "";
							if (prefs.getProperty("unzip_in_folder").equals("true")) {
								unzip_in_folder = unzipFolder(filename) + "/";
							}
							VRL vrlNew = new VRL(vrl2.toString() + unzip_in_folder + path2);
							newItem.put("url", vrlNew.toString());
							newItem.put("protocol", vrlNew.getProtocol());
							newItem.put("name", Common.last(vrlNew.getPath()));
							newItem.put("the_file_name", Common.last(vrlNew.getPath()));
							String path3 = path2;
							if (!path3.startsWith("/")) {
								path3 = "/" + path3;
							}
							newItem.put("path", path3);
							newItem.put("the_file_path", path3);
							lastItem = newItem;
							// Added before its data is copied, so a failed attempt leaves it here
							// until the retry rollback truncates the list.
							newItems.addElement(newItem);
							copyOverImportantKeys(newItem, cOut.getConfig("ssh_private_key_pass", ""));
							addStat(newItem, true);

							long totalBytes = 0;
							if (md5 == null) {
								md5 = MessageDigest.getInstance(System.getProperty("crushftp.hash_algorithm", "MD5"));
							} else {
								md5.reset();
							}
							int reconnect_retries = 0;
							// Each read is tried up to retries+1 times. On an exception the stream
							// and source client are closed, and the stream is reopened through
							// resume at this entry, past totalBytes already written.
							while (bytes_read >= 0) {
								for (int x = 0; x <= retries; x++) {
									Start.checkStatus(tracker, this);
									try {
										bytes_read = zin.read(b);
										break;
									} catch (Exception e) {
										reconnect_retries++;
										msg(e);
										try {
											if (zin != null) {
												zin.close();
											}
										} catch (Exception ez) {
											msg(ez);
										}
										zin = null;
										try {
											if (c != null) {
												c.close();
											}
										} catch (Exception ec) {
											msg(ec);
										}
										// reconnect_retries covers the whole entry, not one read:
										// with retry "1", retries is 2 and the third failure
										// aborts.
										if (reconnect_retries > retries) {
											throw new Exception("Too many retries (" + reconnect_retries + ")!  Aborting.");
										}
										// Up to retries+1 reopen attempts, 300 ms apart; if all
										// return null, the read exception is rethrown.
										for (int xx = 0; xx <= retries; xx++) {
											zin = resume(vrl, tempPrefs, item, entry_count, totalBytes);
											if (zin != null) {
												break;
											}
											Thread.sleep(300);
										}
										if (zin == null) {
											throw e;
										}
									}
								}
								// A read of -1 ends the loop; zero-byte reads write nothing.
								if (bytes_read > 0) {
									out.write(b, 0, bytes_read);
									md5.update(b, 0, bytes_read);
									totalBytes += bytes_read;
								}
							}
							newItem.put("size", "" + totalBytes);
							newItem.put("the_file_size", "" + totalBytes);
							out.close();
							// disable_mdtm_modifications defaults to "true", so by default the
							// file time is not set and modified records the current time.
							if (!System.getProperty("crushftp.disable_mdtm_modifications", "true").equals("true")) {
								cOut.mdtm(path1 + path2, entry.getLastModifiedDate().getTime());
								newItem.put("modified", "" + entry.getLastModifiedDate().getTime());
							} else {
								newItem.put("modified", "" + System.currentTimeMillis());
							}
							// Hex digest is left-padded to 32 digits; a digest whose first byte is
							// zero yields 30 digits and gets two zeros prepended.
							String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
							while (hash.length() < 32) {
								hash = "0" + hash;
							}
							newItem.put("the_file_md5", hash);
							Start.checkStatus(tracker, this);
						}
						// Folder times are set only after every file is written, so writing into a
						// folder does not replace its time; the last folder seen is handled first.
						for (int x = folders.size() - 1; x >= 0; x--) {
							Start.checkStatus(tracker, this);
							String s = folders.elementAt(x).toString();
							if (!System.getProperty("crushftp.disable_mdtm_modifications", "true").equals("true")) {
								// The record splits at its first colon, so a path containing
								// colons keeps them.
								cOut.mdtm(s.substring(s.indexOf(":") + 1), Long.parseLong(s.substring(0, s.indexOf(":"))));
							}
						}
					} catch (Exception e) {
						// The output is closed and byte counts are logged, then the exception goes
						// to the retry handler below.
						msg(e);
						try {
							if (out != null)
								out.close();
						} catch (Exception eo) {
							msg(eo);
						}
						if (zin != null) {
							msg("Compressed count: " + zin.getCompressedCount() + " Uncompressed count: " + zin.getUncompressedCount());
							zin.close();
						}
						throw e;
					}
					zin.close();
				} finally {
					if (cOut != null)
						cOut.logout();
				}
				// Runs only after every entry succeeded; otherwise the archive item follows its
				// entries into newItems.
				if (prefs.getProperty("delete_zip", "").equals("true")) {
					// need to delete zip from source
					msg("Deleting:" + vrl.safe());
					c.delete(vrl.getPath());
				} else {
					newItems.addElement(item);
				}
				drainLog();
				Start.checkStatus(tracker, this);

				if (c != null)
					c.logout();
				return true;
			} catch (Exception e) {
				// The last attempt rethrows to run; earlier ones discard this attempt's items and
				// wait.
				if (c != null)
					c.logout();
				retry_attempt++;
				Start.checkStatus(tracker, this);
				drainLog();

				if (retry_attempt >= retries) {
					throw e;
				}
				// The next attempt extracts the whole archive again, so the items of this one are
				// dropped.
				newItems.setSize(items_before);
				msg("Retrying (" + (retry_attempt + 1) + "):" + e);
				// retry_delay is in seconds; with power_of_two_delay, set_power_of_two_delay
				// receives the zero-based attempt index.
				long delay = (Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000);
				if (prefs.getProperty("power_of_two_delay", "false").equals("true")) {
					delay = set_power_of_two_delay(delay, retry_attempt - 1);
				}
				Thread.sleep(delay);
				Start.checkStatus(tracker, this);
			}
		}
		// Reached only when retries is below 1, e.g. retry "-1": nothing is extracted and true is
		// returned.
		return true;
	}

	public boolean untar(VRL vrl, VRL vrl2, Properties item) throws Exception {
		int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
		int retry_attempt = 0;
		while (retry_attempt < retries) {
			int items_before = newItems.size();
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			try {
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				setClientConfig(prefs, c, vrl);
				c.setupConfig(tempPrefs, item);
				if (c instanceof S3CrushClient) {
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				} else {
					c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
				}
				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
				try {
					setClientConfig(prefs, cOut, vrl2);
					if (cOut instanceof S3CrushClient) {
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					} else {
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "UnzipTask");
					}
					cOut.makedirs(vrl2.getPath());
					String path1 = vrl2.getPath();

					String filename = Common.last(vrl.getPath());
					// ".gz" is dropped so unzipFolder strips ".tar": "a.tar.gz" becomes "a.tar"
					// and then "a".
					if (filename.toUpperCase().endsWith(".TAR.GZ")) {
						filename = filename.substring(0, filename.lastIndexOf("."));
					}

					if (prefs.getProperty("unzip_in_folder").equals("true")) {
						path1 += unzipFolder(filename) + "/";
					}
					Start.checkStatus(tracker, this);
					InputStream final_in = c.download(vrl.getPath(), 0, -1, true);
					// Any path ending in .gz, in any case, is decompressed through DecompressTask
					// before tar parsing.
					if (vrl.getPath().toUpperCase().endsWith(".GZ")) {
						final_in = DecompressTask.createDecompressor("gz", final_in, this);
					}
					TarArchiveInputStream tin = new TarArchiveInputStream(final_in);
					OutputStream out = null;
					try {
						TarArchiveEntry entry = null;
						// Unlike unzip, no unreadable-entry skip, folder time pass or mid-entry
						// resume exists here; a read failure ends the attempt and the whole
						// archive is retried.
						while ((entry = tin.getNextTarEntry()) != null) {
							Start.checkStatus(tracker, this);
							String path2 = entry.getName();
							path2 = Common.url_decode(path2);
							path2 = path2.replace('\\', '/');
							path2 = path2.replace('\\', '/');
							path2 = Common.replace_str(path2, "..", "");
							path2 = Common.dots(path2);
							if (path2.startsWith("/")) {
								path2 = path2.substring(1);
							}
							if (entry.isDirectory()) {
								msg("Untarring item:" + path1 + path2);
								cOut.makedirs(path1 + path2);
								continue;
							}
							if (Common.V() >= 10) {
								String zip_file_filter = replace_vars_line(prefs.getProperty("unzip_file_filter", "*"), item, info);
								zip_file_filter = Common.url_decode(zip_file_filter);
								if (zip_file_filter.trim().equals("")) {
									zip_file_filter = "*";
								}
								if (!Common.do_search(zip_file_filter, Common.url_decode(vrl2.toString() + path2), false, 0)) {
									continue;
								}
							}

							msg("Untarring item:" + path1 + path2);
							cOut.makedirs(Common.all_but_last(path1 + path2));
							byte b[] = new byte[32768];
							int bytes_read = 0;
							Start.checkStatus(tracker, this);
							out = cOut.upload(path1 + path2, 0, true, true);

							Properties newItem = (Properties) item.clone();
							String unzip_in_folder = "";
							if (prefs.getProperty("unzip_in_folder").equals("true")) {
								unzip_in_folder = unzipFolder(filename) + "/";
							}
							VRL vrlNew = new VRL(vrl2.toString() + unzip_in_folder + path2);
							newItem.put("url", vrlNew.toString());
							newItem.put("protocol", vrlNew.getProtocol());
							newItem.put("name", Common.last(vrlNew.getPath()));
							newItem.put("the_file_name", Common.last(vrlNew.getPath()));
							String path3 = path2;
							if (!path3.startsWith("/")) {
								path3 = "/" + path3;
							}
							newItem.put("path", path3);
							newItem.put("the_file_path", path3);
							lastItem = newItem;
							newItems.addElement(newItem);
							copyOverImportantKeys(newItem, cOut.getConfig("ssh_private_key_pass", ""));
							addStat(newItem, true);

							long totalBytes = 0;
							if (md5 == null) {
								md5 = MessageDigest.getInstance(System.getProperty("crushftp.hash_algorithm", "MD5"));
							} else {
								md5.reset();
							}
							// Reads are bounded by the entry size, and the buffer shrinks for the
							// last piece. Size 40000 reads up to 32768 bytes, then a 7232-byte
							// buffer; size 0 stops at once and leaves an empty file.
							long max_bytes = entry.getSize();
							long total_bytes_read = 0;
							while (bytes_read >= 0) {
								Start.checkStatus(tracker, this);
								try {
									if (max_bytes - total_bytes_read <= 0) {
										break;
									}
									if (b.length > (max_bytes - total_bytes_read)) {
										b = new byte[(int) (max_bytes - total_bytes_read)];
									}
									bytes_read = tin.read(b);
									if (bytes_read > 0) {
										total_bytes_read += bytes_read;
									}
								} catch (Exception e) {
									// The tar stream and source client are closed before the
									// exception reaches the retry handler.
									msg(e);
									try {
										if (tin != null) {
											tin.close();
										}
									} catch (Exception ez) {
										msg(ez);
									}
									try {
										if (c != null) {
											c.close();
										}
									} catch (Exception ec) {
										msg(ec);
									}
									throw e;
								}
								if (bytes_read > 0) {
									out.write(b, 0, bytes_read);
									md5.update(b, 0, bytes_read);
									totalBytes += bytes_read;
								}
							}
							newItem.put("size", "" + totalBytes);
							newItem.put("the_file_size", "" + totalBytes);
							out.close();
							if (!System.getProperty("crushftp.disable_mdtm_modifications", "true").equals("true")) {
								cOut.mdtm(path1 + path2, entry.getLastModifiedDate().getTime());
								newItem.put("modified", "" + entry.getLastModifiedDate().getTime());
							} else {
								newItem.put("modified", "" + System.currentTimeMillis());
							}
							String hash = new BigInteger(1, md5.digest()).toString(16).toLowerCase();
							while (hash.length() < 32) {
								hash = "0" + hash;
							}
							newItem.put("the_file_md5", hash);
							Start.checkStatus(tracker, this);
						}
					} catch (Exception e) {
						msg(e);
						try {
							if (out != null)
								out.close();
						} catch (Exception eo) {
							msg(eo);
						}
						tin.close();
						throw e;
					}
					tin.close();
				} finally {
					if (cOut != null)
						cOut.logout();
				}
				// Runs only after every entry succeeded; otherwise the archive item follows its
				// entries into newItems.
				if (prefs.getProperty("delete_zip", "").equals("true")) {
					// need to delete zip from source
					msg("Deleting:" + vrl.safe());
					c.delete(vrl.getPath());
				} else {
					newItems.addElement(item);
				}
				drainLog();
				Start.checkStatus(tracker, this);
				if (c != null)
					c.logout();
				return true;
			} catch (Exception e) {
				if (c != null)
					c.logout();
				retry_attempt++;
				Start.checkStatus(tracker, this);
				drainLog();
				if (retry_attempt >= retries) {
					throw e;
				}
				// The next attempt extracts the whole archive again, so the items of this one are
				// dropped.
				newItems.setSize(items_before);
				msg("Retrying (" + (retry_attempt + 1) + "):" + e);
				long delay = (Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000);
				if (prefs.getProperty("power_of_two_delay", "false").equals("true")) {
					delay = set_power_of_two_delay(delay, retry_attempt - 1);
				}
				Thread.sleep(delay);
				Start.checkStatus(tracker, this);
			}
		}
		// Reached only when retries is below 1; nothing is extracted.
		return true;
	}

	// Reopens the zip, advances to the current entry and skips the bytes already copied.
	private ZipArchiveInputStream resume(VRL vrl, Properties conn_settings, Properties item, long entry_count, long skip_bytes) {
		// Uses a new source client, because the caller closed the old one. entry_count calls to
		// getNextEntry leave the stream on the entry being copied, and skip then moves past its
		// bytes already written.
		try {
			msg("Reconnect to: " + vrl.safe());
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			setClientConfig(prefs, c, vrl);
			c.setupConfig(conn_settings, item);
			if (c instanceof S3CrushClient) {
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			} else {
				c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
			}
			ZipArchiveInputStream zin = new ZipArchiveInputStream(c.download(vrl.getPath(), 0, -1, true), "UTF8", true, prefs.getProperty("allow_stored_entries_with_data_descriptor", "true").equals("true"));
			ArchiveEntry entry = null;
			for (int count = 0; count < entry_count; count++) {
				if ((entry = zin.getNextEntry()) == null) {
					break;
				}
			}
			// If the archive ends early, entry stays null and this call throws, so null is
			// returned.
			msg("Resume entry: " + entry.getName());
			zin.skip(skip_bytes);
			return zin;
		} catch (Exception e) {
			msg(e);
		}
		// A null result makes unzip try again, or rethrow its read exception once its reopen
		// attempts run out.
		return null;
	}
}
