/*
 * Builds what a signed Yupoo request needs: the server address, the api_sig and a url-encoded
 * query string. makeParameter hashes the secret together with the parameters sorted by name, and
 * getRequestStr appends that signature to the encoded pairs. api lets a system property redirect
 * every request, which the app tests use to reach a stub server.
 */
package com.ellatra.yupooj.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request strings, signatures and the server address.
 */
public class ParameterUtil {

	/**
	 * The server address: the system property "yupoo.server" (e.g.
	 * http://127.0.0.1:8123) replaces "https://www.yupoo.com" in the url.
	 * 
	 * @param url
	 * @return the url unchanged when the property is unset
	 */
	public static String api(String url) {
		String server = System.getProperty("yupoo.server");
		if (server == null) {
			return url;
		}
		// String.replace swaps every occurrence, so a url without the host stays unchanged; with
		// the property set, the upload url becomes the server value followed by /api/upload/.
		return url.replace("https://www.yupoo.com", server);
	}

	/**
	 * Make the query string of all the parameters plus api_sig.
	 * 
	 * @param secret
	 * @param params
	 * @return url-encoded query string
	 */
	public static String getRequestStr(String secret, Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(encode(entry.getKey())).append('=')
					.append(encode(entry.getValue())).append('&');
		}
		sb.append("api_sig=").append(makeParameter(secret, params));
		return sb.toString();
	}

	/**
	 * Make the api_sig: md5 of the secret followed by each name and value,
	 * sorted by name.
	 * 
	 * @param secret
	 * @param params
	 * @return lowercase hex md5
	 */
	public static String makeParameter(String secret, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(secret);
		// Sorting by name makes the signature independent of map order. For secret s and b=2, a=1
		// the hashed text is sa1b2. A null value adds only its name, and a null name throws from
		// the TreeMap.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(
				params).entrySet()) {
			sb.append(entry.getKey());
			if (entry.getValue() != null) {
				sb.append(entry.getValue());
			}
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0-255 gives two hex digits per byte, so the 16-byte MD5 becomes 32
				// characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
