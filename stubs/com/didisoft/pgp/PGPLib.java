// Stand-in for the PGP library's encrypt/decrypt API: hands the work on to BouncyCastle's OpenPGP.
package com.didisoft.pgp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.*;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.*;

public class PGPLib {
	String header = "";
	boolean useExpired = false, override = false;
	int cypher = SymmetricKeyAlgorithmTags.AES_256;

	public void setAsciiVersionHeader(String s) throws Exception {
		header = s;
	}

	public String getAsciiVersionHeader() throws Exception {
		return header;
	}

	public void setUseExpiredKeys(boolean b) throws Exception {
		useExpired = b;
	}

	public void setOverrideKeyAlgorithmPreferences(boolean b) throws Exception {
		override = b;
	}

	// a name of SymmetricKeyAlgorithmTags: AES_256, AES_128, CAST5, TRIPLE_DES, TWOFISH...
	public void setCypher(String s) throws Exception {
		cypher = SymmetricKeyAlgorithmTags.class.getField(s.trim().toUpperCase()).getInt(null);
	}

	public void encryptStreamPBE(InputStream in, String fileName, String password, OutputStream out, boolean armor, boolean integrity) throws Exception {
		PGPEncryptedDataGenerator g = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(cypher).setWithIntegrityPacket(integrity));
		g.addMethod(new BcPBEKeyEncryptionMethodGenerator(password.toCharArray()));
		write(in, fileName, g, null, null, out, armor);
	}

	public void signAndEncryptStream(InputStream in, String fileName, InputStream privateKey, String privateKeyPassword, InputStream publicKey, OutputStream out, boolean armor, boolean integrity) throws Exception {
		write(in, fileName, generator(new KeyStore(publicKey), integrity), new KeyStore(privateKey).signingKey(), privateKeyPassword, out, armor);
	}

	public void encryptStream(InputStream in, String fileName, InputStream publicKey, OutputStream out, boolean armor, boolean integrity) throws Exception {
		write(in, fileName, generator(new KeyStore(publicKey), integrity), null, null, out, armor);
	}

	public String decryptStreamPBE(InputStream in, String password, OutputStream out) throws Exception {
		return decrypt(in, null, null, password, out, null);
	}

	public boolean decryptAndVerifyStream(InputStream in, KeyStore ks, String password, OutputStream out) throws Exception {
		boolean[] ok = { false };
		decrypt(in, ks, ks, password, out, ok);
		return ok[0];
	}

	public boolean decryptAndVerifyStream(InputStream in, InputStream privateKey, String password, InputStream publicKey, OutputStream out) throws Exception {
		boolean[] ok = { false };
		decrypt(in, new KeyStore(privateKey), new KeyStore(publicKey), password, out, ok);
		return ok[0];
	}

	public String decryptStream(InputStream in, KeyStore ks, String password, OutputStream out) throws Exception {
		return decrypt(in, ks, null, password, out, null);
	}

	public String decryptStream(InputStream in, InputStream privateKey, String password, OutputStream out) throws Exception {
		return decrypt(in, new KeyStore(privateKey), null, password, out, null);
	}

	// to the store's encryption key, with the cypher its key prefers unless overridden
	PGPEncryptedDataGenerator generator(KeyStore ks, boolean integrity) throws Exception {
		// An expired encryption key is passed over unless setUseExpiredKeys(true) was called, and
		// with no other key this ends in "no encryption key found", where the library throws its
		// KeyIsExpiredException.
		PGPKeyRing r = ks.encryptionRing(useExpired);
		int alg = cypher;
		for (Iterator it = r.getPublicKey().getSignatures(); !override && it.hasNext();) {
			PGPSignatureSubpacketVector v = ((PGPSignature) it.next()).getHashedSubPackets();
			int[] p = v == null ? null : v.getPreferredSymmetricAlgorithms();
			if (p != null && p.length > 0) {
				alg = p[0];
				break;
			}
		}
		PGPEncryptedDataGenerator g = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(alg).setWithIntegrityPacket(integrity));
		g.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(KeyStore.encryptionKey(r, useExpired)));
		return g;
	}

	static PGPPrivateKey privateKey(PGPSecretKey k, String password) throws Exception {
		try {
			return k.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password.toCharArray()));
		} catch (PGPException e) {
			throw new PGPException("wrong password for the secret key " + Long.toHexString(k.getKeyID()).toUpperCase() + " (" + e.getMessage() + ")", e);
		}
	}

	// encrypted( compressed( [one-pass signature] literal data [signature] ) ); out is left open
	void write(InputStream in, String fileName, PGPEncryptedDataGenerator g, PGPSecretKey key, String password, OutputStream out, boolean armor) throws Exception {
		ArmoredOutputStream a = null;
		if (armor) {
			a = new ArmoredOutputStream(out);
			if (!header.equals(""))
				a.setHeader(ArmoredOutputStream.VERSION_HDR, header);
			out = a;
		}
		OutputStream eo = g.open(out, new byte[65536]);
		// Compression is always ZIP here; the library's PGPLib lets setCompression choose it.
		PGPCompressedDataGenerator cg = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
		OutputStream co = cg.open(eo);
		PGPSignatureGenerator sg = null;
		if (key != null) {
			// The signature hash is always SHA-256 here, where the library's setHash picks it.
			sg = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), key.getPublicKey());
			sg.init(PGPSignature.BINARY_DOCUMENT, privateKey(key, password));
			sg.generateOnePassVersion(false).encode(co);
		}
		OutputStream lo = new PGPLiteralDataGenerator().open(co, PGPLiteralData.BINARY, fileName, new Date(), new byte[65536]);
		byte[] b = new byte[65536];
		for (int n; (n = in.read(b)) >= 0;) {
			lo.write(b, 0, n);
			if (sg != null)
				sg.update(b, 0, n);
		}
		lo.close();
		if (sg != null)
			sg.generate().encode(co);
		cg.close();
		eo.close();
		if (a != null)
			a.close();
	}

	// reads only the first PGP message of in, so bytes after it (a size trailer) are left alone; keys from ks,
	// or the password when ks is null; verified[0] says if a signature checked out against pub's keys
	String decrypt(InputStream in, KeyStore ks, KeyStore pub, String password, OutputStream out, boolean[] verified) throws Exception {
		PGPObjectFactory f = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
		Object o = f.nextObject();
		if (o instanceof PGPMarker)
			o = f.nextObject();
		if (!(o instanceof PGPEncryptedDataList))
			throw new PGPException("not PGP encrypted data");
		PGPEncryptedData data = null;
		InputStream clear = null;
		for (Iterator it = ((PGPEncryptedDataList) o).iterator(); clear == null && it.hasNext();) {
			data = (PGPEncryptedData) it.next();
			if (ks == null && data instanceof PGPPBEEncryptedData)
				clear = ((PGPPBEEncryptedData) data).getDataStream(new BcPBEDataDecryptorFactory(password.toCharArray(), new BcPGPDigestCalculatorProvider()));
			else if (ks != null && data instanceof PGPPublicKeyEncryptedData && ks.secretKey(((PGPPublicKeyEncryptedData) data).getKeyID()) != null) {
				PGPPrivateKey k = privateKey(ks.secretKey(((PGPPublicKeyEncryptedData) data).getKeyID()), password);
				clear = ((PGPPublicKeyEncryptedData) data).getDataStream(new BcPublicKeyDataDecryptorFactory(k));
			}
		}
		// Non-PGP input, a missing secret key and a failed integrity check each end in a plain
		// PGPException with a message, where the library throws NonPGPDataException,
		// NoPrivateKeyFoundException and IntegrityCheckException.
		if (clear == null)
			throw new PGPException(ks == null ? "no password encrypted data" : "no secret key for this data");
		f = new BcPGPObjectFactory(clear);
		o = f.nextObject();
		if (o instanceof PGPCompressedData) {
			f = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
			o = f.nextObject();
		}
		PGPOnePassSignature ops = null;
		if (o instanceof PGPOnePassSignatureList) {
			ops = ((PGPOnePassSignatureList) o).get(0);
			PGPPublicKey k = pub == null ? null : pub.publicKey(ops.getKeyID());
			if (k == null)
				ops = null;
			else
				ops.init(new BcPGPContentVerifierBuilderProvider(), k);
			o = f.nextObject();
		}
		PGPLiteralData ld = (PGPLiteralData) o;
		InputStream li = ld.getInputStream();
		byte[] b = new byte[65536];
		for (int n; (n = li.read(b)) >= 0;) {
			out.write(b, 0, n);
			if (ops != null)
				ops.update(b, 0, n);
		}
		if (ops != null && verified != null)
			verified[0] = ops.verify(((PGPSignatureList) f.nextObject()).get(0));
		if (data.isIntegrityProtected() && !data.verify())
			throw new PGPException("integrity check failed");
		return ld.getFileName();
	}
}
