// Stand-in for the host's AS2 crypto policies: not joined yet.
package com.crushftp.as2core.crypto;

public enum CryptoPolicy {
	LEGACY, MODERN
}
