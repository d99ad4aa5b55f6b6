/*
 * Shows one owner's photo stream in a horizontal gallery, positioned on a chosen photo, and opens
 * the detail screen for a tapped photo. onCreate copies the user session and the photo and owner
 * ids from the launching intent. It then starts a worker thread that appends pages of the owner's
 * photos to the shared photos list. When loading stops, the worker sends a message to a handler on
 * the UI looper, which builds the adapter from that list and selects the target photo. The list is
 * read there only after the worker has finished adding to it.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ellatra.ypdroid.adapter.PhotoStreamAdapter;
import com.ellatra.ypdroid.utils.YPGallery;
import com.ellatra.yupooj.PeopleAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class YPPhotoStreamActivity extends Activity {

	private ArrayList<Photo> photos;
	private boolean isVibrate;
	private User currentUser;
	private String photoId;
	private String ownerId;
	private int height;
	private int width;
	
	/**
	 * Created while the activity is constructed on the UI thread, so its looper is the main one;
	 * the worker uses that looper to get back onto the UI thread.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yp_photo_stream);

		currentUser = new User();
		// Expects the launching intent to carry extras, since getExtras() returns null when it has
		// none; a missing "btn_vibrate" reads as false.
		Bundle bundle = super.getIntent().getExtras();
		currentUser.setNickName(bundle.getString("nick_name"));
		currentUser.setUserID(bundle.getString("user_id"));
		currentUser.setUserName(bundle.getString("user_name"));
		currentUser.setAuthToken(bundle.getString("auth_token"));
		this.isVibrate = bundle.getBoolean("btn_vibrate");
		photoId = bundle.getString("photo_id");
		ownerId = bundle.getString("owner_id");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		height =  dm.heightPixels;
		width = dm.widthPixels;
		Log.d("TAG","========"+height+"]["+width);
		final YPGallery gallery = (YPGallery) findViewById(R.id.photo_stream_gallery);
		gallery.setSpacing(2);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item comes from the adapter built in handleMessage, so it is one of the
				// loaded Photo objects.
				Photo pic = (Photo) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.setClass(YPPhotoStreamActivity.this,
						YPPhotoDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putString("photo_id", pic.getPhotoid());
				bundle.putBoolean("btn_vibrate", isVibrate);
				intent.putExtras(bundle);
				startActivity(intent);
				YPPhotoStreamActivity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
				// Finished so this gallery is not kept beneath the detail screen.
				YPPhotoStreamActivity.this.finish();

			}

		});
		photos = new ArrayList<Photo>();
		// Loading runs off the UI thread, asking for the next page of 10 on each pass until the
		// target photo is in the list, the last page has been read, or a request throws.
		final Thread thread = new Thread() {
			public void run() {
				Looper.prepare();
				// Bound to the main looper, so handleMessage runs on the UI thread, where the
				// gallery may be touched.
				Handler handle = new Handler(handler.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						PhotoStreamAdapter streamAdapter = new PhotoStreamAdapter(
								YPPhotoStreamActivity.this, photos);
						streamAdapter.setHeight(height);
						streamAdapter.setWidth(width);
						gallery.setAdapter(streamAdapter);
						// There is no break, so if the id occurs more than once the last match is
						// selected; if it is absent, no selection is set.
						for(int i=0;i<photos.size();i++){
							if(photos.get(i).getPhotoid().equals(photoId)){
								gallery.setSelection(i);
							}
						}
					}
				};
				try {
					PeopleAction peopleAction = new PeopleAction();
					int page = 1;
					// The first page is always requested. After it, paging goes on while the page
					// number is within getPages(), and stops early once isInStream() finds the
					// target; with a null photoId that never happens, so every page is read.
					while(!isInStream() && (page == 1 || page <= peopleAction.getPages())){
						// page++ is a post-increment, so the request uses the current page and the
						// next test sees the following number. With 3 pages and the target on page
						// 2, pages 1 and 2 are fetched and the loop ends.
						photos.addAll(peopleAction.getPhotos(
								currentUser.getAuthToken(), ownerId, page++, 10));
					}					
				} catch (YupooException e) {

				} catch (Exception e) {
				}
				// Sent even after an exception, so the gallery shows whatever pages were added
				// before the failure, possibly none.
				handle.sendEmptyMessage(0);
				// Quit first, so the loop returns and the thread ends.
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		thread.start();

	}

	/**
	 * Scans the loaded photos for photoId in order; returns false when either is null or the list
	 * is empty.
	 */
	private boolean isInStream(){
		if(photos == null || photoId== null){
			return false;
		}
		for(int i=0;i<photos.size();i++){
			if(photoId.equals(photos.get(i).getPhotoid())){
				return true;
			}
		}
		return false;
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
