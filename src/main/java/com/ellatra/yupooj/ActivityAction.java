package com.ellatra.yupooj;

import com.ellatra.yupooj.model.AddContactEvent;
import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.AlbumCommentEvent;
import com.ellatra.yupooj.model.AlbumFavoriteEvent;
import com.ellatra.yupooj.model.Contact;
import com.ellatra.yupooj.model.EventNewBase;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.PhotoCommentEvent;
import com.ellatra.yupooj.model.PhotoFavoriteEvent;
import com.ellatra.yupooj.model.PhotoNoteEvent;
import com.ellatra.yupooj.model.PhotoUploadEvent;
import com.ellatra.yupooj.model.UpdateStatusEvent;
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

public class ActivityAction {
	// Resolves every external entity to empty content so responses cannot pull in outside resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	private long bigSeq;
	private long smallSeq;

	/**
	 * @return the largest seq of the last timeline answer
	 */
	public long getBigSeq() {
		return bigSeq;
	}

	/**
	 * @return the smallest seq of the last timeline answer
	 */
	public long getSmallSeq() {
		return smallSeq;
	}

	/**
	 * Get the events of the user's contacts, newest first.
	 * 
	 * @param authToken
	 * @param count
	 *            at most this many events
	 * @param seq
	 *            0 for the newest events, else events older than this seq
	 * @param type
	 * @return List of events, each of the subclass named by its type
	 * @throws YupooException
	 */
	public ArrayList<EventNewBase> getTimeline(String authToken, int count,
			long seq, int type) throws YupooException {

		// Make the parameters hash.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.activity.getTimeline");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("count", count + "");
		requestMap.put("seq", seq + "");
		requestMap.put("type", type + "");

		ArrayList<EventNewBase> events = null;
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

			Element eEvents = rest.getBodyElement();
			bigSeq = Long.parseLong(eEvents.getAttribute("bigseq"));
			smallSeq = Long.parseLong(eEvents.getAttribute("smallseq"));
			events = new ArrayList<EventNewBase>();
			NodeList nEvent = eEvents.getElementsByTagName("event");
			for (int i = 0; i < nEvent.getLength(); i++) {
				if (nEvent.item(i) instanceof Element) {
					Element eEvent = (Element) nEvent.item(i);
					String eventType = eEvent.getAttribute("type");

					EventNewBase event;
					if ("add_contact".equals(eventType)) {
						AddContactEvent ace = new AddContactEvent();
						ArrayList<Contact> contacts = new ArrayList<Contact>();
						NodeList nContact = eEvent.getElementsByTagName("contact");
						for (int j = 0; j < nContact.getLength(); j++) {
							contacts.add(parseContact((Element) nContact.item(j)));
						}
						ace.setContacts(contacts);
						event = ace;
					} else if ("album_favorite".equals(eventType)) {
						AlbumFavoriteEvent afe = new AlbumFavoriteEvent();
						afe.setAlbum(parseAlbum(XMLUtilities.getChild(eEvent, "album")));
						event = afe;
					} else if ("photo_upload".equals(eventType)) {
						PhotoUploadEvent pue = new PhotoUploadEvent();
						pue.setCount(Integer.parseInt(eEvent.getAttribute("count")));
						pue.setPhotos(parsePhotos(eEvent));
						event = pue;
					} else if ("photo_comment".equals(eventType)) {
						PhotoCommentEvent pce = new PhotoCommentEvent();
						pce.setPhoto(parsePhoto(XMLUtilities.getChild(eEvent, "photo")));
						pce.setComment(XMLUtilities.getChildValue(eEvent, "comment"));
						event = pce;
					} else if ("update_status".equals(eventType)) {
						UpdateStatusEvent use = new UpdateStatusEvent();
						use.setStatus(XMLUtilities.getChildValue(eEvent, "status"));
						event = use;
					} else if ("photo_favorite".equals(eventType)) {
						PhotoFavoriteEvent pfe = new PhotoFavoriteEvent();
						pfe.setPhotos(parsePhotos(eEvent));
						event = pfe;
					} else if ("photo_note".equals(eventType)) {
						PhotoNoteEvent pne = new PhotoNoteEvent();
						pne.setPhoto(parsePhoto(XMLUtilities.getChild(eEvent, "photo")));
						pne.setNote(XMLUtilities.getChildValue(eEvent, "note"));
						event = pne;
					} else if ("album_comment".equals(eventType)) {
						AlbumCommentEvent ace = new AlbumCommentEvent();
						ace.setAlbum(parseAlbum(XMLUtilities.getChild(eEvent, "album")));
						ace.setComment(XMLUtilities.getChildValue(eEvent, "comment"));
						event = ace;
					} else {
						event = new EventNewBase();
					}

					event.setEventType(eventType);
					event.setEventTime(Long.parseLong(eEvent.getAttribute("time")));
					event.setUser(parseUser(XMLUtilities.getChild(eEvent, "user")));
					events.add(event);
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

		return events;
	}

	// <user id username nickname icon/>
	private static User parseUser(Element eUser) {
		User user = new User();
		user.setUserID(eUser.getAttribute("id"));
		user.setUserName(eUser.getAttribute("username"));
		user.setNickName(eUser.getAttribute("nickname"));
		user.setIcon(eUser.getAttribute("icon"));
		return user;
	}

	// <contact id username nickname icon friend family/>
	private static Contact parseContact(Element eContact) {
		Contact contact = new Contact();
		contact.setUserID(eContact.getAttribute("id"));
		contact.setNickName(eContact.getAttribute("nickname"));
		contact.setIcon(eContact.getAttribute("icon"));
		return contact;
	}

	// <album id owner ownername ownernick photos cover><title/><description/></album>
	private static Album parseAlbum(Element eAlbum) {
		Album album = new Album();
		album.setId(eAlbum.getAttribute("id"));
		album.setOwnerId(eAlbum.getAttribute("owner"));
		album.setOwnerName(eAlbum.getAttribute("ownername"));
		album.setOwnerNick(eAlbum.getAttribute("ownernick"));
		album.setPhotosNum(Integer.parseInt(eAlbum.getAttribute("photos")));
		album.setCoverUrl(eAlbum.getAttribute("cover"));
		album.setTitle(XMLUtilities.getChildValue(eAlbum, "title"));
		album.setDescription(XMLUtilities.getChildValue(eAlbum, "description"));
		return album;
	}

	// <photo id owner ownername ownernick title bucket key host dir filename posted/>
	private static Photo parsePhoto(Element ePhoto) {
		Photo photo = new Photo();
		photo.setPhotoid(ePhoto.getAttribute("id"));
		photo.setTitle(ePhoto.getAttribute("title"));
		photo.setBucket(ePhoto.getAttribute("bucket"));
		photo.setKey(ePhoto.getAttribute("key"));
		photo.setHost(ePhoto.getAttribute("host"));
		photo.setDir(ePhoto.getAttribute("dir"));
		photo.setFilename(ePhoto.getAttribute("filename"));
		photo.setPosted(ePhoto.getAttribute("posted"));
		User owner = new User();
		owner.setUserID(ePhoto.getAttribute("owner"));
		owner.setUserName(ePhoto.getAttribute("ownername"));
		owner.setNickName(ePhoto.getAttribute("ownernick"));
		photo.setOwner(owner);
		return photo;
	}

	private static ArrayList<Photo> parsePhotos(Element eEvent) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		NodeList nPhoto = eEvent.getElementsByTagName("photo");
		for (int i = 0; i < nPhoto.getLength(); i++) {
			photos.add(parsePhoto((Element) nPhoto.item(i)));
		}
		return photos;
	}
}
