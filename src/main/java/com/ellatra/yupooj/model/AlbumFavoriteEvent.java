/*
 * Timeline event carrying the favorited album, on top of the EventNewBase fields.
 */
package com.ellatra.yupooj.model;

/**
 * Event "album_favorite": the user favorited an album.
 */
public class AlbumFavoriteEvent extends EventNewBase {

	private Album album;

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}
}
