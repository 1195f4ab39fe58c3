/*
 * Pauses a job for a configured delay, optionally polling a variable condition until it holds, and
 * can also hold back parallel threads of the same job until they reach this step. The delay loop
 * checks every 100 ms and fails the task if an enabled condition is never met. With waitThreads
 * on, every WaitTask joins a queue kept in the shared info map; the first to join becomes primary,
 * gathers the other waiters' items, stops them and carries all the items on alone. Errors are
 * stored in error rather than thrown.
 */
package tasks;

import com.crushftp.client.Common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class WaitTask extends Task{
	/**
	 * Static so that every WaitTask instance locks the same object while creating or joining the
	 * shared wait queue.
	 */
	public static Object waitLock = new Object();
	public WaitTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs,items,info,threads);
	}
	/**
	 * Runs synchronously on the caller's thread and returns no follow-up task.
	 */
	public Task go(){
		run();
		return null;
	}
	public void run(){
		try{
			msg("waiting " + prefs.getProperty("delay") + " " + prefs.getProperty("wait_time_unit","") + ".");
			Properties fake_item = new Properties();
			fake_item.put("url","virtual://");
			fake_item.put("name","fake empty name");
			fake_item.put("the_file_name","fake empty name");
			fake_item.put("the_file_path","/nothing/");
			if(items.size()>0){
				fake_item = (Properties)items.elementAt(0);
			}
			// Example: delay "5" with unit "minutes" gives 5 × 60000 = 300000 ms. An unknown unit
			// leaves the multiplier at 0, so the wait ends almost at once.
			long delay = Long.parseLong(replace_vars_line(prefs.getProperty("delay"), fake_item, info));
			long multiplier = 0L;
			if(prefs.getProperty("wait_time_unit", "seconds").equalsIgnoreCase("milliseconds"))
				multiplier = 1L;
			else if(prefs.getProperty("wait_time_unit", "seconds").equalsIgnoreCase("seconds"))
				multiplier = 1000L;
			else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("minutes"))
				multiplier = 60000L;
			else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("hours"))
				multiplier = 3600000L;
			else if(prefs.getProperty("wait_time_unit", "").equalsIgnoreCase("days"))
				multiplier = 86400000L;
			
			long start = System.currentTimeMillis();
			long end = System.currentTimeMillis() + delay * multiplier;
			
			String cond = prefs.getProperty("variableCondition", "equals").toLowerCase();
			boolean cond_found = false;
			// Polls every 100 ms. The condition is evaluated again on each pass because the
			// variables in info can change while this task waits.
			while(System.currentTimeMillis() <= end && !cond_found){
				QualaLor.Start.checkStatus(tracker, this);
				
				if(prefs.getProperty("conditional_enabled", "false").equals("true")){
					fake_item = new Properties();
					fake_item.put("url", "virtual://");
					if(items.size()>0){
						fake_item = (Properties)items.elementAt(0);
					}
					String value1 = replace_vars_line(prefs.getProperty("variable1", ""), fake_item, info);
					String value2 = replace_vars_line(prefs.getProperty("variable2", ""), fake_item, info);
					if(cond.equals("equals")){
						if(value1.equals(value2))
							cond_found = true;
					}else if(cond.equals("contains")){
						if(value1.indexOf(value2)>=0)
							cond_found = true;
					}else if(cond.equals("matches pattern")){
						if(Common.do_search(value2, value1, false, 0))
							cond_found = true;
					}else if(cond.equals("!equal")){
						if(!value1.equals(value2))
							cond_found = true;
					}else if(cond.equals("!contain")){
						if(!(value1.indexOf(value2)>=0))
							cond_found = true;
					}else if(cond.equals("!match pattern")){
						if(!Common.do_search(value2, value1, false, 0))
							cond_found = true;
					}else if(cond.equals("greater than datetime")){
						// Each value is tried as a full date-time, then a date only, then a time
						// only. A time-only value parses to a time on 1 January 1970. If a value
						// parses in none of the formats, the comparison throws and the task ends
						// with an error.
						SimpleDateFormat MMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						SimpleDateFormat MMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
						SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss");
						
						Date d1 = null;
						Date d2 = null;
						try{d1 = MMddyyyyHHmmss.parse(value1);}catch(Exception e){}
						try{d2 = MMddyyyyHHmmss.parse(value2);}catch(Exception e){}
						try{if(d1==null)d1 = MMddyyyy.parse(value1);}catch(Exception e){}
						try{if(d2==null)d2 = MMddyyyy.parse(value2);}catch(Exception e){}
						try{if(d1==null)d1 = HHmmss.parse(value1);}catch(Exception e){}
						try{if(d2==null)d2 = HHmmss.parse(value2);}catch(Exception e){}
						
						cond_found = d1.getTime() > d2.getTime();
					}else if(cond.equals("less than datetime")){
						SimpleDateFormat MMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						SimpleDateFormat MMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
						SimpleDateFormat HHmmss = new SimpleDateFormat("HH:mm:ss");
						
						Date d1 = null;
						Date d2 = null;
						try{d1 = MMddyyyyHHmmss.parse(value1);}catch(Exception e){}
						try{d2 = MMddyyyyHHmmss.parse(value2);}catch(Exception e){}
						try{if(d1==null)d1 = MMddyyyy.parse(value1);}catch(Exception e){}
						try{if(d2==null)d2 = MMddyyyy.parse(value2);}catch(Exception e){}
						try{if(d1==null)d1 = HHmmss.parse(value1);}catch(Exception e){}
						try{if(d2==null)d2 = HHmmss.parse(value2);}catch(Exception e){}
						
						cond_found = d1.getTime() < d2.getTime();
					}
					if(cond_found)
						msg("Condition was met:"+value1+":"+cond+":"+value2);
				}
				Thread.sleep(100);
			}
			if(prefs.getProperty("conditional_enabled", "false").equals("true") &&
					!cond_found){
				// The elapsed time is converted to seconds before formatting; for example, a
				// 2-minute window reports 120 seconds.
				throw new Exception("Condition not met in specified time period:"+Common.format_time_pretty((end - start)/1000));
			}
			
			if(prefs.getProperty("waitThreads","false").equals("true")){
				Vector waitQueue = new Vector();
				boolean primary = false;
				// Get-or-create and enqueue happen under the lock, so exactly one task finds the
				// queue size equal to 1 and becomes primary.
				synchronized(waitLock){
					if(info.containsKey("waitQueue")){
						waitQueue = (Vector)info.get("waitQueue");
					}else{
						info.put("waitQueue", waitQueue);
					}
					waitQueue.addElement(this);
					primary = waitQueue.size()==1;
				}
				
				QualaLor.Start.checkStatus(tracker, this);
				
				msg("waiting for existing threads to finish.");
				if(threads.size()==0){
					newItems = items;
				}
				long last_logged = System.currentTimeMillis();
				// Non-primary waiters stay in this loop until the primary calls stopWaiting on
				// them or the thread list empties.
				while(threads.size()>0 && !end_here){
					boolean log_info =  false;
					if(System.currentTimeMillis() - last_logged > 30000){
						last_logged = System.currentTimeMillis();
						log_info = true;
					}
					
					QualaLor.Start.checkStatus(tracker, this);
					if(log_info)
						msg("Threads size="+threads.size()+" primary="+primary+" newItems size="+newItems.size());
					// The thread list is cloned so that other threads can add or remove entries
					// while it is being scanned.
					Vector threads2 = (Vector)threads.clone();
					
					for(int x=threads2.size()-1; primary && x>=0; x--){
						QualaLor.Start.checkStatus(tracker, this);
						Task t = (Task)threads2.elementAt(x);
						if(log_info)
							msg("WaitQueue contains:"+(waitQueue.indexOf(t)>0 && t!=this) + " index:" + x);
						// Index 0 is the primary itself; other queued tasks hand over their items,
						// pass on any error they recorded, and are told to stop. The cast holds
						// because only WaitTask instances join the queue.
						if(waitQueue.indexOf(t)>0 && t!=this){
							for(int xx=0; xx<t.items.size(); xx++){
								if(newItems.indexOf(t.items.elementAt(xx))<0)
									newItems.addElement(t.items.elementAt(xx));
							}
							if(t.error!=null)
								throw t.error;
							((WaitTask)t).stopWaiting();
						}
					}
					// The primary finishes once it is the only thread left, and it clears the
					// queue so that a later wait starts fresh.
					if(primary && threads.size()==1 && threads.indexOf(this)==0){
						waitQueue.removeAllElements();
						break;
					}
					Thread.sleep(100);
				}
				log(true,"true",null);
				
				// include this task's own items
				for(int x=0; x<items.size(); x++){
					Properties p = (Properties)items.elementAt(x);
					if(newItems.indexOf(p)<0){
						newItems.addElement(p);
					}
				}
			}else{
				newItems = items;
			}
			if(newItems.size()>0){
				// Statistics are recorded against the first item only.
				addStat((Properties)newItems.elementAt(0),true);
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false,e.toString(),null);
		}
	}
	/**
	 * Called by the primary waiter; setting end_here ends this task's thread-waiting loop.
	 */
	public void stopWaiting(){
		end_here = true;
	}
}
