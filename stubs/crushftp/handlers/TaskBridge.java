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
}
