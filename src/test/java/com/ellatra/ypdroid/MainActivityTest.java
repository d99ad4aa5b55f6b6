/*
 * Exercises the main screen against the stub server: the timeline with one row for each event
 * type, the contacts' recent-photo grid, the user's own photos with their context menu, the
 * contacts list, and the options menu. Lists load asynchronously. loaded waits for an adapter and
 * unwraps the footer wrapper. more taps the "more" footer in the last row and waits for the count
 * to grow. untilTask steps the main looper one task at a time, for cases where a later layout pass
 * would hide the change. The failure tests point the "yupoo.server" system property at a path that
 * answers 404 and later restore it, to show that a failed page can be requested again.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ellatra.ypdroid.adapter.ActivityAdapter;
import com.ellatra.ypdroid.adapter.SquarePhotoListAdapter;
import com.ellatra.ypdroid.adapter.UserPhotoListAdapter;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.model.Contact;
import com.ellatra.yupooj.model.EventNewBase;
import com.ellatra.yupooj.model.Photo;

/** The main screen's timeline, recent grid, my photos, my contacts and its menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

	/** The main screen as the login screen opens it for tester. */
	static YPMainActivity main() {
		// Launches the intent that the login screen produced, so each test starts signed in.
		return launch(LoginActivityTest.mainIntent());
	}

	/** Waits for the list's adapter and returns it without the footers. */
	static BaseAdapter loaded(AbsListView list) {
		waitFor(() -> list.getAdapter() != null);
		ListAdapter a = list.getAdapter();
		// Lists with a "more" footer are wrapped in HeaderViewListAdapter. Counts and items are
		// read from the inner adapter, so the footer is never counted.
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/** Taps the list's "more" footer and waits for the adapter to grow. */
	static void more(ListView list, BaseAdapter adapter) {
		int before = adapter.getCount();
		// The footer sits at the list's last position, because list.getCount() includes it while
		// the inner adapter does not. Its view is clicked directly.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		// untilTask is used instead of waitFor, so the growth is seen before layout reads the
		// adapter again.
		untilTask(() -> adapter.getCount() > before);
	}

	/**
	 * Like waitFor, but runs the main looper one task at a time, so the condition is seen right
	 * after the task that made it true, before a later layout pass re-reads the adapter.
	 */
	static void untilTask(BooleanSupplier condition) {
		// A 20-second wall-clock deadline; the assert fails the test once it has passed.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
			// When nothing is due on the main looper, the check sleeps 10 ms before looking again
			// instead of spinning.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			} else {
				// Runs exactly one queued task and then re-checks the condition.
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	static String text(View row, int id) {
		TextView v = row.findViewById(id);
		// Visibility is asserted as well, so a hidden view that still holds text fails the check.
		assertEquals(View.VISIBLE, v.getVisibility());
		return v.getText().toString();
	}

	@Test
	public void timelineShowsEveryEventTypeAndMoreAppends() {
		Set<Thread> before = threads();
		YPMainActivity main = main();
		ListView list = main.findViewById(R.id.activity_view);
		ActivityAdapter adapter = (ActivityAdapter) loaded(list);
		// type -> its first action text and a view its rows show
		Map<String, int[]> expected = new HashMap<>();
		expected.put("add_contact", new int[] {R.string.activity_add_contact1, R.id.event_target_icon});
		expected.put("album_favorite", new int[] {R.string.activity_favorite_album1, R.id.event_item_photo1});
		expected.put("photo_upload", new int[] {R.string.activity_upload_photo1, R.id.event_item_upload_time});
		expected.put("photo_comment", new int[] {R.string.activity_comment_photo1, R.id.event_item_content});
		expected.put("update_status", new int[] {R.string.activity_upload_status, R.id.event_item_content});
		expected.put("photo_favorite", new int[] {R.string.activity_favorite_photo1, R.id.event_item_photo1});
		expected.put("photo_note", new int[] {R.string.activity_note_photo1, R.id.event_item_content});
		expected.put("album_comment", new int[] {R.string.activity_comment_album1, R.id.event_item_content});
		List<EventNewBase> events = adapter.getEvents();
		for (int i = 0; i < events.size(); i++) {
			// Each type is removed on its first row, so only that row is checked; any type left in
			// the map was never shown on the first page.
			int[] e = expected.remove(events.get(i).getEventType());
			if (e != null) {
				View row = adapter.getView(i, null, list);
				assertEquals(events.get(i).getUser().getNickName(), text(row, R.id.event_item_username));
				assertEquals(main.getString(e[0]), text(row, R.id.event_item_action1));
				assertEquals(View.VISIBLE, row.findViewById(e[1]).getVisibility());
			}
		}
		assertTrue("types not shown: " + expected.keySet(), expected.isEmpty());

		// The first page's last event is its oldest, and the first event that more appends must be
		// older still.
		long oldest = events.get(events.size() - 1).getEventTime();
		int firstPage = events.size();
		more(list, adapter);
		// The list still counts one extra row for the footer after loading more, so more pages
		// remain.
		assertEquals(adapter.getCount() + 1, list.getCount());
		assertTrue(adapter.getEvents().get(firstPage).getEventTime() < oldest);
		assertWorkersEnded(before);
	}

	@Test
	public void recentGridMoreCellsShowEveryPhotoOnce() throws Exception {
		YPMainActivity main = main();
		main.findViewById(R.id.btn_friend_recent).performClick();
		GridView grid = main.findViewById(R.id.recent_upload);
		BaseAdapter adapter = loaded(grid);
		int last;
		// While more pages remain, the grid ends with a "default_id" placeholder cell. The loop
		// taps it until the last cell is a real photo; last is assigned inside the condition.
		while ("default_id".equals(((Photo) adapter.getItem(last = grid.getCount() - 1)).getPhotoid())) {
			int cells = last + 1;
			grid.performItemClick(adapter.getView(last, null, grid), last, last);
			// Waits for any change in the count, since the tapped placeholder is replaced by the
			// new page.
			untilTask(() -> adapter.getCount() != cells);
			// The grid has no footer wrapper, so its count must match the adapter's count exactly.
			assertEquals(adapter.getCount(), grid.getCount());
		}
		// The grid, once fully paged, must list exactly the photo ids of one direct server request
		// with these arguments, in the same order and each only once.
		assertEquals(ids(new PhotoAction().getContactsPhotos(main.getIntent().getStringExtra("auth_token"), 1, 500, 0)),
				ids(((SquarePhotoListAdapter) adapter).getPhotos()));
	}

	@Test
	public void failedReloadsAfterALoadToastTheError() {
		// Opened on the camera tab; the timeline loads when its tab is chosen.
		ActivityController<YPMainActivity> c = Robolectric
				.buildActivity(YPMainActivity.class, LoginActivityTest.mainIntent().putExtra("current_tab", 2)).setup();
		YPMainActivity main = c.get();
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(0);
		loaded(main.findViewById(R.id.activity_view));
		Button recent = main.findViewById(R.id.btn_friend_recent);
		recent.performClick();
		loaded(main.findViewById(R.id.recent_upload));
		// Both lists have loaded once before the screen is stopped and restarted, so the tab
		// choice and the button click that follow are reloads rather than first loads.
		c.pause().stop().restart().resume();
		// From here on, the server answers every request with 404.
		System.setProperty("yupoo.server", server.getBaseUrl() + "/gone");
		View loading = main.findViewById(R.id.activity_view_loading);
		tabs.setCurrentTab(0);
		// The loading view going away marks the end of the failed reload; the toast carries the
		// HTTP reason text.
		waitFor(() -> loading.getVisibility() == View.GONE);
		assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		recent.performClick();
		// The recent button is not clickable while its request runs, so its becoming clickable
		// again marks the end of the request.
		waitFor(() -> recent.isClickable());
		assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedMorePagesCanBeAskedForAgain() throws Exception {
		YPMainActivity main = main();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ListView list = main.findViewById(R.id.my_photos_list_view);
		BaseAdapter adapter = loaded(list);
		main.findViewById(R.id.btn_friend_recent).performClick();
		GridView grid = main.findViewById(R.id.recent_upload);
		BaseAdapter cells = loaded(grid);
		// The last cell of the first grid page, which is the placeholder that asks for the next
		// page.
		int last = grid.getCount() - 1;
		System.setProperty("yupoo.server", server.getBaseUrl() + "/gone");
		// Both "more" requests fail against the 404 path. The toast reset between them lets the
		// second wait see its own toast.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		waitFor(() -> "Not Found".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		grid.performItemClick(cells.getView(last, null, grid), last, last);
		waitFor(() -> "Not Found".equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("yupoo.server", server.getBaseUrl());
		// With the server restored, both lists can page again: the photo list reaches 12 rows, six
		// per page.
		more(list, adapter);
		assertEquals(12, adapter.getCount());
		grid.performItemClick(cells.getView(last, null, grid), last, last);
		untilTask(() -> cells.getCount() > last + 1);
		List<String> shown = ids(((SquarePhotoListAdapter) cells).getPhotos());
		// With the placeholder removed, the shown ids must be the leading part of the server's
		// full list, so the failed request neither added nor skipped a photo.
		shown.remove("default_id");
		assertEquals(ids(new PhotoAction().getContactsPhotos(main.getIntent().getStringExtra("auth_token"), 1, 500, 0))
				.subList(0, shown.size()), shown);
	}

	static List<String> ids(List<Photo> photos) {
		List<String> ids = new ArrayList<>();
		for (Photo p : photos) {
			ids.add(p.getPhotoid());
		}
		return ids;
	}

	@Test
	public void myPhotosPageAndContextMenu() throws Exception {
		YPMainActivity main = main();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ListView list = main.findViewById(R.id.my_photos_list_view);
		UserPhotoListAdapter adapter = (UserPhotoListAdapter) loaded(list);
		// The first page of the user's photos holds 6 rows.
		assertEquals(6, adapter.getCount());
		Photo p = adapter.getPhotos().get(0);
		View row = adapter.getView(0, null, list);
		// "posted" is read as seconds since the epoch: it is multiplied by 1000 and formatted as
		// yyyy-MM-dd in the default time zone after the label string.
		assertEquals(main.getString(R.string.photo_upload_date)
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(p.getPosted()) * 1000L)),
				text(row, R.id.my_photo_upload_date));
		assertEquals(p.getStat().getViews() + main.getString(R.string.photo_views), text(row, R.id.my_photo_views));
		contextMenu(list, 0).dismiss();
		// The "more" footer row has no photo: long-pressing it opens no menu.
		assertFalse(list.showContextMenuForChild(list.getChildAt(adapter.getCount())));
		more(list, adapter);
		assertEquals(12, adapter.getCount());

		// Own photo: detail and modify; modify opens the edit screen for it.
		AlertDialog menu = contextMenu(list, 1);
		assertEquals(2, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		Intent edit = nextStarted(main);
		assertEquals(YPEditPhotoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(adapter.getPhotos().get(1).getPhotoid(), edit.getStringExtra("photo_id"));

		// Someone else's photo: detail only, and it opens the detail screen for it.
		adapter.getPhotos().set(0, new PhotoAction().getInfo(main.getIntent().getStringExtra("auth_token"), "58-81451450"));
		menu = contextMenu(list, 0);
		assertEquals(1, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(0);
		Intent detail = nextStarted(main);
		assertEquals(YPPhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("58-81451450", detail.getStringExtra("photo_id"));
	}

	/** Long-presses a row as Android would and returns the context menu dialog it opens. */
	static AlertDialog contextMenu(ListView list, int position) {
		// The list is measured and laid out at 480 by 8000 so that enough rows exist as child
		// views. The long press needs a child, and getChildAt is offset by the first visible
		// position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void contactsMoreOnLastPageAndTapOpensUser() {
		YPMainActivity main = main();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		main.findViewById(R.id.btn_my_friend).performClick();
		ListView list = main.findViewById(R.id.my_contacts_list_view);
		BaseAdapter adapter = loaded(list);
		// The first page holds 15 contacts and more adds the last 2. Equal adapter and list counts
		// afterwards show that the footer was removed.
		assertEquals(15, adapter.getCount());
		more(list, adapter);
		// The last page: 17 contacts and no "more" footer, and the list knows it.
		assertEquals(17, adapter.getCount());
		assertEquals(17, list.getCount());

		list.performItemClick(adapter.getView(0, null, list), 0, 0);
		Intent next = nextStarted(main);
		assertEquals(YPUserDetailActivity.class.getName(), next.getComponent().getClassName());
		// The user detail screen receives the tapped contact's user id in "contact_id".
		assertEquals(((Contact) adapter.getItem(0)).getUserID(), next.getStringExtra("contact_id"));
	}

	@Test
	public void menuChangeUserAboutSettingsExitAndBack() {
		YPMainActivity main = main();
		shadowOf(main).clickMenuItem(R.id.about);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(main.getString(R.string.label_about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Both the exit menu item and the Back key must open the exit confirmation without
		// finishing. The dialog shadow is reset before each, so the title read belongs to that
		// path.
		for (Runnable exit : new Runnable[] {() -> shadowOf(main).clickMenuItem(R.id.exit),
				() -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))}) {
			ShadowAlertDialog.reset();
			exit.run();
			assertEquals(main.getString(R.string.label_exit_program), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertFalse(main.isFinishing());
		}

		shadowOf(main).clickMenuItem(R.id.setting);
		Intent settings = nextStarted(main);
		assertEquals(YPGlobalSettingDialog.class.getName(), settings.getComponent().getClassName());
		// The settings screen is opened with the current tab index, 0 here, in "current_tab".
		assertEquals(0, settings.getIntExtra("current_tab", -1));

		shadowOf(main).clickMenuItem(R.id.changeuser);
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("yupoo", Context.MODE_PRIVATE);
		// Change user overwrites the four session keys with "undefine" instead of removing them,
		// then opens the login screen and finishes the main screen.
		for (String key : new String[] {"auth_token", "user_id", "user_name", "nick_name"}) {
			assertEquals("undefine", sp.getString(key, null));
		}
		assertEquals(YPLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
