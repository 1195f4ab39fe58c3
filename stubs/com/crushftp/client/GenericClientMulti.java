// Stand-in for the host's multi-target client: not joined yet.
package com.crushftp.client;

import java.util.Vector;

public class GenericClientMulti extends GenericClient {
	private GenericClientMulti(String header, Vector log) {
		super(header, log);
		throw new UnsupportedOperationException("not joined yet");
	}
}
