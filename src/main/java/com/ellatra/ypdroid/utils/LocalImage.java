/*
 * Describes one device image by its media store id, file path, file name and folder path. It has
 * only setters and getters and is serialized together with its LocalAlbum.
 */
package com.ellatra.ypdroid.utils;

import java.io.Serializable;

/**
 * One image of the device's media store. It travels inside a LocalAlbum put into an Intent, so
 * it is Serializable.
 */
public class LocalImage implements Serializable {

	/**
	 * A fixed serialVersionUID keeps images inside an Intent readable as long as the fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	/** The media store _id. */
	private long imageId;
	/** The media store _data path of the file. */
	private String imageUri;
	/** The file name. */
	private String imageTitle;
	/** The folder path that holds the file; it matches LocalAlbum.getAlbumUri. */
	private String albumUri;

	public long getImageId() {
		return imageId;
	}

	public void setImageId(long imageId) {
		this.imageId = imageId;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	public String getAlbumUri() {
		return albumUri;
	}

	public void setAlbumUri(String albumUri) {
		this.albumUri = albumUri;
	}

}
