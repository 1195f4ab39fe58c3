// Stand-in for the host's AS2 message packager: not joined yet.
package com.crushftp.as2core.outbound;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;

public class OutboundPackager {
	public OutboundPackager(SecureRandom random) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public PackagedMessage packageTo(Path body, List<Payload> payloads, OutboundSettings settings, String uuid, Object o) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
