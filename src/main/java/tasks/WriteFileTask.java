/*
 * Writes text into a target file named by the "filePath" template, once for the items whose url
 * matches "sourceFilter" or once per matching item. run() filters the items, picks a write mode
 * from "loop_items" and "appender", and can stat the written file back into newItems. doWrite logs
 * in, holds a per-path lock for local files, creates the file if it is empty or "overwrite" is
 * set, then reads it back, edits or appends text, checks that it has not changed meanwhile, and
 * uploads it. Writes are retried while error text says "in use" or "stale". A placeholder item
 * added when there are no items is removed before run() returns.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class WriteFileTask extends Task{
    public WriteFileTask(Properties prefs, Vector items, Properties info, Vector threads){
		super( prefs, items, info, threads);
    }
    
    /**
     * Runs the whole task on the calling thread and returns null.
     */
    public Task go(){
	    	run();
	    	return null;
	    }
    
    /**
     * Holds one lock object per local path, shared by all instances; nothing in this class removes
     * entries, so the map gains one entry per distinct local path written.
     */
    private static final ConcurrentHashMap<String, Object> write_locks = new ConcurrentHashMap<String, Object>();
    
    // local files share one lock per path; other protocols are not serialized
    private static Object getWriteLock(VRL vrl) {
        // Non-FILE targets get a fresh object on every call, so synchronizing on it never blocks
        // another writer.
        if( !vrl.getProtocol().equalsIgnoreCase("FILE")) {
        	return new Object();
        }
    	String path = vrl.getPath();
    	Object lock = write_locks.get(path);
    	if( lock == null ) {
    		lock = new Object();
    		// If two threads both miss the get, putIfAbsent lets only one lock in and the other
    		// adopts it, so both synchronize on the same object.
    		Object prior = write_locks.putIfAbsent(path, lock);
    		if( prior != null ) {
    			lock = prior;
    		}
    	}
    	return lock;
    }
    
    @Override
    public void run(){
	    Properties fake_item = null;
    	try{
    		Vector itemsFound = new Vector();
    		// The placeholder is added only when no template uses <LINE> (any case) or
    		// {line_start}; if any does, an empty item list leads to no write.
    		if( items.size() == 0 
	    			&& prefs.getProperty("beforeContent", "").toUpperCase().indexOf("<LINE>")<0 && prefs.getProperty("beforeContent", "").indexOf("{line_start}")<0 
	    			&& prefs.getProperty("afterContent", "").toUpperCase().indexOf("<LINE>")<0 && prefs.getProperty("afterContent", "").indexOf("{line_start}")<0 
	    			&& prefs.getProperty("fileContents", "").toUpperCase().indexOf("<LINE>")<0 && prefs.getProperty("fileContents", "").indexOf("{line_start}")<0 ){
		    	// with no items and no line variables, insert a fake item so the write still runs once
    			fake_item = new Properties();
    			// The placeholder url still has to match sourceFilter for anything to be written.
    			fake_item.put("url", "virtual://nothing");
    			fake_item.put("name", "fake empty name");
    			fake_item.put("the_file_name", "fake empty name");
    			fake_item.put("the_file_path", "/nothing/");
    			fake_item.put("path", "/nothing/");
    			items.addElement(fake_item);
    		}
    		for(int x = 0; x < items.size(); x++){
    			Start.checkStatus(tracker, this);
    			Properties item = (Properties)items.elementAt(x);
    			// lastItem follows every scanned item, matched or not, so in the two single-write
    			// modes doWrite takes its connection settings from the last item in the list.
    			this.lastItem = item;
        		String url = item.getProperty("url");
        		// The filter is first expanded with this item's variables, and both it and the url
        		// are URL-decoded before matching.
        		if(Common.do_search(Common.url_decode(this.replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)){
	            	itemsFound.addElement(item);
	            }
	        }
	        boolean need_to_add_item = true;
	        // With loop_items false, every match goes into one write, and the variables see the
	        // whole list.
	        if( itemsFound.size()>0 && prefs.getProperty("loop_items", "false").equals("false") ){
	        	doWrite(itemsFound, false);
	        }else if( itemsFound.size()>0 && prefs.getProperty("loop_items", "false").equals("true") && prefs.getProperty("appender", "false").equals("true")){
	        	// Looping with appender true still makes a single call, but doWrite then appends
	        	// one afterContent per item.
	        	doWrite(itemsFound, true);
	        }else if( itemsFound.size()>0 && prefs.getProperty("loop_items", "false").equals("true") ){
	        	// Per-item mode stats and adds after each write itself, so the add-after step
	        	// below is skipped.
	        	need_to_add_item = false;
	        	for(int x=0;x<itemsFound.size();x++){
	        		Vector v = new Vector();
	        		v.addElement(itemsFound.elementAt(x));
	        		this.lastItem = (Properties)itemsFound.elementAt(x);
	        		doWrite(v, false);
	        		addStat(lastItem, true);
	        		if( prefs.getProperty("addFileAfter", "false").equals("true") ){
	        			doAddAfter(v);
	        		}
	        		if( prefs.getProperty("process_first", "false").equals("true")){
	        			break;
	        		}
	        	}
	        }
	        // Every input item is passed on, matched or not, including the placeholder until it is
	        // removed below.
	        newItems.addAll(items);
	        if( need_to_add_item && prefs.getProperty("addFileAfter", "false").equals("true") ){
    			doAddAfter(itemsFound);
    		}
        }catch(Exception e){
        	error = e;
        	drainLog(true);
        	msg(e);
        	log(false, e.toString(), null);
        	// The item in progress at the failure is passed on once, even though the write did not
        	// finish.
        	if( newItems.indexOf(this.lastItem) < 0 ) {
        		newItems.addElement(this.lastItem);
        	}
        }
    	
    	// Removing the placeholder from both lists keeps it out of the task's input and its
    	// output.
    	if( fake_item != null ){
    		items.remove(fake_item);
    	}
    	if( fake_item != null ){
    		newItems.remove(fake_item);
    	}
    }
    
    /**
     * Resolves filePath the way doWrite does, stats that path, and adds the result to newItems; a
     * missing file raises an error after logout.
     */
    public void doAddAfter(Vector itemsFound) throws Exception{
    	String filePath = replace_vars_path(prefs.getProperty("filePath", ""), itemsFound, info);
		VRL vrl = new VRL(filePath);

		Properties tempPrefs = GenericClient.copyConnectionItems(lastItem);
		GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, this.prefs.getProperty("name", ""));
		c.setupConfig(tempPrefs, lastItem);
		setClientConfig(prefs, c, vrl);
		// An S3 client logs in with the parent folder of the target; other clients get the fixed
		// label instead.
		if( c instanceof S3CrushClient ) {
			c.login( vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
		}else {
			c.login( vrl.getUsername(), vrl.getPassword(), "WriteFileTask");
		}
		
		Properties p = c.stat(vrl.getPath());
		c.logout();
		if( p != null ){
			if( vrl.getProtocol().equalsIgnoreCase("file") ) {
				p.put("the_file_path", vrl.getPath());
				p.put("the_file_name", vrl.getName());
			}
			newItems.add(p);
		}else{
			throw new Exception("Could not find the file! Path : "+vrl.getPath());
		}
    }
    
	public void doWrite(Vector itemsFound, boolean append_loop) throws Exception{
		Start.checkStatus(tracker, this);
		
		msg("filePath-before:"+prefs.getProperty("filePath", ""));
		String filePath = replace_vars_path(prefs.getProperty("filePath", ""), itemsFound, info);
		String fileContents = replace_vars(prefs.getProperty("fileContents", ""), itemsFound, info);
		
		msg("filePath-after:"+new VRL(filePath).safe());
		msg("fileContents:"+fileContents);
		// Text starting with !!!NO_WRITE skips all file I/O, yet the items are still logged as a
		// success.
		if( fileContents.startsWith("!!!NO_WRITE") ) {
			msg("Skipping file write.");
			this.log(true, "true", itemsFound);
			return;
		}
		VRL vrl = new VRL(filePath);

		Properties tempPrefs = GenericClient.copyConnectionItems(lastItem);
		GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, this.prefs.getProperty("name", ""));
		c.setupConfig(tempPrefs, lastItem);
		setClientConfig(prefs, c, vrl);
		if( c instanceof S3CrushClient ) {
			c.login( vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
		}else {
			c.login( vrl.getUsername(), vrl.getPassword(), "WriteFileTask");
		}

		Start.checkStatus(tracker, this);
		
		msg("Writing contents to:"+vrl.safe());
		boolean wrote = false;
		// One lock covers the first stat, the create step and the whole read-modify-write, so two
		// tasks writing the same local path cannot interleave.
		synchronized(getWriteLock(vrl)) {
			long len = 0;
			long modified = 0;
			Properties stat = null;
			stat = c.stat(vrl.getPath());
			if( stat != null ) {
				len = Long.parseLong(stat.getProperty("size", "0"));
				modified = Long.parseLong(stat.getProperty("modified", "0"));
			}
			Start.checkStatus(tracker, this);
			
			// The create step runs when stat found nothing (len stays 0), the file is empty, or
			// overwrite is true. A non-empty file is deleted first, then its whole body is
			// replaced with the expanded fileContents. After 60 "in use" failures, one second
			// apart, the method moves on without raising an error.
			if( len == 0 || prefs.getProperty("overwrite", "false").equals("true")) {
				int loops = 0;
				while(loops < 60) {
					try {
						if( len > 0 ) {
							c.delete(vrl.getPath());
						}
						OutputStream out = c.upload(vrl.getPath(), 0, true, true);
						try {
							out.write(fileContents.getBytes("UTF8"));
						}finally {
							out.close();
						}
						break;
					}catch(Exception e) {
						if( ("" + e).indexOf("in use") >= 0) {
							Thread.sleep(1000);
							loops++;
						}else {
							c.logout();
							throw e;
						}
					}
				}
			}
			
			Start.checkStatus(tracker, this);
			
			// Each retry re-reads the file, so edits are always applied to its latest text.
			int loops = 0;
			while(loops < 120) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// When appending to a local file, nothing is downloaded: the buffer stays
					// empty and only the new text is appended at the end.
					if( append_loop==false ||  vrl.getProtocol().equalsIgnoreCase("FILE") == false) {
						InputStream in = c.download(vrl.getPath(), 0, -1, true);
						try {
							Start.checkStatus(tracker, this);
							Common.copyStreams(in, baos, false, true);
						}finally {
							in.close();
						}
					}
					// From here fileContents holds the file's current text; the template value
					// served only the create step.
					fileContents = new String(baos.toByteArray(), "UTF8");
					
					StringBuffer sb = new StringBuffer().append(fileContents);
					
					for( int x = 0; x < itemsFound.size(); x++){
						Properties current_item = (Properties)itemsFound.elementAt(x);
						Vector itemsFound2 = new Vector();
						itemsFound2.addElement(current_item);
						
						String afterContent = "";
						
						if(append_loop){
							afterContent = replace_vars(prefs.getProperty("afterContent", ""), itemsFound2, info);
						}else{
							// Outside append mode, afterContent is expanded with all matched
							// items, while the find, replace and before values use only the first
							// item, since the loop breaks after one pass.
							afterContent = replace_vars(prefs.getProperty("afterContent", ""), itemsFound, info);
						}
						if(append_loop){
							sb.append(afterContent);
						}else{
							String findBefore = replace_vars(prefs.getProperty("findBefore", ""), itemsFound2, info);
							String findAfter = replace_vars(prefs.getProperty("findAfter", ""), itemsFound2, info);
							String beforeContent = replace_vars(prefs.getProperty("beforeContent", ""), itemsFound2, info);

							// Empty markers default to the file's first and last character. For
							// "abc" with beforeContent X and afterContent Y, this gives "XabcY".
							// For an empty file both markers stay empty and match at the ends, so
							// the result is just beforeContent plus afterContent.
							if( findBefore.equals("") && fileContents.length()>0 ) {
								findBefore = fileContents.substring(0, 1);
							}
							if( findAfter.equals("") && fileContents.length()>0 ) {
								findAfter = fileContents.substring(fileContents.length()-1);
							}
							
							if(fileContents.indexOf( findBefore ) >= 0 && fileContents.lastIndexOf(findAfter) >= 0 ){
								int start = fileContents.indexOf( findBefore );
								int end = fileContents.lastIndexOf(findAfter);
								
								// The region runs from the first findBefore up to, but not
								// including, the last findAfter; for "abc" with default markers it
								// is "ab".
								String middle = fileContents.substring( start, end );
								
								String findText = replace_vars(prefs.getProperty("findText", ""), itemsFound2, info);
								String replaceText = replace_vars(prefs.getProperty("replaceText", ""), itemsFound2, info);
								
								// A findText starting with !~ is a regular expression (the rest of
								// the text) for replaceAll; any other findText is replaced
								// literally.
								if( findText.startsWith("!~") ){
									middle = middle.replaceAll(findText.substring(2), replaceText);
								}else{
									middle = Common.replace_str(middle, findText, replaceText);
								}
								fileContents = fileContents.substring(0, start) + middle + fileContents.substring(end);
							}
							if(fileContents.indexOf( findBefore ) >= 0){
								fileContents = fileContents.substring(0, fileContents.indexOf( findBefore )) +beforeContent+ fileContents.substring( fileContents.indexOf( findBefore ));
							}
							if(fileContents.lastIndexOf(findAfter) >= 0){
								fileContents = fileContents.substring(0, fileContents.lastIndexOf(findAfter)+findAfter.length()) +afterContent+ fileContents.substring( fileContents.lastIndexOf(findAfter)+findAfter.length() );
							}
						}
						Start.checkStatus(tracker, this);
						if(append_loop==false ){
							break;
						}
					}
					Start.checkStatus(tracker, this);
					
					if( append_loop ) {
						fileContents = sb.toString();
					}
					// Checked only when the file existed at the first stat and was downloaded
					// here. A change in size or modified time stores the new values and throws a
					// "stale" error, so the catch re-reads. After the create step overwrote an
					// existing file, the stored values predate that write, so the first pass is
					// likely to retry.
					if( (len != 0 || modified != 0) && (append_loop==false || vrl.getProtocol().equalsIgnoreCase("FILE") == false) ) {
						Properties stat2 = c.stat(vrl.getPath());
						if( stat2 != null ) {
							if( len != Long.parseLong(stat2.getProperty("size", "0")) || modified != Long.parseLong(stat2.getProperty("modified", "0")) ){
								stat = stat2;
								len = Long.parseLong(stat.getProperty("size", "0"));
								modified = Long.parseLong(stat.getProperty("modified", "0"));
								msg(vrl.safe()+" file was stale, tying again.");
								throw new IOException("stale file, try again.");
							}
						}
					}
					if( append_loop && vrl.getProtocol().equalsIgnoreCase("FILE") ) {
						// An afterContent of exactly {file_contents} appends each item's raw
						// file_contents value: byte arrays as they are, anything else cast to
						// String and encoded as UTF-8.
						if( prefs.getProperty("afterContent", "").trim().equals("{file_contents}") ) {
							OutputStream out = new FileOutputStream(new File_U(vrl.getPath()), true);
							try {
								for( int x = 0; x < itemsFound.size(); x++){
									Object val = ((Properties)itemsFound.elementAt(x)).get("file_contents");
									if( val instanceof byte[] ) {
										out.write((byte[])val);
									}else {
										out.write(((String)val).getBytes("UTF8"));
									}
								}
							}finally {
								out.close();
							}
						}else {
							OutputStream out = new FileOutputStream(new File_U(vrl.getPath()), true);
							out.write(fileContents.getBytes("UTF8"));
							out.close();
						}
					}else {
						// Every other case replaces the whole file with the edited text.
						OutputStream out = c.upload(vrl.getPath(), 0, true, true);
						try {
							out.write(fileContents.getBytes("UTF8"));
						}finally {
							out.close();
						}
					}
					wrote = true;
					break;
				}catch(Exception e) {
					if( ("" + e).indexOf("stale") >= 0 || ("" + e).indexOf("in use") >= 0) {
						Thread.sleep(500);
						loops++;
					}else {
						c.logout();
						throw e;
					}
				}
			}
		}
		c.logout();
		// Running out of retries raises an error only for local targets; for other protocols the
		// method goes on to log success.
		if( !wrote && vrl.getProtocol().equalsIgnoreCase("FILE") ) {
			throw new Exception("Could not write to "+vrl.safe()+" after 120 attempts.");
		}
		this.log(true, "true", itemsFound);
	}
}
