// Stand-in for the host's replication to other servers and its DMZs: none is part of this project, so no replicated server (remote_host_ports stays empty) and no DMZ is connected here.
package crushftp.handlers;

import java.util.Properties;
import java.util.Vector;

public class SharedSessionReplicated {
	public static Vector remote_host_ports = new Vector();

	public static void send(String id, String action, String key, Properties p) throws Exception {
		throw new Exception("No replicated server is connected here.");
	}

	public static Vector runOnDmz(Properties job, String use_dmz, Vector items, Vector log) throws Exception {
		throw new Exception("No DMZ server is connected here: " + use_dmz);
	}
}
