/*
 * Exercises the comment dialog against the stub server. Posting stores a trimmed comment and
 * reopens the photo detail, a reply pre-fills a quote, and empty text or a refused token keeps the
 * dialog open. Server state is read back through CommentAction, starting from twelve comments on
 * the fixed photo.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellatra.yupooj.CommentAction;
import com.ellatra.yupooj.model.Comment;
import com.ellatra.yupooj.model.User;

/** The comment dialog posts a comment and reopens the photo detail. */
@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest extends AppTestSupport {
	private static final String PHOTO = "58-81451450";

	/** Opens the dialog as YPPhotoDetailActivity does: its comment button, or a tap on a comment (quote). */
	private static YPCommentDialog open(User u, String msg, String author) {
		// The intent needs no component because buildActivity is given the dialog class directly.
		Intent intent = signedIn(new Intent(), u).putExtra("photo_id", PHOTO).putExtra("btn_vibrate", false);
		// A non-null message opens the dialog as a reply quoting that author.
		if (msg != null) {
			intent.putExtra("comment_msg", msg).putExtra("comment_author", author);
		}
		return Robolectric.buildActivity(YPCommentDialog.class, intent).setup().get();
	}

	private static ArrayList<Comment> serverComments() throws Exception {
		// Reads with another account's token, so the count shows what the server stored.
		return new CommentAction().getList("lily-token", PHOTO, 1, 50);
	}

	private static void submit(YPCommentDialog d, String text) {
		((EditText) d.findViewById(R.id.edit_comment)).setText(text);
		d.findViewById(R.id.btn_submit_comment).performClick();
	}

	@Test
	public void postedCommentIsStoredAndDetailReopensShowingIt() throws Exception {
		YPCommentDialog d = open(login("tester", "secret"), null, null);
		// Taken after the dialog is up, so only the threads that the submit starts count as
		// workers.
		Set<Thread> before = threads();
		submit(d, "  Lovely evening  ");
		Intent next = waitForStarted(d);
		assertWorkersEnded(before);
		assertEquals(YPPhotoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PHOTO, next.getStringExtra("photo_id"));
		assertTrue(d.isFinishing());
		ArrayList<Comment> all = serverComments();
		// Twelve existing comments plus the new one, which is stored last with its surrounding
		// spaces trimmed.
		assertEquals(13, all.size());
		assertEquals("Lovely evening", all.get(12).getContent());

		YPPhotoDetailActivity detail = launch(next);
		// The gallery adapter appears once the detail screen has loaded, after which the comment
		// list can be read.
		waitFor(() -> PhotoDetailActivityTest.gallery(detail).getAdapter() != null);
		ListView list = PhotoDetailActivityTest.comments(detail);
		TextView count = list.getAdapter().getView(0, null, list).findViewById(R.id.detail_photo_comments);
		// Row 0 of the list shows the comment count followed by the photo_comments string.
		assertEquals("13" + detail.getString(R.string.photo_comments), count.getText().toString());
	}

	@Test
	public void replyQuotesTheComment() throws Exception {
		YPCommentDialog d = open(login("tester", "secret"), "Great light.", "Carol");
		// The quote is the author, the comment_author_said string, then the message, inside a
		// blockquote tag.
		assertEquals("<blockquote>Carol" + d.getString(R.string.comment_author_said) + "Great light.</blockquote>",
				((EditText) d.findViewById(R.id.edit_comment)).getText().toString());
	}

	@Test
	public void emptyTextOrRefusedPostStaysOnTheDialog() throws Exception {
		YPCommentDialog d = open(login("tester", "secret"), null, null);
		submit(d, "");
		assertEquals(d.getString(R.string.tips_need_comment), ShadowToast.getTextOfLatestToast());
		// Empty text only shows the tips toast, and the server count stays at twelve.
		assertEquals(12, serverComments().size());
		assertNull(nextStarted(d));
		assertFalse(d.isFinishing());

		User stranger = new User();
		stranger.setAuthToken("no-such-token");
		YPCommentDialog refused = open(stranger, null, null);
		submit(refused, "Hello");
		// This screen shows the server's message alone, unlike the upload screen's
		// ERROR[code][message] form.
		waitFor(() -> "Invalid auth token".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, serverComments().size());
		assertNull(nextStarted(refused));
		assertFalse(refused.isFinishing());
	}
}
