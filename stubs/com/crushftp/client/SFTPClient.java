// Stand-in for the host's SFTP client: not joined yet.
package com.crushftp.client;

import java.util.Vector;

public class SFTPClient extends GenericClient {
	private SFTPClient(String header, Vector log) {
		super(header, log);
		throw new UnsupportedOperationException("not joined yet");
	}
}
