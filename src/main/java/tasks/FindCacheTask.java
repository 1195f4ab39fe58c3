/*
 * Loads or saves a named list cache shared through info, kept as a serialized Vector in a file
 * reached by a remote client. The cache url is built from cache_folder and cache_name using the
 * first item's variables. When there are no items, a placeholder item is added to items for that
 * and removed at the end. Read mode, the default, deserializes the file into info under "cache_"
 * plus the cache name. Any other cache_mode writes that list back through a .tmp file that then
 * replaces the real one.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

public class FindCacheTask extends Task{
	public FindCacheTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		Properties fake_item = null;
		try{
			// newItems is an unchanged copy of the input, so items pass through this task as they
			// came.
			newItems = (Vector)this.items.clone();
			if(items.size() == 0){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			Properties item= (Properties)items.elementAt(0);
			// Build the url of the cache file
			String cacheUrl = replace_vars_path(prefs.getProperty("cache_folder")+prefs.getProperty("cache_name"), item, info);
			if(cacheUrl.startsWith("/")){
				cacheUrl = "file:/" + cacheUrl;
			}
			if(cacheUrl.indexOf(":////")<0){
				cacheUrl = com.crushftp.client.Common.replace_str(cacheUrl, "\\", "/");
				cacheUrl = com.crushftp.client.Common.replace_str(cacheUrl, "://", ":\\\\");
				cacheUrl = com.crushftp.client.Common.replace_str(cacheUrl, "//", "/");
				cacheUrl = com.crushftp.client.Common.replace_str(cacheUrl, ":\\\\", "://");
			}
			VRL vrl = new VRL(cacheUrl);

			msg("FindCache:"+vrl.safe());
			Properties tempPrefs = com.crushftp.client.GenericClient.copyConnectionItems(item);
			
			GenericClient client = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
			setClientConfig(prefs, client, vrl);
			client.setupConfig(tempPrefs, null);
			// An S3 client logs in with the cache file's parent path.
			if(client instanceof S3CrushClient){
				client.login(vrl.getUsername(), vrl.getPassword(), com.crushftp.client.Common.all_but_last(vrl.getPath()));
			}else{
				client.login(vrl.getUsername(), vrl.getPassword(), "FindCacheTask");
			}
			
			Start.checkStatus(tracker, this);
			Vector listCache = null;
			
			try{
				if(prefs.getProperty("cache_mode", "read").equals("read")){
					// A missing cache file gives an empty list that is not stored in info, so info
					// keeps whatever list it already held.
					if(client.stat(vrl.getPath()) == null)
						listCache = new Vector();
					else{
						InputStream cache_in = client.download(vrl.getPath(), 0L, -1L, true);
						try{
							ObjectInputStream ois = new ObjectInputStream(cache_in);
							// The filter accepts classes only from the listed packages, plus byte,
							// up to a nesting depth of 25, and the trailing !* rejects everything
							// else.
							ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("maxdepth=25;java.lang.*;java.util.*;java.text.*;sun.util.calendar.*;java.math.*;com.crushftp.**;crushftp.**;com.visuality.**;javax.net.**;java.io.*;java.net.*;byte;!*"));
							listCache = (Vector)ois.readUnshared();
						}finally{
							cache_in.close();
						}
						if(listCache == null)
							listCache = new Vector();
						info.put("cache_"+prefs.getProperty("cache_name"), listCache);
					}						
				}else{
					// Write mode does nothing when info holds no list under the cache's key.
					listCache = (Vector)info.get("cache_"+prefs.getProperty("cache_name"));
					if(listCache != null){
						// Other code that locks the same list is held off while it is serialized
						// and the file is swapped.
						synchronized (listCache) {
							// Write mode.
							VRL vrl_tmp = new VRL(replace_vars_path(prefs.getProperty("cache_folder")+prefs.getProperty("cache_name"), item, info));
							if(vrl_tmp.getProtocol().equalsIgnoreCase("FILE")){
								new File_U(vrl_tmp.getPath()).exists();
							}
							ObjectOutputStream oos = new ObjectOutputStream(client.upload(vrl.getPath() + ".tmp", 0L, true, true));
							try{
								oos.writeUnshared(listCache);
								oos.flush();
								oos.reset();
							}finally{
								oos.close();
							}
							// For file urls the old file is deleted directly. Elsewhere it is
							// deleted through the client only if stat finds it, which frees the
							// rename target.
							if(vrl_tmp.getProtocol().equalsIgnoreCase("FILE")){
								new File_U(vrl_tmp.getPath()).delete();
							}else{
								if(client.stat(vrl.getPath()) != null){
									client.delete(vrl.getPath());
								}
							}
							
							if(client.rename(vrl.getPath() + ".tmp", vrl.getPath(), true) == false){
								throw new Exception("Rename of temp cache file to real name failed! " + vrl.safe() + ".tmp");
							}
						}
					}
					
				}
			}catch(Exception e){
				// Errors whose text mentions "exists" are swallowed; the client is logged out
				// either way.
				if((""+e).toLowerCase().indexOf("exists")<0)
					throw e;
			}finally{
				// Runs on success, on a swallowed error and on a rethrown one alike.
				client.logout();
			}
		}catch(Exception e){
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
		if(fake_item!=null)
			items.remove(fake_item);
	}
}
