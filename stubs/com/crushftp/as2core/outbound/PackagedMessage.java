// Stand-in for the host's packaged AS2 message: not joined yet.
package com.crushftp.as2core.outbound;

import java.util.List;
import java.util.Map;

public class PackagedMessage {
	public String messageId() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String uuid() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public MdnMode mdnMode() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public List expectedMics() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Map<String, String> toAttributes() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
