/*
 * Holds four int flags, public, contact, family and friends, that say which audience may do one
 * thing with a photo; values come only through the setters.
 */
package com.ellatra.yupooj.model;

/**
 * Who may do one thing (view, comment, ...) with a photo.
 */
public class Perms {

	private int ispublic;
	private int iscontact;
	private int isfamily;
	private int isfriends;

	public void setIspublic(int ispublic) {
		this.ispublic = ispublic;
	}

	public void setIscontact(int iscontact) {
		this.iscontact = iscontact;
	}

	public void setIsfamily(int isfamily) {
		this.isfamily = isfamily;
	}

	public void setIsfriends(int isfriends) {
		this.isfriends = isfriends;
	}
}
