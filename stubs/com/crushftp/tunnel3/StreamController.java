// Stand-in for the host's tunnel (version 3): not joined yet.
package com.crushftp.tunnel3;

import java.util.Properties;

public class StreamController {
	public StreamController(String url, String username, String password, Object o) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean isActive() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void startStopTunnel(boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setTunnel(Properties tunnel) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setAuth(String auth) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void startThreads() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
