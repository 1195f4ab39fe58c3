// Stand-in for the host's tunnel (version 2): forwards a loopback port to the tunnel's target over plain TCP; the server's tunnels are read from tunnels.XML in the url's folder.
package com.crushftp.tunnel2;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class Tunnel2 {
	String url, auth = "";
	Properties tunnel = null;
	ServerSocket ss = null;
	boolean active = false;
	long sends = 0, gets = 0;
	Vector socks = new Vector();

	public Tunnel2(String url, String username, String password, boolean b) throws Exception {
		this.url = url;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean b) throws Exception {
		active = b;
	}

	public void stopThisTunnel() throws Exception {
		active = false;
		ss.close();
		for (int x = 0; x < socks.size(); x++)
			((Socket) socks.elementAt(x)).close();
	}

	public void setAuth(String auth) throws Exception {
		this.auth = auth;
	}

	// tunnels.XML: a vector of tunnels, each with name, localPort, destIp, destPort and tunnel_version
	public Properties getTunnelItem(String name) throws Exception {
		Vector v = (Vector) Common.readXMLObject(new File_S(new VRL(url).getPath() + "tunnels.XML"));
		for (int x = 0; v != null && x < v.size(); x++)
			if (((Properties) v.elementAt(x)).getProperty("name", "").equals(name))
				return (Properties) v.elementAt(x);
		return null;
	}

	public void setTunnel(Properties tunnel) throws Exception {
		this.tunnel = tunnel;
	}

	// each connection to the local port gets its own connection to the target, copied both ways
	public void startThreads() throws Exception {
		ss = new ServerSocket(Integer.parseInt(tunnel.getProperty("localPort")), 50, InetAddress.getLoopbackAddress());
		active = true;
		Worker.startWorker(() -> {
			try {
				while (true) {
					Socket in = ss.accept();
					Socket out = new Socket(tunnel.getProperty("destIp", "127.0.0.1"), Integer.parseInt(tunnel.getProperty("destPort")));
					pipe(in, out, true);
					pipe(out, in, false);
				}
			} catch (Exception e) {
			}
		}, "Tunnel " + tunnel.getProperty("name"));
	}

	void pipe(Socket from, Socket to, boolean send) throws Exception {
		socks.addElement(from);
		Worker.startWorker(() -> {
			byte[] b = new byte[32768];
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				for (int n = in.read(b); n >= 0; n = in.read(b)) {
					out.write(b, 0, n);
					if (send)
						sends += n;
					else
						gets += n;
				}
				// the half-close is passed on; both sockets close once both directions have ended
				synchronized (socks) {
					to.shutdownOutput();
					if (from.isOutputShutdown()) {
						from.close();
						to.close();
					}
				}
			} catch (Exception e) {
			}
		});
	}

	public Object getSends() {
		return "" + sends;
	}

	public Object getGets() {
		return "" + gets;
	}
}
