/*
 * Timeline event carrying a list of favorited photos rather than a single one, plus the
 * EventNewBase fields.
 */
package com.ellatra.yupooj.model;

import java.util.ArrayList;

/**
 * Event "photo_favorite": the user favorited photos.
 */
public class PhotoFavoriteEvent extends EventNewBase {

	private ArrayList<Photo> photos;

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}
}
