// Stand-in for the host's AS2 digest algorithms: only the MIC style the sender names.
package com.crushftp.as2core.crypto;

public enum DigestAlg {
	;

	public enum MicalgStyle {
		AS2
	}
}
