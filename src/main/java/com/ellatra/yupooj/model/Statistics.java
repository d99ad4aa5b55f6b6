/*
 * Holds a photo's four counters, comments, views, notes and favorites, as plain ints with getters
 * and setters; Photo keeps one in its stat field.
 */
package com.ellatra.yupooj.model;

/**
 * Counters of a photo.
 */
public class Statistics {

	private int comments;
	private int views;
	private int notes;
	private int favorites;

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getNotes() {
		return notes;
	}

	public void setNotes(int notes) {
		this.notes = notes;
	}

	public int getFavorites() {
		return favorites;
	}

	public void setFavorites(int favorites) {
		this.favorites = favorites;
	}
}
