/*
 * Moves data between the job's items and a JMS destination in one of two modes chosen by prefs.
 * run() reads connection properties from the jms_config_data text, with variables filled in from
 * the first item. It connects a client, keeps it in jms_client, and then either sends items as
 * messages through sendMessages() or pulls messages through consumeMessages() and stores each one
 * as a file. Both helpers need run() to have connected the client first. Both add their results to
 * newItems and record stats. run()'s finally block disconnects the client and clears the field
 * whenever one was made.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.crushftp.job.utils.jms.CrushFTPJMSClient;
import com.crushftp.job.utils.jms.CrushFTPJMSConsumer;
import com.crushftp.job.utils.jms.CrushFTPJMSProducer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;

public class JMSTask extends Task {

	/**
	 * Set by run() through getJMSClient, used by both helper modes, and set back to null after
	 * disconnect.
	 */
	CrushFTPJMSClient jms_client = null;
    public JMSTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    /**
     * Does all the work on the calling thread and returns null, so no follow-on task object is
     * handed back.
     */
    public Task go() {
        run();
        return null;
    }

    public void run() {
        try {
            // If setting the context class loader fails, the error is only logged and processing
            // goes on.
            Thread.currentThread().setContextClassLoader(Common.common_classLoader);
        } catch (Exception e) {
            msg(e);
        }
        try {
        	Properties fake_item = null;
            // With no items, a placeholder is added so that items.get(0) here and
            // items.elementAt(0) in consumeMessages always have an element for variable
            // replacement and getClient.
            if (items.size() == 0) {
                fake_item = new Properties();
                fake_item.put("url", "virtual://nothing");
                fake_item.put("name", "fake empty name");
                fake_item.put("the_file_name", "fake empty name");
                fake_item.put("the_file_path", "/nothing/");
                items.addElement(fake_item);
            }
            msg("Starting JMS processing...");
            Properties p = new Properties();
            if (!prefs.getProperty("jms_config_data", "").equals("")) {
            	msg("Loading JMS config...");
                try {
                    // The config text is read as Java properties after variables are replaced with
                    // the first item's values. A parse failure is logged and leaves p with
                    // whatever was loaded, and the task carries on.
                    ByteArrayInputStream bais = new ByteArrayInputStream(replace_vars_line(prefs.getProperty("jms_config_data", ""), (Properties) items.get(0), info).getBytes("UTF8"));
                    p.load(bais);
                } catch (Exception e) {
                	msg(e);
                }
            }
            // The default is used only when the config did not set the key, so an explicit value
            // wins.
            if (!p.containsKey("sasl.enabled.mechanisms")) {
                p.put("sasl.enabled.mechanisms", "PLAIN");
            }
            
            msg("JMSTask: JMS properties:");
            Enumeration keys = p.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
	                String value = CrushFTPJMSClient.maskIfSecret(key, p.getProperty(key));
	                msg("JMS Config -> " + key + " = " + value);
                
            }
            // The context is built and then dropped; any exception it throws goes to the catch
            // below before a connection is tried.
            new InitialContext(p);
            jms_client = getJMSClient(p);

            // Producer mode is checked first, so if both flags are "true" only sending happens.
            // With neither flag set, the client connects and disconnects without moving any data.
            if(prefs.getProperty("jms_producer_mode", "false").equals("true")) {
            	sendMessages();
            }else if(prefs.getProperty("jms_consumer_mode", "false").equals("true")) {
            	consumeMessages();
            }

        } catch (Throwable t) {
            // Throwables that are not Exceptions, such as Errors, are wrapped so that the error
            // field holds an Exception whose text includes the cause.
            Exception e = t instanceof Exception ? (Exception) t : new Exception("Error: " + t + (t.getCause() != null ? " <- " + t.getCause() : ""), t);
            this.error = e;
            drainLog(true);
            msg(e);
            log(false, e.toString(), null);
            // The item being worked on when the failure happened is passed on, but never added
            // twice, and none when the failure came before the first item.
            if (lastItem != null && newItems.indexOf(lastItem) < 0) {
            	newItems.addElement(lastItem);
            }
        } finally {
        	// Runs on success and on failure alike. A disconnect error is only logged, and the
        	// field is cleared so the null check stops a second disconnect.
        	if(jms_client != null) {
        		try {
        			jms_client.disconnect();
        		} catch(Exception e) {
        			msg(e);
        		}
        		jms_client = null;
        	}
        }

    }
    
    /**
     * The loop counts polls, not messages: an empty poll sleeps 300 ms and still uses one turn.
     * With max 10 and an empty queue, the method returns after about 3 seconds.
     */
    private void consumeMessages() throws Exception {
    	msg("Processing incoming messages with JMS Consumer...");

    	//Defaults to 1 second. 
    	Long.parseLong(prefs.getProperty("jms_consumer_timeout", "1000")); 

    	long max =  Long.parseLong(prefs.getProperty("jms_consumer_max_message", "10"));    	
    	// A negative limit becomes 1. Zero stays zero, so the consumer is opened and closed
    	// without a single poll.
    	if(max < 0) {
    		max = 1;
    	}
    	CrushFTPJMSConsumer consumer = null;
    	// the store folder made last: folders are made again only when a message names another one
    	String made_folder = null;
    	try {
    		consumer = jms_client.getConsumer();

    		for(int x=0; x < max; x++) {
    			Start.checkStatus(tracker, this);
    			
    			Properties m_info = consumer.loadMessage();
    			
    			
    			if(m_info == null) {
    				Thread.sleep(300);
    			} else {
    	    		// The store URL is built from each message's own properties, so messages can
    	    		// land in different folders. A trailing slash is added so the file name can be
    	    		// appended.
    	    		String url = replace_vars_path(prefs.getProperty("jms_message_store_url", ""), m_info, info);
    	    		if(!url.endsWith("/")) {
    	    			url += "/";
    	    		}
    	    		
    	    		VRL vrl = new VRL(url);
    	    		
    	    		String file_name = replace_vars_path(prefs.getProperty("jms_filename_pattern", "test.txt"), m_info, info);
    	    		// Separator and reserved characters become '_'; for example "a/b:c.txt"
    	    		// becomes "a_b_c.txt" before Common.dots is applied.
    	    		file_name = Common.dots(file_name.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_'));
    	    		
    	    		// A new client is made for each message, always with the first item's
    	    		// properties, and it is logged out in the finally below.
    	    		GenericClient c = getClient( vrl, prefs, (Properties) items.elementAt( 0 ) );
    				
    				// make folders
    	    		if(!vrl.toString().equals(made_folder)) {
    					msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
    					c.makedirs(vrl.getPath());
    					made_folder = vrl.toString();
    	    		}
    				
    				// The upload stream is opened before the body is read; consumeMessage writes
    				// the message body into it.
    				OutputStream out = c.upload(vrl.getPath() + file_name, 0, true, true);
    				
    				try {
    		    		consumer.consumeMessage(out);
    		    		// The stat of the stored file becomes the item, and the message properties
    		    		// are then merged over it, so a message key that matches a stat field
    		    		// replaces that field.
    		    		Properties item = c.stat(vrl.getPath() + file_name);
    			    	msg("Proccessed message. Message stored at : " + " " + VRL.safe(item));

    			    	// preserve message properties
    		    		item.putAll(m_info);
    			    	
    					newItems.addElement( item );
    					addStat( item, true );
    		    	} catch(Exception e) {
    		    		msg(e);
    		    		// Abort the file upload, otherwise if would be there with 0 bytes.
						if (out != null && c != null) {
    		    			c.doCommand("abort");
						}
    		    		// Only a failure whose text contains this size-limit message is swallowed,
    		    		// and the loop moves on to the next message. Any other error ends
    		    		// consumption and reaches run()'s catch.
    		    		if(!e.toString().contains("Error: Message processing failed: Size limit exceeded 10 MB.")) {
    		    			throw e;
    		    		}
    		    	} finally {
						if(out != null)
							try { out.close(); } catch(Exception ee) { }
						if(c != null)
							c.logout();
    				}
    			}
    		}

    	}catch(Exception e) {
    		// Rethrown so the consumer is still closed below and the error reaches run().
    		throw e;
    	} finally {
    		if(consumer != null) {
    			try{ consumer.close();
    			}catch(Exception e) {
    				msg(e);
    			}
    		}
    	}

    	msg("Finished processing incoming messages with JMS Consumer...");
    		
    }

    /**
     * Each item gets its own producer, which the finally block closes even when the item is
     * skipped with continue or ends the loop with break.
     */
    private void sendMessages() throws Exception {

        msg("Processing items with JMS Producer...");
    	for (int x = 0; x < items.size(); x++) {
            Start.checkStatus(tracker, this);
            CrushFTPJMSProducer producer = null;

			try {
				producer = jms_client.getProducer();
	
	            Properties item = (Properties) items.elementAt(x);
	            lastItem = item;
	            String url = item.getProperty("url");
	            // sourceFilter is filled in from the item, url-decoded and matched against the
	            // decoded url. Items that don't match are skipped.
	            String sourceFilter_tmp = Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info));
	            if (!Common.do_search(sourceFilter_tmp, Common.url_decode(url), false, 0)) {
	                continue;
	            }
	            Start.checkStatus(tracker, this);
	            VRL vrl = new VRL(url);
				
				// The message text comes from jms_message and is sent as text or as UTF-8 bytes,
				// or not at all if neither flag is set. newItems then becomes the whole items
				// list, and the loop stops unless loop_items is "true".
				if (prefs.getProperty("jms_custom_message", "false").equals("true")) {
					msg("JMSTask one item only...");
					String message = replace_vars_line(prefs.getProperty("jms_message", ""), item, info);
					if(prefs.getProperty("jms_custom_message_text", "false").equals("true")) {
						producer.send(message);
					}else if(prefs.getProperty("jms_custom_message_bytes", "false").equals("true")) {
						producer.sendBytes(message.getBytes("UTF-8"));
					}

					msg("Sent custom message. Path: " + vrl.getPath());
					newItems = items;
					if (prefs.getProperty("loop_items", "false").equals("true")) {
						continue;
					} else
						break;
				} else if (vrl.getPath().endsWith("/")) {
					// Folder entries, whose path ends in '/', are never sent as files.
					continue;
				}
	
				if (prefs.getProperty("jms_send_file_message", "false").equals("true")) {
					msg("JMSTask item :" + vrl.safe());
					
					GenericClient c=null; 
					try {
						c = getClient( vrl, prefs, item );
						Start.checkStatus(tracker, this);

						Properties size_check = c.stat(vrl.getPath());
						// -gt 10 MB -> 10485760 
						if(Long.parseLong(size_check.getProperty("size")) > 10485760) {
							msg("Skip item :" + vrl.safe() + " as it is greater than 10 MB.");
							// A skipped item is not added to newItems; the finally blocks still
							// log out the client and close the producer.
							continue;
						}
						
						InputStream in = c.download(vrl.getPath(), 0, -1, true);
						// set item properties to message
						producer.sendBytes(in, item);
					
					}catch(Exception e){
						throw e;
					}finally {
						if(c != null)
							c.logout();
					}

					// Only items whose bodies were sent are logged as done, counted and passed on.
					log(true, "true", item);
					addStat( item, true );
					newItems.add(item);
				}

				// Stops after the first item that gets this far, that is, one that passed the
				// filter and was not a folder or an oversized file.
				if (prefs.getProperty("process_first", "false").equals("true"))
					break;
			}finally {
				if(producer != null) {
					producer.close();
				}
			}

        }
		msg("Finished processing items with JMS Producer...");
    }
    
    /**
     * Builds the client from the connection properties, the task prefs and the task tools, and
     * connects it before returning; a connect failure goes to the caller.
     */
    public CrushFTPJMSClient getJMSClient(Properties p)throws Exception {
    	CrushFTPJMSClient jms_client = CrushFTPJMSClient.createClient(p, prefs, getTaskTools());
		jms_client.connect();
		return jms_client;
	}
    
}
