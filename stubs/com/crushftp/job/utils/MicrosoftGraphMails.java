// Stand-in for the host's Microsoft Graph mail client: not joined yet.
package com.crushftp.job.utils;

import java.util.Properties;
import java.util.Vector;

public class MicrosoftGraphMails {
	public MicrosoftGraphMails(Properties prefs) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String get_user_id(String s) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String get_mails_folder(String user_id, String folder) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Vector get_messages(String user_id, String folder, String s3, String s4, int max) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Vector get_attachments(String user_id, String folder, String mail_id) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getBearer() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void mark_message_as_read(String user_id, String folder, String mail_id) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void copy_message(String user_id, String folder, String mail_id, String dest_folder) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void delete_message(String user_id, String folder, String mail_id) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void msg(Exception e) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void msg(String s) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
