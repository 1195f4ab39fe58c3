/*
 * Runs the Email, PopImap and MicrosoftMails job steps against an in-process GreenMail server and
 * a folder of .eml files. GreenMail starts fresh with SMTP, POP3 and IMAP on dynamic ports before
 * each test and stops after it, so every test starts with empty mailboxes. Helpers build raw
 * multipart messages and task settings with defaults that each call can override. Host-wide
 * settings go into Common.System2 and are removed in finally blocks, since that map is shared
 * static state.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import com.crushftp.client.Common;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailJobsTest {
	@TempDir
	File dir;
	GreenMail mail;
	GreenMailUser joe;
	String smtp;

	@BeforeEach
	void setUp() {
		home(dir);
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		// Gives joe a mailbox with login joe and password secret; the PopImap settings below log
		// in with these.
		joe = mail.setUser("joe@example.com", "joe", "secret");
		// Host and port in the form the Email task's smtp_server takes.
		smtp = "127.0.0.1:" + mail.getSmtp().getPort();
	}

	@AfterEach
	void tearDown() {
		mail.stop();
	}

	/**
	 * Builds a raw CRLF message with boundary b: a text part "hello " + subject and one attachment
	 * named att. For example eml(ann, "report", "r.csv") gives body "hello report" and r.csv
	 * holding "data of r.csv".
	 */
	static String eml(String from, String subject, String att) {
		return "From: " + from + "\r\nTo: joe@example.com\r\nSubject: " + subject + "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nhello " + subject
				+ "\r\n--b\r\nContent-Type: text/plain; name=" + att + "\r\nContent-Disposition: attachment; filename=" + att + "\r\n\r\ndata of " + att + "\r\n--b--\r\n";
	}

	/**
	 * Parses the raw text with a default mail session so GreenMail can deliver it.
	 */
	static MimeMessage mime(String eml) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml.getBytes()));
	}

	/**
	 * Defaults point a custom SMTP step at GreenMail with no delay. Pairs in kv are put after
	 * them, so a repeated key replaces its default.
	 */
	Properties email(String name, String... kv) {
		Properties t = task("Email", name, "smtp_custom", "true", "smtp_server", smtp, "emailFrom", "jobs@example.com", "emailTo", "joe@example.com", "emailSubject", "files {name}", "emailBody", "body", "delay", "0");
		for (int x = 0; x + 1 < kv.length; x += 2)
			t.put(kv[x], kv[x + 1]);
		return t;
	}

	/**
	 * Counts the body and attachment parts; this only works when the content is multipart.
	 */
	static int parts(MimeMessage m) throws Exception {
		return ((Multipart) m.getContent()).getCount();
	}

	@Test
	void emailJob() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one", "b.csv", "two");
		// Without loop_items one mail carries all items: {name} resolves from the first item, and
		// both files are attached.
		Properties tracker = run(job("mail", email("send", "emailCc", "ann@example.com", "emailBcc", "bob@example.com", "emailReplyTo", "help@example.com", "emailBody", "<b>{name}</b>", "smtp_html", "true", "attachFiles", "true")), items);
		assertEquals("completed", tracker.getProperty("status"));
		MimeMessage[] got = mail.getReceivedMessages();
		// GreenMail keeps one copy per recipient, so the three copies are one message sent to
		// three addresses.
		assertEquals(3, got.length); // to, cc and bcc each get it
		MimeMessage m = got[0];
		assertEquals("files a.txt", m.getSubject());
		assertEquals("jobs@example.com", m.getFrom()[0].toString());
		assertEquals("help@example.com", m.getReplyTo()[0].toString());
		assertEquals("ann@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
		// Bcc recipients receive the message but get no Bcc header.
		assertNull(m.getRecipients(Message.RecipientType.BCC));
		Multipart mp = (Multipart) m.getContent();
		assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
		assertEquals("<b>a.txt</b>", mp.getBodyPart(0).getContent());
		// The HTML body is part 0 and a.txt and b.csv are parts 1 and 2.
		assertEquals(3, mp.getCount());
		assertEquals("b.csv", mp.getBodyPart(2).getFileName());
		assertEquals("two", new String(mp.getBodyPart(2).getInputStream().readAllBytes()));
		assertEquals(2, out(tracker, "send").size());
	}

	@Test
	void loopFilterAndNoItems() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one", "b.txt", "two", "c.csv", "three");
		// one mail per matching item, each with its own file
		Properties tracker = run(job("mail", email("send", "loop_items", "true", "sourceFilter", "*.txt", "attachFiles", "true")), items);
		assertEquals("completed", tracker.getProperty("status"));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("files b.txt", got[1].getSubject());
		// Two parts: the body and the one matching file.
		assertEquals(2, parts(got[1]));
		assertEquals("b.txt", ((Multipart) got[1].getContent()).getBodyPart(1).getFileName());
		// c.csv gets no mail but is still handed on with the other two, so three go on.
		assertEquals(3, out(tracker, "send").size());
		// loop_items neither true nor false: one mail for all, sent once
		mail.purgeEmailFromAllMailboxes();
		Properties job = job("mail", email("send", "loop_items", ""));
		// A negative max runtime is set on the job itself, and the single send still completes.
		job.put("max_runtime_minutes", "-5");
		assertEquals("completed", run(job, items).getProperty("status"));
		assertEquals(1, mail.getReceivedMessages().length);
		// attachFiles off: the mail goes without files
		mail.purgeEmailFromAllMailboxes();
		run(job("mail", email("send", "sourceFilter", "*.csv")), items);
		// One part: the body alone.
		assertEquals(1, parts(mail.getReceivedMessages()[0]));
		// with no items one mail still goes, and the placeholder is no attachment
		mail.purgeEmailFromAllMailboxes();
		tracker = run(job("mail", email("send", "attachFiles", "true", "emailSubject", "nothing")), new Vector());
		assertEquals("completed", tracker.getProperty("status"));
		// With an empty item list the attachment setting adds no part.
		assertEquals(1, parts(mail.getReceivedMessages()[0]));
		assertEquals(0, out(tracker, "send").size());
	}

	@Test
	void hostMailAndBadAddress() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one", "b.txt", "two");
		Properties template = new Properties();
		template.put("emailFrom", "jobs@example.com");
		template.put("emailReplyTo", "joe@example.com");
		template.put("emailSubject", "failed {name}");
		template.put("emailBody", "job failed");
		// The host-wide SMTP server that is used when smtp_custom is false.
		Common.System2.put("smtp_server", smtp);
		PrintStream stdout = System.out;
		// Captures stdout, where the alert line is printed.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			// without smtp_custom the mail goes by the bridge with the host's settings
			Properties t = email("send");
			t.remove("smtp_server");
			// Without smtp_server in the task and with smtp_custom false, sending goes through the
			// bridge to the host setting above.
			t.put("smtp_custom", "false");
			assertEquals("completed", run(job("mail", t), items).getProperty("status"));
			assertEquals("files a.txt", mail.getReceivedMessages()[0].getSubject());
			// a bad address fails the step after its retries and reaches the alert; with a template the host
			// mails the failure
			Common.System2.put("email_template_JOB_FAILURE", template);
			System.setOut(new PrintStream(log, true));
			// The address cannot be parsed, so each of the two retries fails before any delivery.
			Properties tracker = run(job("mail", email("send", "emailTo", "no body@@example", "retry", "2")), items);
			// Restored at once so later assertion output shows; finally restores it again if run
			// throws.
			System.setOut(stdout);
			assertEquals("completed-errors", tracker.getProperty("status"));
			assertTrue(log.toString().contains("ALERT:invalid_email"));
			assertTrue(log(tracker).contains("email results:ERROR:jakarta.mail.internet.AddressException"));
			MimeMessage[] got = mail.getReceivedMessages();
			// One message from the earlier run and one failure mail built from the template; the
			// bad address itself got nothing.
			assertEquals(2, got.length);
			assertEquals("failed b.txt", got[1].getSubject());
			assertEquals("job failed", ((Multipart) got[1].getContent()).getBodyPart(0).getContent());
		} finally {
			System.setOut(stdout);
			Common.System2.remove("smtp_server");
			Common.System2.remove("email_template_JOB_FAILURE");
		}
	}

	Properties popImap(String name, String... kv) {
		// Defaults read over IMAP as joe, mark messages read, and save each body and attachment
		// under dir/mail as {mail_index}_{mail_type}.
		Properties t = task("PopImap", name, "mail_protocol", "imap", "mail_host", "127.0.0.1", "mail_port", "" + mail.getImap().getPort(), "mail_user", "joe", "mail_pass", "secret", "mail_unread", "false", "mail_read", "true",
				"mail_download_url", dir + "/mail/", "mail_filename_pattern", "{mail_index}_{mail_type}", "mail_body_as_file", "true");
		for (int x = 0; x + 1 < kv.length; x += 2)
			t.put(kv[x], kv[x + 1]);
		return t;
	}

	@Test
	void popImapJob() throws Exception {
		joe.deliver(mime(eml("ann@example.com", "report", "r.csv")));
		joe.deliver(mime(eml("bob@example.com", "photo", "p.txt")));
		// Target folder for mail_copy_folder, created in joe's IMAP store.
		MailFolder archive = mail.getManagers().getImapHostManager().createMailbox(joe, "Archive");
		Vector items = files(new File(dir, "in"), "a.txt", "one", "b.txt", "two");
		// the licence gate stays closed
		Properties tracker = run(job("pop", popImap("read")), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("only for Enterprise"));
		// Opens the licence check for this step; removed in finally so other tests see the gate
		// closed.
		Common.System2.put("enterprise_level", "1");
		try {
			tracker = run(job("pop", popImap("read", "mail_copy_folder", "Archive")), items);
			assertEquals("completed", tracker.getProperty("status"));
			// Index 0 is ann's message, and its attachment keeps its name: 0_r.csv.
			assertEquals("data of r.csv", Files.readString(new File(dir, "mail/0_r.csv").toPath()));
			assertEquals("hello photo", Files.readString(new File(dir, "mail/1_body.txt").toPath()));
			assertEquals(6, out(tracker, "read").size()); // the two items and four files
			assertEquals(2, archive.getMessageCount());
			// mail_read has flagged the second inbox message as seen.
			assertTrue(mail.getManagers().getImapHostManager().getInbox(joe).getMessages().get(1).getFlags().contains(Flags.Flag.SEEN));
			// unread only: nothing left; POP3 reads them again, filtered by sender and file name, and deletes
			tracker = run(job("pop", popImap("read", "mail_unread", "true")), new Vector());
			assertEquals(0, out(tracker, "read").size());
			tracker = run(job("pop", popImap("read", "mail_protocol", "pop3", "mail_port", "" + mail.getPop3().getPort(), "mail_from_filter", "bob@*", "mail_file_filter", "*.csv", "mail_delete", "true")), new Vector());
			assertEquals(1, out(tracker, "read").size());
			assertTrue(log(tracker).contains("Skipping message 0 since the sender does not match"));
			// Only one message is removed, so the inbox keeps one of its two.
			assertEquals(1, mail.getManagers().getImapHostManager().getInbox(joe).getMessageCount());
		} finally {
			Common.System2.remove("enterprise_level");
		}
	}

	Properties msMails(String name, String... kv) {
		// Defaults read up to ten messages from joe's Inbox, keep every attachment of any size,
		// and save them as {mail_id}_{mail_type} under dir/ms.
		Properties t = task("MicrosoftMails", name, "ms_mails_user", "joe@example.com", "ms_mails_folder_name", "Inbox", "ms_mails_max_messages", "10", "ms_mails_save_attachments", "true", "ms_mails_file_filter", "*",
				"ms_mails_file_min_bytes", "0", "ms_mails_download_url", dir + "/ms/", "ms_mails_filename_pattern", "{mail_id}_{mail_type}");
		for (int x = 0; x + 1 < kv.length; x += 2)
			t.put(kv[x], kv[x + 1]);
		return t;
	}

	@Test
	void microsoftMailsJob() throws Exception {
		// The mailbox is a folder per user with one subfolder per mail folder, each holding .eml
		// files; ms_graph_mailboxes points at its root.
		File box = new File(dir, "boxes/joe@example.com");
		new File(box, "Inbox").mkdirs();
		new File(box, "Archive").mkdirs();
		Files.writeString(new File(box, "Inbox/m1.eml").toPath(), eml("ann@example.com", "report", "r.csv"));
		Files.writeString(new File(box, "Inbox/m2.eml").toPath(), eml("bob@example.com", "photo", "p.txt"));
		Common.System2.put("ms_graph_mailboxes", dir + "/boxes");
		try {
			Vector items = files(new File(dir, "in"), "a.txt", "one", "b.txt", "two");
			Properties tracker = run(job("ms", msMails("read", "ms_mails_body_as_file", "true", "ms_mails_mark_as_read", "true", "ms_mails_copy_folder_name", "Archive")), items);
			assertEquals("completed", tracker.getProperty("status"));
			// The message id comes from the .eml file name, so m1.eml's attachment is saved as
			// m1_r.csv.
			assertEquals("data of r.csv", Files.readString(new File(dir, "ms/m1_r.csv").toPath()));
			assertEquals("hello photo", Files.readString(new File(dir, "ms/m2_body.txt").toPath()));
			assertEquals(4, out(tracker, "read").size());
			// Marking as read writes a Status: RO header into the .eml file.
			assertTrue(Files.readString(new File(box, "Inbox/m1.eml").toPath()).contains("Status: RO"));
			assertTrue(new File(box, "Archive/m2.eml").exists());
			// message filters: search, filter and max; then delete
			tracker = run(job("ms", msMails("read", "ms_mails_search", "\"photo\"", "ms_mails_filter", "startswith(from/emailAddress/address,'bob') and hasAttachments eq true", "ms_mails_delete_after_process", "true")), items);
			assertEquals(1, out(tracker, "read").size());
			// Deleting after processing removes the .eml file from Inbox.
			assertFalse(new File(box, "Inbox/m2.eml").exists());
			tracker = run(job("ms", msMails("read", "ms_mails_filter", "isRead eq false")), items);
			// m1 was marked read in the first run and m2 deleted in the second, so no unread
			// message is left.
			assertEquals(0, out(tracker, "read").size());
			// a filter the mailbox can't read fails the step
			tracker = run(job("ms", msMails("read", "ms_mails_filter", "receivedDateTime gt 2020")), items);
			assertEquals("completed-errors", tracker.getProperty("status"));
		} finally {
			Common.System2.remove("ms_graph_mailboxes");
		}
	}
}
