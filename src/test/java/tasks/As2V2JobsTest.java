/*
 * Runs AS2 v2 send jobs against the test partner from As2Steps. Each test checks what a run leaves
 * behind: the tracker status, the log text, the items handed on and the host's record for each
 * message. as2 sets every job to the v2 engine with compression and a three-second MDN wait.
 * delivered is the shared check for a clean send of two files. Tests change shared state
 * (partner.mode, Common.dmz_mode, Task.bridge), and the two global settings are put back in
 * finally blocks.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import com.crushftp.client.Common;
import com.crushftp.client.VRL;

import crushftp.handlers.TaskBridge;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class As2V2JobsTest extends As2Steps {
	/**
	 * Lays the given key/value pairs over the v2 defaults, so a caller can override them. A
	 * trailing key with no value is skipped, because the loop needs x + 1 < kv.length.
	 */
	Properties as2(String... kv) {
		Properties t = super.as2("as2_engine", "v2", "as2Compress", "true", "mdnWaitSeconds", "3");
		for (int x = 0; x + 1 < kv.length; x += 2)
			t.put(kv[x], kv[x + 1]);
		return t;
	}

	/** The six items out of a step that sent a.txt and b.bin: item, encrypted file and receipt each. */
	void delivered(Properties tracker) throws Exception {
		Properties[] a = sent(tracker);
		Properties item = a[0], enc = a[1], mdn = a[2];
		assertEquals("DELIVERED", item.getProperty("as2_outcome"));
		assertTrue(item.getProperty("mic").endsWith(", sha-256"));
		assertEquals("", item.getProperty("mdn_result"));
		assertTrue(item.getProperty("mdn_http_response").contains("Received-Content-MIC: " + item.getProperty("mic")));
		assertTrue(enc.getProperty("name").endsWith(".encrypted"));
		// The receipt's url is parsed into a local path, and that path must exist on disk.
		assertTrue(new File(new VRL(mdn.getProperty("url")).getPath()).exists());
		// the receipt is named after the message id, <uuid@domain>, and the host's record of that uuid is settled
		String n = mdn.getProperty("name");
		// For a receipt named <abc@host>, substring(1, indexOf('@')) gives abc, which is the key
		// looked up in TaskBridge.as2v2_records.
		assertEquals("delivered", ((Properties) TaskBridge.as2v2_records.get(n.substring(1, n.indexOf('@')))).getProperty("state"));
	}

	@Test
	void sendSyncMdn() throws Exception {
		delivered(run(job("as2v2", as2()), two()));
	}

	@Test
	void asyncMdnAndDeadline() throws Exception {
		// The MDN response url points at a port that freePort returns for this run.
		String[] async = { "as2AsyncMdn", "true", "as2ResponseUrl", "http://127.0.0.1:" + freePort() + "/mdn" };
		delivered(run(job("as2v2", as2(async)), two()));
		partner.mode = "nomdn";
		Properties tracker = run(job("as2v2", as2(async)), two());
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("Timeout reached while waiting for the MDN of file://"));
		// A delivered run hands on six items; this run must hand on four.
		assertEquals(4, out(tracker, "send").size());
	}

	@Test
	void refusals() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "x");
		Common.dmz_mode = true;
		try {
			Properties tracker = run(job("as2v2", as2()), items);
			assertEquals("completed-errors", tracker.getProperty("status"));
			assertTrue(log(tracker).contains("AS2 v2 not available: AS2 v2 tasks do not run in a DMZ"));
		} finally {
			Common.dmz_mode = false;
		}
		// The bridge is saved here and put back in finally, so later tests find it again.
		Object bridge = Task.getBridge();
		Task.bridge = null;
		try {
			Properties tracker = run(job("as2v2", as2()), items);
			assertTrue(log(tracker).contains("(no TaskBridge in this process)"));
		} finally {
			Task.bridge = bridge;
		}
		// a MIC that does not match settles the message as MIC_MISMATCH
		partner.mode = "badmic";
		Properties tracker = run(job("as2v2", as2()), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("ended MIC_MISMATCH"));
	}
}
