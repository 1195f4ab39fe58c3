// Stand-in for the host's DMZ socket source: no DMZ server is part of this project, so none is connected here.
package com.crushftp.client;

import java.net.Socket;

public class DMZSocket {
	public static Socket getDmzHostPortSock(String use_dmz) throws Exception {
		throw new Exception("No DMZ server is connected here: " + use_dmz);
	}
}
