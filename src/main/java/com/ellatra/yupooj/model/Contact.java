/*
 * Holds one contact-list entry, a user id, a nick name and an icon url, each set separately;
 * AddContactEvent carries a list of these.
 */
package com.ellatra.yupooj.model;

/**
 * A user in a contact list.
 */
public class Contact {

	private String userID;
	private String nickName;
	private String icon;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * @return the icon image url
	 */
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
