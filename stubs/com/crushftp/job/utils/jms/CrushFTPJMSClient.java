// Stand-in for the host's JMS client: a jakarta.jms connection and session from the JNDI settings of jms_config_data.
package com.crushftp.job.utils.jms;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.Session;

import java.util.Properties;

import javax.naming.InitialContext;

public class CrushFTPJMSClient {
	Properties p;
	Properties prefs;
	Connection connection;
	Session session;
	Destination destination;

	/** Hides passwords, JNDI credentials and secrets in the log. */
	public static String maskIfSecret(String key, String value) throws Exception {
		String k = key.toLowerCase();
		return k.contains("password") || k.contains("credentials") || k.contains("secret") ? "****" : value;
	}

	public static CrushFTPJMSClient createClient(Properties p, Properties prefs, Object task_tools) throws Exception {
		CrushFTPJMSClient c = new CrushFTPJMSClient();
		c.p = p;
		c.prefs = prefs;
		return c;
	}

	/** Looks up the connection factory (jms.connection_factory, default ConnectionFactory) and the destination (jms.destination), then connects. */
	public void connect() throws Exception {
		InitialContext ctx = new InitialContext(p);
		try {
			ConnectionFactory cf = (ConnectionFactory) ctx.lookup(p.getProperty("jms.connection_factory", "ConnectionFactory"));
			destination = (Destination) ctx.lookup(p.getProperty("jms.destination", ""));
			String user = p.getProperty("java.naming.security.principal");
			connection = user == null ? cf.createConnection() : cf.createConnection(user, p.getProperty("java.naming.security.credentials"));
			connection.start();
			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		} finally {
			ctx.close();
		}
	}

	public void disconnect() throws Exception {
		if (connection != null)
			connection.close();
		connection = null;
	}

	public CrushFTPJMSConsumer getConsumer() throws Exception {
		return new CrushFTPJMSConsumer(session.createConsumer(destination), Long.parseLong(prefs.getProperty("jms_consumer_timeout", "1000")));
	}

	public CrushFTPJMSProducer getProducer() throws Exception {
		return new CrushFTPJMSProducer(session, session.createProducer(destination));
	}
}
