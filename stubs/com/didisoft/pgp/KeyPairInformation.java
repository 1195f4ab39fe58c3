// Stand-in for the PGP library's key pair info: one key ring of a key store, its user id, key id and armoured keys.
package com.didisoft.pgp;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.*;

public class KeyPairInformation {
	PGPKeyRing ring;

	KeyPairInformation(PGPKeyRing ring) {
		this.ring = ring;
	}

	public String getUserID() throws Exception {
		Iterator it = ring.getPublicKey().getUserIDs();
		return it.hasNext() ? "" + it.next() : "";
	}

	// the short id: the low 32 bits of the master key id
	public String getKeyIDHex() throws Exception {
		return String.format("%08X", ring.getPublicKey().getKeyID() & 0xFFFFFFFFL);
	}

	public String getPrivateKeyAsString() throws Exception {
		if (!(ring instanceof PGPSecretKeyRing))
			throw new PGPException("no private key for " + getUserID());
		return armor(ring.getEncoded());
	}

	public String getPublicKeyAsString() throws Exception {
		Vector keys = new Vector();
		for (Iterator it = ring.getPublicKeys(); it.hasNext();)
			keys.addElement(it.next());
		return armor(new PGPPublicKeyRing(keys).getEncoded());
	}

	static String armor(byte[] b) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ArmoredOutputStream a = new ArmoredOutputStream(out);
		a.write(b);
		a.close();
		return out.toString("UTF8");
	}
}
