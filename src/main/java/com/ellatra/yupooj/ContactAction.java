package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Contact;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ContactAction {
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
	 * Get a page of the user's own contacts.
	 * 
	 * @param authToken
	 * @param page
	 * @param perPage
	 * @return List of Contacts
	 * @throws YupooException
	 */
	public ArrayList<Contact> getList(String authToken, int page, int perPage)
			throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.getList");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("page", page + "");
		requestMap.put("per_page", perPage + "");

		ArrayList<Contact> contacts = null;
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

			Element eContacts = rest.getBodyElement();
			pages = Integer.parseInt(eContacts.getAttribute("pages"));
			contacts = new ArrayList<Contact>();
			NodeList nContact = eContacts.getElementsByTagName("contact");
			for (int i = 0; i < nContact.getLength(); i++) {
				if (nContact.item(i) instanceof Element) {
					contacts.add(parseContact((Element) nContact.item(i)));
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

		return contacts;
	}

	/**
	 * Get a page of the given user's public contacts.
	 * 
	 * @param authToken
	 * @param userId
	 * @param page
	 * @param perPage
	 * @return List of Contacts
	 * @throws YupooException
	 */
	public ArrayList<Contact> getPublicContact(String authToken, String userId,
			int page, int perPage) throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.getPublicList");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);
		requestMap.put("page", page + "");
		requestMap.put("per_page", perPage + "");

		ArrayList<Contact> contacts = null;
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

			Element eContacts = rest.getBodyElement();
			pages = Integer.parseInt(eContacts.getAttribute("pages"));
			contacts = new ArrayList<Contact>();
			NodeList nContact = eContacts.getElementsByTagName("contact");
			for (int i = 0; i < nContact.getLength(); i++) {
				if (nContact.item(i) instanceof Element) {
					contacts.add(parseContact((Element) nContact.item(i)));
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

		return contacts;
	}

	/**
	 * Get the given user from the user's own contacts.
	 * 
	 * @param authToken
	 * @param userId
	 * @return the Contact, or null when the user is not a contact
	 * @throws YupooException
	 */
	public Contact getContact(String authToken, String userId)
			throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.getContact");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);

		Contact contact = null;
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

			NodeList nContact = rest.getBodyElement().getElementsByTagName(
					"contact");
			if (nContact.getLength() > 0) {
				contact = parseContact((Element) nContact.item(0));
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

		return contact;
	}

	/**
	 * Add the given user to the user's contacts.
	 * 
	 * @param authToken
	 * @param userId
	 * @param friend
	 *            1 to mark as friend
	 * @param family
	 *            1 to mark as family
	 * @return the new Contact
	 * @throws YupooException
	 */
	public Contact add(String authToken, String userId, int friend, int family)
			throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.add");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);
		requestMap.put("friend", friend + "");
		requestMap.put("family", family + "");

		Contact contact = null;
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

			contact = parseContact(rest.getBodyElement());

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

		return contact;
	}

	/**
	 * Remove the given user from the user's contacts.
	 * 
	 * @param authToken
	 * @param userId
	 * @throws YupooException
	 */
	public void remove(String authToken, String userId) throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.remove");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);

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

	// <contact id username nickname icon friend family/>
	private static Contact parseContact(Element eContact) {
		Contact contact = new Contact();
		contact.setUserID(eContact.getAttribute("id"));
		contact.setNickName(eContact.getAttribute("nickname"));
		contact.setIcon(eContact.getAttribute("icon"));
		return contact;
	}
}
