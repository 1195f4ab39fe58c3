/*
 * Reads each matching item's file through a remote client and turns its contents into job items.
 * run walks the items, keeps those whose url matches the sourceFilter pattern, and refuses any
 * whose resolved url leaves the item's folder. It then reads the file in one of three modes: the
 * whole file as one value, the file as key=value properties merged into the item, or line by line.
 * In the line mode each line goes through add_line, which uses parseLine to split it into fields
 * and appends a new item to newItems. The shared columns map carries column names from the header
 * line to later lines.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public class FileParserTask extends Task{
	public FileParserTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Processes the items in order, and with process_first set it stops after the first item it
	 * actually reads. A failure on any item ends the whole loop, records the error and logs the
	 * client out.
	 */
	public void run(){
		GenericClient client = null;
		try{
			// A max_count of 0 or unset becomes 1000000 lines. A negative value switches the line
			// mode to reading the last lines of the file, as many as its absolute value.
			int max_count = Integer.parseInt(prefs.getProperty("max_count", "0"));
			if(max_count == 0){
				max_count = 1000000;
			}
			// Output starts as a shallow copy of the input items. Parsed rows are appended after
			// them, and items read in the text or properties modes are changed in place.
			newItems = (Vector)items.clone();	
			if(Integer.parseInt(com.crushftp.client.Common.System2.getProperty("enterprise_level", "0")) <=0){
				throw new Exception("This feature is only for Enterprise licenses.");
			}
			for(int x=0;x<items.size();x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
		
				// Items whose decoded url does not match the decoded sourceFilter, after job
				// variables are filled in, are skipped with no log entry or stat.
				if(com.crushftp.client.Common.do_search(com.crushftp.client.Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), com.crushftp.client.Common.url_decode(url), false, 0)==false){
					continue;
				}
				
				Start.checkStatus(tracker, this);
				int count = 0;
				// Only read files that stay inside the item's own folder
				String rawUrl = item.getProperty("url");
				String resolvedUrl = resolveUrl(rawUrl);
				String itemFolder = normalizeUrl(com.crushftp.client.Common.all_but_last(rawUrl));
				if(resolvedUrl.startsWith(itemFolder) == false){
					msg("File Parser: refusing to read " + new VRL(resolvedUrl).safe() + ", the item is in " + new VRL(itemFolder).safe());
					log(false, "parse_outside_item", item);
					addStat(item, false);
				}else{
					client = com.crushftp.client.Common.getClient(com.crushftp.client.Common.getBaseUrl(new VRL(resolvedUrl).toString()), "QualaLor7", clientLogIn);
					VRL vrl = new VRL(resolvedUrl);
					setClientConfig(prefs, client, vrl);
					Properties tempPrefs = com.crushftp.client.GenericClient.copyConnectionItems(item);
					client.setupConfig(tempPrefs, item);
					// An S3 client logs in with the file's parent path, and other clients get an
					// empty one.
					if(client instanceof S3CrushClient){
						client.login(vrl.getUsername(), vrl.getPassword(), com.crushftp.client.Common.all_but_last(vrl.getPath()));
					}else{
						client.login(vrl.getUsername(), vrl.getPassword(), "");
					}
					
					if(prefs.getProperty("read_as_text_blob", "false").equals("true")){
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The final download argument is true exactly when the ascii pref is unset
						// or "false".
						Common.streamCopier(null, null, client.download(vrl.getPath(), 0L, -1L, prefs.getProperty("ascii", "false").equals("false")), baos, false, true, true);
						// Encoding RAW stores the bytes themselves. Any other value is used as a
						// charset name to build a string.
						if(prefs.getProperty("text_encoding", "UTF8").equalsIgnoreCase("RAW"))
							item.put("file_contents", baos.toByteArray());
						else
							item.put("file_contents", new String(baos.toByteArray(), prefs.getProperty("text_encoding", "UTF8")));
					}else if(prefs.getProperty("read_as_properties", "false").equals("true")){
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Common.streamCopier(null, null, client.download(vrl.getPath(), 0L, -1L, prefs.getProperty("ascii", "false").equals("false")), baos, false, true, true);
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
						Properties loaded = new Properties();
						loaded.load(bais);
						bais.close();
						// loaded is overlaid with the item first, so for a key in both the item's
						// value wins and the file only adds new keys. For example, a file with a=1
						// and b=2 and an item with a=9 leave a=9, b=2.
						loaded.putAll(item);
						item.putAll(loaded);
						item.put("file_contents", new String(baos.toByteArray(), prefs.getProperty("text_encoding", "UTF8")));
					}else{ // standard read
						// column_override is a comma list of index:name[:length] entries with
						// 1-based indexes. For example, "2:amount:10" becomes columns key "1" with
						// value "amount:10". An empty entry is skipped because its first part is
						// empty.
						String column_override[] = prefs.getProperty("column_override", "").split(",");
						Properties columns = new Properties();
						for(int xx=0;xx<column_override.length;xx++){
							String col_parts[] = (column_override[xx]+": ").split(":");
							if(col_parts[0].equals("")==false)
								columns.put(""+(Integer.parseInt(col_parts[0])-1),col_parts[1]+":"+col_parts[2]);
						}
						long pos = 0;
						// A tail read starts 65536 bytes before the end of the file, or at byte 0
						// when the file is shorter.
						if(max_count < 0)
							pos = client.getLength(vrl.getPath()) - 65536;
						BufferedReader br = null;
						try{
							br = new BufferedReader(new InputStreamReader(client.download(vrl.getPath(), pos<0?0:pos, -1L, prefs.getProperty("ascii", "false").equals("false")), prefs.getProperty("text_encoding", "UTF8")));
							String line = "";
							if(max_count >= 0){
								while((line = br.readLine())!=null){
									if(max_count != 0 && count >= max_count)
										break;
									
									this.add_line(line, count, columns);
									count++;
								}
							}else if(max_count < 0){
								// All lines from the start position are buffered so they can be
								// emitted in reverse.
								Vector lines = new Vector();
								while((line = br.readLine())!=null){
									lines.add(line);
								}
								// With column headers the file's first line names the columns. When the
								// tail starts past it, it is read from the start of the file.
								if(prefs.getProperty("column_headers", "false").equals("true") && lines.size() > 0){
									if(pos > 0){
										br.close();
										br = new BufferedReader(new InputStreamReader(client.download(vrl.getPath(), 0L, -1L, prefs.getProperty("ascii", "false").equals("false")), prefs.getProperty("text_encoding", "UTF8")));
										lines.insertElementAt(br.readLine(), 0);
									}
									// The header goes through add_line with count 0, so it sets
									// the column names and produces no item. count then becomes 1.
									this.add_line("" + lines.remove(0), count++, columns);
								}
								// Walks the buffered lines backwards. With max_count -5, the last
								// five lines are emitted, last line first (four after a header, which
								// counts as a line read, as in the forward read).
								for(int xxx=lines.size()-1;xxx>=0 && count<Math.abs(max_count);xxx--,count++){
									this.add_line("" + lines.elementAt(xxx), count, columns);
								}
							}
						}finally{
							if(br != null)
								br.close();
						}
					}
					// result_count is the number of lines passed to add_line, header included.
					client.logout();
					msg("Result count:"+count);
					item.put("result_count", ""+count);
					log(true, "true", item);
					addStat(item, true);
					if(prefs.getProperty("process_first", "false").equals("true"))
						return;
				}
			}
		}catch(Exception e){
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// The item being processed when the failure happened is put back into newItems if it
			// is no longer there.
			if(lastItem != null && newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
			try{
				if(client != null)
					client.logout();
			}catch(Exception ee){
				msg(ee);
			}
		}
	}

	/**
	 * Passes the url through Common.dots and then normalizeUrl, giving the form that the folder
	 * check compares against the item's folder.
	 */
	private String resolveUrl(String url){
		url = com.crushftp.client.Common.dots(url);
		url = normalizeUrl(url);
		return url;
	}

	private String normalizeUrl(String url){
		if(url.indexOf(":////") < 0){
			url = com.crushftp.client.Common.replace_str(url, "\\", "/");
			url = com.crushftp.client.Common.replace_str(url, "://", ":\\\\");
			url = com.crushftp.client.Common.replace_str(url, "//", "/");
			url = com.crushftp.client.Common.replace_str(url, ":\\\\", "://");
		}
		if(url.startsWith("/"))
			url = "file:/" + url;
		if(url.toLowerCase().startsWith("file:/") && url.toLowerCase().startsWith("file://") == false)
			url = "file://" + url.substring("file:/".length());
		return url;
	}

	/**
	 * True when the column name is url, path, name or type. The name is the part before any ':',
	 * compared trimmed and lowercase, and null counts as empty. For example, "Name:5" is reserved.
	 */
	static boolean reservedColumn(String col){
		String n = (col == null ? "" : col).split(":")[0].trim().toLowerCase();
		return n.equals("url") || n.equals("path") || n.equals("name") || n.equals("type");
	}
	
	/**
	 * Builds one row item from a line and appends it to newItems, except the header line, which
	 * fills the shared columns map instead. With column_headers set, the header is row 0 and data
	 * rows are numbered by count. Without it, count 0 gives row 1, so data rows start at 1 either
	 * way.
	 */
	public void add_line(String line, int count, Properties columns){
		Properties p = new Properties();
		p.put("row", prefs.getProperty("column_headers", "false").equals("true") ? ""+count : ""+(count + 1));
		p.put("line", line.trim());
		// In fixed mode no header is read, so with column_headers set the first line is emitted as
		// a data row numbered 0.
		boolean readColumns = count == 0 && prefs.getProperty("column_headers", "false").equals("true") &&
				!prefs.getProperty("delimiter", "").equals("fixed");
		// The header line is parsed with an empty map, so its fields land under the index keys
		// "0", "1" and so on.
		parseLine(line, p, readColumns ? new Properties() : columns);
		
		if(readColumns){
			Properties named_by_job = (Properties)columns.clone();
			// Names already set by column_override overwrite the header's names at the same index.
			p.putAll(columns);
			for(int x = 0; x < 1000 && p.containsKey("" + x); x++){
				String col = p.getProperty("" + x);
				// Reserved header names are prefixed so they cannot overwrite an item key. A
				// header field "path" becomes column "column_path", while a job-named column keeps
				// its name.
				if(!named_by_job.containsKey("" + x) && reservedColumn(col))
					col = "column_" + col.trim();
				columns.put("" + x, col);
			}
			columns.put("row", "0");
		}else{
			if(p.containsKey("url") == false){
				p.put("url", "text://" + p.getProperty("row") + "/"+p);
			}
			newItems.addElement(p);
		}
	}
	
	/**
	 * Splits a line into fields and stores each in p under the column's name. The name is the part
	 * of its columns value before ':' or, for an unnamed column, its 0-based index as text. The
	 * delimiter names tab, semicolon, comma, colon and fixed pick a separator, any other value is
	 * used as the separator itself, and an unset pref means a comma.
	 */
	public void parseLine(String line, Properties p, Properties columns){
		String delim = ",";
		if(prefs.getProperty("delimiter", "").equals("tab"))
			delim = "\t";
		else if(prefs.getProperty("delimiter", "").equals("semicolon"))
			delim = ";";
		else if(prefs.getProperty("delimiter", "").equals("comma"))
			delim = ",";
		else if(prefs.getProperty("delimiter", "").equals("fixed"))
			delim = "fixed";
		else if(prefs.getProperty("delimiter", "").equals("colon"))
			delim = ":";
		else delim = prefs.getProperty("delimiter", ",");
		
		// Fixed mode slices consecutive widths, given after each name, for columns 0, 1 and so on
		// until a key is missing. With 0="id:3" and 1="code:2", the line "001AB" gives id=001 and
		// code=AB, and a short last field takes what is left.
		if(delim.equals("fixed")){
			/*
			 * 1: aaa:3:
			 * 2: bbb:3
			 * 3: ccc:3
			 */
			int pos = 0;
			for(int col = 0; columns.containsKey(""+col); col++){
				String col_info[] = columns.getProperty(""+col).split(":");
				int len = Integer.parseInt(col_info[1]);
				String val = "";
				if((pos + len) > line.length())
					val = line.substring(pos);
				else val = line.substring(pos, pos+len);
				p.put(col_info[0].toString(), val);
				pos += len;
			}
		}else{
			// Lines with a quote are scanned by hand. For a,"b,c",d with a comma delimiter, the
			// fields are a, b,c and d under keys 0, 1 and 2.
			if(line.indexOf("\"")>=0){
				int loc = 0;
				// cut up into tokens using the delimiter
				int x=0;
				while(loc<line.length() && line.indexOf(delim, loc)>=0){
					String part = "";
					// A plain field is taken when the next delimiter comes before the next quote,
					// or when no quote is left.
					if(line.indexOf(delim, loc)<line.indexOf("\"", loc) || line.indexOf("\"", loc)<0){
						part = line.substring(loc, line.indexOf(delim, loc)).trim();
						loc = line.indexOf(delim, loc)+1;
					}else{
						int start_loc = loc;
						// A quoted field runs from its opening quote to the next quote, then to the
						// delimiter after it. A delimiter inside the quotes is therefore kept in the field.
						loc = line.indexOf("\"", line.indexOf("\"", loc)+1);
						// find the delimiter following the closing quote
						loc = line.indexOf(delim, loc);
						if(loc < 0)
							loc = line.length();
						part = line.substring(start_loc, loc).trim();
						if(part.startsWith("\"") && part.endsWith("\""))
							part = part.substring(1, part.length()-1);
						loc++;
					}
					p.put(columns.getProperty(""+x, ""+x).split(":")[0].toString(), part);
					x++;
				}
				// the last field has no delimiter after it
				if(loc < line.length()){
					String part = line.substring(loc).trim();
					if(part.length() > 1 && part.startsWith("\"") && part.endsWith("\""))
						part = part.substring(1, part.length()-1);
					p.put(columns.getProperty(""+x, ""+x).split(":")[0].toString(), part);
				}
			}else{
				// standard fast parsing, no quotes in the line
				String parts[] = line.split(java.util.regex.Pattern.quote(delim));
				for(int x=0;x<1000;x++){
					if(x<parts.length){
						String part = parts[x].trim();
						if(part.startsWith("\"") && part.endsWith("\""))
							part = part.substring(1, part.length()-1);
						p.put(columns.getProperty(""+x, ""+x).split(":")[0].toString(), part);
					}else{
						if(columns.containsKey(""+x)==false){
							break;
						}
						String column_name = columns.getProperty(""+x, ""+x).trim();
						if(column_name.endsWith(":"))
							column_name = column_name.substring(0, column_name.length()-1);
						p.put(column_name, "");
					}
				}
			}
		}
	}
	
}
