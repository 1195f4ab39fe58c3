// Stand-in for the host's Microsoft Graph mail client: mailboxes are folders of .eml files, served on loopback.
package com.crushftp.job.utils;

import com.crushftp.client.Common;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.*;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

// A mailbox is <ms_graph_mailboxes>/<user>/<folder>/<id>.eml (ms_graph_mailboxes is a host setting in System2). A
// message is read once it carries the header "Status: RO". The first client starts a loopback server for the
// attachment downloads (/v1.0/users/U/mailFolders/F/messages/ID/attachments/N/$value) and points the host setting
// ms_graph_url, which URLConnection puts in place of Graph's address, at it.
public class MicrosoftGraphMails {
	static HttpServer server;
	static String bearer = "local-" + UUID.randomUUID();
	Properties prefs;

	public MicrosoftGraphMails(Properties prefs) {
		this.prefs = prefs;
		try {
			serve();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static synchronized void serve() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", ex -> {
				String[] s = ex.getRequestURI().getRawPath().split("/");
				byte[] b;
				int code = 200;
				try {
					if (!("Bearer " + bearer).equals(ex.getRequestHeaders().getFirst("Authorization")))
						throw new Exception("401 not signed in");
					b = attachment(read(file(s[3], s[5], s[7])), Integer.parseInt(s[9]));
				} catch (Exception e) {
					// Every failure except the token check answers 404, with the exception's
					// message as a plain string under error, whereas Microsoft Graph wraps its
					// errors in an error object with code and message fields.
					code = ("" + e).indexOf("401") >= 0 ? 401 : 404;
					b = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes("UTF-8");
				}
				ex.sendResponseHeaders(code, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});
			server.start();
		}
		Common.System2.put("ms_graph_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static File dir(String user_id, String folder) throws Exception {
		if (Common.System2.getProperty("ms_graph_mailboxes") == null)
			throw new Exception("No mailboxes: the host setting ms_graph_mailboxes is not set.");
		return new File(Common.System2.getProperty("ms_graph_mailboxes"), Common.url_decode(user_id) + "/" + Common.url_decode(Common.last(folder)));
	}

	static File file(String user_id, String folder, String mail_id) throws Exception {
		return new File(dir(user_id, folder), Common.url_decode(mail_id) + ".eml");
	}

	static MimeMessage read(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			return new MimeMessage(Session.getInstance(new Properties()), in);
		}
	}

	// the attachments (MailProtocolHelper.walk), in order; their ids are 1, 2, ...
	static byte[] attachment(MimeMessage m, int id) throws Exception {
		Vector files = new Vector();
		MailProtocolHelper.walk(m, files, new Properties());
		return ((Part) files.elementAt(id - 1)).getInputStream().readAllBytes();
	}

	public String get_user_id(String s) throws Exception {
		return Common.url_encode(s);
	}

	public String get_mails_folder(String user_id, String folder) throws Exception {
		if (!dir(user_id, Common.url_encode(folder)).isDirectory())
			throw new Exception("Mailbox folder not found: " + folder);
		return "/mailFolders/" + Common.url_encode(folder) + "/";
	}

	// search: words that must all be in the sender, subject or body; filter: clauses joined by "and", each
	// "field eq|ne value", "contains(field,'v')" or "startswith(field,'v')" on subject, from, isRead, hasAttachments,
	// importance
	public Vector get_messages(String user_id, String folder, String search, String filter, int max) throws Exception {
		File[] files = dir(user_id, folder).listFiles((d, n) -> n.endsWith(".eml"));
		Arrays.sort(files);
		Vector v = new Vector();
		for (int x = 0; x < files.length && (max <= 0 || v.size() < max); x++) {
			Properties p = message(files[x]);
			boolean ok = true;
			for (String w : search.replace("\"", " ").trim().split("\\s+"))
				ok &= (p.getProperty("mail_from") + " " + p.getProperty("mail_subject") + " " + p.getProperty("mail_body_content")).toLowerCase().contains(w.toLowerCase());
			// Clauses are split only on and; Graph's $filter also accepts or, not and the gt, lt,
			// ge and le comparisons, which matches does not interpret.
			for (String c : filter.trim().equals("") ? new String[0] : filter.trim().split("(?i)\\s+and\\s+"))
				ok &= matches(p, c.trim());
			if (ok)
				v.addElement(p);
		}
		return v;
	}

	static boolean matches(Properties p, String c) throws Exception {
		Matcher m = Pattern.compile("(?i)(contains|startswith)\\(([\\w/]+)\\s*,\\s*'(.*)'\\)").matcher(c);
		Matcher m2 = Pattern.compile("(?i)([\\w/]+)\\s+(eq|ne)\\s+'?([^']*)'?").matcher(c);
		if (m.matches()) {
			String s = field(p, m.group(2)).toLowerCase(), v = m.group(3).toLowerCase();
			return m.group(1).equalsIgnoreCase("contains") ? s.contains(v) : s.startsWith(v);
		} else if (m2.matches())
			return field(p, m2.group(1)).equalsIgnoreCase(m2.group(3)) == m2.group(2).equalsIgnoreCase("eq");
		throw new Exception("Filter not supported here: " + c);
	}

	static String field(Properties p, String f) throws Exception {
		String s = p.getProperty("mail_" + f.split("/")[0]);
		if (s == null)
			throw new Exception("Unknown field: " + f);
		return s;
	}

	static String addresses(Address[] a) {
		return a == null ? "" : InternetAddress.toString(a);
	}

	Properties message(File f) throws Exception {
		MimeMessage m = read(f);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		Vector files = new Vector();
		Properties text = new Properties();
		MailProtocolHelper.walk(m, files, text);
		Properties p = new Properties();
		p.put("mail_id", f.getName().substring(0, f.getName().length() - 4));
		p.put("mail_subject", m.getSubject() == null ? "" : m.getSubject());
		p.put("mail_from", m.getFrom() == null ? "" : ((InternetAddress) m.getFrom()[0]).getAddress());
		p.put("mail_sender", m.getSender() == null ? p.getProperty("mail_from") : ((InternetAddress) m.getSender()).getAddress());
		p.put("mail_to", addresses(m.getRecipients(Message.RecipientType.TO)));
		p.put("mail_cc", addresses(m.getRecipients(Message.RecipientType.CC)));
		p.put("mail_bcc", addresses(m.getRecipients(Message.RecipientType.BCC)));
		p.put("mail_reply_to", addresses(m.getReplyTo()));
		p.put("mail_sentDateTime", iso.format(m.getSentDate() == null ? new Date(f.lastModified()) : m.getSentDate()));
		// The received time is the file's modification time, so mark_message_as_read, which
		// rewrites the file, moves it; Graph keeps receivedDateTime when a message is marked read.
		p.put("mail_receivedDateTime", iso.format(new Date(f.lastModified())));
		p.put("lastModifiedDateTime_millis", "" + f.lastModified());
		p.put("mail_isRead", "" + "RO".equals(m.getHeader("Status", null)));
		p.put("isRead", p.getProperty("mail_isRead"));
		p.put("mail_hasAttachments", "" + (files.size() > 0));
		p.put("mail_attachments_count", "" + files.size());
		p.put("mail_importance", m.getHeader("Importance", null) == null ? "normal" : m.getHeader("Importance", null).toLowerCase());
		Part body = (Part) text.get("body");
		p.put("mail_body_content", body == null ? "" : "" + body.getContent());
		p.put("mail_body_type", body != null && body.isMimeType("text/html") ? "html" : "text");
		return p;
	}

	public Vector get_attachments(String user_id, String folder, String mail_id) throws Exception {
		Vector files = new Vector(), v = new Vector();
		MailProtocolHelper.walk(read(file(user_id, folder, mail_id)), files, new Properties());
		for (int x = 0; x < files.size(); x++) {
			Part part = (Part) files.elementAt(x);
			Properties a = new Properties();
			a.put("id", "" + (x + 1));
			a.put("name", MimeUtility.decodeText(part.getFileName()));
			a.put("contentType", part.getContentType().split(";")[0]);
			a.put("size", "" + part.getInputStream().readAllBytes().length);
			v.addElement(a);
		}
		return v;
	}

	/**
	 * Gives the random string made once per process, which only the loopback server checks, in
	 * place of the OAuth access token Graph requires.
	 */
	public String getBearer() throws Exception {
		return bearer;
	}

	public void mark_message_as_read(String user_id, String folder, String mail_id) throws Exception {
		File f = file(user_id, folder, mail_id);
		MimeMessage m = read(f);
		m.setHeader("Status", "RO");
		try (OutputStream out = new FileOutputStream(f)) {
			m.writeTo(out);
		}
	}

	public void copy_message(String user_id, String folder, String mail_id, String dest_folder) throws Exception {
		File f = file(user_id, folder, mail_id), d = dir(user_id, dest_folder);
		if (!d.isDirectory())
			throw new Exception("Mailbox folder not found: " + dest_folder);
		// The copy keeps the file name, so it has the same id in the destination folder and
		// replaces any message there with that id; Graph's copy creates a new message with its own
		// id.
		Files.copy(f.toPath(), new File(d, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public void delete_message(String user_id, String folder, String mail_id) throws Exception {
		Files.delete(file(user_id, folder, mail_id).toPath());
	}

	public void msg(Exception e) {
		Common.log("GRAPH", 0, e);
	}

	public void msg(String s) {
		Common.log("GRAPH", 0, s);
	}
}
