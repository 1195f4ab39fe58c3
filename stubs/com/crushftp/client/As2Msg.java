// Stand-in for the host's AS2 message engine: S/MIME (compress, sign, encrypt, MIC, MDNs) through BouncyCastle and jakarta.mail, the POST, and a loopback receiver for asynchronous MDNs.
package com.crushftp.client;

import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Header;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;

public class As2Msg {
	/** MDNs ready for the As2 task, by the message id they answer: mdnInfo and mdn_item. */
	public static Properties mdnResponses = new Properties();

	/** Algorithm name to the code createMessage takes (its index in ALGS). */
	public static Properties algorithmLookup = new Properties();

	/** Every MDN the receiver took, by Original-Message-ID: raw (Content-Type line, blank line, body). */
	public static Properties received = new Properties();

	/** Messages sent asking an asynchronous MDN, by Message-ID: the partner cert and the folder for the .mdn file. */
	static Properties pending = new Properties();
	static Properties receivers = new Properties();

	static final String[] ALGS = { "none", "md5", "sha1", "sha-1", "sha256", "sha-256", "sha384", "sha-384", "sha512", "sha-512", "3des", "des3", "rc2", "aes128", "aes192", "aes256" };
	static final ASN1ObjectIdentifier[] CIPHERS = { CMSAlgorithm.DES_EDE3_CBC, CMSAlgorithm.DES_EDE3_CBC, CMSAlgorithm.RC2_CBC, CMSAlgorithm.AES128_CBC, CMSAlgorithm.AES192_CBC, CMSAlgorithm.AES256_CBC };

	static {
		for (int x = 0; x < ALGS.length; x++)
			algorithmLookup.put(ALGS[x], "" + x);
	}

	public As2Msg() {
	}

	/** Packs the file into msgInfo's "mic" and a MIME file (headers, blank line, body) beside it. */
	public Object createMessage(Properties msgInfo, Object data, boolean compress, int signAlg, String signKeystoreFormat, String signKeystorePath, String signKeystorePassword, String signKeyPassword, String signKeyAlias, int encryptAlg, String encryptKeystoreFormat, String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String fileName, Properties otherParams) throws Exception {
		byte[] b = data instanceof File ? Files.readAllBytes(((File) data).toPath()) : (byte[]) data;
		Object[] signer = signAlg == 0 ? new Object[2] : key(signKeystorePath, signKeystoreFormat, signKeystorePassword, signKeyPassword, signKeyAlias);
		X509Certificate partner = encryptAlg == 0 ? null : (X509Certificate) key(encryptKeystorePath, encryptKeystoreFormat, encryptKeystorePassword, null, encryptKeyAlias)[1];
		Object[] m = pack(b, fileName, compress, signAlg == 0 ? "sha1" : ALGS[signAlg], (PrivateKey) signer[0], (X509Certificate) signer[1], ALGS[encryptAlg], partner);
		msgInfo.put("mic", m[1]);
		String dir = data instanceof File ? ((File) data).getAbsoluteFile().getParent() : System.getProperty("java.io.tmpdir");
		File_U f = new File_U(dir + "/" + fileName + "_" + Common.makeBoundary(8) + ".as2");
		Files.write(f.toPath(), entity((MimeBodyPart) m[0]));
		return f;
	}

	/** POSTs the MIME file made by createMessage; answers the MDN's fields (lower case), oid, async and mdn_http_response. */
	public Properties doPost(Socket sock, String s1, String s2, boolean expect100, Object data, String as2From, String as2To, String subject, String from, String recipientUrl, String responseUrl, boolean async, String signKeystorePath, String signKeystorePassword, String signKeyPassword, boolean acceptAnyCert, String keystorePath, String keystorePass, String keyPass, String encryptKeystoreFormat, String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String partnerAlias, Properties otherParams, String useDmz, String micAlgs, String mic) throws Exception {
		VRL u = new VRL(recipientUrl);
		if (u.getProtocol().equalsIgnoreCase("https"))
			sock = Common.getSSLSocket(keystorePath.equals("") ? null : keystorePath, keystorePass, keyPass, acceptAnyCert, sock, u.getHost(), u.getPort());
		X509Certificate partner = null;
		try {
			partner = (X509Certificate) key(encryptKeystorePath, encryptKeystoreFormat, encryptKeystorePassword, null, partnerAlias)[1];
		} catch (Exception e) {
			Common.log("AS2", 1, "No partner certificate to verify the MDN: " + e);
		}
		Object[] msg = split(Files.readAllBytes(((File) data).toPath()));
		byte[] b = (byte[]) msg[1];
		String oid = "<" + Common.makeBoundary(20) + "@" + as2From.replaceAll("[^A-Za-z0-9.-]", "") + ">";
		Vector h = headers("1.2", as2From, as2To, subject, from, oid, (String) msg[0], mic, async ? responseUrl : null);
		if (async) {
			listen(responseUrl);
			Properties p = new Properties();
			if (partner != null)
				p.put("cert", partner);
			p.put("dir", ((File) data).getAbsoluteFile().getParent());
			pending.put(oid, p);
		}
		Enumeration keys = otherParams.keys();
		while (keys.hasMoreElements()) {
			String k = "" + keys.nextElement();
			h.addElement(k + ": " + otherParams.getProperty(k));
		}
		Object[] r = post(sock, u.getHost(), u.getPort(), u.getPath(), h, new ByteArrayInputStream(b), b.length);
		int status = ((Integer) r[0]).intValue();
		byte[] body = (byte[]) r[2];
		if (status / 100 != 2)
			throw new Exception("AS2 partner answered HTTP " + status + ": " + new String(body, 0, Math.min(body.length, 500), "UTF8"));
		Properties mdnInfo = new Properties();
		if (!async) {
			mdnInfo = readMdn(((Properties) r[1]).getProperty("content-type", ""), body, partner);
			if (outcome(mdnInfo, mdnInfo.getProperty("received-content-mic", "")).equals("REJECTED"))
				throw new Exception("AS2 partner refused the message: " + mdnInfo.getProperty("disposition", ""));
		}
		mdnInfo.put("oid", oid);
		mdnInfo.put("async", "" + async);
		mdnInfo.put("mdn_http_response", r[3]);
		return mdnInfo;
	}

	/** The AS2 headers of a message whose MIME headers (CRLF lines) and MIC are given; asyncUrl asks an asynchronous MDN. */
	public static Vector headers(String version, String as2From, String as2To, String subject, String from, String oid, String mime, String mic, String asyncUrl) {
		Vector h = new Vector();
		h.addElement("AS2-Version: " + version);
		h.addElement("AS2-From: " + quote(as2From));
		h.addElement("AS2-To: " + quote(as2To));
		h.addElement("Subject: " + subject);
		h.addElement("From: " + from);
		h.addElement("Message-ID: " + oid);
		h.addElement("Mime-Version: 1.0");
		String[] lines = mime.split("\r\n(?![ \t])");
		for (int x = 0; x < lines.length; x++)
			h.addElement(lines[x].replaceAll("\r\n[ \t]+", " "));
		h.addElement("Disposition-Notification-To: " + (asyncUrl != null ? asyncUrl : from));
		h.addElement("Disposition-Notification-Options: signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, " + mic.substring(mic.indexOf(',') + 1).trim());
		if (asyncUrl != null)
			h.addElement("Receipt-Delivery-Option: " + asyncUrl);
		return h;
	}

	public static String quote(String name) {
		return name.matches("[!#-\\[\\]-~]*") ? name : "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** An HTTP POST over the socket; answers status, headers (lower-case names), body and the response as text. */
	public static Object[] post(Socket sock, String host, int port, String path, Vector headers, InputStream body, long length) throws Exception {
		try {
			OutputStream out = sock.getOutputStream();
			String s = "POST " + (path.equals("") ? "/" : path) + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n";
			for (int x = 0; x < headers.size(); x++)
				s += headers.elementAt(x) + "\r\n";
			out.write((s + "Content-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes("UTF8"));
			Common.copyStreams(body, out, true, false);
			InputStream in = sock.getInputStream();
			Properties h = new Properties();
			String status = line(in), raw = status + "\r\n";
			for (String l = line(in); !l.equals(""); l = line(in)) {
				raw += l + "\r\n";
				if (l.indexOf(':') > 0)
					h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
			}
			byte[] b = h.containsKey("content-length") ? in.readNBytes(Integer.parseInt(h.getProperty("content-length"))) : in.readAllBytes();
			return new Object[] { Integer.valueOf(status.split(" ")[1]), h, b, raw + "\r\n" + new String(b, "ISO-8859-1") };
		} finally {
			sock.close();
		}
	}

	static String line(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if (c != '\r')
				b.write(c);
		return b.toString("UTF8");
	}

	/** The private key (when keyPass is not null) and certificate of a keystore entry. */
	public static Object[] key(String path, String format, String storePass, String keyPass, String alias) throws Exception {
		KeyStore ks = KeyStore.getInstance(path.toLowerCase().endsWith(".pfx") ? "PKCS12" : format);
		InputStream in = new java.io.FileInputStream(path);
		try {
			ks.load(in, storePass.toCharArray());
		} finally {
			in.close();
		}
		if (ks.getCertificate(alias) == null)
			throw new Exception("Could not load key alias " + alias + " from specified keystore:" + path);
		return new Object[] { keyPass == null ? null : ks.getKey(alias, keyPass.toCharArray()), ks.getCertificate(alias) };
	}

	/** A body part of the given header lines and raw body. */
	public static MimeBodyPart part(String headers, byte[] body) throws Exception {
		return new MimeBodyPart(new InternetHeaders(new ByteArrayInputStream((headers + "\r\n\r\n").getBytes("UTF8"))), body);
	}

	/** The part as written: headers, blank line, body. */
	public static byte[] entity(MimeBodyPart p) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.writeTo(b);
		return b.toByteArray();
	}

	/** The header lines and the body of an entity written as headers, a blank line and the body. */
	public static Object[] split(byte[] e) throws Exception {
		int x = new String(e, "ISO-8859-1").indexOf("\r\n\r\n");
		return new Object[] { new String(e, 0, x, "UTF8"), java.util.Arrays.copyOfRange(e, x + 4, e.length) };
	}

	/** An MDN as kept: its Content-Type line, a blank line and the body. */
	public static byte[] keep(String contentType, byte[] body) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF8"));
		b.write(body);
		return b.toByteArray();
	}

	static MimeBodyPart wrap(MimeMultipart mm) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setContent(mm);
		p.setHeader("Content-Type", mm.getContentType());
		return p;
	}

	/** "sha-256" style name of a digest written as sha256, SHA-256, sha1... */
	public static String micAlg(String a) {
		a = a.toLowerCase().replace("-", "").trim();
		return a.equals("sha1") || a.equals("md5") ? a : "sha-" + a.substring(3);
	}

	/** The MIC of the part as written: "base64, alg". */
	public static String mic(MimeBodyPart p, String alg) throws Exception {
		alg = micAlg(alg);
		byte[] d = MessageDigest.getInstance(alg.equals("sha1") ? "SHA-1" : alg.toUpperCase()).digest(entity(p));
		return java.util.Base64.getEncoder().encodeToString(d) + ", " + alg;
	}

	static MimeBodyPart sign(MimeBodyPart p, String alg, PrivateKey key, X509Certificate cert) throws Exception {
		SMIMESignedGenerator g = new SMIMESignedGenerator();
		g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build(micAlg(alg).replace("-", "").toUpperCase() + "withRSA", key, cert));
		g.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return wrap(g.generate(p));
	}

	/** Compresses, signs (with a key) and encrypts (for a partner) a file: the outer part and the MIC. */
	public static Object[] pack(byte[] data, String fileName, boolean compress, String alg, PrivateKey key, X509Certificate cert, String cipher, X509Certificate partner) throws Exception {
		Common.configureBC();
		MimeBodyPart p = part("Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\nContent-Disposition: attachment; filename=\"" + fileName + "\"", data);
		if (compress) {
			SMIMECompressedGenerator g = new SMIMECompressedGenerator();
			g.setContentTransferEncoding("binary");
			p = g.generate(p, new ZlibCompressor());
		}
		String mic = mic(p, alg);
		if (key != null)
			p = sign(p, alg, key, cert);
		if (partner != null) {
			SMIMEEnvelopedGenerator g = new SMIMEEnvelopedGenerator();
			g.setContentTransferEncoding("binary");
			g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(partner).setProvider("BC"));
			int c = java.util.Arrays.asList(ALGS).indexOf(cipher.toLowerCase()) - 10;
			if (c < 0)
				throw new Exception("Unknown encryption algorithm " + cipher);
			p = g.generate(p, new JceCMSContentEncryptorBuilder(CIPHERS[c]).setProvider("BC").build());
		}
		return new Object[] { p, mic };
	}

	/** Opens a received message (decrypt, verify, decompress); info gets mic (over the signed content), signer, filename. */
	public static byte[] unpack(MimeBodyPart p, PrivateKey key, X509Certificate cert, String alg, Properties info) throws Exception {
		Common.configureBC();
		if (p.getContentType().toLowerCase().indexOf("enveloped-data") >= 0) {
			RecipientInformation ri = new SMIMEEnveloped(p).getRecipientInfos().get(new JceKeyTransRecipientId(cert));
			if (ri == null)
				throw new Exception("decryption-failed");
			p = SMIMEUtil.toMimeBodyPart(ri.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider("BC")));
		}
		if (p.isMimeType("multipart/signed")) {
			SMIMESigned s = new SMIMESigned((MimeMultipart) p.getContent());
			info.put("signer", verify(s, null).getSubjectX500Principal().getName());
			p = s.getContent();
		}
		info.put("mic", mic(p, alg));
		if (p.getContentType().toLowerCase().indexOf("compressed-data") >= 0)
			p = SMIMEUtil.toMimeBodyPart(new SMIMECompressed(p).getContent(new ZlibExpanderProvider()));
		info.put("filename", p.getFileName() == null ? "" : p.getFileName());
		return p.getInputStream().readAllBytes();
	}

	static X509Certificate verify(SMIMESigned s, X509Certificate trusted) throws Exception {
		SignerInformation si = (SignerInformation) s.getSignerInfos().getSigners().iterator().next();
		X509Certificate c = trusted != null ? trusted : new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) s.getCertificates().getMatches(si.getSID()).iterator().next());
		boolean ok = false;
		try {
			ok = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c));
		} catch (Exception e) {
		}
		if (!ok)
			throw new Exception("integrity-check-failed");
		return c;
	}

	/** A signed MDN: a multipart/report of the text and the disposition fields (header lines). */
	public static MimeBodyPart mdn(String text, String fields, PrivateKey key, X509Certificate cert, String alg) throws Exception {
		Common.configureBC();
		MimeMultipart mm = new MimeMultipart("report; report-type=disposition-notification");
		mm.addBodyPart(part("Content-Type: text/plain\r\nContent-Transfer-Encoding: 7bit", text.getBytes("UTF8")));
		mm.addBodyPart(part("Content-Type: message/disposition-notification\r\nContent-Transfer-Encoding: 7bit", fields.getBytes("UTF8")));
		return sign(wrap(mm), alg, key, cert);
	}

	/** The fields of an MDN (lower-case names), its signature verified with trusted (or the cert it carries). */
	public static Properties readMdn(String contentType, byte[] body, X509Certificate trusted) throws Exception {
		Common.configureBC();
		MimeBodyPart p = part("Content-Type: " + contentType, body);
		Properties info = new Properties();
		if (p.isMimeType("multipart/signed")) {
			SMIMESigned s = new SMIMESigned((MimeMultipart) p.getContent());
			verify(s, trusted);
			info.put("signed", "true");
			p = s.getContent();
		}
		MimeMultipart mm = (MimeMultipart) p.getContent();
		for (int x = 0; x < mm.getCount(); x++)
			if (mm.getBodyPart(x).isMimeType("message/disposition-notification")) {
				Enumeration e = new InternetHeaders(mm.getBodyPart(x).getInputStream()).getAllHeaders();
				while (e.hasMoreElements()) {
					Header h = (Header) e.nextElement();
					info.put(h.getName().toLowerCase(), h.getValue().trim());
				}
			}
		return info;
	}

	/** The fields of an MDN kept as a Content-Type line, a blank line and the body. */
	public static Properties readMdn(byte[] raw, X509Certificate trusted) throws Exception {
		Object[] m = split(raw);
		return readMdn(((String) m[0]).substring("Content-Type: ".length()), (byte[]) m[1], trusted);
	}

	/** The verdict of an MDN on a message whose MIC was mic: DELIVERED(_WITH_WARNING), MIC_MISMATCH or REJECTED. */
	public static String outcome(Properties mdn, String mic) {
		String d = mdn.getProperty("disposition", "").toLowerCase();
		if (d.indexOf("error") >= 0 || d.indexOf("fail") >= 0 || d.indexOf("processed") < 0)
			return "REJECTED";
		if (!norm(mic).equals(norm(mdn.getProperty("received-content-mic", ""))))
			return "MIC_MISMATCH";
		return d.indexOf("warning") >= 0 ? "DELIVERED_WITH_WARNING" : "DELIVERED";
	}

	static String norm(String mic) {
		return mic.replace(" ", "").replace(",", "").toUpperCase().replace("SHA-", "SHA");
	}

	/** The receipt file name of a message id. */
	public static String mdnFileName(String oid) {
		return oid.replace('<', '_').replace('>', '_').replace('/', '_') + ".mdn";
	}

	/** Starts (once per address) the receiver of asynchronous MDNs at a loopback url, the host's AS2 inbox. */
	public static synchronized void listen(String url) throws Exception {
		VRL u = new VRL(url);
		InetAddress a = InetAddress.getByName(u.getHost());
		if (receivers.containsKey(a + ":" + u.getPort()) || !a.isLoopbackAddress())
			return;
		HttpServer s = HttpServer.create(new InetSocketAddress(a, u.getPort()), 0);
		s.createContext("/", ex -> {
			int code = 200;
			try {
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				byte[] body = ex.getRequestBody().readAllBytes();
				Properties info = readMdn(ct, body, null);
				String oid = info.getProperty("original-message-id", "");
				Properties p = (Properties) pending.remove(oid);
				if (p != null && p.get("cert") != null)
					info = readMdn(ct, body, (X509Certificate) p.get("cert"));
				byte[] raw = keep(ct, body);
				Properties r = new Properties();
				r.put("raw", raw);
				received.put(oid, r);
				if (p != null) {
					info.put("mdn_http_response", new String(raw, "ISO-8859-1"));
					File f = new File(p.getProperty("dir"), mdnFileName(oid));
					Files.write(f.toPath(), info.toString().getBytes("UTF8"));
					Properties m = new Properties();
					m.put("mdnInfo", info);
					m.put("mdn_item", new FileClient("file:///", "", null).stat(f.getPath()));
					mdnResponses.put(oid, m);
				}
			} catch (Exception e) {
				Common.log("AS2", 0, "Asynchronous MDN refused: " + e);
				code = 400;
			}
			ex.sendResponseHeaders(code, -1);
			ex.close();
		});
		s.start();
		receivers.put(a + ":" + u.getPort(), s);
	}
}
