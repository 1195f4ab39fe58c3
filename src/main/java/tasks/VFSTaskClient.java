/*
 * Presents one user's virtual file system through the generic client interface so that it can be
 * listed and queried. login2 must run first: it takes the server group from the host part of the
 * URL and loads that user's VFS and account, which list and stat then read. Listing and stat
 * results are passed through the user's file_filter. Write and transfer methods return false or
 * null without doing anything, so only listing and stat do work.
 */
package tasks;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.UserTools;
import crushftp.server.LIST_handler;
import crushftp.server.VFS;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class VFSTaskClient extends GenericClient{
	VFS uVFS = null;
	Properties user = null;
	String url = "";
	Properties config = new Properties();
	
	public VFSTaskClient(String url, String header, Vector log){
		super(header, log);
		if(url.endsWith("/"))
			url = url.substring(0, url.lastIndexOf("/"));
		this.url = url;
		config.put("protocol", "VFS");
	}

	/**
	 * No password check is made here; the values are only stored in config, and the VFS and user
	 * are looked up by name. The empty string is returned as the login result.
	 */
	public String login2(String username, String password, String clientid) throws Exception{
		config.put("username", username);
		config.put("password", password);
		if(clientid!=null)
			config.put("clientid", clientid);
		// The host part of the stored URL selects which server group the user is looked up in.
		config.put("serverGroup", new VRL(url).getHost());

		uVFS = UserTools.ut.getVFS(config.getProperty("serverGroup"), config.getProperty("username"));
		user = UserTools.ut.getUser(config.getProperty("serverGroup"), config.getProperty("username"), true);
		return "";
	}

	
	/**
	 * Entries are appended to the caller's vector v, which is also returned. The path argument
	 * goes straight to appendListing, so the listing depth and size limit are fixed here.
	 */
	public Vector list(String path, Vector v)throws Exception{
		Vector list = new Vector();
		uVFS.appendListing(path, list, "", 1, 1000, true, null, null, null);
		for(int x=0; x<list.size(); x++){
			Properties p = (Properties)list.elementAt(x);
			// Entries rejected by the user's file_filter are dropped, which keeps list output
			// consistent with stat.
			if(!LIST_handler.checkName(p, false, false, user.getProperty("file_filter", ""), null)){
				// skip this one
			}else{
				v.addElement(p);
			}
		}
		return v;
	}

	public boolean delete(String path) throws Exception {
		return false;
	}
	
	public boolean makedir(String path) throws Exception {return false;}
	public boolean makedirs(String path) throws Exception {return false;}
	
	public boolean rename(String rnfr, String rnto) throws Exception {
		return false;
	}
	
	/**
	 * Returns null when the item is rejected by the user's file_filter, just as list omits it.
	 */
	public Properties stat(String path) throws Exception{
		Properties p = uVFS.get_item(path);
		if(!LIST_handler.checkName(p, false, false, user.getProperty("file_filter", ""), null)){
			// skip this one
			return null;
		}else
			return p;
	}
	
	public boolean mdtm(String path, long modified) throws Exception {
		return false;
	}
	

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		return null;
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		return null;
	}
	
}
