// Stand-in for the host's user store: not joined yet.
package crushftp.handlers;

import java.util.Properties;
import java.util.Vector;
import crushftp.server.VFS;

public class UserTools {
	public static UserTools ut = null;

	public static Properties getGroups(String serverGroup) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static void refreshUserList(String serverGroup, Vector v) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public VFS getVFS(String serverGroup, String username) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Properties getUser(String serverGroup, String username, boolean b) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Properties getUser(String serverGroup, String username, boolean b1, boolean b2) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
