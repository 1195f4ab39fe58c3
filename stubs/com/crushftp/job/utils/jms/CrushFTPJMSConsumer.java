// Stand-in for the host's JMS consumer: not joined yet.
package com.crushftp.job.utils.jms;

import java.io.OutputStream;
import java.util.Properties;

public class CrushFTPJMSConsumer {
	public Properties loadMessage() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void consumeMessage(OutputStream out) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void close() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
