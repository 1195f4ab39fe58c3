// Stand-in for the host's AS2 crypto policies: LEGACY (SHA-1, MD5, 3DES, RC2) or MODERN.
package com.crushftp.as2core.crypto;

public enum CryptoPolicy {
	LEGACY, MODERN
}
