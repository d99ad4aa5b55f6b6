/*
 * Uploads one image file to Yupoo as a signed multipart POST and returns the new photo's id. The
 * key, the token and the caller's parameters go into one map. Every entry becomes a UTF-8 text
 * part, an api_sig part signs exactly that map, and the file is added as the last part.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class Uploader {

	/**
	 * Upload a photo.
	 * 
	 * @param photo
	 *            the image file
	 * @param params
	 *            is_public, is_contact, is_friend, is_family, album_id, title...
	 * @param authToken
	 * @return the new photo's id
	 * @throws YupooException
	 */
	public String upload(File photo, Map<String, String> params,
			String authToken) throws YupooException {

		// Make the parameters hash: every text part, signed.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		// Added after the two puts, so a caller's api_key or auth_token entry replaces the one
		// above. A null params map throws NullPointerException here.
		requestMap.putAll(params);

		HttpPost post = new HttpPost(ParameterUtil.api("https://www.yupoo.com/api/upload/"));

		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.setCharset(Consts.UTF_8);
		for (Map.Entry<String, String> entry : requestMap.entrySet()) {
			entity.addTextBody(entry.getKey(), entry.getValue(), text);
		}
		// api_sig is added after the loop and is not in requestMap, so it never signs itself, and
		// the photo part is not covered by it.
		entity.addTextBody("api_sig", ParameterUtil.makeParameter(
				"YOUR_API_SECRET", requestMap), text);
		entity.addBinaryBody("photo", photo);

		post.setEntity(entity.build());

		// The result is the text content of the element that the executed request yields, or null
		// when that element is null.
		return XMLUtilities.getValue(RESTResponse.execute(post));
	}
}
