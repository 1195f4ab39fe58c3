package tasks.as2v2;

import com.crushftp.as2core.compat.LegacyTaskSettings;
import com.crushftp.as2core.http.SocketSupplier;
import com.crushftp.client.Common;
import com.crushftp.client.VRL;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** Supplies the outbound connection for the AS2 v2 client.
    - scheme http://             -> plain socket.
    - scheme https://            -> TLS connection to the partner, through the CrushFTP socket
      factory (Common.getSocket / getSSLSocket), with this task's own client certificate when
      one is configured.
    The cancellation edge:
    - connect() remembers the socket(s) it was about to return
    - closeCurrent() closes them, and makes a connect() still in progress fail. */
public class CrushSocketSupplier implements SocketSupplier {
	private final Object lock = new Object();
	private Socket current_plain = null;
	// TLS wrapper socket, kept separately from the plain socket it wraps.
	private Socket current_tls = null;
	/**
	 * Bumped by every closeCurrent(). connect() records it before creating any socket, so a
	 * mismatch at publication means a cancel arrived in between and the sockets must not become
	 * current.
	 */
	private long generation = 0L;
	private final LegacyTaskSettings.Config config;

	public CrushSocketSupplier(LegacyTaskSettings.Config config) {
		this.config = config;
	}

	public void closeCurrent() {
		// Detach the connect() currently being serviced so its publication is rejected.
		// generation is bumped under the lock but close() always happens outside it: close() is
		// network IO and may block or throw, and connect() takes the same lock, so closing
		// inside it would stall every connect() behind a blocked close.
		Socket plain = null;
		Socket tls = null;
		synchronized (lock) {
			generation++;
			plain = current_plain;
			tls = current_tls;
			current_plain = null;
			current_tls = null;
		}
		closeQuietly(plain);
		closeQuietly(tls);
	}

	public java.net.Socket connect(URI url, InetAddress address, int connectTimeoutMillis) throws IOException {
		String scheme = (url == null || url.getScheme() == null) ? "" : url.getScheme().toLowerCase();
		boolean https = scheme.equals("https");
		String host = (url == null || url.getHost() == null) ? "" : url.getHost();
		int port = (url == null) ? -1 : url.getPort();
		if (port <= 0) {
			port = https ? 443 : 80;
		}
		// Honor the use_dmz setting when set: CrushFTP's socket factory then routes the
		// connection through the DMZ. Unset means direct.
		String use_dmz = (config == null || config.useDmz() == null) ? "false" : config.useDmz();
		// dmz only changes the wording of error messages here. The raw use_dmz string is what goes
		// to getSocket.
		boolean dmz = dmzSet(use_dmz);
		// Negative timeouts are clamped to 0. For setSoTimeout, 0 means no timeout.
		int timeout = connectTimeoutMillis < 0 ? 0 : connectTimeoutMillis;
		long started_in = 0L;
		Socket sock = null;
		SSLSocket ss = null;
		// The generation is taken before getSocket, so a cancel during a slow connect is caught at
		// the first remember().
		synchronized (lock) {
			started_in = generation;
		}
		try {
			if (!https && !scheme.equals("http")) {
				throw new IOException("unsupported scheme");
			}
			if (host.equals("")) {
				throw new UnknownHostException("no host");
			}
			sock = Common.getSocket("HTTP", new VRL(url.toString()), use_dmz, "", timeout);
			if (sock == null) {
				throw new SocketException("no socket");
			}
			// When this is refused, the catch closes sock. forget() leaves the current fields
			// alone because sock was never published.
			if (!remember(started_in, sock, null)) {
				throw new SocketException("cancelled");
			}
			if (!https) {
				return sock;
			}
			// TLS through the CrushFTP stack: client mode, HTTPS endpoint identification for
			// this host, finished handshake.
			LegacyTaskSettings.KeystoreRef k = (config == null) ? null : config.tlsClientKey();
			ss = Common.getSSLSocket(
					k == null ? null : k.path(),
					k == null ? null : k.password(),
					k == null ? null : k.keyPassword(),
					false, sock, host, port);
			if (ss == null) {
				throw new SSLException("no TLS socket");
			}
			// Publish before handshaking so closeCurrent() can close the sockets under a
			// blocked handshake.
			if (!remember(started_in, sock, ss)) {
				throw new SocketException("cancelled");
			}
			SSLParameters sslp = ss.getSSLParameters();
			// Endpoint identification is forced to HTTPS so the handshake checks the certificate
			// against the host. The parameters are rewritten only when they differ.
			if (sslp.getEndpointIdentificationAlgorithm() == null || !sslp.getEndpointIdentificationAlgorithm().equalsIgnoreCase("HTTPS")) {
				sslp.setEndpointIdentificationAlgorithm("HTTPS");
				ss.setSSLParameters(sslp);
			}
			// Client mode must be set before startHandshake.
			ss.setUseClientMode(true);
			ss.setSoTimeout(timeout); // the handshake honors the I/O timeout
			ss.startHandshake();
			ss.setSoTimeout(0); // then clear it for the exchange
			return ss;
		} catch (IOException e) {
			// Every failure path, including Error, closes whatever this call opened.
			// RuntimeExceptions become IOExceptions carrying only their class name.
			forget(sock, ss);
			throw sanitized(e, host, port, dmz);
		} catch (RuntimeException e) {
			forget(sock, ss);
			throw new IOException(message(host, port, dmz, e.getClass().getSimpleName()));
		} catch (Error e) {
			forget(sock, ss);
			throw e;
		}
	}

	/** Publish the sockets as current unless a cancel already superseded this connect. */
	private boolean remember(long started_in, Socket plain, Socket tls) {
		synchronized (lock) {
			if (generation != started_in) {
				return false;
			}
			current_plain = plain;
			current_tls = tls;
			return true;
		}
	}

	/** Error path: close both sockets and clear the published ones, but only if those sockets
		are still the published ones (a cancel may have detached them already). */
	private void forget(Socket plain, Socket tls) {
		synchronized (lock) {
			// Published fields are cleared only while they still hold this call's socket. If a
			// cancel already detached them, or a later connect published its own, those fields are
			// left alone. This call's sockets are closed either way.
			if (plain != null && current_plain == plain) {
				current_plain = null;
				current_tls = null;
			}
		}
		closeQuietly(plain);
		closeQuietly(tls);
	}

	private static void closeQuietly(Socket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (Throwable t) {
		}
	}

	/** Empty/"false"/"no"/"null" means unset. */
	static boolean dmzSet(String use_dmz) {
		if (use_dmz == null) {
			return false;
		}
		String s = use_dmz.trim();
		return !s.equals("") && !s.equalsIgnoreCase("false") && !s.equalsIgnoreCase("no")
				&& !s.equalsIgnoreCase("null");
	}

	// Sanitized errors: keep the host:port target and the exception kind for the caller's log
	// line; drop the original message.
	static String message(String host, int port, boolean dmz, String cause) {
		// For example: "connect to h:443 via use_dmz failed (ConnectException)".
		return "connect to " + host + ":" + port + (dmz ? " via use_dmz" : "") + " failed (" + cause + ")";
	}

	static IOException sanitized(IOException e, String host, int port, boolean dmz) {
		String name = e.getClass().getSimpleName();
		if (e instanceof java.net.SocketTimeoutException) {
			return new java.net.SocketTimeoutException(message(host, port, dmz, name));
		}
		if (e instanceof UnknownHostException) {
			return new UnknownHostException(message(host, port, dmz, name));
		}
		// ConnectException is a SocketException, so it must be tested before the SocketException
		// branch or it would collapse into it.
		if (e instanceof ConnectException) {
			return new ConnectException(message(host, port, dmz, name));
		}
		if (e instanceof SSLException) {
			return new SSLException(message(host, port, dmz, name));
		}
		if (e instanceof SocketException) {
			return new SocketException(message(host, port, dmz, name));
		}
		// Generic IOExceptions of the form "Socket Error: ... ERROR: java.net.<Kind>: <detail>"
		// are mapped back by kind, WITHOUT copying the messages.
		if (e.getClass() == IOException.class && e.getCause() == null) {
			String m = (e.getMessage() == null) ? "" : e.getMessage();
			// "Socket Error: x ERROR: java.net.ConnectException: refused" yields
			// "ConnectException". Kinds not listed fall through to a plain IOException named
			// "IOException".
			int x = m.lastIndexOf(" ERROR: java.net.");
			if (m.startsWith("Socket Error: ") && x >= 0) {
				String rest = m.substring(x + " ERROR: java.net.".length());
				int end = rest.indexOf(':');
				String last = (end < 0) ? rest.trim() : rest.substring(0, end).trim();
				if (last.equals("ConnectException")) {
					return new ConnectException(message(host, port, dmz, last));
				}
				if (last.equals("SocketException") || last.equals("NoRouteToHostException") || last.equals("BindException") || last.equals("PortUnreachableException")) {
					return new SocketException(message(host, port, dmz, last));
				}
			}
		}
		return new IOException(message(host, port, dmz, name));
	}
}
