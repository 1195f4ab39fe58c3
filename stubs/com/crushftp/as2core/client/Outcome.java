// Stand-in for the host's AS2 send outcomes.
package com.crushftp.as2core.client;

public enum Outcome {
	DELIVERED, DELIVERED_WITH_WARNING, ACCEPTED, ASYNC_PENDING, RETRYABLE, REJECTED, MIC_MISMATCH, FATAL
}
