// Stand-in for the host's AS2 send result: not joined yet.
package com.crushftp.as2core.client;

import java.time.Duration;

public class SendResult {
	public SendResult(Outcome outcome, int httpStatus, RawMdn rawMdn, String detail, Duration retryAfter, boolean bodySent) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Outcome outcome() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public int httpStatus() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public boolean bodySent() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Duration retryAfter() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public RawMdn rawMdn() throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String detail() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
