// Stand-in for the host's AS2 item-property names: not joined yet.
package com.crushftp.as2core.compat;

public class LegacyItemProperties {
	public static String mdnFileName(String message_id) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
