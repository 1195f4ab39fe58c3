// Stand-in for the host's POP/IMAP helper: not joined yet.
package com.crushftp.job.utils;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import java.util.Properties;

public class MailProtocolHelper {
	public static Properties connectMailStore(Properties config) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static Message[] getMessages(Folder folder, Properties config, boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static Properties processMessage(Properties p) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
