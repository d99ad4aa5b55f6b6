/*
 * Shows local albums as cells that each hold a cover thumbnail and a title, and reuses recycled
 * cells through an AlbumHolder kept in the view tag. The cover size comes from the DisplayMetrics
 * given at construction. Each cover bitmap is read from the MediaStore thumbnail store on every
 * getView call, on the calling thread.
 */
package com.ellatra.ypdroid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellatra.ypdroid.R;
import com.ellatra.ypdroid.utils.LocalAlbum;

import java.util.ArrayList;

public class LocalAlbumsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<LocalAlbum> albums;
	private LayoutInflater inflater;
	private DisplayMetrics dm;

	public LocalAlbumsAdapter(Context context, DisplayMetrics dm,
			ArrayList<LocalAlbum> albums) {
		this.context = context;
		this.dm = dm;
		this.albums = albums;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		AlbumHolder albumHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chip_local_album_item, null);
			albumHolder = new AlbumHolder();
			albumHolder.imageCover = (ImageView) convertView
					.findViewById(R.id.album_cover_image);
			albumHolder.albumTitle = (TextView) convertView
					.findViewById(R.id.album_title);
			// Sizing happens only when a cell is first inflated, since the metrics never change
			// afterwards. Each side is a quarter of the screen width less 10, so a screen 720 px
			// wide gives a 170 px square.
			albumHolder.imageCover.setLayoutParams(new RelativeLayout.LayoutParams(
					(dm.widthPixels / 4) - 10, (dm.widthPixels / 4) - 10));
			albumHolder.imageCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			albumHolder.imageCover.setPadding(4, 4, 4, 4);
			convertView.setTag(albumHolder);
		} else {
			albumHolder = (AlbumHolder) convertView.getTag();
		}
		// The album's id is passed as the image id whose MICRO_KIND thumbnail is fetched. This
		// query runs on every bind, including rebinds of recycled cells.
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context
				.getContentResolver(), albums.get(position).getAlbumId(),
				MediaStore.Images.Thumbnails.MICRO_KIND, null);
		albumHolder.imageCover.setImageBitmap(bitmap);
		albumHolder.albumTitle.setText(albums.get(position).getAlbumTitle());
		return convertView;
	}

	static class AlbumHolder {
		ImageView imageCover;
		TextView albumTitle;
	}

}
