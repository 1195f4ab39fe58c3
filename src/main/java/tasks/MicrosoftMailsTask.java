/*
 * Downloads messages from a Microsoft Graph mailbox folder and writes their attachments, and
 * optionally their bodies, as files to a configured destination; each written file becomes a new
 * item. run expands user, folder, search, filter and maximum count from prefs against the first
 * item. It then fetches message Properties through a MicrosoftGraphMails subclass that sends its
 * log lines to this task, and streams each selected piece of content through store_attachment. A
 * message that produced at least one file can then be marked read, copied to another folder and
 * deleted, in that order. A "[TM]" prefix on search or filter only logs message fields instead.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;
import com.crushftp.job.utils.MicrosoftGraphMails;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class MicrosoftMailsTask extends Task{

	public MicrosoftMailsTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the whole job on the calling thread and always returns null.
	 */
	public Task go() {
		run();
		return null;
	}

	@Override
	public void run() {
		try {
				// With no input item a placeholder is added, so the many items.get(0) lookups used
				// as a variable source for replace_vars_line have an element to read.
				if (items.size() == 0){
					Properties fake_item = new Properties();
					fake_item.put("url", "virtual://nothing");
					fake_item.put("name", "fake empty name");
					fake_item.put("the_file_name", "fake empty name");
					fake_item.put("the_file_path", "/nothing/");
					items.addElement(fake_item);
				}
			
				// The client is built first, because its OAuth profile name may itself need
				// variable expansion from the first item.
				MicrosoftGraphMails ms_graph_mails = getMicrosoftGraphMails();
				msg("Starting Microsoft mailbox processing...");
				
				String ms_user_id = replace_vars_line(prefs.getProperty("ms_mails_user", "").trim(), (Properties)items.get(0), info);
				ms_user_id = Common.replace_str(ms_user_id, "@", "%40");
				ms_user_id = Common.replace_str(ms_user_id, "#", "%23");
				ms_user_id = Common.replace_str(ms_user_id, "&", "%26");
				ms_user_id = Common.replace_str(ms_user_id, "!", "%21");
				msg("Microsoft mailbox account user: " + ms_user_id);
							
				// When enabled, the unencoded user string is resolved by the Graph helper, and the
				// result replaces the encoded value for every later call.
				if (prefs.getProperty("ms_mails_get_user_id", "").equals("true")){
					String ms_mails_user = replace_vars_line(prefs.getProperty("ms_mails_user", "").trim(), (Properties)items.get(0), info);
					ms_user_id = ms_graph_mails.get_user_id(ms_mails_user);				
				}			
				
				// The returned folder value is concatenated between the user id and "messages/" in
				// the download URL further down.
				String ms_mails_folder = ms_graph_mails.get_mails_folder(ms_user_id, replace_vars_line(prefs.getProperty("ms_mails_folder_name", "").trim(), (Properties)items.get(0), info));
				msg("Mailbox folder: " + replace_vars_line(prefs.getProperty("ms_mails_folder_name", "").trim(), (Properties)items.get(0), info));
				String ms_mails_search = replace_vars_line(prefs.getProperty("ms_mails_search", "").trim(), (Properties)items.get(0), info);
				
				boolean test_mode = false;
				// The prefix is matched case-insensitively and stripped, so "[tm]isRead eq false"
				// sends "isRead eq false"; a prefix on either search or filter turns on test mode.
				if (ms_mails_search.toUpperCase().startsWith("[TM]")){
					test_mode = true;
					ms_mails_search = ms_mails_search.substring("[TM]".length());
				}
				
				String ms_mails_filter = replace_vars_line(prefs.getProperty("ms_mails_filter", "").trim(), (Properties)items.get(0), info);
				if (ms_mails_filter.toUpperCase().startsWith("[TM]")){
					test_mode = true;
					ms_mails_filter = ms_mails_filter.substring("[TM]".length());
				}
				
				String ms_mails_max_messages = replace_vars_line(prefs.getProperty("ms_mails_max_messages", "").trim(), (Properties)items.get(0), info);
				
				msg("Max message number: " + ms_mails_max_messages);
				
				// parseInt throws on an empty or non-numeric setting, and the outer catch turns
				// that into a task error before anything is fetched.
				int max_message = Integer.parseInt(ms_mails_max_messages);
				Vector messages = ms_graph_mails.get_messages(ms_user_id, ms_mails_folder, ms_mails_search, ms_mails_filter, max_message);
		
				if (test_mode){
					// Test mode! Log info
					msg("[Test Mode]: Test search and filter query:");
					msg("[Emails: Size: " + messages.size() + "]");
					// Only the first ten messages are logged, and only the listed fields that are
					// present with a non-empty value.
					for (int x = 0; x < messages.size() && x < 10; x++) {								
						msg("[Email index:" + x + "]");
						Properties p = (Properties)messages.get(x);
						String fields = "mail_sentDateTime,mail_receivedDateTime,mail_from,mail_sender,mail_to,mail_bcc,mail_cc,mail_reply_to,mail_subject,mail_hasAttachments,mail_isRead,isDraft,mail_importance,mail_attachments_count";
						String[] keys = fields.split(",");
						for (int xx = 0; xx < keys.length; xx++){
							String key = keys[xx];
							if (p.containsKey(key) && !p.getProperty(key, "").equals("")){
								msg("[" + key + " = " + p.getProperty(key, "") + "]");
							}
						}
					}
					// Nothing is downloaded in test mode; one placeholder item is emitted so later
					// steps still receive input.
					messages = new Vector();
					//Add fake item for finish processing
					Properties fake_item = new Properties();
					fake_item.put("url", "virtual://");
					fake_item.put("name", "fake empty name");
					fake_item.put("the_file_name", "fake empty name");
					fake_item.put("the_file_path", "/nothing/");
					newItems.addElement(fake_item);
					
				}else{
					msg("Connected.");
					msg("Number of messages: " + messages.size());
					
					for (int x = 0; x < messages.size(); x++) {								
						Start.checkStatus(tracker, this);
						Properties message = (Properties)messages.get(x);
						// Zero-based position in this batch; store_attachment copies it onto every
						// item the message produces.
						message.put("mail_index", x + "");
						
						// With log_first_skipped "true", per-message log lines appear only for
						// indices 0 to 9; otherwise every message is logged. The same test recurs
						// below.
						if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
							msg("Messaage id : " + message.getProperty("mail_id", ""));
						}											
						boolean found = false;
						
						// Expanded with the message's own properties, so the copy target can
						// differ per message.
						String ms_mails_copy_folder_name = replace_vars_line2(prefs.getProperty("ms_mails_copy_folder_name", "").trim(), message, (Properties)items.get(0), info);
						
						if (prefs.getProperty("ms_mails_save_attachments", "false").equals("true")){
							//Handle attachment file
							Vector attachments = new Vector();									
							
							// Attachments embedded in the message are reused; only otherwise is a
							// separate Graph call made for this message.
							if (message.containsKey("attachments") && message.get("attachments") != null){
								//Attachments already included with the message
								attachments.addAll((Vector)message.get("attachments"));
							}else{
								attachments = ms_graph_mails.get_attachments(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
							}
							
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
								msg("Attachments : " + attachments.size());
							}					
							for (int xx = 0; xx < attachments.size(); xx++) {
								Start.checkStatus(tracker, this);
								Properties attachment = (Properties)attachments.get(xx);
								attachment.put("mail_type", attachment.getProperty("name", "")); //Prepare for file filter....
																
								// Message keys go in first and attachment keys second, so on a
								// shared key the attachment's value wins; this set drives variable
								// expansion and is merged into the stored item.
								Properties ms_info = new Properties();
								ms_info.putAll(message);//mail_id
								ms_info.putAll(attachment);//id
								
								// An attachment is stored only if its name matches the expanded
								// file filter and its reported size is at least the minimum; with
								// a minimum of 1024 a 900-byte attachment is skipped. parseLong
								// throws on a missing or non-numeric size, failing the task.
								if (Common.do_search(replace_vars_line2(prefs.getProperty("ms_mails_file_filter"), ms_info, (Properties)items.get(0), info), attachment.getProperty("name", ""), false, -1) && 
										Long.parseLong(replace_vars_line2(prefs.getProperty("ms_mails_file_min_bytes"), ms_info, (Properties)items.get(0), info)) <= Long.parseLong(attachment.getProperty("size", ""))){
									Properties item = null;
									String error_message = "";
									// Up to five attempts: a non-2xx status or an exception
									// records the error and moves on, and the loop stops once
									// store_attachment returns an item.
									for (int xxx = 0; xxx < 5; xxx++) {
										try{
											if (xxx > 0){
												if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
													msg("Retry on save attachment : " + xxx + " attachment id : " + attachment.getProperty("id", ""));
												}											
											}											
											
											// Raw attachment bytes come from the $value endpoint;
											// the bearer token is requested again on every
											// attempt.
											URLConnection urlc = URLConnection.openConnection(new VRL("https://graph.microsoft.com/v1.0/users/" + ms_user_id + ms_mails_folder + "messages/" + message.getProperty("mail_id", "") + "/attachments/" + attachment.getProperty("id", "") + "/$value"), new Properties());
											urlc.setRequestMethod("GET");
											urlc.setRequestProperty("Authorization", "Bearer " + ms_graph_mails.getBearer());
											urlc.setRequestProperty("Accept", "*/*");		
											
											int code = urlc.getResponseCode();
											
											if (code < 200 || code > 299){
												String result = com.crushftp.client.Common.consumeResponse(urlc.getInputStream());
												error_message = result;
												msg(result);
												continue;
											}								
											
											// store_attachment closes this stream in its finally
											// block.
											item  = store_attachment(urlc.getInputStream(), ms_info, x);
										}catch(Exception e){
											msg(e);
											error_message = "Error : " + e;
											continue;
										}
										
										if (item != null){
											error_message = "";
											break;
										}
								
									}	
									// After five failed attempts the last error is thrown, which
									// stops processing of every remaining message, not just this
									// attachment.
									if (item != null){
										newItems.addElement(item);
										addStat(item, true);
										found = true;
									}else{
										throw new Exception(error_message);
									}
								}
								
							}							
						}
						
						if (prefs.getProperty("ms_mails_body_as_file", "false").equals("true")){
							//Add item for save my email body to file
							if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
								msg("Store the email body as a file.");
							}							
							// A missing type defaults to "txt" and "text" maps to "txt", while
							// others such as "html" stay as they are, giving mail_type "body.txt"
							// or "body.html".
							String body_type = message.getProperty("mail_body_type", "txt").trim();
							if (body_type.equals("text")){
								body_type = "txt";
							}
							message.put("mail_type", "body." + body_type);	
							
							Properties item = null;
							String error_message = "";
							for (int xx = 0; xx < 5; xx++) {
								try{
									if (xx > 0){
										msg("Retry on save body of email as file : " + xx);
									}
									// each attempt reads the body from a fresh stream
									item = store_attachment(new ByteArrayInputStream(message.getProperty("mail_body_content", "").getBytes("UTF8")), message, x);
								}catch(Exception ee){
									error_message = "Error : " + ee;
									msg(ee);
									continue;
								}
							
								if (item != null){
									error_message = "";
									break;
								}
							}															
							
							if (item != null){
								newItems.addElement(item);
								addStat(item, true);
								if (prefs.getProperty("ms_mails_mark_as_read", "false").equals("true") && message.getProperty("isRead", "true").toLowerCase().equals("false")){
									//Only mark as read email messages when user choose to.
									ms_graph_mails.mark_message_as_read(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
								}
								
								found = true;
							}else{
								throw new Exception(error_message);
							}
						}
						
						// Post-processing applies only to messages that yielded at least one
						// stored file; a message whose attachments were all filtered out, with
						// body saving off, is left untouched.
						if (found){
							// isRead defaults to "true" when absent, so such a message is not
							// marked read here.
							if (prefs.getProperty("ms_mails_mark_as_read", "false").equals("true") && message.getProperty("isRead", "true").toLowerCase().equals("false")){
								if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
									msg("Attempting to mark message as read. Message id : " + message.getProperty("mail_id", ""));
								}
								
								//Only mark as read email messages when user choose to.
								ms_graph_mails.mark_message_as_read(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
								
								if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
									msg("Marked as read. Message id : " + message.getProperty("mail_id", ""));
								}								
							}
							
							if (!ms_mails_copy_folder_name.equals("")){
								// The trailing "/" is removed from the looked-up folder path, and
								// Common.last of the result is passed as the destination folder
								// id.
								String result = ms_graph_mails.get_mails_folder(ms_user_id, ms_mails_copy_folder_name);//get folder id
								
								if (result.endsWith("/")){
									result = result.substring(0, result.length()-1);
								}
								String dest_folder_id = Common.last(result);	
								
								if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
									msg("Attempting to copy the message to the mailbox folder: " + ms_mails_copy_folder_name + " Message id : " + message.getProperty("mail_id", ""));
								}						
								
								ms_graph_mails.copy_message(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""), dest_folder_id);
								
								if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
									msg("Copied to folder: " + prefs.getProperty("ms_mails_copy_folder_name", "").trim());
								}								
							}								
							
							// Deletion comes after mark-as-read and copy, so those act on the
							// message before it is removed.
							if (prefs.getProperty("ms_mails_delete_after_process", "false").equals("true")){
								if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
									msg("Attempting to delete message. Message id : " + message.getProperty("mail_id", ""));
								}							
								ms_graph_mails.delete_message(ms_user_id, ms_mails_folder, message.getProperty("mail_id", ""));
								
								if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && x < 10)){
									msg("Deleted. Message id : " + message.getProperty("mail_id", ""));
								}
							}
						}						
					}	
				}
		} catch (Exception e) {
			// The exception is kept in error and logged; lastItem is added to newItems if it is
			// absent, so later steps still get it.
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if( lastItem != null && newItems.indexOf(lastItem) < 0 )
				newItems.addElement(lastItem);
		}
	}

	/**
	 * Streams in to the destination built from ms_mails_download_url and
	 * ms_mails_filename_pattern, and returns an item describing the written file; in is closed
	 * whether the upload succeeds or fails.
	 */
	private Properties store_attachment(InputStream in, Properties ms_info, int message_number) throws Exception{
		Properties item = new Properties();
		item.put("the_file_path2", "");
		String url = replace_vars_path2(prefs.getProperty("ms_mails_download_url", ""), ms_info, (Properties)items.get(0), info);
		// The trailing slash lets the file name be appended directly.
		if( !url.endsWith("/") )
			url += "/";
		VRL vrl = new VRL(url);
		item.put("url", vrl.toString());
		if (item.getProperty("url").indexOf(":") < 3){
			if (item.getProperty("url").startsWith("/")){
				item.put("url", "file:/" + item.getProperty("url"));
			}else{
				item.put("url", "file://" + item.getProperty("url"));
			}		
		}
		item.put("modified", "" + d.getTime());
		
		String file_name = replace_vars_path2(prefs.getProperty("ms_mails_filename_pattern", "").trim(), ms_info, (Properties)items.get(0), info).trim();
		// Decoding repeats until the name no longer changes, up to eight rounds, so "a%252Fb"
		// becomes "a%2Fb", then "a/b", which the next line turns into "a_b".
		for(int x=0; x<8; x++){
			// protect file names from using url encoding to avoid path restrictions
			String decoded = com.crushftp.client.Common.url_decode(file_name);
			if(decoded.equals(file_name))
				break;
			file_name = decoded;
		}
		// '%' is replaced too, so no percent sequence is left in the name.
		file_name = file_name.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('\"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_').replace('%', '_');
		// Empty, "." or ".." names fall back to "attachment_<message number>_<current millis>".
		if (file_name.trim().equals("") || file_name.trim().equals(".") || file_name.trim().equals("..")){
			file_name = "attachment_" + message_number + "_" + System.currentTimeMillis();
		}
		item.put("the_file_name", file_name);
		item.put("name", file_name);
		item.put("url", item.getProperty("url") + file_name);
		if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10)){
			msg("VRL results in:"+vrl.safe());
		}
				
		// Merged after the name fields, so any such keys in ms_info, such as an attachment's name,
		// replace the values set above; keys put afterwards override ms_info in turn.
		item.putAll(ms_info);
		
		item.put("the_file_path", vrl.getPath() + file_name);
		item.put("type", "FILE");
		item.put("path", "/"+file_name);
		
		item.put("mail_index", ms_info.getProperty("mail_index", "0"));
		item.put("modified", ms_info.getProperty("lastModifiedDateTime_millis", "0"));
		
		OutputStream out = null;
		String bodyText = "";
		long totalBytes = 0;
		
		if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10)){
			msg("Connecting to:"+vrl.safe());
		}
		// Each stored file gets its own client session: login, makedirs, upload and logout all
		// happen within this call.
		GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
		try{
			setClientConfig(prefs, c, vrl);
			c.setConfig("simple", prefs.getProperty("simple", "false"));
			c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
			if( vrl.getConfig().size() > 0 )
				setClientConfig(vrl.getConfig(), c, vrl);
			// S3 clients log in with the parent of the destination path, others with a fixed label
			// string.
			if( c instanceof S3CrushClient ){
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			}else{
				c.login(vrl.getUsername(), vrl.getPassword(), "PopImapTask");
			}
			if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10)){
				msg("Making folders for:"+new VRL(Common.all_but_last(vrl.toString())).safe());
			}
			c.makedirs(vrl.getPath());
			
			if (!prefs.getProperty("log_first_skipped", "false").equals("true") || (prefs.getProperty("log_first_skipped", "false").equals("true") && message_number < 10)){
				msg("Writing file:  "+file_name+" to:"+vrl.safe() + " Mail id : " + ms_info.getProperty("mail_id", ""));
			}
			
			// Bytes are copied in 32 KB chunks until read returns -1, and totalBytes counts what
			// was written.
			out = c.upload(vrl.getPath() + file_name, 0, true, true);
			int bytesRead = 0;
			byte[] b = new byte[32768];
			while (bytesRead >= 0) {
				Start.checkStatus(tracker, this);
				bytesRead = in.read(b);
				if (bytesRead > 0){
					out.write(b, 0, bytesRead);
					totalBytes += bytesRead;
				}
			}			
		}catch(Exception e){
			msg(e);
			// If the upload stream was opened, an abort command is sent before rethrowing; finally
			// still closes both streams and logs out.
			if( out != null && c != null )
				c.doCommand("abort");
			throw e;
		}finally{
			if( in != null ){
				in.close();
			}
			if( out != null ){
				out.close();
			}
			if( c != null )
				c.logout();
		}
		// Size is the byte count actually written, not the size Graph reported.
		item.put("size", totalBytes+"");
		item.put("the_file_size", totalBytes+"");
		// Destination settings carried in the VRL are copied onto the item for later steps.
		if( vrl.getConfig().size() > 0 )
			item.putAll(vrl.getConfig());
		return item;
	}
	
	/**
	 * If the OAuth profile name expands to a different value, a copy of prefs holding the expanded
	 * name is used, leaving the shared prefs unchanged.
	 */
	private MicrosoftGraphMails getMicrosoftGraphMails() {
		Properties graph_prefs = prefs;
		if (items.size() > 0) {
			String ms_oauth_profile = replace_vars_line(prefs.getProperty("ms_oauth_profile", ""),(Properties) items.get(0), info).trim();
			if (!ms_oauth_profile.equals(prefs.getProperty("ms_oauth_profile", ""))) {
				graph_prefs = new Properties();
				graph_prefs.putAll(prefs);
				graph_prefs.put("ms_oauth_profile", ms_oauth_profile);
			}
		}
		// Local subclass that forwards the helper's log calls to this task's msg methods.
		class MicrosoftGraphMailsWrapper extends MicrosoftGraphMails {
			Task t;
			public MicrosoftGraphMailsWrapper(Properties prefs, Task t) {
				super(prefs);
				this.t = t;
			}

			@Override
			public void msg(Exception e) {
				t.msg(e);
			}

			@Override
			public void msg(String s) {
				t.msg(s);
			}
		}
		return new MicrosoftGraphMailsWrapper(graph_prefs, this);
	}
}
