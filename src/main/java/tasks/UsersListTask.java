/*
 * Selects user accounts from a server group and runs a chosen task chain once for each selected
 * user, with that user placed into the shared info map. The list is narrowed in stages: group
 * membership or every user, minus excluded groups, then include and exclude name filters, then
 * optionally only users whose virtual folders point at a matching URL. Folder entries matched in
 * that last stage become the items handed to the called task. The info map's user entries are
 * restored afterwards, and any exception is stored in error rather than thrown.
 */
package tasks;

import com.crushftp.client.Common;

import crushftp.handlers.UserTools;
import crushftp.server.VFS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class UsersListTask extends Task{
	public UsersListTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs,items,info,threads);
	}
	
	public void run(){
		try{
			// The task's own input items pass through unchanged; the per-user task runs get
			// separate item lists.
			newItems=items;
			Vector users = new Vector();
			Vector allowedGroupUsernames = new Vector();
			Vector excludeGroupUsernames = new Vector();
			
			// Variable expansion needs an item, so this placeholder is used when the task received
			// no items; otherwise the first real item supplies the values.
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
			if(items.size() > 0)
				fake_item = (Properties)items.elementAt(0);
			String findGroups = replace_vars_line(prefs.getProperty("findGroups", "").trim(), fake_item, info);
			String findUserFilters = replace_vars_line(prefs.getProperty("findUserFilters", "").trim(), fake_item, info);
			String excludeGroups = replace_vars_line(prefs.getProperty("excludeGroups", "").trim(), fake_item, info);
			String excludeUserFilters = replace_vars_line(prefs.getProperty("excludeUserFilters", "").trim(), fake_item, info);
			String includeVFSURL = replace_vars_line(prefs.getProperty("includeVFSURL", "").trim(), fake_item, info);
			String userConnectionGroup = replace_vars_line(prefs.getProperty("userConnectionGroup", "").trim(), fake_item, info);
			
			// An empty or "*" group setting means no group restriction, so every user of the
			// connection group is loaded instead.
			if(!findGroups.equals("") && !findGroups.equals("*")){
				// load user list based on filtered group
				Properties groups = UserTools.getGroups(userConnectionGroup);
				String groupNames[] = findGroups.split(",");
				for(int xx=0; xx<groupNames.length; xx++){
					Vector v = (Vector)groups.get(groupNames[xx].trim());
					if(v!=null){
						allowedGroupUsernames.addAll(v);
						msg("Adding find group users:"+groupNames[xx].trim());
					}
					QualaLor.Start.checkStatus(tracker, this);
				}
				// Group lists can overlap, so a user in two found groups is added only once.
				for(int x=0; x<allowedGroupUsernames.size(); x++){
					String s = allowedGroupUsernames.elementAt(x).toString();
					if(users.indexOf(s)<0){
						users.addElement(s);
						msg("Adding user:"+s);
					}
					QualaLor.Start.checkStatus(tracker, this);
				}
			}else{
				// include all users of group.
				UserTools.refreshUserList(userConnectionGroup, users);
			}
			msg("Loaded user list:"+users.size());
			
			if(!excludeGroups.equals("") && !excludeGroups.equals("*")){
				// remove users that belong to an excluded group
				Properties groups = UserTools.getGroups(userConnectionGroup);
				String groupNames[] = excludeGroups.split(",");
				for(int xx=0; xx<groupNames.length; xx++){
					Vector v = (Vector)groups.get(groupNames[xx].trim());
					if(v!=null){
						// Each excluded group's whole member list is stored as one element, so
						// this is a list of lists that the loop below searches one by one.
						excludeGroupUsernames.addElement(v);
						msg("Adding exclude group users:"+groupNames[xx].trim());
					}
					QualaLor.Start.checkStatus(tracker, this);
				}
				for(int x=0; x<users.size(); x++){
					String s = users.elementAt(x).toString();
					boolean removed = false;
					for(int xx=0; xx<excludeGroupUsernames.size(); xx++){
						Vector exclude_users = (Vector)excludeGroupUsernames.get(xx);
						if(exclude_users.indexOf(s)>=0){
							// The while loop removes every copy of the name, in case the full user
							// list held duplicates.
							while(users.removeElement(s)){
								msg("Removing user:"+s);
								removed = true;
							}
						}
					}
					// Removal shifts later names down into slot x, so x is stepped back to read
					// that slot again.
					if(removed)
						x--;
					QualaLor.Start.checkStatus(tracker, this);
				}
			}
			msg("Loaded user list:"+users.size());
			
			
			Vector filteredUsers = new Vector();
			for(int x=0; x<users.size(); x++){
				String s = users.elementAt(x).toString();
				// A user is kept if any comma-separated pattern matches, checked with
				// Common.do_search; the indexOf guard stops a second matching pattern from adding
				// the same name again.
				String filters[] = findUserFilters.split(",");
				for(int xx=0; xx<filters.length; xx++){
					if(filteredUsers.indexOf(s)<0 && Common.do_search(filters[xx].trim(), s, false, 0)){
						filteredUsers.addElement(s);
						msg("Adding user:"+s);
					}
				}
				QualaLor.Start.checkStatus(tracker, this);
			}
			
			// Walking backwards lets removeElementAt(x) run without shifting names not yet
			// visited, and break stops after the first matching exclude pattern.
			for(int x=filteredUsers.size()-1; x>=0; x--){
				String s = filteredUsers.elementAt(x).toString();
				String filters[] = excludeUserFilters.split(",");
				for(int xx=0; xx<filters.length; xx++){
					if(Common.do_search(filters[xx].trim(), s, false, 0)){
						filteredUsers.removeElementAt(x);
						msg("Removing user:"+s);
						break;
					}
				}
				QualaLor.Start.checkStatus(tracker, this);
			}
			// filter_lookup maps each username to the folder entries whose URL matched; those
			// entries later become that user's items.
			Properties filter_lookup = new Properties();
			Vector filteredUsers2 = new Vector();
			if(!includeVFSURL.equals("") && !includeVFSURL.equals("*")){
				// URL patterns are separated by semicolons, not commas like the other filters.
				String filters[] = includeVFSURL.split(";");
				// Only the first vItems entry of each folder is tested. Because this loop runs
				// backwards, the resulting list is in reverse order.
				for(int x=filteredUsers.size()-1; x>=0; x--){
					String s = filteredUsers.elementAt(x).toString();
					VFS uVFS = UserTools.ut.getVFS(userConnectionGroup, s);
					for(int y=0; y<uVFS.homes.size(); y++){
						Properties virtual = (Properties)uVFS.homes.elementAt(y);
						Enumeration keys = virtual.keys();
				        while(keys.hasMoreElements()) {
				        	String key = keys.nextElement().toString();
				        	if(virtual.get(key) instanceof Properties){
				        		Properties dir_item = (Properties)virtual.get(key);
				        		if(dir_item.containsKey("vItems")){
									Vector vItems = (Vector)dir_item.get("vItems");
									if(vItems.size()>0){
										dir_item = (Properties)vItems.elementAt(0);
										String vfs_url = dir_item.getProperty("url", "");
										for(int xx=0; xx<filters.length; xx++){
											if(Common.do_search(filters[xx].trim(), vfs_url, false, 0)){
												filteredUsers2.addElement(s);
												Vector v = (Vector)filter_lookup.get(s);
												if(v==null)
													v=new Vector();
												v.addElement(dir_item);
												filter_lookup.put(s, v);
												msg("Adding user:"+s);
											}
										}
									}
				        		}
				        		QualaLor.Start.checkStatus(tracker, this);
				        	}
				        	QualaLor.Start.checkStatus(tracker, this);
						}
					}
				}
				// With a URL filter set, only users that matched it go on to the task run.
				filteredUsers = filteredUsers2;
			}
			msg("Loaded user list:"+filteredUsers.size());
			
			
			
			
			
			// The caller's user and user_info are saved here because each loop pass overwrites
			// them; the finally block puts them back, or removes them if they were absent.
			Properties originalUser = (Properties)info.get("user");
			Properties originalUserInfo = (Properties)info.remove("user_info");
			try{
				Vector tasks2 = tasks_2;
				for(int x=0; x<filteredUsers.size(); x++){
					QualaLor.Start.checkStatus(tracker, this);
					String s = filteredUsers.elementAt(x).toString();
					Properties user = UserTools.ut.getUser(userConnectionGroup, s, true, false);
					if(user!=null){
						msg("Running task for user:"+s);
						info.put("user", user);
						info.put("user_info", user);
						
						for(int xx=0; xx<tasks2.size(); xx++){
							QualaLor.Start.checkStatus(tracker, this);
							Properties pp = (Properties) tasks2.elementAt(xx);
							// A task is selected when its name or connectionID equals taskToCall,
							// or its connectionID equals jump_task_id. Only the first match runs,
							// because of the break.
							if (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("taskToCall", "")) ||
									pp.getProperty("connectionID","none").equalsIgnoreCase(prefs.getProperty("jump_task_id", "")) ||
									pp.getProperty("connectionID","none").equalsIgnoreCase(prefs.getProperty("taskToCall", ""))) {
								// A single "success" connection pointing at the selected task is
								// built so that doTasks starts the chain there.
								Vector connections = new Vector();
								Properties p = new Properties();
								p.put("type", "success");
								p.put("hasBreakPoint", "false");
								p.put("connectionID", pp.getProperty("connectionID"));
								connections.addElement(p);
		
								Vector threads = new Vector();
								Vector tempItems = (Vector)filter_lookup.get(s);
								if(tempItems==null)
									tempItems=new Vector();
								Vector pending_connections = new Vector();
								// doTasks is called twice with the same connection and items, with
								// the eighth and last boolean flags swapped between the two calls.
								parentObj.doTasks(connections, tasks2, tracker, tempItems, info, threads, d, false, pending_connections, 1, pools, true);
								parentObj.doTasks(connections, tasks2, tracker, tempItems, info, threads, d, true, pending_connections, 1, pools, false);
								// reduce jumpCount
								info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1));
								break;
							}
						}
					}
				}
			}finally{
				if(originalUser!=null)
					info.put("user", originalUser);
				else
					info.remove("user");
				if(originalUserInfo!=null)
					info.put("user_info", originalUserInfo);
				else
					info.remove("user_info");
			}
			
			
		}catch(Exception e){
			// Failures are recorded in error and logged rather than rethrown.
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
