/*
 * Shared fixture for the AS2 job tests. Before each test it points JobRun's home at a temp dir,
 * writes two PKCS12 keystores holding fresh self-signed RSA keys, and starts an As2Partner whose
 * inbox is in that dir; after each test it stops the partner. as2 builds the As2 step's prefs
 * aimed at that partner and two writes the input files. got and sent read back what the partner
 * received and what the step handed on.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tasks.JobRun.*;

import partner.As2Partner;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** The AS2 jobs' fixture: keystores, a partner on loopback, and an As2 step that sends to it. */
abstract class As2Steps {
	@TempDir
	File dir;
	As2Partner partner;

	/** me.p12 holds our key ("me") and the partner's cert ("partner"); partner.p12 the partner's key. */
	static void keystores(File dir) throws Exception {
		// Loading with nulls makes each store empty before entries are added.
		KeyStore me = KeyStore.getInstance("PKCS12"), them = KeyStore.getInstance("PKCS12");
		me.load(null, null);
		them.load(null, null);
		// Each alias's key goes into its own store and its certificate alone into the other store,
		// so each side holds the other's certificate.
		for (String alias : new String[] { "me", "partner" }) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = g.generateKeyPair();
			X500Name n = new X500Name("CN=" + alias);
			// Self-signed: issuer and subject are the same name, the serial is 1, and it is valid
			// for one day (86400000 ms) from now.
			X509Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), n, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
			(alias.equals("me") ? me : them).setKeyEntry(alias, kp.getPrivate(), "secret".toCharArray(), new X509Certificate[] { c });
			(alias.equals("me") ? them : me).setCertificateEntry(alias, c);
		}
		try (java.io.FileOutputStream a = new java.io.FileOutputStream(new File(dir, "me.p12")); java.io.FileOutputStream b = new java.io.FileOutputStream(new File(dir, "partner.p12"))) {
			me.store(a, "secret".toCharArray());
			them.store(b, "secret".toCharArray());
		}
	}

	/**
	 * The socket closes on return, so nothing listens on the port unless something later binds it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		home(dir);
		keystores(dir);
		// as2 dials whatever partner.port() reports.
		partner = new As2Partner(0, new File(dir, "inbox"), dir + "/partner.p12", "secret", "partner");
	}

	@AfterEach
	void tearDown() {
		partner.stop();
	}

	Properties as2(String... kv) {
		String ks = dir + "/me.p12";
		// Signing uses our key "me", while encryption uses the partner certificate stored in
		// me.p12. mdnWaitSeconds defaults to 5.
		Properties t = task("As2", "send", "as2RecipientUrl", "http://127.0.0.1:" + partner.port() + "/as2", "as2FromPartner", "qualalor", "as2ToPartner", "partner", "as2From", "jobs@example.com", "as2SignType", "sha256", "as2EncryptType", "aes256", "as2SignKeystoreFormat", "PKCS12", "as2SignKeystorePath", ks, "as2SignKeystorePassword", "secret", "as2SignKeyPassword", "secret", "as2SignKeyAlias", "me", "as2EncryptKeystoreFormat", "PKCS12", "as2EncryptKeystorePath", ks, "as2EncryptKeystorePassword", "secret", "as2EncryptKeyAlias", "partner", "mdnWaitSeconds", "5");
		// Pairs override the defaults, e.g. as2("as2Compress", "true"); an odd trailing key is
		// ignored.
		for (int x = 0; x + 1 < kv.length; x += 2)
			t.put(kv[x], kv[x + 1]);
		return t;
	}

	Vector two() throws Exception {
		return files(new File(dir, "in"), "a.txt", "first file\n", "b.bin", "second\r\nfile");
	}

	String got(String name) throws Exception {
		return Files.readString(new File(dir, "inbox/" + name).toPath());
	}

	/** A step that sent a.txt and b.bin completed, the partner holds both, and it handed on an item, the encrypted
	 * file and the receipt for each: those of a.txt. */
	Properties[] sent(Properties tracker) throws Exception {
		assertEquals("completed", tracker.getProperty("status"), "" + tracker.get("errors"));
		assertEquals("first file\n", got("a.txt"));
		assertEquals("second\r\nfile", got("b.bin"));
		Vector out = out(tracker, "send");
		assertEquals(6, out.size());
		// b.bin's triple may come first, so index 0 or 3 picks a.txt's item, encrypted file and
		// receipt.
		int i = ((Properties) out.elementAt(0)).getProperty("name").equals("a.txt") ? 0 : 3;
		Properties item = (Properties) out.elementAt(i), enc = (Properties) out.elementAt(i + 1), mdn = (Properties) out.elementAt(i + 2);
		return new Properties[] { item, enc, mdn };
	}
}
