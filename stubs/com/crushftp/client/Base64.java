// Stand-in for the host's Base64: plain java.util.Base64 encoding and decoding.
package com.crushftp.client;

public class Base64 {
	public static byte[] decode(String s) throws Exception {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String encodeBytes(byte[] b) throws Exception {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
