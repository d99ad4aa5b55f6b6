package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.ellatra.yupooj.utils.ParameterUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PeopleAction {
	// Resolves every external entity to empty content so responses cannot pull in outside resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	private int pages;

	public int getPages() {
		return pages;
	}

	/**
	 * Get a page of the given user's photos, newest first.
	 * 
	 * @param authToken
	 * @param userId
	 * @param page
	 * @param perPage
	 * @return List of Photos
	 * @throws YupooException
	 */
	public ArrayList<Photo> getPhotos(String authToken, String userId,
			int page, int perPage) throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.people.getPhotos");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);
		requestMap.put("page", page + "");
		requestMap.put("per_page", perPage + "");

		ArrayList<Photo> photos = null;
		try {
			HttpGet get = new HttpGet(ParameterUtil.api("http://www.yupoo.com/api/rest/?")
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse httpResponse = new DefaultHttpClient().execute(get);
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

			Element ePhotos = rest.getBodyElement();
			pages = Integer.parseInt(ePhotos.getAttribute("pages"));
			photos = new ArrayList<Photo>();
			NodeList nPhoto = ePhotos.getElementsByTagName("photo");
			for (int i = 0; i < nPhoto.getLength(); i++) {
				if (nPhoto.item(i) instanceof Element) {
					Element e = (Element) nPhoto.item(i);
					Photo p = new Photo();
					p.setPhotoid(e.getAttribute("id"));
					p.setTitle(e.getAttribute("title"));
					p.setBucket(e.getAttribute("bucket"));
					p.setKey(e.getAttribute("key"));
					p.setHost(e.getAttribute("host"));
					p.setDir(e.getAttribute("dir"));
					p.setFilename(e.getAttribute("filename"));
					p.setPosted(e.getAttribute("posted"));
					User owner = new User();
					owner.setUserID(e.getAttribute("owner"));
					owner.setUserName(e.getAttribute("ownername"));
					owner.setNickName(e.getAttribute("ownernick"));
					p.setOwner(owner);
					photos.add(p);
				}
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

		return photos;
	}

	/**
	 * Get the given user's profile.
	 * 
	 * @param authToken
	 * @param userId
	 * @return the User (without auth token)
	 * @throws YupooException
	 */
	public User findPeopleById(String authToken, String userId)
			throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.people.getInfo");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);

		User user = null;
		try {
			HttpGet get = new HttpGet(ParameterUtil.api("http://www.yupoo.com/api/rest/?")
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse httpResponse = new DefaultHttpClient().execute(get);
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

			Element eUser = rest.getBodyElement();
			user = new User();
			user.setUserID(eUser.getAttribute("id"));
			user.setUserName(eUser.getAttribute("username"));
			user.setNickName(eUser.getAttribute("nickname"));
			user.setIcon(eUser.getAttribute("icon"));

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

		return user;
	}
}
