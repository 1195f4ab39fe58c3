// Stand-in for the host's HTTP connection: over java.net.HttpURLConnection (only what MicrosoftMails calls is joined yet).
package com.crushftp.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

public class URLConnection {
	java.net.HttpURLConnection urlc;

	// Graph's address is replaced by the host setting ms_graph_url (the local Graph stand-in sets it)
	public static URLConnection openConnection(VRL vrl, Properties config) throws Exception {
		String url = vrl.toString(), graph = "https://graph.microsoft.com/";
		if (url.startsWith(graph) && Common.System2.getProperty("ms_graph_url") != null)
			url = Common.System2.getProperty("ms_graph_url") + url.substring(graph.length());
		URLConnection c = new URLConnection();
		c.urlc = (java.net.HttpURLConnection) new URL(url).openConnection();
		return c;
	}

	public static String consumeResponse(InputStream in) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setAllowPool(boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setReadTimeout(int ms) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setDoOutput(boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setDoInput(boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setUseCaches(boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setRequestMethod(String method) throws Exception {
		urlc.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) {
		urlc.setRequestProperty(key, value);
	}

	public void setLength(long len) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getContentType() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public OutputStream getOutputStream() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	// an error reply's body too
	public InputStream getInputStream() throws Exception {
		return urlc.getResponseCode() >= 400 ? urlc.getErrorStream() : urlc.getInputStream();
	}

	public Properties getRequestProps() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public int getResponseCode() throws Exception {
		return urlc.getResponseCode();
	}

	public String getResponseMessage() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getHeaderField(String key) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void disconnect() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public URL getURL() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
