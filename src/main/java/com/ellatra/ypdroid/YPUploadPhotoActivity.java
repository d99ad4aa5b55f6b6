/*
 * Lets the user choose who can see a photo and which album it goes into, uploads the file named in
 * the launching intent on a background thread, and then opens the edit screen for the new photo.
 * Each onResume rebuilds the user from the intent extras and loads that user's albums on a worker
 * thread. The album list is shown in a spinner, with a placeholder album whose id is "0" put
 * first. Both worker threads leave their results in shared fields (albumList, uploadedId,
 * exception) and post a message to a Handler on the main looper, so that UI work runs on the main
 * thread. The upload thread reads the visibility controls and the albumId that the spinner sets.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.yupooj.AlbumAction;
import com.ellatra.yupooj.Uploader;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class YPUploadPhotoActivity extends Activity {
	/**
	 * Rebuilt from the intent extras on every onResume; its token and ids feed the album request,
	 * the upload and the edit screen.
	 */
	private User currentUser;
	private Vibrator vibrator;
	private boolean isVibrate;
	private Button uploadBtn;
	private RadioGroup rbGroup;
	private RadioButton rbLimit;
	private CheckBox cbContact;
	private CheckBox cbFriend;
	private CheckBox cbFamily;
	private RadioButton rbPublic;
	private String photoPath;
	/**
	 * Created on the main thread together with the activity, so its looper is the main looper;
	 * worker threads build their result handlers on it.
	 */
	private Handler handler = new Handler();
	private String TAG = "UPLOAD";
	/**
	 * Written by the upload thread and read by its result handler, which passes it on as
	 * "photo_id".
	 */
	private String uploadedId;
	/**
	 * "0" stands for the placeholder album and means no album_id is sent; it is reset after each
	 * album load and changed by spinner selection.
	 */
	private String albumId;
	private ArrayList<Album> albumList;
	private ProgressDialog progressDialog;
	/**
	 * Shared by both worker threads; each result handler checks it to decide whether to show an
	 * error toast.
	 */
	private YupooException exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.yp_upload_photo);
		vibrator = (Vibrator) getApplicationContext().getSystemService(
				VIBRATOR_SERVICE);

		rbGroup = (RadioGroup) findViewById(R.id.radio_group_visibility);
		rbLimit = (RadioButton) findViewById(R.id.radio_btn_visibility_limited);
		cbContact = (CheckBox) findViewById(R.id.photo_visibility_is_contact);
		cbFriend = (CheckBox) findViewById(R.id.photo_visibility_is_friend);
		cbFamily = (CheckBox) findViewById(R.id.photo_visibility_is_family);
		rbPublic = (RadioButton) findViewById(R.id.radio_btn_visiblity_public);
		// Only the limited choice shows the three audience checkboxes; any other choice sets them
		// to GONE, so they take no space.
		rbGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rbLimit.getId()) {
					cbContact.setVisibility(View.VISIBLE);
					cbFriend.setVisibility(View.VISIBLE);
					cbFamily.setVisibility(View.VISIBLE);
				} else {
					cbContact.setVisibility(View.GONE);
					cbFriend.setVisibility(View.GONE);
					cbFamily.setVisibility(View.GONE);
				}
			}
		});

		uploadBtn = (Button) findViewById(R.id.btn_file_upload);
		uploadBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utility.btnVibrate(vibrator, isVibrate);
				Utility.log(TAG, "uploaded button clicked");
				// The two trailing true values make the dialog indeterminate and cancelable;
				// cancelling it does not stop the upload thread.
				progressDialog = ProgressDialog.show(
						YPUploadPhotoActivity.this, getResources().getString(
								R.string.waiting_progress), getResources()
								.getString(R.string.waiting_upload_pic), true,
						true);
				Thread uploadThread = new Thread() {
					@Override
					public void run() {
						// Bound to the main looper, so handleMessage runs on the UI thread even
						// though the handler is created on the worker.
						Handler resultHandler = new Handler(handler.getLooper()) {
							public void handleMessage(Message msg) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								// A failed upload shows the service error, and a null photoPath
								// means there was no file to upload; either way the user gets a
								// toast and stays on this screen.
								if (exception != null) {
									Toast.makeText(
											getApplicationContext(),
											"ERROR[" + exception.getErrorCode() + "]["
													+ exception.getErrorMessage() + "]",
											Toast.LENGTH_LONG).show();
									exception = null;
								} else if (photoPath != null) {
									// Passes the user fields and the new photo id to the edit
									// screen, then finishes this screen so that back does not
									// return to it.
									Intent intent = new Intent();
									intent.setClass(YPUploadPhotoActivity.this,
											YPEditPhotoActivity.class);

									Bundle bundle = new Bundle();
									bundle.putString("user_id",
											currentUser.getUserID());
									bundle.putString("user_name",
											currentUser.getUserName());
									bundle.putString("nick_name",
											currentUser.getNickName());
									bundle.putString("auth_token",
											currentUser.getAuthToken());
									bundle.putString("photo_id", uploadedId);
									intent.putExtras(bundle);

									YPUploadPhotoActivity.this
											.startActivity(intent);
									YPUploadPhotoActivity.this
											.overridePendingTransition(
													android.R.anim.fade_in,
													android.R.anim.fade_out);
									YPUploadPhotoActivity.this.finish();
								} else {
									Toast
											.makeText(
													getApplicationContext(),
													getResources()
															.getString(
																	R.string.msg_upload_file_disppear),
													Toast.LENGTH_LONG).show();
								}
							}
						};
						// Builds the request parameters. For example, limited with only Friend
						// checked gives {is_public=0, is_friend=1}, and public gives
						// {is_public=1}. Unchecked audience boxes are left out rather than sent as
						// "0".
						HashMap<String, String> paramMap = new HashMap<String, String>();
						Utility.log(TAG, "rbLimit checked "
								+ rbLimit.isChecked());
						if (rbLimit.isChecked()) {
							Utility.log(TAG, "rbLimit checked");
							paramMap.put("is_public", "0");
							if (cbContact.isChecked()) {
								paramMap.put("is_contact", "1");
							}
							if (cbFriend.isChecked()) {
								paramMap.put("is_friend", "1");
							}
							if (cbFamily.isChecked()) {
								paramMap.put("is_family", "1");
							}
						} else {
							paramMap.put("is_public", "1");
						}
						Utility.log(TAG, "rbPublic checked "
								+ rbPublic.isChecked());
						// The placeholder id "0" adds no album_id; a real album id from the
						// spinner is sent as it stands.
						if (!"0".equals(albumId)) {
							paramMap.put("album_id", albumId);
						}
						if (photoPath != null) {
							paramMap.put("photo", photoPath);
						}
						// A YupooException is kept in the exception field instead of being thrown,
						// so the thread still reaches the message below; one the album list left
						// is cleared first.
						exception = null;
						// With no path nothing is uploaded; the result handler then takes its
						// missing-file branch.
						if (photoPath != null) {
							try {
								Uploader uploader = new Uploader();
								uploadedId = uploader.upload(new File(
										photoPath), paramMap, currentUser
										.getAuthToken());
								Utility.log(TAG, "uploaded photo:" + photoPath
										+ "] with id [" + uploadedId);
							} catch (YupooException e) {
								exception = e;
							}
						}
						// Sent whether the upload succeeded, failed or was skipped, so the
						// progress dialog is always dismissed.
						resultHandler.sendEmptyMessage(0);
					}
				};
				uploadThread.start();
			}

		});

		Button backBtn = (Button) findViewById(R.id.btn_choose_other_file);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utility.btnVibrate(vibrator, isVibrate);
				finish();
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A new User is built each time, so values from an earlier resume do not carry over.
		currentUser = new User();
		Bundle extras = super.getIntent().getExtras();
		currentUser.setNickName(extras.getString("nick_name"));
		currentUser.setUserID(extras.getString("user_id"));
		currentUser.setUserName(extras.getString("user_name"));
		currentUser.setAuthToken(extras.getString("auth_token"));
		isVibrate = extras.getBoolean("btn_vibrate");
		photoPath = extras.getString("upload_file");

		// The screen stays open after this warning; pressing upload later gives the same
		// missing-file toast.
		if (photoPath == null) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.msg_upload_file_disppear),
					Toast.LENGTH_LONG).show();
		}
		TextView selectedFileName = (TextView) findViewById(R.id.file_selected_name);
		selectedFileName.setText(new StringBuilder(getResources().getString(
				R.string.file_name_tobe_upload)).append("\n")
				.append(photoPath).toString());

		Thread thread = new Thread() {
			public void run() {
				// Upload is blocked while albums load; the result handler makes it clickable again
				// whatever the outcome.
				uploadBtn.setClickable(false);
				Looper.prepare();
				Handler resultHandler = new Handler(handler.getLooper()) {
					public void handleMessage(Message msg) {
						// this invoke in UI thread
						if (albumList != null) {
							Spinner albumSpinner = (Spinner) findViewById(R.id.file_upload_album_selector);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									getApplicationContext(),
									android.R.layout.simple_spinner_item);
							adapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							// Titles are added in the same order as albumList, so a spinner
							// position indexes albumList directly, and position 0 is the
							// placeholder.
							for (int i = 0; i < albumList.size(); i++) {
								adapter.add(albumList.get(i).getTitle());
							}
							albumSpinner.setAdapter(adapter);
							albumSpinner
									.setOnItemSelectedListener(new OnItemSelectedListener() {
										@Override
										public void onItemSelected(
												AdapterView<?> parent,
												View view, int position, long id) {
											// For example, position 0 gives "0" (no album) and
											// position 2 gives the id of the second album returned
											// by the server.
											albumId = albumList.get(position)
													.getId();
											parent.setVisibility(View.VISIBLE);
										}

										@Override
										public void onNothingSelected(
												AdapterView<?> parent) {
											parent.setVisibility(View.VISIBLE);
										}
									});

							albumSpinner.setOnTouchListener(new OnTouchListener() {

								@Override
								public boolean onTouch(View v,
										MotionEvent event) {
									// Returning false leaves the touch to the spinner's normal
									// handling.
									return false;
								}

							});
							albumSpinner
									.setOnFocusChangeListener(new OnFocusChangeListener() {
										@Override
										public void onFocusChange(View v,
												boolean hasFocus) {
											v.setVisibility(View.VISIBLE);
										}
									});
						} else if (exception != null) {
							Toast.makeText(getApplicationContext(),
									"ERROR[" + exception.getErrorCode() + "]["
											+ exception.getErrorMessage() + "]",
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.error_tryagain),
									Toast.LENGTH_LONG).show();
						}
						uploadBtn.setClickable(true);
					}
				};
				AlbumAction albumAction = new AlbumAction();
				ArrayList<Album> albums = null;
				try {
					albums = albumAction.getList(currentUser.getAuthToken(),
							currentUser.getUserID());
				} catch (YupooException e) {
					exception = e;
				}
				// Builds n+1 entries, with the pass at i == -1 inserting the placeholder first.
				// For example, 3 server albums give 4 entries, with the placeholder at index 0. If
				// loading failed, albumList keeps its earlier value.
				if (albums != null) {
					int n = albums.size();
					albumList = new ArrayList<Album>(n + 1);
					for (int i = -1; i < n; i++) {
						if (i == -1) {
							Album album = new Album();
							album.setId("0");
							album.setTitle(getResources().getString(
									R.string.upload_choose_album));
							albumList.add(album);
						} else {
							albumList.add(albums.get(i));
						}
					}
				}
				// Reset before the message is posted, so an upload targets no album until the user
				// picks one.
				albumId = "0";
				resultHandler.sendEmptyMessage(0);
				// Quit first, so the loop returns and the thread ends.
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Dismisses the dialog when the screen leaves the foreground, so it does not outlive the
		// visible activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
