/*
 * Polls a mail folder through MailProtocolHelper and hands each message, one at a time, to
 * processMessage, which does the per-message work and reports a status back. The loop counts
 * skipped and processed messages from that status, and remembers the last non-expunged message so
 * a failure can mark it unread again. A destination client returned by one processMessage call is
 * fed into the next call, and it is logged out once at the end. The finally block always closes
 * the folders and store and restores d to the value it had on entry.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.job.utils.MailProtocolHelper;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Store;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class PopImapTask extends Task {

	public PopImapTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	
	public void run() {
		try {
			
			
			// An enterprise_level below 1, which includes a missing property read as 0, aborts
			// before any connection is made; the outer catch then records it as the task error.
			if (Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0)
				throw new Exception("This feature is only for Enterprise licenses.");
			int skipped = 0;
			int processed = 0;
			{
				// Incoming items pass through unchanged; processMessage receives this same
				// newItems vector in its request, so whatever it adds ends up in the task output.
				newItems.addAll(items);

				Start.checkStatus(tracker, this);
				
				Folder srcMailFolder = null;
				Folder dstMailFolder = null;
				Store mailStore = null;
				// d may be replaced with a date returned for each message and is put back to this
				// saved value in the finally block.
				Date originalDate = d;
				Message lastMessage = null;
				// These point at the last message whose status was not "expunged", so the failure
				// path knows which message to clear the SEEN flag on.
				int last_x = -1;
				GenericClient c_dest = null;
				try {
				
					{
						Vector log_msgs = new Vector();
						try {
							// connectMailStore hands back the opened source folder and the store
							// in a Properties bag, and remove takes each one out by key.
							Properties connect_results = MailProtocolHelper.connectMailStore(prefs);
							srcMailFolder = (Folder) connect_results.remove("srcMailFolder");
							mailStore = (Store) connect_results.remove("mailStore");
						} finally {
							while( log_msgs.size()>0 ) {
								Object o = log_msgs.remove(0);
								if( o instanceof String ) {
									msg((String)o);
								} else if( o instanceof Exception ) {
									msg((Exception)o);
								}
							}
						}
					}

					// The copy folder is only looked up, and later opened read-write, when
					// mail_copy_folder is non-empty; otherwise it stays null and is left out of
					// the request.
					if (!prefs.getProperty("mail_copy_folder", "").equals("")) {
						dstMailFolder = mailStore.getFolder(prefs.getProperty("mail_copy_folder", ""));
					}
					
		
					if( dstMailFolder != null )
						dstMailFolder.open(Folder.READ_WRITE);
		
					// mail_unread is expanded with replace_vars_line against the job info before
					// it is compared to "true", so the setting can be a variable.
					Message messages[] = MailProtocolHelper.getMessages(srcMailFolder, prefs, replace_vars_line(prefs.getProperty("mail_unread"), new Properties(), info).equalsIgnoreCase("true"));
					msg("Found " + messages.length + " messages.");
		
						
					// With process_first set to "true", the loop ends once processed reaches 1;
					// for example, if messages 0 and 1 are skipped and message 2 is processed,
					// message 3 is never read. Without that setting, every message is visited.
					for (int x = 0; x < messages.length && (processed <= 0 || !prefs.getProperty("process_first", "false").equals("true")); x++) {
						Start.checkStatus(tracker, this);
						
						Message message = messages[x];
						Properties req = new Properties();
						req.put("message", message);
						req.setProperty("index", String.valueOf(x));
						req.put("prefs", prefs);
						req.put("newItems", newItems);
						req.put("task_tools", getTaskTools());
						if( srcMailFolder != null )
							req.put("srcMailFolder", srcMailFolder);
						if( dstMailFolder != null )
							req.put("dstMailFolder", dstMailFolder);
						if( c_dest != null )
							req.put("c_dest", c_dest);
						if( clientLogIn != null )
							req.put("clientLogIn", clientLogIn);
						
						// c_dest is passed in when set and taken back from res, so a destination
						// client opened for one message is reused for the later ones.
						Properties res = MailProtocolHelper.processMessage(req);

						if( res.containsKey("c_dest") )
							c_dest = (GenericClient) res.get("c_dest");
						
						// A result with no status counts as an error, which still updates the
						// last-message tracking.
						String status = res.getProperty("status","error");
						

						if( status.equals("expunged") ) {
							// expunged messages are not tracked as the last message
						} else {
							lastMessage = message;
							last_x = x;
							
							if( res.containsKey("date") ) {
								d = (Date) res.get("date");
							}
							
							if( status.equals("skipped") ) {
								skipped++;
								// With log_first_skipped set to "true", only the first ten skips
								// are logged, so the eleventh is silent; otherwise every skip is
								// logged.
								if (!prefs.getProperty("log_first_skipped", "false").equals("true") || skipped <= 10)
									msg("Skipping message " + x + " since " + res.getProperty("skip_reason") + ":" + prefs.getProperty("mail_host") + ":" + prefs.getProperty("mail_port") + ":"
											+ prefs.getProperty("mail_inbox", "Inbox") + ":" + res.getProperty("from") + ":" + res.getProperty("subject"));
								continue;
							} else if( status.equals("error") ) {
								continue;
							} else if( status.equals("processed") ) {
								processed++;
								continue;
							}
						}
					}
					msg("Finished processing " + processed + " messages.");
				} catch(Exception e) {
					msg(e);
					// On failure, when mail_read is "true", the last tracked message has its SEEN
					// flag cleared, and then the exception is rethrown to the outer catch.
					if (replace_vars_line(prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true")) {
						msg("Marking message " + last_x + " as unread due to failure with extraction.");
						if( lastMessage != null )
							lastMessage.setFlag(Flags.Flag.SEEN, false);
					}
	
					throw e;
				} finally {
					// Logout errors are swallowed so that closing the folders and the store still
					// happens.
					try {
						if( c_dest != null )
							c_dest.logout();
					} catch (Exception e2) {
					}
					try {
						if( srcMailFolder != null )
							srcMailFolder.close(true);
						if( dstMailFolder != null )
							dstMailFolder.close(true);
					} finally {
						if( mailStore != null )
							mailStore.close();
						d = originalDate;
					}
				}
			}

		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			drainLog(true);
			// The last item handled is appended only if it is not already in the output, which
			// avoids a duplicate.
			if (lastItem != null && newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}
}
