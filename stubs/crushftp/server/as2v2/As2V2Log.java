// Stand-in for the host's AS2 v2 log cleaner: not joined yet.
package crushftp.server.as2v2;

public class As2V2Log {
	public static String clean(String s) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static String stripUserInfo(String s) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static String maskAliases(String s) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
