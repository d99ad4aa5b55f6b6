package com.ellatra.yupooj;

import com.ellatra.yupooj.utils.ParameterUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FavoriteAction {
	// Resolves every external entity to empty content so responses cannot pull in outside resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Add a photo to the user's favorites.
	 * 
	 * @param authToken
	 * @param photoId
	 * @throws YupooException
	 */
	public void add(String authToken, String photoId) throws YupooException {
		post("yupoo.favorites.add", authToken, photoId);
	}

	/**
	 * Remove a photo from the user's favorites.
	 * 
	 * @param authToken
	 * @param photoId
	 * @throws YupooException
	 */
	public void remove(String authToken, String photoId) throws YupooException {
		post("yupoo.favorites.remove", authToken, photoId);
	}

	private void post(String method, String authToken, String photoId)
			throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", method);
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("photo_id", photoId);

		try {
			HttpPost post = new HttpPost(ParameterUtil.api("http://www.yupoo.com/api/rest/"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : requestMap.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			params.add(new BasicNameValuePair("api_sig", ParameterUtil
					.makeParameter("YOUR_API_SECRET", requestMap)));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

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
	}
}
