/*
 * Plain holder for one album's fields as the server describes them, filled through setters; only
 * some of the fields have getters.
 */
package com.ellatra.yupooj.model;

/**
 * A photo album.
 */
public class Album {

	/**
	 * Server id of the album; the upload test passes it to AlbumAction.getPhotos to list the
	 * album's photos.
	 */
	private String id;
	private String ownerId;
	private String ownerName;
	/**
	 * Owner nick, the only owner field with a getter.
	 */
	private String ownerNick;
	private int photosNum;
	private String title;
	private String description;
	private String coverUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerNick() {
		return ownerNick;
	}

	public void setOwnerNick(String ownerNick) {
		this.ownerNick = ownerNick;
	}

	public void setPhotosNum(int photosNum) {
		this.photosNum = photosNum;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the cover image url
	 */
	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
}
