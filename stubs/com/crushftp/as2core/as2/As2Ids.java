// Stand-in for the host's AS2 name helpers: quoting of AS2-From/AS2-To values.
package com.crushftp.as2core.as2;

import com.crushftp.client.As2Msg;

public class As2Ids {
	public static String parse(String s) throws Exception {
		s = s.trim();
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\") : s;
	}

	public static String format(String s) throws Exception {
		return As2Msg.quote(s);
	}
}
