// Stand-in for the host's task bridge: job files, host settings, stats and alerts, done plainly in this process.
package crushftp.handlers;

import com.crushftp.client.As2Msg;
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

	/** Pending sizes of the Http tasks' retry queues, by schedule and task name, as the host's monitor shows them. */
	public static Properties queue_sizes = new Properties();

	public void updateQueueSize(String queue_name, String size) {
		queue_sizes.put(queue_name, size);
	}

	// the host's settings file: -Dhost.prefs names an XML Properties (Common's form) whose keys go into System2,
	// all but the licence level
	static {
		try {
			if (System.getProperty("host.prefs") != null) {
				Properties p = (Properties) Common.readXMLObject(new File_S(System.getProperty("host.prefs")));
				p.remove("enterprise_level");
				Common.System2.putAll(p);
			}
			// the host's prefs folder (here the working folder unless set) keeps the PERSIST_ variables, loaded at start
			if (System.getProperty("crushftp.prefs") == null)
				System.setProperty("crushftp.prefs", "./");
			File_S persist = new File_S(System.getProperty("crushftp.prefs") + "persistent_job_variables.XML");
			Common.System2.put("persistent_variables", persist.exists() ? Common.readXMLObject(persist) : new Properties());
			// the host registers the BouncyCastle provider at its start (CMS asks for "BC" by name)
			Common.configureBC();
		} catch (Exception e) {
			Common.log("SERVER", 0, e);
		}
	}

	/** The host's PGP keystore: the keyring file that pgp_keystore_path in System2 names. */
	public com.didisoft.pgp.KeyStore getPGPKeystore() throws Exception {
		return new com.didisoft.pgp.KeyStore(Common.System2.getProperty("pgp_keystore_path", ""));
	}

	// Not on a Pi: pi4j's own simulated board stands for the GPIO header, set before the first task asks pi4j for its
	// controller (every task loads this bridge first).
	static {
		try {
			java.io.File model = new java.io.File("/proc/device-tree/model");
			if (!model.exists() || !new String(java.nio.file.Files.readAllBytes(model.toPath())).contains("Raspberry Pi"))
				simulateGpio();
		} catch (Exception e) {
			Common.log("SERVER", 0, e);
		}
	}

	// pi4j's factory keeps one controller, whose shutdown would load pi4j's native library for its interrupt thread
	// and stop pi4j's event threads for the whole process; this one's shutdown stops the simulated board and hands
	// the factory a fresh one
	static void simulateGpio() throws Exception {
		com.pi4j.io.gpio.GpioFactory.setDefaultProvider(new com.pi4j.io.gpio.SimulatedGpioProvider() {
			// an input that nothing drove reads its pull level
			public com.pi4j.io.gpio.PinState getState(com.pi4j.io.gpio.Pin pin) {
				com.pi4j.io.gpio.PinState s = super.getState(pin);
				if (s != null)
					return s;
				com.pi4j.io.gpio.PinPullResistance pull = getPullResistance(pin);
				return pull == com.pi4j.io.gpio.PinPullResistance.PULL_UP ? com.pi4j.io.gpio.PinState.HIGH : pull == com.pi4j.io.gpio.PinPullResistance.PULL_DOWN ? com.pi4j.io.gpio.PinState.LOW : null;
			}
		});
		java.lang.reflect.Field f = com.pi4j.io.gpio.GpioFactory.class.getDeclaredField("controller");
		f.setAccessible(true);
		f.set(null, new com.pi4j.io.gpio.impl.GpioControllerImpl() {
			boolean down = false;

			public synchronized void shutdown() {
				if (down)
					return;
				down = true;
				com.pi4j.io.gpio.GpioFactory.getDefaultProvider().shutdown();
				try {
					simulateGpio();
				} catch (Exception e) {
				}
			}

			public boolean isShutdown() {
				return down;
			}
		});
	}

	/** The AS2 v2 messages of this process, by uuid: the recorded request, its state and answer. */
	public static Properties as2v2_records = new Properties();

	/** The host's AS2 v2 service: admits the task, records messages, settles each POST and hands on asynchronous MDNs. */
	public Properties as2v2(Properties req) throws Exception {
		String op = req.getProperty("op", ""), uuid = req.getProperty("uuid", "");
		Properties a = new Properties(), r = (Properties) as2v2_records.get(uuid);
		a.put("ok", "true");
		if (op.equals("gate")) {
			a.put("ready", "true");
			a.put("reason", "");
			a.put("task_version", Common.System2.getProperty("as2v2_task_version", "1.2"));
			a.put("policy_floor", Common.System2.getProperty("as2v2_task_policy_floor", ""));
			a.put("product_version", "" + Common.V());
		} else if (op.equals("out_record")) {
			r = (Properties) req.clone();
			r.put("state", "recorded");
			as2v2_records.put(uuid, r);
			for (int x = 0; x < Integer.parseInt(req.getProperty("pm.header_count", "0")); x++) {
				String h = new String(java.util.Base64.getDecoder().decode(req.getProperty("pm_header_b64." + x)), "UTF8");
				if (h.toLowerCase().startsWith("receipt-delivery-option:"))
					As2Msg.listen(h.substring(h.indexOf(':') + 1).trim());
			}
		} else if (op.equals("out_result") && r != null) {
			byte[] raw = req.containsKey("raw_b64") ? java.util.Base64.getDecoder().decode(req.getProperty("raw_b64")) : null;
			as2v2Settle(r, a, req.getProperty("outcome", ""), req.getProperty("final", "").equals("true"), raw, req.getProperty("detail", ""));
		} else if (op.equals("out_poll")) {
			String[] uuids = req.getProperty("uuids", "").split(",");
			for (int x = 0; x < uuids.length; x++) {
				r = (Properties) as2v2_records.get(uuids[x]);
				Properties got = r == null ? null : (Properties) As2Msg.received.get(r.getProperty("pm.message_id", ""));
				Properties b = new Properties();
				if (r == null)
					b.put("state", "unknown");
				else if (!r.getProperty("state").equals("pending") || got == null)
					b.put("state", r.getProperty("state"));
				else
					as2v2Settle(r, b, "", true, (byte[]) got.get("raw"), "");
				Enumeration keys = b.keys();
				while (keys.hasMoreElements()) {
					String k = "" + keys.nextElement();
					a.put(uuids[x] + "." + k, b.getProperty(k));
				}
			}
		} else {
			a.put("ok", "false");
			a.put("error", r == null ? "no record of the message " + uuid : "unknown op " + op);
		}
		return a;
	}

	/** Decides a message's state from the reported outcome, or from its MDN (checked with the partner cert and the MIC sent). */
	void as2v2Settle(Properties r, Properties a, String outcome, boolean last, byte[] raw, String detail) throws Exception {
		if (raw != null) {
			a.put("raw_b64", java.util.Base64.getEncoder().encodeToString(raw));
			try {
				String cert = r.getProperty("trust.cert.0");
				Properties mdn = As2Msg.readMdn(raw, cert == null ? null : (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(cert))));
				a.put("item.mic", mdn.getProperty("received-content-mic", ""));
				a.put("item.disposition", mdn.getProperty("disposition", ""));
				if (outcome.equals("")) {
					outcome = As2Msg.outcome(mdn, r.getProperty("pm.mic", ""));
					detail = mdn.getProperty("disposition", "");
				}
			} catch (Exception e) {
				outcome = "FATAL";
				detail = "the MDN could not be read: " + e.getMessage();
			}
		}
		boolean ok = outcome.startsWith("DELIVERED") || outcome.equals("ACCEPTED");
		String state = ok ? "delivered" : outcome.equals("ASYNC_PENDING") ? "pending" : outcome.equals("RETRYABLE") && !last ? "retrying" : "failed";
		r.put("state", state);
		a.put("state", state);
		a.put("outcome", outcome);
		a.put("detail", detail);
		a.put("item.as2_outcome", outcome);
		a.put("item.mdn_result", ok ? "" : outcome + ": " + detail);
	}

	// the host's state values, e.g. "incoming_transfers" (a Vector of uploads in progress), from System2
	public Object siVG(String key) {
		return Common.System2.get(key);
	}

	// a new Start runs the job as an event on the items; info ends with its tracker and newItems (RunJob uses it too)
	public static void runJob(Properties job, Vector items, Properties event, Properties info) throws Exception {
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

	/** Transfers in progress as the host's monitor lists them (non-local copies), and the bytes they moved. */
	public static Vector current_items = new Vector();
	public static long bytes_received = 0, bytes_sent = 0;

	public void add_current_item(Properties item) {
		current_items.addElement(item);
	}

	public void remove_current_item(Properties item) {
		current_items.remove(item);
	}

	public synchronized void addTotalBytesReceived(Properties item, String bytes) {
		bytes_received += Long.parseLong(bytes);
	}

	public synchronized void addTotalBytesSent(Properties item, String bytes) {
		bytes_sent += Long.parseLong(bytes);
	}

	/** The preview folder the preview worker made for the item (previews/ + its path in the jobs folder), or "". */
	public String getPreviewPath(Properties item) throws Exception {
		java.io.File f = new java.io.File(System.getProperty("crushftp.jobs_location", "./") + "previews/" + new com.crushftp.client.VRL(item.getProperty("url")).getPath());
		return f.exists() ? f.getPath() : "";
	}
}
