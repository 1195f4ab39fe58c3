// Stand-in for the host's AS2 message packager: packs the payload with As2Msg into the body file and its headers.
package com.crushftp.as2core.outbound;

import com.crushftp.client.As2Msg;

import jakarta.mail.internet.MimeBodyPart;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OutboundPackager {
	public OutboundPackager(SecureRandom random) throws Exception {
	}

	public PackagedMessage packageTo(Path body, List<Payload> payloads, OutboundSettings settings, String uuid, Object o) throws Exception {
		Payload p = payloads.get(0);
		OutboundSettings.Builder b = settings.b;
		byte[] data;
		InputStream in = p.source.open();
		try {
			data = in.readAllBytes();
		} finally {
			in.close();
		}
		Object[] m = As2Msg.pack(data, p.name, b.compress, b.digest == null ? "sha-256" : b.digest, b.key, b.cert, b.cipher, b.cipher == null ? null : b.partner);
		Object[] e = As2Msg.split(As2Msg.entity((MimeBodyPart) m[0]));
		Files.write(body, (byte[]) e[1]);
		String id = "<" + uuid + "@" + b.domain + ">";
		Vector h = As2Msg.headers(b.version, b.as2From, b.as2To, b.subject, b.from, id, (String) e[0], (String) m[1], b.asyncUrl);
		if (b.product != null)
			h.addElement("User-Agent: " + b.product);
		for (Iterator i = p.headers.entrySet().iterator(); i.hasNext();) {
			Map.Entry x = (Map.Entry) i.next();
			h.addElement(x.getKey() + ": " + x.getValue());
		}
		return new PackagedMessage(uuid, id, h, body, b.asyncUrl == null ? MdnMode.SYNC : MdnMode.ASYNC, (String) m[1]);
	}
}
