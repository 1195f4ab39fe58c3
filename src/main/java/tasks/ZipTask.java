/*
 * Bundles the items of a task run that match a source filter into one archive, or one per item,
 * and passes the archive on as a new item. run() walks the item list, collects matches and narrows
 * a common root directory. It then picks a writer: zip(), zip_7z() or zip_tar() by the target's
 * extension when internal_zip is set, or the system zip command when external_zip is set. The
 * three writers share one pattern: resolve the output path from the first item, open one output
 * client and archive stream, stream each source in through a client that may be borrowed from the
 * shared pools map, then finish the archive, append its item to newItems and delete queued
 * originals. Every item is still passed on, and delete_original later removes the archived ones
 * from newItems.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Task subclass whose work is done in run(); prefs holds the options read here: sourceFilter,
 * filePath, internal_zip, external_zip, single_file_zip, exclude_zip_file, delete_original, zip64
 * and process_first.
 */
public class ZipTask extends Task {

	public ZipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the whole task on the calling thread and returns null; results are left in newItems and
	 * error rather than returned.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			// root_dir ends up as the directory prefix shared by every matched item's parent path;
			// the writers cut it from each source path to form entry names.
			String root_dir = null;
			int processed = 0;
			Vector foundFiles = new Vector();
			String foundFilesStr = "";
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// The filter is expanded with the item's and the info variables, then both it and
				// the URL are URL-decoded before matching, so encoded characters such as %20
				// compare as plain text.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					// With process_first set to true only the first match is archived, and later
					// matches fall through untouched; otherwise every match is collected.
					if (processed == 0 || prefs.getProperty("process_first", "false").equals("false")) {
						processed++;
						Start.checkStatus(tracker, this);

						// Uses the parent of the item's path, not the path itself, so a single
						// matched file has its own folder as the root.
						String path = Common.all_but_last(new VRL(url).getPath());
						if (root_dir == null) {
							root_dir = path;
						} else {
							// Trims root_dir one segment at a time until it is a prefix of this
							// parent, so the root only shrinks as more items are seen.
							while (!path.startsWith(root_dir)) {
								root_dir = Common.all_but_last(root_dir);
							}
						} // end if

						foundFiles.addElement(item);
						foundFilesStr += item.getProperty("name", "") + ",";
					}
				}
				// Each item, matched or not, is passed on; the archive item is appended after the
				// loop, and archived originals are removed later if delete_original is true.
				newItems.addElement(item);
			}// for

			if (foundFiles.size() > 0) {
				// The copy of the first match is used only by the external zip branch, where it
				// becomes the archive's item and keeps that match's other keys; the internal
				// writers build their own.
				Properties zipitem = (Properties) foundFiles.elementAt(0);
				zipitem = (Properties) zipitem.clone();
				zipitem.put("type", "FILE");

				Start.checkStatus(tracker, this);
				msg("Zipping " + foundFilesStr);
				// The format follows the raw filePath pref before variables are replaced, compared
				// case-insensitively: .7z goes to zip_7z, .tar and .tar.gz go to zip_tar, and
				// anything else goes to zip.
				if (prefs.getProperty("internal_zip", "").equals("true")) {
					Start.checkStatus(tracker, this);
					if (prefs.getProperty("filePath").toUpperCase().endsWith(".7Z")) {
						zip_7z(root_dir, foundFiles);
					} else if (prefs.getProperty("filePath").toUpperCase().endsWith(".TAR") || prefs.getProperty("filePath").toUpperCase().endsWith(".TAR.GZ")) {
						zip_tar(root_dir, foundFiles);
					} else {
						zip(root_dir, foundFiles);
					}
				} else if (prefs.getProperty("external_zip", "").equals("true")) {
					//external zip options is checked : native 'zip' command on system is used.
					if (System.getProperty("crushftp.security.exec", "true").equals("false")) {
						throw new Exception("CRUSHFTP RESTRICTED MODE BLOCKS EXECUTE.");
					}
					// The target path is expanded with the first match's variables, so every
					// matched item lands in that one archive.
					String filePath = replace_vars_path(prefs.getProperty("filePath"), (Properties) foundFiles.elementAt(0), info);

					Start.checkStatus(tracker, this);
					int offset = 3;
					// The argument array is zip, the target archive's local path, -r and then one
					// local path per item. The offset of 3 is the number of fixed leading arguments.
					String[] itemsStr = new String[foundFiles.size() + offset];
					itemsStr[0] = "zip";
					itemsStr[1] = Common.sanitizeDOSExec(new VRL(filePath).getPath());
					itemsStr[2] = "-r";
					for (int x = 0; x < foundFiles.size(); x++) {
						VRL itemVrl = new VRL(((Properties) foundFiles.elementAt(x)).getProperty("url"));
						itemsStr[x + offset] = itemVrl.getPath();
					}

					Start.checkStatus(tracker, this);
					// Passing an argument array, not one command string, keeps each path a
					// separate argument even when it contains spaces.
					Process proc = Runtime.getRuntime().exec(itemsStr);
					StringBuffer errors = new StringBuffer();
					// Both output streams are read on worker threads while waiting, because a
					// child whose pipe fills up would block and waitFor would never return.
					// Standard output is discarded and standard error is collected in errors, and
					// both are echoed through msg.
					Worker.startWorker(new Discarder(proc.getInputStream(), new StringBuffer()));
					Worker.startWorker(new Discarder(proc.getErrorStream(), errors));

					Start.checkStatus(tracker, this);
					// The output item is added only when zip ends with exit code 0.
					int exit_code = proc.waitFor();
					if (exit_code != 0)
						throw new Exception("Zip task: external zip failed with exit code " + exit_code);
					// addStat receives the item while it still carries the first match's name and
					// url; the target's values are written only afterwards.
					addStat(zipitem, true);
					zipitem.put("name", Common.last(filePath));
					zipitem.put("the_file_name", Common.last(filePath));
					zipitem.put("the_file_path", filePath);
					zipitem.put("url", new VRL(filePath).toString());
					zipitem.put("type", "FILE");
					if (prefs.getProperty("exclude_zip_file", "false").equals("false"))
						newItems.add(zipitem);
				}
				
				log(true, "true", foundFiles);
				
				// Removes each archived item from newItems so that only the archive and the
				// unmatched items go on; in the internal branch the writers have already deleted
				// the source files through deleteOriginals.
				if (prefs.getProperty("delete_original", "false").equals("true")) {
					for (int x = 0; x < foundFiles.size(); x++) {
						Properties item = (Properties) foundFiles.elementAt(x);
						newItems.remove(item);
					}
				} // end if
			} // end if
		} catch (Exception e) {
			// On any failure the error is stored and logged, and the item being worked on is put
			// back on the list if it is missing, so it is not dropped from the flow.
			drainLog(true);
			this.error = e;
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
	}// end run

	/**
	 * Reads a child process stream line by line until end of stream, appending each line with CRLF
	 * to results and echoing it through msg; a read error ends the loop silently.
	 */
	class Discarder implements Runnable {
		InputStream in = null;
		StringBuffer results = null;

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
		}
	}

	/**
	 * Writes the collected items as one zip archive, or as one archive per item when
	 * single_file_zip is set, to the filePath target through the client layer. root_dir is the
	 * shared prefix cut from each path to form entry names; the method returns true or throws
	 * after recording the error.
	 */
	public boolean zip(String root_dir, Vector zipFiles) throws Exception {
		// Normalises root_dir to forward slashes with exactly one trailing slash: both '/data/in'
		// and '/data/in/' become '/data/in/'.
		root_dir = root_dir.replace('\\', '/') + "/";
		if (root_dir.endsWith("//"))
			root_dir = root_dir.substring(0, root_dir.length() - 1);
		GenericClient cOut = null;
		try {
			Start.checkStatus(tracker, this);
			ZipArchiveOutputStream zout = null;
			Vector originals = new Vector();
			VRL vrl = null;
			String outputPath = null;
			for (int i = 0; i < zipFiles.size(); i++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) zipFiles.elementAt(i);
				Properties zipitem = (Properties) item.clone();
				zipitem.put("type", "FILE");
				lastItem = item;
				// setup output
				if (vrl == null) {
					// The target is resolved from the current item's variables only while vrl is
					// null, which is the first item or the item after a single-file archive was
					// closed.
					outputPath = replace_vars_path(prefs.getProperty("filePath"), item, info);
					vrl = new VRL(outputPath);
				}
				if (cOut == null) {
					cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
					setClientConfig(prefs, cOut, vrl);
					// S3 clients log in with the target's parent folder as their starting path;
					// other clients receive the string ZipTask instead.
					if (cOut instanceof S3CrushClient)
						cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					else
						cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
				} // end if

				if (zout == null) {
					// A null stat means nothing exists at the target yet; an existing entry that
					// is not a FILE, such as a folder, is refused before any upload starts.
					Properties output = cOut.stat(vrl.getPath());
					if (output != null && !output.getProperty("type").equalsIgnoreCase("FILE"))
						throw new Exception("Zip output path must contains a filename at the end! Output path : " + outputPath);
					zout = new ZipArchiveOutputStream(cOut.upload(vrl.getPath(), 0, true, true));
					// Level 9, the slowest and smallest Deflater setting, applies to every entry.
					zout.setLevel(Deflater.BEST_COMPRESSION);
					// Zip64Mode.Always writes Zip64 fields on every entry, not only on those past
					// the 4 GiB or 65535-entry limits.
					if (prefs.getProperty("zip64", "false").equals("true"))
						zout.setUseZip64(Zip64Mode.Always);
				} // end if

				// add source entry
				VRL sourceVrl = new VRL(item.getProperty("url"));
				try {
					// A path ending in / is a folder, so it gets an empty directory entry and no
					// data is read.
					if (sourceVrl.getPath().endsWith("/")) {
						// Cutting at root_dir.length() - 1 keeps the slash before the relative
						// part: with root '/data/in/' (length 9) and path '/data/in/a/b.txt',
						// substring(8) gives '/a/b.txt', and stripping the leading slash gives
						// 'a/b.txt'.
						String itemName = sourceVrl.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (!itemName.endsWith("/"))
							itemName = itemName + "/";
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Creating folder:" + itemName);
						zout.putArchiveEntry(new ZipArchiveEntry(itemName));
					} else {
						Start.checkStatus(tracker, this);
						String itemName = sourceVrl.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						// Drops everything up to the first colon, so a drive letter leaves the
						// name: '/D:/logs/x.txt' becomes '/logs/x.txt' and then 'logs/x.txt'.
						if (itemName.indexOf(":") >= 0)
							itemName = itemName.substring(itemName.indexOf(":") + 1).trim();
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);

						msg("Adding file zip entry:" + itemName);
						ZipArchiveEntry entry = new ZipArchiveEntry(itemName);
						// A missing or '0' modified value stamps the entry with the current time.
						// Any other value is parsed as epoch milliseconds, and a non-numeric one
						// throws and aborts the archive through the outer catch.
						long modified = System.currentTimeMillis();
						if (!item.getProperty("modified", "0").equals("0")) {
							modified = Long.parseLong(item.getProperty("modified", "" + modified));
						}
						// A time the zip entry rejects is only reported, and the entry is still
						// written.
						try {
							entry.setTime(modified);
						} catch (Exception e) {
							msg(e);
						}
						zout.putArchiveEntry(entry);

						// fill entry
						boolean pooled = false;
						GenericClient c = null;
						Vector pool_src = null;
						// Clients for remote sources are pooled per base URL in the shared pools
						// map. The first item from a server opens a client and stores it, and
						// later items reuse element 0 without logging in again. Local FILE sources
						// get a fresh client each time.
						String base_url = Common.getBaseUrl(sourceVrl.toString());
						pool_src = (Vector) pools.get(base_url);
						if (pool_src == null) {
							pool_src = new Vector();
							pools.put(base_url, pool_src);
						}
						InputStream in;
						try {
							if (sourceVrl.getProtocol().toUpperCase().equals("FILE") || pool_src.size() == 0) {
								c = Common.getClientReplication(sourceVrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
								Properties tempPrefs = GenericClient.copyConnectionItems(item);
								setClientConfig(prefs, c, sourceVrl);
								c.setupConfig(tempPrefs, item);
								if (c instanceof S3CrushClient)
									c.login(sourceVrl.getUsername(), sourceVrl.getPassword(), Common.all_but_last(sourceVrl.getPath()));
								else
									c.login(sourceVrl.getUsername(), sourceVrl.getPassword(), "ZipTask");
								// Only non-FILE clients enter the pool; pooled marks them so that
								// the finally block leaves them logged in for reuse.
								if (!sourceVrl.getProtocol().toUpperCase().equals("FILE")) {
									pooled = true;
									pool_src.add(c);
								}
							} else {
								c = (GenericClient) pool_src.get(0);
								pooled = true;
							}

							in = c.download(sourceVrl.getPath(), 0, -1, true);
							// Copies in 65535-byte chunks until read returns -1; a read of 0
							// simply loops again.
							byte[] buffer = new byte[65535];
							int bytesRead = 0;
							while (bytesRead >= 0) {
								Start.checkStatus(tracker, this);
								bytesRead = in.read(buffer);
								if (bytesRead > 0) {
									zout.write(buffer, 0, bytesRead);
								}
							}
							in.close();
							// Originals are queued only after their data was fully copied, and
							// they are deleted only once the archive is closed.
							if (prefs.getProperty("delete_original", "false").equals("true")) {
								originals.addElement(item); // queue for later deletion.
							}
						} catch (Exception e) {
							// Any login or read failure is rethrown with a zip task prefix; the
							// outer catch then closes zout and propagates it.
							Exception wrapped = new Exception("Zip task: error on access file : " + e.toString());
							msg(e);
							throw wrapped;
						} finally {
							if (!pooled)
								if (c != null)
									c.logout();
						}
					}
					zout.closeArchiveEntry();
				} catch (ZipException e) {
					// only allow duplicate files. other files are thrown.
					if (e.toString().toLowerCase().indexOf("duplicate") < 0) {
						// Reached only for ZipExceptions that do not mention a duplicate; a
						// duplicate-entry error is swallowed, and the loop carries on writing to
						// the same stream.
						zout.close();
						throw e;
					}
				} catch (Exception e) {
					// Closing before the rethrow releases the upload stream; a failure while
					// closing is only reported, so the original error is the one thrown.
					try {
						zout.close();
					} catch (Exception e2) {
						msg(e2);
					}
					throw e;
				}

				Start.checkStatus(tracker, this);
				drainLog();
				// In single-file mode each item finishes its own archive here. The archive item is
				// added and the stream is finished and closed, then vrl and zout are reset so that
				// the next item resolves filePath again from its own variables.
				if (prefs.getProperty("single_file_zip", "false").equals("true")) {
					// add stat
					addStat(zipitem, true);
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("zipitem", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					if (prefs.getProperty("exclude_zip_file", "false").equals("false"))
						newItems.add(zipitem);
					// finish up
					zout.finish();
					zout.flush();
					zout.close();
					zout = null;
					vrl = null;
					cOut.close();
					// delete originals
					deleteOriginals(originals);
				}
			}// end for (files)

			// finish up
			if (prefs.getProperty("single_file_zip", "false").equals("false")) {
				// add stat
				addStat(lastItem, true);

				// In combined mode the archive item is a copy of the last item processed, renamed
				// to the target. Setting exclude_zip_file to true leaves it out of newItems, while
				// the archive is still written.
				if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
					Properties zipitem = (Properties) lastItem.clone();
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("type", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					newItems.add(zipitem);
				}
				
				// finish() writes the zip central directory; an archive closed without it would
				// lack the index that readers need.
				zout.finish();
				zout.flush();
				zout.close();
				zout = null;
				vrl = null;
				cOut.close();
				// delete originals
				deleteOriginals(originals);
			}
		} catch (Exception e) {
			msg(e);
			this.error = e;
			throw e;
		} finally {
			// The output client is logged out on every exit path, success or failure.
			if (cOut != null)
				cOut.logout();
		}
		drainLog();
		return true;
	}

	/**
	 * Follows the same flow as zip, but builds a 7z archive compressed with LZMA2 through
	 * SevenZOutputFile, which writes to a java.io.File. The target and every source must therefore
	 * use the FILE protocol, and a non-local one throws.
	 */
	public boolean zip_7z(String root_dir, Vector zipFiles) throws Exception {
		root_dir = root_dir.replace('\\', '/') + "/";
		if (root_dir.endsWith("//"))
			root_dir = root_dir.substring(0, root_dir.length() - 1);
		GenericClient cOut = null;
		try {
			Start.checkStatus(tracker, this);
			SevenZOutputFile zout = null;
			Vector originals = new Vector();
			VRL vrl = null;
			String outputPath = null;
			for (int i = 0; i < zipFiles.size(); i++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) zipFiles.elementAt(i);
				Properties zipitem = (Properties) item.clone();
				zipitem.put("type", "FILE");
				lastItem = item;
				// setup output
				if (vrl == null) {
					outputPath = replace_vars_path(prefs.getProperty("filePath"), item, info);
					vrl = new VRL(outputPath);
				}
				if (cOut == null) {
					cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
					setClientConfig(prefs, cOut, vrl);
					if (cOut instanceof S3CrushClient)
						cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					else
						cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
				} // end if

				if (zout == null) {
					Properties output = cOut.stat(vrl.getPath());
					if (output != null && !output.getProperty("type").equalsIgnoreCase("FILE"))
						throw new Exception("7Zip output path must contains a filename at the end! Output path : " + outputPath);
					if (!vrl.getProtocol().equalsIgnoreCase("FILE")) {
						throw new Exception("7Zip output path must be a local FILE location! Network protocols are not supported: " + vrl.getProtocol());
					}
					zout = new SevenZOutputFile(new File(vrl.getPath()));
					zout.setContentCompression(SevenZMethod.LZMA2);
				} // end if

				// add source entry
				VRL sourceVrl = new VRL(item.getProperty("url"));
				// Checked per item before anything for it is written; the exception leaves through
				// the method's outer catch.
				if (!sourceVrl.getProtocol().equalsIgnoreCase("FILE")) {
					throw new Exception("7Zip source files must be a local FILE location! Network protocols are not supported: " + sourceVrl.getProtocol());
				}
				try {
					if (sourceVrl.getPath().endsWith("/")) {
						String itemName = sourceVrl.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (!itemName.endsWith("/"))
							itemName = itemName + "/";
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Creating folder:" + itemName);
						// createArchiveEntry reads the local file's attributes, such as its
						// directory flag and time, and attaches the given entry name.
						zout.putArchiveEntry(zout.createArchiveEntry(new File(sourceVrl.getPath()), itemName));
					} else {
						Start.checkStatus(tracker, this);
						String itemName = sourceVrl.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (itemName.indexOf(":") >= 0)
							itemName = itemName.substring(itemName.indexOf(":") + 1).trim();
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);

						msg("Adding file zip entry:" + itemName);
						SevenZArchiveEntry entry = zout.createArchiveEntry(new File(sourceVrl.getPath()), itemName);
						long modified = System.currentTimeMillis();
						if (!item.getProperty("modified", "0").equals("0")) {
							modified = Long.parseLong(item.getProperty("modified", "" + modified));
						}
						try {
							entry.setLastModifiedDate(modified);
						} catch (Exception e) {
							msg(e);
						}
						zout.putArchiveEntry(entry);

						// fill entry
						GenericClient c = Common.getClientReplication(sourceVrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
						InputStream in;
						try {
							Properties tempPrefs = GenericClient.copyConnectionItems(item);
							setClientConfig(prefs, c, sourceVrl);
							c.setupConfig(tempPrefs, item);
							if (c instanceof S3CrushClient)
								c.login(sourceVrl.getUsername(), sourceVrl.getPassword(), Common.all_but_last(sourceVrl.getPath()));
							else
								c.login(sourceVrl.getUsername(), sourceVrl.getPassword(), "ZipTask");

							in = c.download(sourceVrl.getPath(), 0, -1, true);
							byte[] buffer = new byte[65535];
							int bytesRead = 0;
							while (bytesRead >= 0) {
								Start.checkStatus(tracker, this);
								bytesRead = in.read(buffer);
								if (bytesRead > 0) {
									zout.write(buffer, 0, bytesRead);
								}
							}
							in.close();
							if (prefs.getProperty("delete_original", "false").equals("true")) {
								originals.addElement(item); // queue for later deletion.
							}
						} catch (Exception e) {
							Exception wrapped = new Exception("Zip task: error on access file : " + e.toString());
							msg(e);
							throw wrapped;
						} finally {
							c.logout();
						}
					}
					zout.closeArchiveEntry();
				} catch (ZipException e) {
					// only allow duplicate files. other files are thrown.
					if (e.toString().toLowerCase().indexOf("duplicate") < 0) {
						zout.close();
						throw e;
					}
				} catch (Exception e) {
					try {
						zout.close();
					} catch (Exception e2) {
						msg(e2);
					}
					throw e;
				}

				Start.checkStatus(tracker, this);
				drainLog();
				if (prefs.getProperty("single_file_zip", "false").equals("true")) {
					// add stat
					addStat(zipitem, true);
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("zipitem", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					if (prefs.getProperty("exclude_zip_file", "false").equals("false"))
						newItems.add(zipitem);
					// finish up
					zout.finish();
					zout.close();
					zout = null;
					vrl = null;
					cOut.close();
					// delete originals
					deleteOriginals(originals);
				}
			}// end for (files)

			// finish up
			if (prefs.getProperty("single_file_zip", "false").equals("false")) {
				// add stat
				addStat(lastItem, true);

				if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
					Properties zipitem = (Properties) lastItem.clone();
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("type", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					newItems.add(zipitem);
				}
				
				// finish() writes the 7z headers, which sit at the end of the file; the file is
				// not a valid archive before this.
				zout.finish();
				zout.close();
				zout = null;
				vrl = null;
				cOut.close();
				// delete originals
				deleteOriginals(originals);
			}
		} catch (Exception e) {
			msg(e);
			this.error = e;
			throw e;
		} finally {
			if (cOut != null)
				cOut.logout();
		}
		drainLog();
		return true;
	}

	/**
	 * Follows the same flow as zip, but writes a POSIX tar through the client's upload stream,
	 * gzip-compressed when the target ends in .gz. Tar needs each entry's size before its data,
	 * and that size is taken from the item's size key.
	 */
	public boolean zip_tar(String root_dir, Vector zipFiles) throws Exception {
		root_dir = root_dir.replace('\\', '/') + "/";
		if (root_dir.endsWith("//"))
			root_dir = root_dir.substring(0, root_dir.length() - 1);
		GenericClient cOut = null;
		try {
			Start.checkStatus(tracker, this);
			TarArchiveOutputStream tout = null;
			Vector originals = new Vector();
			VRL vrl = null;
			String outputPath = null;
			for (int i = 0; i < zipFiles.size(); i++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) zipFiles.elementAt(i);
				Properties zipitem = (Properties) item.clone();
				zipitem.put("type", "FILE");
				lastItem = item;
				// setup output
				if (vrl == null) {
					outputPath = replace_vars_path(prefs.getProperty("filePath"), item, info);
					vrl = new VRL(outputPath);
				}
				if (cOut == null) {
					cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
					setClientConfig(prefs, cOut, vrl);
					if (cOut instanceof S3CrushClient)
						cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
					else
						cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
				} // end if

				if (tout == null) {
					Properties output = cOut.stat(vrl.getPath());
					if (output != null && !output.getProperty("type").equalsIgnoreCase("FILE"))
						throw new Exception("TAR output path must contains a filename at the end! Output path : " + outputPath);
					OutputStream stream = cOut.upload(vrl.getPath(), 0, true, true);

					// The gzip layer sits between tar and the upload stream, so closing tout also
					// closes the compressor and writes its trailer to the target.
					if (outputPath.toUpperCase().endsWith(".GZ")) {
						stream = (new CompressorStreamFactory()).createCompressorOutputStream("gz", stream);
					}

					tout = new TarArchiveOutputStream(stream);
					// The POSIX modes store names longer than 100 bytes, and sizes beyond the
					// classic header's 8 GiB limit, in PAX headers instead of failing.
					tout.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
					tout.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
				} // end if

				// add source entry
				VRL sourceVrl = new VRL(item.getProperty("url"));
				try {
					if (sourceVrl.getPath().endsWith("/")) {
						String itemName = sourceVrl.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (!itemName.endsWith("/"))
							itemName = itemName + "/";
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);
						msg("Adding tar folder entry:" + itemName);
						tout.putArchiveEntry((new TarArchiveEntry(itemName)));
					} else {
						Start.checkStatus(tracker, this);
						String itemName = sourceVrl.getPath().substring(root_dir.length() - 1).replace('\\', '/');
						if (itemName.indexOf(":") >= 0)
							itemName = itemName.substring(itemName.indexOf(":") + 1).trim();
						if (itemName.startsWith("/"))
							itemName = itemName.substring(1);

						msg("Adding tar file entry:" + itemName);
						TarArchiveEntry tarEntry = new TarArchiveEntry(itemName);
						try {
							// Tar headers record the length up front. The stream refuses to write
							// more bytes than this, and closeArchiveEntry fails if fewer arrived,
							// so a missing or stale size makes the item fail. A non-numeric size
							// is only reported and leaves the size at 0.
							tarEntry.setSize(Long.parseLong(item.getProperty("size", "0")));
						} catch (Exception e) {
							msg(e);
						}
						tout.putArchiveEntry(tarEntry);

						// fill entry
						boolean pooled = false;
						GenericClient c = null;
						Vector pool_src = null;
						String base_url = Common.getBaseUrl(sourceVrl.toString());
						pool_src = (Vector) pools.get(base_url);
						if (pool_src == null) {
							pool_src = new Vector();
							pools.put(base_url, pool_src);
						}
						InputStream in;
						try {
							if (sourceVrl.getProtocol().toUpperCase().equals("FILE") || pool_src.size() == 0) {
								c = Common.getClientReplication(sourceVrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
								Properties tempPrefs = GenericClient.copyConnectionItems(item);
								setClientConfig(prefs, c, sourceVrl);
								c.setupConfig(tempPrefs, item);
								if (c instanceof S3CrushClient)
									c.login(sourceVrl.getUsername(), sourceVrl.getPassword(), Common.all_but_last(sourceVrl.getPath()));
								else
									c.login(sourceVrl.getUsername(), sourceVrl.getPassword(), "ZipTask");
								if (!sourceVrl.getProtocol().toUpperCase().equals("FILE")) {
									pooled = true;
									pool_src.add(c);
								}
							} else {
								c = (GenericClient) pool_src.get(0);
								pooled = true;
							}

							in = c.download(sourceVrl.getPath(), 0, -1, true);
							byte[] buffer = new byte[65535];
							int bytesRead = 0;
							while (bytesRead >= 0) {
								Start.checkStatus(tracker, this);
								bytesRead = in.read(buffer);
								if (bytesRead > 0) {
									tout.write(buffer, 0, bytesRead);
								}
							}
							in.close();
							if (prefs.getProperty("delete_original", "false").equals("true")) {
								originals.addElement(item); // queue for later deletion.
							}
						} catch (Exception e) {
							Exception wrapped = new Exception("Zip task: error on access file : " + e.toString());
							msg(e);
							throw wrapped;
						} finally {
							if (!pooled)
								if (c != null)
									c.logout();
						}
					}
					tout.closeArchiveEntry();
				} catch (Exception e) {
					// Tar has no allowance for duplicates: any failure closes tout and is
					// rethrown.
					try {
						tout.close();
					} catch (Exception e2) {
						msg(e2);
					}
					throw e;
				}

				Start.checkStatus(tracker, this);
				drainLog();
				if (prefs.getProperty("single_file_zip", "false").equals("true")) {
					// add stat
					addStat(zipitem, true);
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("zipitem", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					if (prefs.getProperty("exclude_zip_file", "false").equals("false"))
						newItems.add(zipitem);
					// finish up
					tout.finish();
					tout.flush();
					tout.close();
					tout = null;
					vrl = null;
					cOut.close();
					// delete originals
					deleteOriginals(originals);
				}
			}// end for (files)

			// finish up
			if (prefs.getProperty("single_file_zip", "false").equals("false")) {
				// add stat
				addStat(lastItem, true);
				if (prefs.getProperty("exclude_zip_file", "false").equals("false")) {
					Properties zipitem = (Properties) lastItem.clone();
					zipitem.put("name", Common.last(outputPath));
					zipitem.put("the_file_name", Common.last(outputPath));
					zipitem.put("the_file_path", outputPath);
					zipitem.put("url", new VRL(outputPath).toString());
					zipitem.put("type", "FILE");
					copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass", ""));
					newItems.add(zipitem);
				}
				
				// finish() writes the tar end-of-archive blocks before close() shuts the gzip and
				// upload layers below it.
				tout.finish();
				tout.flush();
				tout.close();
				tout = null;
				vrl = null;
				cOut.close();
				// delete originals
				deleteOriginals(originals);
			}
		} catch (Exception e) {
			msg(e);
			this.error = e;
			throw e;
		} finally {
			if (cOut != null)
				cOut.logout();
		}
		drainLog();
		return true;
	}

	/**
	 * Deletes each queued source through a client for its base URL, taking element 0 from pools
	 * when one exists and opening a new client otherwise. The queue is emptied from the front, so
	 * on the first failure the remaining items stay queued and a wrapped exception is thrown.
	 */
	private void deleteOriginals(Vector originals) throws Exception {
		while (originals.size() > 0) {
			Properties item = (Properties) originals.remove(0);
			VRL vrl2 = new VRL(item.getProperty("url"));
			boolean pooled = false;
			GenericClient c = null;
			// pools may be null here; that case, like an empty pool or a FILE URL, falls back to a
			// new client, which is logged out afterwards.
			Vector pool_src = pools == null ? null : (Vector) pools.get(Common.getBaseUrl(vrl2.toString()));
			try {
				if (vrl2.getProtocol().toUpperCase().equals("FILE") || pool_src == null || pool_src.size() == 0) {
					c = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
					Properties tempPrefs = GenericClient.copyConnectionItems(item);
					setClientConfig(prefs, c, vrl2);
					c.setupConfig(tempPrefs, item);
					if (c instanceof S3CrushClient)
						c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
				} else {
					c = (GenericClient) pool_src.get(0);
					pooled = true;
				}
				msg("Deleting original:" + vrl2.safe());
				c.delete(vrl2.getPath());
			} catch (Exception e) {
				msg(e);
				throw new Exception("Zip task: error deleting original : " + e.toString());
			} finally {
				if (!pooled)
					if (c != null)
						c.logout();
			}
		}
	}

}
