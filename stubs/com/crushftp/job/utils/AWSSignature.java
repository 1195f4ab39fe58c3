// Stand-in for the host's AWS request signer: the published Signature Version 4 (AWS4-HMAC-SHA256) on a URLConnection.
package com.crushftp.job.utils;

import com.crushftp.client.Common;
import com.crushftp.client.URLConnection;

import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AWSSignature {
	// a version 12 feature, or the v12_beta preference (System2) on 11
	public static boolean enabled() throws Exception {
		return Common.V() >= 12 || Common.System2.getProperty("v12_beta", "false").equals("true");
	}

	// "eu-west-1" from hosts such as sqs.eu-west-1.amazonaws.com; "" when the host names no region
	public static String regionFromHost(String host) throws Exception {
		host = host.toLowerCase();
		if (host.indexOf(".amazonaws.com") < 0)
			return "";
		String[] labels = host.split("\\.");
		for (int x = 0; x < labels.length; x++)
			if (labels[x].matches("[a-z]{2}(-[a-z]+)+-\\d+"))
				return labels[x];
		return "";
	}

	// signs host, x-amz-content-sha256, x-amz-date and x-amz-security-token (when there is a token)
	public static void sign(URLConnection urlc, String access_key, String secret_key, String session_token, String region, String service, byte[] payload, boolean unsigned) throws Exception {
		URL u = urlc.getURL();
		String host = u.getHost().toLowerCase() + (u.getPort() < 0 || u.getPort() == u.getDefaultPort() ? "" : ":" + u.getPort());
		String[] labels = u.getHost().toLowerCase().split("\\.");
		if (region.equals(""))
			region = regionFromHost(u.getHost());
		// no service given: the label before the region in the host, else its first label
		int r = Arrays.asList(labels).indexOf(region);
		if (service.equals(""))
			service = r > 0 ? labels[r - 1] : labels[0];
		if (region.equals(""))
			region = "us-east-1";
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String amz_date = f.format(new Date());
		String hash = unsigned ? "UNSIGNED-PAYLOAD" : hex(MessageDigest.getInstance("SHA-256").digest(payload == null ? new byte[0] : payload));
		String headers = "host:" + host + "\nx-amz-content-sha256:" + hash + "\nx-amz-date:" + amz_date + "\n";
		String signed = "host;x-amz-content-sha256;x-amz-date";
		urlc.setRequestProperty("x-amz-date", amz_date);
		urlc.setRequestProperty("x-amz-content-sha256", hash);
		if (session_token != null && !session_token.trim().equals("")) {
			urlc.setRequestProperty("x-amz-security-token", session_token.trim());
			headers += "x-amz-security-token:" + session_token.trim() + "\n";
			signed += ";x-amz-security-token";
		}
		// the path as sent for S3, encoded once more for every other service
		String path = u.getPath().equals("") ? "/" : u.getPath();
		if (!service.equals("s3"))
			path = encode(path);
		// query pairs as sent, sorted by name then value (a NUL in place of the first '=' sorts so)
		String[] pairs = u.getQuery() == null ? new String[0] : u.getQuery().split("&");
		for (int x = 0; x < pairs.length; x++)
			pairs[x] = (pairs[x].indexOf("=") < 0 ? pairs[x] + "=" : pairs[x]).replaceFirst("=", "\0");
		Arrays.sort(pairs);
		String request = urlc.getRequestMethod() + "\n" + path + "\n" + String.join("&", pairs).replace('\0', '=') + "\n" + headers + "\n" + signed + "\n" + hash;
		String scope = amz_date.substring(0, 8) + "/" + region + "/" + service + "/aws4_request";
		String to_sign = "AWS4-HMAC-SHA256\n" + amz_date + "\n" + scope + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(request.getBytes("UTF8")));
		byte[] key = ("AWS4" + secret_key).getBytes("UTF8");
		String[] parts = scope.split("/");
		for (int x = 0; x < parts.length; x++)
			key = hmac(key, parts[x]);
		urlc.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + access_key + "/" + scope + ", SignedHeaders=" + signed + ", Signature=" + hex(hmac(key, to_sign)));
	}

	static byte[] hmac(byte[] key, String s) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(s.getBytes("UTF8"));
	}

	static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < b.length; x++)
			sb.append(String.format("%02x", b[x] & 0xff));
		return sb.toString();
	}

	// RFC 3986 encoding: unreserved characters and '/' stay
	static String encode(String s) throws Exception {
		StringBuffer sb = new StringBuffer();
		byte[] b = s.getBytes("UTF8");
		for (int x = 0; x < b.length; x++) {
			char c = (char) (b[x] & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~/".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append(String.format("%%%02X", b[x] & 0xff));
		}
		return sb.toString();
	}
}
