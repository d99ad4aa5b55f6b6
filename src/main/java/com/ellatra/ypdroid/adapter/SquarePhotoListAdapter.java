/*
 * Feeds a list of Photo objects to a grid or gallery as square image cells. getView inflates a
 * cell or reuses a recycled one, keeps the cell's ImageView in its tag, and hands the photo's
 * square URL to the ImageLoader, which downloads in the background. The list is held by reference,
 * so callers change it or replace it and then call notifyDataSetChanged. An entry whose id equals
 * MORE_ID becomes a fixed placeholder image and is never downloaded.
 */
package com.ellatra.ypdroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ellatra.ypdroid.R;
import com.ellatra.ypdroid.utils.ImageLoader;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;

import java.util.ArrayList;

/**
 * Square thumbnails of photos, for a GridView or a YPGallery. A photo whose id is "default_id" is
 * the "more" placeholder and shows the more image instead of a download.
 */
public class SquarePhotoListAdapter extends BaseAdapter {

	private static final String MORE_ID = "default_id";

	private ArrayList<Photo> photos;
	/**
	 * One loader per adapter. Its memory cache is per instance, so a newly built adapter starts
	 * with an empty cache.
	 */
	public ImageLoader imageLoader;
	private LayoutInflater inflater;

	/**
	 * The user is taken for the callers' form; the cells do not depend on who is viewing.
	 */
	public SquarePhotoListAdapter(Activity activity, ArrayList<Photo> photos, User user) {
		// Inflation uses the application context. The activity itself goes to the loader so that
		// it can post bitmaps to the UI thread.
		Context context = activity.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context, R.drawable.default_image,
				activity);
		this.photos = photos;
	}

	/**
	 * The live list: callers change it in place and then notify.
	 */
	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	/**
	 * Replaces the list. It does not notify; the caller calls notifyDataSetChanged.
	 */
	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}

	@Override
	public int getCount() {
		// The list must not be null. An empty list gives an empty grid.
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows its position and not its photo when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			// Inflated without a parent, so the cell carries no LayoutParams and the GridView or
			// Gallery gives it its own defaults.
			convertView = inflater.inflate(R.layout.chip_square_image, null);
			imageView = (ImageView) convertView
					.findViewById(R.id.image_photo_item_id);
			// The item click handlers read the ImageView from the cell's tag to show the loading
			// image on the "more" cell.
			convertView.setTag(imageView);
		} else {
			// A recycled cell always carries the ImageView that was set as its tag when it was
			// inflated.
			imageView = (ImageView) convertView.getTag();
		}
		Photo photo = photos.get(position);
		// The comparison starts from the constant, so a photo with a null id is shown as a normal
		// photo, not as the placeholder.
		if (MORE_ID.equals(photo.getPhotoid())) {
			// A null url drops any download still pending for this recycled view.
			imageLoader.displayImage(null, imageView);
			imageView.setImageResource(R.drawable.default_image_more);
		} else {
			imageLoader.displayImage(photo.getSquareUrl(), imageView);
		}
		return convertView;
	}

}
