// Stand-in for the host's virtual file system: not joined yet.
package crushftp.server;

import java.util.Properties;
import java.util.Vector;

public class VFS {
	public Vector homes = new Vector();

	public void appendListing(String path, Vector list, String s, int depth, int max, boolean b, Object o1, Object o2, Object o3) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Properties get_item(String path) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
