// Stand-in for the host's AS2 client options: Basic credentials and the timeout.
package com.crushftp.as2core.client;

public class ClientOptions {
	final String user, password;
	final int timeout;

	public ClientOptions(String user, String password, int timeout) {
		this.user = user;
		this.password = password;
		this.timeout = timeout;
	}
}
