// Stand-in for the host's GenericClient: the base of every protocol client (config, login, transfer wrappers).
package com.crushftp.client;

import java.io.*;
import java.security.MessageDigest;
import java.util.*;

public class GenericClient {
	public Properties job_info = null;
	protected Properties config = new Properties();
	protected String header = "";
	protected Vector log = null;
	protected String url = null;
	protected String lastMd5 = "";
	// item keys that describe the file, not the connection
	static final String[] itemKeys = { "url", "name", "path", "size", "modified", "type", "root_dir", "the_file_name", "the_file_path", "the_file_size", "the_file_type" };

	public GenericClient(String header, Vector log) {
		this.header = header == null ? "" : header;
		this.log = log;
	}

	// the connection settings an item carries: its String values except the keys describing the file
	public static Properties copyConnectionItems(Properties item) throws Exception {
		Properties p = new Properties();
		if (item == null)
			return p;
		for (Object k : item.keySet())
			if (item.get(k) instanceof String && !Arrays.asList(itemKeys).contains(k))
				p.put(k, item.get(k));
		return p;
	}

	public void log(String s) {
		if (log != null)
			log.addElement(header + ":" + s);
	}

	public void login(String username, String password, String path) throws Exception {
		config.put("username", username == null ? "" : username);
		config.put("password", password == null ? "" : password);
		login2(username, password, null);
		log("Logged in as " + username);
	}

	public String login2(String username, String password, String clientid) throws Exception {
		return "";
	}

	public void logout() throws Exception {
		close();
	}

	public void close() throws Exception {
		config.put("connected", "false");
	}

	public Properties stat(String path) throws Exception {
		throw new Exception(getClass().getName() + ": stat is not supported");
	}

	public Vector list(String path, Vector v) throws Exception {
		throw new Exception(getClass().getName() + ": list is not supported");
	}

	public boolean delete(String path) throws Exception {
		throw new Exception(getClass().getName() + ": delete is not supported");
	}

	public boolean makedir(String path) throws Exception {
		throw new Exception(getClass().getName() + ": makedir is not supported");
	}

	public boolean makedirs(String path) throws Exception {
		throw new Exception(getClass().getName() + ": makedirs is not supported");
	}

	public boolean rename(String rnfr, String rnto) throws Exception {
		throw new Exception(getClass().getName() + ": rename is not supported");
	}

	// overwrite: an existing file at rnto is deleted first
	public boolean rename(String rnfr, String rnto, boolean overwrite) throws Exception {
		if (overwrite) {
			Properties p = stat(rnto);
			if (p != null && p.getProperty("type", "FILE").equalsIgnoreCase("FILE"))
				delete(rnto);
		}
		return rename(rnfr, rnto);
	}

	public boolean mdtm(String path, long modified) throws Exception {
		throw new Exception(getClass().getName() + ": mdtm is not supported");
	}

	public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
		log("Download:" + path);
		return download3(path, startPos, endPos, binary);
	}

	// the md5 of what is written is kept for getLastMd5
	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		log("Upload:" + path);
		OutputStream out = upload3(path, startPos, truncate, binary);
		if (out == null)
			return null;
		MessageDigest md = MessageDigest.getInstance("MD5");
		lastMd5 = "";
		return new FilterOutputStream(out) {
			boolean closed = false;

			public void write(byte[] b, int off, int len) throws IOException {
				md.update(b, off, len);
				out.write(b, off, len);
			}

			public void write(int b) throws IOException {
				md.update((byte) b);
				out.write(b);
			}

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				super.close();
				lastMd5 = String.format("%032x", new java.math.BigInteger(1, md.digest()));
			}
		};
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		throw new Exception(getClass().getName() + ": download is not supported");
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		throw new Exception(getClass().getName() + ": upload is not supported");
	}

	public String getConfig(String key, String def) throws Exception {
		return config.getProperty(key, def);
	}

	public Properties getConfig() {
		return config;
	}

	public void setConfig(String key, String value) throws Exception {
		if (value == null)
			config.remove(key);
		else
			config.put(key, value);
	}

	public void setupConfig(Properties prefs, Properties item) throws Exception {
		if (prefs != null)
			config.putAll(prefs);
	}

	public String getLastMd5() throws Exception {
		return lastMd5;
	}

	// 0 when the item is missing
	public long getLength(String path) throws Exception {
		Properties p = stat(path);
		return p == null ? 0 : Long.parseLong(p.getProperty("size", "0"));
	}

	public long getLastModified(String path) throws Exception {
		Properties p = stat(path);
		return p == null ? 0 : Long.parseLong(p.getProperty("modified", "0"));
	}

	// no server here to send a command to: the command is only logged
	public void doCommand(String command) throws Exception {
		log("Command:" + command);
	}
}
