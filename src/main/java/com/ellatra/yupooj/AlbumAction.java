/*
 * Fetches a user's albums and one album's photos from the Yupoo REST API and maps the XML replies
 * onto Album and Photo objects. Each method builds a parameter map, turns it into a GET URL
 * through ParameterUtil, rejects any non-200 status, parses the body with the shared resolver, and
 * requires RESTResponse to report stat "ok" before reading the body element. Counts from the
 * latest calls stay in instance fields, so read the getters after the matching method returns and
 * don't share one instance across concurrent calls.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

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

public class AlbumAction {
	// Resolves every external entity to empty content so responses cannot pull in outside resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Set from the album element's total attribute by getPhotos; stays 0 before the first call and
	 * keeps its old value if a later call throws before reaching it.
	 */
	private int photosTotal;
	private int photosPage;
	/**
	 * Number of album elements found by the last getList, at any depth under the body element;
	 * only getList sets it.
	 */
	private int totals;

	public int getPhotosTotal() {
		return photosTotal;
	}

	public int getPhotosPage() {
		return photosPage;
	}

	public int getTotals() {
		return totals;
	}

	/**
	 * Get a list of the given user's albums.
	 * 
	 * @param authToken
	 * @param userId
	 * @return List of Albums
	 * @throws YupooException
	 */
	public ArrayList<Album> getList(String authToken, String userId)
			throws YupooException {

		// Make the parameters list.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.albums.getList");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);

		// Every failure path throws, so a normal return always gives a list, empty when the reply
		// has no album element.
		ArrayList<Album> albums = null;
		// A new client per call; the finally block shuts its connection manager down whether the
		// method returns or throws.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?")
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse httpResponse = client.execute(get);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// A non-200 status is reported with the numeric code as a string and the reason
			// phrase, and the body is never parsed in that case.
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

			// Comparing from the literal means a missing (null) stat also fails and throws with
			// the reply's error code and message.
			if (!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(),
						rest.getErrorMessage());
			}

			albums = new ArrayList<Album>();
			NodeList nAlbum = rest.getBodyElement().getElementsByTagName(
					"album");
			totals = nAlbum.getLength();
			for (int i = 0; i < totals; i++) {
				if (nAlbum.item(i) instanceof Element) {
					Album album = new Album();
					Element pAlbum = (Element) nAlbum.item(i);
					album.setId(pAlbum.getAttribute("id"));
					album.setOwnerId(pAlbum.getAttribute("owner"));
					album.setOwnerName(pAlbum.getAttribute("ownername"));
					album.setOwnerNick(pAlbum.getAttribute("ownernick"));
					// A missing photos attribute reads as an empty string under DOM rules, so
					// parseInt throws NumberFormatException, which the catch clauses below do not
					// convert to YupooException.
					album.setPhotosNum(Integer.parseInt(pAlbum
							.getAttribute("photos")));
					album.setTitle(XMLUtilities
							.getChildValue(pAlbum, "title"));
					album.setDescription(XMLUtilities.getChildValue(pAlbum,
							"description"));

					albums.add(album);
				}
			}

		} catch (ClientProtocolException e) {
			// Transport, parser setup, stream-state and XML syntax failures all become code "-1"
			// with the exception's toString as message, unlike server errors, which carry the
			// reply's own code.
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

		return albums;
	}
	
	/**
	 * Gets one page of an album's photos and records the album's total and pages attributes in
	 * photosTotal and photosPage. A page or perPage of zero or less leaves that parameter out;
	 * page 2 with perPage 0 sends page=2 and no per_page.
	 */
	public ArrayList<Photo> getPhotos(String authToken, String albumId,int page,int perPage) 
			throws YupooException {

		// Make the parameters list.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.albums.getPhotos");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("album_id", albumId);
		
		if (page > 0) {
			requestMap.put("page", page+"");
		}
		
		if (perPage > 0) {
			requestMap.put("per_page", perPage+"");
		}

		ArrayList<Photo> photos = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?") +
					ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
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

			photos = new ArrayList<Photo>();
			// Both counts are assigned before any photo is read, so they change even if a later
			// step throws; a missing total or pages attribute makes parseInt throw unwrapped.
			Element e = XMLUtilities.getChild(rest.getBodyElement(), "album");
			photosTotal = Integer.parseInt(e.getAttribute("total"));
			photosPage = Integer.parseInt(e.getAttribute("pages"));
			// Searched at any depth under the body element, so photo elements nested in the album
			// element are found; e is reused for each photo.
			NodeList albumPhotos = rest.getBodyElement().getElementsByTagName(
					"photo");
			for (int i = 0; i < albumPhotos.getLength(); i++) {
				if (albumPhotos.item(i) instanceof Element) {
					e = (Element) albumPhotos.item(i);
					Photo p = new Photo();
					p.setPhotoid(e.getAttribute("id"));
					p.setTitle(e.getAttribute("title"));
					p.setBucket(e.getAttribute("bucket"));
					p.setKey(e.getAttribute("key"));
					p.setFilename(e.getAttribute("filename"));
					p.setHost(e.getAttribute("host"));
					p.setDir(e.getAttribute("dir"));
					// The owner holds only id and name from the photo's attributes; nickname and
					// token stay unset.
					User owner = new User();
					owner.setUserID(e.getAttribute("owner"));
					owner.setUserName(e.getAttribute("ownername"));
					p.setOwner(owner);
					photos.add(p);
				}
			}

		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		} catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return photos;
	}
}
