// Stand-in for the host's JMS client: not joined yet.
package com.crushftp.job.utils.jms;

import java.util.Properties;

public class CrushFTPJMSClient {
	public static String maskIfSecret(String key, String value) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static CrushFTPJMSClient createClient(Properties p, Properties prefs, Object task_tools) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void connect() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void disconnect() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CrushFTPJMSConsumer getConsumer() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CrushFTPJMSProducer getProducer() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
