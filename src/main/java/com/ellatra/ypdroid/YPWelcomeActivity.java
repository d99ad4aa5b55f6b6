/*
 * Shows a splash screen and after five seconds decides where to go. With no network it offers the
 * wireless settings. With no saved token it opens login. With a saved token it checks the token on
 * a worker thread and opens the main screen if the check succeeds, or login if it fails. The token
 * and the vibrate flag come from the private "yupoo" preferences, where "undefine" marks that no
 * token is saved. The worker leaves the user and any error in fields and posts to a Handler on the
 * main looper, which starts the next activity and finishes this one.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

public class YPWelcomeActivity extends Activity {
	/**
	 * Set by the token check; null after the check means it failed, and the user is sent to login.
	 */
	private User user;
	private final String TAG = "WELCOME";
	/**
	 * Created with the activity on the main thread; it runs the delayed splash check and is the
	 * looper for the worker's result handler.
	 */
	private Handler handler = new Handler();
	private boolean isVibrate;
	/**
	 * Holds the saved token or the "undefine" sentinel; it stays null if the network check fails
	 * first.
	 */
	private String authToken;
	private YupooException exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.yp_welcome_layout);
		// The check runs after 5000 ms on the main thread through handler, unless the screen is
		// destroyed first (onDestroy drops it).
		handler.postDelayed(new Splashhandler(), 5000);
	}

	private class Splashhandler implements Runnable {
		public void run() {
			// Without a network the screen stays on this dialog, and authToken is never read, so
			// the login jump at the end of run does not fire.
			if (!Utility.isNetworkAvailable(getApplicationContext())) {
				new AlertDialog.Builder(YPWelcomeActivity.this).setTitle(
						R.string.dialog_noconnection_title).setMessage(
						R.string.dialog_noconnection_msg).setPositiveButton(
						R.string.btn_setting,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the system wireless settings; this screen is not finished
								// and does not retry the check afterwards.
								startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}
						}).setNegativeButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
			} else {
				Utility.log(TAG, "welcome");
				SharedPreferences sp = getSharedPreferences("yupoo", Context.MODE_PRIVATE);
				// "undefine" is the default when no token has ever been saved.
				authToken = sp.getString("auth_token", "undefine");
				isVibrate = sp.getBoolean("is_vibrate", false);
				// The real token is never written to the log; only the sentinel or "***" appears.
				Utility.log(TAG, "token:"
						+ ("undefine".equals(authToken) ? authToken : "***"));
				if (!"undefine".equals(authToken)) {
					Thread thread = new Thread() {
						public void run() {
							Looper.prepare();
							Handler resultHandler = new Handler(handler
									.getLooper()) {
								public void handleMessage(Message msg) {
									// this invoke in UI thread
									if (user != null) {
										Intent intent = new Intent();
										intent.setClass(
												YPWelcomeActivity.this,
												YPMainActivity.class);

										Bundle bundle = new Bundle();
										bundle.putString("user_id", user
												.getUserID());
										bundle.putString("user_name", user
												.getUserName());
										bundle.putString("nick_name", user
												.getNickName());
										bundle.putString("auth_token",
												authToken);
										// Tab index 0 opens the main screen on its first tab.
										bundle.putInt("current_tab", 0);
										bundle.putBoolean("is_vibrate",
												isVibrate);

										intent.putExtras(bundle);
										startActivity(intent);
										overridePendingTransition(
												android.R.anim.fade_in,
												android.R.anim.fade_out);
										YPWelcomeActivity.this.finish();
									} else {
										Intent intent = new Intent();
										intent.setClass(
												YPWelcomeActivity.this,
												YPLoginActivity.class);

										Bundle bundle = new Bundle();
										bundle.putBoolean("is_vibrate",
												isVibrate);

										intent.putExtras(bundle);
										startActivity(intent);
										overridePendingTransition(
												android.R.anim.fade_in,
												android.R.anim.fade_out);
										YPWelcomeActivity.this.finish();
										// The toast uses the application context, so it still
										// shows after finish() closes this activity.
										if (exception != null) {
											Toast
													.makeText(
															getApplicationContext(),
															exception
																	.getErrorMessage(),
															Toast.LENGTH_LONG)
													.show();
											exception = null;
										}
									}
								}
							};
							try {
								// Both fields are cleared before the check, so values from an
								// earlier run cannot decide the route.
								exception = null;
								user = null;
								AuthAction authAction = new AuthAction();
								user = authAction.checkToken(authToken);
							} catch (YupooException e) {
								e.printStackTrace();
								exception = e;
								// A rejected token is reset to the sentinel and committed
								// synchronously, so the next launch goes straight to login; a
								// request that failed ("-1") keeps it. The field keeps the token,
								// so the UI thread's sentinel check below cannot open login a
								// second time.
								if (!"-1".equals(e.getErrorCode())) {
									SharedPreferences sp = getSharedPreferences(
											"yupoo", Context.MODE_PRIVATE);
									Editor edit = sp.edit();
									edit.putString("auth_token", "undefine");
									edit.commit();
								}
							}
							resultHandler.sendEmptyMessage(0);
							// Quit first, so the loop returns and the thread ends.
							Looper.myLooper().quit();
							Looper.loop();
						}
					};
					thread.start();
				}
			}
			// This runs in the same pass after the branch above. It is reached with the sentinel
			// only when no token was saved, while a saved token leaves navigation to the worker's
			// handler.
			if ("undefine".equals(authToken)) {
				Intent intent = new Intent();
				intent.setClass(YPWelcomeActivity.this, YPLoginActivity.class);

				Bundle bundle = new Bundle();
				bundle.putBoolean("is_vibrate", isVibrate);

				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				YPWelcomeActivity.this.finish();
			}
		}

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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

}
