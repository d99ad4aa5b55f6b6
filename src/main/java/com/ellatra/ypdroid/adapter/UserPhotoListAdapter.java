/*
 * Builds rows for a user's photo list: a medium-size image loaded by ImageLoader, an upload date,
 * and up to four counters (comments, favorites, notes, views) taken from the photo's stat object.
 * Rows are recycled through a PhotoItemHolder stored in the view tag. Every bind sets each
 * counter's text and visibility, so a reused row never carries a previous photo's counts. The
 * photo list is held by reference and can be swapped with setPhotos.
 */
package com.ellatra.ypdroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellatra.ypdroid.R;
import com.ellatra.ypdroid.utils.ImageLoader;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserPhotoListAdapter extends BaseAdapter {

	private ArrayList<Photo> photos;
	private Context context;
	public ImageLoader imageLoader;
	private LayoutInflater inflater;
	private Activity activity;
	private boolean isVibrate;
	/**
	 * Static, so one formatter is shared by all instances of the adapter. Only the day is shown,
	 * in the default time zone.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private int screenWidth = 0;
	private User currentUser;

	public UserPhotoListAdapter(Activity activity, ArrayList<Photo> photos,
			User currentUser) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context, R.drawable.default_image,
				activity);
		this.photos = photos;
		this.currentUser = currentUser;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}

	public void setVibrate(boolean isVibrate) {
		this.isVibrate = isVibrate;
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
		PhotoItemHolder photoItemHolder;
		if (convertView == null) {
			// A new row is inflated only when none is offered for recycling, and all seven holder
			// fields are looked up once here.
			convertView = this.inflater
					.inflate(R.layout.chip_user_photos, null);
			photoItemHolder = new PhotoItemHolder();
			photoItemHolder.image = (ImageView) convertView
					.findViewById(R.id.my_photo_item);
			photoItemHolder.comments = (TextView) convertView
					.findViewById(R.id.my_photo_comments);
			photoItemHolder.favorites = (TextView) convertView
					.findViewById(R.id.my_photo_favorites);
			photoItemHolder.notes = (TextView) convertView
					.findViewById(R.id.my_photo_notes);
			photoItemHolder.views = (TextView) convertView
					.findViewById(R.id.my_photo_views);
			photoItemHolder.uploadDate = (TextView) convertView
					.findViewById(R.id.my_photo_upload_date);
			photoItemHolder.imageLayout = (RelativeLayout) convertView
					.findViewById(R.id.my_photo_item_border);

			convertView.setTag(photoItemHolder);
		} else {
			photoItemHolder = (PhotoItemHolder) convertView.getTag();
		}
		
		// getStat must return non-null for every photo, because all four counter checks below call
		// it without a check, and a null would throw NullPointerException.
		Photo photo = photos.get(position);
		imageLoader.displayImage(photo.getMediumUrl(),
				photoItemHolder.image);
		// posted holds seconds since the epoch as text and is multiplied by 1000 to get
		// milliseconds. A null or non-numeric value makes parseLong throw.
		long date = Long.parseLong(photo.getPosted());
		photoItemHolder.uploadDate
				.setText(context.getResources().getString(R.string.photo_upload_date)
						+ sdf.format(new Date(date * 1000l)));
		// A counter is shown only when it is above zero. At zero it is set GONE, so it takes no
		// space and the remaining counters close up. The count comes before the resource text, so
		// 3 comments shows "3" followed by the photo_comments string.
		if (photo.getStat().getComments() > 0) {
			photoItemHolder.comments.setVisibility(View.VISIBLE);
			photoItemHolder.comments.setText(photo.getStat()
					.getComments()
					+ context.getResources().getString(R.string.photo_comments));
		} else {
			photoItemHolder.comments.setVisibility(View.GONE);
		}
		if (photo.getStat().getFavorites() > 0) {
			photoItemHolder.favorites.setVisibility(View.VISIBLE);
			photoItemHolder.favorites.setText(photo.getStat()
					.getFavorites()
					+ context.getResources().getString(R.string.photo_favorite));
		} else {
			photoItemHolder.favorites.setVisibility(View.GONE);
		}
		// Same rule for notes and views. These two read the photo through photos.get(position),
		// which is the same object as photo.
		if (photos.get(position).getStat().getNotes() > 0) {
			photoItemHolder.notes.setVisibility(View.VISIBLE);
			photoItemHolder.notes.setText(photo.getStat()
					.getNotes()
					+ context.getResources().getString(R.string.photo_note));
		} else {
			photoItemHolder.notes.setVisibility(View.GONE);
		}
		if (photos.get(position).getStat().getViews() > 0) {
			photoItemHolder.views.setVisibility(View.VISIBLE);
			photoItemHolder.views.setText(photo.getStat().getViews()
					+ context.getResources().getString(R.string.photo_views));
		} else {
			photoItemHolder.views.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class PhotoItemHolder {
		ImageView image;
		TextView comments;
		TextView favorites;
		TextView views;
		TextView notes;
		TextView uploadDate;
		RelativeLayout imageLayout;
	}

}
