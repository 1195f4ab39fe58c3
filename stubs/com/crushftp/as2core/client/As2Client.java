// Stand-in for the host's AS2 client: not joined yet.
package com.crushftp.as2core.client;

import java.net.URI;
import com.crushftp.as2core.http.SocketSupplier;
import com.crushftp.as2core.outbound.PackagedMessage;

public class As2Client {
	public As2Client(SocketSupplier supplier, ClientOptions options) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public SendResult send(PackagedMessage pm, URI url, MdnTrust trust) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
