/*
 * Wraps the photo methods of the Yupoo REST API: reading a photo's details, its neighbours,
 * contacts' photos, permissions and sizes, and changing metadata or permissions or deleting a
 * photo. Every method follows the same path. It puts the method name, API key, auth token and
 * arguments in a map, then signs and encodes them through ParameterUtil. It sends a GET, or a form
 * POST for setMeta and delete, through a fresh DefaultHttpClient, rejects any non-200 status,
 * parses the body into a DOM for RESTResponse, rejects any stat other than ok, and copies
 * attributes from the body element into model objects. Failures reach the caller as YupooException
 * carrying the HTTP status, the API's own error code, or -1 for transport, parser and stream
 * errors. The only state kept between calls is pages and total, which only getContactsPhotos
 * writes.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Perms;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.Size;
import com.ellatra.yupooj.model.Statistics;
import com.ellatra.yupooj.model.User;
import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.xml.sax.SAXException;

/**
 * 图片的访问类，该类主要负责用户对图片的某些操作
 * 
 * @see com.ellatra.yupooj.model.Photo
 */
public class PhotoAction {

	/**
	 * Written only by getContactsPhotos, from the pages attribute of its result element. It stays
	 * 0 until such a call has parsed that element, and keeps its old value when a later call fails
	 * before reaching it.
	 */
	private int pages;
	/**
	 * Total photo count from the same result element, written alongside pages. It is read exactly
	 * as the server sends it and never computed from the list that is returned.
	 */
	private int total;

	/**
	 * Holds whatever the latest getContactsPhotos call stored, so it is only meaningful after that
	 * method has returned.
	 */
	public int getPages() {
		return pages;
	}

	/**
	 * Same rule as getPages: the value comes from the most recent getContactsPhotos reply that got
	 * as far as its result element.
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * 获取图片信息
	 */
	public Photo getInfo(String authToken, String photoId)
			throws YupooException {
		// The map is the only input to ParameterUtil's request building, so every parameter the
		// server must see has to be put here before getRequestStr runs.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "yupoo.photos.getInfo");
		paramMap.put("api_key", "YOUR_API_KEY");
		paramMap.put("auth_token", authToken);
		paramMap.put("photo_id", photoId);
		
		Photo photo = null;
		RESTResponse reST = null;
		Element bodyNode = null;
		
		// A new client is made for every call, and the finally block shuts down its connection
		// manager. Nothing is pooled between calls, and the client cannot be reused once the
		// method ends.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String paramStr = ParameterUtil.getRequestStr(
					"YOUR_SHARED_SECRET", paramMap);
			// The endpoint ends in ? and the string from getRequestStr is appended directly, so
			// that string forms the whole query, signature included.
			HttpGet httpGet = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?") + paramStr);
			HttpResponse httpResponse = client.execute(httpGet);

			StatusLine statusline = httpResponse.getStatusLine();

			// get status code
			int statusCode = statusline.getStatusCode();
			// Only 200 counts as success, so even another 2xx code throws. The numeric code
			// becomes the error code as text: a 503 reply, for example, gives code "503" with the
			// server's reason phrase as the message.
			if (200 != statusCode) {

				throw new YupooException(
						statusline.getStatusCode() + "",
						statusline.getReasonPhrase());
			}
			// The body is read only after the status check, so an error page is never handed to
			// the XML parser.
			HttpEntity entity = httpResponse.getEntity();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// The parser reads the response stream directly. getContent can throw
			// IllegalStateException, which is caught below and wrapped like the other failures.
			Document doc = db.parse(entity.getContent());
			
			reST = new RESTResponse();
			
			reST.parse(doc);
			// A 200 reply can still report an API failure. Any stat other than ok, including a
			// missing one, raises the server's own error code and message.
			if (!"ok".equals(reST.getStat())) {
				throw new YupooException(reST.getErrorCode(),
						reST.getErrorMessage());
			}

			// Every later read starts from this element. Scalar fields come from its attributes,
			// while owner, visibility, editability, dates and statistics come from named child
			// elements.
			bodyNode = reST.getBodyElement();
			
			photo = new Photo();
			photo.setPhotoid(bodyNode.getAttribute("id"));
			photo.setBucket(bodyNode.getAttribute("bucket"));
			photo.setKey(bodyNode.getAttribute("key"));
			photo.setHost(bodyNode.getAttribute("host"));
			photo.setDir(bodyNode.getAttribute("dir"));
			photo.setFilename(bodyNode.getAttribute("filename"));
			// license and isfavorite go through Integer.parseInt. A missing or non-numeric value
			// throws NumberFormatException, which no catch clause below handles, so it reaches the
			// caller as it is rather than as a YupooException.
			photo.setLicense(Integer.parseInt(bodyNode.getAttribute("license")));
			photo.setOriginalformat(bodyNode.getAttribute("originalformat"));
			photo.setIsfavorite(Integer.parseInt(bodyNode.getAttribute("isfavorite")));
			// The secret is set only when getAttribute returns non-null. A NullPointerException
			// raised in this block is printed and swallowed, so the remaining fields still load.
			try {
				if (bodyNode.getAttribute("secret") != null)
					photo.setSecret(bodyNode.getAttribute("secret"));
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}

			// Owner details come from the attributes of a nested owner element. The list methods
			// below read them from flat owner, ownername and ownernick attributes instead.
			Element ownerElement = XMLUtilities.getChild(bodyNode, "owner");
			User user = new User();
			user.setUserID(ownerElement.getAttribute("id"));
			user.setUserName(ownerElement.getAttribute("username"));
			user.setNickName(ownerElement.getAttribute("nickname"));
			
			photo.setOwner(user);

			// reST.getBodyElement() is the same element already held in bodyNode. Title and
			// description are read as child values through XMLUtilities rather than as attributes.
			photo.setTitle(XMLUtilities
					.getChildValue(reST.getBodyElement(), "title"));
			photo.setDescription(XMLUtilities.getChildValue(
					reST.getBodyElement(), "description"));

			// The four visibility flags are stored as the ints the server sends. Nothing here
			// checks that they are 0 or 1.
			Element visibility = XMLUtilities.getChild(bodyNode, "visibility");
			
			photo.setIsPublic(Integer.parseInt(visibility
					.getAttribute("ispublic")));
			photo.setIscontacts(Integer.parseInt(visibility
					.getAttribute("iscontacts")));
			photo.setIsfriends(Integer.parseInt(visibility
					.getAttribute("isfriends")));
			photo
					.setIsfamily(Integer.parseInt(visibility
							.getAttribute("isfamily")));

			// Only cancomment and canaddmeta are read from editability. Any other attribute on
			// that element is ignored.
			Element editability = XMLUtilities.getChild(bodyNode, "editability");
			
			photo.setCancomment(Integer.parseInt(editability
					.getAttribute("cancomment")));
			photo.setCanaddmeta(Integer.parseInt(editability
					.getAttribute("canaddmeta")));
			
			Element datesElement = XMLUtilities.getChild(bodyNode, "dates");
			// The posted value is kept as the raw attribute string. No date parsing or conversion
			// happens here.
			photo.setPosted(datesElement.getAttribute("posted"));

			// Each counter is parsed to an int, so views="120" gives 120. A value beyond int range
			// throws NumberFormatException, like any other non-numeric value.
			Element statElement = XMLUtilities.getChild(bodyNode, "statistics");
			Statistics stat = new Statistics();
			stat.setComments(Integer.parseInt(statElement
					.getAttribute("comments")));
			stat.setViews(Integer.parseInt(statElement.getAttribute("views")));
			stat.setNotes(Integer.parseInt(statElement.getAttribute("notes")));
			stat.setFavorites(Integer.parseInt(statElement
					.getAttribute("favorites")));
			photo.setStat(stat);
		} catch (ClientProtocolException e) {
			// Transport, parser and stream failures all become code -1 with the exception's
			// toString as the message. This keeps them apart from HTTP status codes and API error
			// codes.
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
			// The finally block runs on success and on every throw, including the YupooExceptions
			// raised above, so the connection manager is released on all paths.
			client.getConnectionManager().shutdown();
		}

		// On success the result is never null, because every failure path throws before reaching
		// this return.
		return photo;
	}

	/**
	 * 
	 * 
	 * @param authToken
	 * @param photoId
	 * @param title
	 * @param description
	 * @return void
	 */
	public void setMeta(String authToken, String photoId, String title,
			String description) throws YupooException {
		// This map feeds only the api_sig computation, while the form body is built separately in
		// values. A parameter added to one must be added to the other with the same name and
		// value, or the signature will not describe what is sent.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "yupoo.photos.setMeta");
		paramMap.put("api_key", "YOUR_API_KEY");
		paramMap.put("auth_token", authToken);
		paramMap.put("photo_id", photoId);
		paramMap.put("title", title);
		// An empty description is left out of both the signed map and the form, so the server
		// receives no description parameter at all. That is different from sending an empty one.
		if (!"".equals(description))
			paramMap.put("description", description);
		
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Unlike getInfo, the parameters travel in a URL-encoded UTF-8 form body of a POST
			// rather than in the query string.
			HttpPost httpPost = new HttpPost(ParameterUtil.api("https://www.yupoo.com/api/rest/"));
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair("method", "yupoo.photos.setMeta"));
			values.add(new BasicNameValuePair("api_key",
					"YOUR_API_KEY"));
			values.add(new BasicNameValuePair("auth_token", authToken));
			values.add(new BasicNameValuePair("photo_id", photoId));
			values.add(new BasicNameValuePair("title", title));
			if (!"".equals(description))
				values.add(new BasicNameValuePair("description", description));

			// The signature is computed from paramMap by makeParameter and added last. The api_sig
			// pair itself is not part of the map it signs.
			values.add(new BasicNameValuePair("api_sig", ParameterUtil.makeParameter(
					"YOUR_SHARED_SECRET", paramMap)));

			// The constructor that takes a named charset can throw UnsupportedEncodingException.
			// That is a subclass of IOException, so the IOException clause below wraps it as -1.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values,
					"UTF-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = client.execute(httpPost);
			StatusLine statusline = httpResponse.getStatusLine();

			// get status code
			int statusCode = statusline.getStatusCode();
			// This applies the same 200-only rule as getInfo. The missing braces still cover the
			// whole throw statement, because it is the single statement after the if.
			if (200 != statusCode)

				throw new YupooException(
						statusline.getStatusCode() + "",
						statusline.getReasonPhrase());

			HttpEntity httpEntity = httpResponse.getEntity();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(httpEntity.getContent());

			RESTResponse reST = new RESTResponse();
			reST.parse(doc);
			// Only stat is checked, and nothing from the body is returned. Returning normally is
			// the only sign that the update succeeded.
			if (!"ok".equals(reST.getStat()))
				throw new YupooException(reST.getErrorCode(),
						reST.getErrorMessage());
			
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

	}

	/**
	 * 获取一张图片的前一张和下一张信息
	 */
	public Photo[] getContext(String authToken, String photoId)
			throws YupooException {
		// The same signed GET as getInfo, with only the method name changed.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "yupoo.photos.getContext");
		paramMap.put("api_key", "YOUR_API_KEY");
		paramMap.put("auth_token", authToken);
		paramMap.put("photo_id", photoId);

		Photo[] photos = null;
		RESTResponse reST = null;
		Element bodyNode = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String paramStr = ParameterUtil.getRequestStr(
					"YOUR_SHARED_SECRET", paramMap);

			HttpGet httpGet = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?") + paramStr);
			HttpResponse httpResponse = client.execute(httpGet);
			StatusLine statusline = httpResponse.getStatusLine();

			// get status code
			int statusCode = statusline.getStatusCode();
			if (200 != statusCode) {

				throw new YupooException(
						statusline.getStatusCode() + "",
						statusline.getReasonPhrase());
			}

			HttpEntity entity = httpResponse.getEntity();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(entity.getContent());
			reST = new RESTResponse();
			reST.parse(doc);

			if (!"ok".equals(reST.getStat())) {
				throw new YupooException(reST.getErrorCode(),
						reST.getErrorMessage());
			}

			// The prev and next children of this element describe the neighbouring photos.
			bodyNode = reST.getBodyElement();
			// The array always has two slots: index 0 holds the previous photo and index 1 the
			// next.
			photos = new Photo[2];
			
			Photo previous = new Photo();
			
			Element prevEle = XMLUtilities.getChild(bodyNode, "prev");
			// When prev carries no attributes, previous stays a blank Photo rather than null.
			// Callers must therefore inspect its fields, not the slot, to tell whether a neighbour
			// exists.
			if(prevEle.hasAttributes()) {
				previous.setPhotoid(prevEle.getAttribute("id"));
				
				User owner = new User();
				// Here the owner fields are flat attributes on the neighbour element, unlike
				// getInfo's nested owner element.
				owner.setUserID(prevEle.getAttribute("owner"));
				owner.setUserName(prevEle.getAttribute("ownername"));
				owner.setNickName(prevEle.getAttribute("ownernick"));
				
				previous.setTitle(prevEle.getAttribute("title"));
				previous.setBucket(prevEle.getAttribute("bucket"));
				previous.setKey(prevEle.getAttribute("key"));
				previous.setHost(prevEle.getAttribute("host"));
				previous.setDir(prevEle.getAttribute("dir"));
				previous.setFilename(prevEle.getAttribute("filename"));
				previous.setOwner(owner);

			}
			photos[0] = previous;
			
			Photo next = new Photo();
			Element nextEle = XMLUtilities.getChild(bodyNode, "next");
			// Same rule as prev: an attribute-less next element leaves a blank Photo in slot 1.
			if (nextEle.hasAttributes()) {
				next.setPhotoid(nextEle.getAttribute("id"));
				User owner = new User();
				owner.setUserID(nextEle.getAttribute("owner"));
				owner.setUserName(nextEle.getAttribute("ownername"));
				owner.setNickName(nextEle.getAttribute("ownernick"));
				next.setTitle(nextEle.getAttribute("title"));
				next.setBucket(nextEle.getAttribute("bucket"));
				next.setKey(nextEle.getAttribute("key"));
				next.setHost(nextEle.getAttribute("host"));
				next.setDir(nextEle.getAttribute("dir"));
				next.setFilename(nextEle.getAttribute("filename"));
				next.setOwner(owner);
			}
			photos[1] = next;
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
		// On success both slots are always filled. The array is null only on paths that throw, so
		// a caller never receives it that way.
		return photos;
	}

	/**
	 * 获取联系人的图片
	 * 
	 * @param authToken
	 * @param page
	 * @param perPage
	 * @param singlePhoto
	 * @return 图片列表
	 */
	public ArrayList<Photo> getContactsPhotos(String authToken, int page,
			int perPage, int singlePhoto) throws YupooException {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "yupoo.photos.getContactsPhotos");
		paramMap.put("api_key", "YOUR_API_KEY");
		paramMap.put("auth_token", authToken);
		// The ints are turned into decimal strings by concatenation, so page 2 and perPage 20 send
		// "2" and "20". No range check is made before sending.
		paramMap.put("page", page + "");
		paramMap.put("per_page", perPage + "");
		paramMap.put("single_photo", singlePhoto + "");
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String rString = ParameterUtil.getRequestStr(
					"YOUR_SHARED_SECRET", paramMap);

			HttpGet httpGet = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?") + rString);
			HttpResponse httpResponse = client.execute(httpGet);
			StatusLine statusline = httpResponse.getStatusLine();
			// get status code
			int statusCode = statusline.getStatusCode();
			if (200 != statusCode) {
				throw new YupooException(
						statusline.getStatusCode() + "",
						statusline.getReasonPhrase());
			}
			HttpEntity entity = httpResponse.getEntity();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(entity.getContent());
			RESTResponse restResponse = new RESTResponse();
			restResponse.parse(doc);
			if (!"ok".equals(restResponse.getStat())) {
				throw new YupooException(
						restResponse.getErrorCode(),
						restResponse.getErrorMessage());
			}

			ArrayList<Photo> photos = new ArrayList<Photo>();
			Element resultElement = XMLUtilities.getChild(restResponse
					.getBodyElement(), "result");
			// These writes to the shared fields happen before any photo is read. For example,
			// pages="3" and total="57" leave getPages() at 3 and getTotal() at 57 for later
			// callers.
			pages = Integer.parseInt(resultElement.getAttribute("pages"));
			total = Integer.parseInt(resultElement.getAttribute("total"));
			
			//取得图片列表
			NodeList nList = restResponse.getBodyElement()
					.getElementsByTagName("photo");
			int n = nList.getLength();
			for (int i =0; i < n; ++i) {
				// Each Photo is filled only from attributes of its element, using the same flat
				// owner attributes as getContext.
				if (nList.item(i) instanceof Element) {

					Photo photo = new Photo();
					Element pElement = (Element) nList.item(i);

					photo.setPhotoid(pElement.getAttribute("id"));
					
					User owner = new User();
					owner.setUserID(pElement.getAttribute("owner"));
					owner.setUserName(pElement.getAttribute("ownername"));
					owner.setNickName(pElement.getAttribute("ownernick"));

					photo.setTitle(pElement.getAttribute("title"));
					photo.setBucket(pElement.getAttribute("bucket"));
					photo.setKey(pElement.getAttribute("key"));
					photo.setHost(pElement.getAttribute("host"));
					photo.setDir(pElement.getAttribute("dir"));
					photo.setFilename(pElement.getAttribute("filename"));
					photo.setOwner(owner);

					photos.add(photo);
				}
			}
			// Returning inside the try still runs the finally block, so the client is shut down
			// before the caller gets the list. An empty list means the reply had no photo
			// elements.
			return photos;
			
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
	}

	/**
	 * 删除图片方法
	 * 
	 * @param authToken
	 * @param photoId
	 * @return void
	 * @throws YupooException
	 */
	public void delete(String authToken, String photoId)
			throws YupooException {
		// Both the signed map and the form list are built before the client exists, so a failure
		// while signing leaves no client to shut down.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "yupoo.photos.delete");
		paramMap.put("api_key", "YOUR_API_KEY");
		paramMap.put("auth_token", authToken);
		paramMap.put("photo_id", photoId);

		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("method", "yupoo.photos.delete"));
		values.add(new BasicNameValuePair("api_key",
				"YOUR_API_KEY"));
		values.add(new BasicNameValuePair("auth_token", authToken));
		values.add(new BasicNameValuePair("photo_id", photoId));

		// The signature covers exactly the four parameters in paramMap. values must keep the same
		// four pairs plus api_sig, or the server will compute a different signature.
		values.add(new BasicNameValuePair("api_sig", ParameterUtil.makeParameter(
				"YOUR_SHARED_SECRET", paramMap)));

		
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Like setMeta, delete sends its parameters as a POST form body.
			HttpPost httpPost = new HttpPost(ParameterUtil.api("https://www.yupoo.com/api/rest/"));
			
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values,
					"UTF-8");
			httpPost.setEntity(entity);

			HttpResponse httpResponse = client.execute(httpPost);
			
			StatusLine statusline = httpResponse.getStatusLine();

			// get status code
			int statusCode = statusline.getStatusCode();
			if (200 != statusCode)
				throw new YupooException(statusCode + "",
						statusline.getReasonPhrase());
			
			// The body is parsed only to check stat. A successful delete returns nothing.
			HttpEntity httpEntity = httpResponse.getEntity();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(httpEntity.getContent());
			
			RESTResponse reST = new RESTResponse();
			reST.parse(doc);
			if (!"ok".equals(reST.getStat())) {
				throw new YupooException(reST.getErrorCode(),
						reST.getErrorMessage());
			}

		} catch (UnsupportedEncodingException e) {
			// This clause must come before the IOException clause, because
			// UnsupportedEncodingException is its subclass. Both produce code -1.
			throw new YupooException("-1", e.toString());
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

	}

	/**
	 * 
	 * @param authToken
	 * @param photoId
	 * @return map: ["view", "comment","addmeta", "blogthis", "viewexif"]
	 */
	public HashMap<String, Perms> getPerms(String authToken,
			String photoId) throws YupooException {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "yupoo.photos.getPerms");
		paramMap.put("api_key", "YOUR_API_KEY");
		paramMap.put("auth_token", authToken);
		paramMap.put("photo_id", photoId);

		// The map stays null until the reply passes both checks. It is only returned after all
		// five entries are filled.
		HashMap<String, Perms> pMap = null;
		
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String paramStr = ParameterUtil.getRequestStr(
					"YOUR_SHARED_SECRET", paramMap);
			HttpGet httpGet = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?") + paramStr);
			HttpResponse httpResponse = client.execute(httpGet);

			StatusLine statusline = httpResponse.getStatusLine();

			// get status code
			int statusCode = statusline.getStatusCode();
			if (200 != statusCode) {

				throw new YupooException(
						statusline.getStatusCode() + "",
						statusline.getReasonPhrase());
			}

			HttpEntity entity = httpResponse.getEntity();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(entity.getContent());
			RESTResponse reST = new RESTResponse();
			reST.parse(doc);

			// Appending an empty string makes the error code a String whatever getErrorCode
			// returns.
			if (!"ok".equals(reST.getStat()))
				throw new YupooException(reST.getErrorCode() + "",
						reST.getErrorMessage());

			// Each of the five children of perms becomes one map entry, keyed by the child's tag
			// name.
			Element permsElement = XMLUtilities.getChild(reST.getBodyElement(),
					"perms");

			// When the method returns, the map always holds exactly the five keys view, comment,
			// addmeta, blogthis and viewexif. A missing or non-numeric flag throws
			// NumberFormatException before any partial map is returned.
			pMap = new HashMap<String, Perms>();
			Element permElement = XMLUtilities.getChild(permsElement, "view");
			Perms perms = new Perms();
			// The attribute read here is iscontact, while getInfo's visibility element uses
			// iscontacts. Each method keeps the name its own reply uses.
			perms.setIspublic(Integer.parseInt(permElement.getAttribute("ispublic")));
			perms.setIscontact(Integer.parseInt(permElement.getAttribute("iscontact")));
			perms.setIsfamily(Integer.parseInt(permElement.getAttribute("isfamily")));
			perms.setIsfriends(Integer.parseInt(permElement.getAttribute("isfriends")));
			pMap.put("view", perms);

			// The blocks below repeat the view block with a fresh Perms each time, so no entry
			// shares an object with another.
			permElement = XMLUtilities.getChild(permsElement, "comment");
			perms = new Perms();
			perms.setIspublic(Integer.parseInt(permElement.getAttribute("ispublic")));
			perms.setIscontact(Integer.parseInt(permElement.getAttribute("iscontact")));
			perms.setIsfamily(Integer.parseInt(permElement.getAttribute("isfamily")));
			perms.setIsfriends(Integer.parseInt(permElement.getAttribute("isfriends")));
			pMap.put("comment", perms);

			permElement = XMLUtilities.getChild(permsElement, "addmeta");
			perms = new Perms();
			perms.setIspublic(Integer.parseInt(permElement.getAttribute("ispublic")));
			perms.setIscontact(Integer.parseInt(permElement.getAttribute("iscontact")));
			perms.setIsfamily(Integer.parseInt(permElement.getAttribute("isfamily")));
			perms.setIsfriends(Integer.parseInt(permElement.getAttribute("isfriends")));
			pMap.put("addmeta", perms);

			permElement = XMLUtilities.getChild(permsElement, "blogthis");
			perms = new Perms();
			perms.setIspublic(Integer.parseInt(permElement.getAttribute("ispublic")));
			perms.setIscontact(Integer.parseInt(permElement.getAttribute("iscontact")));
			perms.setIsfamily(Integer.parseInt(permElement.getAttribute("isfamily")));
			perms.setIsfriends(Integer.parseInt(permElement.getAttribute("isfriends")));
			pMap.put("blogthis", perms);

			permElement = XMLUtilities.getChild(permsElement, "viewexif");
			perms = new Perms();
			perms.setIspublic(Integer.parseInt(permElement.getAttribute("ispublic")));
			perms.setIscontact(Integer.parseInt(permElement.getAttribute("iscontact")));
			perms.setIsfamily(Integer.parseInt(permElement.getAttribute("isfamily")));
			perms.setIsfriends(Integer.parseInt(permElement.getAttribute("isfriends")));
			pMap.put("viewexif", perms);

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
		// On success the map is never null, because every failure path throws.
		return pMap;
	}

	/**
	 * 设置图片的查看、评论、添加meta等权限
	 * 
	 * @param authToken
	 * @param photoId
	 * @param view
	 * @param comment
	 * @param addmeta
	 * @param blogthis
	 * @param viewexif
	 * @return void
	 * @throws YupooException
	 */
	public void setPerms(String authToken, String photoId,
			String view, String comment, String addmeta, String blogthis,
			String viewexif) throws YupooException {
		// The five permission values are signed and sent exactly as given. Their format is left to
		// the caller and the server.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "yupoo.photos.setPerms");
		paramMap.put("api_key", "YOUR_API_KEY");
		paramMap.put("auth_token", authToken);
		paramMap.put("photo_id", photoId);
		paramMap.put("view", view);
		paramMap.put("comment", comment);
		paramMap.put("addmeta", addmeta);
		paramMap.put("blogthis", blogthis);
		paramMap.put("viewexif", viewexif);

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String paramStr = ParameterUtil.getRequestStr(
					"YOUR_SHARED_SECRET", paramMap);
			// Although it changes data, this method sends a signed GET query like the read
			// methods, not a POST form like setMeta and delete.
			HttpGet httpGet = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?") + paramStr);
			HttpResponse httpResponse = client.execute(httpGet);
			StatusLine statusline = httpResponse.getStatusLine();
			// get status code
			int statusCode = statusline.getStatusCode();
			if (200 != statusCode) {

				throw new YupooException(statusline.getStatusCode() + "",
						statusline.getReasonPhrase());
			}
			HttpEntity entity = httpResponse.getEntity();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(entity.getContent());
			RESTResponse reST = new RESTResponse();
			reST.parse(doc);
			// Only stat is checked. Returning normally is the only sign that the permissions were
			// stored.
			if (!"ok".equals(reST.getStat())) {
				throw new YupooException(reST.getErrorCode() + "",
						reST.getErrorMessage());
			}
			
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

	}

	/**
	 * Asks the server for the sizes available for one photo. It builds one Size per size element,
	 * with label, source, url and integer width and height.
	 */
	public ArrayList<Size> getSize(String authToken,
			String photoId) throws YupooException {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "yupoo.photos.getSizes");
		paramMap.put("api_key", "YOUR_API_KEY");
		paramMap.put("auth_token", authToken);
		paramMap.put("photo_id", photoId);

		ArrayList<Size> sizes = null;
		
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String paramStr = ParameterUtil.getRequestStr(
					"YOUR_SHARED_SECRET", paramMap);
			HttpGet httpGet = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?") + paramStr);
			HttpResponse httpResponse = client.execute(httpGet);
			StatusLine statusline = httpResponse.getStatusLine();
			// get status code
			int statusCode = statusline.getStatusCode();
			// Here success is handled in nested branches instead of early throws. The else
			// branches at the end raise the same status and API errors as the other methods.
			if (200 == statusCode) {

				HttpEntity entity = httpResponse.getEntity();

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(entity.getContent());
				RESTResponse reST = new RESTResponse();
				reST.parse(doc);
				if ("ok".equals(reST.getStat())) {

					sizes = new ArrayList<Size>();

					// Size elements are collected at any depth under the body element, in document
					// order.
					NodeList nlist = reST.getBodyElement()
							.getElementsByTagName("size");
					int n = nlist.getLength();
					for (int i =0; i < n; ++i) {

						if (nlist.item(i) instanceof Element) {
							Size size = new Size();
							Element sizeElement = (Element) nlist.item(i);
							size.setLabel(sizeElement.getAttribute("label"));
							size.setSource(sizeElement.getAttribute("source"));
							size.setUrl(sizeElement.getAttribute("url"));
							// Width and height are parsed as ints, so width="500" and height="375"
							// give 500 and 375. A missing or non-numeric value throws
							// NumberFormatException out of the method unwrapped.
							size.setWidth(Integer.parseInt(sizeElement.getAttribute("width")));
							size.setHeight(Integer.parseInt(sizeElement.getAttribute("height")));

							sizes.add(size);
						}
					}
				} else {
					throw new YupooException(reST.getErrorCode(),
							reST.getErrorMessage());
				}
			} else {
				throw new YupooException(statusCode + "",
						statusline.getReasonPhrase());
			}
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
		// This return is reached only after stat is ok, so the list is never null, although it may
		// be empty.
		return sizes;

	}

}
