// Stand-in for the host's AS2 digest algorithms: not joined yet.
package com.crushftp.as2core.crypto;

public enum DigestAlg {
	;

	public enum MicalgStyle {
		AS2
	}
}
