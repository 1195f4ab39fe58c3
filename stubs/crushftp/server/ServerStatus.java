// Stand-in for the host's server state: one preview worker; the rest is not joined yet.
package crushftp.server;

import java.util.Properties;
import java.util.Vector;

public class ServerStatus {
	public static ServerStatus thisObj = new ServerStatus();

	public Vector previewWorkers = new Vector(java.util.Arrays.asList(new crushftp.handlers.PreviewWorker()));

	public StatTools statTools = null;

	public static Object siVG(String key) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static void siPUT(String key, Vector v) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static Object VG(String key) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static class StatTools {
		public void add_item_stat(String a, String b, String c, Properties item, String d) throws Exception {
			throw new UnsupportedOperationException("not joined yet");
		}
	}
}
