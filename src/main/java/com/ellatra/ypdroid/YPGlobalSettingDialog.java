/*
 * Shows a checkbox for the button-vibration setting and saves its state to the private yupoo
 * preferences only when the user confirms. The box starts from the btn_vibrate extra, and its
 * changes go to the isVibrate field. The submit listener writes that field under is_vibrate, while
 * cancel closes with nothing written.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

public class YPGlobalSettingDialog extends Activity {

	private User currentUser;

	private boolean isVibrate;
	private String TAG = "SETTING";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentUser = new User();

		Bundle extras = super.getIntent().getExtras();
		currentUser.setNickName(extras.getString("nick_name"));
		currentUser.setUserID(extras.getString("user_id"));
		currentUser.setUserName(extras.getString("user_name"));
		currentUser.setAuthToken(extras.getString("auth_token"));

		// getBoolean gives false when the key is missing, so the box then starts unchecked.
		isVibrate = extras.getBoolean("btn_vibrate");
		setContentView(R.layout.chip_setting_global);
		final CheckBox cbVibrate = (CheckBox) this
				.findViewById(R.id.vibrate_needed);
		Utility.log(TAG, "-----------on create:" + isVibrate);
		if (isVibrate) {
			cbVibrate.setChecked(true);
		} else {
			cbVibrate.setChecked(false);
		}

		cbVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				Utility.log(TAG, "-----------isChecked:" + isChecked);
				cbVibrate.setChecked(isChecked);
				// Only this field changes while the dialog is open; nothing is stored until
				// submit.
				isVibrate = isChecked;

			}
		});

		Button btnSubmit = (Button) findViewById(R.id.submit_button);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SharedPreferences sp = YPGlobalSettingDialog.this
						.getSharedPreferences("yupoo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("is_vibrate", isVibrate);
				// commit writes synchronously, so the value is stored before the dialog closes.
				editor.commit();
				YPGlobalSettingDialog.this.finish();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closes without writing, so the stored setting keeps its previous value.
				YPGlobalSettingDialog.this.finish();
			}
		});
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
