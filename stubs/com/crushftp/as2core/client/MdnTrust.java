// Stand-in for the host's AS2 MDN trust settings: the partner certificates an MDN must be signed with, and the policy.
package com.crushftp.as2core.client;

import java.security.cert.X509Certificate;
import java.util.List;
import com.crushftp.as2core.crypto.CryptoPolicy;

public class MdnTrust {
	final List<X509Certificate> certs;
	final CryptoPolicy policy;

	public MdnTrust(List<X509Certificate> certs, CryptoPolicy policy) {
		this.certs = certs;
		this.policy = policy;
	}

	public List<X509Certificate> partnerCertificates() throws Exception {
		return certs;
	}

	public CryptoPolicy policy() throws Exception {
		return policy;
	}

	public boolean pinByKey() throws Exception {
		return false;
	}

	public boolean acceptUnsignedMdn() throws Exception {
		return false;
	}

	public boolean requireMicOnSuccess() throws Exception {
		return true;
	}

	public boolean lenientOriginalMessageId() throws Exception {
		return false;
	}
}
