/*
 * Timeline event pairing the commented photo with the comment text, on top of the user, time and
 * type from EventNewBase.
 */
package com.ellatra.yupooj.model;

/**
 * Event "photo_comment": the user commented on a photo.
 */
public class PhotoCommentEvent extends EventNewBase {

	private Photo photo;
	private String comment;

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
