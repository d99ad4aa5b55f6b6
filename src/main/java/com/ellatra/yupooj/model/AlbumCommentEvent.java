/*
 * Timeline event pairing the album that was commented on with the comment text, on top of the
 * user, time and type from EventNewBase.
 */
package com.ellatra.yupooj.model;

/**
 * Event "album_comment": the user commented on an album.
 */
public class AlbumCommentEvent extends EventNewBase {

	private Album album;
	private String comment;

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
