// Stand-in for the host's tunnel (version 2): not joined yet.
package com.crushftp.tunnel2;

import java.util.Properties;

public class Tunnel2 {
	public Tunnel2(String url, String username, String password, boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean isActive() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setActive(boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void stopThisTunnel() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setAuth(String auth) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Properties getTunnelItem(String name) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setTunnel(Properties tunnel) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void startThreads() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Object getSends() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Object getGets() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
