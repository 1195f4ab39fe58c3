// Stand-in for the host's AS2 item-property names: the receipt file name of a message id.
package com.crushftp.as2core.compat;

import com.crushftp.client.As2Msg;

public class LegacyItemProperties {
	public static String mdnFileName(String message_id) throws Exception {
		return As2Msg.mdnFileName(message_id);
	}
}
