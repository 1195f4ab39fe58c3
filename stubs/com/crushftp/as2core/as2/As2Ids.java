// Stand-in for the host's AS2 message-id helpers: not joined yet.
package com.crushftp.as2core.as2;

public class As2Ids {
	public static String parse(String s) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static String format(String s) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
