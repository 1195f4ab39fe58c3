/*
 * Compresses each selected file into a single-entry archive or compressed stream at the path given
 * by filePath. run filters items by sourceFilter, then calls compress for each match. compress
 * opens the output connection and builds a TAR, 7Z or Commons Compress stream, chosen by
 * compression_type or by the output extension. It copies the source into that stream and closes it
 * through finish. When delete_original is true, the source is removed and the item is rewritten to
 * point at the archive; otherwise the item keeps its source fields.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class CompressTask extends Task {

	public CompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs synchronously on the calling thread; the returned Task is always null.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			Vector foundFiles = new Vector();

			int processed = 0;

			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");

				// Matching is against the decoded url; with process_first true, only the first
				// match is compressed and the rest pass through.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)
						&& (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					Start.checkStatus(tracker, this);
					foundFiles.addElement(item);
					processed++;
				} else {
					newItems.addElement(item);
				}
			}

			for (int x = 0; x < foundFiles.size(); x++) {
				Properties compressitem = (Properties) foundFiles.elementAt(x);
				lastItem = compressitem;
				Start.checkStatus(tracker, this);
				// The output path is resolved per item, so variables in filePath can give each
				// file its own archive.
				String filePath = replace_vars_path(prefs.getProperty("filePath"), compressitem, info);
				compress(compressitem, filePath, prefs.getProperty("compression_type"));

				// Only when the source is deleted does the item switch to the archive's name, path
				// and url; otherwise newItems carries the original file.
				if(prefs.getProperty("delete_original", "false").equals("true")) {
					compressitem.put("name", Common.last(filePath));
					compressitem.put("the_file_name", Common.last(filePath));
					compressitem.put("the_file_path", filePath);
					compressitem.put("url", new VRL(filePath).toString());
				}

				addStat(compressitem, true);
				Start.checkStatus(tracker, this);
				newItems.add(compressitem);
				log(true, "true", foundFiles);
			}
		} catch (Exception e) {
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if(this.newItems.indexOf(lastItem) < 0)
				this.newItems.addElement(lastItem);
		}
	}

	/**
	 * Writes one item into a new archive at outputPath and returns true; any exception propagates
	 * to run.
	 */
	public boolean compress(Properties item, String outputPath, String mode) throws Exception {
		VRL vrl = new VRL(outputPath);
		// A blank mode is inferred from the extension: backup.tbz gives BZ2, and notes.txt falls
		// back to GZ.
		if(mode == null || mode.trim().equals("")) {
			mode = getCompressionType(outputPath);
			msg("No compression type set, using "+ mode + " for "+ vrl.safe());
		}
		// Unix compress is detected but refused before any connection opens.
		if(mode.equals("Z"))
			throw new Exception("Compressing to .Z (Unix compress) is not supported, choose GZ, BZ2, XZ, LZMA, TAR or 7Z.");

		// The output client logs in before the source client, using the same S3 rule for the third
		// login argument.
		GenericClient cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
		setClientConfig(prefs, cOut, vrl);
		if(cOut instanceof S3CrushClient)
			cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
		else
			cOut.login(vrl.getUsername(), vrl.getPassword(), "CompressTask");
		try {
		Start.checkStatus(tracker, this);
		
		OutputStream compress_out = null;
		SevenZOutputFile sevenZOutput = null;
		if(mode.equals("TAR")) {
			// The tar header carries the entry size, so it is set before any data. It comes from
			// the item's size, or 0 when absent.
			TarArchiveOutputStream tout = new TarArchiveOutputStream(cOut.upload(vrl.getPath(), 0, true, true));
			// Add appropriate modes for long files and bigger archives...
			tout.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tout.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			compress_out = tout;
			TarArchiveEntry entry = new TarArchiveEntry(item.getProperty("name"));
			// Trim the milliseconds from the modification time...
			entry.setModTime(new Date(System.currentTimeMillis() / 1000 * 1000));
			entry.setSize(Long.parseLong(item.getProperty("size", "0")));
			tout.putArchiveEntry(entry);
		} else if(mode.equals("7Z")) {
			// SevenZOutputFile writes to a local file it can seek in, so non-FILE outputs are
			// rejected.
			if(vrl.getProtocol().equalsIgnoreCase("FILE") == false)
				throw new Exception("7Z only supported on local filesystem...FILE:// locations.");
			sevenZOutput = new SevenZOutputFile(new File_U(vrl.getPath()));
			SevenZArchiveEntry sevenZentry = new SevenZArchiveEntry();
			sevenZentry.setName(item.getProperty("name"));
			sevenZentry.setSize(Long.parseLong(item.getProperty("size", "0")));
			// modified is read as epoch milliseconds; when it is absent, the date is the epoch
			// itself.
			sevenZentry.setLastModifiedDate(new Date(Long.parseLong(item.getProperty("modified", "0"))));
			sevenZOutput.putArchiveEntry(sevenZentry);
		} else {
			// Maps the upper-case mode names to CompressorStreamFactory names; any other value is
			// passed to the factory unchanged.
			if(mode.equals("BZ2"))
				mode = "bzip2";
			else if(mode.equals("GZ"))
				mode = "gz";
			else if(mode.equals("LZMA"))
				mode = "lzma";
			else if(mode.equals("PACK200"))
				mode = "pack200";
			else if(mode.equals("XZ"))
				mode = "xz";
		
			compress_out = new CompressorStreamFactory().createCompressorOutputStream(mode, cOut.upload(vrl.getPath(), 0, true, true));
		}
		// Records whether finish ran on the normal path, so the finally below closes the output
		// only after an earlier failure.
		boolean close_attempted = false;
			Start.checkStatus(tracker, this);
			lastItem = item;
			VRL vrl2 = new VRL(item.getProperty("url"));
			try {
				Start.checkStatus(tracker, this);
				msg("Compressing file entry:" + vrl.safe());
				GenericClient c = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
				try {
					Properties tempPrefs = GenericClient.copyConnectionItems(item);
					setClientConfig(prefs, c, vrl2);
					c.setupConfig(tempPrefs, item);
					if(c instanceof S3CrushClient)
						c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						c.login(vrl2.getUsername(), vrl2.getPassword(), "CompressTask");
					InputStream in = c.download(vrl2.getPath(), 0, -1, true);
					try {
					// Reads until -1, writing each chunk to whichever output was opened; a
					// zero-byte read simply loops again.
					byte b[] = new byte[65535];
					int bytesRead = 0;
					while (bytesRead >= 0) {
						Start.checkStatus(tracker, this);
						bytesRead = in.read(b);
						if (bytesRead > 0) {
							if(compress_out != null)
								compress_out.write(b, 0, bytesRead);
							else if(sevenZOutput != null)
								sevenZOutput.write(b, 0, bytesRead);
						}
					}
					} finally {
					in.close();
					}
					// Set before finish, so if finish itself throws, the finally does not call it
					// a second time.
					close_attempted = true;
					finish(compress_out, sevenZOutput);
					// The source is deleted only after the archive has been finished.
					if (prefs.getProperty("delete_original", "false").equals("true"))
						c.delete(vrl2.getPath());
				} finally {
					c.logout();
				}
			} finally {
				if(!close_attempted) {
					// In case we had an exception halfway through the copy...
					try {
						// Errors here are only logged, so the exception that interrupted the copy
						// keeps propagating.
						finish(compress_out, sevenZOutput);
					} catch (Exception e) {
						msg(e);
					}
				}
			}
			Start.checkStatus(tracker, this);
			drainLog();
		} finally {
			cOut.logout();
		}

		drainLog();
		return true;
	}

	/**
	 * For TAR, the open entry is closed before the stream so its padding is written before the
	 * archive ends. A 7Z entry is likewise closed before its file.
	 */
	static void finish(OutputStream compress_out, SevenZOutputFile sevenZOutput) throws IOException {
		if(compress_out != null) {
			compress_out.flush();
			if(compress_out instanceof TarArchiveOutputStream)
				((TarArchiveOutputStream)compress_out).closeArchiveEntry();
			compress_out.close();
		} else if(sevenZOutput != null) {
			sevenZOutput.closeArchiveEntry();
			sevenZOutput.close();
		}
	}

	/**
	 * Suffixes are matched case-insensitively; any unmatched extension, or none, gives GZ.
	 */
	static String getCompressionType(String outputPath) {
		String path = outputPath.toUpperCase();
		if(path.endsWith(".7Z"))
			return "7Z";
		else if(path.endsWith(".TAR"))
			return "TAR";
		else if(path.endsWith(".BZ2") || path.endsWith(".TBZ2") || path.endsWith(".TBZ"))
			return "BZ2";
		else if(path.endsWith(".XZ") || path.endsWith(".TXZ"))
			return "XZ";
		else if(path.endsWith(".LZMA"))
			return "LZMA";
		else if(path.endsWith(".Z"))
			return "Z";
		else
			return "GZ";
	}
}
