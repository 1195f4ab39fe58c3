/*
 * JUnit tests that run whole As2 jobs against the loopback partner set up by As2Steps. They cover
 * a signed, encrypted and compressed send with a synchronous MDN, the asynchronous MDN paths, and
 * the partner's refusals.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Caps each test at 60 seconds, so a stuck MDN wait fails the test instead of blocking the run.
 */
@Timeout(60)
class As2JobsTest extends As2Steps {
	@Test
	void sendSignedEncryptedCompressedSyncMdn() throws Exception {
		Properties tracker = run(job("as2", as2("as2Compress", "true")), two());
		Properties[] a = sent(tracker);
		Properties item = a[0], enc = a[1], mdn = a[2];
		assertEquals("a.txt", item.getProperty("name"));
		// The ", sha-256" suffix follows the fixture's as2SignType sha256; equality with
		// received-content-mic shows the partner computed the same digest.
		assertTrue(item.getProperty("mic").endsWith(", sha-256"));
		assertEquals(item.getProperty("mic"), item.getProperty("received-content-mic"));
		assertEquals("", item.getProperty("mdn_result"));
		assertTrue(item.getProperty("disposition").endsWith("; processed"));
		assertTrue(enc.getProperty("name").startsWith("a.txt_"));
		assertTrue(mdn.getProperty("name").endsWith(".mdn"));
		assertTrue(new File(new com.crushftp.client.VRL(mdn.getProperty("url")).getPath()).exists());
		assertTrue(log(tracker).contains("MDN received and verified"));
	}

	@Test
	void asyncMdn() throws Exception {
		// mdnWaitSeconds 3 keeps the nomdn case's timeout short.
		String[] async = { "as2AsyncMdn", "true", "as2ResponseUrl", "http://127.0.0.1:" + freePort() + "/mdn", "mdnWaitSeconds", "3" };
		Properties tracker = run(job("as2", as2(async)), two());
		assertEquals("completed", tracker.getProperty("status"), "" + tracker.get("errors"));
		assertEquals("second\r\nfile", got("b.bin"));
		Vector out = out(tracker, "send");
		// 6 is 2 files times an item, encrypted file and receipt each.
		assertEquals(6, out.size());
		assertEquals("", ((Properties) out.elementAt(0)).getProperty("mdn_result"));
		assertTrue(((Properties) out.elementAt(2)).getProperty("name").endsWith(".mdn"));
		// the partner refuses both with receipts that carry no MIC: each is handed on with its receipt, and the step fails
		Properties refused = as2(async);
		refused.put("as2ToPartner", "someone");
		tracker = run(job("as2", refused), two());
		// The refused run still hands on all 6 outputs; the job log is the failure message.
		assertEquals(6, out(tracker, "send").size(), log(tracker));
		assertTrue(log(tracker).contains("did not match with received MIC (NONE)"));
		// no MDN comes: the step fails on the wait
		partner.mode = "nomdn";
		tracker = run(job("as2", as2(async)), two());
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("Timeout reached while waiting for MDN responses."));
	}

	@Test
	void partnerErrorsAndMicMismatch() throws Exception {
		partner.mode = "badmic";
		Properties tracker = run(job("as2", as2()), two());
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("did not match with received MIC (AAAA"));
		// sent to another AS2 name: the partner answers an error MDN, the POST is retried, then the step fails
		partner.mode = "ok";
		// probe is linked only to send's failure path, so ran being "send,probe" shows the send
		// step failed.
		Properties send = as2("as2ToPartner", "someone"), probe = task("Java", "probe", "full_class", Lingers.class.getName(), "wait", "1500", "code", "tasks.As2Task");
		link(send, "failure", probe);
		tracker = run(graph("as2", send, probe), files(new File(dir, "in2"), "c.txt", "x"));
		assertEquals("send,probe", ran(tracker));
		assertTrue(log(tracker).contains("AS2 partner refused the message: automatic-action/MDN-sent-automatically; processed/error: unknown-trading-partner"));
		assertFalse(Lingers.running, "the MDN collector outlives the task");
	}
}
