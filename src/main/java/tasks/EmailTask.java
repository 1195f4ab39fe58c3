/*
 * Sends email about the items that match sourceFilter: one message for the whole matched set, or
 * one per item when loop_items is true, optionally with the matched files attached. run filters
 * the items, builds the sender, recipients, subject and body by replace_vars over the matched set,
 * then sends through Common.send_mail or a sendEmail method found on task_bridge by reflection,
 * retrying up to the retry count. A result without "SUCCESS" is sent to task_bridge as an alert
 * and then thrown, so the outer catch logs the failure and keeps lastItem in newItems.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_B;
import com.crushftp.client.File_S;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

public class EmailTask extends Task {

	public EmailTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the task on the calling thread and always returns null.
	 */
	public Task go() {
		this.run();
		return null;
	}
	
	public void run() {
		use_safe_url = true;
		Properties fake_item = null;
		try {
			Vector itemsFound = new Vector();
			// With no input items and no per-line body template, a placeholder item is added so
			// the loop below still produces exactly one email. It is never attached, and it is
			// removed from newItems at the end.
			if (this.items.size() == 0 && prefs.getProperty("emailBody", "").toUpperCase().indexOf("<LINE>") < 0 && prefs.getProperty("emailBody", "").indexOf("{line_start}") < 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				this.items.addElement(fake_item);
			}
			// Each item is matched against sourceFilter after the filter is expanded with that
			// item's values; if that expansion throws, the raw filter is kept. When process_first
			// is true, the scan stops at the first match.
			for (int x = 0; x < this.items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) this.items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				String sourceFilter = prefs.getProperty("sourceFilter");
				try {
					sourceFilter = replace_vars_line(sourceFilter, item, info);
				} catch (Exception e) {
					msg(e);
				}
				// The filter and the URL are both URL-decoded before matching, and the decoded
				// filter is expanded again, so variables that were encoded in it still get
				// replaced.
				if (Common.do_search(replace_vars_line(Common.url_decode(sourceFilter), item, info), Common.url_decode(url), false, 0)) {
					Start.checkStatus(tracker, this);
					itemsFound.addElement(item);
					addStat(item, true);
					if (prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
			}
			msg("Processing email for " + itemsFound.size() + " items.");
			if (itemsFound.size() > 0) {
				// itemsFound2 is the work queue. With loop_items each pass removes one item from
				// its front, so three matches send three emails; otherwise the body runs once and
				// breaks at the end.
				Vector itemsFound2 = (Vector)itemsFound.clone();
				while(itemsFound2.size()>0){
					File_B[] files = null;
					Vector remoteFiles = new Vector();
					if(prefs.getProperty("loop_items", "false").equalsIgnoreCase("true")){
						files = new File_B[1];
						itemsFound = new Vector();
						// itemsFound is replaced by a one-item list, so the replace_vars calls
						// below see only the current item.
						itemsFound.addElement((Properties) itemsFound2.remove(0));
					}else{
						// The array has one slot per item, so index x matches the item. Entries
						// that are skipped (the placeholder, directories, remote URLs, TEXT: and
						// SQL: URLs) leave null slots.
						files = new File_B[itemsFound.size()];
					}
					for (int x = 0; x < itemsFound.size(); x++) {
						Start.checkStatus(tracker, this);
						Properties item = (Properties) itemsFound.elementAt(x);
						if(item == fake_item || item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR"))
							continue;
						lastItem = item;
						// Local file: URLs become File_B entries. Other protocols, except TEXT:
						// and SQL:, are queued in remoteFiles with their VRL and the connection
						// settings copied from the item.
						if (new VRL(item.getProperty("url")).getProtocol().toUpperCase().equals("FILE"))
							files[x] = new File_B(new VRL(item.getProperty("url")).getPath());
						else if (!item.getProperty("url").toUpperCase().startsWith("TEXT:") && !item.getProperty("url").toUpperCase().startsWith("SQL:")) {
							Properties p = new Properties();
							p.put("vrl", new VRL(item.getProperty("url")));
							Properties settings = GenericClient.copyConnectionItems(item);
							p.put("prefs", settings);
							remoteFiles.add(p);
						} else {
							msg("Skip item. Unprocessable protocol. Exclude items with protocol: " + item.getProperty("url") + " via Exclude Task or filter out them using the current task's source filter!");
						}
	
					}
					// When attachFiles is off, both attachment lists are cleared, so the mail goes
					// out with no attachments even though file paths were resolved above.
					if (!prefs.getProperty("attachFiles", "false").equals("true")) {
						files = null;
						remoteFiles = new Vector();
					}else{
						msg("Processing email attachments for " + files.length + " items.");
					}
					String from = replace_vars(prefs.getProperty("emailFrom", ""), itemsFound, info);
					String reply_to = replace_vars(prefs.getProperty("emailReplyTo", ""), itemsFound, info);
					String to = replace_vars(prefs.getProperty("emailTo", ""), itemsFound, info);
					String cc = replace_vars(prefs.getProperty("emailCc", ""), itemsFound, info);
					String bcc = replace_vars(prefs.getProperty("emailBcc", ""), itemsFound, info);
	
					String subject = replace_vars(prefs.getProperty("emailSubject", ""), itemsFound, info);
					String body = replace_vars(prefs.getProperty("emailBody", ""), itemsFound, info);
					Start.checkStatus(tracker, this);
					msg("to:" + to + " cc:" + cc + " bcc:" + bcc);
					msg("from:" + from);
					msg("reply_to:" + reply_to);
					msg("subject:" + subject);
					msg("body:" + body);
					String emailResult = "";
					Vector fileMimeTypes = new Vector();
					// A mime_types.txt line such as ".pdf application/pdf" becomes
					// "application/pdf pdf": the type first, then the extension without its dot.
					// Lines that don't start with a dot or have no space are skipped. A read
					// failure is logged, and sending goes on with an empty list.
					if (prefs.getProperty("load_mime_types", "false").equals("true")) {
						try {
							BufferedReader mimeIn = new BufferedReader(new FileReader(new File_S(System.getProperty("crushftp.web") + "WebInterface/mime_types.txt")));
							String s = mimeIn.readLine();
							while (s != null) {
								if (s.startsWith(".") && s.contains(" ")) {
									fileMimeTypes.add(s.substring(s.indexOf(" ") + 1, s.length()) + " " + s.substring(1, s.indexOf(" ")));
								}
								s = mimeIn.readLine();
							}
							mimeIn.close();
						} catch (Exception e) {
							msg(e);
						}
					}
					// A retry value of 0 is raised to 1 so at least one send is tried. A
					// non-numeric value throws and fails the task.
					int retries = Integer.parseInt(prefs.getProperty("retry", "1"));
					if (retries == 0)
						retries = 1;
					// The loop stops on a result containing SUCCESS in any letter case. Every
					// other attempt, including one that threw, is followed by a sleep of delay
					// seconds, so retry 3 with delay 1 can wait up to 3 seconds in total.
					for (int x = 0; x < retries; x++) {
						try {
							// The built-in SMTP path is used when there is no task_bridge or when
							// smtp_custom is anything other than "false". Otherwise sendEmail is
							// looked up on the bridge by its exact parameter types, and its result
							// is turned into a string.
							if (task_bridge == null || !prefs.getProperty("smtp_custom", "false").equals("false")) {
								emailResult = Common.send_mail("127.0.0.1", to, cc, bcc, from, reply_to, subject, body, prefs.getProperty("smtp_server", ""), prefs.getProperty("smtp_user", ""), prefs.getProperty("smtp_pass", ""), prefs.getProperty("smtp_ssl", "false").equals("true"), prefs.getProperty("smtp_html", "false").equals("true"), files, fileMimeTypes, remoteFiles);
							} else {
								Method m = task_bridge.getClass().getDeclaredMethod("sendEmail", new Class[] {String.class, String.class, String.class, String.class, String.class, String.class, String.class,File_B[].class, Vector.class, Vector.class});
								emailResult = "" + m.invoke(task_bridge, new Object[] {to, cc, bcc, from, reply_to, subject, body, files, fileMimeTypes, remoteFiles});
							}
							if (emailResult.toUpperCase().indexOf("SUCCESS") >= 0) {
								break;
							}
						} catch (Exception e) {
							msg(e);
							msg("Retry: " + (x + 1));
						}
						Thread.sleep(Integer.parseInt(prefs.getProperty("delay", "1")) * 1000);
					}
					msg("email results:" + emailResult);
					// The failure details are passed to the bridge's runPluginMessageAlert as an
					// invalid_email message before the exception is thrown. An error raised by the
					// alert itself is only logged.
					if (emailResult.toUpperCase().indexOf("SUCCESS") < 0) {
						Properties m = new Properties();
						m.put("result", emailResult);
						m.put("body", body);
						m.put("subject", subject);
						m.put("to", to);
						m.put("from", from);
						m.put("reply_to", reply_to == null ? "" : reply_to);
						m.put("cc", cc);
						m.put("bcc", bcc);
						try {
							if (task_bridge != null) {
								Method method = task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", new Class[] {String.class, Properties.class});
								method.invoke(task_bridge, new Object[] {"invalid_email", m});
							}
						} catch (Exception e) {
							msg(e);
						}
						throw new Exception(emailResult);
					}
					// Without loop_items the while loop ends after one email. With it, loop_delay
					// seconds pass between emails.
					log(true, "true", itemsFound);
					if(!prefs.getProperty("loop_items", "false").equalsIgnoreCase("true"))
						break;
					Thread.sleep(Integer.parseInt(prefs.getProperty("loop_delay", "0"))* 1000);
				}
			}
			// On success the whole input list is passed on, including any placeholder, which is
			// removed below.
			newItems = items;
		} catch (Exception e) {
			// Any failure, including a thrown send result, is recorded as error, and the item
			// handled last is kept in newItems.
			drainLog(true);
			error = e;
			msg(Thread.currentThread().getName() + ":" + e);
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
		// This runs after both the success and the failure paths, so the placeholder is never
		// passed on.
		if(fake_item!=null)
			newItems.remove(fake_item);
	}
}
