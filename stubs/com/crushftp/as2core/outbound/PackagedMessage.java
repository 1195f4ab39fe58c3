// Stand-in for the host's packaged AS2 message: its headers, the body file, its ids, MDN mode and MIC.
package com.crushftp.as2core.outbound;

import com.crushftp.as2core.as2.Mic;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PackagedMessage {
	final String uuid, messageId, mic;
	final Vector headers;
	final Path body;
	final MdnMode mode;

	PackagedMessage(String uuid, String messageId, Vector headers, Path body, MdnMode mode, String mic) {
		this.uuid = uuid;
		this.messageId = messageId;
		this.headers = headers;
		this.body = body;
		this.mode = mode;
		this.mic = mic;
	}

	public String messageId() throws Exception {
		return messageId;
	}

	public String uuid() throws Exception {
		return uuid;
	}

	public MdnMode mdnMode() throws Exception {
		return mode;
	}

	public List expectedMics() throws Exception {
		return Collections.singletonList(new Mic(mic));
	}

	public Vector headers() {
		return headers;
	}

	public Path body() {
		return body;
	}

	public String mic() {
		return mic;
	}

	public Map<String, String> toAttributes() throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("pm.uuid", uuid);
		m.put("pm.message_id", messageId);
		m.put("pm.mdn_mode", mode.name());
		m.put("pm.mic", mic);
		m.put("pm.body", body.toString());
		m.put("pm.header_count", "" + headers.size());
		for (int x = 0; x < headers.size(); x++)
			m.put("pm.header." + x, "" + headers.elementAt(x));
		return m;
	}
}
