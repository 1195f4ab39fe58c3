// Stand-in for the host's client of file:// urls: list, stat, transfers, rename, delete and folders on local disk.
package com.crushftp.client;

import java.io.*;
import java.nio.file.*;
import java.util.*;

public class FileClient extends GenericClient {
	public FileClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "file");
	}

	// one entry: url, name, path, root_dir, type (DIR/FILE), size, modified; folders end their url and path in '/'
	Properties item(File f) throws Exception {
		Properties p = new Properties();
		String path = f.getAbsolutePath().replace('\\', '/');
		if (!path.startsWith("/"))
			path = "/" + path;
		boolean dir = f.isDirectory();
		if (dir && !path.endsWith("/"))
			path += "/";
		p.put("url", "file://" + Common.url_encode(path));
		p.put("name", f.getName());
		p.put("path", path);
		p.put("root_dir", Common.all_but_last(path.substring(0, path.length() - (dir ? 1 : 0))));
		p.put("type", dir ? "DIR" : "FILE");
		p.put("size", "" + (dir ? 0 : f.length()));
		p.put("modified", "" + f.lastModified());
		return p;
	}

	public Vector list(String path, Vector v) throws Exception {
		File f = new File_U(path);
		if (!f.exists())
			throw new FileNotFoundException("No such folder:" + path);
		File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
		if (files == null)
			throw new IOException("Can't list:" + path);
		Arrays.sort(files);
		for (File c : files)
			v.addElement(item(c));
		return v;
	}

	public Properties stat(String path) throws Exception {
		File f = new File_U(path);
		return f.exists() ? item(f) : null;
	}

	// folders are deleted with their contents
	public boolean delete(String path) throws Exception {
		File f = new File_U(path);
		File[] files = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
		for (int x = 0; files != null && x < files.length; x++)
			delete(files[x].getPath());
		return f.delete() || !f.exists();
	}

	public boolean makedir(String path) throws Exception {
		File f = new File_U(path);
		if (!f.mkdir() && !f.isDirectory())
			throw new IOException("Could not make folder:" + path);
		return true;
	}

	public boolean makedirs(String path) throws Exception {
		File f = new File_U(path);
		if (!f.mkdirs() && !f.isDirectory())
			throw new IOException("Could not make folders:" + path);
		return true;
	}

	// false when the target exists or the move fails (a missing folder, say)
	public boolean rename(String rnfr, String rnto) throws Exception {
		File f1 = new File_U(rnfr), f2 = new File_U(rnto);
		if (!f1.exists() || f2.exists())
			return false;
		if (f1.renameTo(f2))
			return true;
		try {
			Files.move(f1.toPath(), f2.toPath());
			return true;
		} catch (IOException e) {
			log("Rename failed: " + e);
			return false;
		}
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return new File_U(path).setLastModified(modified);
	}

	// bytes from startPos up to endPos (exclusive); endPos < 0 reads to the end
	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		InputStream in = new BufferedInputStream(new FileInputStream(new File_U(path)));
		if (startPos > 0)
			in.skipNBytes(startPos);
		if (endPos < 0)
			return in;
		long[] left = { endPos - Math.max(startPos, 0) };
		return new FilterInputStream(in) {
			public int read() throws IOException {
				if (left[0] <= 0)
					return -1;
				left[0]--;
				return super.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (left[0] <= 0)
					return -1;
				int n = super.read(b, off, (int) Math.min(len, left[0]));
				if (n > 0)
					left[0] -= n;
				return n;
			}
		};
	}

	// writes from startPos; truncate cuts the file there first; missing parent folders are made
	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		File f = new File_U(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		if (startPos < 0)
			startPos = raf.length();
		if (truncate)
			raf.setLength(startPos);
		raf.seek(startPos);
		return new BufferedOutputStream(new FileOutputStream(raf.getFD()) {
			public void close() throws IOException {
				raf.close();
			}
		}, 65536);
	}
}
