// Stand-in for the host's AS2 send result: what one POST came to.
package com.crushftp.as2core.client;

import java.time.Duration;

public class SendResult {
	final Outcome outcome;
	final int httpStatus;
	final RawMdn rawMdn;
	final String detail;
	final Duration retryAfter;
	final boolean bodySent;

	public SendResult(Outcome outcome, int httpStatus, RawMdn rawMdn, String detail, Duration retryAfter, boolean bodySent) {
		this.outcome = outcome;
		this.httpStatus = httpStatus;
		this.rawMdn = rawMdn;
		this.detail = detail;
		this.retryAfter = retryAfter;
		this.bodySent = bodySent;
	}

	public Outcome outcome() {
		return outcome;
	}

	public int httpStatus() {
		return httpStatus;
	}

	public boolean bodySent() throws Exception {
		return bodySent;
	}

	public Duration retryAfter() throws Exception {
		return retryAfter;
	}

	public RawMdn rawMdn() throws Exception {
		return rawMdn;
	}

	public String detail() {
		return detail;
	}
}
