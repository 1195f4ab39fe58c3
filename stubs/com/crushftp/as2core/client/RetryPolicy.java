// Stand-in for the host's AS2 retry policy: not joined yet.
package com.crushftp.as2core.client;

import java.time.Duration;

public class RetryPolicy {
	public Duration delayBefore(int attempt, Duration retryAfter, Duration elapsed) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
