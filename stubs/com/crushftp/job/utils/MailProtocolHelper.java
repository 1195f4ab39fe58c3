// Stand-in for the host's POP3/IMAP helper: reads a mail store over jakarta.mail and saves bodies and attachments as items.
package com.crushftp.job.utils;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import jakarta.mail.*;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.search.FlagTerm;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

public class MailProtocolHelper {
	// mail_protocol pop3 or imap (default), mail_ssl, mail_host, mail_port, mail_user, mail_pass, mail_inbox
	public static Properties connectMailStore(Properties config) throws Exception {
		String proto = config.getProperty("mail_protocol", "imap").toLowerCase() + (config.getProperty("mail_ssl", "false").equals("true") ? "s" : "");
		Store store = Session.getInstance(new Properties()).getStore(proto);
		String port = config.getProperty("mail_port", "").trim();
		store.connect(config.getProperty("mail_host", "127.0.0.1"), port.equals("") ? -1 : Integer.parseInt(port), config.getProperty("mail_user", ""), Common.encryptDecrypt(config.getProperty("mail_pass", ""), false));
		Folder f = store.getFolder(config.getProperty("mail_inbox", "Inbox"));
		f.open(Folder.READ_WRITE);
		Properties p = new Properties();
		p.put("mailStore", store);
		p.put("srcMailFolder", f);
		return p;
	}

	public static Message[] getMessages(Folder folder, Properties config, boolean unread_only) throws Exception {
		return unread_only ? folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)) : folder.getMessages();
	}

	// A message whose sender or subject misses mail_from_filter / mail_subject_filter is skipped. Otherwise its body
	// (mail_body_as_file) and the attachments matching mail_file_filter are saved under mail_download_url as
	// mail_filename_pattern (default {mail_type}, the file's name), each an item in newItems; then the message is
	// copied to dstMailFolder, its seen flag set as mail_read says, and deleted when mail_delete is true.
	public static Properties processMessage(Properties req) throws Exception {
		Message m = (Message) req.get("message");
		Properties prefs = (Properties) req.get("prefs");
		Task t = (Task) req.get("task_tools");
		Properties res = new Properties();
		if (m.isExpunged()) {
			res.put("status", "expunged");
			return res;
		}
		try {
			Properties mi = new Properties();
			mi.put("mail_index", req.getProperty("index"));
			mi.put("mail_subject", m.getSubject() == null ? "" : m.getSubject());
			mi.put("mail_from", m.getFrom() == null ? "" : ((InternetAddress) m.getFrom()[0]).getAddress());
			mi.put("mail_to", m.getRecipients(Message.RecipientType.TO) == null ? "" : InternetAddress.toString(m.getRecipients(Message.RecipientType.TO)));
			Date date = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate() != null ? m.getReceivedDate() : new Date();
			res.put("date", date);
			res.put("from", mi.getProperty("mail_from"));
			res.put("subject", mi.getProperty("mail_subject"));
			if (!Common.do_search(prefs.getProperty("mail_from_filter", "*"), mi.getProperty("mail_from"), false, 0))
				return skip(res, "the sender does not match");
			if (!Common.do_search(prefs.getProperty("mail_subject_filter", "*"), mi.getProperty("mail_subject"), false, 0))
				return skip(res, "the subject does not match");
			Vector files = new Vector();
			Properties body = new Properties();
			walk(m, files, body);
			if (prefs.getProperty("mail_body_as_file", "false").equals("true") && body.get("body") != null)
				files.insertElementAt(body.get("body"), 0);
			String url = t.replace_vars_path2(prefs.getProperty("mail_download_url", ""), mi, null, t.info);
			if (!url.endsWith("/"))
				url += "/";
			VRL vrl = new VRL(url);
			int saved = 0;
			for (int x = 0; x < files.size(); x++) {
				Part p = (Part) files.elementAt(x);
				String name = p.getFileName() == null ? (p.isMimeType("text/html") ? "body.html" : "body.txt") : MimeUtility.decodeText(p.getFileName());
				if (p.getFileName() != null && !Common.do_search(prefs.getProperty("mail_file_filter", "*"), name, false, 0))
					continue;
				mi.put("mail_type", name);
				name = Common.safe_filename_characters(t.replace_vars_line2(prefs.getProperty("mail_filename_pattern", "{mail_type}"), mi, null, t.info));
				GenericClient c = (GenericClient) req.get("c_dest");
				if (c == null) {
					c = Common.getClient(url, "PopImapTask", (Vector) req.get("clientLogIn"));
					c.login(vrl.getUsername(), vrl.getPassword(), null);
					req.put("c_dest", c);
					res.put("c_dest", c);
				}
				c.makedirs(vrl.getPath());
				InputStream in = p.getInputStream();
				Common.copyStreams(in, c.upload(vrl.getPath() + name, 0, true, true), true, true);
				Properties item = new Properties();
				item.putAll(mi);
				item.put("url", url + Common.url_encode(name));
				item.put("name", name);
				item.put("path", vrl.getPath());
				item.put("size", "" + c.getLength(vrl.getPath() + name));
				item.put("modified", "" + date.getTime());
				item.put("type", "FILE");
				((Vector) req.get("newItems")).addElement(item);
				t.msg("Saved " + name + " of message " + req.getProperty("index") + " to " + vrl.safe());
				saved++;
			}
			if (saved == 0)
				return skip(res, "no file to save");
			if (req.get("dstMailFolder") != null)
				m.getFolder().copyMessages(new Message[] { m }, (Folder) req.get("dstMailFolder"));
			m.setFlag(Flags.Flag.SEEN, prefs.getProperty("mail_read", "false").equalsIgnoreCase("true"));
			if (prefs.getProperty("mail_delete", "false").equals("true"))
				m.setFlag(Flags.Flag.DELETED, true);
			res.put("status", "processed");
		} catch (Exception e) {
			t.msg(e);
			res.put("status", "error");
		}
		return res;
	}

	static Properties skip(Properties res, String reason) {
		res.put("status", "skipped");
		res.put("skip_reason", reason);
		return res;
	}

	// attachments are the parts with a file name; the body is the first text part without one
	static void walk(Part p, Vector files, Properties body) throws Exception {
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int x = 0; x < mp.getCount(); x++)
				walk(mp.getBodyPart(x), files, body);
		} else if (p.getFileName() != null)
			files.addElement(p);
		else if (body.get("body") == null && p.isMimeType("text/*"))
			body.put("body", p);
	}
}
