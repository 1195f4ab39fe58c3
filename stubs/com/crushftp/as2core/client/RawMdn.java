// Stand-in for the host's raw AS2 MDN: its Content-Type and the MDN as a Content-Type line, a blank line and the body.
package com.crushftp.as2core.client;

public class RawMdn {
	final String contentType;
	final byte[] body;

	public RawMdn(String contentType, byte[] body) {
		this.contentType = contentType;
		this.body = body;
	}

	public byte[] body() throws Exception {
		return body;
	}

	public String contentType() throws Exception {
		return contentType;
	}
}
