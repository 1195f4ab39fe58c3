// Stand-in for the host's Kafka producer: not joined yet.
package com.crushftp.job.utils;

import java.util.Properties;

public class CrushFTPKafkaProducer {
	public static void loadConfig(Properties p) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CrushFTPKafkaProducer(Properties prefs, Object task_tools) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void testConnection() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void sendData(String topic, String key, byte[] data) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void close() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
