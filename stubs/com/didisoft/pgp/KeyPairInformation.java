// Stand-in for the PGP library's key pair info: not joined yet.
package com.didisoft.pgp;

public class KeyPairInformation {
	public String getUserID() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getKeyIDHex() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getPrivateKeyAsString() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getPublicKeyAsString() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
