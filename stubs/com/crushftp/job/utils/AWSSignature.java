// Stand-in for the host's AWS request signer: not joined yet.
package com.crushftp.job.utils;

import com.crushftp.client.URLConnection;

public class AWSSignature {
	public static boolean enabled() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static String regionFromHost(String host) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static void sign(URLConnection urlc, String access_key, String secret_key, String session_token, String region, String service, byte[] payload, boolean unsigned) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
