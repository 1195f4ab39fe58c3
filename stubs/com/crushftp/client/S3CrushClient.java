// Stand-in for the host's S3 client: not joined yet.
package com.crushftp.client;

import java.util.Properties;
import java.util.Vector;

public class S3CrushClient extends GenericClient {
	public S3CrushClient(String url, String header, Vector log) throws Exception {
		super(header, log);
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setConfigObj(Properties config) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Properties getEC2Credentials(String instance_profile_name) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getEC2Region() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean delete2(String path) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
