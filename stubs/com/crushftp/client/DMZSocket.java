// Stand-in for the host's DMZ socket source: not joined yet.
package com.crushftp.client;

import java.net.Socket;

public class DMZSocket {
	public static Socket getDmzHostPortSock(String use_dmz) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
