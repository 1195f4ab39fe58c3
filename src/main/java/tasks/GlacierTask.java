/*
 * Fetches a Glacier vault's inventory and turns its archives into folders and files in a local
 * record of the vault, adding each created file to newItems. run creates an inventory job once and
 * keeps its id in the tracker, which is flushed to disk, so later runs with the same tracker check
 * that job instead of starting another. Without wait_till_complete it makes one status check. With
 * it, a worker thread polls about once a minute while run waits on is_running, and
 * processInventory runs once the job has succeeded.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Base64;
import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.GlacierClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GlacierTask extends Task{
	/**
	 * Used by the worker's anonymous Runnable, where this means the Runnable, both as the lock for
	 * is_running and as the task passed to checkStatus.
	 */
	GlacierTask thisObj = this;
	/**
	 * True while the polling worker runs, and run's wait loop ends once the worker clears it.
	 */
	boolean is_running = false;
	/**
	 * Held in a field so the worker's Runnable can use it, and logged out in run's finally block.
	 */
	GenericClient client = null;
	public GlacierTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	/**
	 * Runs the task on the calling thread and returns null.
	 */
	public Task go(){
		this.run();
		return null;
	}
	
	public void run(){

		Properties fake_item = null;
		Properties item = null;
		
		try{
			// With no input items, a placeholder item supplies the variables for the url. It is
			// never added to items.
			if(items.size() == 0){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				item = fake_item;
			}else {
				item = (Properties)items.get(0);
			}
			VRL vrl = new VRL(replace_vars_path(prefs.getProperty("url"), item, info));
			msg("Glacier : "+vrl.safe());
			
			client = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name",""));
			setClientConfig(prefs, client, vrl);
			// Only a GlacierClient is accepted, and any other client type ends the run with an
			// error before login.
			if(client instanceof GlacierClient){
				client.login(vrl.getUsername(), vrl.getPassword(), "GlacierTask");
			}else{
				throw new Exception("The url must point to an Amazone Glacier location!");
			}
			
			client.list(vrl.getPath(), new Vector());//It's crucial to connect client before using it.
			String vaultName = ((GlacierClient)client).getVaultName();
			
			String job_id = "";
			// An empty job id in the tracker means no job yet. One is created and saved to the
			// tracker, its disk copy and info, so a rerun reuses it.
			if(tracker.getProperty("amazon_job_id", "").equals("")){
				job_id = ((GlacierClient)client).createGetInventoryJob();
				msg("Created Amazone Job! The job Id : "+job_id);
				tracker.put("amazon_job_id", job_id);
				parentObj.flushTrackerToDisk(tracker);
				info.put("amazon_job_id", job_id);
			}
			
			if(prefs.getProperty("wait_till_complete", "false").equals("true")){
				
				is_running = true;
			
				Runnable r = new Runnable() {
					public void run() {
						try{
							String status = ((GlacierClient)client).getJobStatus(tracker.getProperty("amazon_job_id", ""));
							msg("JOB STATUS : "+status.toUpperCase()+" id : "+tracker.getProperty("amazon_job_id", ""));
							tracker.put("amazon_job_satus", status);
							info.put("amazon_job_satus", status);
							// A job that has already succeeded is processed at once, and the loop
							// below is then skipped.
							if(status.equals("Succeeded")){
								processInventory(client, vaultName);
							}
							int ticks = 0;
							// Each tick sleeps 100 ms, and 600 ticks is about one minute between
							// status polls. The loop ends once the status reads Succeeded, or
							// with an error once it reads Failed.
							while(status.equals("Succeeded")==false){
								Start.checkStatus(tracker, thisObj);
								if(status.equals("Failed"))
									throw new Exception("The inventory job failed! id : "+tracker.getProperty("amazon_job_id", ""));
								if(ticks == 600){//Check status when it reaches 1 min.
									status = ((GlacierClient)client).getJobStatus(tracker.getProperty("amazon_job_id", ""));
									msg("JOB STATUS : "+status.toUpperCase()+" id : "+tracker.getProperty("amazon_job_id", ""));
									tracker.put("amazon_job_satus", status);
									info.put("amazon_job_satus", status);
									if(status.equals("Succeeded")){
										processInventory(client, vaultName);
									}
									ticks = 0;
								}
								Thread.sleep(100);
								ticks++;
							}
						}catch(Exception e){
							// Errors in the worker are recorded on the task, and is_running is
							// cleared in any case so run stops waiting.
							error = e;
							msg(e);
							log(false, e.toString(), null);
							drainLog();
						}finally{
							synchronized (thisObj) {
								is_running = false;
							}
						}
					}
				};
				Worker.startWorker(r);
				
				// Waits on the calling thread, checking the task's status every 100 ms, until the
				// worker finishes.
				while(is_running){
					Start.checkStatus(tracker, this);
					Thread.sleep(100);
				}
			}else{
				// Without waiting, any status other than Succeeded only leaves the status in
				// tracker and info for a later run.
				String status = ((GlacierClient)client).getJobStatus(tracker.getProperty("amazon_job_id", ""));
				msg("JOB STATUS : "+status.toUpperCase()+" id : "+tracker.getProperty("amazon_job_id",""));
				tracker.put("amazon_job_satus", status);
				info.put("amazon_job_satus", status);
				if(status.equals("Succeeded")){
					processInventory(client, vaultName);
				}
			}
		}catch(Exception e){
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
		}finally{
			try{
				if(client != null)
					client.logout();
			}catch(Exception e){
				msg(e);
			}
		}
		
		// Remove fake item from newItems if we added one...
		if(fake_item!=null)
			newItems.remove(fake_item);
	}
	
	/**
	 * Downloads the inventory of the saved job id, keeps the raw text in tracker and info, and
	 * handles each JSON object in its ArchiveList. An entry that fails is reported and skipped, so
	 * one bad archive does not stop the rest.
	 */
	private void processInventory(GenericClient client, String vaultName) throws Exception{
		Properties arv_item;
		msg("Download inventory and process it.");
		String result = ((GlacierClient)client).downloadInventory(tracker.getProperty("amazon_job_id", ""));
		tracker.put("amazon_inventory_result", result);
		info.put("amazon_inventory_result", result);
		msg("Download Success!");
		JSONObject json = (JSONObject)JSONValue.parse(result);
		Object obj = json.get("ArchiveList");
		if(obj instanceof JSONArray){
			JSONArray ja = (JSONArray)obj;
			for (int index = 0; index < ja.size(); index++) {
				Object element = ja.get(index);
				if(element instanceof JSONObject){
					
					try {
						arv_item = new Properties();
						JSONObject jo = (JSONObject)element;
						Object entries[] = jo.entrySet().toArray();
						for (int i = 0; i < entries.length; i++) {
							// Each entry's key is the text before the first '=' of its key=value
							// form. The value is then read from the object by that key, and both
							// are trimmed.
							String key = entries[i].toString().split("=")[0];
							String value = ""+jo.get(key);
							arv_item.put(key.trim(), value.trim());
						}
						msg(arv_item.getProperty("ArchiveDescription"));
						String path = arv_item.getProperty("ArchiveDescription");
						// Descriptions starting with <m><v> carry the path Base64-encoded between
						// <p> and </p>, which is decoded as UTF-8. Any other description is the
						// path itself.
						if(arv_item.getProperty("ArchiveDescription").startsWith("<m><v>")){
							String arvDesc = arv_item.getProperty("ArchiveDescription");
							String encoded_path = arvDesc.substring(arvDesc.indexOf("<p>")+"<p>".length(), arvDesc.indexOf("</p>"));
							path = new String(Base64.decode(encoded_path), "UTF8");
						}
						// Paths get a leading slash so they join the vault name, so docs/a.txt in
						// vault v gives /v/docs/a.txt.
						if(path.startsWith("/")==false){
							path = "/"+path;
						}
						msg("path :/"+vaultName+path);
						// A path ending in '/' is a folder and is only created, adding nothing to
						// newItems.
						if(path.endsWith("/")){
							client.makedirs("/"+vaultName+path);
							msg("Created folder : /"+vaultName+path);
						}else {
							Properties p = new Properties ();
							p.put("path", "/"+vaultName+path);
							p.put("archiveId", arv_item.get("ArchiveId"));
							p.put("size", arv_item.get("Size"));
							// The file record holds the path, archive id and size, and it is
							// written under the crushftp.glacier_root system property, or
							// ./glacier/ when that is unset.
							GlacierClient.writeFs(System.getProperty("crushftp.glacier_root", "./glacier/"), vaultName, null, "/"+path, p);
							// CreationDate is read as a UTC time in this pattern and set as the
							// file's modification time.
							SimpleDateFormat creationDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							creationDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
							client.mdtm("/"+vaultName+path, creationDateFormat.parse(arv_item.getProperty("CreationDate")).getTime());
							Properties created_item = client.stat("/"+vaultName+path);
							msg("Created file : /"+vaultName+path);
							// Only files that stat finds after creation are added to newItems.
							if(created_item!=null){
								newItems.addElement(created_item);
							}
						}
					}catch(Exception e){
						msg(e);
					}
				}
			}
		}
	}
	
	
}
