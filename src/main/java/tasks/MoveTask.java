/*
 * Handles every listed item by passing it to a CopyTask's doTransfer, in three passes: directory
 * items one at a time, then the other items on up to the configured number of concurrent workers,
 * then, from the end of the list backwards, the directory entries stored under source_move_item.
 * The destination client, source client and last source URL are lent to each CopyTask and taken
 * back afterwards, so later copies can reuse them. Items the filter rejects, and items whose copy
 * throws, are added to newItems. Both clients are closed when the task ends.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.Worker;

import java.util.Properties;
import java.util.Vector;

public class MoveTask extends Task{

	/**
	 * Used as the lock and as the task passed to checkStatus inside the anonymous Runnable, where
	 * this would be the Runnable.
	 */
	MoveTask thisObj = this;
	GenericClient cDest = null;
	/**
	 * Counts transfers started by transfer_item that have not finished yet. It only changes inside
	 * synchronized(thisObj).
	 */
	int threads_active = 0;
	int processed = 0;
	String lastSourceUrl = null;

	GenericClient cSource = null;

	public MoveTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		try{
			// Directory items go through with a thread count of 1, so each one runs on this thread
			// and finishes before the next starts.
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				String itemType = item.getProperty("the_file_type", item.getProperty("type","FILE"));
				if(itemType.equalsIgnoreCase("DIR")){
					item.put("last_error", "NONE");
					lastItem = item;
					transfer_item(item, 1);
				}
				Start.checkStatus(tracker, this);
			}

			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				// The threads preference is resolved per item and written back as a plain number,
				// so later items parse the resolved value.
				int thread_count = Integer.parseInt(replace_vars_line(prefs.getProperty("threads"), item, info));
				prefs.put("threads", thread_count+"");
				if(item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")==false){
					// Polls every 100 ms until a worker slot frees, keeping at most thread_count
					// transfers running.
					while(threads_active >= thread_count){
						item.put("last_error", "NONE");
						Start.checkStatus(tracker, this);
						Thread.sleep(100);
					}
					lastItem = item;
					transfer_item(item, thread_count);
				}

				Start.checkStatus(tracker, this);
			}

			// All workers must finish before the shared clients below are closed.
			while(threads_active > 0){
				Start.checkStatus(tracker, this);
				Thread.sleep(100);
			}

			// The shared clients are closed and nulled here, so the reverse pass starts its
			// CopyTask with null clients.
			if(cDest != null){
				try {
					cDest.close();
				} catch (Exception ee) {
					msg(ee);
				}
				try {
					cDest.logout();
				} catch (Exception ee) {
					msg(ee);
				}
				cDest = null;
			}
			if(cSource != null){
				try { cSource.close(); } catch (Exception e2) { msg(e2); }
				try { cSource.logout(); } catch (Exception e3) { msg(e3); }
				cSource = null;
				lastSourceUrl = null;
			}

			// Process directory items in reverse order
			for(int x=items.size()-1; x>=0; x--){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				if(!item.containsKey("last_error"))
					item.put("last_error", "NONE");
				lastItem = item;
				if(item.containsKey("source_move_item") == false){
					// Skipped
				}
				else{
					Properties item2 = (Properties)item.get("source_move_item");
					// Only entries that are directories and whose URL matches sourceFilter are
					// transferred.
					if(
							item2!=null &&
							Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item2, info)), Common.url_decode(item2.getProperty("url")), false, 0) &&
							item2.getProperty("the_file_type", item2.getProperty("type", "FILE")).equalsIgnoreCase("DIR")
					){
						Start.checkStatus(tracker, thisObj);

						CopyTask ct = new CopyTask(prefs, items, info, threads);
						ct.cDest = cDest;
						ct.cSource = cSource;
						ct.lastSourceUrl = lastSourceUrl;
						ct.d = d;
						ct.tracker = tracker;
						ct.activity = activity;
						ct.pools = pools;
						// With exclude_item set to "true", the CopyTask gets its own list, so its
						// additions never reach this task's newItems.
						if(prefs.getProperty("exclude_item", "false").equals("true"))
							ct.newItems = new Vector();
						ct.parentObj = parentObj;
						boolean b = ct.doTransfer(item2.getProperty("url"), item, true, prefs.getProperty("preserveModifiedDate","true").equals("true"), 0, 0);
						addStat(item, b);
						log(b, b+"", item);
						// Takes back any clients the CopyTask opened, so the next entry and the
						// finally block use them.
						if(ct.cDest != null)
							cDest = ct.cDest;
						if(ct.cSource != null){
							cSource = ct.cSource;
							lastSourceUrl = ct.lastSourceUrl;
						}
					}
					drainLog();
				}
			}
		}
		catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		 	// Adds the failed item to newItems only once, and none when the failure came before
		 	// the first item.
		 	if(lastItem != null && newItems.indexOf(lastItem)<0)
		 		newItems.addElement(lastItem);
		}
		finally{
			// On a normal finish these are only the clients taken back during the reverse pass;
			// after an exception they may be the shared ones.
			if(cDest != null){
				try { cDest.close(); } catch (Exception e2) { msg(e2); }
				try { cDest.logout(); } catch (Exception e3) { msg(e3); }
			}
			if(cSource != null){
				try { cSource.close(); } catch (Exception e2) { msg(e2); }
				try { cSource.logout(); } catch (Exception e3) { msg(e3); }
			}
		}
	}

	public void transfer_item(final Properties item, int thread_count) throws Exception{
		final String url = item.getProperty("url");
		// An item is transferred only if its URL matches sourceFilter, and, when process_first is
		// not "false", only while processed is 0; for example, after one success every later item
		// goes straight to newItems.
		if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))){
			// The counter is raised before the worker starts, so the wait loop in run counts this
			// transfer at once.
			synchronized(thisObj){
				threads_active++;
			}
			Runnable r = new Runnable(){
				public void run(){
					CopyTask ct = new CopyTask(prefs, items, info, threads);
					boolean b = false;
					try {
						Start.checkStatus(tracker, thisObj);
						ct.cDest = cDest;
						ct.cSource = cSource;
						ct.lastSourceUrl = lastSourceUrl;
						ct.d = d;
						ct.tracker = tracker;
						ct.activity = activity;
						ct.pools = pools;
						ct.newItems = newItems;
						if(prefs.getProperty("exclude_item", "false").equals("true"))
							ct.newItems = new Vector();
						ct.parentObj = parentObj;
						ct.tasks_2 = tasks_2;
						if(cDest != null)
							ct.cDest = cDest;
						b = ct.doTransfer(url, item, true, prefs.getProperty("preserveModifiedDate","true").equals("true"), 0, 0);
						// Counts only transfers that returned; an exception skips this line.
						processed++;
						if(ct.cDest != null)
							cDest = ct.cDest;
						if(ct.cSource != null){
							cSource = ct.cSource;
							lastSourceUrl = ct.lastSourceUrl;
						}
					} 
					catch (Exception e) {
						error = e;
						item.put("last_error", error+"");
						msg(e);
						log(false, e.toString(), null);
						drainLog(true);
					 	if(newItems.indexOf(item)<0)
					 		newItems.addElement(item);
						// Only a client of this copy's own is closed: the shared cDest stays open for
						// the other workers and is closed when the task ends.
					 	try {
							if(ct.cDest != null && ct.cDest != cDest)
								ct.cDest.close();
						} catch (Exception e1) {
							msg(e1);
						}
						try {
							if(ct.cDest != null && ct.cDest != cDest)
								ct.cDest.logout();
						} catch (Exception e1) {
							msg(e1);
						}
					}
					finally{
						// Done in finally so a failed copy still frees its slot.
						synchronized(thisObj){
							threads_active--;
						}
					}
					// Stats and the log run for both success and failure, after the slot is freed.
					addStat(item, b);
					log(b, b+"", item);
					// Carries an error recorded by the CopyTask over to this task.
					if(ct.error!=null)
						error = ct.error;
				}
			};
			// With more than one thread the transfer runs on a worker; otherwise it runs on the
			// caller's thread.
			if(thread_count>1){
				Worker.startWorker(r);
			}
			else
				r.run();
		}
		else{
			newItems.addElement(item);
		}
	}
}
