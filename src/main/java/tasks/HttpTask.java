/*
 * Sends one HTTP request for each matching job item, built from the task settings with item
 * variables filled in, and stores the response code, message, body and Set-Cookie on the item for
 * later tasks. run takes each item through rate limiting, a credential header (Basic, OAuth bearer
 * or AWS Signature V4), custom headers, an optional file or multipart upload, response handling
 * and a retry loop. Each attempt's settings are captured in a Properties map. For tasks whose name
 * ends in "_QUEUE", the maps of failed attempts go into a static queue that processFailedQueue
 * replays at the start of the next run. Static maps share rate-limit timestamps, failed queues and
 * cached instance-role credentials across task instances.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Base64;
import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.OAuthClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;
import com.crushftp.job.utils.AWSSignature;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class HttpTask extends Task{
	/**
	 * Maps each task name to a list of request timestamps, as millisecond strings, shared by all
	 * instances with that name; run and processFailedQueue prune and count the list to throttle
	 * requests.
	 */
	public static Properties queue_history =  new Properties();
	/**
	 * Maps scheduleName plus "_" plus the task name to a Vector of the urlc_info maps saved by
	 * failed attempts; processFailedQueue drains it.
	 */
	public static Properties queue_failed =  new Properties();
	/**
	 * Time of this instance's last updateQueueSize report, so it sends at most one report every 10
	 * seconds.
	 */
	long last_queue_update = System.currentTimeMillis();
	public static final String IAM_LOOKUP = "iam_lookup";
	public HttpTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
		
	}
	
	/**
	 * Processing stops at the first item whose attempts all fail, because that error is rethrown
	 * into the outer catch; earlier items stay processed and the failing item is still passed on
	 * in newItems.
	 */
	public void run() {
		Properties fake_item = null;
		try{
			if(items.size()==0){
				String destPath = replace_vars_path(prefs.getProperty("destPath", ""), info, info);
				fake_item = new Properties();
				fake_item.put("url", destPath.equals("") ? "virtual://" : destPath);
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", destPath.equals("") ? "/nothing/" : destPath);
				items.addElement(fake_item);
			}
			// Every input item is passed on, whether or not it matches the filter or succeeds.
			newItems.addAll(items);
			Vector http_list = (Vector)queue_history.get(prefs.getProperty("name",""));
			if(http_list==null){
				http_list = new Vector();
				queue_history.put(prefs.getProperty("name",""), http_list);
			}
			// Replay of earlier failures runs before any new item, and its errors are only logged
			// so they never block this run.
			try{
				processFailedQueue(http_list);
			}catch(Exception e1){
				msg(e1);
			}
			msg("HttpTask item count:"+items.size());
			for(int x = 0; x < items.size(); x++){
				boolean success = false;
				Exception lastError = null;
				Start.checkStatus(tracker, this);
				// In "recent" mode only the last item is handled: the index jumps to the end, and
				// the loop breaks after that item.
				if(prefs.getProperty("recent", "").equals("true")){
					x = items.size() - 1;
				}
				
				Properties item = (Properties)items.elementAt(x);
					lastItem = item;
					// Only items whose decoded URL matches the sourceFilter pattern, with
					// variables replaced, are sent; the others are skipped without a log line.
					if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url")), false, 0)){
						Start.checkStatus(tracker, this);
						URLConnection urlc = null;
						try{
							// Throttling adds the new timestamp and drops entries older than
							// maxFilesSeconds (default 10); if more than maxFiles remain, the
							// thread sleeps delay milliseconds once. With maxFiles 5, the sixth
							// request inside 10 seconds waits. maxFiles and delay have no default,
							// so both must be set. The lock is held during the sleep, so other
							// tasks with the same name wait too.
							synchronized (http_list) {
								http_list.addElement(System.currentTimeMillis()+"");
								for(int xx=http_list.size()-1;xx>=0;xx--){
									if(Long.parseLong(""+http_list.elementAt(xx))<System.currentTimeMillis()-(1000*Integer.parseInt(prefs.getProperty("maxFilesSeconds", "10")))){
										http_list.removeElementAt(xx);
									}
								}
								if(http_list.size()>Integer.parseInt(prefs.getProperty("maxFiles"))){
									Thread.sleep(Integer.parseInt(prefs.getProperty("delay")));
								}
							}
							Vector v_items = new Vector();
							v_items.add(item);
							// destUrl and post are expanded against this single item, so each
							// request carries its own item's values.
							String destUrl = replace_vars(prefs.getProperty("destUrl"), v_items, info);
							String post = replace_vars(prefs.getProperty("post", ""), v_items, info);
							msg("url before:"+new VRL(prefs.getProperty("destUrl")).safe());
							msg("post before:"+prefs.getProperty("post"));						
							msg("url after:"+new VRL(destUrl).safe());
							msg("post after:"+post);
							info.put("http_last_post", ""+post);
							// retries counts extra attempts, so the loop makes retries+1 attempts;
							// a value of 2 gives up to 3 requests.
							int retries = Integer.parseInt(replace_vars_line(prefs.getProperty("retries", "0"), item, info).trim());
							retry:
							for(int xx=0;xx<retries+1;xx++){
								// urlc_info records this attempt's settings in a form that
								// processFailedQueue can replay without the item.
								Properties urlc_info = new Properties();
								Start.checkStatus(tracker, this);
								try{
									
									msg("Connecting to destUrl:"+new VRL(destUrl).safe());
									urlc_info.put("destUrl", destUrl);
									urlc = URLConnection.openConnection(new VRL(destUrl), prefs);
									// Pooling is off, so each attempt opens its own connection.
									urlc.setAllowPool(false);
									String http_timeout = replace_vars_line(prefs.getProperty("http_timeout", "30"), item, info).trim();
									urlc_info.put("setReadTimeout", http_timeout);
									urlc.setReadTimeout(Integer.parseInt(http_timeout)*1000);
									urlc_info.put("setDoOutput", "true");
									urlc.setDoOutput(true);
									urlc_info.put("setDoInput", "true");
									urlc.setDoInput(true);
									
									// Credential headers: explicit http_auth_type, else the legacy behavior
									// (a configured OAuth profile wins over Basic). Saved in urlc_info for the
									// failed-queue replay.
									String http_auth_type = AWSSignature.enabled() ? resolveAuthType() : "";
									urlc_info.put("http_auth_type", http_auth_type);
									// An empty type is the legacy mode, also used whenever
									// AWSSignature is not enabled: an OAuth profile is tried
									// first, and Basic is used only when applyOAuthHeader returns
									// false. With "oauth" Basic is never used; with "none" neither
									// branch runs and no credential header is set here.
									if(http_auth_type.equals("") || http_auth_type.equals("oauth")){
										// http_oauth_profile: Authorization: Bearer via the OAuth connection profile
										String http_oauth_profile = replace_vars_line(prefs.getProperty("http_oauth_profile", ""), item, info).trim();
										urlc_info.put("http_oauth_profile", http_oauth_profile);
										if(!applyOAuthHeader(http_oauth_profile, urlc, urlc_info) && !http_auth_type.equals("oauth")){
											// no OAuth profile in the legacy mode: fall back to Basic
											applyBasicHeader(item, urlc, urlc_info);
										}
									}else if(http_auth_type.equals("basic")){
										// Basic credentials chosen explicitly
										applyBasicHeader(item, urlc, urlc_info);
									}
									
									// httpMethod has no default; it is upper-cased and trimmed, so
									// " post" becomes "POST".
									urlc_info.put("setRequestMethod", prefs.getProperty("httpMethod").toUpperCase().trim());
									urlc.setRequestMethod(prefs.getProperty("httpMethod").toUpperCase().trim());
									
									// Task headers are applied after the credentials, so a task
									// header named Authorization replaces them.
									configHeaders((Vector)prefs.get("headers"), item, urlc, urlc_info);
									
									// The content type is read after the task headers, so a task
									// Content-Type that contains "multipart" switches this request
									// to a multipart upload.
									boolean multipart = urlc.getContentType().indexOf("multipart")>=0;
									// A post value of exactly "{file}" streams the item's file as
									// the raw body.
									if(prefs.getProperty("post", "").trim().equals("{file}") || multipart){
										msg("Uploading file via HTTP:"+item.getProperty("name", item.getProperty("the_file_name"))+":"+item.getProperty("size", item.getProperty("the_file_size")));
										// configHeaders runs again after this default so that a
										// Content-Type from the task headers wins; passing null
										// leaves the replay map unchanged.
										urlc.setRequestProperty("Content-Type", "application/binary");
										configHeaders((Vector)prefs.get("headers"), item, urlc, null);
										Properties tempPrefs = com.crushftp.client.GenericClient.copyConnectionItems(item);
										String urlStr = item.getProperty("url");
										VRL vrl = new VRL(urlStr);
										// The content length is the item's size, falling back to
										// the_file_size; one of them must hold a number.
										urlc.setLength(Long.parseLong(item.getProperty("size", item.getProperty("the_file_size"))));
										// The source file is read through a client for the item's
										// own URL. S3 clients log in with the parent folder of the
										// path, other clients with an empty start path.
										GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
										InputStream in = null;
										try{
											setClientConfig(prefs, c, vrl);
											c.setupConfig(tempPrefs, item);
											if(c instanceof S3CrushClient)
												c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
											else
												c.login(vrl.getUsername(), vrl.getPassword(), "");
											
											in = c.download(vrl.getPath(), 0, -1, true);
											
											OutputStream os = null;
											// The body boundary starts with six dashes.
											// getMultiPartOutputStream drops two of them for the
											// header parameter, because each boundary line in the
											// body is "--" followed by that parameter.
											String boundary = "------"+Common.makeBoundary(34);
											String alt_filename = "";
											String end_post_item_val = "";
											String alt_content_type = "application/octet-stream";
											String alt_form_filename = "fileupload";
											// The post string is split on "&", and each field at
											// its first "=". The fields alt_filename, file, submit
											// and content-type, in any case, set the file name,
											// the form field name, the trailing submit value and
											// the file part's type. All other fields become form
											// parameters, so "file=doc&a=1" names the field doc
											// and sends a=1.
											if(multipart){
												Vector params = new Vector();
												if(!post.equals("")){
													String posts_str[] = post.split("&");
													for(int loop=0;loop<posts_str.length;loop++){
														if(posts_str[loop].split("=")[0].equalsIgnoreCase("alt_filename"))
															alt_filename = posts_str[loop].substring(posts_str[loop].indexOf("=")+1);
														else if(posts_str[loop].split("=")[0].equalsIgnoreCase("file"))
															alt_form_filename = posts_str[loop].substring(posts_str[loop].indexOf("=")+1);
														else if(posts_str[loop].split("=")[0].equalsIgnoreCase("submit"))
															end_post_item_val = posts_str[loop].substring(posts_str[loop].indexOf("=")+1);
														else if(posts_str[loop].split("=")[0].equalsIgnoreCase("content-type"))
															alt_content_type = posts_str[loop].substring(posts_str[loop].indexOf("=")+1);
														else
															params.addElement(new String[]{posts_str[loop].split("=")[0], posts_str[loop].substring(posts_str[loop].indexOf("=")+1)});
													}
												}
												// The file name is the last segment of destUrl
												// unless alt_filename is given; a URL that ends in
												// "/" and has no name gets a random 11-character
												// name.
												String filename = new VRL(destUrl).getName();
												if(!alt_filename.equals("")){
													filename = alt_filename;
												}else if(filename.equals("") && new VRL(destUrl).toString().endsWith("/")){
													filename = Common.makeBoundary(11);
												}
												// The first pass writes the headers into memory only
												// to measure them. The sum below must equal the
												// bytes actually sent: headers, submit part, file
												// size, and the closing boundary with its leading
												// CRLF. After the file, the closing parts are
												// written in a different order but with the same
												// total length.
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												getMultiPartOutputStream(urlc, boundary, params, filename, alt_content_type, alt_form_filename, baos, 0, false);
												writeEntry("submit", end_post_item_val, baos, boundary, false);
												long total_size = baos.toByteArray().length;
												total_size += Long.parseLong(item.getProperty("size", item.getProperty("the_file_size")));
												total_size += ("\r\n"+boundary+"--\r\n").getBytes("UTF8").length;
												// The body is streamed, so AWS signing receives a
												// null payload and signs it as unsigned.
												if(http_auth_type.equals("aws"))
													applyAWSSignature(item, urlc, urlc_info, null); // streamed multipart: unsigned-payload
												os = getMultiPartOutputStream(urlc, boundary, params, filename, alt_content_type, alt_form_filename, null, total_size, true);
											}else{
												if(http_auth_type.equals("aws"))
													applyAWSSignature(item, urlc, urlc_info, null); // streamed body: unsigned-payload
												os = urlc.getOutputStream();
											}
											
											// Copies in 64 KB chunks until read returns -1; a read
											// of 0 writes nothing, and checkStatus is called
											// between chunks.
											int bytes_read = 0;
											byte b[] = new byte[65535];
											while(bytes_read>=0){
												bytes_read = in.read(b);
												if(bytes_read > 0)
													os.write(b, 0, bytes_read);
												Start.checkStatus(tracker, this);
											}
											msg("Finished writing "+(multipart?"multipart ":"")+"file data...");
											// Closes a multipart body: a CRLF after the file
											// bytes, then the submit part, then the boundary
											// followed by "--" as the end marker.
											if(multipart){
												os.write("\r\n".getBytes("UTF8"));
												writeEntry("submit", end_post_item_val, os, boundary, true);
												os.write((boundary+"--\r\n").getBytes("UTF8"));
												os.flush();
												msg("Wrote final multipart boundary: "+boundary+"--\r\n");
											}
											os.flush();
										}finally{
											// Runs even when the upload fails, so the source
											// stream is closed and the source client logged out.
											if(in!=null)
												in.close();
											c.logout();
										}
										// post is replaced by a short size note, so the final log
										// line does not print the form text.
										post = item.getProperty("size")+" bytes sent.";
									}else{
										// An empty post means the request has no body at all.
										byte[] post_bytes = post.equals("") ? null : post.getBytes("UTF8");
										// No body: drop Content-Type unless the task
										// headers set one themselves
										if(post_bytes == null && !urlc.getRequestProps().containsKey("Content-Type")){
											// Saved so that a queued replay of this bodyless
											// request also removes the header.
											urlc_info.put("remove_content_type", "true");
											urlc.setRequestProperty("Content-Type", null); // remove the default
										}
										// A bodyless AWS request is signed over an empty byte
										// array, the hash input for an empty body.
										if(http_auth_type.equals("aws"))
											applyAWSSignature(item, urlc, urlc_info, post_bytes == null ? new byte[0] : post_bytes);
										// Only a real body is stored in urlc_info as post; for a
										// bodyless request, output is switched off and the saved
										// setDoOutput becomes false.
										if(post_bytes != null){
											urlc_info.put("post", post);
											OutputStream os = urlc.getOutputStream();
											os.write(post_bytes);
											os.close();
										}else{
											urlc_info.put("setDoOutput", "false");
											urlc.setDoOutput(false);
										}
									}
									
									// Get the response
									String totalData = "";
									Properties newItem = null;
									msg("Download file:"+prefs.getProperty("save_result", "false"));
									// With save_result, the response body is streamed straight
									// into the save_result_file location instead of being read, so
									// http_response_log stays empty.
									if(prefs.getProperty("save_result", "false").equals("true")){
										String vrl_str = replace_vars_path(prefs.getProperty("save_result_file"), item, info).trim();
										VRL vrl = new VRL(vrl_str);
										msg("Starting download to file:"+vrl.safe());
										GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
										try{
											setClientConfig(prefs, c, vrl);
											c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
											if(c instanceof S3CrushClient)
												c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
											else
												c.login(vrl.getUsername(), vrl.getPassword(), ""); 
											
											// With save_result_add, the saved file is stat'ed and
											// added to newItems with the_file_name, the_file_path
											// and the_file_size filled in, so later tasks receive
											// it.
											Common.streamCopier(urlc.getInputStream(), c.upload(vrl.getPath(), 0, true, true), false, true, true);
											if(prefs.getProperty("save_result_add", "false").equals("true")){
												newItem = c.stat(vrl.getPath());
												newItem.put("path", vrl.getPath());
												newItem.put("the_file_name", newItem.getProperty("name"));
												newItem.put("the_file_path", newItem.getProperty("path"));
												newItem.put("the_file_size", newItem.getProperty("size"));
												newItems.addElement(newItem);
												addStat(newItem, true);
											}
										}finally{
											c.logout();
										}
										msg("Download complete:"+vrl.safe());
									}else{
										// A bodyless 204 is not read
										if(urlc.getResponseCode()!=204){
											try{
												// The whole response is consumed into a string, then
												// split into lines; each line is logged unless
												// dont_log_http_result is "true", and added to
												// totalData with a CRLF.
												BufferedReader in = new BufferedReader(new StringReader(URLConnection.consumeResponse(urlc.getInputStream())));
												String data = "";
												try{
													while((data = in.readLine()) != null){
														Start.checkStatus(tracker, this);
														if(prefs.getProperty("dont_log_http_result", "false").equals("false"))
															msg(data);
														totalData += data+"\r\n";
													}
												}catch(IOException ioe){
													// a "zero byte" error is ignored;
													// anything else is a real failure
													if((""+ioe).indexOf("zero byte")<0)
														throw ioe;
												}
												in.close();
											}catch(Exception reade){
												// Read errors are logged and rethrown, so the
												// attempt counts as failed.
												msg(reade);
												throw reade;
											}
										}
									}
									
									msg("HTTP Response code:"+urlc.getResponseCode());
									// newItem exists only when save_result_add ran; it gets the
									// same response fields as the item.
									if(newItem!=null){
										newItem.put("http_response_code", ""+urlc.getResponseCode());
										newItem.put("http_response_message", urlc.getResponseMessage());
										newItem.put("http_response_log", totalData.trim());
									}
									// These fields are written on each attempt that gets a
									// response, so after a retry they describe the last response.
									item.put("http_response_code", ""+urlc.getResponseCode());
									item.put("http_response_message", ""+urlc.getResponseMessage());
									item.put("http_response_log", totalData.trim());
									
									// Expose the Set-Cookie response header to later tasks, also for
									// responses without a body.
									String set_cookie = urlc.getHeaderField("Set-Cookie");
									item.put("set-cookie", set_cookie == null ? "" : set_cookie);
									
									// Explicit success-code list, default "200,204".
									if(prefs.getProperty("success_response_codes", "200,204").trim().indexOf(""+urlc.getResponseCode())<0){
										// The code is looked up as text inside the list: with the
										// default "200,204", 200 and 204 pass while 500 raises an
										// exception, which the catch below handles as a failed
										// attempt.
										String s = "HTTP Response Code:"+urlc.getResponseCode()+":"+urlc.getResponseMessage();
										msg(s);
										throw new Exception(s);
									}
									success = true;
								}catch(Exception e2){
									// The error is kept so that, when no attempt succeeds, it is
									// rethrown after the loop.
									lastError = e2;
									info.put("http_last_error", ""+e2);
									if(urlc!=null)
										urlc.disconnect();
									log(false, "Error:"+e2.toString(), item);
									msg(e2);
									// Queueing applies only to tasks whose name ends in "_QUEUE";
									// the failed attempt's saved settings go into that schedule's
									// queue.
									if(prefs.getProperty("name", "").endsWith("_QUEUE")){
										String queue_name = parentObj.getSettings().getProperty("scheduleName", "")+"_"+prefs.getProperty("name", "");
										Vector q = (Vector)queue_failed.get(queue_name);
										if(q==null){
											queue_failed.put(queue_name, new Vector());
											q = (Vector)queue_failed.get(queue_name);
										}
										// updateQueueSize is found by reflection on task_bridge
										// and called at most once every 10 seconds per instance.
										if(System.currentTimeMillis()-last_queue_update > 10000){// 10 seconds
											try{
												last_queue_update = System.currentTimeMillis();
												if(task_bridge!=null)
													task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[]{String.class, String.class}).invoke(task_bridge, queue_name, ""+q.size());
											}catch(Exception ee){
												msg(ee);
											}
										}
										// At 100,000 pending entries the attempt is aborted with
										// an exception instead of growing the queue.
										if(q.size()>=100000)
											 throw new Exception("Max pending queue size of 100,000 limit reqched!  Aborting!!!");
										q.addElement(urlc_info);
										msg("Added HTTP request to retry queue for next job run...:"+queue_name+":"+q.size());
									}
									// After a failed attempt, including the last one, the thread
									// sleeps retry_delay milliseconds (default 10000) before
									// continuing.
									Thread.sleep(Long.parseLong(replace_vars_line(prefs.getProperty("retry_delay", "10000"), item, info).trim()));
									continue retry;
								}
								// Reached only after a successful attempt, which ends the retry
								// loop.
								break retry;
							}
							msg("This url was just called:\r\n"+new VRL(destUrl).safe()+"\r\n\r\n"+post);
							
						}catch (Exception e) {
							// an error before or between the attempts fails the item as well
							lastError = e;
							log(false, e.toString(), null);
							msg(e);
						}finally{
							// Disconnects on both the success and the failure path.
							if(urlc!=null)
								urlc.disconnect();
						}
						// Only a failure with a recorded error stops the run; the error goes to
						// the outer catch.
						if(success==false && lastError!=null){
							throw lastError;
						}
						log(true, "true", item);
						// process_first stops the loop after the first matching item is sent.
						if(prefs.getProperty("process_first", "false").equals("true")){
							break;
						}
					}
					if(prefs.getProperty("recent", "").equals("true")){
						break;
					}
			}
		}catch(Exception e){
			// The error is stored on the task. The last handled item is added to newItems if
			// missing, so it is still passed on.
			this.error = e;
			this.drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if(this.lastItem!=null && this.newItems.indexOf(this.lastItem)<0)
				this.newItems.addElement(this.lastItem);
		}
		// A final queue-size report, under the same 10-second throttle, publishes the count after
		// this run.
		if(prefs.getProperty("name", "").endsWith("_QUEUE")){
			String queue_name = parentObj.getSettings().getProperty("scheduleName", "")+"_"+prefs.getProperty("name", "");
			Vector q = (Vector)queue_failed.get(queue_name);
			if(q!=null && System.currentTimeMillis()-last_queue_update > 10000){// 10 seconds
				try{
					last_queue_update = System.currentTimeMillis();
					if(task_bridge!=null)
						task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[]{String.class, String.class}).invoke(task_bridge, queue_name, ""+q.size());
				}catch(Exception ee){
					msg(ee);
				}
			}
		}
		// The placeholder item is never passed on.
		if(fake_item!=null){
			this.newItems.remove(fake_item);
		}
	}
	
	
	/**
	 * Sets the multipart content type, using the boundary without its first two dashes, plus the
	 * given length and output mode. It then writes each form parameter and the file part's
	 * headers, ending at the blank line where the file bytes begin. With out null it opens and
	 * returns the connection's output stream; otherwise it writes to out, which run uses with
	 * total_size 0 to measure the header size.
	 */
	public OutputStream getMultiPartOutputStream(URLConnection urlc, String boundary, Vector params, String alt_filename, String alt_content_type, String alt_form_filename, OutputStream out, long total_size, boolean log_info) throws Exception{
		//	Setup global boundary that separates all parameters
		urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary.substring(2, boundary.length()));
		urlc.setLength(total_size);
		urlc.setUseCaches(true);
		// Specify that we will send output
		urlc.setDoOutput(true);
		if(out==null)
			out = urlc.getOutputStream();

		for(int x=0;x<params.size();x++){
			writeEntry(((String[])params.elementAt(x))[0], ((String[])params.elementAt(x))[1], out, boundary, log_info);
		}
		StringBuffer sb = new StringBuffer();
		sb.append(boundary+"\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + alt_form_filename + "\"; filename=\"" + alt_filename + "\"\r\n");
		sb.append("Content-Type: " + alt_content_type + "\r\n");
		sb.append("\r\n");
		if(log_info)
			msg("Writing entry:"+sb.toString());
		out.write(sb.toString().getBytes("UTF-8"));
		out.flush();

		return out;
	}

	/**
	 * Writes one form field: the boundary line, a Content-Disposition with the field name, a blank
	 * line, then the value and a CRLF, all as UTF-8.
	 */
	public void writeEntry(String key, String val, OutputStream out, String boundary, boolean log_info) throws Exception{
		StringBuffer sb = new StringBuffer();
		sb.append(boundary+"\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
		sb.append("\r\n");
		sb.append(val);
		sb.append("\r\n");
		if(log_info)
			msg("Writing entry:"+sb.toString());
		out.write(sb.toString().getBytes("UTF-8"));
	}
	
	// public static so tasks sharing the same role reuse one fetch
	public static Properties instance_role_cache = new Properties();
	// Signer credentials for the instance role named in aws_secret_key (empty means the role is
	// looked up). The short-lived credentials are fetched from the instance metadata service over the
	// connection config and cached until shortly before they expire.
	public static Properties instanceRoleCredentials(String instance_profile_name, Properties config) throws Exception{
		// Locked so that concurrent tasks needing the same role wait for a single fetch and then
		// share it.
		synchronized(instance_role_cache){
			Properties cached = (Properties)instance_role_cache.get(instance_profile_name);
			if(cachedCredentialsUsable(cached))
				return cached;
			S3CrushClient metadata = new S3CrushClient("s3://instance_role/", "QualaLor7", new Vector());
			metadata.setConfigObj((Properties)Common.CLONE(config));
			// An empty profile name is passed to the metadata client as "lookup".
			Properties credentials = metadata.getEC2Credentials(instance_profile_name.equals("") ? "lookup" : instance_profile_name);
			long expires = 0;
			try{
				// A failed parse is logged and leaves expires at 0.
				expires = parseIamExpiration(credentials.getProperty("Expiration", ""));
			}catch(Exception se){
				Common.log("QUALALOR", 1, se);
			}
			// Refresh a safety margin before expiration; if the expiration is missing or unparseable, re-fetch after a short period.
			credentials.put("usable_until", ""+(expires>0 ? expires-(60*60*1000): System.currentTimeMillis()+(5*60*1000)));
			// Credentials that expire in 6 hours are reused for 5 hours; without a usable
			// expiration they are reused for 5 minutes.
			instance_role_cache.put(instance_profile_name, credentials);
			return credentials;
		}
	}
	/**
	 * True only while usable_until is later than now; a missing map or a non-numeric value gives
	 * false, which forces a fresh fetch.
	 */
	public static boolean cachedCredentialsUsable(Properties cached){
		if(cached==null)
			return false;
		try{
			return System.currentTimeMillis()<Long.parseLong(cached.getProperty("usable_until", "0"));
		}catch(NumberFormatException e){
			return false;
		}
	}
	// The region of this instance, fetched from the instance metadata service over the connection
	// config. Not cached: only consulted when "iam_lookup" is set without an explicit region.
	public static String instanceRegion(Properties config) throws Exception{
		S3CrushClient metadata = new S3CrushClient("s3://instance_role/", "QualaLor7", new Vector());
		metadata.setConfigObj((Properties)Common.CLONE(config));
		return metadata.getEC2Region();
	}
	// Instance metadata credentials expire as "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC).
	public static long parseIamExpiration(String expiration) throws Exception{
		// Blank input returns 0, which instanceRoleCredentials treats as an unknown expiration;
		// other text that does not fit the pattern throws a ParseException.
		if(expiration==null || expiration.trim().equals(""))
			return 0;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// 'Z' is a literal in the pattern, so the zone must be set to GMT explicitly.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.parse(expiration.trim()).getTime();
	}
	// Secrets may carry {slash} in place of /
	public static String decodeSlashEncoding(String secret){
		// Replaces every "{slash}" with "/".
		return Common.replace_str(secret, "{slash}", "/");
	}

	// The explicit http_auth_type when it is none, basic, oauth or aws; otherwise empty, which
	// selects the legacy behavior.
	public String resolveAuthType(){
		// Case and surrounding spaces are ignored, so " AWS " resolves to "aws".
		String type = prefs.getProperty("http_auth_type", "").trim().toLowerCase();
		if(type.equals("none") || type.equals("basic") || type.equals("oauth") || type.equals("aws"))
			return type;
		return "";
	}

	// HTTP Basic credentials: legacy or explicit, both require a username.
	public void applyBasicHeader(Properties item, URLConnection urlc, Properties urlc_info) throws Exception{
		// Without a username no header is set, even when a password is configured.
		if(prefs.getProperty("username", "").equals(""))
			return;
		String pass = prefs.getProperty("password", "");
		// The stored password is decrypted with Common.encryptDecrypt before variables are
		// replaced; a blank one stays empty, which gives "user:".
		if(!pass.trim().equals(""))
			pass = replace_vars_line(Common.encryptDecrypt(pass, false), item, info);
		// The header is saved as request_Authorization, so a replay reuses it without decrypting
		// again.
		String header = "Basic " + Base64.encodeBytes((replace_vars_line(prefs.getProperty("username", ""), item, info) + ":" + pass).getBytes("UTF8")).trim();
		urlc_info.put("request_Authorization", header);
		urlc.setRequestProperty("Authorization", header);
	}

	// AWS Signature V4. aws_secret_key is normally the secret key itself; with an access key of
	// "iam_lookup" the credentials of the instance's IAM role are fetched from the instance metadata
	// service instead. Payload is the request body, or null for streamed bodies, which are signed as
	// UNSIGNED-PAYLOAD.
	public boolean applyAWSSignature(Properties item, URLConnection urlc, Properties urlc_info, byte[] payload /* null=streamed */) throws Exception{
		// Returning false leaves the request without an Authorization header, and run still sends
		// it.
		if(!AWSSignature.enabled()){
			msg("AWS Signature requires CrushFTP 12, or the v12_beta preference on 11. Authorization header not added.");
			return false;
		}
		String access_key = replace_vars_line(prefs.getProperty("aws_access_key", ""), item, info).trim();
		String secret_key = prefs.getProperty("aws_secret_key", "");
		// The secret key is decrypted, then its variables are replaced, then {slash} is decoded.
		if(!secret_key.trim().equals(""))
			secret_key = decodeSlashEncoding(replace_vars_line(Common.encryptDecrypt(secret_key, false), item, info));
		// A blank secret key is allowed with "iam_lookup": the instance role is then looked up.
		if(access_key.equals("") || (secret_key.trim().equals("") && !access_key.equalsIgnoreCase(IAM_LOOKUP))){
			msg("AWS Signature selected but the access key or the secret key is empty, Authorization header not added.");
			return false;
		}
		String session_token = replace_vars_line(prefs.getProperty("aws_session_token", ""), item, info);
		String region = replace_vars_line(prefs.getProperty("aws_region", ""), item, info).trim();
		
		// With iam_lookup, the secret key field holds the instance profile name, blank for a
		// lookup. The returned AccessKeyId, SecretAccessKey and Token replace the configured keys
		// and session token.
		if(access_key.equalsIgnoreCase(IAM_LOOKUP)){
			Properties credentials = instanceRoleCredentials(secret_key.trim(), prefs);
			access_key = credentials.getProperty("AccessKeyId", "");
			secret_key = credentials.getProperty("SecretAccessKey", "");
			session_token = credentials.getProperty("Token", "");
			if(access_key.equals("") || secret_key.equals(""))
				throw new Exception("AWS Signature: the instance metadata service returned no credentials:"+credentials.getProperty("Code", ""));
			msg("AWS Signature: signing with the instance role credentials, they expire "+credentials.getProperty("Expiration", ""));
			// The instance's own region is used only when aws_region is blank and regionFromHost
			// finds no region in the URL host.
			if(region.equals("") && AWSSignature.regionFromHost(urlc.getURL().getHost()).equals("")){
				// no AWS region in the endpoint and no aws_region filled: sign for the
				// instance's own region
				region = instanceRegion(prefs);
				msg("AWS Signature: the URL names no region, the instance metadata service says "+region);
			}
		}
		
		// unsigned-payload only makes sense for S3, opt-in elsewhere
		boolean unsigned = prefs.getProperty("aws_unsigned_payload", "false").equals("true");
		// A null payload is always signed as unsigned, whatever aws_unsigned_payload says; a known
		// payload is signed unsigned only when that setting is "true".
		if(payload==null && !unsigned){
			msg("AWS Signature: this body is streamed and cannot be hashed up front, signing it as UNSIGNED-PAYLOAD. Only S3 accepts that.");
			unsigned = true;
		}
		// A known body sets the content length before signing.
		if(payload!=null)
			urlc.setLength(payload.length);
		// aws_service, with variables replaced, names the service the signature is scoped to.
		AWSSignature.sign(urlc, access_key, secret_key, session_token, region, replace_vars_line(prefs.getProperty("aws_service", ""), item, info), payload, unsigned);
		msg("Adding HTTP header:Authorization: AWS4-HMAC-SHA256 ****");
		return true;
	}
	
	// Applies an OAuth connection-profile header if one is configured. Returns false when no
	// usable profile is configured. urlc_info (when non-null) captures the header for replay.
	public boolean applyOAuthHeader(String http_oauth_profile, URLConnection urlc, Properties urlc_info) throws Exception{
		// A null or blank profile returns false, which lets legacy mode fall back to Basic.
		if(http_oauth_profile==null || http_oauth_profile.trim().equals(""))
			return false;
		http_oauth_profile = http_oauth_profile.trim();
		// An empty "{connect_start}{connect_end}" value names no profile.
		if(http_oauth_profile.startsWith("{connect_start}") && http_oauth_profile.endsWith("{connect_end}")){
			// A value such as "{connect_start} {connect_end}" leaves a blank inner name and
			// returns false.
			String inner = http_oauth_profile.substring("{connect_start}".length(), http_oauth_profile.length()-"{connect_end}".length()).trim();
			if(inner.equals("")){
				msg("http_oauth_profile is not an OAuth connection profile, Authorization header not added.");
				return false;
			}
		}
		// A null client means the value names no OAuth profile.
		GenericClient oauth = OAuthClient.getClient(http_oauth_profile);
		if(oauth==null){
			msg("http_oauth_profile is not an OAuth connection profile, Authorization header not added.");
			return false;
		}
		try{
			// The token is read as access_token from the profile's stat("") result.
			Properties oauth_info = oauth.stat("");
			String access_token = oauth_info==null ? "" : oauth_info.getProperty("access_token", "");
			if(access_token.equals("")){
				msg("OAuth profile did not provide an access token, Authorization header not added.");
				// Returns true even without a token, so legacy mode does not fall back to Basic
				// and the request goes out without Authorization.
				return true;
			}
			String header = "Bearer " + access_token;
			if(urlc_info!=null)
				urlc_info.put("request_Authorization", header);
			urlc.setRequestProperty("Authorization", header);
			msg("Adding HTTP header:Authorization: Bearer ****");
			return true;
		}finally{
			// The OAuth client is logged out on every path after it was obtained.
			oauth.logout();
		}
	}
	
	// Header keys whose values are secrets and must never reach the log verbatim.
	public static boolean isSecretHeader(String key){
		// Case-insensitive; "X-Api-Key" contains "api-key" and is masked.
		key = key.trim().toLowerCase(java.util.Locale.ROOT);
		if(key.equals("authorization") || key.equals("proxy-authorization"))
			return true;
		return key.indexOf("token")>=0 || key.indexOf("secret")>=0 || key.indexOf("api-key")>=0
				|| key.indexOf("apikey")>=0 || key.indexOf("password")>=0;
	}
	
	public void configHeaders(Vector headers, Properties item, URLConnection urlc, Properties urlc_info){
		if(headers==null)
			return;
		for(int xxx=0;xxx<headers.size();xxx++){
			// Entries that are not Properties, or that have no "value", are skipped.
			if(headers.elementAt(xxx) instanceof Properties){
				Properties h = (Properties)headers.elementAt(xxx);
				if(h.containsKey("value")){
					// The key is the text before the first colon and the value is everything after
					// it, so "X-Ratio: 1:2" sets X-Ratio to "1:2".
					String key = h.getProperty("value").split(":")[0].trim();
					key = replace_vars_line(key, item, info).trim();
					String val = h.getProperty("value").substring(h.getProperty("value").indexOf(":")+1);
					val = replace_vars_line(val, item, info).trim();
					if(urlc_info!=null)
						urlc_info.put("request_"+key, val);
					urlc.setRequestProperty(key, val);
					// Values of secret-looking headers are logged as "****".
					msg("Adding HTTP header:" + key + ": " + (isSecretHeader(key) ? "****" : val));
				}
			}
		}
	}
	
	public void processFailedQueue(Vector http_list) throws Exception{
		// Builds the same queue key that run uses when it queues a failure.
		String queue_name = parentObj.getSettings().getProperty("scheduleName", "")+"_"+prefs.getProperty("name", "");
		Vector q1 = (Vector)queue_failed.get(queue_name);
		if(q1!=null){
			msg("QUEUE_RETRY:Starting processing prior failed queue..."+q1.size()+" items.");
			Vector q2 = new Vector();
			// The queue is copied and cleared under its lock, so failures added during this replay
			// stay in q1 for the next run instead of being retried in this loop.
			synchronized(q1){
				q2.addAll(q1);
				q1.removeAllElements();
			}
			for(int x=0;x<q2.size();x++){
				// Replays go through the same per-name throttle as new requests.
				synchronized (http_list) {
					http_list.addElement(System.currentTimeMillis()+"");
					for(int xx=http_list.size()-1;xx>=0;xx--){
						if(Long.parseLong(""+http_list.elementAt(xx))<System.currentTimeMillis()-(1000*Integer.parseInt(prefs.getProperty("maxFilesSeconds", "10")))){
							http_list.removeElementAt(xx);
						}
					}
					if(http_list.size()>Integer.parseInt(prefs.getProperty("maxFiles"))){
						Thread.sleep(Integer.parseInt(prefs.getProperty("delay")));
					}
				}
				Properties urlc_info = (Properties)q2.elementAt(x);
				Start.checkStatus(tracker, this);
				URLConnection urlc = null;
				try{
					msg("QUEUE_RETRY:Connecting to destUrl:"+new VRL(urlc_info.getProperty("destUrl")).safe());
					// The connection is rebuilt only from the saved settings, so no item is
					// needed.
					urlc = URLConnection.openConnection(new VRL(urlc_info.getProperty("destUrl")), prefs);
					urlc.setAllowPool(false);
					urlc.setReadTimeout(Integer.parseInt(urlc_info.getProperty("setReadTimeout"))*1000);
					urlc.setDoOutput(urlc_info.getProperty("setDoOutput", "false").equals("true"));
					urlc.setDoInput(urlc_info.getProperty("setDoInput", "false").equals("true"));
					urlc.setRequestMethod(urlc_info.getProperty("setRequestMethod"));
					
					// Each request_ key restores a saved header, including an Authorization saved
					// by Basic or OAuth.
					Enumeration keys = urlc_info.keys();
					while(keys.hasMoreElements()){
						String key = ""+keys.nextElement();
						if(key.startsWith("request_")){
							urlc.setRequestProperty(key.substring("request_".length()), urlc_info.getProperty(key));
						}
					}
					
					String post = urlc_info.getProperty("post", "");
					boolean aws = urlc_info.getProperty("http_auth_type", "").equals("aws");
					// without AWS signing, an OAuth header is re-fetched from the saved
					// profile, or from the current prefs
					if(!aws)
						applyOAuthHeader(urlc_info.getProperty("http_oauth_profile", prefs.getProperty("http_oauth_profile", "")), urlc, urlc_info);
					// Mirrors run: a saved bodyless request drops the default Content-Type.
					if(post.equals("") && urlc_info.getProperty("remove_content_type", "").equals("true"))
						urlc.setRequestProperty("Content-Type", null); // remove the default
					// Variables in the AWS settings are filled from lastItem, or from an empty map
					// when none is set; an empty saved post is signed as an empty body.
					if(aws) // signed over the saved body
						applyAWSSignature(lastItem==null ? new Properties() : lastItem, urlc, urlc_info, post.getBytes("UTF8"));
					if(!post.equals("")){
						msg("QUEUE_RETRY:post:"+post);
						OutputStream os = urlc.getOutputStream();
						os.write(post.getBytes("UTF8"));
						os.close();
					}else{
						// Restores the saved output flag, which is false for bodyless requests.
						urlc.setDoOutput(urlc_info.getProperty("setDoOutput", "false").equals("true"));
					}
					
					// Get the response
					if(urlc.getResponseCode()!=204){
						try{
							// The response is read as in run, but the body is only logged and not
							// stored.
							BufferedReader in = new BufferedReader(new StringReader(URLConnection.consumeResponse(urlc.getInputStream())));
							String data = "";
							try{
								while((data = in.readLine()) != null){
									Start.checkStatus(tracker, this);
									if(prefs.getProperty("dont_log_http_result", "false").equals("false"))
										msg("QUEUE_RETRY:"+data);
								}
							}catch(IOException ioe){
								// a "zero byte" error is ignored; anything else is a real failure
								if((""+ioe).indexOf("zero byte")<0)
									throw ioe;
							}
							in.close();
						}catch(Exception reade){
							msg(reade);
							throw reade;
						}
					}
					msg("QUEUE_RETRY:HTTP Response code:"+urlc.getResponseCode());
					// Explicit success-code list, same default as the retry path ("200,204")
					if(prefs.getProperty("success_response_codes", "200,204").trim().indexOf(""+urlc.getResponseCode())<0){
						String s = "HTTP Response Code:"+urlc.getResponseCode()+":"+urlc.getResponseMessage();
						msg("QUEUE_RETRY:"+s);
						throw new Exception(s);
					}
				}catch(Exception e2){
					if(urlc!=null)
						urlc.disconnect();
					msg(e2);
					// A failed replay goes back into q1 and is tried again on the next run.
					q1.addElement(urlc_info);
				}
				msg("QUEUE_RETRY:This url was just called:\r\n"+new VRL(urlc_info.getProperty("destUrl")).safe()+"\r\n\r\n"+urlc_info.getProperty("post"));
			}
			// An empty queue is removed, so the next run skips replay entirely.
			if(q1.size()==0)
				queue_failed.remove(queue_name);
			msg("QUEUE_RETRY:Finished processing prior failed queue..."+q1.size()+" items remain.");
			try{
				// Reports the remaining queue size after each replay, without the 10-second
				// throttle.
				if(task_bridge!=null)
					task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[]{String.class, String.class}).invoke(task_bridge, queue_name, ""+q1.size());
			}catch(Exception ee){
				msg(ee);
			}
		}
	}
}
