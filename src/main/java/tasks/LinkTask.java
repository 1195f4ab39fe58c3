/*
 * Filters the incoming items by the sourceFilter pattern, hands the matching ones to another job
 * or to a QualaLor plugin's task list, and uses what comes back as this task's newItems. For a job
 * link, the target job is loaded once. Depending on use_dmz, it then runs in-process through the
 * parent's doTasks, is fired as an event plugin, is sent to one or every DMZ instance, is queued
 * for a named agent, or is broadcast to replicated servers. Calls through task_bridge use
 * reflection and are chosen by the crushftp.version system property (11 and up), while older
 * values use the in-process statics. Items the filter rejected are appended after the link so they
 * still flow on.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Base64;
import com.crushftp.client.Common;
import com.crushftp.client.Worker;

import crushftp.handlers.SharedSessionReplicated;
import crushftp.server.ServerStatus;
import crushftp.server.daemon.DMZServerCommon;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Link step that forwards matched items into another job or a QualaLor plugin, run locally, on
 * DMZ instances, on a remote agent or on replicated servers, chosen by the link and use_dmz prefs.
 */
public class LinkTask extends Task {
	public LinkTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs synchronously on the caller's thread and always returns null.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			// Items are split in one pass. Those whose url matches sourceFilter (variables
			// replaced, both sides url-decoded) are linked, and the rest are kept aside for the
			// end.
			Vector tempItems = new Vector();
			Vector filtered_out_items = new Vector();
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					tempItems.addElement(item);
				} else {
					filtered_out_items.addElement(item);
				}
			}
			msg("Found " + tempItems.size());
			
			String link = prefs.getProperty("link", "").trim();
			Vector pending_connections = new Vector();

			// The link is skipped only when skip_link_on_empty is something other than false and
			// no item matched; otherwise it runs even with an empty list.
			if (prefs.getProperty("skip_link_on_empty", "false").equals("false") == false && tempItems.size() <= 0) {
				msg("Skipping link task sicne there were no items passed to it.");
			} else {
				
				String use_dmz = prefs.getProperty("use_dmz", "");
				// The value true is treated as Any DMZ, which picks one connected DMZ at random
				// further down.
				if(use_dmz.equalsIgnoreCase("true"))
					use_dmz = "Any DMZ";
				msg("Type="+link+"@"+use_dmz);
				
				if (link.startsWith("job:")) {
					// The job name is the trimmed text between the first and second colon, e.g.
					// "job: Nightly" gives Nightly.
					String name_tmp = Common.dots(link.split(":")[1].trim());
					Properties job_tmp = null;
					try {
						// A load failure is only logged here. job_tmp stays null and a later null
						// check turns it into the "Unable to find" error.
						job_tmp = Start.loadJob(name_tmp);
					} catch (Exception ee) {
						msg(ee);
					}
					// Any use_dmz other than empty, false, no, All or All Internal means nothing
					// runs locally. All and All Internal run the job locally and then also on the
					// targets below.
					if (use_dmz.equals("") == false && use_dmz.equalsIgnoreCase("false") == false
							&& use_dmz.equalsIgnoreCase("no") == false && use_dmz.equalsIgnoreCase("All") == false && use_dmz.equalsIgnoreCase("All Internal") == false) {
						// not run locally; the remote targets are handled below.
					} else if (prefs.getProperty("run_job", "false").equals("true")) {
						msg("Running external Job: " + link);
						Properties event = new Properties();
						Properties info2 = new Properties();
						// The event asks the QualaLor plugin to run Job:<name> asynchronously
						// under a random 10-character id.
						String job_id = Common.makeBoundary(10);
						event.put("id", job_id);
						event.put("pluginName", "QualaLor");
						event.put("event_action_list", "(run_plugin)");
						event.put("subItem", "");
						event.put("async", "true");
						event.put("event_plugin_list", "Job:" + name_tmp);
						// With run_job_items left at false, the external job starts with an empty
						// item list.
						final Vector tmpitems2 = (prefs.getProperty("run_job_items", "false").equals("false") ? new Vector() : tempItems);
						Runnable r = new Runnable() {
							public void run() {
								// Version 11 and above use the five-argument doEventPlugin, older
								// ones the three-argument form. Errors are only logged, so a
								// failed external job does not fail this task.
								if(Integer.parseInt(System.getProperty("crushftp.version", "10"))>=11) {
									try {
										task_bridge.getClass().getDeclaredMethod("doEventPlugin", new Class[] { Properties.class, Properties.class, Vector.class, String.class, String.class }).invoke(task_bridge, new Object[]{info2, event, tmpitems2,"false","true"});
									} catch (Exception e) {
										msg(e);
									}
								} else {
									try {
										task_bridge.getClass().getDeclaredMethod("doEventPlugin", new Class[] { Properties.class, Properties.class, Vector.class }).invoke(task_bridge, new Object[]{info2, event, tmpitems2});
									} catch (Exception e) {
										msg(e);
									}
								}
							}
						};
						// An async run hands the Runnable to a worker and returns at once. A
						// synchronous run waits, then copies only the keys info lacks from info2,
						// never overwriting existing ones.
						if (prefs.getProperty("run_job_async", "false").equals("true")) {
							Worker.startWorker(r);
						} else {
							r.run();
							Enumeration keys = info2.keys();
							while (keys.hasMoreElements()) {
								String key = keys.nextElement().toString();
								if (info.containsKey(key) == false) {
									info.put(key, info2.get(key));
								}
							}
						}
					} else {
						if (job_tmp != null) {
							Vector connections_tmp = (Vector) job_tmp.get("connections");
							Vector tasks_tmp = (Vector) job_tmp.get("tasks");
							msg("Jumping to: " + link);

							Vector threads2 = new Vector();
							// info is cloned so the linked job sees the parent's variables plus
							// the parent task and schedule names without changing this job's info.
							Properties info2 = (Properties) info.clone();
							info2.put("parentTaskName", prefs.getProperty("name", "Link"));
							info2.put("parentScheduleName", tracker.getProperty("scheduleName", ""));
							// doTasks is called twice with identical arguments apart from the two
							// booleans; the linked job's output is then read from info2's
							// newItems.
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info2, threads2, d, false, pending_connections, 500, pools, true);
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info2, threads2, d, true, pending_connections, 500, pools, false);
							tempItems = (Vector) info2.get("newItems");
							// jumpCount is lowered by one once the jump returns, e.g. "3" becomes
							// "2"; a missing value counts as 0 and becomes -1.
							info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1));
							Enumeration keys = info2.keys();
							while (keys.hasMoreElements()) {
								String key = keys.nextElement().toString();
								if (info.containsKey(key) == false) {
									info.put(key, info2.get(key));
								}
							}
						} else {
							throw new Exception("Unable to find the given link : " + link);
						}
					}
					// The run_job and remote branches get here without the check above.
					if (job_tmp == null)
						throw new Exception("Unable to find the given link : " + link);

					// The scheduleName gets a double-underscore prefix, e.g. Nightly becomes
					// __Nightly; a missing name becomes __null.
					job_tmp.put("scheduleName", "__" + job_tmp.getProperty("scheduleName"));

					// carry the parent's runtime limits over to the linked job.
					if (parentObj != null && parentObj.getSettings().getProperty("max_runtime_hours", "00").equals("00") == false) {
						// Only non-default values are copied, so with the 00 default the child
						// keeps its own limit.
						job_tmp.put("max_runtime_hours", parentObj.getSettings().getProperty("max_runtime_hours", "00"));
					}
					if (parentObj != null && parentObj.getSettings().getProperty("max_runtime_minutes", "00").equals("00") == false) {
						job_tmp.put("max_runtime_minutes", parentObj.getSettings().getProperty("max_runtime_minutes", "00"));
					}
					
					// clear the audit trail on the child job.
					if(job_tmp.containsKey("audit_trail")) {
						job_tmp.put("audit_trail", "");
					}

					Vector tasks_tmp = (Vector) job_tmp.get("tasks");
					// Every task of the job copy gets use_dmz (current_server), overwriting
					// whatever target each task had before it is sent anywhere.
					for (int xx = 0; xx < tasks_tmp.size(); xx++) {
						Properties task_tmp = (Properties) tasks_tmp.elementAt(xx);
						task_tmp.put("use_dmz", "(current_server)");
					}
					Start.checkStatus(tracker, this);
					// A named DMZ instance or Any DMZ sends the job to exactly one DMZ.
					if (DMZServerCommon.dmzInstanceNames.containsKey(use_dmz) || use_dmz.equalsIgnoreCase("Any DMZ")) {
						String use_dmz2 = use_dmz;
						if (use_dmz2.equalsIgnoreCase("Any DMZ")) {
							Enumeration keys = DMZServerCommon.dmzInstanceNames.keys();
							Vector dmz_names = new Vector();
							while (keys.hasMoreElements()) {
								dmz_names.addElement("" + keys.nextElement());
							}
							Random random = new Random();
							if (dmz_names.size() == 0)
								throw new Exception("No DMZ is connected for: " + use_dmz);
							// nextInt(n)+1 gives 1..n, each DMZ equally often.
							int random_id = random.nextInt(dmz_names.size()) + 1;
							// With three DMZ names, random_id is 1..3 and elementAt(random_id - 1)
							// reads index 0..2.
							use_dmz2 = "" + dmz_names.elementAt(random_id - 1);
						}

						Vector log = new Vector();
						// The items returned by the DMZ run replace the current list, and its log
						// lines are echoed in order.
						tempItems = runOnDmz(job_tmp, use_dmz2, tempItems, log);
						while (log.size() > 0) {
							msg("" + log.remove(0));
						}
					}
					Start.checkStatus(tracker, this);
					// All, All DMZ and All DMZ Recursive run the job on each connected DMZ in
					// turn. Each run receives the items returned by the previous one.
					if (use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All DMZ") || use_dmz.equalsIgnoreCase("All DMZ Recursive")) {
						Enumeration keys = DMZServerCommon.dmzInstanceNames.keys();
						while (keys.hasMoreElements()) {
							Vector log = new Vector();
							tempItems = runOnDmz(job_tmp, "" + keys.nextElement(), tempItems, log);
							while (log.size() > 0) {
								msg("" + log.remove(0));
							}
							Start.checkStatus(tracker, this);
						}
					}

					// run the job on a remote agent.
					if (use_dmz.startsWith("agent:")) {
						if(Integer.parseInt(System.getProperty("crushftp.version", "10"))>=11) {
							String response_id = Common.makeBoundary(10);
							// The agent name is the trimmed text after the first colon, e.g.
							// "agent: box1" gives box1.
							String agent_name = use_dmz.substring(use_dmz.indexOf(":") + 1).trim();
							if(task_bridge == null) {
								throw new Exception("Misssing TaskBridge!");
							}
							// runAgent returns an empty string on success; any other text is
							// treated as the error.
							String result = (String)task_bridge.getClass().getDeclaredMethod("runAgent", new Class[] { String.class, String.class, Properties.class }).invoke(task_bridge, new Object[]{agent_name, response_id, job_tmp});
							if(result.equals("")==false) {
								throw new Exception(result);
							}
							msg("Waiting for agent to pickup the job. id=" + response_id);
							try {
								// Polled once a second. A non-empty reply means the agent has not
								// started yet, an empty one means it picked the job up, and an
								// Agent Error: prefix aborts.
								String started_result = (String)task_bridge.getClass().getDeclaredMethod("checkIfAgentSartedToWorkOnJOb", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[]{agent_name, response_id});
								if(started_result.startsWith("Agent Error:")) {
									throw new Exception(started_result);
								}
								while(started_result.equals("")==false) {
									Start.checkStatus(tracker, this);
									Thread.sleep(1000);
									started_result = (String)task_bridge.getClass().getDeclaredMethod("checkIfAgentSartedToWorkOnJOb", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[]{agent_name, response_id});
									if(started_result.startsWith("Agent Error:")) {
										throw new Exception(started_result);
									}
								}
								msg("Agent working on the job...id=" + response_id);
								// getAgentResponse is then polled every 100 ms until getAgentLog
								// yields a non-empty log, which marks completion; an error key
								// aborts at any point.
								Properties response = (Properties)task_bridge.getClass().getDeclaredMethod("getAgentResponse", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[]{agent_name, response_id});
								if(response.containsKey("error")) {
									throw new Exception(response.getProperty("error", "Agent Error:"));
								}
								String log = getAgentLog(response);
								while(log.equals("")) {
									Start.checkStatus(tracker, this);
									Thread.sleep(100);
									response = (Properties)task_bridge.getClass().getDeclaredMethod("getAgentResponse", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[]{agent_name, response_id});
									if(response.containsKey("error")) {
										throw new Exception(response.getProperty("error", "Agent Error:"));
									}
									log = getAgentLog(response);
								}
								msg("Agent finished working on the job...id=" + response_id);
								msg("---------------------------------------AGENT START-------------------------------------------");
								msg(log);
								msg("---------------------------------------AGENT END---------------------------------------------");
							} catch(Exception ee) {
								// On any failure the pending response is removed from the agent
								// before the exception is rethrown; a failed removal is only
								// logged.
								try {
									task_bridge.getClass().getDeclaredMethod("removeResponseFromAgent", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[]{agent_name, response_id});
								} catch(Exception eee) {
									msg("Error: Could not clear the response! Error message: "+eee);
								}
								throw ee;
							}
						} else {
							String agent_name = use_dmz.substring(use_dmz.indexOf(":") + 1).trim();
							// The registeredAgents list is created if absent and stored back, so
							// later registrations and this lookup share one Vector.
							Vector agents = (Vector) ServerStatus.siVG("registeredAgents");
							if (agents == null) {
								agents = new Vector();
							}
							ServerStatus.siPUT("registeredAgents", agents);
							Vector queue = null;
							Properties responses = null;
							// Agents are scanned under the list's lock; if a name repeats, the
							// last match wins.
							synchronized (agents) {
								for (int x = 0; x < agents.size(); x++) {
									Properties agent = (Properties) agents.elementAt(x);
									if (agent.getProperty("name").equals(agent_name)) {
										queue = (Vector) agent.get("queue");
										responses = (Properties) agent.get("responses");
									}
								}
							}
							if (queue == null) {
								throw new Exception("Agent not found!");
							}
							String response_id = Common.makeBoundary(10);
							try {
								// The job carries its response_id and log date format, is
								// registered in the agent's responses map, and is appended to its
								// queue.
								job_tmp.put("response_id", response_id);
								job_tmp.put("job_log_date_format", System.getProperty("crushftp.log_date_format", "MM/dd/yyyy hh:mm:ss aa"));
								responses.put(response_id, job_tmp);
								queue.addElement(job_tmp);
								msg("Waiting for agent to pickup the job. id=" + response_id);
								// Pickup is seen as the job leaving the queue, and completion as a
								// response_received key appearing on the same Properties object.
								// Both are polled once a second with no timeout.
								while (queue.contains(job_tmp)) {
									Start.checkStatus(tracker, this);
									Thread.sleep(1000);
								}
								msg("Agent working on the job...id=" + response_id);
								while (job_tmp.containsKey("response_received") == false) {
									Start.checkStatus(tracker, this);
									Thread.sleep(1000);
								}
								msg("Agent finished working on the job...id=" + response_id);
								msg("---------------------------------------AGENT START-------------------------------------------");
								msg(job_tmp.getProperty("log"));
								msg("---------------------------------------AGENT END---------------------------------------------");
							} finally {
								// The response entry is removed whether the wait ended normally or
								// by an exception.
								responses.remove(response_id);
							}
						}
					}
					// All, All Internal, Opposite Internal and All DMZ Recursive also broadcast
					// the job and the current items to replicated servers.
					if (use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal") || use_dmz.equalsIgnoreCase("Opposite Internal") || use_dmz.equalsIgnoreCase("All DMZ Recursive")) {
						Properties pp = new Properties();
						pp.put("data", job_tmp);
						pp.put("items", tempItems);
						pp.put("need_response", "true");
						pp.put("use_dmz", use_dmz);
						msg("Sending requests to replicated servers to run job:" + tempItems.size() + ":" + use_dmz + ":" + name_tmp);
						if(Integer.parseInt(System.getProperty("crushftp.version", "10"))>=11) {
							try {
								// A null result means no clustered server answered.
								Properties val = (Properties)task_bridge.getClass().getDeclaredMethod("runLinkedJob", new Class[] { Properties.class }).invoke(task_bridge, new Object[]{pp});
								if (val == null) {
									msg("No other clustered servers responded to the request to run this Linked job.");
								} else {
									msg("Got a response from other clustered servers for running this linked job.");
									// log_ keys carry remote log text, echoed line by line with
									// use_dmz as the prefix. data_ keys carry result info whose
									// newItems replace the items, and an errors entry fails the
									// task.
									Enumeration keys = val.keys();
									while (keys.hasMoreElements()) {
										String key = "" + keys.nextElement();
										if (key.startsWith("log_")) {
											String log = "" + val.remove(key);
											BufferedReader br = new BufferedReader(new StringReader(log));
											String data = "";
											while ((data = br.readLine()) != null) {
												msg(use_dmz + ":" + data);
											}
										} else if (key.startsWith("data_")) {
											Properties result_info = (Properties) val.get(key);
											tempItems = (Vector) result_info.remove("newItems");
											if (result_info.containsKey("errors")) {
												throw new Exception("" + result_info.get("errors"));
											}
										}
									}
								}
							} catch(Exception ee) {
								// A remote error fails the task, as on the pre-11 path.
								msg(ee);
								throw ee;
							}
						} else {
							if (SharedSessionReplicated.remote_host_ports.size() > 0) {
								// Sent with a random 7-character id. pp is then polled once a
								// second until response_num is no longer 0 or an hour (3600000 ms)
								// has passed, and the reply is read from pp's val.
								SharedSessionReplicated.send(Common.makeBoundary(7), "crushftp.JobScheduler.runJob", "info", pp);
								long start = System.currentTimeMillis();
								while (pp.getProperty("response_num", "0").equals("0") && System.currentTimeMillis() - start < 3600000L) {
									Thread.sleep(1000);
									Start.checkStatus(tracker, this);
								}
								Properties val = (Properties) pp.get("val");
								if (val != null) {
									Enumeration keys = val.keys();
									while (keys.hasMoreElements()) {
										String key = "" + keys.nextElement();
										if (key.startsWith("log_")) {
											String log = "" + val.remove(key);
											BufferedReader br = new BufferedReader(new StringReader(log));
											String data = "";
											while ((data = br.readLine()) != null) {
												msg(use_dmz + ":" + data);
											}
										} else if (key.startsWith("data_")) {
											Properties result_info = (Properties) val.get(key);
											tempItems = (Vector) result_info.remove("newItems");
											if (result_info.containsKey("errors")) {
												throw new Exception("" + result_info.get("errors"));
											}
										}
									}
								}
							} else {
								msg("No replicated servers found, so ignoring Link request.");
							}
						}
					}
				} else if (link.startsWith("plugin:")) {
					// The plugin name is the third colon-separated field, e.g.
					// plugin:QualaLor:Sync gives Sync.
					String name_tmp = Common.dots(link.split(":")[2].trim());
					Vector plugins = (Vector) ServerStatus.VG("plugins");
					boolean found = false;
					// The search stops at the first QualaLor entry whose subItem equals the name.
					// If none matches, nothing runs and the items pass through unchanged.
					for (int x = 0; !found && x < plugins.size(); x++) {
						Vector v = (Vector) plugins.elementAt(x);
						for (int xx = 0; !found && xx < v.size(); xx++) {
							Properties plugin = (Properties) v.elementAt(xx);
							if (plugin.getProperty("pluginName").equalsIgnoreCase("QualaLor") && plugin.getProperty("subItem", "").equals(name_tmp)) {
								found = true;
								Vector connections_tmp = (Vector) plugin.get("connections");
								Vector tasks_tmp = (Vector) plugin.get("tasks");
								msg("Jumping to: " + link);
								Vector threads2 = new Vector();
								// Unlike a job jump, the plugin runs with this task's own info,
								// and tempItems is not replaced afterwards.
								parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, threads2, d, false, pending_connections, 500, pools, true);
								parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, threads2, d, true, pending_connections, 500, pools, false);
								info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1));
							}
						}
					}
				}
			}
			// Filtered-out items are appended after the linked output unless an equal item is
			// already there.
			newItems = tempItems;
			for (int x = 0; x < filtered_out_items.size(); x++) {
				if (newItems.indexOf(filtered_out_items.elementAt(x)) < 0) {
					newItems.addElement(filtered_out_items.elementAt(x));
				}
			}
			if (newItems.size() > 0) {
				// Stats are recorded once, using the first resulting item.
				addStat((Properties) newItems.elementAt(0), true);
			}
		} catch (Exception e) {
			// Failures are stored in error and logged instead of propagating; newItems is not
			// assigned on this path.
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

	/**
	 * The plain log field is used if present, but gzipped_response takes precedence. It is
	 * url-decoded, Base64-decoded and parsed as an XML Properties object whose log field is
	 * required, or a validation exception is thrown. An empty return tells the caller the agent is
	 * not finished.
	 */
	public String getAgentLog(Properties response) throws Exception {
		String log = "";
		if(response.containsKey("log")) {
			log = response.getProperty("log", "");
		}
		if(response.containsKey("gzipped_response")) {
			Properties agent_response = null;
			byte[] decodedBytes = Base64.decode(Common.url_decode(response.getProperty("gzipped_response")));
			agent_response = (Properties)Common.readXMLObject(new ByteArrayInputStream(decodedBytes));
			if(agent_response==null) {
				// When parsing yields null, the raw, url-decoded and Base64-decoded forms are
				// logged for diagnosis.
				msg("Could not understand agent response (raw):"+response.getProperty("gzipped_response"));
				msg("Could not understand agent response (url decoded):"+Common.url_decode(response.getProperty("gzipped_response")));
				msg("Could not understand agent response (base64 decoded):"+new String(decodedBytes));
			}
			if(agent_response.containsKey("log") == false) {
				String error = "Validation Error: 'log' field missing in Agent response.";
				msg(error);
				throw new Exception(error);
			}
			
			log = agent_response.getProperty("log");
			
		}
		
		return log;
	}

	
	/**
	 * Version 11 and later go through the bridge; on failure this logs and throws.
	 */
	public Vector runOnDmz(Properties job_tmp, String use_dmz, Vector tempItems, Vector log) throws Exception {
		if(Integer.parseInt(System.getProperty("crushftp.version", "10"))>=11) {
			try {
				Properties result = (Properties)task_bridge.getClass().getDeclaredMethod("runOnDmz", new Class[] {Properties.class, String.class, Vector.class, Vector.class}).invoke(task_bridge, new Object[]{job_tmp, use_dmz, tempItems, log});
				// The bridge's log lines are appended to the caller's log, and the caller's item
				// vector is emptied, so callers must use the returned vector.
				log.addAll((Vector)result.get("log"));
				tempItems.removeAllElements();
				return (Vector)result.get("tempItems");
			} catch(Exception ee) {
				msg(ee);
				throw ee;
			}
		} else {
			// Older versions delegate to SharedSessionReplicated.runOnDmz with the same arguments.
			return SharedSessionReplicated.runOnDmz(job_tmp, use_dmz, tempItems, log);
		}
	}

}
