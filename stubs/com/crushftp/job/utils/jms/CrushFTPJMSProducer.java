// Stand-in for the host's JMS producer: sends text and bytes messages.
package com.crushftp.job.utils.jms;

import jakarta.jms.BytesMessage;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class CrushFTPJMSProducer {
	Session session;
	MessageProducer producer;

	public CrushFTPJMSProducer(Session session, MessageProducer producer) {
		this.session = session;
		this.producer = producer;
	}

	public void send(String s) throws Exception {
		producer.send(session.createTextMessage(s));
	}

	public void sendBytes(byte[] b) throws Exception {
		BytesMessage m = session.createBytesMessage();
		m.writeBytes(b);
		producer.send(m);
	}

	/** Sends the stream's bytes with the item's keys as string properties (not url and path, which locate the file on this side). */
	public void sendBytes(InputStream in, Properties props) throws Exception {
		BytesMessage m = session.createBytesMessage();
		m.writeBytes(in.readAllBytes());
		in.close();
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			String k = "" + e.nextElement();
			if (k.matches("[A-Za-z_]\\w*") && !k.startsWith("JMS") && !k.equals("url") && !k.equals("path"))
				m.setStringProperty(k, "" + props.get(k));
		}
		producer.send(m);
	}

	public void close() throws Exception {
		producer.close();
	}
}
