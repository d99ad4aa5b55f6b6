/*
 * Fetches the contacts' activity timeline from the REST API and turns each event element into the
 * EventNewBase subclass named by its type attribute. getTimeline builds the parameter map and
 * sends it as a signed GET through RESTResponse.request. It records the bigseq and smallseq
 * attributes of the answer for paging, then parses the events with the shared parsers of
 * ContactAction and PeopleAction. The seq fields belong to the instance and each call overwrites
 * them, so read them after getTimeline returns.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.AddContactEvent;
import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.AlbumCommentEvent;
import com.ellatra.yupooj.model.AlbumFavoriteEvent;
import com.ellatra.yupooj.model.Contact;
import com.ellatra.yupooj.model.EventNewBase;
import com.ellatra.yupooj.model.PhotoCommentEvent;
import com.ellatra.yupooj.model.PhotoFavoriteEvent;
import com.ellatra.yupooj.model.PhotoNoteEvent;
import com.ellatra.yupooj.model.PhotoUploadEvent;
import com.ellatra.yupooj.model.UpdateStatusEvent;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActivityAction {
	/**
	 * Both seq values are 0 until getTimeline succeeds.
	 */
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
		// Numbers become strings by concatenation; for example, count 20 is sent as "20".
		requestMap.put("count", count + "");
		requestMap.put("seq", seq + "");
		requestMap.put("type", type + "");

		// This returns the root's first element child. A non-ok answer throws YupooException
		// before any parsing.
		Element eEvents = RESTResponse.request(requestMap, false);
		// An absent attribute reads as "", and parseLong then throws NumberFormatException, not
		// YupooException.
		bigSeq = Long.parseLong(eEvents.getAttribute("bigseq"));
		smallSeq = Long.parseLong(eEvents.getAttribute("smallseq"));
		ArrayList<EventNewBase> events = new ArrayList<EventNewBase>();
		// getElementsByTagName searches all descendants, so event elements nested anywhere below
		// the root are included.
		NodeList nEvent = eEvents.getElementsByTagName("event");
		for (int i = 0; i < nEvent.getLength(); i++) {
			if (nEvent.item(i) instanceof Element) {
				Element eEvent = (Element) nEvent.item(i);
				String eventType = eEvent.getAttribute("type");

				EventNewBase event;
				// Each branch builds its subclass and fills only the fields of its type; the
				// fields common to all events are set after the chain.
				if ("add_contact".equals(eventType)) {
					AddContactEvent ace = new AddContactEvent();
					ArrayList<Contact> contacts = new ArrayList<Contact>();
					NodeList nContact = eEvent.getElementsByTagName("contact");
					for (int j = 0; j < nContact.getLength(); j++) {
						// Reuses ContactAction's parser, which copies id, nickname and icon.
						contacts.add(ContactAction.parseContact((Element) nContact.item(j)));
					}
					ace.setContacts(contacts);
					event = ace;
				} else if ("album_favorite".equals(eventType)) {
					AlbumFavoriteEvent afe = new AlbumFavoriteEvent();
					afe.setAlbum(parseAlbum(XMLUtilities.getChild(eEvent, "album")));
					event = afe;
				} else if ("photo_upload".equals(eventType)) {
					PhotoUploadEvent pue = new PhotoUploadEvent();
					// count comes from the attribute, while the photo list comes from every photo
					// element below the event.
					pue.setCount(Integer.parseInt(eEvent.getAttribute("count")));
					// parsePhotos searches all descendants of the event, not just its direct
					// children.
					pue.setPhotos(PeopleAction.parsePhotos(eEvent));
					event = pue;
				} else if ("photo_comment".equals(eventType)) {
					PhotoCommentEvent pce = new PhotoCommentEvent();
					pce.setPhoto(PeopleAction.parsePhoto(XMLUtilities.getChild(eEvent, "photo")));
					pce.setComment(XMLUtilities.getChildValue(eEvent, "comment"));
					event = pce;
				} else if ("update_status".equals(eventType)) {
					UpdateStatusEvent use = new UpdateStatusEvent();
					use.setStatus(XMLUtilities.getChildValue(eEvent, "status"));
					event = use;
				} else if ("photo_favorite".equals(eventType)) {
					PhotoFavoriteEvent pfe = new PhotoFavoriteEvent();
					pfe.setPhotos(PeopleAction.parsePhotos(eEvent));
					event = pfe;
				} else if ("photo_note".equals(eventType)) {
					PhotoNoteEvent pne = new PhotoNoteEvent();
					pne.setPhoto(PeopleAction.parsePhoto(XMLUtilities.getChild(eEvent, "photo")));
					pne.setNote(XMLUtilities.getChildValue(eEvent, "note"));
					event = pne;
				} else if ("album_comment".equals(eventType)) {
					AlbumCommentEvent ace = new AlbumCommentEvent();
					ace.setAlbum(parseAlbum(XMLUtilities.getChild(eEvent, "album")));
					ace.setComment(XMLUtilities.getChildValue(eEvent, "comment"));
					event = ace;
				} else {
					// An unknown type is kept rather than dropped, so the list has one entry per
					// event element.
					event = new EventNewBase();
				}

				event.setEventType(eventType);
				event.setEventTime(Long.parseLong(eEvent.getAttribute("time")));
				// The event's user child goes through the same parser that PeopleAction uses for
				// profiles.
				event.setUser(PeopleAction.parseUser(XMLUtilities.getChild(eEvent, "user")));
				events.add(event);
			}
		}

		return events;
	}

	// <album id owner ownername ownernick photos cover><title/><description/></album>
	private static Album parseAlbum(Element eAlbum) {
		Album album = new Album();
		album.setId(eAlbum.getAttribute("id"));
		album.setOwnerId(eAlbum.getAttribute("owner"));
		album.setOwnerName(eAlbum.getAttribute("ownername"));
		album.setOwnerNick(eAlbum.getAttribute("ownernick"));
		// photos must be an integer; an absent attribute reads as "" and makes parseInt throw
		// NumberFormatException.
		album.setPhotosNum(Integer.parseInt(eAlbum.getAttribute("photos")));
		album.setCoverUrl(eAlbum.getAttribute("cover"));
		album.setTitle(XMLUtilities.getChildValue(eAlbum, "title"));
		album.setDescription(XMLUtilities.getChildValue(eAlbum, "description"));
		return album;
	}
}
