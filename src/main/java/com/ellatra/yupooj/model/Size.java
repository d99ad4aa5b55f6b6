/*
 * Holds one size variant of a photo, with its label, source, url and dimensions, and prints a
 * short summary through toString.
 */
package com.ellatra.yupooj.model;

/**
 * One size of a photo.
 */
public class Size {

	private String label;
	private String source;
	private String url;
	private int width;
	private int height;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public String toString() {
		// For label small, width 240, height 180 and url u, this gives small 240x180 u.
		return label + " " + width + "x" + height + " " + url;
	}
}
