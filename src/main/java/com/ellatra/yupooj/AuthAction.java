/*
 * Runs the Yupoo authentication calls: fetching a frob, exchanging a frob, a mini-token or a user
 * name and password for a token, and checking an existing token. Every method creates its own HTTP
 * client, sends the request, rejects any non-200 status, parses the XML with an entity resolver
 * that yields empty content, and requires RESTResponse to report stat "ok" before reading the
 * body. The four token methods read the reply the same way, taking the token from a token child
 * and id, username and nickname from attributes of a user child. The frob returned by getFrob is
 * the input getToken expects, so those two are called in that order.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.User;
import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AuthAction {
	// Resolves every external entity to empty content so responses cannot pull in outside resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			// Returns a fresh empty source on each call because a StringReader is consumed once
			// the parser reads it; the resolver holds no state, so one static instance serves
			// every method.
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Get a frob for logging in.
	 * 
	 * @return frob as String
	 * @throws YupooException
	 */
	public String getFrob() throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.auth.getFrob");
		requestMap.put("api_key", "YOUR_API_KEY");

		String frob = null;
		// The finally block shuts this client's connection manager down on every exit path,
		// including the YupooException thrown for a bad status.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?")
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse httpResponse = client.execute(get);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// A non-200 status is reported with the numeric code as a string and the reason
			// phrase; the body is not parsed in that case.
			if (200 != statusCode) {
				throw new YupooException(statusLine.getStatusCode() + "",
						statusLine.getReasonPhrase());
			}

			HttpEntity httpEntity = httpResponse.getEntity();

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(httpEntity.getContent());

			RESTResponse rest = new RESTResponse();
			rest.parse(doc);

			// A null stat also fails this check, since the comparison starts from the literal, and
			// the reply's own error code and message are passed on.
			if (!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(),
						rest.getErrorMessage());
			}

			// The frob is the text of the body element itself, not of a child element or
			// attribute.
			frob = XMLUtilities.getValue(rest.getBodyElement());

		} catch (ClientProtocolException e) {
			// Transport, parser setup, stream-state and XML syntax failures all become code "-1"
			// with the exception's toString as message, so callers can tell them from server
			// errors by that code.
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		} catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return frob;
	}

	/**
	 * Get the authentication token for the given frob.
	 * 
	 * @param frob
	 * @return Authenticated User
	 * @throws YupooException
	 */
	public User getToken(String frob) throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.auth.getToken");
		requestMap.put("api_key", "YOUR_API_KEY");
		// Takes the value returned by getFrob, sent unchanged under the frob name.
		requestMap.put("frob", frob);

		User user = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?")
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse httpResponse = client.execute(get);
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

			// The token comes from the text of a token child of the body, while the user details
			// are attributes of a user child; a missing attribute reads as an empty string under
			// DOM rules.
			user = new User();
			user.setAuthToken(XMLUtilities.getChildValue(
					rest.getBodyElement(), "token"));
			Element eUser = XMLUtilities.getChild(rest.getBodyElement(),
					"user");
			user.setUserID(eUser.getAttribute("id"));
			user.setUserName(eUser.getAttribute("username"));
			user.setNickName(eUser.getAttribute("nickname"));

		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		} catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return user;
	}

	/**
	 * Check the validity of a token.
	 * 
	 * @param authToken
	 * @return Authenticated User
	 * @throws YupooException
	 */
	public User checkToken(String authToken) throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.auth.checkToken");
		requestMap.put("api_key", "YOUR_API_KEY");
		// The token being checked is sent as auth_token, the same name the album calls use when
		// passing an existing token.
		requestMap.put("auth_token", authToken);

		User user = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?")
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse httpResponse = client.execute(get);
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

			// The returned token is taken from the reply rather than copied from the argument,
			// read exactly as in getToken.
			user = new User();
			user.setAuthToken(XMLUtilities.getChildValue(
					rest.getBodyElement(), "token"));
			Element eUser = XMLUtilities.getChild(rest.getBodyElement(),
					"user");
			user.setUserID(eUser.getAttribute("id"));
			user.setUserName(eUser.getAttribute("username"));
			user.setNickName(eUser.getAttribute("nickname"));

		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		} catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return user;
	}

	/**
	 * Get a full authentication token for the given mini-token.
	 * 
	 * @param miniToken
	 * @return Authenticated User
	 * @throws YupooException
	 */
	public User getFullToken(String miniToken) throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.auth.getFullToken");
		requestMap.put("api_key", "YOUR_API_KEY");
		// The mini-token is sent under mini_token; everything after the request matches getToken.
		requestMap.put("mini_token", miniToken);

		User user = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?")
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse httpResponse = client.execute(get);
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

			user = new User();
			user.setAuthToken(XMLUtilities.getChildValue(
					rest.getBodyElement(), "token"));
			Element eUser = XMLUtilities.getChild(rest.getBodyElement(),
					"user");
			user.setUserID(eUser.getAttribute("id"));
			user.setUserName(eUser.getAttribute("username"));
			user.setNickName(eUser.getAttribute("nickname"));

		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		} catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return user;
	}

	/**
	 * Log in with a user name and password.
	 * 
	 * @param username
	 * @param password
	 * @return Authenticated User
	 * @throws YupooException
	 */
	public User login(String username, String password) throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		// This map is never sent itself; it only feeds makeParameter for api_sig, so its entries
		// must match the form fields posted below for that value to describe the same request.
		requestMap.put("method", "yupoo.auth.login");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("username", username);
		requestMap.put("password", password);

		User user = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// A POST with no query string, so the URL is passed without the trailing question mark
			// the GET methods use, and the credentials travel in the form body instead of the URL.
			HttpPost post = new HttpPost(ParameterUtil.api("https://www.yupoo.com/api/rest/"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "yupoo.auth.login"));
			params.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			// api_sig is computed from requestMap, not from params, so adding a field to one list
			// without the other makes the two disagree.
			params.add(new BasicNameValuePair("api_sig", ParameterUtil
					.makeParameter("YOUR_API_SECRET", requestMap)));

			// The form is encoded as UTF-8, so non-ASCII user names and passwords are sent as
			// their UTF-8 bytes.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse httpResponse = client.execute(post);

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

			// Reads the reply the same way as the other token methods: token from the token child,
			// identity from the user child's attributes.
			user = new User();
			user.setAuthToken(XMLUtilities.getChildValue(rest.getBodyElement(),
					"token"));
			Element eUser = XMLUtilities.getChild(rest.getBodyElement(), "user");
			user.setUserID(eUser.getAttribute("id"));
			user.setUserName(eUser.getAttribute("username"));
			user.setNickName(eUser.getAttribute("nickname"));

		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		} catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return user;
	}
}
