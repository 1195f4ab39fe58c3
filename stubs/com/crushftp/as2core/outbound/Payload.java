// Stand-in for the host's AS2 payload: not joined yet.
package com.crushftp.as2core.outbound;

import java.util.Map;

public class Payload {
	public Payload(String name, String content_type, long size, PayloadSource source, Map headers) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
