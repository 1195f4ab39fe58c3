// Stand-in for the host's HTTP connection: not joined yet.
package com.crushftp.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

public class URLConnection {
	public static URLConnection openConnection(VRL vrl, Properties config) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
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
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setRequestProperty(String key, String value) {
		throw new UnsupportedOperationException("not joined yet");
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

	public InputStream getInputStream() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Properties getRequestProps() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public int getResponseCode() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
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
