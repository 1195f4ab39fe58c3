/*
 * Runs one workflow job: a list of task definitions (Properties in the settings' "tasks" Vector)
 * linked by connection IDs, with shared run state kept in a "tracker" Properties. run() prepares
 * the settings and either builds a new tracker or reloads one from an in-progress XML file. It
 * then calls doTasks twice, first to queue the start connection and then to drain the queue and
 * wait. Each queued connection goes to runConnection, which starts a worker that runs the matching
 * task and queues that task's outgoing connections back onto the shared pending_connections
 * Vector. flushTrackerToDisk saves the tracker after each step; once the run ends, run() closes
 * pooled clients, removes injected link tasks and writes the history file.
 */
package QualaLor;

import com.crushftp.client.Common;
import com.crushftp.client.File_B;
import com.crushftp.client.File_S;
import com.crushftp.client.GenericClient;
import com.crushftp.client.Variables;
import com.crushftp.client.Worker;
import com.crushftp.job.JobBroker;
import com.crushftp.job.JobFilesHandler;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import tasks.As2Task;
import tasks.BreakpointTask;
import tasks.CMSTask;
import tasks.CompressTask;
import tasks.CopyTask;
import tasks.DecompressTask;
import tasks.DeleteTask;
import tasks.EmailTask;
import tasks.ExcludeTask;
import tasks.ExecuteTask;
import tasks.FileParserTask;
import tasks.FindCacheTask;
import tasks.FindTask;
import tasks.GlacierTask;
import tasks.HttpTask;
import tasks.JMSTask;
import tasks.JumpTask;
import tasks.KafkaTask;
import tasks.KillTask;
import tasks.LinkTask;
import tasks.MakeDirectoryTask;
import tasks.MicrosoftMailsTask;
import tasks.MoveTask;
import tasks.PgpTask;
import tasks.PopImapTask;
import tasks.PreviewTask;
import tasks.RaspberryPi;
import tasks.RenameTask;
import tasks.ReportTask;
import tasks.SQLTask;
import tasks.SortTask;
import tasks.Task;
import tasks.TunnelTask;
import tasks.UnzipTask;
import tasks.UserVariableTask;
import tasks.UsersListTask;
import tasks.WaitTask;
import tasks.WriteFileTask;
import tasks.ZipTask;

/**
 * Holds one job definition in settings; run() may be called repeatedly on the same instance, and
 * each call works on its own copy of settings, taken while holding the static temp_job_lock.
 */
public class Start implements Serializable {
	/**
	 * Job definition set through setSettings; msg() reads its "debug" key, and doTasks,
	 * runConnection and flushTrackerToDisk fall back to it only when the tracker has no
	 * "settings".
	 */
	Properties settings = new Properties();
	String version = "7.0";
	/**
	 * Shared by every instance, so reading and cloning settings and generating timestamped
	 * schedule names are serialized across all jobs in the process.
	 */
	public static Object temp_job_lock = new Object();
	/**
	 * Made once per instance and printed with the per-run uid2 in the PREPARING, START and STOP
	 * log lines, so lines from one instance and one run can be matched up.
	 */
	String uid1 = Common.makeBoundary(3);

	/**
	 * Baseline keys for a new job: it is enabled, debug is off, and both state and history saving
	 * are on. "tasks" and "connections" start as empty strings, and run() and doTasks only treat
	 * them as lists when they are Vectors.
	 */
	public Properties getDefaults() {
		Properties p = new Properties();
		p.put("enabled", "true");
		p.put("debug", "false");
		p.put("save_history", "true");
		p.put("save_state", "true");
		p.put("version", version);
		p.put("tasks", "");
		p.put("connections", "");
		p.put("startPointPosition", "100,100");
		p.put("endPointPosition", "300,300");
		p.put("log_enabled", "true");
		return p;
	}

	/**
	 * Keeps a clone, so later puts on the caller's Properties do not reach this job;
	 * Properties.clone is shallow, so nested Vectors such as "tasks" are still shared.
	 */
	public void setSettings(Properties p) throws Exception {
		settings = (Properties) p.clone();
	}

	/**
	 * Overwrites "version" with this class's value on every call, so any stored version is
	 * replaced by "7.0".
	 */
	public Properties getSettings() {
		settings.put("version", this.version);
		return settings;
	}

	/**
	 * Always returns null; results reach the caller through info ("new_job_id", "log_file" and,
	 * when "return_tracker" is "true", "tracker"). Only an info "action" of "event" runs the job,
	 * and the cleanup after the main try runs on every path that gets past the enabled check.
	 */
	public Object run(Properties info) {
		String uid2 = Common.makeBoundary(3);
		Properties settings = null;
		synchronized (temp_job_lock) {// keeps things from getting mixed up
			// A job whose "enabled" is anything other than a case-insensitive "true" returns
			// before any directory, tracker or pool is created.
			if (this.settings.getProperty("enabled", "true").equalsIgnoreCase("true") == false) {
				return null;
			}
			// When Common.V() is 10 or more and a task bridge exists, the bridge's
			// readJobXMLObject result replaces the instance settings; if that reflective call
			// throws, the error is logged and the old settings stay.
			if (Common.V() >= 10) {
				try {
					Task temp = new Task();
					if (temp.task_bridge != null) {
						this.settings = (Properties) temp.task_bridge.getClass()
								.getDeclaredMethod("readJobXMLObject", new Class[] { Properties.class })
								.invoke(temp.task_bridge, new Object[] { this.settings });
					}
				} catch (Exception e) {
					msg(e);
				}
			}
			// The run uses its own copy from here on, so scheduleName and new_job_id set below do
			// not reach this.settings. The copy is shallow, though: the "tasks" and "connections"
			// Vectors are shared, which is why the injected link tasks must be removed again after
			// the run.
			settings = (Properties) this.settings.clone();
		}

		Properties tracker = null;
		Vector tasks = null;
		// When set, the history XML is not written at the end; set for polling jobs and for runs
		// where the first Find found nothing.
		boolean killTracker = false;
		// Maps a key to a Vector of GenericClient, handed to every task via t.pools; all of them
		// are closed and logged out after the job, whatever its outcome.
		Properties pools = new Properties();// client pools, closed at the end
		try {
			if (info.getProperty("action", "").equals("event")) {
				if (info.containsKey("items")) {
					Vector items_tmp = (Vector) info.get("items");

					// Lists under 10000 entries are replaced with a Common.CLONE copy before tasks
					// touch them; larger lists are passed on as the caller's own Vector.
					if (items_tmp.size() < 10000) {
						info.put("items", Common.CLONE(items_tmp));
					}
				}

				// Captured before trigger_name may be copied from the event below, so an
				// event-only trigger_name does not affect this default.
				String username = info.getProperty("trigger_name", "Plugin_to_run");
				String user_ip = null;
				if (info.containsKey("event")) {
					Properties event = (Properties) info.get("event");
					// The event's restore_job flag moves into info and is then removed from the
					// event, so a later run that reuses the same event Properties does not resume
					// again.
					info.put("restore_job", event.getProperty("restore_job", "false"));
					if (event.containsKey("trigger_name") && info.containsKey("trigger_name") == false) {
						info.put("trigger_name", event.getProperty("trigger_name"));
					}
					event.remove("restore_job");
				}

				// tracker is still null here, so this message has no job log to go to yet.
				Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
				t_msg.tracker = tracker;
				t_msg.msg("PREPARING SCHEDULE:" + uid1 + ":" + uid2 + ":" + settings.getProperty("scheduleName"));
				Common.log("SERVER", 0,
						"PREPARING SCHEDULE:" + uid1 + ":" + uid2 + ":" + settings.getProperty("scheduleName"));

				// An empty scheduleName, or one of exactly six characters starting with "__",
				// marks a one-off run that gets its own unique schedule directory below.
				if (settings.getProperty("scheduleName", "").trim().equals("")
						|| (settings.getProperty("scheduleName", "").trim().startsWith("__")
								&& settings.getProperty("scheduleName", "").trim().length() == 6)) {
					SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmssS");
					Properties event = (Properties) info.get("event");
					// Taken from the event when supplied, otherwise 20 characters from
					// Common.makeBoundary; the restore path uses it to find the in-progress file.
					settings.put("new_job_id", event.getProperty("new_job_id", Common.makeBoundary(20)));
					try {
						settings.put("scheduleName", event.getProperty("scheduleName", "__" + Common.makeBoundary(4)));
						// When user_info is present, its user_name and user_ip replace the trigger
						// name and feed the schedule name and the login statistics record.
						if (info.containsKey("user_info")) {
							Properties user_info = (Properties) info.get("user_info");
							username = user_info.getProperty("user_name", "UNKNOWN_USERNAME");
							user_ip = user_info.getProperty("user_ip", "UNKNOWN_USER_IP");
						}
						// The 1 ms sleep under the shared lock keeps two runs in this process from
						// getting the same millisecond stamp, so names shaped like
						// "__Plugin_to_run_" plus MMddyyHHmmssS stay distinct for the same user.
						synchronized (temp_job_lock) {// keeps things from getting
														// mixed up
							Thread.sleep(1);
							settings.put("scheduleName", "__" + username + "_" + sdf.format(new Date()));
						}
					} catch (Exception e) {
						Common.log("SERVER", 0, "QualaLor:event setup failed:" + e);
						Common.log("SERVER", 0, e);
						t_msg.msg("QualaLor:event setup failed:" + e);
						t_msg.msg(e);
						throw e;
					}
					t_msg.msg("PREPARED SCHEDULE:" + uid1 + ":" + uid2 + ":" + settings.getProperty("scheduleName"));
					Common.log("SERVER", 0,
							"PREPARED SCHEDULE:" + uid1 + ":" + uid2 + ":" + settings.getProperty("scheduleName"));
					// When either saving flag is on, the per-run schedule directory is created and
					// the settings are written to it as job.XML under the root name "tracker".
					if (settings.getProperty("save_state", "true").equals("true")
							|| settings.getProperty("save_history", "true").equals("true")) {
						t_msg.msg("PREPARING EVENT DIR1:" + uid1 + ":" + uid2 + ":"
								+ System.getProperty("crushftp.jobs_location", "./") + "jobs/"
								+ settings.getProperty("scheduleName", ""));
						Common.log("SERVER", 0,
								"PREPARING EVENT DIR1:" + uid1 + ":" + uid2 + ":"
										+ System.getProperty("crushftp.jobs_location", "./") + "jobs/"
										+ settings.getProperty("scheduleName", ""));
						new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
								+ settings.getProperty("scheduleName", "")).mkdirs();

						if (Common.V() >= 10) {
							try {
								Task temp = new Task();
								String path = System.getProperty("crushftp.jobs_location", "./") + "jobs/"
										+ settings.getProperty("scheduleName", "") + "/job.XML";

								// The bridge receives the Common.CLONE2(Common.CLONE1(settings))
								// result rather than the settings object itself.
								Properties temp_settings = (Properties) Common.CLONE2(Common.CLONE1(settings));
								if (temp.task_bridge != null) {
									temp.task_bridge.getClass()
											.getDeclaredMethod("writeXMLObject", new Class[] { String.class,
													Object.class, String.class })
											.invoke(temp.task_bridge, new Object[] { path, temp_settings, "tracker" });
								}
							} catch (Exception e) {
								msg(e);
							}
						} else {
							Common.writeXMLObject(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
									+ settings.getProperty("scheduleName", "") + "/job.XML", settings, "tracker");
						}
					}
				}
				Vector connections = null;
				Vector pending_connections = new Vector();
				// Workers started by runConnection add and remove themselves here; doTasks
				// compares its size with the size at entry to tell when every worker has ended.
				info.put("running_threads", new Vector());
				if (settings.get("connections") instanceof Vector) {
					connections = (Vector) settings.get("connections");
				}

				// Resume path: reloads the tracker saved by flushTrackerToDisk from
				// inprogress/<new_job_id>.XML, falling back to new_job_id_run when new_job_id is
				// absent.
				if (info.getProperty("restore_job", "false").equals("true")) {
					new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
							+ settings.getProperty("scheduleName") + "/inprogress/").mkdirs();
					File_S f = new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
							+ settings.getProperty("scheduleName") + "/inprogress/" + settings.getProperty("new_job_id",
									settings.getProperty("new_job_id_run")) + ".XML");
					// The "_new" file is the temporary that flushTrackerToDisk writes before
					// moving it over the live file, so a resume that points at it is refused. The
					// code waits 10 seconds, deletes the file and fails the run.
					if (f.getName().endsWith("_new.XML")) {
						msg("Corrupt XML resume file for job:" + f);
						Thread.sleep(10000);
						f.delete();
						throw new Exception("Corrupt XML resume file for job:" + f);
					}
					try {
						if (Common.V() >= 10) {
							try {
								Task temp = new Task();
								if (temp.task_bridge != null) {
									tracker = (Properties) temp.task_bridge.getClass()
											.getDeclaredMethod("readJobXMLObject", new Class[] { File_S.class })
											.invoke(temp.task_bridge, new Object[] { f });
								}
							} catch (Exception e) {
								msg(e);
							}
						} else {
							tracker = (Properties) Common.readXMLObject(f);
						}
					} catch (Exception e) {
						msg("Corrupt XML resume file for job:" + f + ":" + e);
						f.delete();
						throw e;
					}
					info.remove("restore_job");

					// From here on the run uses the settings saved inside the tracker, not the
					// ones loaded at the top of run().
					settings = (Properties) tracker.get("settings");
					// Cleared so doTasks starts a fresh updater thread in this process for the
					// reloaded tracker.
					tracker.remove("file_time_updater_started");
					// Errors from the interrupted run are dropped, so the task that failed can run
					// again and the final status is not forced to completed-errors.
					tracker.remove("errors");// clear out errors and rerun task!

					JobBroker.addRunningTask(tracker);
					tasks = (Vector) settings.get("tasks");

					// FindCache tasks in read mode run first, synchronously and with an empty item
					// list, so their cache is loaded before any interrupted step resumes.
					for (int x = 0; x < tasks.size(); x++) {
						Properties p = (Properties) tasks.elementAt(x);
						if (p.getProperty("type").equalsIgnoreCase("FindCache")
								&& p.getProperty("cache_mode", "read").equalsIgnoreCase("read")) {
							Task t = new FindCacheTask(p, new Vector(), info, new Vector());
							t.tracker = tracker;
							t.run();
						}
					}

					// The saved graph is taken out of the tracker and passed to doTasks, which
					// puts it back at the next flush.
					connections = (Vector) tracker.remove("connections");
					Vector active_items = (Vector) tracker.get("active_items");
					// Each entry is an activity recorded by runConnection. Status "active" means
					// the task started but never finished, so it is marked done and fired again
					// through a synthetic success connection to its own connectionId, with the
					// items it had.
					for (int x = 0; x < active_items.size(); x++) {
						Properties active_item = (Properties) active_items.elementAt(x);
						if (active_item.containsKey("items")) {
							// info "items" ends up holding the items of the last activity that has
							// any.
							info.put("items", active_item.get("items"));
						}

						if (active_item.containsKey("items") == false) {
							active_item.put("items", new Vector());
						}
						if (active_item.containsKey("newItems") == false) {
							active_item.put("newItems", new Vector());
						}

						if (active_item.getProperty("status").equals("active")) {
							active_item.put("status", "done");
							// Fire off the item again now that it was not done
							Vector new_connections = new Vector();
							Properties new_connection = new Properties();
							new_connections.addElement(new_connection);
							new_connection.put("type", "success");
							new_connection.put("connectionID", active_item.getProperty("connectionId"));

							// waitThreads is false here, so doTasks only queues the connection;
							// workers start later, in the waiting call below.
							doTasks(new_connections, tasks, tracker, (Vector) active_item.get("items"), info,
									new Vector(), new Date(), false, pending_connections, 500, pools, true);
						}
					}
				} else {
					// Fresh run: a new tracker whose id comes from new_job_id_run when given,
					// otherwise 20 random characters.
					tracker = new Properties();

					if (settings.containsKey("new_job_id_run")) {
						tracker.put("id", settings.getProperty("new_job_id_run"));
					} else {
						tracker.put("id", Common.makeBoundary(20));
					}
					// The job log directory is logs/jobs/ under the canonical path of
					// Common.all_but_last applied to the log location system property (default
					// "./"); it is created if absent.
					String job_log_path = new File_S(Common.all_but_last(System.getProperty("crushftp.log_location", "./")))
							.getCanonicalFile().getPath() + "/logs/jobs/";
					new File_S(job_log_path).mkdirs();

					// Precedence for the log name template: the built-in
					// "{scheduleName}_{id}.log", then info, then the bridge's SG("job_log_name")
					// when it is not null, and finally the job's own settings.
					String job_log_name = info.getProperty("job_log_name", "{scheduleName}_{id}.log");
					if (Common.V() >= 10) {
						try {
							String tmp_name = null;
							Task temp = new Task();
							if (temp.task_bridge != null) {
								tmp_name = (String) temp.task_bridge.getClass()
										.getDeclaredMethod("SG", new Class[] { String.class })
										.invoke(temp.task_bridge, new Object[] { "job_log_name" });
							}
							if (tmp_name != null) {
								job_log_name = tmp_name;
							}
						} catch (Exception e) {
							msg(e);
						}
					}
					job_log_name = settings.getProperty("job_log_name", job_log_name);
					// {scheduleName}, {schedul_name} and {name} all become the filename-safe
					// schedule name and {id} the tracker id. For example,
					// "{scheduleName}_{id}.log" for a schedule "Nightly" with id X gives
					// "Nightly_X.log".
					job_log_name = Common.replace_str(job_log_name, "{scheduleName}",
							Common.safe_filename_characters(settings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{schedul_name}",
							Common.safe_filename_characters(settings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{name}",
							Common.safe_filename_characters(settings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{id}", tracker.getProperty("id"));

					Task tt = new Task(new Properties(), new Vector(), info, new Vector());
					if (tt.task_bridge != null) {
						// Server variables are filled in by the bridge with null property sets,
						// then date placeholders in braces are filled from the current time by
						// Variables.
						job_log_name = "" + tt.task_bridge.getClass()
								.getDeclaredMethod("change_vars_to_values_static",
										new Class[] { String.class, Properties.class, Properties.class })
								.invoke(tt.task_bridge, new Object[] { job_log_name, null, null });
					}
					Variables vars = new Variables();
					vars.setDate(new Date());
					job_log_name = vars.replace_vars_line_date(job_log_name, new Properties(), "{", "}");

					// A template holding subfolders (for example "archive/{id}.log") leaves a
					// parent below logs/jobs/, which is created here.
					if (!Common.all_but_last(job_log_path + Common.dots(job_log_name)).endsWith(job_log_path)) {
						new File_S(Common.all_but_last(job_log_path + Common.dots(job_log_name))).mkdirs();
					}

					// The same log path is stored in both tracker and info, so Task.msg calls on
					// later task objects can reach the job log.
					tracker.put("log_file", job_log_path + Common.dots(job_log_name));
					info.put("log_file", tracker.getProperty("log_file"));
					tracker.put("scheduleName", settings.getProperty("scheduleName", ""));
					tracker.put("status", "running");
					tracker.put("settings", settings);
					tracker.put("active_items", new Vector());
					tracker.put("start", "" + System.currentTimeMillis());

					tasks = (Vector) settings.get("tasks");
					// link_after_start puts a Link task at the front and points the start
					// connection, if the job has stored ones, at it. Without them the tasks run in
					// list order, so it runs first. The block after the run undoes this.
					if ((settings.getProperty("link_after_start", "").trim().equals("") == false)) {
						// With no tasks, the start link goes straight to "EndPoint"; otherwise it
						// goes to the first task's connectionID.
						String first_task_connection_id = "EndPoint";
						if (tasks.size() > 0) {
							Properties first_task = (Properties) tasks.get(0);
							first_task_connection_id = first_task.getProperty("connectionID", "EndPoint");
						}
						Properties task = create_start_end_task(true,
								settings.getProperty("link_after_start", "").trim(), first_task_connection_id,
								settings.getProperty("startPointPosition", "0,0"));
						tasks.add(0, task);

						// set start to point to real name
						for (int x = 0; connections != null && x < connections.size(); x++) {
							Properties p = (Properties) connections.get(x);
							if (p.getProperty("type", "").trim().equals("start")) {
								p.put("connectionID", task.getProperty("connectionID", ""));
								break;
							}
						}
					}
					// Appended last and pointed at "EndPoint"; runConnection redirects any branch
					// that would end the job into this task.
					if (settings.getProperty("link_before_end", "").trim().equals("") == false) {
						Properties task = create_start_end_task(false,
								settings.getProperty("link_before_end", "").trim(), "EndPoint",
								settings.getProperty("endPointPosition", "0,0"));
						tasks.add(task);
					}

					// Removed so the first doTasks call starts the in-progress file updater.
					tracker.remove("file_time_updater_started");
					JobBroker.addRunningTask(tracker);
					Vector items = (Vector) info.get("items");
					tt.tracker = tracker;
					tt.msg("START:" + uid1 + ":" + uid2 + ":" + settings.getProperty("scheduleName", "") + ":"
							+ tt.replace_vars("{hostname}", tt.items, tt.info));
					// The event line is logged only when user_info is a Properties with a
					// non-empty user_name.
					if (info.containsKey("user_info") && (info.get("user_info") != null)
							&& (info.get("user_info") instanceof Properties) && ((Properties) info.get("user_info"))
									.getProperty("user_name", "").equals("") == false) {
						tt.msg("|EVENT: " + info.getProperty("event_name", "") + " |Type : "
								+ info.getProperty("event_type", "") + " |User name : "
								+ ((Properties) info.get("user_info")).getProperty("user_name", "") + " |");
					}
					tt.msg("QualaLor items size=" + items.size());
					if (items.size() == 1) {
						Properties p = (Properties) items.elementAt(0);
						if (p.containsKey("url") == false) {
							p.put("url", "virtual://nothing");
						}
					}
					// The first doTasks call never touches this Vector; the waiting call below
					// gets a new Vector, which is the one the workers add their tasks to.
					Vector threads = new Vector();
					doTasks(connections, tasks, tracker, items, info, threads, new Date(), false, pending_connections,
							500, pools, true);// sets up
				}
				if (info.containsKey("user_info")) {
					Properties user_info = (Properties) info.get("user_info");
					// Built once from user_info's user_log_path plus user_log_file, and kept when
					// a resumed tracker already has one.
					if (tracker.containsKey("user_log_path") == false) {
						tracker.put("user_log_path",
								user_info.getProperty("user_log_path") + user_info.getProperty("user_log_file"));
					}
				}

				info.put("new_job_id", tracker.getProperty("id"));

				// Statistics are recorded only when the bridge's BG("job_statistics_enabled")
				// returns "true" and Common.V() is 9 or more. The rid returned by add_login_stat
				// is kept in the tracker as SESSION_RID for the update at the end of run().
				boolean job_statistics_enabled = false;
				Task temp = new Task();
				if (temp.task_bridge != null) {
					job_statistics_enabled = ("" + temp.task_bridge.getClass()
							.getDeclaredMethod("BG", new Class[] { String.class })
							.invoke(temp.task_bridge, new Object[] { "job_statistics_enabled" })).equals("true");
				}
				if (tracker != null && Common.V() >= 9 && job_statistics_enabled) {
					long rid = 0;
					if (temp.task_bridge != null) {
						rid = Long.parseLong("" + temp.task_bridge.getClass()
								.getDeclaredMethod("add_login_stat",
										new Class[] { String.class, String.class, String.class })
								.invoke(temp.task_bridge, new Object[] { username != null ? "Event:" + username : "Schedule",
										user_ip == null ? "127.0.0.2" : user_ip,
										tracker.getProperty("id") + "_" + settings.getProperty("scheduleName") }));
					}
					tracker.put("SESSION_RID", "" + rid);
				}
				// waitThreads is true, so this call blocks, starting workers for queued
				// connections until none are queued or running, or until the job is cancelled.
				doTasks(connections, tasks, tracker, null, info, new Vector(), new Date(), true, pending_connections,
						500, pools, true);// now waits for threads to
				// finish
				if (tracker.getProperty("status", "").equals("running")) {
					tracker.put("status", "completed");
				}
			}
		} catch (Throwable e) {
			// An empty Find, thrown while at most one Find task has run, means the job found
			// nothing to do, so its history is not kept.
			if ((("" + e).indexOf("No stable items were found.") >= 0
					|| ("" + e).indexOf("No items were found.") >= 0) && (tasks != null) && tasks.size() > 0) {
				if (Integer.parseInt(info.getProperty("findCount", "0")) <= 1) {
					killTracker = true;
				}
			}

			// A "pluginMessage_" alert carrying the exception text is queued only when
			// Common.System2 holds an "alerts_queue" Vector.
			Properties alert = new Properties();
			alert.put("msg", "pluginMessage_" + e);
			if (Common.System2.get("alerts_queue") != null) {
				((Vector) Common.System2.get("alerts_queue")).addElement(alert);
			}
			// A job that was cancelled keeps "cancelled" instead of becoming "error".
			if (tracker != null && !tracker.getProperty("status", "").equalsIgnoreCase("cancelled"))
				tracker.put("status", "error");
			msg(e);
		}
		// Each client is closed and then logged out in separate try blocks, so a failure on one
		// does not stop the rest of the pool from being released.
		Enumeration keys = pools.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			Vector pool = ((Vector) pools.remove(key));
			while (pool.size() > 0) {
				GenericClient c = (GenericClient) pool.remove(0);
				try {
					c.close();
				} catch (Exception e) {
				}
				try {
					c.logout();
				} catch (Exception e) {
				}
			}
		}

		// remove the link task from the list again.

		if ((tasks != null) && (settings.getProperty("link_after_start", "").trim().equals("") == false)) {
			if (tasks.size() > 0) {
				Properties first_task = (Properties) tasks.get(0);
				String real_first_task_connection_id = "";
				if (first_task.getProperty("name", "").equals("!!!Link after start task!!!")) {
					// find next task to link to
					// get success connectionID
					Vector first_task_connections = (Vector) first_task.get("connections");
					if (first_task_connections != null) {
						for (int x = 0; x < first_task_connections.size(); x++) {
							Properties p = (Properties) first_task_connections.get(x);
							if (p.getProperty("type", "").trim().equals("success")) {
								real_first_task_connection_id = p.getProperty("connectionID", "");
								break;
							}
						}
					}
					// When no success target is found, both the start connection and the link task
					// are left in place.
					if (!real_first_task_connection_id.equals("")) {
						// set start to point to real name
						Vector connections = new Vector();
						if (settings.get("connections") instanceof Vector) {
							connections = (Vector) settings.get("connections");
						}

						for (int xx = 0; xx < connections.size(); xx++) {
							Properties p = (Properties) connections.get(xx);
							if (p.getProperty("type", "").trim().equals("start")) {
								p.put("connectionID", real_first_task_connection_id);
								break;
							}
						}
						tasks.remove(0);
					}
				}
			}
		}
		// Only the first task carrying the before-end marker name is removed.
		if ((tasks != null) && (settings.getProperty("link_before_end", "").trim().equals("") == false)) {
			for (int x = 0; x < tasks.size(); x++) {
				Properties before_end_task = (Properties) tasks.elementAt(x);
				if (before_end_task.getProperty("name", "").trim().equalsIgnoreCase("!!!Link before end task!!!")) {
					tasks.remove(x);
					break;
				}
			}
		}

		try {
			if (tracker != null && info.getProperty("return_tracker", "false").equals("true")) {
				info.put("tracker", tracker);
			}
			// A polling job keeps no history file.
			if (tracker != null && tracker.getProperty("status", "").equals("polling")) {
				killTracker = true;
			}
			if (tracker != null && killTracker == false) {
				Vector errors = (Vector) tracker.get("errors");
				// Any recorded task error turns the final status into "completed-errors", which
				// also makes the history be saved.
				if (errors != null && errors.size() > 0) {
					tracker.put("status", "completed-errors");
				}
				// Catches the empty-Find case when the task recorded the error instead of throwing
				// it; "" + errors is "null" when no error list exists, which never matches.
				if ((tasks != null) && (tasks.size() > 0) && (("" + errors).indexOf("No stable items were found.") >= 0)) {
					if (Integer.parseInt(info.getProperty("findCount", "0")) <= 1) {
						killTracker = true;
					}
				}
			}
		} catch (Exception e) {
			msg(e);
			Common.log("SERVER", 1, "JOB CLOSEOUT STATUS EVALUATION FAILURE");
			Common.log("SERVER", 1, e);
		}

		try {
			// Under the tracker lock, final_status (if any) becomes the status, and both
			// in-progress files are deleted. After that the updater thread in doTasks finds no
			// file and stops.
			if (settings.getProperty("scheduleName", "").equals("") == false) {
				if (tracker != null && (settings.getProperty("save_state", "true").equals("true")
						|| settings.getProperty("save_history", "true").equals("true"))) {
					Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
					t_msg.tracker = tracker;
					synchronized (tracker) {// keeps things from getting
											// mixed up
						if (tracker.getProperty("final_status", "").equals("") == false) {
							tracker.put("status", tracker.getProperty("final_status"));
						}
						t_msg.msg("PREPARING EVENT DIR2:"
								+ System.getProperty("crushftp.jobs_location", "./") + "jobs/"
								+ settings.getProperty("scheduleName", ""));
						Common.log("SERVER", 0,
								"PREPARING EVENT DIR2:" + System.getProperty("crushftp.jobs_location", "./") + "jobs/"
										+ settings.getProperty("scheduleName", ""));
						new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
								+ settings.getProperty("scheduleName") + "/inprogress/").mkdirs();
						new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
								+ settings.getProperty("scheduleName", "") + "/inprogress/"
								+ tracker.getProperty("id") + ".XML").delete();
						new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
								+ settings.getProperty("scheduleName", "") + "/inprogress/"
								+ tracker.getProperty("id") + "_new.XML").delete();
					}
				}
				// Attempts to delete the schedule directory itself; job.XML or history files
				// inside it can keep it in place.
				new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
						+ settings.getProperty("scheduleName") + "/").delete();
			}
		} catch (Exception e) {
			msg(e);
			Common.log("SERVER", 1, "JOB INPROGRESS CLEANUP FAILURE");
			Common.log("SERVER", 1, e);
		}

		try {
			if (tracker != null) {
				// override_save is true only when save_history is "true" and the job ended in
				// completed-errors.
				boolean override_save = false;
				if (settings.getProperty("save_history", "true").equalsIgnoreCase("true")
						&& tracker.getProperty("status", "").equalsIgnoreCase("completed-errors")) {
					override_save = true;
				}
				// End time in milliseconds, stored as a string like "start".
				tracker.put("end", "" + System.currentTimeMillis());
				if (settings.getProperty("save_history", "true").equals("false") && (override_save == false)) {
					Thread.sleep(3000);
				}
				// The tracker leaves JobBroker's running list before the history is written; when
				// history is not saved, this happens after a 3-second pause.
				JobBroker.removeRunningTask(tracker);

				// The history file is jobs/<schedule>/<id>_<yyMMddHHmmss>.XML; the path is stored
				// in the tracker even when the file is not written.
				SimpleDateFormat yyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
				String history_obj_path = System.getProperty("crushftp.jobs_location", "./") + "jobs/"
						+ settings.getProperty("scheduleName", "") + "/" + tracker.getProperty("id") + "_"
						+ yyMMddHHmmss.format(new Date()) + ".XML";
				tracker.put("history_obj_path", history_obj_path);

				if (killTracker == false
						&& (settings.getProperty("save_history", "true").equalsIgnoreCase("true") || override_save)) {
					new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
							+ settings.getProperty("scheduleName") + "/").mkdirs();

					if (Common.V() >= 10) {
						try {
							Task temp = new Task();
							Properties temp_tracker = (Properties) Common.CLONE2(Common.CLONE1(tracker));
							if (temp.task_bridge != null) {
								temp.task_bridge.getClass()
										.getDeclaredMethod("writeXMLObject",
												new Class[] { String.class, Object.class, String.class, String.class })
										.invoke(temp.task_bridge,
												new Object[] { history_obj_path, temp_tracker, "tracker", "true" });
							}
						} catch (Exception e) {
							msg(e);
						}
					} else {
						Common.writeXMLObject(history_obj_path, tracker, "tracker");
					}

				}
				// The bridge's job cache gets a summary from JobFilesHandler.makeSummaryJob,
				// whether or not the history file was written.
				try {
					Task temp = new Task();
					if (temp.task_bridge != null) {
						temp.task_bridge.getClass()
								.getDeclaredMethod("updateSpecificJobCache",
										new Class[] { Properties.class, String.class, String.class })
								.invoke(temp.task_bridge,
										new Object[] {
												JobFilesHandler.makeSummaryJob(new File_S(history_obj_path), tracker,
														tracker.getProperty("id")),
												new File_S(history_obj_path).getPath(), "true" });
					}
				} catch (Exception e) {
					msg(e);
				}
			}
		} catch (Exception e) {
			msg(e);
			Common.log("SERVER", 1, "JOB CLOSEOUT FAILURE");
			Common.log("SERVER", 1, e);
		}
		try {
			boolean job_statistics_enabled = false;
			Task temp = new Task();
			if (temp.task_bridge != null) {
				job_statistics_enabled = ("" + temp.task_bridge.getClass()
						.getDeclaredMethod("BG", new Class[] { String.class })
						.invoke(temp.task_bridge, new Object[] { "job_statistics_enabled" })).equals("true");
			}
			// Closes out the statistics session opened in the event branch, using the SESSION_RID
			// stored there.
			if (temp.task_bridge != null && tracker != null && Common.V() >= 9 && job_statistics_enabled) {
				temp.task_bridge.getClass()
						.getDeclaredMethod("stats_update_sessions", new Class[] { String.class })
						.invoke(temp.task_bridge, new Object[] { tracker.getProperty("SESSION_RID") });
			}
		} catch (Exception e) {
			// Reflective calls wrap the bridge's exception, so its cause is logged as well when
			// present.
			if (e.getCause() != null) {
				msg(e.getCause());
			}
			msg(e);
		}
		return null;
	}

	/**
	 * Has two modes. With waitThreads false it prepares the graph, saves the tracker and queues
	 * one pending entry. With waitThreads true it loops, starting runConnection for every queued
	 * success or start connection and pruning finished tasks, until the queue is empty and no
	 * worker remains, or until the job is cancelled or runs past its time limit.
	 */
	public void doTasks(Vector connections, Vector tasks, Properties tracker, Vector items_original, Properties info, Vector threads, Date d, boolean waitThreads,
			final Vector pending_connections, int readyToExitMax, final Properties pools, boolean block_canceling) throws Exception {
		Properties pend = null;
		// Must already be in info (run() puts it there); the wait loop compares its size with the
		// size at entry.
		Vector running_threads = (Vector) info.get("running_threads");

		Vector active_items = (Vector) tracker.get("active_items");
		// The tracker's own settings are preferred, so a resumed job uses the settings saved
		// inside the tracker.
		final Properties settings = tracker != null && tracker.get("settings") != null
				? (Properties) tracker.get("settings")
				: this.settings;
		// Normalizes jumpCount to a number string; a value that is not numeric throws here.
		info.put("jumpCount", "" + Integer.parseInt(info.getProperty("jumpCount", "0")));

		if (waitThreads == false) {
			// No stored graph, so the tasks are chained in list order. For tasks A and B: start
			// leads to id1, A has connectionID id1 and a success to id2, and B has id2 and a
			// success to id3. No task holds id3, so that branch's worker stops.
			if (connections == null) {// first time through. setup and link
										// tasks.
				Vector v = new Vector();
				Properties pp = new Properties();
				pp.put("type", "start");
				String last_id = Common.makeBoundary(11);
				pp.put("connectionID", last_id);
				v.addElement(pp);
				settings.put("connections", v);
				connections = v;
				Properties id_lookup = new Properties();
				for (int x = 0; x < tasks.size(); x++) {
					Properties p = (Properties) tasks.elementAt(x);
					p.put("connectionID", last_id);
					// Names are looked up in upper case, so fail_jump matches without regard to
					// case; a task without a name throws here, and a duplicate name maps to the
					// later task.
					id_lookup.put(p.getProperty("name").toUpperCase(), last_id);
					v = new Vector();
					pp = new Properties();
					pp.put("type", "success");
					last_id = Common.makeBoundary(11);
					pp.put("connectionID", last_id);
					v.addElement(pp);
					p.put("connections", v);
				}
				// Each non-empty fail_jump adds a failure connection to the named task and is then
				// removed from the definition. An unknown name gives an empty ID that matches no
				// task, which sends the error path to "Default Failure".
				for (int x = 0; x < tasks.size(); x++) {
					Properties p = (Properties) tasks.elementAt(x);
					if (p.getProperty("fail_jump", "").trim().equals("")) {
					} else {
						Vector connections2 = (Vector) p.get("connections");
						pp = new Properties();
						pp.put("type", "failure");
						pp.put("connectionID", id_lookup.getProperty(p.getProperty("fail_jump", "").toUpperCase(), ""));
						p.remove("fail_jump");
						connections2.addElement(pp);
					}
				}
			}
			synchronized (tracker) {// keeps things from getting mixed up
				if (connections != null) {
					tracker.put("connections", connections);
				}
				flushTrackerToDisk(tracker);

				// Started once per tracker, and only when save_state is on. The thread touches
				// inprogress/<id>.XML every second while it exists. Once the file is gone it
				// checks ten more times at 100 ms intervals (about one second), and the counter
				// resets if the file reappears.
				if (tracker.getProperty("file_time_updater_started", "false").equals("false")) {
					tracker.put("file_time_updater_started", "true");
					if (settings.getProperty("save_state", "true").equals("true")) {
						Worker.startWorker(new Runnable() {
							public void run() {
								new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
										+ settings.getProperty("scheduleName") + "/inprogress/").mkdirs();
								File_S f = new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
										+ settings.getProperty("scheduleName") + "/inprogress/"
										+ tracker.getProperty("id") + ".XML");
								int loops = 0;
								while (loops++ < 10) {// keep touching the in-progress file while it exists
									while (f.exists()) {
										loops = 0;
										f.setLastModified(System.currentTimeMillis());
										try {
											Thread.sleep(1000);
										} catch (Exception e) {
										}
										Thread.currentThread()
												.setName(settings.getProperty("scheduleName") + " /inprogress/"
														+ tracker.getProperty("id") + ".XML updater:"
														+ Common.format_bytes_short(f.length()));
									}
									try {
										Thread.sleep(100);
									} catch (Exception e) {
									}
								}
							}
						}, settings.getProperty("scheduleName") + " /inprogress/" + tracker.getProperty("id")
								+ ".XML updater");
					}
				}
			}

			// This entry has no "activity" key, so the wait loop records no next_id for it.
			pend = new Properties();
			pend.put("connections2", connections);
			pend.put("new_items", items_original);
			pending_connections.addElement(pend);
		} else if (waitThreads == true) {
			long hours = 0;
			long minutes = 0;
			long seconds = 0;// if needed
			long job_milliseconds = 0;
			long task_milliseconds = 0;
			long start_time = System.currentTimeMillis();

			try {
				// Blank limits become "00"; non-numeric ones throw, which the catch below logs,
				// leaving the job limit at zero, which means no limit.
				if (settings.getProperty("max_runtime_hours", "0").trim().equals(""))
					settings.put("max_runtime_hours", "00");
				if (settings.getProperty("max_runtime_minutes", "0").trim().equals(""))
					settings.put("max_runtime_minutes", "00");
				hours = Long.parseLong(settings.getProperty("max_runtime_hours", "0"));// default
																						// max
																						// runtime
																						// hours
				minutes = Long.parseLong(settings.getProperty("max_runtime_minutes", "0"));// default
																							// max
																							// runtime
																							// minutes
				if (hours == 0 && minutes == 0 && (!info.getProperty("job_max_runtime_hours", "").equals("")
						|| !info.getProperty("job_max_runtime_minutes", "").equals(""))) {
					if (info.getProperty("job_max_runtime_hours", "").equals(""))
						info.put("job_max_runtime_hours", "00");
					if (info.getProperty("job_max_runtime_minutes", "").equals(""))
						info.put("job_max_runtime_minutes", "00");
					hours = Long.parseLong(info.getProperty("job_max_runtime_hours", "0"));// global
																							// default
																							// max
																							// runtime
																							// hours
					minutes = Long.parseLong(info.getProperty("job_max_runtime_minutes", "0"));// global
																								// default
																								// max
																								// runtime
																								// minutes
				}
				// Example: hours 1 and minutes -30 give seconds 30, so the limit is 30*1000 +
				// 1*3600000 = 3,630,000 ms.
				if (minutes < 0) {
					seconds = minutes * -1;// actually seconds as a negative
											// number.. need to convert to
											// correct number
					minutes = 0;
				}
				job_milliseconds = (seconds * 1000) + (hours * 60 * 60 * 1000) + (minutes * 60 * 1000);
				// Per-task limits come only from info and use the same negative-minutes-as-seconds
				// rule; zero means no limit.
				if (!info.getProperty("task_max_runtime_hours", "").equals("")
						|| !info.getProperty("task_max_runtime_minutes", "").equals("")) {
					long task_hours = 0;
					long task_minutes = 0;
					long task_seconds = 0;// if needed
					if (info.getProperty("task_max_runtime_hours", "").equals(""))
						info.put("task_max_runtime_hours", "00");
					if (info.getProperty("task_max_runtime_minutes", "").equals(""))
						info.put("task_max_runtime_minutes", "00");
					task_hours = Long.parseLong(info.getProperty("task_max_runtime_hours", "0"));// global
																									// default
																									// max
																									// runtime
																									// hours
					task_minutes = Long.parseLong(info.getProperty("task_max_runtime_minutes", "0"));// global
																										// default
																										// max
																										// runtime
																										// minutes
					if (task_minutes < 0) {
						task_seconds = task_minutes * -1;// actually seconds
															// as a negative
															// number.. need to
															// convert to
															// correct number
						task_minutes = 0;
					}
					task_milliseconds = (task_seconds * 1000) + (task_hours * 60 * 60 * 1000)
							+ (task_minutes * 60 * 1000);
				}
			} catch (Exception e) {
				msg(e);
			}

			// Counts idle passes of the loop (10 ms each). With readyToExitMax 500 that allows
			// about 5 seconds of idling while running_threads still differs from its size at
			// entry.
			int readyToExit = 0;
			int start_running_threads_size = running_threads.size();
			String original_name = Thread.currentThread().getName();
			while ((tracker.getProperty("status", "").equalsIgnoreCase("cancelled") == false)
					&& (threads.size() > 0 || pending_connections.size() > 0 || readyToExit < readyToExitMax)) {

				// The job limit is measured from the start of this waiting call. Zeroing it makes
				// the cancel and alerts fire only once, and the "cancelled" status then ends the
				// loop.
				if (job_milliseconds > 0 && (System.currentTimeMillis() - start_time) > job_milliseconds) {
					long limit_ms = job_milliseconds;
					job_milliseconds = 0;
					String line = "Job runtime reached! Canceling job. " + Common.format_time_pretty(limit_ms / 1000);
					Task t = new Task(new Properties(), new Vector(), info, new Vector());
					t.tracker = tracker;
					t.msg(line);
					tracker.put("status", "cancelled");
					jobErrorAlert(line, tracker);
					maxRuntimeAlert(line, "job", null, limit_ms, tracker);
				}
				// All workers started during this call have removed themselves and nothing is
				// queued or tracked, so the job is done at once, without waiting out readyToExit.
				if ((running_threads.size() == start_running_threads_size) && pending_connections.size() == 0
						&& threads.size() == 0) {
					break;
				}
				// Entries are taken in FIFO order; each one saves the tracker and raises jumpCount
				// by one before its connections run.
				if (pending_connections.size() > 0) {
					while (pending_connections.size() > 0) {
						pend = (Properties) pending_connections.remove(0);
						msg("Processing next Job step:" + info.getProperty("jumpCount", "0"));
						Properties activity = (Properties) pend.get("activity");
						Vector connections2 = (Vector) pend.remove("connections2");
						Vector new_items = (Vector) pend.remove("new_items");

						synchronized (tracker) {// keeps things from getting
												// mixed up
							if (connections != null) {
								tracker.put("connections", connections);
							}
							flushTrackerToDisk(tracker);
							info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) + 1));
						}

						for (int x = 0; x < connections2.size(); x++) {
							// The first connection gets the item list itself and each further one
							// gets a Vector clone, so parallel branches do not add to or remove
							// from the same list.
							Vector items = x > 0 ? (Vector) new_items.clone() : new_items;

							Properties connection = (Properties) connections2.elementAt(x);
							// Only success and start connections are followed here; on a failed
							// task, runConnection has already turned the failure connections it
							// keeps into success ones.
							if (connection.getProperty("type").equals("success")
									|| connection.getProperty("type").equals("start")) {
								if (activity != null) {
									// The followed connection IDs are appended, comma-separated,
									// to the source activity's next_id.
									activity.put("next_id",
											activity.getProperty("next_id") + "," + connection.getProperty("connectionID"));
								}
								runConnection(items, info, threads, tasks, connection.getProperty("connectionID"),
										active_items, tracker, this, d, pending_connections, pools, running_threads);
							}
						}
					}
				} else {
					boolean break_now = false;
					// Walking backwards keeps removeElementAt from skipping the entry that slides
					// into the removed slot.
					for (int xx = threads.size() - 1; xx >= 0; xx--) {// check status of all running threads and clear out expired ones
						Task t_temp = null;
						try {
							t_temp = (Task) threads.elementAt(xx);
						} catch (Exception e1) {
						}

						// "alive" is set to "false" in runConnection's finally block, so finished
						// tasks leave the list here.
						if (t_temp.task_thread_status != null && t_temp.task_thread_status.getProperty("alive", "").equals("false")) {
							threads.removeElementAt(xx);
						} else {
							// The task's elapsed time counts from its activity's started_time; a
							// task not yet started defaults to now, i.e. zero. Exceeding the limit
							// cancels the whole job, once.
							if (task_milliseconds > 0 && (System.currentTimeMillis() - Long
									.parseLong(t_temp.activity.getProperty("started_time", "" + System.currentTimeMillis()))) > task_milliseconds) {
								long limit_ms = task_milliseconds;
								task_milliseconds = 0;
								String line = "Job task runtime reached! Canceling job. "
										+ Common.format_time_pretty(limit_ms / 1000);
								Task t = new Task(new Properties(), new Vector(), info, new Vector());
								t.tracker = tracker;
								t.msg(line);
								tracker.put("status", "cancelled");
								jobErrorAlert(line, tracker);
								maxRuntimeAlert(line, "task", t_temp.prefs, limit_ms, tracker);
							}
						}
						t_temp.waitingForExit = true;
						// When the job is cancelled and the task's thread is still running, the
						// worker thread stored in task_thread_status is interrupted.
						if (t_temp.task_thread_status != null
								&& t_temp.tracker.getProperty("status", "").equalsIgnoreCase("cancelled")
								&& t_temp.task_thread_status.getProperty("alive", "").equals("")) {
							Thread task_thread = (Thread) t_temp.task_thread_status.get("thread");
							if (task_thread != null) {
								task_thread.interrupt();
							}
						}
						// A "canceling" status ends the wait early only when block_canceling is
						// false; run() passes true in each of its calls.
						if (t_temp.task_thread_status != null
								&& t_temp.tracker.getProperty("status", "").equalsIgnoreCase("canceling")
								&& t_temp.task_thread_status.getProperty("alive", "").equals("") && block_canceling == false)
							break_now = true;
					}
					if (break_now)
						break;
					// readyToExit resets whenever a task or pending entry shows up, so the timeout
					// counts only consecutive idle passes.
					if ((threads.size() == 0) && (pending_connections.size() == 0))
						readyToExit++;// just in case threads actually are
										// finished, but have not updated the
										// threads list yet. we need to make sure
										// they
										// all end.
					else
						readyToExit = 0;
				}
				// The thread name shows the live counters, so a thread dump reveals what the job
				// is waiting for.
				Thread.sleep(10);
				Thread.currentThread()
						.setName(original_name + ":status=" + tracker.getProperty("status", "") + ", threads="
								+ threads.size() + ", pending_connections=" + pending_connections.size() + ", readyToExit="
								+ readyToExit);
			}

			Task t = new Task(new Properties(), new Vector(), info, new Vector());
			t.tracker = tracker;
			t.msg("STOP:" + uid1 + ":" + settings.getProperty("scheduleName"));

			Thread.currentThread().setName(original_name);
		}
	}

	/**
	 * Writes the tracker to inprogress/<id>_new.XML and then moves it over <id>.XML. A crash
	 * during the write leaves the previous live file whole, and resume refuses "_new" files.
	 * Skipped when save_state is off or final_status is set.
	 */
	public void flushTrackerToDisk(Properties tracker) throws Exception {
		synchronized (tracker) {// keeps things from getting mixed up
			Properties settings = tracker != null && tracker.get("settings") != null
					? (Properties) tracker.get("settings")
					: this.settings;
			if (settings.getProperty("save_state", "true").equals("true")
					&& tracker.getProperty("final_status", "").equals("")) {

				new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
						+ settings.getProperty("scheduleName") + "/inprogress/").mkdirs();
				if (Common.V() >= 10) {
					try {
						Task temp = new Task();
						Properties temp_tracker = (Properties) Common.CLONE2(Common.CLONE1(tracker));
						String path = System.getProperty("crushftp.jobs_location", "./") + "jobs/"
								+ settings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id")
								+ "_new.XML";
						if (temp.task_bridge != null) {
							temp.task_bridge.getClass()
									.getDeclaredMethod("writeXMLObject",
											new Class[] { String.class, Object.class, String.class })
									.invoke(temp.task_bridge, new Object[] { path, temp_tracker, "tracker" });
						}
					} catch (Exception e) {
						msg(e);
					}
				} else {
					Common.writeXMLObject(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
							+ settings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id")
							+ "_new.XML", tracker, "tracker");
				}
				if (tracker.getProperty("final_status", "").equals("") == false) {
					new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
							+ settings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id")
							+ "_new.XML").delete();
				} else {
					File_S live_file = new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
							+ settings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id")
							+ ".XML");
					File_S new_file = new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/"
							+ settings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id")
							+ "_new.XML");
					// An atomic replace is tried first, then a plain replace; if both fail, the
					// live file is deleted and the new file renamed into place.
					try {
						Files.move(new_file.toPath(), live_file.toPath(), StandardCopyOption.REPLACE_EXISTING,
								StandardCopyOption.ATOMIC_MOVE);
					} catch (Exception e) {
						try {
							Files.move(new_file.toPath(), live_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						} catch (Exception e2) {
							msg(e2);
							live_file.delete();
							new_file.renameTo(live_file);
						}
					}
				}
			}
		}
	}

	/**
	 * Raises a "pluginMessage_<scheduleName>:<line>" alert through the bridge with the job's
	 * settings; failures are only logged.
	 */
	public void jobErrorAlert(String line, Properties tracker) {
		try {
			Properties settings = tracker != null && tracker.get("settings") != null
					? (Properties) tracker.get("settings")
					: this.settings;
			Task t = new Task();
			if (t.task_bridge != null) {
				t.task_bridge.getClass()
						.getDeclaredMethod("runPluginMessageAlert", new Class[] { String.class, Properties.class })
						.invoke(t.task_bridge,
								new Object[] {
										"pluginMessage_" + settings.getProperty("scheduleName") + ":" + line,
										settings });
			}
		} catch (Exception e) {
			msg(e);
		}
	}

	/**
	 * Sends a "job_max_runtime" alert for both limit kinds, with limit_type telling job from task.
	 * A task limit also carries the task's name. For 3,630,000 ms the max_runtime is
	 * Common.format_time_pretty(3630).
	 */
	public void maxRuntimeAlert(String line, String limit_type, Properties task, long limit_ms, Properties tracker) {
		try {
			Properties settings = tracker != null && tracker.get("settings") != null
					? (Properties) tracker.get("settings")
					: this.settings;
			Properties alert = new Properties();
			alert.put("scheduleName", settings.getProperty("scheduleName", ""));// job
			alert.put("job_id", tracker == null ? "" : tracker.getProperty("id", ""));
			alert.put("limit_type", limit_type);// job/task
			alert.put("max_runtime", Common.format_time_pretty(limit_ms / 1000));
			alert.put("task_name", task == null ? "" : task.getProperty("name", ""));
			alert.put("alert_msg", line);
			Task t = new Task();
			if (t.task_bridge != null) {
				t.task_bridge.getClass()
						.getDeclaredMethod("runPluginMessageAlert", new Class[] { String.class, Properties.class })
						.invoke(t.task_bridge, new Object[] { "job_max_runtime", alert });
			}
		} catch (Exception e) {
			msg(e);
		}
	}

	/**
	 * Starts a worker for the task whose connectionID equals nextId, and blocks until that worker
	 * has registered its task in threads or has ended. This keeps the wait loop in doTasks from
	 * seeing an empty queue and no tasks while the step is still starting.
	 */
	public void runConnection(final Vector items, final Properties info, final Vector threads, final Vector tasks,
			final String nextId, final Vector active_items, final Properties tracker, final Start thisObj, final Date d,
			final Vector pending_connections, final Properties pools, final Vector running_threads) throws Exception {
		// Serves as a flag between this thread and the worker: any element in it releases the wait
		// loop below.
		Vector added_task = new Vector();
		final Properties settings = tracker != null && tracker.get("settings") != null
				? (Properties) tracker.get("settings")
				: this.settings;
		Runnable r = new Runnable() {
			@SuppressWarnings("static-access")
			public void run() {
				Task t = null;
				try {
					Properties p = null;
					// The first task with a matching trimmed connectionID wins when several share
					// one.
					for (int x = 0; x < tasks.size(); x++) {
						Properties p_temp = (Properties) tasks.elementAt(x);
						if (p_temp.getProperty("connectionID", "").trim().equals(nextId)) {
							p = p_temp;
							break;
						}
					}
					// No matching task ends this branch quietly; the finally block still signals
					// the caller, so it does not wait forever.
					if (p == null) {
						String next_id = nextId == null ? "" : nextId;
						if (next_id.equals("undefined")) {
							next_id = "";
						}
						msg("Next ID wasn't found." + (next_id.equals("") ? "" : " Exiting thread:" + nextId));
						return;
					}

					// Ends a branch once jumpCount passes 500,000, which stops connection cycles
					// from running without end.
					if (Integer.parseInt(info.getProperty("jumpCount", "0")) > 500000) {
						throw new Exception("Task is looping!  Maximum jump count of 500,000 reached.");
					}

					msg("Running task type=" + p.getProperty("type") + "name=" + p.getProperty("name", "") + " items="
							+ items.size() + " jumps=" + info.getProperty("jumpCount", "0"));
					Thread.currentThread().setName(
							"Job task:" + settings.getProperty("scheduleName", "") + ":" + tracker.getProperty("id")
									+ ":type=" + p.getProperty("type") + "name=" + p.getProperty("name", "") + " items="
									+ items.size() + " jumps=" + info.getProperty("jumpCount", "0"));

					// Types are matched without regard to case. An unknown type leaves t null, so
					// no activity is recorded and nothing is queued, which ends the branch.
					if (p.getProperty("type").equalsIgnoreCase("Rename")) {
						t = new RenameTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Move")) {
						t = new MoveTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Copy")) {
						t = new CopyTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Execute")) {
						t = new ExecuteTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Delete")) {
						t = new DeleteTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Exclude")) {
						t = new ExcludeTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Wait")) {
						t = new WaitTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Jump")) {
						t = new JumpTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Link")) {
						t = new LinkTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Breakpoint")) {
						t = new BreakpointTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Email")) {
						t = new EmailTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Preview")) {
						t = new PreviewTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("As2")) {
						t = new As2Task(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Pgp")) {
						t = new PgpTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("PopImap")) {
						t = new PopImapTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("MakeDirectory")) {
						t = new MakeDirectoryTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("SQL")) {
						t = new SQLTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("FileParser")) {
						t = new FileParserTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Http")) {
						t = new HttpTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Tunnel")) {
						t = new TunnelTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("WriteFile")) {
						t = new WriteFileTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Unzip")) {
						t = new UnzipTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Zip")) {
						t = new ZipTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("UsersList")) {
						t = new UsersListTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("UserVariable")) {
						t = new UserVariableTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Find")) {
						t = new FindTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("FindCache")) {
						t = new FindCacheTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Compress")) {
						t = new CompressTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Decompress")) {
						t = new DecompressTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Kill")) {
						t = new KillTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Sort")) {
						t = new SortTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("RaspberryPi")) {
						t = new RaspberryPi(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Kafka")) {
						t = new KafkaTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Glacier")) {
						t = new GlacierTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Cms")) {
						t = new CMSTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("MicrosoftMails")) {
						t = new MicrosoftMailsTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("JMS")) {
						t = new JMSTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Report")) {
						t = new ReportTask(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Java")
							&& p.getProperty("full_class").indexOf("Raspberry") >= 0) {
						t = new RaspberryPi(p, items, info, threads);
					} else if (p.getProperty("type").equalsIgnoreCase("Java")) {
						try {
							t = (Task) Common.common_classLoader.loadClass(p.getProperty("full_class"))
									.getConstructor(Properties.class, Vector.class, Properties.class, Vector.class)
									.newInstance(p, items, info, threads);
						} catch (Exception e) {
							msg(e);
							e.printStackTrace();

							if (info.containsKey("errors") == false)
								info.put("errors", new Vector());
							if (info.containsKey("error_tasks") == false)
								info.put("error_tasks", new Vector());
							Vector errors = (Vector) info.get("errors");
							tracker.put("errors", errors);
							Vector error_tasks = (Vector) info.get("error_tasks");
							info.put("last_error", e);
							errors.addElement(e);
							error_tasks.addElement(new Properties());
						}
						if (t != null) {
							t.tracker = tracker;

							msg("Converting variable names...");
							// String values in each prop_item entry are expanded with replace_vars
							// and written back into the task definition itself.
							Vector v = (Vector) p.get("prop_item");
							for (int x = 0; v != null && x < v.size(); x++) {
								Properties pp = (Properties) v.elementAt(x);
								Enumeration keys = pp.keys();
								while (keys.hasMoreElements()) {
									String key = "" + keys.nextElement();
									if (pp.get(key) != null && pp.get(key) instanceof String) {
										String val = pp.getProperty(key);
										String val2 = t.replace_vars(val, t.items, t.info);
										if (val.equals(val2) == false) {
											msg("Converted " + key + "=" + val + "->" + val2);
										}
										pp.put(key, val2);
									}
								}
							}
						}
					}
					// Waits while the job is paused and throws once it is cancelled or in error,
					// which ends this worker through the catch below.
					checkStatus(tracker, t);
					Vector connections2 = (Vector) p.get("connections");
					if (connections2 == null) {
						connections2 = new Vector();
						p.put("connections", connections2);
					}
					if (t != null) {
						// findCount is compared in run() to decide whether an empty Find means the
						// job should leave no history.
						if (t instanceof FindTask) {
							// count how many Find tasks have run
							info.put("findCount", "" + (Integer.parseInt(info.getProperty("findCount", "0")) + 1));
						}
						// Adding to threads before signalling added_task means the doTasks loop
						// sees the task before runConnection returns.
						threads.addElement(t);
						added_task.addElement("");
						// The activity is added to the tracker's active_items and saved with it; a
						// resume re-runs any activity still marked "active".
						Properties activity = new Properties();
						t.activity = activity;
						activity.put("prefs", p);
						activity.put("type", "task");
						info.put("items", items);
						activity.put("items", items);
						activity.put("newItems", t.getNewItems());
						activity.put("status", "active");
						activity.put("connectionId", nextId);
						msg("Processing id :" + nextId + " for task type:" + p.getProperty("type"));
						active_items.addElement(activity);

						t.setTasks(tasks);
						t.setStart(thisObj);
						t.tracker = tracker;
						t.pools = pools;
						// Debug is on unless the job sets "debug" to something other than "true",
						// and it is forced on by the job_logs_debug system property.
						t.debug = (settings.getProperty("debug", "true").equals("true")
								|| System.getProperty("crushftp.job_logs_debug", "false").equals("true"));
						t.msg("Starting...", false);
						t.msg("Source filter=" + t.prefs.getProperty("sourceFilter", "") + ", Process First="
								+ t.prefs.getProperty("process_first", "false"), false);
						checkStatus(tracker, t);
						// Variables in *_script settings are expanded with this step's items
						// before the task runs.
						Start.this.replaceScriptVars(p, t, items, info);
						t.prefs.put("multiThreaded", "false");
						// Stored so the wait loop in doTasks can interrupt this worker when the
						// job is cancelled.
						t.task_thread_status.put("thread", Thread.currentThread());
						// Saving the state before go() puts the "active" activity on disk, which
						// is what a resume after a crash looks for.
						Start.this.flushTrackerToDisk(tracker);
						t.activity.put("started_time", "" + System.currentTimeMillis());
						t.go(d);
						Vector newItems = t.getNewItems();
						info.put("newItems", newItems);
						checkStatus(tracker, t);
						boolean fake_break_error = false;
						// Such a breakpoint records no error and sends no failure email, but its
						// one failure connection is still followed like an error path.
						if (t instanceof BreakpointTask) {// a breakpoint with only a failure connection
															// passes its items on through it
							if (connections2.size() == 1) {
								Properties connection = (Properties) connections2.elementAt(0);
								if (connection.getProperty("type").equalsIgnoreCase("failure")) {
									fake_break_error = true;
								}
							}
						}
						if (t.error == null && !fake_break_error) {
							activity.put("status", "done");
						} else {
							if (!fake_break_error) {
								// The errors Vector is shared by info and the tracker, and
								// error_tasks holds the failing task definitions in the same
								// order.
								if (info.containsKey("errors") == false)
									info.put("errors", new Vector());
								if (info.containsKey("error_tasks") == false)
									info.put("error_tasks", new Vector());
								Vector errors = (Vector) info.get("errors");
								tracker.put("errors", errors);
								Vector error_tasks = (Vector) info.get("error_tasks");
								info.put("last_error", t.error);
								errors.addElement(t.error);
								error_tasks.addElement(t.prefs);
								try {
									Task temp = new Task();
									if (temp.task_bridge != null) {
										msg("Load JOB_FAILURE email template.");
										Properties template = (Properties) temp.task_bridge.getClass()
												.getDeclaredMethod("getEmailTemplate", new Class[] { String.class })
												.invoke(temp.task_bridge, new Object[] { "JOB_FAILURE" });
										if (template != null) {
											msg("Send JOB_FAILURE email.");
											Vector v = new Vector();
											v.addAll(t.newItems);
											if (v.size() == 0) {
												Properties fake_item = new Properties();
												fake_item.put("url", "virtual://nothing");
												v.addElement(fake_item);
											}
											String from = t.replace_vars(template.getProperty("emailFrom", ""), v,
													t.info);
											String to = t.replace_vars(template.getProperty("emailReplyTo", ""), v,
													t.info);
											String cc = t.replace_vars(template.getProperty("emailCC", ""), v, t.info);
											String bcc = t.replace_vars(template.getProperty("emailBCC", ""), v,
													t.info);
											String subject = t.replace_vars(template.getProperty("emailSubject", ""), v,
													t.info);
											String body = t.replace_vars(template.getProperty("emailBody", ""), v,
													t.info);

											String emailResult = "" + temp.task_bridge.getClass()
													.getDeclaredMethod("sendEmail", new Class[] { String.class, String.class,
															String.class, String.class, String.class, String.class,
															String.class, File_B[].class, Vector.class, Vector.class })
													.invoke(temp.task_bridge, new Object[] { to, cc, bcc, from, "", subject, body,
															new File_B[0], new Vector(), new Vector() });
											msg(emailResult);
										}
									}
								} catch (Exception e) {
									msg(e);
								}
							}

							// After an error only failure connections are kept. They are cloned,
							// so the stored graph is unchanged, retyped as success, and kept only
							// if some task has their connectionID; a target ID shared by two tasks
							// is added twice.
							Vector connections_temp = new Vector();
							for (int xx = 0; xx < connections2.size(); xx++) {
								Properties connection = (Properties) connections2.elementAt(xx);
								if (connection.getProperty("type").equalsIgnoreCase("failure")
										|| connection.getProperty("type").equalsIgnoreCase("fail")) {
									connection = (Properties) connection.clone();
									connection.put("type", "success");
									for (int x = 0; x < tasks.size(); x++) {
										Properties pp = (Properties) tasks.elementAt(x);
										if (pp.getProperty("connectionID")
												.equals(connection.getProperty("connectionID", ""))) {
											connections_temp.addElement(connection);
										}
									}
								}
							}
							// With no usable failure path, the branch goes to every task named
							// "Default Failure". Skipped when the failing task is itself a Default
							// Failure or the before-end link, so an error there cannot loop back.
							if (connections_temp.size() == 0
									&& t.prefs.getProperty("name", "").trim().equalsIgnoreCase("Default Failure") == false
									&& t.prefs.getProperty("name", "").equals("!!!Link before end task!!!") == false) {
								for (int x = 0; x < tasks.size(); x++) {
									Properties pp = (Properties) tasks.elementAt(x);
									if (pp.getProperty("name", "").trim().equalsIgnoreCase("Default Failure")) {
										Properties connection = new Properties();
										connection.put("type", "success");
										connection.put("connectionID", pp.getProperty("connectionID"));
										connections_temp.addElement(connection);
									}
								}
							}
							connections2 = connections_temp;
							activity.put("status", "done");
							if (!fake_break_error)
								activity.put("error", "" + t.error);
						}
						// When store_job_items is off, the activity keeps only one summary item.
						// For example, 12 items in and 3 out are stored as incoming_count "12" and
						// outgoing_count "3".
						if (System.getProperty("crushftp.qualalor.store_job_items", "true").equalsIgnoreCase("true") == false) {
							Vector summary_items = new Vector();
							Properties fake_item = new Properties();
							fake_item.put("url", "SUMMARY INFO ONLY");
							fake_item.put("incoming_count", "" + items.size());
							fake_item.put("outgoing_count", "" + newItems.size());
							summary_items.addElement(fake_item);
							activity.put("newItems", summary_items);
							activity.put("items", summary_items);
						} else {
							// Copies are kept only when both lists are under clone_activity_max
							// (default 1000) and clone_activity is on; otherwise the activity
							// keeps the references set when it was created.
							if (items.size() < Integer.parseInt(System.getProperty("crushftp.qualalor.clone_activity_max", "1000"))
									&& newItems.size() < Integer.parseInt(System.getProperty("crushftp.qualalor.clone_activity_max", "1000"))
									&& System.getProperty("crushftp.qualalor.clone_activity", "true").equals("true")) {
								activity.put("newItems", Common.CLONE(newItems));
								activity.put("items", Common.CLONE(items));
							}
						}
						Start.this.flushTrackerToDisk(tracker);
						// end_here stops this branch: nothing is queued, whatever the connections
						// say.
						if (t.end_here == false) {
							// A task with no outgoing connections goes to the before-end link when
							// one exists, so that link runs before the job ends.
							if (connections2.size() == 0) {
								for (int xx = 0; xx < tasks.size(); xx++) {
									Properties before_end_task = (Properties) tasks.elementAt(xx);
									if (before_end_task.getProperty("name", "").trim()
											.equalsIgnoreCase("!!!Link before end task!!!")) {
										Properties connection = new Properties();
										connection.put("type", "success");
										connection.put("connectionID", before_end_task.getProperty("connectionID", ""));
										connections2.add(connection);
									}
								}
							} else {
								// Connections to "EndPoint" or "null" are redirected to the
								// before-end link; the link's own connections carry
								// link_before_end_true, so they are left alone and cannot point
								// back at the link.
								for (int x = 0; x < connections2.size(); x++) {
									Properties connection = (Properties) connections2.get(x);
									if (connection.getProperty("link_before_end_true", "").equals("true") == false
											&& (connection.getProperty("connectionID", "").equals("EndPoint")
													|| connection.getProperty("connectionID", "").equals("null"))) {
										for (int xx = 0; xx < tasks.size(); xx++) {
											Properties before_end_task = (Properties) tasks.elementAt(xx);
											if (before_end_task.getProperty("name", "").trim()
													.equalsIgnoreCase("!!!Link before end task!!!")) {
												if (connection.getProperty("type", "").equals("null"))
													connection.put("type", "success");
												connection.put("connectionID",
														before_end_task.getProperty("connectionID", ""));
											}
										}
									}
								}
							}

							// Carrying the activity lets the wait loop record which connection IDs
							// followed this step.
							Properties pend = new Properties();
							pend.put("connections2", connections2);
							pend.put("new_items", t.getNewItems());
							pend.put("activity", activity);
							pending_connections.addElement(pend);
						}
					}
					checkStatus(tracker, t, thisObj);
				} catch (Exception e) {
					msg(e);
					e.printStackTrace();

				} finally {
					// Marks the task as finished for the pruning in doTasks, drops the thread
					// reference, leaves running_threads and signals the caller on every exit path.
					if (t != null && t.task_thread_status != null) {
						t.task_thread_status.put("alive", "false");
						t.task_thread_status.remove("thread");
					}
					running_threads.remove(this);
					added_task.addElement("");
				}
			}
		};
		// A paused job blocks here before any worker starts, and a cancelled one throws back into
		// the doTasks loop.
		checkStatus(tracker, null, thisObj);
		int loops = 1;
		// A missing ID, an empty one or "EndPoint" ends the branch without starting a worker.
		if (nextId != null && !nextId.equals("") && nextId.equalsIgnoreCase("EndPoint") == false) {
			running_threads.addElement(r);
			Worker.startWorker(r, "Job task:" + settings.getProperty("scheduleName", "") + ":" + tracker.getProperty("id"));
			// The back-off sleeps 1, 2, 3 and so on up to 100 ms per pass, and the job status is
			// checked on each pass.
			while (added_task.size() == 0) {
				// wait until the task thread has registered itself
				checkStatus(tracker, null, thisObj);
				Thread.sleep(loops);
				if (loops < 100)
					loops++;
			}
		}
		added_task.clear();
	}

	/**
	 * Expands variables in every key ending in "_script", writing the result back into p. A value
	 * holding "###EVERY_ITEM###" only loses that marker, is trimmed and gets a CRLF appended, with
	 * no expansion. Other values are expanded line by line, keeping their CR and LF line endings.
	 */
	public void replaceScriptVars(Properties p, Task t, Vector items, Properties info) {
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (key.endsWith("_script") == false)
				continue;
			String val = p.getProperty(key);
			if (val.indexOf("###EVERY_ITEM###") >= 0) {
				p.put(key, Common.replace_str(val, "###EVERY_ITEM###", "").trim() + "\r\n");
				continue;
			}
			try {
				// With limit -1, "a\r\nb\n" splits into "a\r", "b" and "", so the trailing newline
				// is rebuilt when the lines are joined.
				String lines[] = val.split("\n", -1);// don't toss blank lines or newlines at end!
				StringBuffer filled = new StringBuffer();
				for (int x = 0; x < lines.length; x++) {
					String line = lines[x];
					boolean cr = line.endsWith("\r");
					if (cr) {
						line = line.substring(0, line.length() - 1);
					}
					// CR and LF inside substituted values become "_", so a variable value such as
					// "x\ny" cannot add a line to the script.
					filled.append(t.replace_vars(line, items, info).replace('\r', '_').replace('\n', '_'));
					if (cr) {
						filled.append("\r");
					}
					if (x < lines.length - 1)
						filled.append("\n");
				}
				p.put(key, filled.toString());
			} catch (Exception e) {
				msg(e);
			}
		}
	}

	/**
	 * Passes a null Start; a paused or cancelled job then needs a non-null task to log through.
	 */
	public static void checkStatus(Properties tracker, Task task) throws Exception {
		checkStatus(tracker, task, null);
	}

	/**
	 * "paused" is matched anywhere and without regard to case, and polled every 500 ms until it
	 * clears. Any status containing "cancel" or "error" (case-sensitive), such as "cancelled",
	 * "canceling" or "completed-errors", throws.
	 */
	public static void checkStatus(Properties tracker, Task task, Start thisObj) throws Exception {
		if (tracker.getProperty("status", "").toLowerCase().indexOf("paused") >= 0) {
			if (task != null) {
				task.msg("Job paused.");
			} else {
				thisObj.msg("Job paused.");
			}
			while (tracker.getProperty("status", "").toLowerCase().indexOf("paused") >= 0) {
				Thread.sleep(500);
			}
			if (task != null) {
				task.msg("Job resumed.");
			} else {
				thisObj.msg("Job resumed.");
			}
		}
		if (tracker.getProperty("status", "").indexOf("cancel") >= 0
				|| tracker.getProperty("status", "").indexOf("error") >= 0) {
			if (task != null) {
				task.msg("Job cancelled.");
			} else {
				thisObj.msg("Job cancelled.");
			}
			throw new Exception("Task cancelled!");
		}
	}

	public String get(String key) {
		throw new RuntimeException("not used");
	}

	/**
	 * Logs only when the instance settings' "debug" is "true" or absent; the tracker's settings
	 * are not consulted.
	 */
	public void msg(String s) {
		if (settings.getProperty("debug", "true").equals("true")) {
			Common.log("SERVER", 0, "QualaLor:" + s);
		}
	}

	public void msg(Exception e) {
		if (settings.getProperty("debug", "true").equals("true")) {
			Common.log("SERVER", 0, e);
		}
	}

	public void msg(Throwable e) {
		if (settings.getProperty("debug", "true").equals("true")) {
			Common.log("SERVER", 0, e);
		}
	}

	/**
	 * Builds a statistics record from an item. alt_path wins over "path", which wins over
	 * "the_file_path", and a failure negates the speed: "250" becomes "-250". A speed that is not
	 * numeric throws.
	 */
	public Properties getStatItem(Properties item, String alt_path, boolean success) {
		Properties item2 = new Properties();

		item2.put("the_file_path",
				alt_path != null ? alt_path : item.getProperty("path", item.getProperty("the_file_path", "")));
		item2.put("the_file_name", item.getProperty("name", "NO_NAME"));
		item2.put("url", item.getProperty("url", "NO_URL"));
		int speed = Integer.parseInt(item.getProperty("the_file_speed", "1"));

		item2.put("the_file_speed", success == false ? "" + (speed * -1) : "" + speed);
		item2.put("the_file_size", item.getProperty("size", "0"));
		return item2;
	}

	/**
	 * Reads jobs/<name>/job.XML under the jobs location system property; when Common.V() is 10 or
	 * more and no bridge exists, it returns null.
	 */
	public static Properties loadJob(String name) throws Exception {
		Properties p = null;
		if (Common.V() >= 10) {
			try {
				Task temp = new Task();
				if (temp.task_bridge != null) {
					p = (Properties) temp.task_bridge.getClass()
							.getDeclaredMethod("readJobXMLObject", new Class[] { File_S.class })
							.invoke(temp.task_bridge, new Object[] {
									new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/" + name + "/job.XML") });
				}
			} catch (Exception e) {
				throw e;
			}
		} else {
			p = (Properties) Common.readXMLObject(
					new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/" + name + "/job.XML"));
		}

		return p;
	}

	/**
	 * Builds the marker-named Link task that run() injects. Both its success and failure
	 * connections go to next_task, so the job goes on whatever the link's outcome. The before-end
	 * copies are flagged link_before_end_true to stop runConnection from redirecting them.
	 */
	public Properties create_start_end_task(boolean start, String link_task, String next_task, String position) {
		Properties task = new Properties();
		task.put("connectionID", Common.makeBoundary(8));
		if (start == true)
			task.put("name", "!!!Link after start task!!!");
		else
			task.put("name", "!!!Link before end task!!!");

		task.put("link", link_task);
		task.put("skip_link_on_empty", "false");
		task.put("run_job", "false");
		task.put("run_job_items", "true");
		task.put("run_job_async", "false");
		task.put("type", "Link");
		task.put("sourceFilter", "*");
		// The start link is always placed at "0,0"; only the end link uses the given position.
		if (start == true)
			task.put("position", "0,0");
		else
			task.put("position", position);

		task.put("zIndex", "10");
		task.put("random_id", "true");

		Vector task_connections = new Vector();
		Properties success_connection = new Properties();
		success_connection.put("type", "success");
		success_connection.put("connectionID", next_task);
		if (start == false)
			success_connection.put("link_before_end_true", "true");
		task_connections.add(success_connection);

		Properties failure_connection = new Properties();
		failure_connection.put("type", "failure");
		failure_connection.put("connectionID", next_task);
		if (start == false)
			failure_connection.put("link_before_end_true", "true");
		task_connections.add(failure_connection);
		task.put("connections", task_connections);

		task.put("success_log", "false");
		task.put("success_log_file", "./success.log");
		task.put("success_log_line", "OK : {taskName}{r}{n}");

		task.put("failure_log_file", "./failure.log");
		task.put("failure_log_line", "FAIL : {taskName}{r}{n}");
		task.put("failure_log", "false");
		task.put("fail_jump", "");
		task.put("task_notes", "");
		return task;
	}

}
