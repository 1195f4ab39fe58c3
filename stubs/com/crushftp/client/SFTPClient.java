// Stand-in for the host's SFTP client: SFTP is not part of this project; getClient hands none out, and the tasks only ask whether a client is one.
package com.crushftp.client;

import java.util.Vector;

public class SFTPClient extends GenericClient {
	private SFTPClient(String header, Vector log) {
		super(header, log);
	}
}
