// Stand-in for the host's VRL: parses proto://user:pass@host:port/path?k=v urls (and file://path) for the tasks.
package com.crushftp.client;

import java.util.Properties;

public class VRL {
	String url, protocol = "", userInfo = null, host = "", path = "/", query = null;
	int port = -1;

	public VRL(String url) {
		this.url = url;
		String s = url;
		int i = s.indexOf("://");
		if (i < 0) { // a bare local path
			path = s;
			protocol = "file";
			return;
		}
		protocol = s.substring(0, i);
		s = s.substring(i + 3);
		if (protocol.equalsIgnoreCase("file")) { // file://tmp/x and file:///tmp/x both name /tmp/x
			path = s.startsWith("/") ? s : "/" + s;
			return;
		}
		int slash = s.indexOf('/');
		String auth = slash < 0 ? s : s.substring(0, slash);
		s = slash < 0 ? "/" : s.substring(slash);
		int q = s.indexOf('?');
		if (q >= 0) {
			query = s.substring(q + 1);
			s = s.substring(0, q);
		}
		path = s;
		int at = auth.lastIndexOf('@');
		if (at >= 0) {
			userInfo = auth.substring(0, at);
			auth = auth.substring(at + 1);
		}
		int colon = auth.lastIndexOf(':');
		if (colon >= 0 && auth.indexOf(']') < colon) {
			try {
				port = Integer.parseInt(auth.substring(colon + 1));
			} catch (NumberFormatException e) {
			}
			auth = auth.substring(0, colon);
		}
		host = auth;
		if (port < 0) // the sockets opened from a VRL here are http(s)
			port = protocol.equalsIgnoreCase("https") ? 443 : protocol.equalsIgnoreCase("http") ? 80 : -1;
	}

	public String toString() {
		return url;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUserInfo() throws Exception {
		return userInfo;
	}

	public String getUsername() throws Exception {
		if (userInfo == null)
			return "";
		int i = userInfo.indexOf(':');
		return vrlDecode(i < 0 ? userInfo : userInfo.substring(0, i));
	}

	public String getPassword() throws Exception {
		if (userInfo == null || userInfo.indexOf(':') < 0)
			return "";
		return vrlDecode(userInfo.substring(userInfo.indexOf(':') + 1));
	}

	public String getHost() throws Exception {
		return host;
	}

	public int getPort() throws Exception {
		return port;
	}

	// the decoded path; for file:// the local path with its leading '/'
	public String getPath() {
		try {
			return vrlDecode(path);
		} catch (Exception e) {
			return path;
		}
	}

	public String getName() throws Exception {
		return Common.last(getPath());
	}

	// the ?k=v options of the url, or an empty Properties
	public Properties getConfig() throws Exception {
		Properties p = new Properties();
		if (query != null)
			for (String kv : query.split("&"))
				if (!kv.equals(""))
					p.put(vrlDecode(kv.indexOf('=') < 0 ? kv : kv.substring(0, kv.indexOf('='))), kv.indexOf('=') < 0 ? "" : vrlDecode(kv.substring(kv.indexOf('=') + 1)));
		return p;
	}

	// the url with its password masked
	public String safe() throws Exception {
		if (userInfo == null || userInfo.indexOf(':') < 0)
			return url;
		int i = url.indexOf("://") + 3;
		return url.substring(0, i) + userInfo.substring(0, userInfo.indexOf(':')) + ":********@" + url.substring(i + userInfo.length() + 1);
	}

	public static String safe(Properties item) throws Exception {
		return item == null || item.getProperty("url") == null ? "" + item : new VRL(item.getProperty("url")).safe();
	}

	public static String vrlDecode(String s) throws Exception {
		return Common.url_decode(s);
	}
}
