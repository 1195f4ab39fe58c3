// Stand-in for the host's virtual file system: a user's home folder (a file:// url) seen as "/".
package crushftp.server;

import com.crushftp.client.FileClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class VFS {
	public Vector homes = new Vector();
	String home;

	// homes holds one entry: "/" -> its vItems, the home folder's url
	public VFS(String home) {
		this.home = home.endsWith("/") ? home : home + "/";
		Properties item = new Properties();
		item.put("url", this.home);
		item.put("type", "DIR");
		Vector vItems = new Vector();
		vItems.addElement(item);
		Properties dir = new Properties();
		dir.put("vItems", vItems);
		Properties virtual = new Properties();
		virtual.put("/", dir);
		homes.addElement(virtual);
	}

	String real(String path) {
		return new VRL(home).getPath() + (path.startsWith("/") ? path.substring(1) : path);
	}

	// the entries of the folder at path (one level), at most max of them; they carry their real urls
	public void appendListing(String path, Vector list, String s, int depth, int max, boolean b, Object o1, Object o2, Object o3) throws Exception {
		Vector v = new FileClient(home, "", null).list(real(path), new Vector());
		for (int x = 0; x < v.size() && x < max; x++)
			list.addElement(v.elementAt(x));
	}

	public Properties get_item(String path) throws Exception {
		return new FileClient(home, "", null).stat(real(path));
	}
}
