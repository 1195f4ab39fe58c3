// Stand-in for the PGP library's key store: not joined yet.
package com.didisoft.pgp;

public class KeyStore {
	public KeyPairInformation[] listKeys() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
