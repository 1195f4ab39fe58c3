// Stand-in for the host's DMZ server registry: empty, no DMZ is connected here.
package crushftp.server.daemon;

import java.util.Properties;

public class DMZServerCommon {
	public static Properties dmzInstanceNames = new Properties();
}
