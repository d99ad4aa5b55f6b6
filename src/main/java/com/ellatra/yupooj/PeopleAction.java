/*
 * Reads user profiles and pages of photos from the REST API, and holds the static parsers for user
 * and photo elements that ActivityAction reuses. getPhotos and findPeopleById each send a signed
 * GET through RESTResponse.request. getPhotos also stores the page total of the last answer in
 * pages. parsePhoto copies the photo's attributes and builds its owner as a separate User from the
 * owner, ownername and ownernick attributes.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PeopleAction {

	/**
	 * This stays 0 until getPhotos succeeds, and each call overwrites it.
	 */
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

		Element ePhotos = RESTResponse.request(requestMap, false);
		// An absent pages attribute reads as "" and makes parseInt throw NumberFormatException.
		pages = Integer.parseInt(ePhotos.getAttribute("pages"));
		return parsePhotos(ePhotos);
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

		Element eUser = RESTResponse.request(requestMap, false);
		// The body element is itself the user element, so its attributes are read directly.
		return parseUser(eUser);
	}

	// <user id username nickname icon/>
	static User parseUser(Element eUser) {
		User user = new User();
		user.setUserID(eUser.getAttribute("id"));
		user.setUserName(eUser.getAttribute("username"));
		user.setNickName(eUser.getAttribute("nickname"));
		user.setIcon(eUser.getAttribute("icon"));
		return user;
	}

	// <photo id owner ownername ownernick title bucket key host dir filename posted/>
	static Photo parsePhoto(Element ePhoto) {
		Photo photo = new Photo();
		photo.setPhotoid(ePhoto.getAttribute("id"));
		photo.setTitle(ePhoto.getAttribute("title"));
		photo.setBucket(ePhoto.getAttribute("bucket"));
		photo.setKey(ePhoto.getAttribute("key"));
		photo.setHost(ePhoto.getAttribute("host"));
		photo.setDir(ePhoto.getAttribute("dir"));
		photo.setFilename(ePhoto.getAttribute("filename"));
		photo.setPosted(ePhoto.getAttribute("posted"));
		// The owner is a new User that gets only id, name and nick; its icon is never set here.
		User owner = new User();
		owner.setUserID(ePhoto.getAttribute("owner"));
		owner.setUserName(ePhoto.getAttribute("ownername"));
		owner.setNickName(ePhoto.getAttribute("ownernick"));
		photo.setOwner(owner);
		return photo;
	}

	// every <photo> under the element
	static ArrayList<Photo> parsePhotos(Element element) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		// The search covers descendants, so photo elements nested deeper below the element are
		// collected too.
		NodeList nPhoto = element.getElementsByTagName("photo");
		for (int i = 0; i < nPhoto.getLength(); i++) {
			// An element with no photos gives an empty list, never null.
			photos.add(parsePhoto((Element) nPhoto.item(i)));
		}
		return photos;
	}
}
