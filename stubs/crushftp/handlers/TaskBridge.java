// Stand-in for the host's task bridge: job files, host settings, stats and alerts, done plainly in this process.
package crushftp.handlers;

import com.crushftp.client.Common;
import com.crushftp.client.File_B;
import com.crushftp.client.File_S;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class TaskBridge {
	/** Login stats handed out by add_login_stat, keyed by session rid. */
	public static Properties sessions = new Properties();
	/** Job summaries kept by updateSpecificJobCache, keyed by history path. */
	public static Properties job_cache = new Properties();

	public Properties readJobXMLObject(File_S f) throws Exception {
		return (Properties) Common.readXMLObject(f);
	}

	public Properties readJobXMLObject(Properties settings) throws Exception {
		return settings;
	}

	public void writeXMLObject(String path, Object obj, String root) throws Exception {
		Common.writeXMLObject(path, obj, root);
	}

	public void writeXMLObject(String path, Object obj, String root, String history) throws Exception {
		Common.writeXMLObject(path, obj, root);
	}

	public String SG(String key) {
		return Common.System2.getProperty(key);
	}

	public String BG(String key) {
		return "" + "true".equalsIgnoreCase(SG(key));
	}

	/** Fills {key} from the host's string settings; other text stays as written. */
	public String change_vars_to_values_static(String s, Properties user, Properties item) {
		Enumeration keys = Common.System2.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (Common.System2.get(key) instanceof String)
				s = Common.replace_str(s, "{" + key + "}", Common.System2.getProperty("" + key));
		}
		return s;
	}

	public synchronized String add_login_stat(String user, String ip, String job) {
		Properties stat = new Properties();
		stat.put("user", user);
		stat.put("ip", ip);
		stat.put("job", job);
		stat.put("start", "" + System.currentTimeMillis());
		String rid = "" + (sessions.size() + 1);
		sessions.put(rid, stat);
		return rid;
	}

	public void stats_update_sessions(String rid) {
		Properties stat = (Properties) sessions.get("" + rid);
		if (stat != null)
			stat.put("end", "" + System.currentTimeMillis());
	}

	public void updateSpecificJobCache(Properties summary, String path, String history) {
		job_cache.put(path, summary);
	}

	public void runPluginMessageAlert(String msg, Properties p) {
		Common.log("SERVER", 0, "ALERT:" + msg);
	}

	/** A template is a Properties the host keeps under email_template_NAME. */
	public Properties getEmailTemplate(String name) {
		return (Properties) Common.System2.get("email_template_" + name);
	}

	public String sendEmail(String to, String cc, String bcc, String from, String reply_to, String subject, String body, File_B[] files, Vector mime_types, Vector remote_files) throws Exception {
		return Common.send_mail("127.0.0.1", to, cc, bcc, from, reply_to, subject, body, SG("smtp_server"), SG("smtp_user"), SG("smtp_pass"), BG("smtp_ssl").equals("true"), BG("smtp_html").equals("true"), files, mime_types, remote_files);
	}

	// the host's state values, e.g. "incoming_transfers" (a Vector of uploads in progress), from System2
	public Object siVG(String key) {
		return Common.System2.get(key);
	}

	// a new Start runs the job as an event on the items; info ends with its tracker and newItems
	static void runJob(Properties job, Vector items, Properties event, Properties info) throws Exception {
		info.put("action", "event");
		info.put("event", event);
		info.put("items", items);
		info.put("return_tracker", "true");
		QualaLor.Start start = new QualaLor.Start();
		start.setSettings(job);
		start.run(info);
	}

	// the host's job plug-in: an event_plugin_list of "Job:<name>" runs that job; no other plug-in is here
	public void doEventPlugin(Properties info, Properties event, Vector items) throws Exception {
		String list = event.getProperty("event_plugin_list", "");
		if (!list.startsWith("Job:"))
			throw new Exception("No plug-in is here to run: " + list);
		Properties job = QualaLor.Start.loadJob(list.substring(4));
		if (job == null)
			throw new Exception("No job named " + list.substring(4));
		runJob(job, items, event, info);
	}

	public void doEventPlugin(Properties info, Properties event, Vector items, String s1, String s2) throws Exception {
		doEventPlugin(info, event, items);
	}

	// the linked job (pp "data") runs here on pp "items"; the answer holds its log and its newItems and errors
	public Properties runLinkedJob(Properties pp) throws Exception {
		Properties info = new Properties();
		runJob((Properties) pp.get("data"), (Vector) pp.get("items"), new Properties(), info);
		Properties tracker = (Properties) info.get("tracker");
		Properties result = new Properties();
		result.put("newItems", info.get("newItems") instanceof Vector ? info.get("newItems") : new Vector());
		if (tracker.get("errors") instanceof Vector && ((Vector) tracker.get("errors")).size() > 0)
			result.put("errors", tracker.get("errors"));
		Properties val = new Properties();
		val.put("log_local", new String(java.nio.file.Files.readAllBytes(new File_S(tracker.getProperty("log_file")).toPath()), "UTF-8"));
		val.put("data_local", result);
		return val;
	}

	public Properties runOnDmz(Properties job, String use_dmz, Vector items, Vector log) throws Exception {
		throw new Exception("No DMZ server is connected here: " + use_dmz);
	}

	// "" would mean the agent took the job; no agent is connected here
	public String runAgent(String agent, String id, Properties job) {
		return "No agent is connected here: " + agent;
	}

	public String checkIfAgentSartedToWorkOnJOb(String agent, String id) {
		return "Agent Error: no agent is connected here: " + agent;
	}

	public Properties getAgentResponse(String agent, String id) {
		Properties p = new Properties();
		p.put("error", "Agent Error: no agent is connected here: " + agent);
		return p;
	}

	public void removeResponseFromAgent(String agent, String id) {
		Common.log("SERVER", 2, "No agent holds a response to remove: " + agent + ":" + id);
	}

	// the host shares global variables with its other jobs through System2
	public void setGlobalVariable(Object key, Object val) {
		if (!(Common.System2.get("global_variables") instanceof Properties))
			Common.System2.put("global_variables", new Properties());
		((Properties) Common.System2.get("global_variables")).put(key, val);
	}

	// a plain report: the text parameters, one "key: value" line each, written to reportFolder + reportFilename
	public String runReport(Properties params) throws Exception {
		StringBuffer sb = new StringBuffer("Report " + params.getProperty("reportFilename") + "\r\n");
		for (Object key : new java.util.TreeSet(params.keySet()))
			if (params.get(key) instanceof String)
				sb.append(key + ": " + params.get(key) + "\r\n");
		File_S f = new File_S(new com.crushftp.client.VRL(params.getProperty("reportFolder")).getPath() + params.getProperty("reportFilename"));
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		return sb.toString();
	}
}
