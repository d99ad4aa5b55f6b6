/*
 * Timeline event pairing the annotated photo with the note text, on top of the user, time and type
 * from EventNewBase.
 */
package com.ellatra.yupooj.model;

/**
 * Event "photo_note": the user added a note to a photo.
 */
public class PhotoNoteEvent extends EventNewBase {

	private Photo photo;
	private String note;

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
