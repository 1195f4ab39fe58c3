// Stand-in for the host's AS2 MDN modes.
package com.crushftp.as2core.outbound;

public enum MdnMode {
	SYNC, ASYNC
}
