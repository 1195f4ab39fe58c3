// Stand-in for the host's listing filter: a user's file_filter hides the names it matches.
package crushftp.server;

import com.crushftp.client.Common;

import java.util.Properties;

public class LIST_handler {
	// false for a missing item; the filter is a wildcard or "REGEX:" pattern of hidden names
	public static boolean checkName(Properties item, boolean b1, boolean b2, String filter, Object o) throws Exception {
		return item != null && (filter.equals("") || !Common.do_search(filter, item.getProperty("name"), false, 0, true));
	}
}
