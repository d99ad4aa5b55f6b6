/*
 * Subclasses the deprecated Gallery widget only to give it a class name of the app's own. Each
 * constructor passes straight to the matching Gallery constructor.
 */
package com.ellatra.ypdroid.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The app's horizontal photo strip. Layouts declare it by its full class name, so it keeps the
 * inflation constructors; it adds nothing to Gallery.
 */
@SuppressWarnings("deprecation")
public class YPGallery extends Gallery {

	public YPGallery(Context context) {
		super(context);
	}

	public YPGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Used when a default style attribute is passed; layout inflation calls the two-argument form.
	 */
	public YPGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
