// Stand-in for an AS2 trading partner: takes AS2 POSTs on loopback, decrypts and verifies them, stores the payloads and answers signed MDNs.
package partner;

import com.crushftp.client.As2Msg;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeBodyPart;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Serves any request on the loopback port as an AS2 message to this alias. It unpacks the message
 * with the partner's key, certificate and micalg (sha-256 when none is named), and saves the
 * payload in inbox. It then builds a signed MDN that reports "processed" or a lower-case error.
 * That MDN goes back in the response, unless Receipt-Delivery-Option names a URL. In that case the
 * response is empty and the MDN is posted to that URL, except in nomdn mode.
 */
public class As2Partner implements HttpHandler {
	/** "ok", "badmic" (answers a wrong MIC) or "nomdn" (sends no asynchronous MDN). */
	public String mode = "ok";
	public final File inbox;
	/** The partner's AS2 name: its key's alias. */
	final String name;
	final PrivateKey key;
	final X509Certificate cert;
	final HttpServer server;

	public As2Partner(int port, File inbox, String keystore, String password, String alias) throws Exception {
		KeyStore ks = KeyStore.getInstance(new File(keystore), password.toCharArray());
		key = (PrivateKey) ks.getKey(alias, password.toCharArray());
		cert = (X509Certificate) ks.getCertificate(alias);
		name = alias;
		this.inbox = inbox;
		inbox.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: As2Partner <port> <inbox folder> <keystore> <password> <alias, its AS2 name> [ok|badmic|nomdn]");
			System.exit(2);
		}
		As2Partner p = new As2Partner(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args[4]);
		if (args.length > 5)
			p.mode = args[5];
		System.out.println("AS2 partner at http://127.0.0.1:" + p.port() + "/ storing into " + p.inbox);
	}

	public void handle(HttpExchange ex) {
		try {
			Headers h = ex.getRequestHeaders();
			String opts = h.getFirst("Disposition-Notification-Options"), async = h.getFirst("Receipt-Delivery-Option");
			String alg = opts == null || opts.indexOf("micalg=") < 0 ? "sha-256" : opts.substring(opts.indexOf("micalg=") + 7).replace("optional,", "").split(",")[0];
			String me = h.getFirst("AS2-To"), mime = "Content-Type: " + h.getFirst("Content-Type");
			if (h.containsKey("Content-Transfer-Encoding"))
				mime += "\r\nContent-Transfer-Encoding: " + h.getFirst("Content-Transfer-Encoding");
			Properties info = new Properties();
			String disposition = "processed";
			try {
				if (!name.equals(me))
					throw new Exception("unknown-trading-partner");
				byte[] payload = As2Msg.unpack(As2Msg.part(mime, ex.getRequestBody().readAllBytes()), key, cert, alg, info);
				String file = new File(info.getProperty("filename")).getName();
				Files.write(new File(inbox, file.equals("") ? "as2_" + System.currentTimeMillis() : file).toPath(), payload);
				System.out.println("received " + file + " (" + payload.length + " bytes) from " + h.getFirst("AS2-From") + ", MIC " + info.getProperty("mic"));
			} catch (Exception e) {
				disposition = "processed/error: " + (("" + e.getMessage()).matches("[a-z-]+") ? e.getMessage() : "unexpected-processing-error");
				System.out.println("refused a message from " + h.getFirst("AS2-From") + ": " + e);
			}
			String mic = info.getProperty("mic");
			if (mode.equals("badmic") && mic != null)
				mic = "AAAA" + mic;
			String fields = "Reporting-UA: As2Partner\r\nOriginal-Recipient: rfc822; " + me + "\r\nFinal-Recipient: rfc822; " + me + "\r\nOriginal-Message-ID: " + h.getFirst("Message-ID") + "\r\nDisposition: automatic-action/MDN-sent-automatically; " + disposition + "\r\n" + (mic == null ? "" : "Received-Content-MIC: " + mic + "\r\n");
			MimeBodyPart mdn = As2Msg.mdn("The message was " + disposition + ".", fields, key, cert, alg);
			byte[] body = (byte[]) As2Msg.split(As2Msg.entity(mdn))[1];
			Headers rh = ex.getResponseHeaders();
			rh.set("AS2-Version", "1.2");
			rh.set("AS2-From", me);
			rh.set("AS2-To", h.getFirst("AS2-From"));
			rh.set("Message-ID", "<" + System.nanoTime() + "@As2Partner>");
			if (async == null) {
				rh.set("Content-Type", mdn.getContentType());
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
				return;
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
			if (mode.equals("nomdn"))
				return;
			HttpURLConnection c = (HttpURLConnection) new URL(async).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			for (String k : new String[] { "AS2-Version", "AS2-From", "AS2-To", "Message-ID" })
				c.setRequestProperty(k, rh.getFirst(k));
			c.setRequestProperty("Content-Type", mdn.getContentType());
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
			System.out.println("asynchronous MDN sent to " + async + ": HTTP " + c.getResponseCode());
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}
}
