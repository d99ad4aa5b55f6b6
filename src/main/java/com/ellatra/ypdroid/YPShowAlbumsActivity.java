/*
 * Builds a list of local photo albums from the device's external MediaStore images, grouping each
 * image by the folder it sits in. getAlbumList fills two lists: every image, and one album per
 * distinct folder. onCreate then adds each image to its album's image list. Tapping an album
 * starts the album photos screen with the serialized album and the session extras. The back button
 * returns to the main screen on tab index 2 and finishes this one.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ellatra.ypdroid.adapter.LocalAlbumsAdapter;
import com.ellatra.ypdroid.utils.LocalAlbum;
import com.ellatra.ypdroid.utils.LocalImage;
import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class YPShowAlbumsActivity extends Activity {
	private User currentUser;
	private boolean isVibrate;
	/**
	 * Holds one entry per distinct folder path, in the order each folder was first met in the
	 * query.
	 */
	private ArrayList<LocalAlbum> albums;
	private ListView albumListView;
	/**
	 * Holds every image row from the query, each tagged with its folder path.
	 */
	private ArrayList<LocalImage> allImages;
	private DisplayMetrics dm;
	private LocalAlbumsAdapter localAlbumAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.yp_choose_local_albums);
		currentUser = new User();
		// Expects extras from the launcher, since getExtras() returns null when none were added.
		Bundle bundle = super.getIntent().getExtras();
		currentUser.setNickName(bundle.getString("nick_name"));
		currentUser.setUserID(bundle.getString("user_id"));
		currentUser.setUserName(bundle.getString("user_name"));
		currentUser.setAuthToken(bundle.getString("auth_token"));
		this.isVibrate = bundle.getBoolean("btn_vibrate");

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 1create all albums
		albums = new ArrayList<LocalAlbum>();
		// 2create all images
		allImages = new ArrayList<LocalImage>();
		// 3. to get a list of albums ,include albumname , album image

		getAlbumList();
		//4 Another adapter creation
		localAlbumAdapter = new LocalAlbumsAdapter(this, dm, albums);
		// The adapter above already holds the albums list, whose image lists stay empty until the
		// matching loop below fills them, still inside onCreate.
		albumListView = (ListView) findViewById(R.id.local_albums_listview);
		albumListView.setAdapter(localAlbumAdapter);
		
		albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterViews, View view,
					int position, long id) {
				LocalAlbum album = (LocalAlbum) adapterViews
						.getItemAtPosition(position);

				Bundle bundle = new Bundle();
				bundle.putString("path", album.getAlbumUri());
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putBoolean("btn_vibrate", isVibrate);

				Intent intent = new Intent();
				intent.setClass(YPShowAlbumsActivity.this,
						YPShowAlbumPhotosActivity.class);
				// The album is serialized into the intent together with its image list; unlike the
				// back button, this does not finish the screen.
				intent.putExtra("album", album);
				intent.putExtras(bundle);
				startActivity(intent);
				YPShowAlbumsActivity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		// Each image is compared with every album path. getAlbumList makes exactly one album per
		// distinct folder path, so every image lands in exactly one album, at a cost that grows as
		// images times albums.
		for (int i = 0; i < allImages.size(); i++) {
			LocalImage localImage = allImages.get(i);
			for (int j = 0; j < albums.size(); j++) {
				if (localImage.getAlbumUri().equals(albums.get(j).getAlbumUri())) {
					albums.get(j).getImages().add(localImage);
				}
			}
		}
		Button btnBackMenu = (Button) findViewById(R.id.btn_local_menu_back);
		btnBackMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putBoolean("btn_vibrate", isVibrate);
				// Asks the main screen to open at tab index 2.
				bundle.putInt("current_tab", 2);

				Intent mIntent = new Intent();
				mIntent.setClass(YPShowAlbumsActivity.this,
						YPMainActivity.class);
				mIntent.putExtras(bundle);
				startActivity(mIntent);
				YPShowAlbumsActivity.this.finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * get all albums and photos
	 */
	public void getAlbumList() {
 
		// Only the file path and row id are read, and no sort order is given, so rows come in the
		// provider's default order.
		String[] originalImagesQuery = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID };
		ContentResolver mResolver = getContentResolver();
		Cursor originalCursor = mResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				originalImagesQuery, null, null, null);
		int originalCount = originalCursor.getCount();
		// With no images, both lists stay empty and the album list shows nothing.
		if (originalCount == 0) {
			originalCursor.close();
		} else {

			// Maps a folder path to its album, so each folder makes one album however many images
			// it holds.
			HashMap<String,LocalAlbum> checkAlbum = new HashMap<String,LocalAlbum>();
			
			for (int x = 0 ; x< originalCount; x++) {
				
				LocalImage localImage = new LocalImage();
				
				originalCursor.moveToPosition(x);
				String originalUri = originalCursor.getString(originalCursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				// Read with getInt and widened to long.
				long imageId = originalCursor.getInt(originalCursor
						.getColumnIndex(MediaStore.Images.Media._ID));

				/**
				 * check the album existed or add a new one
				 */
				String uriStr = "/";
				// Worked example: "/sdcard/DCIM/Camera/IMG_1.jpg" has its last separator at index
				// 19, giving the album path "/sdcard/DCIM/Camera", the file name "IMG_1.jpg" and
				// the title "Camera" (indices 13 to 19).
				int separatorIndex = originalUri.lastIndexOf(File.separator);
				String fileName = originalUri;
				// This fallback title is kept only for a path with no separator, and every such
				// image shares the album path "/".
				String albumTitle = getResources().getString(R.string.path);
				if (separatorIndex != -1) {
					uriStr = originalUri.substring(0, separatorIndex);
					fileName = originalUri.substring(separatorIndex + 1, originalUri.length());
					// uriStr has length separatorIndex, so folderPath equals uriStr. For "/a.jpg"
					// the folder and the title are both empty.
					String folderPath = uriStr.substring(0, separatorIndex);
					// If the folder path has no further separator, lastIndexOf gives -1 and
					// prefixIndex is 0, so the title is the whole folder path; "a/b.jpg" gives the
					// title "a".
					int prefixIndex = folderPath.lastIndexOf(File.separator) + 1;
					albumTitle = uriStr.substring(prefixIndex, separatorIndex);
					
				}
				Utility.log("ALBUMS", "=====for:[" + x+ "][" +imageId+ "][" + originalUri+"]" + "fileName[" + fileName);
				//Set photo info
				localImage.setImageId(imageId);
				localImage.setImageUri(originalUri);
				localImage.setImageTitle(fileName);
				localImage.setAlbumUri(uriStr);

				// all phots
				allImages.add(localImage);
				if(!checkAlbum.containsKey(uriStr)){
						LocalAlbum localAlbum = new LocalAlbum();
						// The album takes the id of the first image found in its folder.
						localAlbum.setAlbumId(imageId);
						localAlbum.setAlbumUri(uriStr);
						localAlbum.setAlbumTitle(albumTitle);
						albums.add(localAlbum); // all albums
						checkAlbum.put(uriStr, localAlbum);
					}
				}
			originalCursor.close();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so MobclickAgent sees each visible period of this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
