/*
 * Holds one folder of device images as an album: its path, its name, the media store id used for
 * its cover, and the LocalImage entries that belong to it. It has only plain setters and getters.
 * The whole object, its images included, is serialized when it is passed between screens.
 */
package com.ellatra.ypdroid.utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A folder of device images, shown as an album. It is passed to the album screen as an Intent
 * extra, so it is Serializable together with its images.
 */
public class LocalAlbum implements Serializable {

	/**
	 * A fixed serialVersionUID keeps the serialized form compatible as long as the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	/** The media store id of the first image found in the folder; used for the cover thumbnail. */
	private long albumId;
	/** The folder path. */
	private String albumUri;
	/** The folder name. */
	private String albumTitle;
	/** Starts empty; callers add the folder's images to it directly. */
	private ArrayList<LocalImage> images = new ArrayList<LocalImage>();

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getAlbumUri() {
		return albumUri;
	}

	public void setAlbumUri(String albumUri) {
		this.albumUri = albumUri;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}

	/**
	 * The live list of the album's images.
	 */
	public ArrayList<LocalImage> getImages() {
		// The list is returned without a copy, so additions through it change the album and what
		// gets serialized.
		return images;
	}

}
