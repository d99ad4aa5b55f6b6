/*
 * Timeline event for uploads, holding a count and a list of photos that are set separately, so
 * nothing here ties the count to the list's size.
 */
package com.ellatra.yupooj.model;

import java.util.ArrayList;

/**
 * Event "photo_upload": the user uploaded photos.
 */
public class PhotoUploadEvent extends EventNewBase {

	private int count;
	private ArrayList<Photo> photos;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}
}
