// Stand-in for the host's AS2 payload: a named file body, its source and extra headers.
package com.crushftp.as2core.outbound;

import java.util.Map;

public class Payload {
	final String name;
	final PayloadSource source;
	final Map headers;

	public Payload(String name, String content_type, long size, PayloadSource source, Map headers) throws Exception {
		this.name = name;
		this.source = source;
		this.headers = headers;
	}
}
