// Stand-in for the host's JobFilesHandler: makes the summary of a finished job for the job cache.
package com.crushftp.job;

import com.crushftp.client.File_S;
import java.util.Properties;

public class JobFilesHandler {
	public static Object makeSummaryJob(File_S f, Properties tracker, String id) throws Exception {
		Properties p = new Properties();
		p.put("id", id == null ? tracker.getProperty("id", "") : id);
		String[] keys = { "status", "scheduleName", "start", "end", "log_file" };
		for (String k : keys)
			p.put(k, tracker.getProperty(k, ""));
		p.put("history_file", f.getPath());
		p.put("history_size", "" + f.length());
		return p;
	}
}
