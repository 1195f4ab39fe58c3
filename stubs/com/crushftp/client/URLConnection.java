// Stand-in for the host's HTTP connection: hands on to java.net.HttpURLConnection, headers kept until the request goes out.
package com.crushftp.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class URLConnection {
	HttpURLConnection c;
	Properties req = new Properties();
	// the form Content-Type is sent unless it is removed with setRequestProperty("Content-Type", null)
	String defaultType = "application/x-www-form-urlencoded";
	boolean sent = false, pool = true;
	long length = -1;

	// Graph's address is replaced by the host setting ms_graph_url (the local Graph stand-in sets it)
	public static URLConnection openConnection(VRL vrl, Properties config) throws Exception {
		String url = vrl.toString(), graph = "https://graph.microsoft.com/";
		if (url.startsWith(graph) && Common.System2.getProperty("ms_graph_url") != null)
			url = Common.System2.getProperty("ms_graph_url") + url.substring(graph.length());
		URLConnection u = new URLConnection();
		u.c = (HttpURLConnection) new URL(url).openConnection();
		return u;
	}

	public static String consumeResponse(InputStream in) throws Exception {
		return Common.consumeResponse(in);
	}

	// without the pool, disconnect closes the socket instead of leaving it for the next request
	public void setAllowPool(boolean b) throws Exception {
		pool = b;
	}

	public void setReadTimeout(int ms) throws Exception {
		c.setReadTimeout(ms);
	}

	public void setDoOutput(boolean b) throws Exception {
		c.setDoOutput(b);
	}

	public void setDoInput(boolean b) throws Exception {
		c.setDoInput(b);
	}

	public void setUseCaches(boolean b) throws Exception {
		c.setUseCaches(b);
	}

	public void setRequestMethod(String method) throws Exception {
		c.setRequestMethod(method);
	}

	// read by the AWSSignature stand-in, which signs the method
	public String getRequestMethod() {
		return c.getRequestMethod();
	}

	public void setRequestProperty(String key, String value) {
		if (value != null)
			req.put(key, value);
		else {
			req.remove(key);
			if (key.equalsIgnoreCase("Content-Type"))
				defaultType = null;
		}
	}

	// the length goes with a body that is written (getOutputStream)
	public void setLength(long len) throws Exception {
		length = len;
	}

	public String getContentType() throws Exception {
		return req.getProperty("Content-Type", defaultType == null ? "" : defaultType);
	}

	// the headers go out once, with the first call that starts the request
	URLConnection send() {
		if (!sent) {
			sent = true;
			if (defaultType != null && !req.containsKey("Content-Type") && c.getDoOutput())
				c.setRequestProperty("Content-Type", defaultType);
			Enumeration keys = req.keys();
			while (keys.hasMoreElements()) {
				String key = "" + keys.nextElement();
				c.setRequestProperty(key, req.getProperty(key));
			}
		}
		return this;
	}

	public OutputStream getOutputStream() throws Exception {
		if (length >= 0)
			c.setFixedLengthStreamingMode(length);
		return send().c.getOutputStream();
	}

	// an error status gives its error body instead of an exception
	public InputStream getInputStream() throws Exception {
		if (getResponseCode() < 400)
			return c.getInputStream();
		InputStream in = c.getErrorStream();
		return in == null ? new ByteArrayInputStream(new byte[0]) : in;
	}

	public Properties getRequestProps() throws Exception {
		return req;
	}

	public int getResponseCode() throws Exception {
		return send().c.getResponseCode();
	}

	public String getResponseMessage() throws Exception {
		return send().c.getResponseMessage();
	}

	public String getHeaderField(String key) throws Exception {
		return send().c.getHeaderField(key);
	}

	public void disconnect() throws Exception {
		if (!pool)
			c.disconnect();
	}

	public URL getURL() throws Exception {
		return c.getURL();
	}
}
