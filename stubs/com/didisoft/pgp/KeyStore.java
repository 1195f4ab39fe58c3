// Stand-in for the PGP library's key store: the key rings of a keyring file (binary or armoured), read with BouncyCastle.
package com.didisoft.pgp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

public class KeyStore {
	Vector rings = new Vector();

	public KeyStore(String path) throws Exception {
		this(new FileInputStream(path));
	}

	// a secret ring takes the place of the public ring of the same key
	KeyStore(InputStream in) throws Exception {
		PGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
		for (Object o; (o = f.nextObject()) != null;) {
			PGPKeyRing r = (PGPKeyRing) o, old = null;
			for (int x = 0; x < rings.size(); x++)
				if (((PGPKeyRing) rings.elementAt(x)).getPublicKey().getKeyID() == r.getPublicKey().getKeyID())
					old = (PGPKeyRing) rings.elementAt(x);
			if (old == null || old instanceof PGPPublicKeyRing && r instanceof PGPSecretKeyRing) {
				rings.remove(old);
				rings.addElement(r);
			}
		}
		in.close();
	}

	public KeyPairInformation[] listKeys() throws Exception {
		KeyPairInformation[] k = new KeyPairInformation[rings.size()];
		for (int x = 0; x < k.length; x++)
			k[x] = new KeyPairInformation((PGPKeyRing) rings.elementAt(x));
		return k;
	}

	PGPSecretKey secretKey(long id) {
		for (int x = 0; x < rings.size(); x++)
			if (rings.elementAt(x) instanceof PGPSecretKeyRing && ((PGPSecretKeyRing) rings.elementAt(x)).getSecretKey(id) != null)
				return ((PGPSecretKeyRing) rings.elementAt(x)).getSecretKey(id);
		return null;
	}

	PGPPublicKey publicKey(long id) {
		for (int x = 0; x < rings.size(); x++)
			if (((PGPKeyRing) rings.elementAt(x)).getPublicKey(id) != null)
				return ((PGPKeyRing) rings.elementAt(x)).getPublicKey(id);
		return null;
	}

	// the first secret key that can sign
	PGPSecretKey signingKey() throws Exception {
		for (int x = 0; x < rings.size(); x++)
			for (Iterator it = rings.elementAt(x) instanceof PGPSecretKeyRing ? ((PGPSecretKeyRing) rings.elementAt(x)).getSecretKeys() : null; it != null && it.hasNext();) {
				PGPSecretKey k = (PGPSecretKey) it.next();
				if (k.isSigningKey() && !k.isPrivateKeyEmpty())
					return k;
			}
		throw new PGPException("no signing key found");
	}

	// the ring to encrypt to: the first with an encryption key (expired keys only when allowed)
	PGPKeyRing encryptionRing(boolean expired) throws Exception {
		for (int x = 0; x < rings.size(); x++)
			if (encryptionKey((PGPKeyRing) rings.elementAt(x), expired) != null)
				return (PGPKeyRing) rings.elementAt(x);
		throw new PGPException("no encryption key found");
	}

	// a ring's last encryption key, so a subkey comes before the master key
	static PGPPublicKey encryptionKey(PGPKeyRing r, boolean expired) {
		PGPPublicKey found = null;
		for (Iterator it = r.getPublicKeys(); it.hasNext();) {
			PGPPublicKey k = (PGPPublicKey) it.next();
			if (k.isEncryptionKey() && (expired || k.getValidSeconds() == 0 || k.getCreationTime().getTime() + k.getValidSeconds() * 1000 > System.currentTimeMillis()))
				found = k;
		}
		return found;
	}
}
