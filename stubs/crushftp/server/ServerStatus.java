// Stand-in for the host's server state: one preview worker, values kept in Common.System2; no plug-ins are loaded and no statistics kept here (statTools stays null).
package crushftp.server;

import com.crushftp.client.Common;

import java.util.Properties;
import java.util.Vector;

public class ServerStatus {
	public static ServerStatus thisObj = new ServerStatus();

	public Vector previewWorkers = new Vector(java.util.Arrays.asList(new crushftp.handlers.PreviewWorker()));

	public StatTools statTools = null;

	public static Object siVG(String key) throws Exception {
		return Common.System2.get(key);
	}

	public static void siPUT(String key, Vector v) throws Exception {
		Common.System2.put(key, v);
	}

	// a setting such as "plugins"; one the host does not hold here is answered plainly
	public static Object VG(String key) throws Exception {
		if (Common.System2.get(key) == null)
			throw new Exception("No " + key + " are loaded here.");
		return Common.System2.get(key);
	}

	// the host's statistics store is not part of this project
	public static class StatTools {
		public void add_item_stat(String a, String b, String c, Properties item, String d) throws Exception {
			throw new Exception("No statistics are kept here.");
		}
	}
}
