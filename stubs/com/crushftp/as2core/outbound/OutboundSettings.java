// Stand-in for the host's AS2 outbound settings: keys, algorithms, names and MDN mode of the messages to package.
package com.crushftp.as2core.outbound;

import com.crushftp.as2core.as2.As2Version;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class OutboundSettings {
	final Builder b;

	OutboundSettings(Builder b) {
		this.b = b;
	}

	public static class Builder {
		public PrivateKey key;
		public X509Certificate cert, partner;
		/** Digest and cipher names as As2Msg takes them; a null cipher sends unencrypted. */
		public String digest, cipher, as2From, as2To, subject, from, asyncUrl;
		public boolean compress;
		String version = "1.2", domain = "localhost", product = null;

		public void version(As2Version v) throws Exception {
			version = v == As2Version.V1_3 ? "1.3" : "1.2";
		}

		public void messageIdDomain(String domain) throws Exception {
			if (domain != null)
				this.domain = domain;
		}

		public void product(String a, String b, String c) throws Exception {
			product = b + "/" + c;
		}

		public OutboundSettings build() throws Exception {
			return new OutboundSettings(this);
		}
	}
}
