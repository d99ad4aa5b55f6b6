/*
 * Lets the user change a photo's title and description on the photo service. Each time the screen
 * starts, a worker thread fetches the photo's current info, and a handler on the main looper fills
 * the two fields or reports the failure. Submitting sends the edited values on another worker. On
 * success the screen either just closes or returns to the main screen's tab 1, depending on
 * whether it was opened with from set to edit. The workers and their handlers share the exception
 * and photo fields, and each worker clears what it uses before its call.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

public class YPEditPhotoActivity extends Activity {

	private User currentUser;
	private EditText photoTitle;
	private EditText photoDesc;
	private Photo photo;
	/**
	 * Built during construction on the main thread. Both workers create their handlers on its
	 * looper so that their results are applied on the UI thread.
	 */
	private Handler handler = new Handler();
	private YupooException exception;
	private String photoId;
	/**
	 * Only the value edit changes behavior: it hides the upload message, closes the screen
	 * directly after saving, and sends Back to the main screen.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentUser = new User();
		this.setContentView(R.layout.yp_photo_detail_edit);

		Bundle extras = super.getIntent().getExtras();
		currentUser.setNickName(extras.getString("nick_name"));
		currentUser.setUserID(extras.getString("user_id"));
		currentUser.setUserName(extras.getString("user_name"));
		currentUser.setAuthToken(extras.getString("auth_token"));
		try {
			// Bundle.getString returns null for a missing key, and every check below treats null
			// the same as any value other than edit.
			from = extras.getString("from");
		} catch (Exception e) {

		}
		photoId = extras.getString("photo_id");

		Button btnSubmit = (Button) findViewById(R.id.btn_photo_update_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Editable eaTitle = photoTitle.getText();
				// A title is required; the description may be empty.
				if (eaTitle.length() > 0) {

					Thread thread = new Thread() {
						@Override
						public void run() {
							// The field values are read on the worker thread just before they are
							// sent.
							String title = eaTitle.toString();
							String description = photoDesc.getText().toString();
							Handler handler1 = new Handler(
									handler.getLooper()) {
								@Override
								public void handleMessage(Message msg) {
									if (exception == null) {
										// In edit mode the screen that opened this one is left to
										// show. Otherwise the user is sent to the main screen's
										// tab 1 with a fade, and this screen is finished so that
										// Back does not return to it.
										if ("edit".equals(from)) {
											YPEditPhotoActivity.this.finish();
										} else {
											Intent intent = new Intent();
											intent.setClass(
													YPEditPhotoActivity.this,
													YPMainActivity.class);
											Bundle bundle = new Bundle();
											bundle.putString("user_id",
													currentUser.getUserID());
											bundle.putString("user_name",
													currentUser.getUserName());
											bundle.putString("nick_name",
													currentUser.getNickName());
											bundle.putString("auth_token",
													currentUser.getAuthToken());
											bundle.putString("user_id",
													currentUser.getUserID());
											bundle.putInt("current_tab", 1);

											intent.putExtras(bundle);

											startActivity(intent);
											YPEditPhotoActivity.this
													.overridePendingTransition(
															android.R.anim.fade_in,
															android.R.anim.fade_out);

											YPEditPhotoActivity.this.finish();

										}
									} else {
										// The error stays set here; it is cleared at the start of
										// the next attempt.
										Toast.makeText(
												getApplicationContext(),
												YPEditPhotoActivity.this
														.getResources()
														.getString(R.string.error_tryagain)
														+ "\r\n" + exception.getErrorMessage(),
												Toast.LENGTH_LONG).show();

									}
								}
							};
							try {
								// Reset before each call so that a failure from an earlier
								// attempt, or from the info fetch, does not decide this outcome.
								exception = null;
								PhotoAction photoAction = new PhotoAction();
								photoAction.setMeta(currentUser.getAuthToken(),
										photoId, title, description);
							} catch (YupooException e) {
								exception = e;
							}
							handler1.sendEmptyMessage(0);
						}
					};
					thread.start();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.tips_fill_photo_title),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		// Always leads to the main screen's tab 1, whatever from holds. It carries the user's
		// identity but no vibrate flag.
		Button btnBack = (Button) findViewById(R.id.btn_photo_explore_my);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(YPEditPhotoActivity.this, YPMainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putInt("current_tab", 1);

				intent.putExtras(bundle);

				startActivity(intent);
				YPEditPhotoActivity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);

				YPEditPhotoActivity.this.finish();

			}
		});

		photoTitle = (EditText) findViewById(R.id.photo_edit_title);
		photoDesc = (EditText) findViewById(R.id.photo_edit_description);

		TextView uploadedMsg = (TextView) findViewById(R.id.uploaded_msg);
		// The message stays visible by default and is hidden only in edit mode.
		if ("edit".equals(from)) {
			uploadedMsg.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every start, including returns from other screens, so the info is fetched again and
	 * overwrites whatever the user typed.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Thread thread = new Thread() {
			@Override
			public void run() {

				Looper.prepare();
				Handler handler1 = new Handler(handler
						.getLooper()) {
					@Override
					public void handleMessage(Message msg) {

						// There are three outcomes: loaded info fills both fields, a service error
						// shows its code and message, and a null result with no error shows a
						// generic retry message.
						if (photo != null) {
							photoTitle.setText(photo.getTitle());
							photoDesc.setText(photo.getDescription());
						} else if (exception != null) {
							Toast.makeText(
									getApplicationContext(),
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

					}
				};
				try {
					// Both are cleared first so that the handler reports only this fetch.
					exception = null;
					photo = null;
					PhotoAction photoAction = new PhotoAction();

					photo = photoAction.getInfo(currentUser.getAuthToken(),
							photoId);

				} catch (YupooException e) {
					e.printStackTrace();
					exception = e;
				}
				handler1.sendEmptyMessage(0);
				// Quit first, so the loop returns and the thread ends.
				Looper.myLooper().quit();
				Looper.loop();

			}
		};
		thread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the Back key is handled here; other keys return false without reaching the
		// superclass.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("edit".equals(from)) {
				Intent intent = new Intent();
				intent.setClass(YPEditPhotoActivity.this, YPMainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putInt("current_tab", 1);

				intent.putExtras(bundle);

				startActivity(intent);
				YPEditPhotoActivity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);

				YPEditPhotoActivity.this.finish();

			} else {
				// Outside edit mode, Back keeps its default behavior, which finishes this
				// activity.
				super.onKeyDown(keyCode, event);
			}

			// Back is reported as consumed on both paths.
			handled = true;
		}
		return handled;
	}
	
	@Override
 	protected void onResume() {
 		super.onResume();
 		 MobclickAgent.onResume(this);
 	}
 	@Override
 	public void onPause() {
 		super.onPause();
 		MobclickAgent.onPause(this);
 	}

}
