// Stand-in for the host's listing filter: not joined yet.
package crushftp.server;

import java.util.Properties;

public class LIST_handler {
	public static boolean checkName(Properties item, boolean b1, boolean b2, String filter, Object o) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
