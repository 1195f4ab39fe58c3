// Stand-in for the host's AS2 v2 log cleaner: control characters, url user info and AS2 aliases (after "-_-") kept out of logs.
package crushftp.server.as2v2;

public class As2V2Log {
	public static String clean(String s) {
		return s == null ? "" : s.replaceAll("[\\p{Cntrl}\u2028\u2029]", " ").trim();
	}

	public static String stripUserInfo(String s) {
		return s == null ? "" : s.replaceAll("://[^/@\\s]*@", "://***@");
	}

	public static String maskAliases(String s) {
		return s == null ? "" : s.replaceAll("-_-[^\\s\"'<>,;()\\[\\]]+", "-_-***");
	}
}
