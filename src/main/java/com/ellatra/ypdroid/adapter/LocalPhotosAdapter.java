/*
 * Shows local images as square thumbnails and loads each MICRO_KIND bitmap from MediaStore
 * synchronously whenever a cell is bound. The ImageView itself is stored as the tag of a recycled
 * cell, so no holder class is needed.
 */
package com.ellatra.ypdroid.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ellatra.ypdroid.R;
import com.ellatra.ypdroid.utils.LocalImage;

import java.util.ArrayList;

public class LocalPhotosAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<LocalImage> localImages;
	private LayoutInflater inflater;
	private int screenWidth;
	
	public LocalPhotosAdapter(Context context,ArrayList<LocalImage> localImages,int widthPixels){
		this.context = context;
		this.localImages = localImages;
		this.screenWidth = widthPixels;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return localImages.size();
	}

	@Override
	public Object getItem(int position) {
		return localImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the MediaStore image ids rather than positions, so an id follows its image
		// even if the list order changes.
		return localImages.get(position).getImageId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView thumbnail;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chip_square_image, null);
			thumbnail = (ImageView) convertView
					.findViewById(R.id.image_photo_item_id);
			convertView.setTag(thumbnail);
			} else {
				thumbnail = (ImageView) convertView.getTag();
		}
		// The bitmap is replaced on every bind, so a recycled cell never keeps the previous image.
		thumbnail.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(context
				.getContentResolver(), localImages.get(position).getImageId(),
				MediaStore.Images.Thumbnails.MICRO_KIND, null));
		return convertView;
	}

}
