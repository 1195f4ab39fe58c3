/*
 * Runs an external command for each item that matches sourceFilter, either as a local process or
 * by sending it to a DMZ host over a socket, and stores the output and exit code on the item. A
 * watcher thread calls Start.checkStatus every second and, when that throws, destroys the process
 * or closes the socket. Reader threads collect stdout and stderr into process_status while the
 * main thread waits for them, then takes the exit code from waitFor or, on the socket path, from
 * the last output line. A nonzero code fails the item unless ignore_error is set, and a recorded
 * error stops the loop.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.DMZSocket;
import com.crushftp.client.File_U;
import com.crushftp.client.Worker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

public class ExecuteTask extends Task {

	public ExecuteTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		Properties fake_item = null;
		try {
			// A system property set to false blocks execution; the exception is caught below and
			// logged as a failure.
			if(System.getProperty("crushftp.security.exec", "true").equals("false"))
				throw new Exception("CRUSHFTP RESTRICTED MODE BLOCKS EXECUTE.");
			Properties user_info = (Properties)info.get("user_info");
			if (user_info == null)
			{
				user_info = new Properties();
				user_info.put("lastUploadStats", new Vector());
			}
			// Unlike EmailTask, an empty item list always gets a placeholder, so the command can
			// still run once with no input. The placeholder is removed from newItems at the end.
			if (this.items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				this.items.addElement(fake_item);
			}
			msg("item list size:" + items.size());
			// Logging of the command, the arguments and the process output is turned off when
			// either raw setting contains the text "password".
			final boolean msg_enabled = !prefs.getProperty("command","").contains("password")
			&& !prefs.getProperty("argument","").contains("password");
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				String arguments_after = "";
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter", "*"), item, info)), Common.url_decode(url), false, 0)) {
					Start.checkStatus(tracker, this);
					// The command is expanded and passed through Common.sanitizeDOSExec. The
					// argument string is expanded as a whole only when the task name contains
					// _UNSAFE_VARIABLE; in that case, separators inside variable values also split
					// arguments.
					String command = Common.sanitizeDOSExec(replace_vars_line(prefs.getProperty("command"), item, info));
					String argument = prefs.getProperty("argument", "");
					if (prefs.getProperty("name","").indexOf("_UNSAFE_VARIABLE") >= 0) {
						msg("Applying _UNSAFE_VARIABLE logic before:" + argument);
						argument = replace_vars_line(argument, item, info);
						msg("Applying _UNSAFE_VARIABLE logic after:" + argument);
					}
					// The separator is used as a regular expression by String.split; no argument gives none.
					String[] arguments = argument.equals("") ? new String[0] : argument.split(prefs.getProperty("separator", ";"));
					// Each piece is expanded after the split. For example, "a;{name}" with
					// separator ";" gives two arguments however many semicolons the name holds.
					for (int xx = 0; xx < arguments.length; xx++) {
						arguments[xx] = replace_vars_line(arguments[xx], item, info);
						arguments[xx] = Common.sanitizeDOSExec(arguments[xx]);
						arguments_after += arguments[xx]+" ";
					}
					if (msg_enabled) {
						msg("command before:" + prefs.getProperty("command"));
						msg("argument before:" + argument);
						msg("command after:" + command);
						msg("argument after:" + arguments_after);
					}
					Start.checkStatus(tracker, this);

					Process proc = null;
					Socket sock = null;
					
					StringBuffer proc_status = new StringBuffer();
					try {
						// The command and its arguments are passed as an array, so Runtime.exec
						// starts the program directly with no shell splitting them again.
						String[] commandArgs = new String[arguments.length + 1];
						commandArgs[0] = command;
						for (int xx = 0; xx < arguments.length; xx++) {
							commandArgs[xx + 1] = arguments[xx];
						}
						// workingDirectory defaults to the item's {real_path}. When that names a
						// file, the file's parent folder is used.
						File_U parent = new File_U(replace_vars_path(prefs.getProperty("workingDirectory", "{real_path}"), item, info));
						if (parent.isFile())
							parent = (File_U) parent.getParentFile();
						
						String[] env = null;
						// environment_vars is a semicolon list of NAME=value entries, each
						// expanded per item. With none set, non-Windows hosts get a fixed PATH as
						// the whole environment, while on Windows a null env makes the process
						// inherit this JVM's environment.
						if (!prefs.getProperty("environment_vars", "").trim().equals("")) {
							env = prefs.getProperty("environment_vars", "").trim().split(";");
							for (int xx = 0; xx < env.length; xx++) {
								env[xx] = replace_vars_line(env[xx].trim(), item, info);
							}
						}
						if (env == null && !Common.machine_is_windows())
							env = new String[] {"PATH=/opt/local/bin:/opt/local/sbin:/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/usr/X11/bin"};
						Start.checkStatus(tracker, this);

						// use_dmz selects the remote path unless it is false, no, empty or
						// (current_server); in those cases the process runs locally.
						if (!prefs.getProperty("use_dmz", "false").equalsIgnoreCase("false") && !prefs.getProperty("use_dmz", "false").equals("") && !prefs.getProperty("use_dmz", "false").equalsIgnoreCase("no") && !prefs.getProperty("use_dmz", "false").equalsIgnoreCase("(current_server)")) {
							sock = com.crushftp.client.DMZSocket.getDmzHostPortSock(prefs.getProperty("use_dmz", "false"));
							// The socket is sent the byte "X", then one serialized Properties
							// holding commandArgs, the env if there is one, and the working
							// directory as an expanded path string.
							sock.getOutputStream().write("X".getBytes());
							Properties p = new Properties();
							p.put("commandArgs", commandArgs);
							if (env != null)
								p.put("env", env);
							p.put("parent", replace_vars_path(prefs.getProperty("workingDirectory", "{real_path}"), item, info));
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							ObjectOutputStream tempOut = new ObjectOutputStream(baos);
							tempOut.reset();
							tempOut.writeUnshared(p);
							tempOut.flush();
							tempOut.reset();
							tempOut.close();
							sock.getOutputStream().write(baos.toByteArray());
							sock.getOutputStream().flush();
						} else {
								proc = Runtime.getRuntime().exec(commandArgs, env, parent);
						}

						final Process fproc = proc;
						final Socket fsock = sock;
						final Thread thisThread = Thread.currentThread();
						final Task thisObj = this;
						// The watcher loops until proc_status holds DONE. If checkStatus throws,
						// it interrupts the main thread, destroys the process or closes the
						// socket, and exits.
						Worker.startWorker(new Runnable() {
							public void run() {
								Thread.currentThread().setName(thisThread.getName() + "_process_watcher");
								while (proc_status.length() == 0) {
									try {
										Thread.sleep(1000);
										if (proc_status.length() == 0) {
											Start.checkStatus(tracker, thisObj);
										}
									} catch (InterruptedException e1) {
										// do nothing
									} catch (Exception e2) {
										msg(e2);
										msg("Aborting process thread...");
										thisThread.interrupt();
										if (fproc != null) {
											fproc.destroy();
										}
										try {
											if (fsock != null)
												fsock.close();
										} catch (Exception e3) {}
										break;
									}
								}
							}
						});

						BufferedReader proc_error = null;
						BufferedReader proc_in = null;
						// Only a local process has a separate error stream. On the socket path,
						// all output, ending with the exit code, arrives on the socket input.
						if (proc != null) {
							proc_error = new BufferedReader(new InputStreamReader(proc.getErrorStream()), 65535);
							proc_in = new BufferedReader(new InputStreamReader(proc.getInputStream()), 65535);
						} else {
							proc_in = new BufferedReader(new InputStreamReader(sock.getInputStream()), 65535);
						}


						final BufferedReader proc_in_f = proc_in;
						final BufferedReader proc_error_f = proc_error;
						int eCode = 0;
						final Properties process_status = new Properties();
						// The stdout reader appends each line to totalData with CRLF endings and
						// keeps the newest line in lastLine. It sets in_done when the stream ends
						// or when the done flag is seen after a read.
						Worker.startWorker(new Runnable() {
							public void run() {
								try {
									String data = "";
									while ((data = proc_in_f.readLine()) != null && !process_status.containsKey("done")) {
										Start.checkStatus(tracker, thisObj);
										if(msg_enabled)
											msg(data);
										synchronized (process_status) {
											process_status.put("lastLine", data);
											process_status.put("totalData", process_status.getProperty("totalData", "") + data + "\r\n");
										}
									}
								} catch (Exception e) {
									msg(e);
								}
								process_status.put("in_done", "true");
							}
						});
						if (proc_error_f != null) {
							// stderr lines are appended to the same totalData, so the two streams
							// interleave in the order the lines arrive.
							Worker.startWorker(new Runnable() {
								public void run() {
									String data = "";
									try {
										while ((data = proc_error_f.readLine()) != null && !process_status.containsKey("done")) {
											Start.checkStatus(tracker, thisObj);
											if(msg_enabled)
												msg(data);
											synchronized (process_status) {
												process_status.put("totalData", process_status.getProperty("totalData", "") + data + "\r\n");
											}
										}
									} catch (Exception e) {
										msg(e);
									}
									process_status.put("error_done", "true");
								}
							});
						}
						// The main thread polls every 100 ms until both readers finish. If the
						// task is stopped, it sets done, closes the reader it is waiting on and
						// rethrows, so no exit code is read.
						while (!process_status.containsKey("in_done")) {
							try {
								Start.checkStatus(tracker, thisObj);
							} catch (Exception e2) {
								msg(e2);
								process_status.put("done", "true");
								if(proc_in_f!=null)
									proc_in_f.close();
								throw e2;
							}
							Thread.sleep(100);
						}
						while (proc_error_f != null && !process_status.containsKey("error_done")) {
							try {
								Start.checkStatus(tracker, thisObj);
							} catch (Exception e2) {
								msg(e2);
								process_status.put("done", "true");
								if(proc_error_f!=null)
									proc_error_f.close();
								throw e2;
							}
							Thread.sleep(100);
						}
						if (proc_error != null)
							proc_error.close();

						// Closing stdin lets a process that reads input see end of stream before
						// waitFor blocks. On the socket path the last output line must be an
						// integer exit code; anything else throws NumberFormatException and fails
						// the item.
						if (proc != null) {
							proc.getOutputStream().close();
							eCode = proc.waitFor();
						} else {
							eCode = Integer.parseInt(process_status.getProperty("lastLine", "").trim());
							sock.close();
						}
						item.put("error_code", "" + eCode);
						// Appending DONE ends the watcher loop. It is appended again after the
						// catch so the watcher also stops when this block fails.
						proc_status.append("DONE");
						item.put("execute_log", process_status.getProperty("totalData", "").trim());
						info.put("last_execute_log", process_status.getProperty("totalData", "").trim());

						// A nonzero code fails only when ignore_error is exactly "false"; any
						// other value logs the item as a success.
						if (eCode != 0 && prefs.getProperty("ignore_error", "false").equals("false")) {
							throw new Exception("Process exit error:" + eCode);
						}
						log(true, "true", item);
						Start.checkStatus(tracker, this);
						// Clearing these after a success keeps the cleanup below from closing the
						// finished process or socket again.
						proc = null;
						sock = null;
					} catch (Exception e) {
						error = e;
						msg(e);
						// The exception message is put in front of any execute_log already stored.
						item.put("execute_log", e.getMessage() + ":" + item.getProperty("execute_log", ""));
						log(false, e.toString(), null);
					}
					proc_status.append("DONE");
					// Clears any interrupt the watcher set on this thread, so later sleeps in the
					// loop are not cut short.
					Thread.interrupted();
					if (proc != null) {
						proc.getErrorStream().close();
						proc.getInputStream().close();
						proc.getOutputStream().close();
						proc.destroy();
					}
					if (sock != null) {
						sock.getInputStream().close();
						sock.close();
					}
					addStat(item, true);
					if(msg_enabled)
						msg("DEBUG MODE\r\nThis command was just executed:\r\n"+command+" "+arguments_after);
					// error is a field, so a failure on this item stops the remaining items from
					// running. process_first stops after the first match either way.
					if (error != null) {
						break;
					}
					if (prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
			}
			// The input list is passed on as it is, with each processed item now holding
			// error_code and execute_log.
			newItems = items;
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// A failure outside the per-item handling still keeps the last item handled in the
			// list passed on.
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
		if (fake_item != null)
			newItems.remove(fake_item);
	}
}
