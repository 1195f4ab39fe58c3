package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Variables;

import crushftp.server.ServerStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Base of every task: the fields Start fills in, the run protocol (go(Date) -> go() -> run()),
 * job logging, variable substitution and client helpers shared by the tasks.
 */
public class Task {
	public Properties prefs;
	public Vector items;
	public Properties info;
	public Vector threads;
	public Vector newItems = new Vector();
	public Properties tracker = new Properties();
	public Properties lastItem = null;
	public Object task_bridge = null;
	public Exception error = null;
	public Start parentObj = null;
	public Properties activity = new Properties();
	public Properties pools = new Properties();
	public Vector clientLogIn = new Vector();
	public Vector clientLogOut = new Vector();
	public Date d = new Date();
	public Vector tasks_2 = new Vector();
	public boolean end_here = false;
	public boolean use_safe_url = false;
	public boolean waitingForExit = false;
	public boolean debug = false;
	public Properties task_thread_status = new Properties();
	// nesting of begin/endRawTemplate; while > 0 substituted values are kept inert
	int raw_depth = 0;

	/**
	 * Static, so appends from every task in the process take turns and lines from parallel tasks
	 * sharing one log file never interleave.
	 */
	static final Object LOG_LOCK = new Object();
	static Object bridge = null;
	static boolean bridge_loaded = false;
	static String hostname = null;
	// item keys that say how to reach the file, handed on by copyOverImportantKeys
	static final String[] IMPORTANT_PREFIXES = { "ssh_", "s3_", "azure_", "gdrive_", "onedrive", "sharepoint_", "box_", "dropbox_", "smb3_" };
	static final String[] IMPORTANT_KEYS = { "acceptAnyCert", "trustore_path", "keystore_path", "keystore_pass", "pasv", "use_dmz", "secure_data", "dfs_enabled", "user_realm", "login_config", "kerberos_config", "auth_security", "team_drive" };

	public Task() {
		this(new Properties(), new Vector(), new Properties(), new Vector());
	}

	public Task(Properties prefs, Vector items, Properties info, Vector threads) {
		this.prefs = prefs;
		this.items = items;
		this.info = info;
		this.threads = threads;
		task_bridge = getBridge();
	}

	// the host's bridge, loaded once by name; null when the class is absent
	static synchronized Object getBridge() {
		if (!bridge_loaded) {
			// Set before the attempt, so a class that fails to load is not tried again on later
			// constructions.
			bridge_loaded = true;
			try {
				bridge = Class.forName("crushftp.handlers.TaskBridge").getDeclaredConstructor().newInstance();
			} catch (Throwable e) {
				bridge = null;
			}
		}
		return bridge;
	}

	public void go(Date d) throws Exception {
		this.d = d;
		go();
	}

	/**
	 * The base answers null. run() is the part a plain subclass replaces.
	 */
	public Task go() throws Exception {
		run();
		return null;
	}

	// a plain task passes its items on unchanged
	public void run() {
		newItems.addAll(items);
	}

	public Vector getNewItems() throws Exception {
		return newItems;
	}

	public void setTasks(Vector tasks) throws Exception {
		tasks_2 = tasks;
	}

	public void setStart(Start start) throws Exception {
		parentObj = start;
	}

	public Object getTaskTools() throws Exception {
		return this;
	}

	public void msg(String s) {
		write(s, true);
	}

	// host: also echo the line to the host log when debug is on
	public void msg(String s, boolean host) throws Exception {
		write(s, host);
	}

	public void msg(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		write(sw.toString().trim(), false);
		if (debug)
			Common.log("SERVER", 0, e);
	}

	// one timestamped line in the job log (tracker, else info "log_file"), and the host log when debug is on
	void write(String s, boolean host) {
		String name = prefs == null ? "" : prefs.getProperty("name", "");
		String line = (name.equals("") ? "" : name + ":") + s;
		// The tracker's log_file wins over info's. With neither set, the line goes only to the
		// host log, and only when host and debug are both true.
		String log_file = tracker != null && tracker.getProperty("log_file") != null ? tracker.getProperty("log_file") : info == null ? null : info.getProperty("log_file");
		if (log_file != null)
			append(log_file, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "|" + line + "\r\n");
		if (host && debug)
			Common.log("SERVER", 0, "QualaLor:" + line);
	}

	static void append(String path, String text) {
		synchronized (LOG_LOCK) {
			// Opened in append mode and closed per call. A failed write is reported to the host
			// log at level 1 and never thrown to the task.
			try (FileOutputStream out = new FileOutputStream(path, true)) {
				out.write(text.getBytes("UTF8"));
			} catch (Exception e) {
				Common.log("SERVER", 1, "Job log write failed:" + path + ":" + e);
			}
		}
	}

	/**
	 * Writes the task's success_log / failure_log line (prefs *_log=true) to *_log_file, once per
	 * item (a Vector gives one line per element, null uses lastItem). {message} is the text given.
	 */
	public void log(boolean success, String s, Object item) {
		String kind = success ? "success" : "failure";
		// Only the exact value "true" turns the log on.
		if (!prefs.getProperty(kind + "_log", "false").equals("true"))
			return;
		Vector v = new Vector();
		if (item instanceof Vector)
			v.addAll((Vector) item);
		else
			v.addElement(item == null ? lastItem : item);
		Properties first = v.size() > 0 && v.elementAt(0) instanceof Properties ? (Properties) v.elementAt(0) : null;
		// The file name is filled from the first item only, so all lines of one call go to one
		// file.
		String path = expand(prefs.getProperty(kind + "_log_file", "./" + kind + ".log"), first, info, true, false);
		if (path.indexOf("://") >= 0)
			path = new VRL(path).getPath();
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < v.size(); x++) {
			Properties p = v.elementAt(x) instanceof Properties ? (Properties) v.elementAt(x) : null;
			// The default gives "OK : send" plus CRLF for a task named send. {message} is replaced
			// after expansion, so braces inside s are never read as tokens. An item or scope
			// holding a "message" key would fill the token first.
			String line = expand(prefs.getProperty(kind + "_log_line", (success ? "OK" : "FAIL") + " : {taskName}{r}{n}"), p, info, false, false);
			sb.append(Common.replace_str(line, "{message}", s));
		}
		// Made absolute first, so a bare file name still has a parent folder to create.
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		// An empty Vector writes no bytes but still creates the file.
		append(path, sb.toString());
	}

	// a transfer stat for the host's job statistics, when the job has a stats session
	public void addStat(Properties item, boolean success) {
		try {
			if (item == null || tracker == null || tracker.getProperty("SESSION_RID") == null || Common.V() < 9 || ServerStatus.thisObj == null || ServerStatus.thisObj.statTools == null)
				return;
			// Without a Start the item itself is the stat.
			Properties stat = parentObj != null ? parentObj.getStatItem(item, null, success) : item;
			ServerStatus.thisObj.statTools.add_item_stat("127.0.0.2", tracker.getProperty("id") + "_" + tracker.getProperty("scheduleName", "job"), tracker.getProperty("SESSION_RID"), stat, "JOB:" + prefs.getProperty("type", "").toUpperCase());
		} catch (Exception e) {
			// Stat failures only reach the job log. The task carries on.
			msg(e);
		}
	}

	public void drainLog() {
		drainLog(false);
	}

	// client log lines go to the job log; "~" lines are details, shown only when details is true
	public void drainLog(boolean details) {
		// The in log is drained fully before the out log.
		Vector[] logs = { clientLogIn, clientLogOut };
		for (int x = 0; x < logs.length; x++) {
			try {
				while (logs[x] != null && logs[x].size() > 0) {
					// Each line is removed as it is read, so a line is logged at most once.
					String s = "" + logs[x].remove(0);
					if (s.startsWith("~") && !details)
						continue;
					msg(s.startsWith("~") ? s.substring(1) : s);
				}
			} catch (Exception e) {
			}
		}
	}

	public String replace_vars_line(String s, Properties item, Properties info) {
		return expand(s, item, info, false, inert());
	}

	public String replace_vars_path(String s, Properties item, Properties info) {
		return expand(s, item, info, true, inert());
	}

	// x fills {inc} (the candidate number of a unique name)
	public String replace_vars_path(String s, Properties item, Properties info, int x) throws Exception {
		return expand(Common.replace_str(s, "{inc}", "" + x), item, info, true, inert());
	}

	public String replace_vars(String s, Vector items, Properties info) throws Exception {
		return expandItems(s, items, info, false, inert());
	}

	public String replace_vars_path(String s, Vector items, Properties info) throws Exception {
		return expandItems(s, items, info, true, inert());
	}

	// item1 wins over item2
	public String replace_vars_line2(String s, Properties item1, Properties item2, Properties info) throws Exception {
		return expand(s, merge(item1, item2), info, false, inert());
	}

	public String replace_vars_path2(String s, Properties item1, Properties item2, Properties info) throws Exception {
		return expand(s, merge(item1, item2), info, true, inert());
	}

	static Properties merge(Properties item1, Properties item2) {
		Properties p = new Properties();
		// item2 goes in first, so keys present in both end up with item1's value.
		if (item2 != null)
			p.putAll(item2);
		if (item1 != null)
			p.putAll(item1);
		return p;
	}

	// a copy of p with the variables of its String values filled from lastItem and info
	public Properties replaceVariablesOnProperties(Properties p) throws Exception {
		Properties p2 = new Properties();
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object val = p.get(key);
			// Non-String values are copied as they are. Path mode means a url here is never
			// masked.
			p2.put(key, val instanceof String ? expand((String) val, lastItem, info, true, false) : val);
		}
		return p2;
	}

	public boolean beginRawTemplate(String s) throws Exception {
		raw_depth++;
		// True only for the outermost begin, which tells the caller whether it must pass true to
		// endRawTemplate.
		return raw_depth == 1;
	}

	public void endRawTemplate(boolean outermost) throws Exception {
		// The outermost end resets the depth whatever it was. Others step down without going below
		// 0.
		raw_depth = outermost ? 0 : Math.max(0, raw_depth - 1);
	}

	// like replace_vars, with '{', '}' and '%' of substituted values kept inert (when the host enables it)
	public String replace_varsInert(String s, Vector items, Properties info) throws Exception {
		return expandItems(s, items, info, false, Common.inertValuesEnabled());
	}

	// like replace_vars_line with inert values; depth is the caller's nesting level and is not used here
	public String expandInert(String s, Properties item, Properties info, int depth) throws Exception {
		return expand(s, item, info, false, Common.inertValuesEnabled());
	}

	boolean inert() {
		try {
			return raw_depth > 0 && Common.inertValuesEnabled();
		} catch (Exception e) {
			// If the host check fails, values stay as they are.
			return false;
		}
	}

	/**
	 * Text between <LINE>...</LINE> or {line_start}...{line_end} is repeated once per item; the
	 * rest is filled from the first item.
	 */
	String expandItems(String s, Vector items, Properties info, boolean path, boolean pin) {
		if (s == null)
			return s;
		// Elements must be Properties, or this throws ClassCastException.
		Properties first = items != null && items.size() > 0 ? (Properties) items.elementAt(0) : null;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (true) {
			String start = "<LINE>", end = "</LINE>";
			int a = indexOfIgnoreCase(s, start, pos);
			int b = indexOfIgnoreCase(s, "{line_start}", pos);
			// Whichever marker comes first is used. The two can never start at the same place.
			if (a < 0 || (b >= 0 && b < a)) {
				a = b;
				start = "{line_start}";
				end = "{line_end}";
			}
			int e = a < 0 ? -1 : indexOfIgnoreCase(s, end, a + start.length());
			// An opening marker without its closing ends the scan. The rest, marker included, is
			// filled from the first item as plain text.
			if (e < 0)
				break;
			sb.append(expand(s.substring(pos, a), first, info, path, pin));
			String body = s.substring(a + start.length(), e);
			// With no items the repeated body vanishes. For example "H<LINE>{name},</LINE>T" over
			// items named a and b gives "Ha,b,T".
			for (int x = 0; items != null && x < items.size(); x++)
				sb.append(expand(body, (Properties) items.elementAt(x), info, path, pin));
			pos = e + end.length();
		}
		return sb.append(expand(s.substring(pos), first, info, path, pin)).toString();
	}

	static int indexOfIgnoreCase(String s, String find, int from) {
		// Compares case-insensitively. A start past the end finds nothing.
		for (int x = from; x <= s.length() - find.length(); x++)
			if (s.regionMatches(true, x, find, 0, find.length()))
				return x;
		return -1;
	}

	// one pass over the {key} tokens; substituted values are not expanded again, an unknown token stays as written
	String expand(String s, Properties item, Properties info, boolean path, boolean pin) {
		// Text with no '{' is returned as it is, without a lookup.
		if (s == null || s.indexOf('{') < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		int i;
		while ((i = s.indexOf('{', pos)) >= 0) {
			int j = s.indexOf('}', i + 1);
			if (j < 0)
				break;
			// The innermost '{' before the '}' opens the token. "x{y{name}" with name=f gives
			// "x{yf".
			int k = s.lastIndexOf('{', j);
			sb.append(s, pos, k);
			String val = lookup(s.substring(k + 1, j), item, info, path);
			if (val == null)
				sb.append(s, k, j + 1);
			else
				sb.append(pin ? val.replace('{', '\ue000').replace('}', '\ue001').replace('%', '\ue002') : val);
			// The scan resumes after the token, so a value that contains "{...}" is never expanded
			// again.
			pos = j + 1;
		}
		return sb.append(s.substring(pos)).toString();
	}

	// order: {r}{n}{t}, {taskName}, {hostname}, then the item, info, user_info, the job (tracker, its settings), global variables, persistent variables, dates
	String lookup(String key, Properties item, Properties info, boolean path) {
		if (key.equals("r"))
			return "\r";
		if (key.equals("n"))
			return "\n";
		if (key.equals("t"))
			return "\t";
		if (key.equals("taskName"))
			return prefs.getProperty("name", "");
		if (key.equals("hostname"))
			return getHostname();
		// Only String values count. A key holding another type in one scope falls through to the
		// next scope.
		Object[] scopes = { item, info, info == null ? null : info.get("user_info"), tracker, tracker == null ? null : tracker.get("settings"), Common.System2.get("global_variables"), Common.System2.get("persistent_variables") };
		for (int x = 0; x < scopes.length; x++) {
			if (scopes[x] instanceof Properties && ((Properties) scopes[x]).get(key) instanceof String) {
				String val = (String) ((Properties) scopes[x]).get(key);
				// text (not paths) shows the url with its password masked when the task asks for it
				if (x == 0 && use_safe_url && !path && key.equals("url")) {
					try {
						val = new VRL(val).safe();
					} catch (Exception e) {
					}
				}
				return val;
			}
		}
		try {
			Variables vars = new Variables();
			vars.setDate(new Date());
			String val = vars.replace_vars_line_date("{" + key + "}", new Properties(), "{", "}");
			// A token the date formatter leaves unchanged is not a date token, so the lookup
			// answers null.
			if (!val.equals("{" + key + "}"))
				return val;
		} catch (Exception e) {
		}
		return null;
	}

	static synchronized String getHostname() {
		if (hostname == null) {
			try {
				hostname = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				// The fallback is cached as well, so the lookup is never retried.
				hostname = "localhost";
			}
		}
		return hostname;
	}

	// copies the task's connection settings onto the client, then the url's own ?k=v options
	public void setClientConfig(Properties prefs, GenericClient c, VRL vrl) throws Exception {
		Enumeration keys = prefs.keys();
		while (keys.hasMoreElements()) {
			String key = "" + keys.nextElement();
			if (prefs.get(key) instanceof String)
				c.setConfig(key, prefs.getProperty(key));
		}
		Properties config = vrl.getConfig();
		// A null config gives an empty enumeration, so config is never dereferenced while null.
		keys = config == null ? new Properties().keys() : config.keys();
		while (keys.hasMoreElements()) {
			String key = "" + keys.nextElement();
			// The url's options are set after the task's, so they win over them.
			c.setConfig(key, config.getProperty(key));
		}
		c.job_info = info;
	}

	// a logged in client for vrl: one cached in pools under its base url, or a new one
	public GenericClient getClient(VRL vrl, Properties prefs, Properties item) throws Exception {
		String base_url = Common.getBaseUrl(vrl.toString());
		// Taking a client out under the lock means two callers never share one pooled client.
		synchronized (pools) {
			Vector pool = (Vector) pools.get(base_url);
			if (pool != null && pool.size() > 0)
				return (GenericClient) pool.remove(0);
		}
		// Built outside the lock, so parallel callers for the same url may each log in a new
		// client.
		GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, this.prefs.getProperty("name", ""));
		setClientConfig(prefs, c, vrl);
		c.setupConfig(GenericClient.copyConnectionItems(item), item);
		// Logs in at the folder that holds the path.
		c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
		return c;
	}

	// keeps a logged in client in pools for the next getClient of the same base url; Start closes the pools
	public void cache_client(VRL vrl, GenericClient c) throws Exception {
		if (c == null)
			return;
		String base_url = Common.getBaseUrl(vrl.toString());
		synchronized (pools) {
			Vector pool = (Vector) pools.get(base_url);
			if (pool == null) {
				pool = new Vector();
				pools.put(base_url, pool);
			}
			// A client cached twice would sit in the pool twice.
			pool.addElement(c);
		}
	}

	// the item gets the task's connection settings, so later tasks reach the file the same way
	public void copyOverImportantKeys(Properties item, String ssh_private_key_pass) throws Exception {
		Enumeration keys = prefs.keys();
		while (keys.hasMoreElements()) {
			String key = "" + keys.nextElement();
			if (!(prefs.get(key) instanceof String))
				continue;
			boolean important = false;
			// Both loops stop at the first match.
			for (int x = 0; x < IMPORTANT_PREFIXES.length && !important; x++)
				important = key.startsWith(IMPORTANT_PREFIXES[x]);
			for (int x = 0; x < IMPORTANT_KEYS.length && !important; x++)
				important = key.equals(IMPORTANT_KEYS[x]);
			if (important)
				item.put(key, prefs.getProperty(key));
		}
		// The key password is copied only when it is non-empty.
		if (ssh_private_key_pass != null && !ssh_private_key_pass.equals(""))
			item.put("ssh_private_key_pass", ssh_private_key_pass);
	}

	// delay * 2^attempt (attempt counts from 0)
	public long set_power_of_two_delay(long delay, int attempt) throws Exception {
		// The attempt is held to 0..30, so the shift stays in range. Delay 1000 with attempt 3
		// gives 8000. A negative attempt gives the delay itself.
		return delay * (1L << Math.max(0, Math.min(attempt, 30)));
	}

	// the host's saved connection profile {connect_start}NAME{connect_end}: connect_profiles/NAME.XML in the jobs folder
	public Properties loadConnectProfile(VRL vrl) throws Exception {
		String s = vrl.toString();
		// Without both markers, substring throws.
		String name = s.substring(s.indexOf("{connect_start}") + "{connect_start}".length(), s.indexOf("{connect_end}")).trim();
		// The folder is joined without a separator, so crushftp.jobs_location must end in one.
		Properties p = (Properties) Common.readXMLObject(new File_S(System.getProperty("crushftp.jobs_location", "./") + "connect_profiles/" + name + ".XML"));
		if (p == null)
			throw new Exception("No connection profile:" + name);
		return p;
	}
}
