// Stand-in for the host's raw AS2 MDN: not joined yet.
package com.crushftp.as2core.client;

public class RawMdn {
	public byte[] body() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String contentType() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
