// Stand-in for the host's AS2 socket source.
package com.crushftp.as2core.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;

public interface SocketSupplier {
	Socket connect(URI url, InetAddress address, int timeout) throws IOException;
}
