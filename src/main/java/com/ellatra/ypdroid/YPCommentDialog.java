/*
 * Collects a comment on one photo, posts it to the photo service, and then opens that photo's
 * detail screen. onCreate reads the user's identity, the photo id and an optional comment to quote
 * from the launching intent's extras, and uses the quote to prefill the editor. The submit
 * listener posts the comment on a worker thread. That thread hands the outcome to a handler on the
 * main looper, which reads the shared exception field to decide between opening the detail screen
 * and showing the error.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatra.yupooj.CommentAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

public class YPCommentDialog extends Activity {

	private User currentUser;
	private TextView addingComment;
	private EditText commentEdit;
	private Button btnAddComment;
	private String photoId;
	/**
	 * Created while the activity is constructed on the main thread, so its looper is the main
	 * looper. The worker's handler borrows that looper so that result handling touches views only
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * The worker sets this when posting fails, and the result handler reads it; null means the
	 * last post succeeded.
	 */
	private YupooException exception;
	private boolean isVibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentUser = new User();

		// The launching intent must carry extras, because getExtras returns null otherwise and the
		// reads below would throw. Missing keys yield null strings and false.
		Bundle extras = super.getIntent().getExtras();
		currentUser.setNickName(extras.getString("nick_name"));
		currentUser.setUserID(extras.getString("user_id"));
		currentUser.setUserName(extras.getString("user_name"));
		currentUser.setAuthToken(extras.getString("auth_token"));
		String commentMSG = extras.getString("comment_msg");
		String commentAuthor = extras.getString("comment_author");
		isVibrate = extras.getBoolean("btn_vibrate");
		photoId = extras.getString("photo_id");
		Window w = getWindow();

		WindowManager.LayoutParams windowLayout = w.getAttributes();
		// Offsets the window by 200 pixels in negative y from where its gravity would place it.
		windowLayout.y = -200;
		w.setAttributes(windowLayout);
	
		this.setContentView(R.layout.chip_comment_dialog);

		addingComment = (TextView) findViewById(R.id.comment_adding);
		commentEdit = (EditText) findViewById(R.id.edit_comment);

		// Quoting needs both the author and the message; if either is missing, the editor starts
		// empty. The prefill is the opening tag text, then the author, the localized said-string,
		// the message and the closing tag.
		if (commentMSG != null && commentAuthor != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("<blockquote>");
			sb.append(commentAuthor);
			sb.append(this.getResources().getString(R.string.comment_author_said));
			sb.append(commentMSG);
			sb.append("</blockquote>");
			commentEdit.setText(sb.toString());
		}
		btnAddComment = (Button) findViewById(R.id.btn_submit_comment);
		btnAddComment.setOnClickListener(addCommentOnClickListener);

		Button btnCancelComment = (Button) findViewById(R.id.btn_cancel_comment);
		btnCancelComment.setOnClickListener(cancelCommentOnClickListener);

	}

	private View.OnClickListener addCommentOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Editable text = commentEdit.getText();
			// The progress text and the disabled button are set before the length check, so the
			// empty branch below has to undo both.
			addingComment.setVisibility(View.VISIBLE);
			btnAddComment.setClickable(false);
			// This checks the untrimmed length; the text is trimmed only when it is sent.
			if (text.length() > 0) {
				Thread thread = new Thread() {
					@Override
					public void run() {

						Looper.prepare();
						Handler handler1 = new Handler(
								handler.getLooper()) {
							@Override
							public void handleMessage(Message msg) {
								// This runs on the main looper, so these view updates happen on
								// the UI thread. The button is re-enabled whatever the outcome.
								addingComment.setVisibility(View.GONE);

								btnAddComment.setClickable(true);
								if (exception == null) {
									Intent intent = new Intent();
									intent.setClass(YPCommentDialog.this,
											YPPhotoDetailActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("user_id",
											currentUser.getUserID());
									bundle.putString("user_name",
											currentUser.getUserName());
									bundle.putString("nick_name",
											currentUser.getNickName());
									bundle.putString("auth_token",
											currentUser.getAuthToken());
									bundle.putString("photo_id", photoId);
									bundle.putBoolean("btn_vibrate", isVibrate);
									bundle.putBoolean("only_comment", true);

									intent.putExtras(bundle);
									startActivity(intent);

									// Finishing after startActivity removes this dialog from the
									// back stack, so Back from the detail screen does not return
									// here.
									YPCommentDialog.this.finish();
								} else {
									Toast.makeText(getApplicationContext(),
											exception.getErrorMessage(),
											Toast.LENGTH_LONG).show();

									// Cleared here because the worker never resets it before
									// posting; otherwise a later successful post would still show
									// this error.
									exception = null;
								}
							}
						};
						try {
							CommentAction cAction = new CommentAction();
							cAction.add(currentUser.getAuthToken(), photoId,
									text.toString().trim());
						} catch (YupooException e) {
							exception = e;
							e.printStackTrace();
						}
						// Sent only after the post has finished or failed, so the handler sees the
						// final value of exception.
						handler1.sendEmptyMessage(0);
						// Quit first, so the loop returns and the thread ends.
						Looper.myLooper().quit();
						Looper.loop();

					}
				};
				thread.start();
			} else {
				addingComment.setVisibility(View.GONE);
				btnAddComment.setClickable(true);
				Toast.makeText(
						getApplicationContext(),
						getResources()
								.getString(R.string.tips_need_comment),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	private View.OnClickListener cancelCommentOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Closes without posting, and nothing typed is kept.
			YPCommentDialog.this.finish();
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
