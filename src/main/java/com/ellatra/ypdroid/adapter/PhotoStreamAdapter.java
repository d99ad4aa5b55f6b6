/*
 * Supplies images for a Gallery strip of photos, each loaded asynchronously from its medium-size
 * URL by an ImageLoader. The caller sets width and height through setWidth and setHeight, and they
 * are applied as Gallery layout params on every bind. Both start at 0, so until they are set each
 * image gets 0×0 layout params.
 */
package com.ellatra.ypdroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ellatra.ypdroid.R;
import com.ellatra.ypdroid.utils.ImageLoader;
import com.ellatra.yupooj.model.Photo;

import java.util.ArrayList;

public class PhotoStreamAdapter extends BaseAdapter {

	private ArrayList<Photo> photos;
	private Context context;
	public ImageLoader imageLoader;
	private LayoutInflater inflater;
	private int width;
	private int height;

	public PhotoStreamAdapter(Activity activity, ArrayList<Photo> photos) {
		this.context = activity.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context, R.drawable.default_image,
				activity);
		this.photos = photos;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public int getCount() {
		return this.photos.size();
	}

	@Override
	public Object getItem(int position) {
		return this.photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			// The inflated layout serves only to carry the tag. The view handed back to the
			// adapter view is the plain ImageView created next.
			View viewLayout = inflater.inflate(R.layout.yp_photo_stream, null);
			imageView = new ImageView(this.context);
			viewLayout.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}
		Photo p = this.photos.get(position);
		// Scale type and size are reapplied on each bind, so they follow any later setWidth or
		// setHeight call.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
		imageLoader.displayImage(p.getMedishUrl(), imageView);
		return imageView;
	}

}
