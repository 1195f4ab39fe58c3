// Stand-in for the host's AS2 MDN modes: not joined yet.
package com.crushftp.as2core.outbound;

public enum MdnMode {
	ASYNC
}
