/*
 * Signs a user in with a name and password. On success it opens the main screen and keeps the
 * session in the private yupoo preferences. The sign-in listener checks both fields, shows a
 * progress dialog and calls the login service on a worker thread. The worker stores its result in
 * the user and exception fields and messages a handler on the main thread, which dismisses the
 * dialog and then either reports the error or moves on.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

public class YPLoginActivity extends Activity {

	private final String TAG = "LOGIN";

	private YupooException exception;

	private Vibrator vibrator;
	private boolean isVibrate;

	private EditText uName;
	private EditText uPassword;
	private User user;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yp_login_layout);
		Bundle extras = super.getIntent().getExtras();
		// The launching intent must carry extras, because getExtras would return null and this
		// call would throw; a missing key gives false.
		isVibrate = extras.getBoolean("is_vibrate");

		vibrator = (Vibrator) getApplication().getSystemService(
				VIBRATOR_SERVICE);

		uName = (EditText) findViewById(R.id.edit_username);
		uPassword = (EditText) findViewById(R.id.edit_password);

		Button btnSignIn = (Button) findViewById(R.id.btn_login_signin);
		btnSignIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The vibration helper is called on every press, before the fields are checked.
				Utility.btnVibrate(vibrator, isVibrate);
				// Both fields must be non-empty. Otherwise a message is shown and focus returns to
				// the name field, without contacting the service.
				if (uName.getText() == null || uName.getText().length() <= 0
						|| uPassword.getText() == null
						|| uPassword.getText().length() <= 0) {

					Toast
							.makeText(
									YPLoginActivity.this
											.getApplicationContext(),
									YPLoginActivity.this
											.getResources()
											.getString(
													R.string.error_need_username_or_password),
									10000).show();
					uName.requestFocus();
				} else {
					// The last two arguments make the dialog indeterminate and cancelable.
					// Cancelling it does not stop the worker, whose result is still handled.
					progressDialog = ProgressDialog
							.show(YPLoginActivity.this,
									YPLoginActivity.this
											.getResources()
											.getString(
													R.string.dialog_waiting_progress),
									YPLoginActivity.this
											.getResources()
											.getString(
													R.string.dialog_waiting_login_progress),
									true, true);

					Thread thread = new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							AuthAction aAction = new AuthAction();
							try {
								// Cleared before each attempt so that only this call's failure is
								// reported.
								exception = null;

								user = aAction.login(uName.getText()
										.toString(), uPassword.getText()
										.toString());

							} catch (YupooException e) {
								exception = e;

							}

							handler.sendEmptyMessage(0);
							// Quit first, so the loop returns and the thread ends.
							Looper.myLooper().quit();
							Looper.loop();
						}
					};
					thread.start();
				}
			}
		});

	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where views and the dialog can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Only a non-null user leads anywhere; after a failed login, the service error is
			// shown with its code and message, and the screen stays.
			if (user == null && exception != null) {
				Toast.makeText(
						getApplicationContext(),
						"ERROR[" + exception.getErrorCode() + "]["
								+ exception.getErrorMessage() + "]",
						Toast.LENGTH_LONG).show();
				// Cleared after it is shown so that a later message does not report it again.
				exception = null;
			}
			if (user != null) {
				Utility.log(TAG, "-----> YPLogin success...Login user "
						+ user.getNickName());
				Intent intent = new Intent();
				intent.setClass(YPLoginActivity.this, YPMainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", user.getUserID());
				bundle.putString("user_name", user.getUserName());
				bundle.putString("nick_name", user.getNickName());
				bundle.putString("auth_token", user.getAuthToken());
				bundle.putBoolean("is_vibrate", isVibrate);
				bundle.putInt("current_tab", 0);

				intent.putExtras(bundle);

				startActivity(intent);
				YPLoginActivity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);

				// The token, identity and vibrate flag are saved so they remain available after
				// this activity finishes. They use the same keys as the bundle, apart from
				// current_tab.
				SharedPreferences sp = YPLoginActivity.this
						.getSharedPreferences("yupoo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("auth_token", user.getAuthToken());
				editor.putString("user_id", user.getUserID());
				editor.putString("user_name", user.getUserName());
				editor.putString("nick_name", user.getNickName());
				editor.putBoolean("is_vibrate", isVibrate);
				editor.commit();
				// Finishing keeps the login screen off the back stack behind the main screen.
				YPLoginActivity.this.finish();
			}
		}
	};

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
