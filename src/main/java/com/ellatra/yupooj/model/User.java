/*
 * Holds a signed-in user's identity and auth token; the app tests copy the id, name, nick and
 * token into intent extras so each screen can call the library as that user.
 */
package com.ellatra.yupooj.model;

/**
 * A Yupoo user.
 */
public class User {

	/**
	 * The token that library calls take; the tests replace it with an invalid one to force a
	 * refused request.
	 */
	private String authToken;
	private String userID;
	private String userName;
	private String nickName;
	private String icon;

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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
