/*
 * Sets job variables from numbered name/value pairs in the task settings and applies them to each
 * item whose url matches sourceFilter. For each pair and each matching item, the value is expanded
 * and then stored where the name's prefix directs: the shared System2 table, a persisted XML file,
 * user_info, the item itself, or info and tracker. Markers in the value can then parse properties,
 * JSON or XML into the item, load, save or add named item lists in info, or compute an HMAC-SHA256
 * signature. Parsed keys are checked against the protected item key lists, and list names and
 * substituted names are checked against the reserved job keys. When there are no items, a
 * placeholder item is used and removed again at the end.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Base64;
import com.crushftp.client.Common;
import com.crushftp.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Reads its pairs from prefs and writes into the items it was given, info, user_info, tracker or
 * Common.System2; all of its state apart from these tables is local to one run.
 */
public class UserVariableTask extends Task{
	/**
	 * Job keys that may not be set through a substituted variable name, and that a saved or added list may not
	 * replace unless its name was written literally. Compared case-insensitively.
	 */
	private static final String[] RESERVED_DYNAMIC_KEYS = new String[]{
		"server_item", "jumpCount", "findCount", "job_max_runtime_hours", "job_max_runtime_minutes",
		"task_max_runtime_hours", "task_max_runtime_minutes", "start", "end", "scheduleName", "SESSION_RID",
		"log_file", "user_log_path", "user_log_file", "job_log_name", "id", "status", "final_status", "active_items", 
		"connections", "settings", "history_obj_path", "errors", "error_tasks", "last_error", "last_scope", 
		"items", "newItems", "tracker", "user", "user_info", "return_tracker", "restore_job", "waitQueue", "running_threads", 
		"new_job_id", "updated_last_success_times", "file_time_updater_started", "lastUploadStats", "last_execute_log", 
		"filtered_count", "selected_users"
	};
	/**
	 * Item keys that parsed properties, json or xml output may not overwrite unless allow_protected_item_keys
	 * is enabled. Compared case-insensitively.
	 */
	private static final String[] PROTECTED_ITEM_KEYS = new String[]{
		"url", "url_2", "path", "name", "type", "protocol", "vItem", "vItems", "metaInfo", "uploadStats",
		"downloadStats", "execute_log", "acceptAnyCert", "trustore_path", "login_config", "kerberos_config",
		"ssh_two_factor", "box_client_id", "box_enterprise_id", "box_public_key_id", "box_jwt_config_content",
		"box_store_jwt_json", "user_realm", "auth_security", "gateway_url_prefix", "dropbox_team_member_email",
		"onedriveTenant", "onedrive_user_id", "onedrive_my_shares", "onedrive_share_name", "team_drive",
		"gdrive_corpora", "secure_data", "dfs_enabled", "s3_acl", "pasv",
		"properties_parse_start", "properties_parse_end", "json_parse_start", "json_parse_end",
		"xml_parse_start", "xml_parse_end", "load_list_start", "load_list_end", "save_list_start",
		"save_list_end", "add_list_start", "add_list_end", "sign_hmacsha256_end"
	};
	/**
	 * Item key prefixes that parsed output may not overwrite, matched against the lower-cased key.
	 */
	private static final String[] PROTECTED_ITEM_PREFIXES = new String[]{
		"the_file_", "connect_", "vfs_", "oauth", "keyvault", "oidc_",
		"script", "s3_rolesanywhere", "s3_assume_role", "s3_roles_with_webidentity", "azure_user_delegation_",
		"sharepoint_", "smb3_", "server_side_encrypt",
		"custom_allowed", "custom_enable", "custom_supports", "sign_hmacsha256_start"
	};
	/**
	 * Item key fragments that parsed output may not overwrite, matched anywhere in the lower-cased key.
	 */
	private static final String[] PROTECTED_ITEM_CONTAINS = new String[]{
		"password", "passphrase", "secret", "credential", "token", "private_key", "privatekey",
		"keystore", "keytab", "key_pass", "key_path", "key_location", "host_key", "_pass", "dmz",
		"_script", "shared_url"
	};
	public UserVariableTask(Properties preferences, Vector items, Properties info, Vector threads) {
		super(preferences, items, info, threads);
	}

	@Override
	public void run() {
		// Held outside the try so the placeholder can be removed at the end whether the run
		// succeeds or throws.
		Properties fake_item = null;
		try{
			// The Vector clone is shallow, so clearing or appending to newItems leaves items as it
			// was, but puts into an item's Properties change the same object that items holds.
			newItems = (Vector)items.clone();
			// With no input items, one placeholder item lets every pair still run once, for
			// example to set a GLOBAL_ variable.
			if(items.size()==0){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				newItems.addElement(fake_item);
			}
			lastItem = null;
			boolean found_item = false;
			Properties connectProfile = new Properties();
			// The task name is expanded against a throwaway item and read as a connection profile;
			// its keys are later copied into each matching item with a connect_ prefix.
			if(prefs.getProperty("name").indexOf("{connect_start}")>=0){
				String current_name = prefs.getProperty("name");
				Properties fake_item2 = new Properties();
				fake_item2.put("url", "virtual://nothing");
				current_name = replace_vars_path(current_name, fake_item2, info);
				connectProfile = loadConnectProfile(new VRL(current_name));
			}
			// This first pass only counts matches, so filtered_count is already in user_info when
			// the pair values are expanded; for example, 3 of 5 urls matching gives "3".
			int filtered_count = 0;
			for(int x=0; x<newItems.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)newItems.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0))
					filtered_count++;
			}
			Properties user_info = (Properties)info.get("user_info");
			// A new user_info is put back into info so that USER_INFO_ writes and filtered_count
			// are stored where info holds them.
			if(user_info == null){
				user_info = new Properties();
				user_info.put("site", "(SERVER_VIEW)");
			}
			info.put("user_info", user_info);
			user_info.put("filtered_count", ""+filtered_count);
			boolean allow_protected = prefs.getProperty("allow_protected_item_keys", "false").equals("true");
			Vector extra_items = new Vector();
			// Pairs are read as varName/varValue, then varName1, varName2 and so on up to 999; the
			// first missing name ends the scan, so a gap hides all later pairs.
			for(int xx=0; xx<1000; xx++){
				String addon = ""+xx;
				if(xx==0)
					addon = "";
				if(!prefs.containsKey("varName"+addon))
					break;
				String rawName = prefs.getProperty("varName"+addon, "");
				String rawValue = prefs.getProperty("varValue"+addon, "");
				// The scope is taken from the literal name, upper-cased, so prefix matching
				// ignores case and substituted text cannot change the scope.
				String scope = rawName.toUpperCase();
				// A value containing {share:} is expanded once against the whole item list and reused for every item.
				String val2 = null;
				// The inert flag from the shared expansion is kept so restorePinned later undoes
				// exactly what that expansion did.
				boolean val2_inert_on = false;
				if(rawValue.indexOf("{share:")>=0){
					// The begin/end calls are paired through finally, so the template state is
					// ended even when expansion throws.
					boolean outermost2 = beginRawTemplate(rawValue);
					try{
						val2 = replace_varsInert(rawValue, newItems, info);
						val2_inert_on = Common.inertValuesEnabled();
					}finally{
						endRawTemplate(outermost2);
					}
				}
				for(int x=0; x<newItems.size(); x++){
					Start.checkStatus(tracker, this);
					Properties item = (Properties)newItems.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)){
						found_item = true;
						lastItem = item;
						Start.checkStatus(tracker, this);
						Enumeration keys = connectProfile.keys();
						while(keys.hasMoreElements()){
							String key2 = keys.nextElement().toString();
							item.put("connect_"+key2, connectProfile.getProperty(key2));
						}
						// The name is expanded per item, so one pair can write a different key for
						// each item.
						String key = replace_vars_line(rawName, item, info); // allow key var substitution
						// Expand the value with substituted marker characters kept inert.
						String valInert;
						boolean markers_inert;
						if(val2!=null){
							valInert = val2;
							markers_inert = val2_inert_on;
						}else{
							boolean outermost = beginRawTemplate(rawValue);
							try{
								valInert = expandInert(rawValue, item, info, 0);
								markers_inert = Common.inertValuesEnabled();
							}finally{
								endRawTemplate(outermost);
							}
						}
						// {index} becomes the item's position in newItems, counting non-matching
						// items too; the third item gets "2".
						if((scope.startsWith("ITEM_") && !scope.startsWith("ITEM_EXECUTE_LOG")) && rawValue.indexOf("{index}")>=0)
							valInert = Common.replace_str(valInert, "{index}", ""+x);
						// val is the restored value to store, while valInert stays unrestored so
						// the marker searches below only see markers that were not produced by
						// substitution.
						String val = restorePinned(valInert, markers_inert);
						// True when the name contained variables that were substituted.
						boolean name_substituted = !rawName.equals(key);
						// The first matching prefix wins, which is why ITEM_EXECUTE_LOG is tested
						// before ITEM_; the stored key keeps its prefix, so ITEM_x is stored as
						// "ITEM_x".
						if(scope.startsWith("GLOBAL_")){
							if(Common.System2.get("global_variables")==null)
								Common.System2.put("global_variables", new Properties());
							Properties global_variables = (Properties)Common.System2.get("global_variables");
							global_variables.put(key, val);
							if(task_bridge!=null)
								task_bridge.getClass().getDeclaredMethod("setGlobalVariable", Object.class, Object.class).invoke(task_bridge, key, val);
						}else if(scope.startsWith("PERSIST_")){
							// An empty value deletes the key; every write stamps "time" and saves
							// the whole table, and the file's modified time is set to that same
							// stamp.
							Properties persistent_variables = (Properties)Common.System2.get("persistent_variables");
							if(persistent_variables == null)
								persistent_variables = new Properties();
							persistent_variables.put(key, val);
							if(val.equals(""))
								persistent_variables.remove(key);
							long time = System.currentTimeMillis();
							persistent_variables.put("time", ""+time);
							Common.writeXMLObject(System.getProperty("crushftp.prefs")+"persistent_job_variables.XML", persistent_variables, "variables");
							new File(System.getProperty("crushftp.prefs")+"persistent_job_variables.XML").setLastModified(time);
						}else if(scope.startsWith("USER_INFO_")){
							user_info.put(key, val);
						}else if(scope.startsWith("ITEM_EXECUTE_LOG")){
							item.put("execute_log", val);
						}else if(scope.startsWith("ITEM_")){
							item.put(key, val);
						}else if(scope.startsWith("INFO_")){
							info.put(key, val);
						}else if(name_substituted && isReservedDynamicKey(key)){
							msg("Refusing to set reserved job key from a substituted variable name: "+key);
						}else{
							tracker.put(key, val);
							info.put(key, val);
						}
						// Marker contents are taken from the inert expansion and restored afterwards.
						String inner = markerInner(rawValue, valInert, markers_inert, "{properties_parse_start}", "{properties_parse_end}");
						if(inner!=null){
							// Properties.load parses the text as a properties file, and each key
							// goes through putParsed.
							Properties tmp = new Properties();
							tmp.load(new StringReader(inner));
							Enumeration pkeys = tmp.keys();
							while(pkeys.hasMoreElements()){
								String pkey = pkeys.nextElement().toString();
								putParsed(item, pkey, tmp.getProperty(pkey, ""), allow_protected);
							}
						}
						// Loading a list empties the current items. The named list then replaces
						// extra_items, which are appended after all pairs are done. If no such
						// list exists in info, extra_items becomes empty.
						inner = markerInner(rawValue, valInert, markers_inert, "{load_list_start}", "{load_list_end}");
						if(inner!=null){
							// Loading a list clears newItems while the loop over it is still
							// running, so later pairs and later loop steps see an empty list until
							// extra_items is appended at the end.
							newItems.clear();
							extra_items = (Vector) info.get(inner);
							if(extra_items==null)
								extra_items = new Vector();
						}
						// A list name that names a reserved job key is refused unless it was written literally.
						inner = markerInner(rawValue, valInert, markers_inert, "{save_list_start}", "{save_list_end}");
						if(inner!=null){
							if(listNameRefused(rawValue, "{save_list_start}", "{save_list_end}", inner))
								msg("Refusing to save a list over reserved job key: "+inner);
							else{
								// The saved list holds the newItems entries that match the filter
								// at this moment, as shared objects rather than copies.
								Vector list_copy = new Vector();
								// Write down the items in the given list
								for(int xxx=0; xxx<newItems.size(); xxx++){
									Start.checkStatus(tracker, this);
									Properties item2 = (Properties)newItems.elementAt(xxx);
									String url2 = item2.getProperty("url");
									// The filter is expanded against the current item, not against
									// item2.
									if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url2), false, 0))
										list_copy.addElement(item2);
								}
								info.put(inner, list_copy);
							}
						}
						inner = markerInner(rawValue, valInert, markers_inert, "{add_list_start}", "{add_list_end}");
						if(inner!=null){
							if(listNameRefused(rawValue, "{add_list_start}", "{add_list_end}", inner))
								msg("Refusing to add to a list over reserved job key: "+inner);
							else{
								Vector v = (Vector) info.get(inner);
								if(v==null)
									v = new Vector();
								// The current item object itself is appended, and the list is
								// created when info has no entry under that name.
								v.addElement(item);
								info.put(inner, v);
							}
						}
						inner = markerInner(rawValue, valInert, markers_inert, "{json_parse_start}", "{json_parse_end}");
						if(inner!=null){
							Object obj = JSONValue.parse(inner);
							if(obj instanceof JSONArray){
								JSONArray ja = (JSONArray)obj;
								for(int xxx=0; xxx<ja.size(); xxx++){
									Properties item2 = (Properties)item.clone();
									item2.put("url", "json://"+xxx+"/");
									Object obj2 = ja.get(xxx);
									if(obj2 instanceof JSONObject){
										JSONObject jo = (JSONObject)obj2;
										Object entries[] = jo.entrySet().toArray();
										for(int i=0; i<entries.length; i++){
											// The key is the entry's text up to its first '='.
											String key2 = entries[i].toString().split("=")[0];
											putParsed(item2, key2, ""+jo.get(key2), allow_protected);
										}
									}
									extra_items.addElement(item2);
								}
							}else if(obj instanceof JSONObject){
								JSONObject jo = (JSONObject)obj;
								Object entries[] = jo.entrySet().toArray();
								for(int i=0; i<entries.length; i++){
									String key2 = entries[i].toString().split("=")[0];
									putParsed(item, key2, ""+jo.get(key2), allow_protected);
								}
							}
						}
						inner = markerInner(rawValue, valInert, markers_inert, "{xml_parse_start}", "{xml_parse_end}");
						if(inner!=null){
							// The text is parsed from its UTF-8 bytes; a Properties result adds
							// its keys directly, and a Vector result adds each element's keys as
							// v_<index>_<key>, e.g. v_0_name.
							ByteArrayInputStream bais = new ByteArrayInputStream(inner.getBytes("UTF-8"));
							Object xml_obj = Common.readXMLObject(bais);
							if(xml_obj instanceof Properties){
								Properties p = (Properties)xml_obj;
								Enumeration pkeys = p.keys();
								while(pkeys.hasMoreElements()){
									String pkey = pkeys.nextElement().toString();
									putParsed(item, pkey, p.getProperty(pkey, ""), allow_protected);
								}
							}
							if(xml_obj instanceof Vector){
								Vector v = (Vector)xml_obj;
								for(int xxx=0; xxx<v.size(); xxx++){
									Object vo = v.get(xxx);
									if(vo instanceof Properties){
										Properties p = (Properties)vo;
										Enumeration pkeys = p.keys();
										while(pkeys.hasMoreElements()){
											String pkey = pkeys.nextElement().toString();
											putParsed(item, "v_"+xxx+"_"+pkey, p.getProperty(pkey, ""), allow_protected);
										}
									}
								}
							}
						}
						// The raw value decides whether to sign, but positions are found in the
						// inert expansion, so a '}' produced by substitution cannot end the key
						// early. The key runs from the colon to the next '}' and is
						// Base64-decoded; the message runs up to the end marker and is signed as
						// UTF-8 bytes.
						if(rawValue.indexOf("{sign_hmacsha256_start:")>=0){
							int sign_start = valInert.indexOf("{sign_hmacsha256_start:");
							int pass_end = sign_start<0?-1:valInert.indexOf("}", sign_start);
							int sign_end = pass_end<0?-1:valInert.indexOf("{sign_hmacsha256_end}", pass_end);
							if(sign_start<0 || pass_end<0 || sign_end<0)
								throw new Exception("Variable marker {sign_hmacsha256_start:} has no matching {sign_hmacsha256_end} in task "+prefs.getProperty("name", ""));
							String pass = valInert.substring(sign_start+"{sign_hmacsha256_start:".length(), pass_end);
							String value = valInert.substring(pass_end+1, sign_end);
							pass = restorePinned(pass, markers_inert);
							value = restorePinned(value, markers_inert);
							Mac mac = Mac.getInstance("HmacSHA256");
							mac.init(new SecretKeySpec(Base64.decode(pass), "HmacSHA256"));
							String signed_signature = new String(Base64.encodeBytes(mac.doFinal(value.getBytes("UTF-8"))));
							item.put("sign_hmacsha256_value", signed_signature);
						}
						log(true, "true", item);
						// Masking applies only to the log message; the stored value keeps the real
						// text.
						if(key.toLowerCase().indexOf("password")>=0)
							val = "**********";
						msg(key+"="+val);
						addStat(item, true);
						// Either setting stops this pair after its first matching item; the next
						// pair still scans every item.
						if(prefs.getProperty("use_first", "false").equals("true") || prefs.getProperty("process_first", "false").equals("true"))
							break;
					}
				}
			}
			// Items from loaded lists and JSON arrays are appended once, after all pairs, so the
			// pairs themselves never run on them.
			newItems.addAll(extra_items);
			// lastItem is the item most recently looked at by the loops, which is set before the
			// filter test.
			if(found_item && prefs.getProperty("remove_item", "false").equals("true"))
				newItems.remove(lastItem);
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// An item left out of newItems, for example after a load_list clear, is put back so
			// the failing item is not dropped.
			if(lastItem != null && newItems.indexOf(lastItem)<0)
				newItems.addElement(lastItem);
		}
		if(fake_item!=null)
			newItems.remove(fake_item);
	}
	/**
	 * The text between a marker pair in the expanded value, with inert characters restored. Returns null when the raw
	 * value does not contain the start marker; throws when the pair is missing from the expanded value.
	 */
	private String markerInner(String rawValue, String valInert, boolean inert, String startMarker, String endMarker) throws Exception{
		if(rawValue.indexOf(startMarker)<0)
			return null;
		int s = valInert.indexOf(startMarker);
		// The end marker is searched only after the start marker; for
		// "{json_parse_start}{}{json_parse_end}" the span is "{}".
		int e = s<0?-1:valInert.indexOf(endMarker, s+startMarker.length());
		if(s<0 || e<0)
			throw new Exception("Variable marker "+startMarker+" has no matching "+endMarker+" in task "+prefs.getProperty("name", ""));
		String span = valInert.substring(s+startMarker.length(), e);
		return restorePinned(span, inert);
	}
	// Turns the inert placeholder characters back into '{', '}' and '%'.
	private static String restorePinned(String s, boolean inert){
		// With inert off, or a null string, the text is returned unchanged.
		if(inert && s!=null)
			return s.replace('\ue000', '{').replace('\ue001', '}').replace('\ue002', '%');
		return s;
	}
	// A reserved list name is refused unless it was written literally between the markers in the raw value.
	private boolean listNameRefused(String rawValue, String startMarker, String endMarker, String inner){
		if(!isReservedDynamicKey(inner))
			return false;
		int s = rawValue.indexOf(startMarker);
		int e = s<0?-1:rawValue.indexOf(endMarker, s+startMarker.length());
		// If the markers are not both in the raw value, the name came from substitution and is
		// refused. Raw text "{save_list_start}items{save_list_end}" is allowed, while a variable
		// that expands to "items" is not.
		if(s<0 || e<0)
			return true;
		return !rawValue.substring(s+startMarker.length(), e).equals(inner);
	}
	/**
	 * Returns false when the key is refused; every caller here ignores the result and goes on with
	 * the next key.
	 */
	private boolean putParsed(Properties item, String key, String value, boolean allow_protected){
		// Parsed output may not replace protected item fields unless explicitly allowed.
		if(!allow_protected && isProtectedItemKey(key)){
			msg("Refusing parsed key that would replace a protected item field: "+key);
			return false;
		}
		item.put(key, value);
		return true;
	}
	/**
	 * Linear, case-insensitive scan of RESERVED_DYNAMIC_KEYS.
	 */
	public static boolean isReservedDynamicKey(String key){
		for(int x=0; x<RESERVED_DYNAMIC_KEYS.length; x++){
			if(RESERVED_DYNAMIC_KEYS[x].equalsIgnoreCase(key))
				return true;
		}
		return false;
	}
	/**
	 * A key is protected by an exact match, a prefix, or a fragment: "S3_ACL" matches exactly,
	 * "Connect_host" by prefix, and "db_pass" by the fragment "_pass".
	 */
	public static boolean isProtectedItemKey(String key){
		for(int x=0; x<PROTECTED_ITEM_KEYS.length; x++){
			if(PROTECTED_ITEM_KEYS[x].equalsIgnoreCase(key))
				return true;
		}
		String lower = key.toLowerCase();
		for(int x=0; x<PROTECTED_ITEM_PREFIXES.length; x++){
			if(lower.startsWith(PROTECTED_ITEM_PREFIXES[x]))
				return true;
		}
		for(int x=0; x<PROTECTED_ITEM_CONTAINS.length; x++){
			if(lower.indexOf(PROTECTED_ITEM_CONTAINS[x])>=0)
				return true;
		}
		return false;
	}
}
