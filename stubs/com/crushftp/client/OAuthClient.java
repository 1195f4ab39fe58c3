// Stand-in for the host's OAuth client source: a saved connection profile whose token url gives the access token.
package com.crushftp.client;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OAuthClient extends GenericClient {
	Properties profile;

	OAuthClient(Properties profile) {
		super("OAUTH", null);
		this.profile = profile;
	}

	/**
	 * The profile {connect_start}NAME{connect_end} (or NAME) is the host's saved connection profile, kept here as
	 * connect_profiles/NAME.XML in the jobs folder; null unless it has a token_url.
	 */
	public static GenericClient getClient(String url) throws Exception {
		String name = Common.replace_str(Common.replace_str(url, "{connect_start}", ""), "{connect_end}", "").trim();
		Properties p = (Properties) Common.readXMLObject(new File_S(System.getProperty("crushftp.jobs_location", "./") + "connect_profiles/" + name + ".XML"));
		return p == null || p.getProperty("token_url", "").equals("") ? null : new OAuthClient(p);
	}

	// the token url's JSON answer (access_token, ...), for a refresh_token grant when the profile holds one, else client_credentials
	public Properties stat(String path) throws Exception {
		String refresh = profile.getProperty("refresh_token", "");
		String body = (refresh.equals("") ? "grant_type=client_credentials" : "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh, "UTF-8"));
		body += "&client_id=" + URLEncoder.encode(profile.getProperty("client_id", ""), "UTF-8");
		body += "&client_secret=" + URLEncoder.encode(Common.encryptDecrypt(profile.getProperty("client_secret", ""), false), "UTF-8");
		if (!profile.getProperty("scope", "").equals(""))
			body += "&scope=" + URLEncoder.encode(profile.getProperty("scope"), "UTF-8");
		URLConnection urlc = URLConnection.openConnection(new VRL(profile.getProperty("token_url")), profile);
		try {
			urlc.setRequestMethod("POST");
			urlc.setDoOutput(true);
			OutputStream out = urlc.getOutputStream();
			out.write(body.getBytes("UTF8"));
			out.close();
			String s = URLConnection.consumeResponse(urlc.getInputStream());
			if (urlc.getResponseCode() != 200)
				throw new Exception("OAuth token url answered " + urlc.getResponseCode() + ": " + s);
			JSONObject o = (JSONObject) new JSONParser().parse(s);
			Properties p = new Properties();
			for (Object k : o.keySet())
				p.put("" + k, "" + o.get(k));
			return p;
		} finally {
			urlc.disconnect();
		}
	}
}
