// Stand-in for the host's JMS producer: not joined yet.
package com.crushftp.job.utils.jms;

import java.io.InputStream;
import java.util.Properties;

public class CrushFTPJMSProducer {
	public void send(String s) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void sendBytes(byte[] b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void sendBytes(InputStream in, Properties props) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void close() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
