/*
 * Runs the Pgp and Cms job tasks end to end through the JobRun helpers. Each test makes its keys
 * in its own temp folder, writes inputs under dir/in, runs a job built from task property sets,
 * and then checks the tracker status, the files left on disk and the items a step passes on.
 * Decrypt runs are fed the encrypt run's output items from out(tracker, "enc"), so a decrypt check
 * depends on what the encrypt step produced.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import com.crushftp.client.Common;
import com.didisoft.pgp.PGPLib;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.bcpg.*;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PgpCmsJobsTest {
	@TempDir
	File dir;

	@BeforeEach
	void setUp() {
		// JUnit gives each test a new @TempDir folder, so home is pointed at it again before every
		// test.
		home(dir);
	}

	/**
	 * Reads a file under the test folder as text (Files.readString decodes UTF-8).
	 */
	String read(String path) throws Exception {
		return Files.readString(new File(dir, path).toPath());
	}

	/** A 1024-bit RSA key for uid under pass (none when null): dir/name.sec (binary secret ring) and dir/name.asc (armoured public ring). */
	void key(String name, String uid, String pass) throws Exception {
		// Uses BouncyCastle's lightweight API: public exponent 0x10001 (65537), 1024-bit modulus,
		// and a prime certainty of 12.
		RSAKeyPairGenerator g = new RSAKeyPairGenerator();
		g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
		PGPKeyPair kp = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, g.generateKeyPair(), new Date());
		PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
		// With pass null no secret key encryptor is built, so the secret key is stored
		// unprotected; hostKeystoreAndKeyInfo relies on that. SHA-1 is the checksum digest and
		// SHA-256 signs the self-certification.
		PGPSecretKeyRing sec = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, kp, uid, sha1, null, null, new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), pass == null ? null : new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(pass.toCharArray())).generateSecretKeyRing();
		Files.write(new File(dir, name + ".sec").toPath(), sec.getEncoded());
		try (ArmoredOutputStream a = new ArmoredOutputStream(new FileOutputStream(new File(dir, name + ".asc")))) {
			// The public ring holds only the master public key taken from the secret ring. Closing
			// the ArmoredOutputStream writes the armour footer.
			a.write(new PGPPublicKeyRing(java.util.List.of(sec.getPublicKey())).getEncoded());
		}
	}

	/**
	 * nameText alternates file name and content, for example ("a.txt", "alpha"); the files go
	 * under dir/in, and the returned items are the job's input.
	 */
	Vector in(String... nameText) throws Exception {
		return files(new File(dir, "in"), nameText);
	}

	Properties pgp(String name, String... kv) {
		return task("Pgp", name, kv);
	}

	/**
	 * Item urls are stored encoded, so they are decoded before being compared with plain paths.
	 */
	String url(Vector items, int x) throws Exception {
		return Common.url_decode(((Properties) items.elementAt(x)).getProperty("url"));
	}

	@Test
	void encryptToPublicKeyAndDecryptWithPrivateKey() throws Exception {
		key("bob", "Bob <bob@test>", "bobpass");
		Vector items = in("a.txt", "alpha", "b.txt", "beta");
		// Encrypts to Bob's armoured public ring with no signing and no armour.
		Properties tracker = run(job("enc", pgp("enc", "encryption_method", "encrypt", "key_path", dir + "/bob.asc")), items);
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("file://" + dir + "/in/a.txt.pgp", url(out(tracker, "enc"), 0));
		assertFalse(new File(dir, "in/a.txt").exists());
		// binary output with the size trailer after the PGP data
		byte[] b = Files.readAllBytes(new File(dir, "in/b.txt.pgp").toPath());
		String s = new String(b, "ISO-8859-1");
		// The text after the last ":::" ends with "#4": "beta" is 4 bytes, the size of the source.
		assertTrue(s.substring(s.lastIndexOf(":::")).endsWith("#4"));
		// OpenPGP packet tags always have the high bit set, so this shows the file starts with
		// binary PGP data, not an armour header.
		assertEquals(0x80, b[0] & 0x80);
		// its recorded MD5 covers the whole file, trailer included
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b))), ((Properties) out(tracker, "enc").elementAt(1)).getProperty("md5"));
		// the name comes from the file, the trailer is skipped
		tracker = run(job("dec", pgp("dec", "key_path", dir + "/bob.sec", "key_password", "bobpass")), out(tracker, "enc"));
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("alpha", read("in/a.txt"));
		assertEquals("beta", read("in/b.txt"));
		// The reported size is the plaintext size, 4 for "beta", not the size of the .pgp file.
		assertEquals("4", ((Properties) out(tracker, "dec").elementAt(1)).getProperty("size"));
		assertFalse(new File(dir, "in/b.txt.pgp").exists());
		// with no name stored, the source name less .gpg
		Vector v = in("c.csv.gpg", "");
		try (OutputStream o = new FileOutputStream(new File(dir, "in/c.csv.gpg"))) {
			new PGPLib().encryptStream(new ByteArrayInputStream("x,y".getBytes()), "", new FileInputStream(new File(dir, "bob.asc")), o, true, true);
		}
		tracker = run(job("dec", pgp("dec", "key_path", dir + "/bob.sec", "key_password", "bobpass")), v);
		assertEquals("x,y", read("in/c.csv"));
	}

	@Test
	void signEncryptArmouredThenDecryptAndVerify() throws Exception {
		key("bob", "Bob <bob@test>", "bobpass");
		key("amy", "Amy <amy@test>", "amypass");
		Vector items = in("a.txt", "alpha", "b.txt", "beta");
		// A single step encrypts to Bob, signs with Amy's secret key, and armours the output.
		Properties enc = pgp("enc", "encryption_method", "encrypt", "key_path", dir + "/bob.asc", "sign", "true", "private_key_path", dir + "/amy.sec", "key_password", "amypass", "ascii_armor", "true");
		Properties dec = pgp("dec", "key_path", dir + "/bob.sec", "key_password", "bobpass", "verify", "true", "public_key_path", dir + "/amy.asc", "delete_original", "false");
		// The two steps run in order in one job, and the second works on the .pgp items the first
		// outputs.
		Properties tracker = run(job("sv", enc, dec), items);
		assertEquals("completed", tracker.getProperty("status"));
		assertTrue(read("in/a.txt.pgp").startsWith("-----BEGIN PGP MESSAGE-----"));
		// The first step removed a.txt, so its presence again shows the second step decrypted it.
		assertEquals("alpha", read("in/a.txt"));
		assertEquals("beta", read("in/b.txt"));
	}

	@Test
	void encryptAndDecryptWithPassword() throws Exception {
		Vector items = in("a.txt", "alpha", "b.txt", "beta");
		// key_path "password:" selects passphrase encryption with key_password as the passphrase
		// and CAST5 as the cipher.
		Properties enc = pgp("enc", "encryption_method", "encrypt", "key_path", "password:", "key_password", "s3cret", "encryption_cypher", "CAST5");
		Properties tracker = run(job("pbe", enc), items);
		assertEquals("completed", tracker.getProperty("status"));
		// The plaintext must not appear anywhere in the raw bytes.
		assertFalse(new String(Files.readAllBytes(new File(dir, "in/a.txt.pgp").toPath()), "ISO-8859-1").contains("alpha"));
		tracker = run(job("pbe", pgp("dec", "key_path", "password:", "key_password", "s3cret")), out(tracker, "enc"));
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("alpha", read("in/a.txt"));
		assertEquals("beta", read("in/b.txt"));
	}

	@Test
	void hostKeystoreAndKeyInfo() throws Exception {
		// No passphrase, so the keystore key can be opened without a key_password.
		key("host", "Host Key <host@test>", null);
		// Common.System2 is shared static state, so the finally block removes the entry to keep it
		// from reaching other tests.
		Common.System2.put("pgp_keystore_path", dir + "/host.sec");
		try {
			Vector items = in("a.txt", "alpha", "b.txt", "beta");
			Properties tracker = run(job("ks", pgp("enc", "encryption_method", "encrypt", "key_path", "PGP://host key <HOST@test>"), pgp("dec", "key_path", "PGP://KEYSTORE")), items);
			assertEquals("completed", tracker.getProperty("status"));
			assertEquals("alpha", read("in/a.txt"));
			assertEquals("beta", read("in/b.txt"));
			tracker = run(job("ks", pgp("enc", "encryption_method", "encrypt", "key_path", "PGP://nobody")), items);
			// The log is passed as the assertion message so a failure shows what was written.
			assertTrue(log(tracker).contains("nobody not found in keystore!"), log(tracker));
		} finally {
			Common.System2.remove("pgp_keystore_path");
		}
		Vector keys = new Vector();
		keys.addElement(item(new File(dir, "host.asc")));
		keys.addElement(item(new File(dir, "host.sec")));
		// The info method reads key files, not messages; the items are the two key rings made
		// above.
		Properties tracker = run(job("info", pgp("info", "encryption_method", "info")), keys);
		// Output items come back in input order: 0 is the public ring and 1 is the secret ring.
		Properties pub = (Properties) out(tracker, "info").elementAt(0), sec = (Properties) out(tracker, "info").elementAt(1);
		assertEquals("Host Key <host@test>", pub.getProperty("pgp_user_id"));
		assertEquals("RSA_GENERAL", pub.getProperty("pgp_algorithm"));
		assertEquals("1024", pub.getProperty("pgp_bits"));
		assertEquals("false", pub.getProperty("pgp_private"));
		assertEquals("true", sec.getProperty("pgp_private"));
		// Both rings hold the same master key, so their fingerprints match.
		assertEquals(pub.getProperty("pgp_fingerprint"), sec.getProperty("pgp_fingerprint"));
	}

	@Test
	void decryptFailures() throws Exception {
		key("bob", "Bob <bob@test>", "bobpass");
		key("amy", "Amy <amy@test>", "amypass");
		Vector items = in("a.txt", "alpha");
		// Encrypts once to Bob; each failure case below reuses these items.
		Properties tracker = run(job("enc", pgp("enc", "encryption_method", "encrypt", "key_path", dir + "/bob.asc")), items);
		Vector enc = out(tracker, "enc");
		// a wrong password fails the step, logs the error and leaves the source alone
		tracker = run(job("dec", pgp("dec", "key_path", dir + "/bob.sec", "key_password", "wrong")), enc);
		// A failed decrypt ends the run as "completed-errors", not as an exception.
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("wrong password for the secret key"), log(tracker));
		assertTrue(new File(dir, "in/a.txt.pgp").exists());
		// The temporary .decrypting output is cleaned up when the key cannot be unlocked.
		assertFalse(new File(dir, "in/a.txt.pgp.decrypting").exists());
		// unsigned data, or a signature by another key, fails verification
		tracker = run(job("dec", pgp("dec", "key_path", dir + "/bob.sec", "key_password", "bobpass", "verify", "true", "public_key_path", dir + "/amy.asc")), enc);
		assertTrue(log(tracker).contains("Verification failed while decrypting!"), log(tracker));
		// No plaintext is left behind when verification fails.
		assertFalse(new File(dir, "in/a.txt").exists());
		// data for another key
		tracker = run(job("dec", pgp("dec", "key_path", dir + "/amy.sec", "key_password", "amypass")), enc);
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("no secret key"), log(tracker));
		// a decrypted name taken by a folder fails the step and keeps the output under its temporary name
		new File(dir, "in/report").mkdirs();
		tracker = run(job("dec", pgp("dec", "key_path", dir + "/bob.sec", "key_password", "bobpass", "decrypt_file_name", "report")), enc);
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(new File(dir, "in/a.txt.pgp.decrypting").exists());
	}

	@Test
	void cmsEncryptAndDecrypt() throws Exception {
		// Uses the JCA RSA generator, unlike key(), because the CMS task reads a PKCS12 keystore.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		X500Name dn = new X500Name("CN=cms test");
		// Issuer and subject are the same name, so the certificate is self-signed, with serial 1
		// and a validity of 86400000 ms, which is one day.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), dn, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty keystore; setKeyEntry would throw on one that was
		// never loaded.
		ks.load(null, null);
		// The key password (keypass) is separate from the store password (storepass); the decrypt
		// step needs both.
		ks.setKeyEntry("partner", kp.getPrivate(), "keypass".toCharArray(), new X509Certificate[] { cert });
		try (OutputStream o = new FileOutputStream(new File(dir, "keys.p12"))) {
			ks.store(o, "storepass".toCharArray());
		}
		Vector items = in("a.txt", "alpha", "b.txt", "beta");
		// No cms_encryption_method is given, so this step encrypts, using the certificate found
		// under the alias "partner".
		Properties enc = task("Cms", "enc", "cms_key_storage", dir + "/keys.p12", "cms_key_storage_password", "storepass", "cms_cert_alias", "partner");
		Properties tracker = run(job("cms", enc), items);
		assertEquals("completed", tracker.getProperty("status"));
		assertFalse(new File(dir, "in/a.txt").exists());
		try (InputStream in = new FileInputStream(new File(dir, "in/a.txt.cms"))) {
			// Parses the output as CMS enveloped data, which should have exactly one recipient:
			// the partner certificate.
			assertEquals(1, new CMSEnvelopedDataParser(in).getRecipientInfos().size());
		}
		// Decrypting also needs cms_private_key_pass to unlock the partner's private key.
		Properties dec = task("Cms", "dec", "cms_key_storage", dir + "/keys.p12", "cms_key_storage_password", "storepass", "cms_cert_alias", "partner", "cms_encryption_method", "decrypt", "cms_private_key_pass", "keypass");
		tracker = run(job("cms", dec), out(tracker, "enc"));
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("alpha", read("in/a.txt"));
		assertEquals("beta", read("in/b.txt"));
	}
}
