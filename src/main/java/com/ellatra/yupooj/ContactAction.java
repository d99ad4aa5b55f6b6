/*
 * Wraps the contacts calls of the REST API: listing one's own or another user's contacts, looking
 * up one contact, and adding or removing one. Each method fills a parameter map and passes it to
 * RESTResponse.request; reads go as GET and changes as POST. Contact elements are read by
 * parseContact, which ActivityAction also uses. The two list calls share getContacts, which stores
 * the page total of the last answer in pages for the caller to read afterwards.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContactAction {

	/**
	 * This stays 0 until a list call succeeds, and each getList or getPublicContact call
	 * overwrites it.
	 */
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

		// Paging is left to the server; page and perPage go out as given.
		return getContacts(requestMap);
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

		return getContacts(requestMap);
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

		Element eContacts = RESTResponse.request(requestMap, false);
		NodeList nContact = eContacts.getElementsByTagName("contact");
		// Only the first matching element is used. An answer with no contact element gives null
		// instead of an exception.
		return nContact.getLength() > 0 ? parseContact((Element) nContact.item(0)) : null;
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

		// true sends a POST with the signature in the form, as every call here that changes data
		// does.
		Element eContact = RESTResponse.request(requestMap, true);
		return parseContact(eContact);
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

		// The body element is ignored; success is simply the absence of a YupooException.
		RESTResponse.request(requestMap, true);
	}

	// A page of <contacts pages ...><contact/>...</contacts>; keeps the pages total.
	private ArrayList<Contact> getContacts(Map<String, String> requestMap)
			throws YupooException {
		Element eContacts = RESTResponse.request(requestMap, false);
		// An absent pages attribute reads as "" and makes parseInt throw NumberFormatException
		// rather than YupooException.
		pages = Integer.parseInt(eContacts.getAttribute("pages"));
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		NodeList nContact = eContacts.getElementsByTagName("contact");
		for (int i = 0; i < nContact.getLength(); i++) {
			// Each contact goes through the same parser as in getContact and add.
			contacts.add(parseContact((Element) nContact.item(i)));
		}
		return contacts;
	}

	// <contact id username nickname icon friend family/>
	static Contact parseContact(Element eContact) {
		Contact contact = new Contact();
		// Only id, nickname and icon are copied to the Contact.
		contact.setUserID(eContact.getAttribute("id"));
		contact.setNickName(eContact.getAttribute("nickname"));
		contact.setIcon(eContact.getAttribute("icon"));
		return contact;
	}
}
