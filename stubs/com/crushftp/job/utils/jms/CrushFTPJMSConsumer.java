// Stand-in for the host's JMS consumer: receives one message at a time and writes its body out.
package com.crushftp.job.utils.jms;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.TextMessage;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

public class CrushFTPJMSConsumer {
	MessageConsumer consumer;
	long timeout;
	Message m;

	public CrushFTPJMSConsumer(MessageConsumer consumer, long timeout) {
		this.consumer = consumer;
		this.timeout = timeout;
	}

	/** Waits up to the timeout for a message; gives its properties and id, or null when none came. */
	public Properties loadMessage() throws Exception {
		m = consumer.receive(timeout);
		if (m == null)
			return null;
		Properties p = new Properties();
		for (Enumeration e = m.getPropertyNames(); e.hasMoreElements();) {
			String k = "" + e.nextElement();
			p.put(k, "" + m.getObjectProperty(k));
		}
		p.put("JMSMessageID", "" + m.getJMSMessageID());
		p.put("JMSTimestamp", "" + m.getJMSTimestamp());
		return p;
	}

	/** Writes the loaded message's body (text as UTF-8, or bytes) to out, closes out and acknowledges the message. */
	public void consumeMessage(OutputStream out) throws Exception {
		byte[] b;
		if (m instanceof TextMessage)
			b = ("" + ((TextMessage) m).getText()).getBytes("UTF-8");
		else if (m instanceof BytesMessage) {
			b = new byte[(int) Math.min(((BytesMessage) m).getBodyLength(), 10485761)];
			((BytesMessage) m).readBytes(b);
		} else
			b = m.getBody(byte[].class);
		if (b.length > 10485760) {
			m.acknowledge();
			throw new Exception("Error: Message processing failed: Size limit exceeded 10 MB.");
		}
		out.write(b);
		out.close();
		m.acknowledge();
	}

	public void close() throws Exception {
		consumer.close();
	}
}
