// Stand-in for the host's AS2 client: POSTs a packaged message over the supplied socket and reads the answer and its MDN.
package com.crushftp.as2core.client;

import com.crushftp.as2core.http.SocketSupplier;
import com.crushftp.as2core.outbound.MdnMode;
import com.crushftp.as2core.outbound.PackagedMessage;
import com.crushftp.client.As2Msg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.Vector;

public class As2Client {
	final SocketSupplier supplier;
	final ClientOptions options;

	public As2Client(SocketSupplier supplier, ClientOptions options) throws Exception {
		this.supplier = supplier;
		this.options = options;
	}

	public SendResult send(PackagedMessage pm, URI url, MdnTrust trust) throws Exception {
		Object[] r;
		try {
			Vector h = new Vector(pm.headers());
			if (options.user != null)
				h.addElement("Authorization: Basic " + java.util.Base64.getEncoder().encodeToString((options.user + ":" + options.password).getBytes("UTF8")));
			int port = url.getPort() > 0 ? url.getPort() : url.getScheme().equalsIgnoreCase("https") ? 443 : 80;
			r = As2Msg.post(supplier.connect(url, InetAddress.getByName(url.getHost()), options.timeout), url.getHost(), port, url.getRawPath(), h, Files.newInputStream(pm.body()), Files.size(pm.body()));
		} catch (IOException e) {
			return new SendResult(Outcome.RETRYABLE, 0, null, "the POST failed: " + e.getMessage(), null, false);
		}
		int status = ((Integer) r[0]).intValue();
		Properties rh = (Properties) r[1];
		byte[] body = (byte[]) r[2];
		if (status == 408 || status == 429 || status >= 500)
			return new SendResult(Outcome.RETRYABLE, status, null, "HTTP " + status, rh.containsKey("retry-after") ? Duration.ofSeconds(Long.parseLong(rh.getProperty("retry-after").trim())) : null, true);
		if (status / 100 != 2)
			return new SendResult(Outcome.REJECTED, status, null, "HTTP " + status + ": " + new String(body, 0, Math.min(200, body.length), "UTF8"), null, true);
		if (pm.mdnMode() == MdnMode.ASYNC)
			return new SendResult(Outcome.ASYNC_PENDING, status, null, "", null, true);
		byte[] raw = As2Msg.keep(rh.getProperty("content-type", ""), body);
		RawMdn mdn = new RawMdn(rh.getProperty("content-type"), raw);
		try {
			Properties info = As2Msg.readMdn(raw, trust.certs.isEmpty() ? null : trust.certs.get(0));
			if (info.getProperty("signed") == null && !trust.acceptUnsignedMdn())
				return new SendResult(Outcome.FATAL, status, mdn, "the MDN is not signed", null, true);
			if (!trust.lenientOriginalMessageId() && !pm.messageId().equals(info.getProperty("original-message-id")))
				return new SendResult(Outcome.FATAL, status, mdn, "the MDN answers another message: " + info.getProperty("original-message-id"), null, true);
			return new SendResult(Outcome.valueOf(As2Msg.outcome(info, pm.mic())), status, mdn, info.getProperty("disposition", ""), null, true);
		} catch (Exception e) {
			return new SendResult(Outcome.FATAL, status, mdn, "the MDN could not be read: " + e.getMessage(), null, true);
		}
	}
}
