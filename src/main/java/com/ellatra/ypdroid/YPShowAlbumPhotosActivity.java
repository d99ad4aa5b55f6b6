/*
 * Lists the images of one local album in a grid and passes the tapped image's path to the upload
 * screen. The album arrives as a serialized LocalAlbum extra alongside the user session extras.
 * All setup runs in onStart, so it is redone each time the activity becomes visible. Both the
 * image tap and the back button start another activity with the session extras and finish this
 * one.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ellatra.ypdroid.adapter.LocalPhotosAdapter;
import com.ellatra.ypdroid.utils.LocalAlbum;
import com.ellatra.ypdroid.utils.LocalImage;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class YPShowAlbumPhotosActivity extends Activity {
	private User currentUser;
	private ArrayList<LocalImage> localImages;
	private boolean isVibrate;
	/**
	 * Filled in onStart; its pixel width is passed to the grid adapter for sizing.
	 */
	DisplayMetrics dm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yp_choose_local_photos);

	}

	@Override
	protected void onStart() {
		super.onStart();
		currentUser = new User();
		// Expects extras from the launcher, since getExtras() returns null when none were added.
		Bundle bundle = super.getIntent().getExtras();
		currentUser.setNickName(bundle.getString("nick_name"));
		currentUser.setUserID(bundle.getString("user_id"));
		currentUser.setUserName(bundle.getString("user_name"));
		currentUser.setAuthToken(bundle.getString("auth_token"));
		this.isVibrate = bundle.getBoolean("btn_vibrate");
		
		LocalAlbum localAlbum = (LocalAlbum) getIntent()
				.getSerializableExtra("album");
		GridView gridview = (GridView) findViewById(R.id.gridview);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The adapter and the click handler share this list, so a grid position points to the same
		// image in both.
		localImages = localAlbum.getImages();
		gridview.setAdapter(new LocalPhotosAdapter(this, localImages,dm.widthPixels));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putBoolean("btn_vibrate", isVibrate);

				// YPShowAlbumsActivity sets the image URI to the file path from MediaStore's DATA
				// column.
				bundle.putString("upload_file", localImages.get(position)
						.getImageUri());

				Intent mIntent = new Intent();
				mIntent.setClass(YPShowAlbumPhotosActivity.this,
						YPUploadPhotoActivity.class);
				mIntent.putExtras(bundle);
				startActivity(mIntent);
				// Finished so this grid is not kept beneath the upload screen.
				YPShowAlbumPhotosActivity.this.finish();
			}
		});

		Button btnBack = (Button) findViewById(R.id.btn_local_photo_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putBoolean("btn_vibrate", isVibrate);
				Intent mIntent = new Intent();
				// Starts the album list screen again with the session extras, and its onCreate
				// scans MediaStore once more.
				mIntent.setClass(YPShowAlbumPhotosActivity.this,
						YPShowAlbumsActivity.class);
				mIntent.putExtras(bundle);
				startActivity(mIntent);
				YPShowAlbumPhotosActivity.this.finish();
			}
		});

		TextView albumName = (TextView) findViewById(R.id.local_photos_album);
		albumName.setText(localAlbum.getAlbumTitle());
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
