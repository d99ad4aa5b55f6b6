/*
 * Wraps Html.fromHtml so that callers can pass null and get an empty CharSequence back.
 */
package com.ellatra.ypdroid.utils;

import android.text.Html;

/**
 * Turns the HTML the service returns in comments, notes and statuses into styled text for a
 * TextView.
 */
public class YupooHtml {

	private YupooHtml() {
	}

	/**
	 * The styled text of the given HTML. null gives an empty text.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(String html) {
		if (html == null) {
			return "";
		}
		// The single-argument fromHtml is deprecated on newer Android versions, which the method's
		// annotation silences.
		return Html.fromHtml(html);
	}

}
