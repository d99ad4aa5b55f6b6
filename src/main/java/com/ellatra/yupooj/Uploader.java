package com.ellatra.yupooj;

import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Uploader {
	// Resolves every external entity to empty content so responses cannot pull in outside resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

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
		requestMap.putAll(params);

		String photoId = null;
		try {
			HttpPost post = new HttpPost(ParameterUtil.api("http://www.yupoo.com/api/upload/"));

			ContentType text = ContentType.create("text/plain", Consts.UTF_8);
			MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.setCharset(Consts.UTF_8);
			for (Map.Entry<String, String> entry : requestMap.entrySet()) {
				entity.addTextBody(entry.getKey(), entry.getValue(), text);
			}
			entity.addTextBody("api_sig", ParameterUtil.makeParameter(
					"YOUR_API_SECRET", requestMap), text);
			entity.addBinaryBody("photo", photo);

			post.setEntity(entity.build());

			HttpResponse httpResponse = new DefaultHttpClient().execute(post);

			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (200 != statusCode) {
				throw new YupooException(statusLine.getStatusCode() + "",
						statusLine.getReasonPhrase());
			}

			HttpEntity httpEntity = httpResponse.getEntity();

			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(httpEntity.getContent());

			RESTResponse rest = new RESTResponse();
			rest.parse(doc);

			if (!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(),
						rest.getErrorMessage());
			}

			photoId = XMLUtilities.getValue(rest.getBodyElement());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return photoId;
	}
}
