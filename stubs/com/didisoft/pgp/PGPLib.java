// Stand-in for the PGP library's encrypt/decrypt API: not joined yet.
package com.didisoft.pgp;

import java.io.InputStream;
import java.io.OutputStream;

public class PGPLib {
	public PGPLib() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setAsciiVersionHeader(String s) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getAsciiVersionHeader() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setUseExpiredKeys(boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setOverrideKeyAlgorithmPreferences(boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setCypher(String s) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void encryptStreamPBE(InputStream in, String fileName, String password, OutputStream out, boolean armor, boolean integrity) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void signAndEncryptStream(InputStream in, String fileName, InputStream privateKey, String privateKeyPassword, InputStream publicKey, OutputStream out, boolean armor, boolean integrity) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void encryptStream(InputStream in, String fileName, InputStream publicKey, OutputStream out, boolean armor, boolean integrity) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String decryptStreamPBE(InputStream in, String password, OutputStream out) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean decryptAndVerifyStream(InputStream in, KeyStore ks, String password, OutputStream out) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean decryptAndVerifyStream(InputStream in, InputStream privateKey, String password, InputStream publicKey, OutputStream out) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String decryptStream(InputStream in, KeyStore ks, String password, OutputStream out) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String decryptStream(InputStream in, InputStream privateKey, String password, OutputStream out) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
