// Stand-in for the host's AS2 outbound settings: not joined yet.
package com.crushftp.as2core.outbound;

import com.crushftp.as2core.as2.As2Version;

public class OutboundSettings {
	public static class Builder {
		public void version(As2Version v) throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public void messageIdDomain(String domain) throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public void product(String a, String b, String c) throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public OutboundSettings build() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}
	}
}
