// Stand-in for the host's AS2 message integrity check: not joined yet.
package com.crushftp.as2core.as2;

import com.crushftp.as2core.crypto.DigestAlg;

public class Mic {
	public String format(DigestAlg.MicalgStyle style) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
