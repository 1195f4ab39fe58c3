// Stand-in for the host's Glacier client: not joined yet.
package com.crushftp.client;

import java.util.Properties;
import java.util.Vector;

public class GlacierClient extends GenericClient {
	private GlacierClient(String header, Vector log) {
		super(header, log);
		throw new UnsupportedOperationException("not joined yet");
	}

	public static void writeFs(String a, String b, Object c, String d, Properties e) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getVaultName() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String createGetInventoryJob() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getJobStatus(String job_id) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String downloadInventory(String job_id) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
