// Stand-in for the host's reader of AS2 task settings: not joined yet.
package com.crushftp.as2core.compat;

import java.net.URI;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import com.crushftp.as2core.client.ClientOptions;
import com.crushftp.as2core.client.MdnTrust;
import com.crushftp.as2core.client.RetryPolicy;
import com.crushftp.as2core.crypto.CryptoPolicy;
import com.crushftp.as2core.outbound.OutboundSettings;
import com.crushftp.as2core.outbound.Payload;

public class LegacyTaskSettings {
	public static Config parse(Properties p) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static ClientOptions clientOptions(Config c, String basic_password) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static MdnTrust mdnTrust(Config c, X509Certificate partner, CryptoPolicy policy) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static RetryPolicy retryPolicy() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static Payload payload(Config c, Path p) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static Map payloadHeaders(Config c) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static OutboundSettings.Builder toBuilder(Config c, PrivateKey key, X509Certificate cert, X509Certificate partner, CryptoPolicy policy) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static CryptoPolicy policyNeeded(Config c) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static boolean needsHostDecryption(String s) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static class Config {
		public int mdnWaitSeconds() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public URI url() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public List<String> warnings() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public List<String> refusals() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public boolean usable() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public Object signDigest() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public KeystoreRef signKey() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public KeystoreRef partnerCertificate() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public KeystoreRef tlsClientKey() {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String as2From() {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String as2To() {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String basicUser() {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String basicPassword() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String useDmz() {
			throw new UnsupportedOperationException("not joined yet");
		}
	}

	public static class KeystoreRef {
		public String path() {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String format() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String alias() throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String password() {
			throw new UnsupportedOperationException("not joined yet");
		}

		public String keyPassword() {
			throw new UnsupportedOperationException("not joined yet");
		}
	}
}
