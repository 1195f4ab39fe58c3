// Stand-in for the host's AS2 message integrity check: the "base64, alg" value of a MIC.
package com.crushftp.as2core.as2;

import com.crushftp.as2core.crypto.DigestAlg;

public class Mic {
	final String value;

	public Mic(String value) {
		this.value = value;
	}

	public String format(DigestAlg.MicalgStyle style) throws Exception {
		return value;
	}
}
