// Stand-in for the host's reader of AS2 task settings: the v1 As2 task keys read into what the v2 engine takes.
package com.crushftp.as2core.compat;

import com.crushftp.as2core.client.ClientOptions;
import com.crushftp.as2core.client.MdnTrust;
import com.crushftp.as2core.client.RetryPolicy;
import com.crushftp.as2core.crypto.CryptoPolicy;
import com.crushftp.as2core.outbound.OutboundSettings;
import com.crushftp.as2core.outbound.Payload;
import com.crushftp.as2core.outbound.PayloadSource;
import com.crushftp.client.As2Msg;
import com.crushftp.client.Common;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LegacyTaskSettings {
	static final List<String> DIGESTS = List.of("md5", "sha1", "sha-256", "sha-384", "sha-512"), CIPHERS = List.of("3des", "des3", "rc2", "aes128", "aes192", "aes256");

	public static Config parse(Properties p) throws Exception {
		Config c = new Config();
		String u = p.getProperty("as2RecipientUrl", "");
		if (u.indexOf('#') >= 0) {
			String[] s = u.substring(u.indexOf('#') + 1).split("&");
			u = u.substring(0, u.indexOf('#'));
			for (int x = 0; x < s.length; x++)
				c.headers.put(s[x].split("=")[0].trim(), s[x].substring(s[x].indexOf('=') + 1).trim());
		}
		try {
			URI url = new URI(u);
			if (url.getRawUserInfo() != null) {
				String ui = url.getUserInfo();
				c.basicUser = ui.indexOf(':') < 0 ? ui : ui.substring(0, ui.indexOf(':'));
				c.basicPassword = ui.indexOf(':') < 0 ? "" : ui.substring(ui.indexOf(':') + 1);
			}
			c.url = new URI(url.getScheme(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
			if (url.getHost() == null || !(u.startsWith("http://") || u.startsWith("https://")))
				c.refusals.add("as2RecipientUrl is not an http(s) url");
		} catch (Exception e) {
			c.refusals.add("as2RecipientUrl is not an http(s) url");
		}
		c.as2From = p.getProperty("as2FromPartner", "");
		c.as2To = p.getProperty("as2ToPartner", "");
		if (c.as2From.equals("") || c.as2To.equals(""))
			c.refusals.add("as2FromPartner and as2ToPartner must be set");
		String d = p.getProperty("as2SignType", "sha1").trim().toLowerCase(), e = p.getProperty("as2EncryptType", "3des").trim().toLowerCase();
		c.digest = d.equals("none") ? null : As2Msg.micAlg(d);
		c.cipher = e.equals("none") ? null : e;
		if (c.digest != null && !DIGESTS.contains(c.digest))
			c.refusals.add("as2SignType " + d + " is not known");
		if (c.cipher != null && !CIPHERS.contains(c.cipher))
			c.refusals.add("as2EncryptType " + e + " is not known");
		if (c.digest != null)
			c.signKey = new KeystoreRef(p.getProperty("as2SignKeystorePath", "keystore"), p.getProperty("as2SignKeystoreFormat", "JKS"), p.getProperty("as2SignKeyAlias", "myKey"), p.getProperty("as2SignKeystorePassword", "changeit"), p.getProperty("as2SignKeyPassword", "changeit"));
		if (c.cipher != null || p.containsKey("as2EncryptKeystorePath"))
			c.partner = new KeystoreRef(p.getProperty("as2EncryptKeystorePath", "keystore"), p.getProperty("as2EncryptKeystoreFormat", "JKS"), p.getProperty("as2EncryptKeyAlias", "myKey"), p.getProperty("as2EncryptKeystorePassword", "changeit"), null);
		if (!p.getProperty("keystore_path", "").equals(""))
			c.tls = new KeystoreRef(p.getProperty("keystore_path"), "", "", p.getProperty("keystore_pass", "changeit"), p.getProperty("key_pass", "changeit"));
		try {
			c.wait = Integer.parseInt(p.getProperty("mdnWaitSeconds", "600").trim());
		} catch (NumberFormatException x) {
			c.warnings.add("mdnWaitSeconds " + p.getProperty("mdnWaitSeconds") + " is not a number; 600 is used");
		}
		if (p.getProperty("as2AsyncMdn", "false").equals("true"))
			c.asyncUrl = p.getProperty("as2ResponseUrl", "http://127.0.0.1/");
		c.compress = p.getProperty("as2Compress", "false").equals("true");
		c.subject = p.getProperty("as2Subject", "AS2 Message");
		c.from = p.getProperty("as2From", "AS2 User");
		c.useDmz = p.getProperty("use_dmz");
		return c;
	}

	public static ClientOptions clientOptions(Config c, String basic_password) throws Exception {
		return new ClientOptions(c.basicUser, basic_password != null ? basic_password : c.basicPassword, 60000);
	}

	public static MdnTrust mdnTrust(Config c, X509Certificate partner, CryptoPolicy policy) throws Exception {
		return new MdnTrust(partner == null ? Collections.<X509Certificate>emptyList() : Collections.singletonList(partner), policy);
	}

	public static RetryPolicy retryPolicy() throws Exception {
		return new RetryPolicy();
	}

	public static Payload payload(Config c, Path p) throws Exception {
		return new Payload(p.getFileName().toString(), null, Files.size(p), new PayloadSource() {
			public InputStream open() throws java.io.IOException {
				return Files.newInputStream(p);
			}
		}, payloadHeaders(c));
	}

	public static Map payloadHeaders(Config c) throws Exception {
		return c.headers;
	}

	public static OutboundSettings.Builder toBuilder(Config c, PrivateKey key, X509Certificate cert, X509Certificate partner, CryptoPolicy policy) throws Exception {
		OutboundSettings.Builder b = new OutboundSettings.Builder();
		b.key = key;
		b.cert = cert;
		b.partner = partner;
		b.digest = c.digest;
		b.cipher = c.cipher;
		b.as2From = c.as2From;
		b.as2To = c.as2To;
		b.subject = c.subject;
		b.from = c.from;
		b.asyncUrl = c.asyncUrl;
		b.compress = c.compress;
		return b;
	}

	public static CryptoPolicy policyNeeded(Config c) throws Exception {
		boolean legacy = "sha1".equals(c.digest) || "md5".equals(c.digest) || (c.cipher != null && CIPHERS.indexOf(c.cipher) < 3);
		return legacy ? CryptoPolicy.LEGACY : CryptoPolicy.MODERN;
	}

	/** A password kept encrypted by the host carries a four-character marker. */
	public static boolean needsHostDecryption(String s) throws Exception {
		return s.startsWith("ENC:");
	}

	public static class Config {
		URI url;
		String as2From, as2To, digest, cipher, asyncUrl, subject, from, useDmz, basicUser, basicPassword;
		boolean compress;
		int wait = 600;
		KeystoreRef signKey, partner, tls;
		Map headers = new LinkedHashMap();
		List<String> warnings = new ArrayList<String>(), refusals = new ArrayList<String>();

		public int mdnWaitSeconds() throws Exception {
			return wait;
		}

		public URI url() throws Exception {
			return url;
		}

		public List<String> warnings() throws Exception {
			return warnings;
		}

		public List<String> refusals() throws Exception {
			return refusals;
		}

		public boolean usable() throws Exception {
			return refusals.isEmpty();
		}

		public Object signDigest() throws Exception {
			return digest;
		}

		public KeystoreRef signKey() throws Exception {
			return signKey;
		}

		public KeystoreRef partnerCertificate() throws Exception {
			return partner;
		}

		public KeystoreRef tlsClientKey() {
			return tls;
		}

		public String as2From() {
			return as2From;
		}

		public String as2To() {
			return as2To;
		}

		public String basicUser() {
			return basicUser;
		}

		public String basicPassword() throws Exception {
			return basicPassword;
		}

		public String useDmz() {
			return useDmz;
		}

		public String toString() {
			return "url=" + url + " as2From=" + as2From + " as2To=" + as2To + " sign=" + digest + " encrypt=" + cipher + " compress=" + compress + " mdn=" + (asyncUrl == null ? "sync" : "async " + asyncUrl) + " mdnWaitSeconds=" + wait;
		}
	}

	public static class KeystoreRef {
		final String path, format, alias, password, keyPassword;

		KeystoreRef(String path, String format, String alias, String password, String keyPassword) {
			this.path = path;
			this.format = format;
			this.alias = alias;
			this.password = password;
			this.keyPassword = keyPassword;
		}

		public String path() {
			return path;
		}

		public String format() throws Exception {
			return format;
		}

		public String alias() throws Exception {
			return alias;
		}

		public String password() {
			return password;
		}

		public String keyPassword() {
			return keyPassword;
		}
	}
}
