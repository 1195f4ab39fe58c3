// Stand-in for the host's S3 client: S3 and the cloud's instance metadata are not part of this project; getClient hands out no S3 client, and Http's iam_lookup is answered that no metadata service is reachable here.
package com.crushftp.client;

import java.util.Properties;
import java.util.Vector;

public class S3CrushClient extends GenericClient {
	public S3CrushClient(String url, String header, Vector log) throws Exception {
		super(header, log);
		this.url = url;
	}

	public void setConfigObj(Properties config) throws Exception {
		this.config.putAll(config);
	}

	public Properties getEC2Credentials(String instance_profile_name) throws Exception {
		throw new Exception("No cloud instance metadata service is reachable here: " + instance_profile_name);
	}

	public String getEC2Region() throws Exception {
		throw new Exception("No cloud instance metadata service is reachable here.");
	}

	public boolean delete2(String path) throws Exception {
		throw new Exception("No S3 store is connected here: " + path);
	}
}
