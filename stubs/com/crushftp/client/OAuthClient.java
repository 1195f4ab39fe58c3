// Stand-in for the host's OAuth client source: not joined yet.
package com.crushftp.client;

public class OAuthClient {
	public static GenericClient getClient(String url) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
