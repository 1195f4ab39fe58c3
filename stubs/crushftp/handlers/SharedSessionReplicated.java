// Stand-in for the host's replication to other servers: not joined yet.
package crushftp.handlers;

import java.util.Properties;
import java.util.Vector;

public class SharedSessionReplicated {
	public static Vector remote_host_ports = new Vector();

	public static void send(String id, String action, String key, Properties p) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public static Vector runOnDmz(Properties job, String use_dmz, Vector items, Vector log) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
