// Stand-in for the host's Common: string, url, XML, stream and client helpers the engine and tasks call.
package com.crushftp.client;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class Common {
	public static ClassLoader common_classLoader = Common.class.getClassLoader();
	public static Properties System2 = new Properties();
	public static boolean dmz_mode = false;
	static SecureRandom rnd = new SecureRandom();

	public static int V() {
		return 11;
	}

	// resolves "." and ".." segments in the path part of a url or a path
	public static String dots(String s) {
		if (s == null || (s.indexOf("./") < 0 && !s.endsWith("/.") && !s.endsWith("/..") && !s.equals(".") && !s.equals("..")))
			return s;
		String pre = "";
		int i = s.indexOf("://");
		if (i >= 0) {
			int j = s.indexOf('/', i + 3);
			if (j < 0)
				return s;
			pre = s.substring(0, j);
			s = s.substring(j);
		}
		String[] parts = s.split("/", -1);
		int min = s.startsWith("/") ? 1 : 0;
		Vector out = new Vector();
		for (int x = 0; x < parts.length; x++) {
			boolean lastSeg = x == parts.length - 1;
			if (parts[x].equals(".") || parts[x].equals("..")) {
				if (parts[x].equals("..") && out.size() > min)
					out.remove(out.size() - 1);
				if (lastSeg)
					out.addElement("");
			} else
				out.addElement(parts[x]);
		}
		return pre + String.join("/", out);
	}

	// the parent: a url or path ending in "/" loses its last folder
	public static String all_but_last(String s) {
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s.substring(0, s.lastIndexOf("/") + 1);
	}

	public static String last(String s) throws Exception {
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s.substring(s.lastIndexOf("/") + 1);
	}

	// decodes %XX sequences (UTF-8); a '+' stays a '+', a stray '%' stays as it is
	public static String url_decode(String s) throws Exception {
		if (s == null || s.indexOf('%') < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c == '%' && x + 2 < s.length() && Character.digit(s.charAt(x + 1), 16) >= 0 && Character.digit(s.charAt(x + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(x + 1, x + 3), 16));
				x += 2;
				continue;
			}
			sb.append(b.toString("UTF-8")).append(c);
			b.reset();
		}
		return sb.append(b.toString("UTF-8")).toString();
	}

	public static String url_encode(String s) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~/*!'(),".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append("%" + String.format("%02X", (int) c));
		}
		return sb.toString();
	}

	// wildcard match of the whole string: '*' any run, '?' one char; an empty or null filter matches all;
	// caseSensitive false compares ignoring case; the int is a start hint and is not used here
	public static boolean do_search(String filter, String s, boolean caseSensitive, int i) throws Exception {
		return do_search(filter, s, caseSensitive, i, false);
	}

	// allowRegex: a filter starting with "REGEX:" is a java regular expression; an empty filter matches only an empty name
	public static boolean do_search(String filter, String s, boolean caseSensitive, int i, boolean allowRegex) throws Exception {
		if (filter == null || filter.equals("*"))
			return true;
		if (s == null)
			s = "";
		int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		if (allowRegex && filter.startsWith("REGEX:"))
			return Pattern.compile(filter.substring(6), flags).matcher(s).matches();
		StringBuffer re = new StringBuffer();
		for (char c : filter.toCharArray()) {
			if (c == '*')
				re.append(".*");
			else if (c == '?')
				re.append(".");
			else
				re.append(Pattern.quote("" + c));
		}
		return Pattern.compile(re.toString(), flags).matcher(s).matches();
	}

	public static String replace_str(String s, String find, String replace) {
		if (s == null || find == null || find.equals(""))
			return s;
		return s.replace(find, replace == null ? "" : replace);
	}

	public static GenericClient getClientReplication(String url, String header, Vector log, String name) throws Exception {
		return getClient(url, header, log);
	}

	public static GenericClient getClient(String url, String header, Vector log) throws Exception {
		String p = new VRL(url).getProtocol();
		if (p.equalsIgnoreCase("file"))
			return new FileClient(url, header, log);
		else if (p.equalsIgnoreCase("glacier"))
			return new GlacierClient(url, header, log);
		if (p.equalsIgnoreCase("vfs")) // a bare client: the tasks put their own VFS client in its place
			return new GenericClient(header, log);
		throw new Exception("Protocol " + p + " is not supported here.");
	}

	public static String getBaseUrl(String url) throws Exception {
		return getBaseUrl(url, true);
	}

	// the flag is not used by this stand-in
	public static String getBaseUrl(String url, boolean b) throws Exception {
		int i = url.indexOf("://");
		if (i < 0)
			return url;
		int j = url.indexOf('/', i + 3);
		return j < 0 ? url + "/" : url.substring(0, j + 1);
	}

	// cmd.exe acts on & | < > ^ % " and line breaks in a command line, so Windows loses them; elsewhere a
	// command runs without a shell and its text stays as it is
	public static String sanitizeDOSExec(String s) throws Exception {
		if (s == null || !machine_is_windows())
			return s;
		return s.replaceAll("[&|<>^%\"\r\n]", "");
	}

	public static boolean machine_is_windows() throws Exception {
		return System.getProperty("os.name", "").toLowerCase().indexOf("windows") >= 0;
	}

	public static String makeBoundary(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < len; x++)
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		return sb.toString();
	}

	// the host's stored-password codec: passwords are kept as they are here
	public static String encryptDecrypt(String s, boolean encrypt) throws Exception {
		return s;
	}

	public static java.net.Socket getSocket(String protocol, VRL vrl, String use_dmz, String s) throws Exception {
		return getSocket(protocol, vrl, use_dmz, s, 30000);
	}

	// a direct connection: there is no DMZ to route through here
	public static java.net.Socket getSocket(String protocol, VRL vrl, String use_dmz, String s, int timeout) throws java.io.IOException {
		if (use_dmz != null && !use_dmz.equals("") && !use_dmz.equalsIgnoreCase("false"))
			throw new java.io.IOException("no DMZ " + use_dmz + " to connect through");
		java.net.Socket sock = new java.net.Socket();
		try {
			sock.connect(new java.net.InetSocketAddress(vrl.getHost(), vrl.getPort()), timeout);
		} catch (java.io.IOException e) {
			sock.close();
			throw e;
		} catch (Exception e) {
			sock.close();
			throw new java.io.IOException(e);
		}
		return sock;
	}

	// TLS over a connected socket, with the client key of a keystore when one is named; b trusts any server certificate
	public static javax.net.ssl.SSLSocket getSSLSocket(String keystore, String keystore_pass, String key_pass, boolean b, java.net.Socket sock, String host, int port) throws java.io.IOException {
		try {
			javax.net.ssl.KeyManager[] km = null;
			if (keystore != null && !keystore.equals("")) {
				java.security.KeyStore ks = java.security.KeyStore.getInstance(new File(keystore), keystore_pass.toCharArray());
				javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, key_pass.toCharArray());
				km = kmf.getKeyManagers();
			}
			javax.net.ssl.TrustManager[] tm = !b ? null : new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
				public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {
				}

				public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {
				}

				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return new java.security.cert.X509Certificate[0];
				}
			} };
			javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
			ctx.init(km, tm, null);
			return (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket(sock, host, port, true);
		} catch (java.security.GeneralSecurityException e) {
			throw new java.io.IOException(e);
		}
	}

	// connectionID of the first Find task in the job's task list, "" when there is none
	public static String getFirstFindInJobConnectionId(Properties settings) throws Exception {
		Vector tasks = (Vector) settings.get("tasks");
		for (int x = 0; tasks != null && x < tasks.size(); x++) {
			Properties t = (Properties) tasks.elementAt(x);
			if (t.getProperty("type", "").equalsIgnoreCase("find"))
				return t.getProperty("connectionID", "");
		}
		return "";
	}

	public static void streamCopier(InputStream in, OutputStream out, boolean async, boolean closeIn, boolean closeOut) throws Exception {
		if (!async) {
			copyStreams(in, out, closeIn, closeOut);
			return;
		}
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					copyStreams(in, out, closeIn, closeOut);
				} catch (Exception e) {
					log("SERVER", 1, e);
				}
			}
		}, "streamCopier");
	}

	public static void streamCopier(Object o1, Object o2, InputStream in, OutputStream out, boolean async, boolean closeIn, boolean closeOut) throws Exception {
		streamCopier(in, out, async, closeIn, closeOut);
	}

	public static void copyStreams(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws Exception {
		try {
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) >= 0)
				out.write(b, 0, n);
			out.flush();
		} finally {
			if (closeIn)
				in.close();
			if (closeOut)
				out.close();
		}
	}

	public static String consumeResponse(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		copyStreams(in, b, true, true);
		return b.toString("UTF-8");
	}

	// the first key of a key file (binary or armoured) as key=value; pairs
	public static String getPgpKeyInfo(String key_path) throws Exception {
		Object o;
		try (InputStream in = new FileInputStream(new File_S(key_path))) {
			o = new org.bouncycastle.openpgp.bc.BcPGPObjectFactory(org.bouncycastle.openpgp.PGPUtil.getDecoderStream(in)).nextObject();
		}
		org.bouncycastle.openpgp.PGPPublicKey k = ((org.bouncycastle.openpgp.PGPKeyRing) o).getPublicKey();
		String alg = "" + k.getAlgorithm();
		for (java.lang.reflect.Field f : org.bouncycastle.bcpg.PublicKeyAlgorithmTags.class.getFields())
			if (f.getInt(null) == k.getAlgorithm()) {
				alg = f.getName();
				break;
			}
		Iterator ids = k.getUserIDs();
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "user_id=" + (ids.hasNext() ? ids.next() : "") + ";key_id=" + String.format("%016X", k.getKeyID()) + ";fingerprint=" + org.bouncycastle.util.encoders.Hex.toHexString(k.getFingerprint()).toUpperCase() + ";algorithm=" + alg + ";bits=" + k.getBitStrength() + ";created=" + sdf.format(k.getCreationTime()) + ";expires=" + (k.getValidSeconds() == 0 ? "never" : sdf.format(new Date(k.getCreationTime().getTime() + k.getValidSeconds() * 1000))) + ";private=" + (o instanceof org.bouncycastle.openpgp.PGPSecretKeyRing) + ";";
	}

	// variable values are kept inert (not expanded again) unless System2 says "inert_values"=false
	public static boolean inertValuesEnabled() throws Exception {
		return !System2.getProperty("inert_values", "true").equals("false");
	}

	public static int javaFeatureVersion() throws Exception {
		return Runtime.version().feature();
	}

	public static String format_time_pretty(long secs) throws Exception {
		long[] v = { secs / 86400, secs / 3600 % 24, secs / 60 % 60, secs % 60 };
		String[] n = { "day", "hour", "minute", "second" };
		String s = "";
		for (int x = 0; x < 4; x++)
			if (v[x] != 0 || (x == 3 && s.equals("")))
				s += (s.equals("") ? "" : ", ") + v[x] + " " + n[x] + (v[x] == 1 ? "" : "s");
		return s;
	}

	static String fmtBytes(long bytes, String fmt) {
		String[] u = { "B", "KB", "MB", "GB", "TB", "PB" };
		double d = bytes;
		int x = 0;
		while (Math.abs(d) >= 1024 && x < u.length - 1) {
			d /= 1024;
			x++;
		}
		return x == 0 ? bytes + " B" : String.format(Locale.US, fmt, d) + " " + u[x];
	}

	public static String format_bytes_short(long bytes) {
		return fmtBytes(bytes, "%.1f");
	}

	public static String format_bytes_short2(long bytes) throws Exception {
		return fmtBytes(bytes, "%.2f");
	}

	public static Object CLONE(Object o) throws Exception {
		return CLONE2(CLONE1(o));
	}

	public static byte[] CLONE1(Object o) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(b);
		oos.writeObject(o);
		oos.close();
		return b.toByteArray();
	}

	public static Object CLONE2(byte[] b) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static void log(String tag, int level, String s) {
		System.out.println(new Date() + "|" + tag + "|" + level + "|" + s);
	}

	public static void log(String tag, int level, Throwable e) {
		System.err.println(new Date() + "|" + tag + "|" + level + "|" + e);
		e.printStackTrace();
	}

	// the mailer over jakarta.mail: smtp_server is host[:port] (smtps when smtp_ssl), server_ip the name said in HELO;
	// v1 holds "type ext" mime lines, v2 remote files ({vrl, prefs}) fetched through getClient; answers "Success" or the error
	public static String send_mail(String server_ip, String to, String cc, String bcc, String from, String reply_to, String subject, String body, String smtp_server, String smtp_user, String smtp_pass, boolean smtp_ssl, boolean html, File_B[] attachments, Vector v1, Vector v2) throws Exception {
		try {
			String proto = smtp_ssl ? "smtps" : "smtp", host = ("" + smtp_server).trim();
			int port = smtp_ssl ? 465 : 25;
			if (host.indexOf(':') > 0) {
				port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
				host = host.substring(0, host.lastIndexOf(':'));
			}
			Properties p = new Properties();
			p.put("mail." + proto + ".localhost", server_ip);
			p.put("mail." + proto + ".connectiontimeout", "30000");
			p.put("mail." + proto + ".timeout", "60000");
			jakarta.mail.Session session = jakarta.mail.Session.getInstance(p);
			jakarta.mail.internet.MimeMessage m = new jakarta.mail.internet.MimeMessage(session);
			if (!from.trim().equals(""))
				m.setFrom(new jakarta.mail.internet.InternetAddress(from.trim(), true));
			if (reply_to != null && !reply_to.trim().equals(""))
				m.setReplyTo(addresses(reply_to));
			m.setRecipients(jakarta.mail.Message.RecipientType.TO, addresses(to));
			m.setRecipients(jakarta.mail.Message.RecipientType.CC, addresses(cc));
			m.setRecipients(jakarta.mail.Message.RecipientType.BCC, addresses(bcc));
			m.setSubject(subject, "UTF-8");
			m.setSentDate(new Date());
			jakarta.mail.internet.MimeMultipart mp = new jakarta.mail.internet.MimeMultipart();
			jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
			text.setText(body, "UTF-8", html ? "html" : "plain");
			mp.addBodyPart(text);
			for (int x = 0; attachments != null && x < attachments.length; x++)
				if (attachments[x] != null)
					attach(mp, attachments[x].getName(), new FileInputStream(attachments[x]), v1);
			for (int x = 0; v2 != null && x < v2.size(); x++) {
				VRL vrl = (VRL) ((Properties) v2.elementAt(x)).get("vrl");
				GenericClient c = getClient(vrl.toString(), "MAIL", new Vector());
				try {
					c.login(vrl.getUsername(), vrl.getPassword(), null);
					attach(mp, vrl.getName(), c.download(vrl.getPath(), 0, -1, true), v1);
				} finally {
					c.logout();
				}
			}
			m.setContent(mp);
			jakarta.mail.Transport t = session.getTransport(proto);
			boolean auth = smtp_user != null && !smtp_user.equals("");
			t.connect(host, port, auth ? smtp_user : null, auth ? smtp_pass : null);
			try {
				t.sendMessage(m, m.getAllRecipients());
			} finally {
				t.close();
			}
			return "Success";
		} catch (Exception e) {
			log("SERVER", 1, e);
			return "ERROR:" + e;
		}
	}

	public static void configureBC() throws Exception {
		if (java.security.Security.getProvider("BC") == null)
			java.security.Security.addProvider((java.security.Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
	}

	public static String safe_filename_characters(String s) throws Exception {
		return s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	// XML form: a Properties is an element with one child per key (type="properties"), a Vector an element with
	// one child per entry named <parent>_subitem (type="vector"), anything else a text element (its toString()).
	public static void writeXMLObject(String path, Object obj, String root) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		d.appendChild(toXML(d, root, obj));
		new File_S(path).getAbsoluteFile().getParentFile().mkdirs();
		javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty("indent", "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
		t.setOutputProperty("encoding", "UTF-8");
		t.setOutputProperty("omit-xml-declaration", "yes");
		try (OutputStream out = new FileOutputStream(new File_S(path))) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
			t.transform(new javax.xml.transform.dom.DOMSource(d), new javax.xml.transform.stream.StreamResult(out));
		}
	}

	static boolean validName(String k) {
		return k.matches("[A-Za-z_][A-Za-z0-9_.-]*") && !k.toLowerCase().startsWith("xml");
	}

	static Element toXML(Document d, String name, Object o) {
		Element e;
		if (validName(name))
			e = d.createElement(name);
		else {
			e = d.createElement("item");
			e.setAttribute("key", name);
		}
		if (o instanceof Properties) {
			e.setAttribute("type", "properties");
			Properties p = (Properties) o;
			TreeSet keys = new TreeSet();
			for (Object k : p.keySet())
				keys.add("" + k);
			for (Object k : keys)
				e.appendChild(toXML(d, "" + k, p.get(k)));
		} else if (o instanceof Vector) {
			e.setAttribute("type", "vector");
			for (Object v : (Vector) o)
				e.appendChild(toXML(d, name + "_subitem", v));
		} else
			e.setTextContent("" + o);
		return e;
	}

	public static Object readXMLObject(File_S f) throws Exception {
		if (!f.exists())
			return null;
		try (InputStream in = new FileInputStream(f)) {
			return readXMLObject(in);
		}
	}

	// null when the stream holds no XML object; gzipped content is read too
	public static Object readXMLObject(InputStream in) throws Exception {
		in = new BufferedInputStream(in);
		in.mark(2);
		int b1 = in.read(), b2 = in.read();
		in.reset();
		if (b1 == 0x1f && b2 == 0x8b)
			in = new GZIPInputStream(in);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document d;
		try {
			d = f.newDocumentBuilder().parse(in);
		} catch (org.xml.sax.SAXException e) {
			return null;
		}
		return fromXML(d.getDocumentElement());
	}

	static Object fromXML(Element e) {
		String type = e.getAttribute("type");
		if (type.equals("")) { // hand-written: child elements make a Properties, or a Vector when all are <name>_subitem
			NodeList l = e.getChildNodes();
			for (int x = 0; x < l.getLength(); x++)
				if (l.item(x) instanceof Element)
					type = ((Element) l.item(x)).getTagName().equals(e.getTagName() + "_subitem") && !type.equals("properties") ? "vector" : "properties";
		}
		if (!type.equals("properties") && !type.equals("vector"))
			return e.getTextContent();
		Object o = type.equals("vector") ? new Vector() : new Properties();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element c = (Element) n;
			if (o instanceof Vector)
				((Vector) o).addElement(fromXML(c));
			else
				((Properties) o).put(c.hasAttribute("key") ? c.getAttribute("key") : c.getTagName(), fromXML(c));
		}
		return o;
	}

	static jakarta.mail.internet.InternetAddress[] addresses(String s) throws Exception {
		return jakarta.mail.internet.InternetAddress.parse((s == null ? "" : s).replace(';', ',').trim(), true);
	}

	static void attach(jakarta.mail.internet.MimeMultipart mp, String name, InputStream in, Vector mime_types) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		copyStreams(in, b, true, true);
		String type = "application/octet-stream", ext = name.substring(name.lastIndexOf('.') + 1);
		for (int x = 0; mime_types != null && x < mime_types.size(); x++)
			if (("" + mime_types.elementAt(x)).toLowerCase().endsWith(" " + ext.toLowerCase()))
				type = ("" + mime_types.elementAt(x)).split(" ")[0];
		jakarta.mail.internet.MimeBodyPart part = new jakarta.mail.internet.MimeBodyPart();
		part.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(b.toByteArray(), type)));
		part.setFileName(name);
		part.setHeader("Content-Transfer-Encoding", "base64");
		mp.addBodyPart(part);
	}
}
