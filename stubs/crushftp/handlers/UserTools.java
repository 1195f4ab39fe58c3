// Stand-in for the host's user store: one user per XML file, <host.users_location><serverGroup>/<name>.XML.
package crushftp.handlers;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import crushftp.server.VFS;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

public class UserTools {
	public static UserTools ut = new UserTools();

	static String folder(String serverGroup) {
		return System.getProperty("host.users_location", "./users/") + serverGroup + "/";
	}

	// group name -> Vector of the usernames whose "groups" (comma separated) name it
	public static Properties getGroups(String serverGroup) throws Exception {
		Properties groups = new Properties();
		Vector users = new Vector();
		refreshUserList(serverGroup, users);
		for (Object name : users)
			for (String g : ut.getUser(serverGroup, "" + name, true).getProperty("groups", "").split(",")) {
				if (g.trim().equals(""))
					continue;
				if (!groups.containsKey(g.trim()))
					groups.put(g.trim(), new Vector());
				((Vector) groups.get(g.trim())).addElement(name);
			}
		return groups;
	}

	// adds the usernames of the group's folder, sorted
	public static void refreshUserList(String serverGroup, Vector v) throws Exception {
		String[] names = new File_S(folder(serverGroup)).list();
		if (names == null)
			return;
		Arrays.sort(names);
		for (String n : names)
			if (n.endsWith(".XML"))
				v.addElement(n.substring(0, n.length() - 4));
	}

	public VFS getVFS(String serverGroup, String username) throws Exception {
		Properties user = getUser(serverGroup, username, true);
		if (user == null)
			throw new Exception("No such user:" + username);
		return new VFS(user.getProperty("home", ""));
	}

	// null when there is no such user; its "username" is the file's name
	public Properties getUser(String serverGroup, String username, boolean b) throws Exception {
		Properties user = (Properties) Common.readXMLObject(new File_S(folder(serverGroup) + username + ".XML"));
		if (user != null)
			user.put("username", username);
		return user;
	}

	public Properties getUser(String serverGroup, String username, boolean b1, boolean b2) throws Exception {
		return getUser(serverGroup, username, b1);
	}
}
