// Stand-in for the host's tunnel (version 3): runs the same plain TCP forward as the Tunnel2 stand-in.
package com.crushftp.tunnel3;

import com.crushftp.tunnel2.Tunnel2;

import java.util.Properties;

public class StreamController {
	Tunnel2 t;

	public StreamController(String url, String username, String password, Object o) throws Exception {
		t = new Tunnel2(url, username, password, false);
	}

	public boolean isActive() {
		return t.isActive();
	}

	public void startStopTunnel(boolean b) throws Exception {
		if (b)
			t.startThreads();
		else
			t.stopThisTunnel();
	}

	public void setTunnel(Properties tunnel) throws Exception {
		t.setTunnel(tunnel);
	}

	public void setAuth(String auth) throws Exception {
		t.setAuth(auth);
	}

	public void startThreads() throws Exception {
		t.startThreads();
	}

	// the status lines the host's view shows
	public String toString() {
		return "Tunnel3 active<br>Out=" + t.getSends() + "<br>In=" + t.getGets();
	}
}
