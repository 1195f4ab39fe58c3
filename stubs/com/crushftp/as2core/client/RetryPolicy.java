// Stand-in for the host's AS2 retry policy: up to 5 retries, 1 to 5 s apart, or the partner's Retry-After.
package com.crushftp.as2core.client;

import java.time.Duration;

public class RetryPolicy {
	public Duration delayBefore(int attempt, Duration retryAfter, Duration elapsed) throws Exception {
		if (attempt > 5)
			return null;
		Duration d = Duration.ofSeconds(attempt);
		return retryAfter != null && retryAfter.compareTo(d) > 0 ? retryAfter : d;
	}
}
