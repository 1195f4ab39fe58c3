// Stand-in for the host's AS2 MDN trust settings: not joined yet.
package com.crushftp.as2core.client;

import java.security.cert.X509Certificate;
import java.util.List;
import com.crushftp.as2core.crypto.CryptoPolicy;

public class MdnTrust {
	public List<X509Certificate> partnerCertificates() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CryptoPolicy policy() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean pinByKey() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean acceptUnsignedMdn() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean requireMicOnSuccess() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean lenientOriginalMessageId() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
