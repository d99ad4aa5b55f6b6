/*
 * Timeline event whose payload is the list of added contacts; the user, time and type come from
 * EventNewBase.
 */
package com.ellatra.yupooj.model;

import java.util.ArrayList;

/**
 * Event "add_contact": the user added contacts.
 */
public class AddContactEvent extends EventNewBase {

	private ArrayList<Contact> contacts;

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
	}
}
