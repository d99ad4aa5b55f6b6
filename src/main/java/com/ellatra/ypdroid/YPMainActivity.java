/*
 * Runs the signed-in home screen: a three-tab TabHost whose first tab shows either a friends'
 * activity timeline or a four-column grid of contacts' recent photos, whose second shows either
 * the user's own photos or the contact list, and whose third starts the camera or a local album
 * browser. Every fetch runs on a new Thread that calls a blocking yupooj action, stores the batch
 * (or a YupooException) in a shared field, and sends one message to a Handler on the main looper,
 * whose handleMessage builds or extends the adapter or shows a toast. Paging state lives in fields
 * and is advanced by the "more" footers and the grid's placeholder cell. onCreate builds views,
 * onStart wires buttons and listeners, and onResume starts the first load.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatra.ypdroid.adapter.ActivityAdapter;
import com.ellatra.ypdroid.adapter.SquarePhotoListAdapter;
import com.ellatra.ypdroid.adapter.UserContactListAdapter;
import com.ellatra.ypdroid.adapter.UserPhotoListAdapter;
import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.yupooj.ActivityAction;
import com.ellatra.yupooj.ContactAction;
import com.ellatra.yupooj.PeopleAction;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Contact;
import com.ellatra.yupooj.model.EventNewBase;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * Expects its launching intent to carry the string extras nick_name, user_id, user_name and
 * auth_token, read once in onCreate, and an int current_tab that onStart and onResume read again
 * on every start and resume; a missing current_tab reads as 0, the activity tab.
 */
public class YPMainActivity extends Activity {

    private static final String TAG = "MAIN";
    /**
     * Created while the activity object is built on the main thread, so its looper is the main
     * looper. Worker threads build their own Handler on handler.getLooper(), which makes that
     * handler's handleMessage run on the UI thread, where views may be touched. No message is ever
     * sent to this handler itself.
     */
    private final Handler handler = new Handler();

    private TabHost tabHost = null;
    /**
     * Indicator strip of tabHost; its children are given tab_pressed_bg or tab_normal_bg so the
     * selected tab stands out.
     */
    private TabWidget tabWidgets = null;
    /**
     * Selected tab index in the order the tabs are added in onCreate: 0 activity, 1 my photos and
     * contacts, 2 camera. Set from the intent extra in onStart and onResume and from the tab
     * change listener, and passed on to the settings screen.
     */
    private int currentTab;

    // User parameters
    private User currentUser;
    /**
     * Absolute path of the file the camera is asked to write. Set just before the capture intent
     * starts and read in onActivityResult to hand to the upload screen and the media scanner.
     */
    private String takenPhoto;

    /**
     * Last YupooException caught by a worker thread. The main-thread handler that follows shows
     * its message instead of the generic try-again text and then sets it back to null, so a later
     * failure that throws nothing does not show the old message again.
     */
    private YupooException exception;

    // Components
    private TextView activityLoadingText;
    /**
     * Status text over the second tab's lists; activityLoadingText does the same for the first
     * tab. Each is shown with a waiting message while a fetch runs and hidden by the handler when
     * the fetch ends.
     */
    private TextView myLoadingText;

    /**
     * Built from the application context and used only to inflate the footer rows.
     */
    private LayoutInflater inflater;
    /**
     * Footer rows: each more-bar asks for the next page of its own list when tapped, and
     * loadingView replaces a more-bar while that page loads.
     */
    private LinearLayout moreActivityLayout;
    private LinearLayout moreMyPhotoLayout;
    private LinearLayout moreMyFriendsLayout;
    /**
     * Inflated in onStart, not onCreate, so the more-bar handlers use the one made by the latest
     * start.
     */
    private LinearLayout loadingView;
    /**
     * Passed with isVibrate to Utility.btnVibrate on each tap.
     */
    private Vibrator vibrator;

    // ListView
    private ListView activityListView;
    /**
     * activityListView sits in the first tab next to the recent grid, and myPhotoListView and
     * contactListView share the second tab; in each tab one view is shown and the other hidden,
     * switched by the tab's two buttons.
     */
    private ListView myPhotoListView;
    private ListView contactListView;

    // GridView
    private GridView recentGridView;

    /**
     * Each adapter stays null until its first load succeeds; the more-bar handlers test for null
     * and show error_unreachable instead of paging. A fresh load builds a new adapter rather than
     * refilling the old one.
     */
    private ActivityAdapter activityAdapter;
    private SquarePhotoListAdapter recentPhotosAdapter;
    private UserPhotoListAdapter myPhotoAdapter;
    private UserContactListAdapter contactListAdapter;

    // Current pages
    private int activityCount = 15;
    /**
     * Sequence values ActivityAction reports after each getTimeline call. smallSeq is passed back
     * in when the more-bar asks for further events, while fresh loads pass 0 instead; bigSeq is
     * only stored and logged.
     */
    private long bigSeq;
    private long smallSeq;

    /**
     * Paging for the recent grid. recentPerPage counts grid cells, one of which is kept for the
     * placeholder "more" cell, so requests ask for recentPerPage - 1 = 35 photos: 35 photos plus
     * the placeholder fill 36 cells, nine full rows of the four-column grid. recentTotalPages
     * starts at 0 and is taken from PhotoAction.getPages after each fetch.
     */
    private int recentPage = 1;
    private int recentPerPage = 36;
    private int recentTotalPages = 0;

    /**
     * Paging for the user's photos: a 1-based page, 6 photos a page, total pages from
     * PeopleAction.getPages. A next page is fetched only while myPhotoPage < myPhotoTotalPages,
     * and the more-bar is re-added under the same test, so with 3 total pages the bar is gone once
     * page 3 is shown.
     */
    private int myPhotoPage = 1;
    private int myPhotoPerPage = 6;
    private int myPhotoTotalPages = 0;

    /**
     * Contact paging works the same way, with 15 contacts a page and totals from
     * ContactAction.getPages; every fresh load restarts at page 1.
     */
    private int contactPage = 1;
    private int contactPerPage = 15;
    private int contactTotalPages = 0;

    // Current data
    private ArrayList<Photo> recentPhotos;
    /**
     * Result slots written by worker threads and read by the main-thread handler that follows.
     * Each holds only the batch just fetched, or null when the fetch failed, and the handler
     * either wraps it in a new adapter or appends it to the adapter's list.
     */
    private ArrayList<Photo> myPhotoList;

    private ArrayList<Contact> contactList;

    private ArrayList<EventNewBase> activityEvents;

    /**
     * Set once the first or second tab has been filled, so the tab change listener does not fetch
     * it again. onStart clears both, and a failed load leaves them false, so the next switch to
     * that tab tries again.
     */
    private boolean activityTabLoaded = false;
    private boolean myTabLoaded = false;

    // Preferences
    private boolean isVibrate;
    /**
     * Display width in pixels, read once in onCreate and handed to
     * UserPhotoListAdapter.setScreenWidth when the photo list is built from the tab listener or
     * onResume.
     */
    private int screenWidth;

    /**
     * Builds the three tabs, rebuilds the user from the intent extras, and wires the three
     * more-bars and the item handlers of the lists and the grid. No data is fetched here; the
     * first loads start in onResume or from the buttons wired in onStart. The launching intent
     * must carry extras, because the four strings are read from them with no null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.yp_main_layout);
        // Got from the application context, so it does not hold on to this activity.
        vibrator = (Vibrator) super.getApplicationContext().getSystemService(
                VIBRATOR_SERVICE);
        this.tabHost = (TabHost) super.findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is found with findViewById rather than
        // hosted by a TabActivity.
        this.tabHost.setup();
        // The order of the three addTab calls fixes the indexes used everywhere else: activity_tab
        // is 0, my_tab 1 and camera_tab 2. Each tab's content is a view already inside
        // yp_main_layout.
        this.tabHost.addTab(this.tabHost
                .newTabSpec("activity_tab")
                .setIndicator(
                        super.getResources().getString(R.string.tab_activity),
                        super.getResources().getDrawable(
                                R.drawable.icon_activity))
                .setContent(R.id.tab_activity_id));
        this.tabHost.addTab(this.tabHost
                .newTabSpec("my_tab")
                .setIndicator(super.getResources()
                                .getString(R.string.tab_my),
                        super.getResources().getDrawable(
                                R.drawable.icon_photo)).setContent(
                        R.id.tab_my_id));
        this.tabHost.addTab(this.tabHost
                .newTabSpec("camera_tab")
                .setIndicator(
                        super.getResources().getString(R.string.tab_camera),
                        super.getResources().getDrawable(
                                R.drawable.icon_camera)).setContent(
                        R.id.tab_camera_id));
        this.tabWidgets = this.tabHost.getTabWidget();

        // Get intent extras
        Bundle extras = super.getIntent().getExtras();
        // The same four strings read here are passed on, unchanged, to every screen this activity
        // opens.
        this.currentUser = new User();
        this.currentUser.setNickName(extras.getString("nick_name"));
        this.currentUser.setUserID(extras.getString("user_id"));
        this.currentUser.setUserName(extras.getString("user_name"));
        this.currentUser.setAuthToken(extras.getString("auth_token"));

        // Width is read from the default display's metrics in pixels.
        DisplayMetrics dm = new DisplayMetrics();
        super.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        // Components
        this.inflater = LayoutInflater.from(super.getApplicationContext());

        // More button on the bottom bar
        this.moreActivityLayout = (LinearLayout) this.inflater.inflate(
                R.layout.chip_bottom_more_bar, null);
        // The three more-bars come from different layouts but each has its own chip_more_text
        // view, which is given its own label.
        TextView moreActivity = (TextView) this.moreActivityLayout
                .findViewById(R.id.chip_more_text);
        moreActivity.setText(super.getResources().getString(
                R.string.label_more_activity));
        // Asks for the next batch of timeline events. Without an adapter, meaning no first load
        // has succeeded, only an error toast is shown. Otherwise the more-bar is swapped for
        // loadingView and a worker thread fetches activityCount more events; its handler then
        // appends them, or puts the more-bar back and shows an error.
        this.moreActivityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.btnVibrate(vibrator, isVibrate);
                if (activityAdapter == null) {
                    Toast.makeText(
                            YPMainActivity.super.getApplicationContext(),
                            YPMainActivity.super
                                    .getResources()
                                    .getString(
                                            R.string.error_unreachable), Toast.LENGTH_LONG).show();
                } else {
                    // Any exception from removing the footer is only printed, so the load goes
                    // ahead even if the bar was not attached.
                    try {
                        activityListView.removeFooterView(moreActivityLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    activityListView.addFooterView(loadingView);
                    final Thread thread = new Thread() {
                        public void run() {
                            // Gives the worker a looper of its own, so Looper.myLooper() below is
                            // not null and can be quit; the result handler is bound to the main
                            // looper instead.
                            Looper.prepare();
                            // Bound to the main looper, so handleMessage runs on the UI thread
                            // after the fetch; it reads activityEvents and exception, which the
                            // worker set before sending the message.
                            Handler handler = new Handler(
                                    YPMainActivity.this.handler.getLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    try {
                                        activityListView
                                                .removeFooterView(loadingView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (activityEvents != null) {
                                        // The new batch is appended to the adapter's current
                                        // events and set back on it. The more-bar always returns
                                        // here, because the timeline keeps no page count to stop
                                        // at.
                                        ArrayList<EventNewBase> events = activityAdapter
                                                .getEvents();
                                        events.addAll(activityEvents);
                                        activityListView
                                                .addFooterView(moreActivityLayout);
                                        activityAdapter
                                                .notifyDataSetChanged();
                                        activityAdapter.setEvents(events);
                                    } else {
                                        // The footer comes back, so the page can be asked for again.
                                        activityListView
                                                .addFooterView(moreActivityLayout);
                                        // An exception from the request supplies the toast text; a
                                        // null result with no exception falls back to
                                        // error_tryagain.
                                        if (exception != null) {
                                            Toast.makeText(
                                                    YPMainActivity.super
                                                            .getApplicationContext(),
                                                    exception
                                                            .getErrorMessage(),
                                                    Toast.LENGTH_LONG).show();
                                            exception = null;
                                        } else {
                                            Toast
                                                    .makeText(
                                                            YPMainActivity.super
                                                                    .getApplicationContext(),
                                                            YPMainActivity.super
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.error_tryagain),
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            };
                            try {
                                // Cleared first, so a thrown YupooException leaves null, which
                                // sends the handler to its error branch.
                                YPMainActivity.this.activityEvents = null;
                                ActivityAction aAction = new ActivityAction();
                                // Fresh loads pass 0 in this place; here the smallSeq left by the
                                // latest getTimeline call is passed. Example: the first load
                                // stores smallSeq S, this tap sends S, and the values reported by
                                // this call are stored for the next tap.
                                YPMainActivity.this.activityEvents = aAction
                                        .getTimeline(
                                                YPMainActivity.this.currentUser
                                                        .getAuthToken(),
                                                YPMainActivity.this.activityCount,
                                                YPMainActivity.this.smallSeq, 0);
                                bigSeq = aAction.getBigSeq();
                                smallSeq = aAction.getSmallSeq();
                                Utility.log(TAG, "on button bigSeq:smallSeq:"
                                        + bigSeq + " ][ " + smallSeq);
                            } catch (YupooException e) {
                                exception = e;
                                e.printStackTrace();
                            }
                            // Sent after the fetch whatever its outcome, so the handler runs once
                            // per tap and always removes loadingView.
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
        // Footer for the user's photo list, labelled label_more_photo.
        this.moreMyPhotoLayout = (LinearLayout) this.inflater
                .inflate(R.layout.chip_bottom_more_photo_bar, null);
        TextView morePhoto = (TextView) this.moreMyPhotoLayout
                .findViewById(R.id.chip_more_text);
        morePhoto.setText(super.getResources().getString(R.string.label_more_photo));
        // Asks for the next page of the user's photos and fetches full details for each photo on
        // it. As with the timeline, a missing adapter only brings up error_unreachable; otherwise
        // loadingView stands in for the more-bar until the handler runs.
        this.moreMyPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.btnVibrate(vibrator, isVibrate);
                if (myPhotoAdapter == null) {
                    Toast.makeText(
                            YPMainActivity.super.getApplicationContext(),
                            YPMainActivity.super
                                    .getResources()
                                    .getString(
                                            R.string.error_unreachable), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        myPhotoListView.removeFooterView(moreMyPhotoLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myPhotoListView.addFooterView(loadingView);
                    final Thread thread = new Thread() {
                        public void run() {
                            Looper.prepare();
                            Handler handler = new Handler(
                                    YPMainActivity.this.handler.getLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    try {
                                        myPhotoListView
.removeFooterView(loadingView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The page is appended to the adapter's photos and set back.
                                    // The more-bar returns only while myPhotoPage is still below
                                    // myPhotoTotalPages; for example, with 2 total pages, loading
                                    // page 2 makes 2 < 2 false, so no bar is added.
                                    if (myPhotoList != null) {
                                        ArrayList<Photo> myPhotoTemp = myPhotoAdapter
                                                .getPhotos();
                                        myPhotoTemp.addAll(myPhotoList);
                                        if (myPhotoPage < myPhotoTotalPages) {
                                            myPhotoListView
                                                    .addFooterView(moreMyPhotoLayout);
                                        }
                                        myPhotoAdapter.notifyDataSetChanged();
                                        myPhotoAdapter
                                                .setPhotos(myPhotoTemp);
                                        Utility.log(TAG, "============ myPhoto3 :" + myPhotoPage + " & " + myPhotoTotalPages);
                                    } else {
                                        // A failed page puts the more-bar back so the user can tap
                                        // again.
                                        myPhotoListView
                                                .addFooterView(moreMyPhotoLayout);
                                        if (exception != null) {
                                            Toast.makeText(
                                                    YPMainActivity.super
                                                            .getApplicationContext(),
                                                    exception
                                                            .getErrorMessage(),
                                                    Toast.LENGTH_LONG).show();
                                            exception = null;
                                        } else {
                                            Toast
                                                    .makeText(
                                                            YPMainActivity.super
                                                                    .getApplicationContext(),
                                                            YPMainActivity.super
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.error_tryagain),
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            };
                            try {
                                // Cleared first, so a request that throws leaves null for the
                                // handler.
                                myPhotoList = null;
                                Utility.log(TAG, "============ myPhoto1 :" + myPhotoPage + " & " + myPhotoTotalPages);
                                // The page counter is advanced before the request, and the catch
                                // below steps it back if the request fails.
                                if (myPhotoPage < myPhotoTotalPages) {
                                    PeopleAction peopleAction = new PeopleAction();
                                    myPhotoPage++;
                                    myPhotoList = peopleAction.getPhotos(
                                            currentUser.getAuthToken(),
                                            currentUser.getUserID(),
                                            myPhotoPage, myPhotoPerPage);
                                    // The total is refreshed from every response, so a total that
                                    // changes between pages moves where the list ends.
                                    myPhotoTotalPages = peopleAction.getPages();
                                    Utility.log(TAG, "============ myPhoto2 :" + myPhotoPage + " & " + myPhotoTotalPages);
                                    // Each Photo from the list call is replaced by the result of
                                    // PhotoAction.getInfo for the same id, one request per photo,
                                    // so a page of 6 costs seven requests in all. A throw from any
                                    // getInfo call lands in the catch below.
                                    PhotoAction pAction = new PhotoAction();
                                    if (myPhotoList != null) {
                                        ArrayList<Photo> photos = new ArrayList<Photo>(
                                                myPhotoList.size());
                                        for (int i = 0, n = myPhotoList
                                                .size(); i < n; ++i) {
                                            photos.add(pAction.getInfo(
                                                    currentUser
                                                            .getAuthToken(),
                                                    myPhotoList.get(i)
                                                            .getPhotoid()));
                                        }
                                        myPhotoList = photos;
                                    }
                                }
                            } catch (YupooException e) {
                                exception = e;
                                // The failed page is asked for again on the next tap, and none of it is shown.
                                myPhotoPage--;
                                myPhotoList = null;
                                e.printStackTrace();
                            }
                            // Sent after the fetch whatever its outcome, so loadingView is always
                            // removed.
                            handler.sendEmptyMessage(0);
                            Looper.myLooper().quit();
                            Looper.loop();
                        }
                    };
                    thread.start();
                }
            }
        });
        // Footer for the contact list, labelled label_more_friend.
        this.moreMyFriendsLayout = (LinearLayout) this.inflater
                .inflate(R.layout.chip_bottom_more_friend_bar, null);
        TextView morefriend = (TextView) this.moreMyFriendsLayout
                .findViewById(R.id.chip_more_text);
        morefriend.setText(super.getResources().getString(
                R.string.label_more_friend));
        // Asks for the next page of contacts, with the same adapter check and footer swap as the
        // other more-bars.
        this.moreMyFriendsLayout
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Utility.btnVibrate(vibrator, isVibrate);
                        if (contactListAdapter == null) {
                            Toast.makeText(
                                    YPMainActivity.super
                                            .getApplicationContext(),
                                    YPMainActivity.super
                                            .getResources()
                                            .getString(
                                                    R.string.error_unreachable), Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            try {
                                contactListView
                                        .removeFooterView(moreMyFriendsLayout);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            contactListView.addFooterView(loadingView);
                            final Thread thread = new Thread() {
                                public void run() {
                                    Looper.prepare();
                                    Handler handler = new Handler(
                                            YPMainActivity.this.handler
                                                    .getLooper()) {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            try {
                                                contactListView.removeFooterView(loadingView);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The batch is appended to the list the adapter's
                                            // getContacts returns and the list is redrawn. The
                                            // more-bar comes back only while contactPage is below
                                            // contactTotalPages.
                                            if (contactList != null) {
                                                ArrayList<Contact> contactTemp = contactListAdapter.getContacts();
                                                contactTemp.addAll(contactList);
                                                contactListAdapter
                                                        .notifyDataSetChanged();
                                                Utility.log(TAG, "==== contactList:"+contactPage+"&"+contactTotalPages);
                                                if (contactPage < contactTotalPages) {
                                                    contactListView.addFooterView(moreMyFriendsLayout);
                                                }
                                            } else {
                                                // A failed page keeps the more-bar so the user can
                                                // tap again.
                                                contactListView.addFooterView(moreMyFriendsLayout);
                                                if (exception != null) {
                                                    Toast.makeText( YPMainActivity.super.getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
                                                    exception = null;
                                                } else {
                                                    Toast.makeText( YPMainActivity.super.getApplicationContext(), YPMainActivity.super.getResources().getString( R.string.error_tryagain), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    };
                                    try {
                                        Utility.log(TAG, "==== contactList:"+contactPage+"&"+contactTotalPages);
                                        // A page is fetched only while pages remain. contactPage
                                        // is advanced before the request, and the catch steps it
                                        // back.
                                        if (contactPage < contactTotalPages) {
                                            ++contactPage;
                                            contactList = null;
                                            ContactAction cAction = new ContactAction();
                                            contactList = cAction
                                                    .getList(
                                                            currentUser
                                                                    .getAuthToken(),
                                                            contactPage,
                                                            contactPerPage);
                                            // The total is refreshed on every response.
                                            contactTotalPages = cAction
                                                    .getPages();
                                            Utility.log(TAG, "==== contactList:"+contactPage+"&"+contactTotalPages);
                                        }
                                    } catch (YupooException e) {
                                        exception = e;
                                        // The failed page is asked for again on the next tap.
                                        contactPage--;
                                        e.printStackTrace();
                                    }
                                    handler.sendEmptyMessage(0);
                                    Looper.myLooper().quit();
                                    Looper.loop();
                                }
                            };
                            thread.start();
                        }
                    }
                });

        // My photos list view
        this.myPhotoListView = (ListView) super
                .findViewById(R.id.my_photos_list_view);
        // The more-bar is attached here, before any adapter is set; fresh loads remove it and add
        // it back only when more pages exist.
        this.myPhotoListView.addFooterView(this.moreMyPhotoLayout);

        // A long press on a photo row inflates chip_menu_photo_context. The modify item is removed
        // unless the photo's owner has the signed-in user's id. The choice itself is handled in
        // onContextItemSelected.
        this.myPhotoListView
                .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    public void onCreateContextMenu(ContextMenu menu, View arg1,
                            ContextMenu.ContextMenuInfo menuInfo) {
                        YPMainActivity.super.getMenuInflater().inflate(
                                R.layout.chip_menu_photo_context, menu);
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                        // info.position is the row index in the list. It indexes straight into the
                        // adapter's photos, which come before the footer row. The footer row has no
                        // photo and gets no menu.
                        if (info.position >= myPhotoAdapter.getCount()) {
                            menu.clear();
                            return;
                        }
                        // Position is known to be within the adapter's photos here, because the
                        // footer row was turned away above.
                        Photo p = myPhotoAdapter.getPhotos().get(info.position);
                        StringBuffer sb = new StringBuffer();
                        if (p.getTitle() != null) {
                            sb.append(p.getTitle());
                        } else {
                            sb.append(YPMainActivity.super
                            .getResources().getString(R.string.label_photo_menu));
                        }
                        // Ownership is judged by comparing user id strings; a photo owned by any
                        // other id loses the modify item, so only the owner can reach
                        // YPEditPhotoActivity from here.
                        if (!p.getOwner().getUserID().equals(currentUser.getUserID())) {
                            menu.removeItem(R.id.contextmenu_photo_modify);
                        }
                    }
                });

        // My contacts list view
        this.contactListView = (ListView) super
                .findViewById(R.id.my_contacts_list_view);
        // Footer attached before any adapter, as for the photo list.
        this.contactListView.addFooterView(this.moreMyFriendsLayout);
        // Opens the tapped contact's profile in YPUserDetailActivity, passing the signed-in user's
        // four strings plus contact_id, the vibrate flag and from=main, then finishes this
        // activity behind a fade.
        this.contactListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView,
                            View view, int index, long arg3) {
                        Utility.btnVibrate(vibrator, isVibrate);
                        // getItemAtPosition gives the adapter's item for that row, cast to
                        // Contact.
                        Contact contact = (Contact) adapterView
                                .getItemAtPosition(index);
                        Intent intent = new Intent();
                        intent.setClass(
                                YPMainActivity.super.getApplicationContext(),
                                YPUserDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", currentUser.getUserID());
                        bundle.putString("user_name", currentUser
                                .getUserName());
                        bundle.putString("nick_name", currentUser
                                .getNickName());
                        bundle.putString("auth_token", currentUser
                                .getAuthToken());
                        bundle.putString("contact_id", contact.getUserID());
                        bundle.putBoolean("btn_vibrate", isVibrate);
                        bundle.putString("from", "main");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        YPMainActivity.super.overridePendingTransition(
                                android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                });

        // Recently uploaded grid view
        this.recentGridView = (GridView) super
                .findViewById(R.id.recent_upload);
        // Handles taps on the recent grid: the placeholder cell loads the next page into the grid,
        // and any other cell opens the photo.
        this.recentGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView,
                            View view, int position, long id) {
                        Utility.btnVibrate(vibrator, isVibrate);
                        Photo photo = (Photo) adapterView
                                .getItemAtPosition(position);
                        // A photo whose id is default_id is the placeholder cell added after the
                        // last photo while more pages exist; tapping it loads the next page
                        // instead of opening a photo.
                        if (photo.getPhotoid().equals("default_id")) {
                            // The cell's ImageView is kept in the view's tag. It switches to the
                            // loading image, and the cell stops taking clicks, which keeps a
                            // second tap on the same cell from starting another fetch.
                            ImageView imageview = (ImageView) view.getTag();
                            imageview.setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.default_image_more_loading));
                            view.setClickable(false);

                            final Thread thread = new Thread() {
                                public void run() {
                                    Looper.prepare();
                                    Handler handler = new Handler(
                                            YPMainActivity.this.handler
                                                    .getLooper()) {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (recentPhotos != null) {
                                                ArrayList<Photo> recentPhotoTemp = recentPhotosAdapter
                                                        .getPhotos();
                                                // The placeholder is always the last item, so it is
                                                // removed before the new batch is appended and a
                                                // fresh one is added if pages remain. Example: 35
                                                // photos plus placeholder make 36 items; when page 2
                                                // arrives the placeholder goes (35), 35 photos are
                                                // added (70) and, with a third page left, a new
                                                // placeholder makes 71.
                                                recentPhotoTemp
                                                        .remove(recentPhotoTemp
                                                                .size() - 1);
                                                recentPhotoTemp
                                                        .addAll(recentPhotos);
                                                if (recentPage < recentTotalPages) {
                                                    Photo p = new Photo();
                                                    p.setPhotoid("default_id");
                                                    recentPhotoTemp.add(p);
                                                }
                                                // The grown list is set back on the adapter and the
                                                // grid is redrawn.
                                                recentPhotosAdapter
                                                        .setPhotos(recentPhotoTemp);
                                                recentPhotosAdapter
                                                        .notifyDataSetChanged();
                                            } else {
                                                // Redrawn, the tapped cell shows "more" again.
                                                recentPhotosAdapter
                                                        .notifyDataSetChanged();
                                                if (exception != null) {
                                                    Toast
                                                            .makeText(
                                                                    YPMainActivity.super
                                                                            .getApplicationContext(),
                                                                    exception
                                                                            .getErrorMessage(),
                                                                    Toast.LENGTH_LONG)
                                                            .show();
                                                    exception = null;
                                                } else {
                                                    Toast
                                                            .makeText(
                                                                    YPMainActivity.super
                                                                            .getApplicationContext(),
                                                                    YPMainActivity.super
                                                                            .getResources()
                                                                            .getString(
                                                                                    R.string.error_tryagain),
                                                                    Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            }
                                        }
                                    };
                                    try {
                                        // Cleared first, so a skipped or failed fetch leaves null
                                        // for the handler.
                                        recentPhotos = null;
                                        // recentPage is advanced before the request and stepped
                                        // back in the catch, so a failed page is not skipped.
                                        if (recentPage < recentTotalPages) {
                                            recentPage++;
                                            PhotoAction pAction = new PhotoAction();
                                            // Asks for recentPerPage - 1 photos, one short of the
                                            // 36 cells, leaving room for the placeholder; the last
                                            // argument is 0, as in the first load.
                                            recentPhotos = pAction
                                                    .getContactsPhotos(
                                                            currentUser
                                                                    .getAuthToken(),
                                                            recentPage,
                                                            recentPerPage - 1, 0);
                                            recentTotalPages = pAction
                                                    .getPages();
                                        }
                                    } catch (YupooException e) {
                                        exception = e;
                                        // The failed page is asked for again on the next tap.
                                        recentPage--;
                                        e.printStackTrace();
                                    }
                                    handler.sendEmptyMessage(0);
                                    Looper.myLooper().quit();
                                    Looper.loop();
                                }
                            };
                            thread.start();
                        } else {
                            // Any other cell opens YPPhotoDetailActivity for that photo id with
                            // from=main and finishes this activity.
                            Intent intent = new Intent();
                            intent.setClass(YPMainActivity.super
                                            .getApplicationContext(),
                                    YPPhotoDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("user_id", currentUser
                                            .getUserID());
                            bundle.putString("user_name", currentUser
                                    .getUserName());
                            bundle.putString("nick_name", currentUser
                                    .getNickName());
                            bundle.putString("auth_token", currentUser
                                            .getAuthToken());
                            bundle.putString("photo_id", photo.getPhotoid());
                            bundle.putString("from","main");
                            bundle.putBoolean("btn_vibrate", isVibrate);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            YPMainActivity.super.overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                            finish();
                        }
                    }
                });

        // Friend activities list view
        this.activityListView = (ListView) super.findViewById(R.id.activity_view);
        // The timeline footer is attached here, before any adapter is set.
        this.activityListView.addFooterView(this.moreActivityLayout);
    }

    /**
     * Runs on every start: clears both loaded flags, selects and highlights the tab named by the
     * intent's current_tab, makes a new loadingView, and wires the four list buttons, the album
     * and camera buttons, and the tab change listener. Setting the listeners again on a later
     * start replaces the ones set before.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Cleared flags make the first switch to each tab after a restart fetch that tab again.
        activityTabLoaded = false;
        myTabLoaded = false;
        // getInt gives 0 when the extra is absent, which selects the activity tab.
        currentTab = super.getIntent().getExtras().getInt("current_tab");
        Utility.log(TAG, "==============currentTab:"+currentTab);
        this.tabHost.setCurrentTab(currentTab);
        if(this.tabWidgets != null) {
            // Only the child at currentTab gets the pressed background; every other indicator gets
            // the normal one.
            for(int i = 0, n = tabWidgets.getChildCount(); i < n; ++i) {
                if(i == currentTab) {
                    tabWidgets.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_pressed_bg));
                } else {
                    tabWidgets.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_normal_bg));
                }
            }
        }
        // Each start gets a new loading footer; the more-bar handlers use whichever one is
        // current.
        this.loadingView = (LinearLayout) this.inflater.inflate(
                R.layout.chip_bottom_loading_bar, null);
        this.activityLoadingText = (TextView) super
                .findViewById(R.id.activity_view_loading);
        this.myLoadingText = (TextView) super.findViewById(R.id.my_view_loading);
        // Shows the timeline instead of the recent grid and reloads the first activityCount events
        // from sequence 0. The button is not clickable until the handler runs, which keeps a
        // second tap from starting a second fetch.
        final Button friendActivity = (Button) super.findViewById(R.id.btn_friend_activity);
        friendActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.btnVibrate(vibrator, isVibrate);
                recentGridView.setVisibility(View.GONE);
                activityListView.setVisibility(View.VISIBLE);
                activityLoadingText.setVisibility(View.VISIBLE);
                activityLoadingText.setText(getResources().getString(
                        R.string.waiting_get_activitys));
                friendActivity.setClickable(false);
                try {
                    activityListView.removeFooterView(moreActivityLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The old adapter is emptied at once so stale events vanish while loading; a
                // successful fetch replaces it with a new adapter.
                if (activityAdapter != null) {
                    activityAdapter.notifyDataSetChanged();
                    activityAdapter
                            .setEvents(new ArrayList<EventNewBase>());
                }
                final Thread thread = new Thread() {
                    public void run() {
                        // Gives the worker a looper so the quit call below has one to quit.
                        Looper.prepare();
                        try {
                            activityEvents = null;
                            ActivityAction aAction = new ActivityAction();
                            // A fresh load passes 0 where the more-bar passes smallSeq.
                            activityEvents = aAction.getTimeline(currentUser
                                    .getAuthToken(), activityCount, 0, 0);
                            bigSeq = aAction.getBigSeq();
                            smallSeq = aAction.getSmallSeq();
                            Utility.log(TAG, "on button bigSeq:smallSeq:"+bigSeq+" ][ "+smallSeq);
                        } catch (YupooException e) {
                            exception = e;
                            e.printStackTrace();
                        }
                        // Made after the fetch here; that order does not matter, because the main
                        // looper is passed in explicitly.
                        Handler handler = new Handler(YPMainActivity.this.handler.getLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                friendActivity.setClickable(true);
                                activityLoadingText
                                        .setVisibility(View.GONE);
                                // Success builds a new adapter over the fetched events, adds the
                                // more-bar, and marks the first tab loaded.
                                if (activityEvents != null) {
                                    activityAdapter = new ActivityAdapter(YPMainActivity.this,
                                            activityEvents, currentUser);
                                    activityAdapter
                                            .setIsBtnVibrate(isVibrate);
                                    activityListView.addFooterView(moreActivityLayout);
                                    activityListView
                                            .setAdapter(activityAdapter);
                                    activityTabLoaded = true;
                                } else {
                                    if (exception != null) {
                                        Toast.makeText(
                                                YPMainActivity.super
                                                        .getApplicationContext(),
                                                exception.getErrorMessage(),
                                                Toast.LENGTH_LONG).show();
                                        exception = null;
                                    } else {
                                        Toast
                                                .makeText(
                                                        YPMainActivity.super
                                                                .getApplicationContext(),
                                                        YPMainActivity.super
                                                                .getResources()
                                                                .getString(
                                                                        R.string.error_tryagain),
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    // On failure the more-bar is put back so there is something to
                                    // tap; with no adapter yet, tapping it only shows
                                    // error_unreachable.
                                    activityListView
                                            .addFooterView(moreActivityLayout);
                                }
                            }
                        };
                        handler.sendEmptyMessage(0);
                        Looper.myLooper().quit();
                        Looper.loop();
                    }
                };
                thread.start();
            }
        });
        // Shows the recent grid instead of the timeline and reloads it from page 1; the button is
        // disabled until the handler runs.
        final Button friendRecent = (Button) super
                .findViewById(R.id.btn_friend_recent);
        friendRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.btnVibrate(vibrator, isVibrate);
                activityLoadingText.setText(getResources().getString(
                        R.string.waiting_get_recent));
                activityLoadingText.setVisibility(View.VISIBLE);
                activityListView.setVisibility(View.GONE);
                recentGridView.setVisibility(View.VISIBLE);
                friendRecent.setClickable(false);
                // The old adapter is emptied at once; a successful fetch replaces it with a new
                // one.
                if (recentPhotosAdapter != null) {
                    recentPhotosAdapter.notifyDataSetChanged();
                    recentPhotosAdapter.setPhotos(new ArrayList<Photo>());
                }
                final Thread thread = new Thread() {
                    public void run() {
                        // Built before Looper.prepare here, which works because it is handed the
                        // main looper rather than taking the current thread's.
                        Handler handler = new Handler(
                                YPMainActivity.this.handler.getLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                friendRecent.setClickable(true);
                                activityLoadingText
                                        .setVisibility(View.GONE);
                                // The placeholder cell is appended only while more pages exist, so
                                // a single page of results shows no more cell.
                                if (recentPhotos != null) {
                                    if(recentPage < recentTotalPages) {
                                        Photo morePhoto = new Photo();
                                        morePhoto.setPhotoid("default_id");
                                        recentPhotos.add(morePhoto);
                                    }
                                    recentPhotosAdapter = new SquarePhotoListAdapter(
                                            YPMainActivity.this,
                                            recentPhotos,
                                            currentUser);
                                    // Four columns, which the 36-cell page size fills in nine full
                                    // rows.
                                    recentGridView.setNumColumns(4);
                                    recentGridView
                                            .setAdapter(recentPhotosAdapter);
                                } else {
                                    if (exception != null) {
                                        Toast.makeText(
                                                YPMainActivity.super
                                                        .getApplicationContext(),
                                                exception.getErrorMessage(),
                                                Toast.LENGTH_LONG).show();
                                        exception = null;
                                    } else {
                                        Toast
                                                .makeText(
                                                        YPMainActivity.super
                                                                .getApplicationContext(),
                                                        YPMainActivity.super
                                                                .getResources()
                                                                .getString(
                                                                        R.string.error_tryagain),
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                        };
                        Looper.prepare();
                        try {
                            recentPhotos = null;
                            // A fresh load always starts again at page 1.
                            recentPage = 1;
                            // recentPerPage is lowered by one for the request and raised back in
                            // both the success path and the catch, so the field still reads 36
                            // afterwards while the request asks for 35, leaving the 36th cell for
                            // the placeholder.
                            --recentPerPage;
                            PhotoAction pAction = new PhotoAction();
                            recentPhotos = pAction.getContactsPhotos(
                                    currentUser.getAuthToken(), recentPage,
                                    recentPerPage, 0);
                            recentTotalPages = pAction.getPages();
                            ++recentPerPage;
                        } catch (YupooException e) {
                            exception = e;
                            ++recentPerPage;
                        }
                        handler.sendEmptyMessage(0);
                        Looper.myLooper().quit();
                        Looper.loop();
                    }
                };
                thread.start();
            }
        });
        // Shows the user's own photos instead of contacts and reloads them from page 1, fetching
        // full details for each photo; the button is disabled until the handler runs.
        final Button myphotoButton = (Button) super
                .findViewById(R.id.btn_my_photo);
        myphotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.btnVibrate(vibrator, isVibrate);
                contactListView.setVisibility(View.GONE);
                myPhotoListView.setVisibility(View.VISIBLE);
                myLoadingText.setVisibility(View.VISIBLE);
                myLoadingText.setText(getResources().getString(
                        R.string.waiting_get_myphotos));
                myphotoButton.setClickable(false);
                try {
                    myPhotoListView.removeFooterView(moreMyPhotoLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The old adapter is emptied at once; a successful load replaces it with a new
                // one.
                if (myPhotoAdapter != null) {
                    myPhotoAdapter.notifyDataSetChanged();
                    myPhotoAdapter.setPhotos(new ArrayList<Photo>());
                }
                final Thread thread = new Thread() {
                    public void run() {
                        Looper.prepare();
                        Handler handler = new Handler(
                                YPMainActivity.this.handler.getLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                myphotoButton.setClickable(true);
                                myLoadingText.setVisibility(View.GONE);
                                // Success builds a new adapter, adds the more-bar only while pages
                                // remain, and marks the second tab loaded.
                                if (myPhotoList != null) {
                                    myPhotoAdapter = new UserPhotoListAdapter(
                                            YPMainActivity.this,
                                            myPhotoList,
                                            currentUser);
                                    if (myPhotoPage < myPhotoTotalPages) {
                                        myPhotoListView
                                                .addFooterView(moreMyPhotoLayout);
                                    }
                                    myPhotoListView
                                            .setAdapter(myPhotoAdapter);
                                    Utility.log(TAG, "============ myPhoto3 :" + myPhotoPage
                                            + " & " + myPhotoTotalPages);
                                    myTabLoaded = true;
                                } else {
                                    if (exception != null) {
                                        Toast.makeText(
                                                YPMainActivity.super
                                                        .getApplicationContext(),
                                                exception.getErrorMessage(),
                                                Toast.LENGTH_LONG).show();
                                        exception = null;
                                    } else {
                                        Toast
                                                .makeText(
                                                        YPMainActivity.super
                                                                .getApplicationContext(),
                                                        YPMainActivity.super
                                                                .getResources()
                                                                .getString(
                                                                        R.string.error_tryagain),
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    // A failed load leaves the flag false, so the next switch to
                                    // this tab tries again.
                                    myTabLoaded = false;
                                }
                            }
                        };
                        try {
                            PeopleAction peopleAction = new PeopleAction();
                            myPhotoList = null;
                            // A fresh load always starts again at page 1.
                            myPhotoPage = 1;
                            myPhotoList = peopleAction.getPhotos(currentUser
                                    .getAuthToken(), currentUser.getUserID(),
                                    myPhotoPage, myPhotoPerPage);
                            myPhotoTotalPages = peopleAction.getPages();
                            Utility.log(TAG, "============ myPhoto1 :" + myPhotoPage + " & "
                                    + myPhotoTotalPages);
                            // Each listed photo is replaced by its full details from getInfo, one
                            // request per photo.
                            PhotoAction pAction = new PhotoAction();
                            if (myPhotoList != null) {
                                ArrayList<Photo> photos = new ArrayList<Photo>(
                                        myPhotoList.size());
                                for (int i = 0, n = myPhotoList.size(); i < n; ++i) {
                                    photos.add(pAction.getInfo(
                                            currentUser.getAuthToken(),
                                            myPhotoList.get(i).getPhotoid()));
                                }
                                myPhotoList = photos;
                            }
                        } catch (YupooException e) {
                            exception = e;
                            // A list whose details failed part way is not shown.
                            myPhotoList = null;
                            e.printStackTrace();
                        } catch (NullPointerException npe) {
                            // As above: a list whose details failed part way is not shown.
                            myPhotoList = null;
                            npe.printStackTrace();
                        }
                        handler.sendEmptyMessage(0);
                        Looper.myLooper().quit();
                        Looper.loop();
                    }
                };
                thread.start();
            }
        });
        // Shows the contact list and reloads it from page 1; the button is disabled until the
        // handler runs.
        final Button contactButton = (Button) super
                .findViewById(R.id.btn_my_friend);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.btnVibrate(vibrator, isVibrate);
                contactListView.setVisibility(View.VISIBLE);
                myPhotoListView.setVisibility(View.GONE);
                myLoadingText.setVisibility(View.VISIBLE);
                myLoadingText.setText(getResources().getString(
                        R.string.waiting_get_contacts));
                contactButton.setClickable(false);
                try {
                    contactListView.removeFooterView(moreMyFriendsLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (contactListAdapter != null) {
                    contactListAdapter.notifyDataSetChanged();
                    contactListAdapter
                            .setContacts(new ArrayList<Contact>());
                }
                final Thread thread = new Thread() {
                    public void run() {
                        Looper.prepare();
                        Handler handler = new Handler(
                                YPMainActivity.this.handler.getLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                contactButton.setClickable(true);
                                myLoadingText.setVisibility(View.GONE);
                                // Success builds a new adapter and adds the more-bar only while
                                // pages remain.
                                if (contactList != null) {
                                    contactListAdapter = new UserContactListAdapter(
                                            YPMainActivity.this,
                                            contactList);
                                    if (contactPage < contactTotalPages) {
                                        contactListView
                                                .addFooterView(moreMyFriendsLayout);
                                    }
                                    contactListView
                                            .setAdapter(contactListAdapter);
                                    Utility.log(TAG, "==== contactList:"+contactPage+"&"+contactTotalPages);
                                } else {
                                    if (exception != null) {
                                        Toast.makeText(
                                                YPMainActivity.super
                                                        .getApplicationContext(),
                                                exception.getErrorMessage(),
                                                Toast.LENGTH_LONG)
                                                .show();
                                        exception = null;
                                    } else {
                                        Toast
                                                .makeText(
                                                        YPMainActivity.super
                                                                .getApplicationContext(),
                                                        YPMainActivity.super
                                                                .getResources()
                                                                .getString(
                                                                        R.string.error_tryagain),
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                        };
                        try {
                            // The page is reset before the request, so a failed reload leaves the
                            // counter at 1.
                            contactPage = 1;
                            contactList = null;
                            ContactAction cAction = new ContactAction();
                            contactList = cAction.getList(currentUser
                                    .getAuthToken(), contactPage,
                                            contactPerPage);
                            contactTotalPages = cAction.getPages();
                            Utility.log(TAG, "==== contactList:"+contactPage+"&"+contactTotalPages);
                        } catch (YupooException e) {
                            exception = e;
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(0);
                        Looper.myLooper().quit();
                        Looper.loop();
                    }
                };
                thread.start();
            }
        });

        // Opens YPShowAlbumsActivity with the user's four strings and the vibrate flag, then
        // finishes this activity.
        final Button localAlbums = (Button) super
                .findViewById(R.id.btn_explore_local_albums);
        localAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.btnVibrate(vibrator, isVibrate);
                Intent intent = new Intent();
                intent.setClass(YPMainActivity.this,
                        YPShowAlbumsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("user_id", currentUser.getUserID());
                bundle.putString("user_name", currentUser.getUserName());
                bundle.putString("nick_name", currentUser.getNickName());
                bundle.putString("auth_token", currentUser.getAuthToken());
                bundle.putBoolean("btn_vibrate", isVibrate);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });

        // Starts the camera app to take a new picture into a Camera folder on external storage,
        // when that storage is mounted.
        final Button takePhoto = (Button) super.findViewById(R.id.btn_take_photo);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utility.btnVibrate(vibrator, isVibrate);
                // Without mounted external storage there is nowhere to write the picture, so only
                // a toast is shown.
                if (!Utility.checkSDCard()) {
                    Toast.makeText(YPMainActivity.this,
                            getResources().getString(R.string.error_sdcard_unmounted), Toast.LENGTH_LONG).show();
                } else {
                    // The file is named from the current time in milliseconds, which keeps
                    // successive shots from sharing a name unless two land in the same
                    // millisecond.
                    File photoDir = new File(Environment.getExternalStorageDirectory(), "Yupoo"+File.separator+"Camera");
                    String fileName = "Yupoo_"+System.currentTimeMillis()+".jpg";
                    // If the folder is missing and cannot be made, this is only logged and the
                    // camera is still started.
                    if (!photoDir.exists() && !photoDir.mkdirs()) {
                        Utility.log(TAG, "can not create path");
                    }
                    // The same path as the Uri passed below, kept as a string for
                    // onActivityResult.
                    takenPhoto = Environment.getExternalStorageDirectory()+File.separator+"Yupoo"+File.separator+"Camera"+File.separator+fileName;
                    Intent intent = new Intent();
                    // This action string is the value of MediaStore.ACTION_IMAGE_CAPTURE.
                    intent.setAction("android.media.action.IMAGE_CAPTURE");
                    // EXTRA_OUTPUT asks the camera to write the full image to this file, so
                    // onActivityResult reads the picture from takenPhoto rather than from the
                    // result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoDir, fileName)));
                    Utility.log(TAG, "before:"+takenPhoto);
                    // Request code 0 is the one onActivityResult looks for.
                    startActivityForResult(intent, 0);
                }
            }
        });

        // Runs on each tab switch: recolours the indicators, records the new index, and for tab 0
        // or 1 shows that tab's default view and fetches its data only if the matching loaded flag
        // is false. A switch to tab 2 only recolours and records the index.
        this.tabHost
                .setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    public void onTabChanged(String arg0) {
                        Utility.btnVibrate(vibrator, isVibrate);
                        if (tabWidgets != null) {
                            for (int i = 0, n = tabWidgets.getChildCount(); i < n; ++i) {
                                if (i == tabHost.getCurrentTab()) {
                                    tabWidgets
                                            .getChildAt(i)
                                            .setBackgroundDrawable(
                                                    getResources()
                                                            .getDrawable(
                                                                    R.drawable.tab_pressed_bg));
                                } else {
                                    tabWidgets
                                            .getChildAt(i)
                                            .setBackgroundDrawable(
                                                    getResources()
                                                            .getDrawable(
                                                                    R.drawable.tab_normal_bg));
                                }
                            }
                            // Recorded so the settings menu can pass the current tab on.
                            currentTab = tabHost.getCurrentTab();
                            // Tab 0 always shows the timeline on arrival, even if the recent grid
                            // was showing before.
                            if (currentTab == 0) {
                                activityListView
                                        .setVisibility(View.VISIBLE);
                                recentGridView.setVisibility(View.GONE);
                                // Skipped once loaded, so moving between tabs does not refetch.
                                if (!activityTabLoaded) {
                                    activityLoadingText
                                            .setVisibility(View.VISIBLE);
                                    activityLoadingText.setText(getResources()
                                                    .getString( R.string.waiting_get_activitys));
                                    try {
                                        activityListView.removeFooterView(moreActivityLayout);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (activityAdapter != null) {
                                        activityAdapter.notifyDataSetChanged();
                                        activityAdapter.setEvents(new ArrayList<EventNewBase>());
                                    }
                                    // Same fresh timeline load as the activity button, from
                                    // sequence 0.
                                    final Thread thread = new Thread() {
                                        public void run() {
                                            Looper.prepare();
                                            try {
                                                activityEvents = null;
                                                ActivityAction aAction = new ActivityAction();
                                                activityEvents = aAction.getTimeline( currentUser.getAuthToken(),
                                                                activityCount, 0, 0);
                                                bigSeq = aAction.getBigSeq();
                                                smallSeq = aAction.getSmallSeq();
                                                Utility.log(TAG, "on change bigSeq:smallSeq:"+bigSeq+" ][ "+smallSeq);
                                            } catch (YupooException e) {
                                                exception = e;
                                                e.printStackTrace();
                                            }
                                            // Bound to the main looper, so the view updates below
                                            // run on the UI thread.
                                            Handler handler = new Handler(
                                                    YPMainActivity.this.handler
                                                            .getLooper()) {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    activityLoadingText.setVisibility(View.GONE);
                                                    if (activityEvents != null) {
                                                        activityAdapter = new ActivityAdapter(YPMainActivity.this,
                                                                        activityEvents, currentUser);
                                                        activityAdapter.setIsBtnVibrate(isVibrate);
                                                        activityListView.addFooterView(moreActivityLayout);
                                                        activityListView.setAdapter(activityAdapter);
                                                        activityTabLoaded = true;
                                                    } else {
                                                        if (exception != null) {
                                                            Toast.makeText( YPMainActivity.super.getApplicationContext(),
                                                                    exception.getErrorMessage(), Toast.LENGTH_LONG).show();
                                                            exception = null;
                                                        } else {
                                                            Toast.makeText( YPMainActivity.super.getApplicationContext(),
                                                                    YPMainActivity.super.getResources().getString(
                                                                                    R.string.error_tryagain), Toast.LENGTH_LONG).show();
                                                        }
                                                        // A failed load leaves the flag false, so the next
                                                        // switch back retries.
                                                        activityTabLoaded = false;
                                                    }
                                                }
                                            };
                                            handler.sendEmptyMessage(0);
                                            Looper.myLooper().quit();
                                            Looper.loop();
                                        }
                                    };
                                    thread.start();
                                }
                            } else if (1 == currentTab) {
                                // Tab 1 always shows the photo list on arrival, even if contacts
                                // were showing before.
                                contactListView.setVisibility(View.GONE);
                                myPhotoListView.setVisibility(View.VISIBLE);
                                // Skipped once loaded, so moving between tabs does not refetch.
                                if (!myTabLoaded) {
                                    myLoadingText.setVisibility(View.VISIBLE);
                                    myLoadingText.setText(getResources().getString(R.string.waiting_get_myphotos));
                                    try {
                                        myPhotoListView.removeFooterView(moreMyPhotoLayout);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (myPhotoAdapter != null) {
                                        myPhotoAdapter.notifyDataSetChanged();
                                        myPhotoAdapter.setPhotos(new ArrayList<Photo>());
                                    }
                                    final Thread thread = new Thread() {
                                        public void run() {
                                            Looper.prepare();
                                            Handler handler = new Handler(
                                                    YPMainActivity.this.handler.getLooper()) {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    myLoadingText.setVisibility(View.GONE);
                                                    if (myPhotoList != null) {
                                                        myPhotoAdapter = new UserPhotoListAdapter(YPMainActivity.this,
                                                                        myPhotoList, currentUser);
                                                        // The new adapter also gets the vibrate flag and the
                                                        // screen width.
                                                        myPhotoAdapter.setVibrate(isVibrate);
                                                        myPhotoAdapter.setScreenWidth(screenWidth);
                                                        if (myPhotoPage < myPhotoTotalPages) {
                                                            myPhotoListView.addFooterView(moreMyPhotoLayout);
                                                        }
                                                        myPhotoListView.setAdapter(myPhotoAdapter);
                                                        Utility.log(TAG, "============ myPhoto3 :"
                                                                        + myPhotoPage + " & "
                                                                        + myPhotoTotalPages);
                                                        myTabLoaded = true;
                                                    } else {
                                                        if (exception != null) {
                                                            Toast.makeText( YPMainActivity.super.getApplicationContext(),
                                                                    exception.getErrorMessage(), Toast.LENGTH_LONG).show();
                                                            exception = null;
                                                        } else {
                                                            Toast.makeText( YPMainActivity.super.getApplicationContext(),
                                                                    YPMainActivity.super.getResources().getString( R.string.error_tryagain), Toast.LENGTH_LONG).show();
                                                        }
                                                        myTabLoaded = false;
                                                    }
                                                }
                                            };
                                            try {
                                                // A fresh load always starts again at page 1.
                                                myPhotoPage = 1;
                                                PeopleAction peopleAction = new PeopleAction();
                                                myPhotoList = null;
                                                myPhotoList = peopleAction.getPhotos(currentUser
                                                                .getAuthToken(),currentUser
                                                                .getUserID(), myPhotoPage, myPhotoPerPage);
                                                myPhotoTotalPages = peopleAction.getPages();
                                                Utility.log(TAG, "============ myPhoto1 :" + myPhotoPage
                                                                + " & " + myPhotoTotalPages);
                                                PhotoAction pAction = new PhotoAction();
                                                if (myPhotoList != null) {
                                                    ArrayList<Photo> photos = new ArrayList<Photo>(myPhotoList.size());
                                                    for (int i = 0, n = myPhotoList.size(); i < n; ++i) {
                                                        photos.add(pAction.getInfo( currentUser.getAuthToken(), myPhotoList
                                                                                .get(i).getPhotoid()));
                                                    }
                                                    myPhotoList = photos;
                                                }
                                            } catch (YupooException e) {
                                                exception = e;
                                                myPhotoList = null;
                                                e.printStackTrace();
                                            } catch (NullPointerException npe) {
                                                myPhotoList = null;
                                                npe.printStackTrace();
                                            }
                                            handler.sendEmptyMessage(0);
                                            Looper.myLooper().quit();
                                            Looper.loop();
                                        }
                                    };
                                    thread.start();
                                }
                            }
                        } else {
                            // Without an indicator strip nothing is recoloured or loaded; only
                            // error_tabwidgets_null is shown.
                            Toast
                                    .makeText(
                                            YPMainActivity.super
                                                    .getApplicationContext(),
                                            YPMainActivity.super
                                                    .getResources()
                                                    .getString(
                                                            R.string.error_tabwidgets_null),
                                            Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * On each resume re-reads current_tab and the is_vibrate preference (true when unset), then
     * reloads tab 0 or tab 1 from the start whatever its loaded flag, setting the flag on success
     * so the tab listener does not load it again. Tab 2 has nothing to load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        this.currentTab = super.getIntent().getExtras().getInt("current_tab");
        // The same private preferences file the change-user menu item writes.
        SharedPreferences sharedPreferences = super.getSharedPreferences("yupoo", MODE_PRIVATE);
        this.isVibrate = sharedPreferences.getBoolean("is_vibrate", true);
        Utility.log(TAG, "==============currentTab:" +  this.currentTab);
        this.tabHost.setCurrentTab(this.currentTab);
        // Tab 0 always reloads the timeline here and shows it rather than the recent grid.
        if (currentTab == 0) {
            activityLoadingText.setVisibility(View.VISIBLE);
            recentGridView.setVisibility(View.GONE);
            activityListView.setVisibility(View.VISIBLE);
            activityLoadingText.setText(getResources().getString(
                            R.string.waiting_get_activitys));
            try {
                activityListView.removeFooterView(moreActivityLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (activityAdapter != null) {
                activityAdapter.notifyDataSetChanged();
                activityAdapter
                        .setEvents(new ArrayList<EventNewBase>());
            }
            // Same fresh timeline load as the activity button, from sequence 0.
            final Thread thread = new Thread() {
                public void run() {
                    Looper.prepare();
                    try {
                            activityEvents = null;
                            ActivityAction aAction = new ActivityAction();
                            activityEvents = aAction.getTimeline(currentUser
                                            .getAuthToken(), activityCount, 0, 0);
                            bigSeq = aAction.getBigSeq();
                            smallSeq = aAction.getSmallSeq();
                            Utility.log(TAG, "on start bigSeq:smallSeq:"+bigSeq+" ][ "+smallSeq);
                    } catch (YupooException e) {
                        exception = e;
                        e.printStackTrace();
                    }
                    // Bound to the main looper, so the view updates below run on the UI thread.
                    Handler handler = new Handler(YPMainActivity.this.handler.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                                activityLoadingText.setVisibility(View.GONE);
                                if (activityEvents != null) {
                                    activityAdapter = new ActivityAdapter(YPMainActivity.this,
                                                    activityEvents,
                                                    currentUser);
                                    activityAdapter.setIsBtnVibrate(isVibrate);
                                    activityListView.addFooterView(moreActivityLayout);
                                    activityListView.setAdapter(activityAdapter);
                                    activityTabLoaded = true;
                                } else {
                                    if (exception != null) {
                                        Toast.makeText( YPMainActivity.super.getApplicationContext(),
                                                        exception.getErrorMessage(), Toast.LENGTH_LONG).show();
                                        exception = null;
                                    } else {
                                        Toast.makeText(
                                                        YPMainActivity.super.getApplicationContext(),
                                                        YPMainActivity.super
                                                                .getResources()
                                                                .getString(
                                                                        R.string.error_tryagain),
                                                        Toast.LENGTH_LONG).show();
                                    }
                                    // A failed load leaves the flag false, so the next switch to
                                    // this tab retries.
                                    activityTabLoaded = false;
                                }
                        }
                    };
                    handler.sendEmptyMessage(0);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            };
            thread.start();
            } else if (1 == currentTab) {
                    // Tab 1 always reloads the user's photos here and shows them rather than
                    // contacts.
                    contactListView.setVisibility(View.GONE);
                    myPhotoListView.setVisibility(View.VISIBLE);
                    myLoadingText.setVisibility(View.VISIBLE);
                    myLoadingText.setText(getResources().getString(
                                            R.string.waiting_get_myphotos));
                    try {
                                myPhotoListView.removeFooterView(moreMyPhotoLayout);
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                    // The old adapter is emptied at once; a successful load replaces it with a new
                    // one.
                    if (myPhotoAdapter != null) {
                            myPhotoAdapter.notifyDataSetChanged();
                            myPhotoAdapter.setPhotos(new ArrayList<Photo>());
                    }
                    final Thread thread = new Thread() {
                            public void run() {
                                    Looper.prepare();
                                    Handler handler = new Handler(
                                                            YPMainActivity.this.handler.getLooper()) {
                                        @Override
                                        public void handleMessage(
                                                                Message msg) {
                                                myLoadingText.setVisibility(View.GONE);
                                                // Success builds a new adapter with the vibrate flag
                                                // and screen width, adds the more-bar only while
                                                // pages remain, and marks the tab loaded.
                                                if (myPhotoList != null) {
                                                        myPhotoAdapter = new UserPhotoListAdapter(
                                                                        YPMainActivity.this,
                                                                        myPhotoList,
                                                                        currentUser);
                                                        myPhotoAdapter.setVibrate(isVibrate);
                                                        myPhotoAdapter.setScreenWidth(screenWidth);
                                                        if (myPhotoPage < myPhotoTotalPages) {
                                                                myPhotoListView.addFooterView(moreMyPhotoLayout);
                                                        }
                                                        myPhotoListView.setAdapter(myPhotoAdapter);
                                                        Utility.log(TAG, "============ myPhoto3 :"
                                                                        + myPhotoPage + " & "
                                                                        + myPhotoTotalPages);
                                                        myTabLoaded = true;
                                                } else {
                                                        if (exception != null) {
                                                                Toast.makeText( YPMainActivity.super.getApplicationContext(),
                                                                        exception.getErrorMessage(), Toast.LENGTH_LONG).show();
                                                                exception = null;
                                                        } else {
                                                                Toast
                                                                        .makeText(
                                                                                YPMainActivity.super
                                                                                        .getApplicationContext(),
                                                                                YPMainActivity.super
                                                                                        .getResources()
                                                                                        .getString(
                                                                                                R.string.error_tryagain),
                                                                                Toast.LENGTH_LONG)
                                                                        .show();
                                                        }
                                                        myTabLoaded = false;
                                                }
                                        }
                                    };
                                    // A fresh load starts again at page 1 and fetches details for
                                    // each photo, as the other photo loads do.
                                    try {
                                            myPhotoPage = 1;
                                            PeopleAction peopleAction = new PeopleAction();
                                            myPhotoList = null;
                                            myPhotoList = peopleAction
                                                            .getPhotos(currentUser
                                                                            .getAuthToken(),
                                                                            currentUser
                                                                                            .getUserID(),
                                                                            myPhotoPage, myPhotoPerPage);
                                            myPhotoTotalPages = peopleAction
                                                            .getPages();
                                            Utility.log(TAG, "============ myPhoto1 :" + myPhotoPage
                                                            + " & " + myPhotoTotalPages);
                                            PhotoAction pAction = new PhotoAction();
                                            if (myPhotoList != null) {
                                                    ArrayList<Photo> photos = new ArrayList<Photo>(
                                                                    myPhotoList.size());
                                                    for (int i = 0, n = myPhotoList
                                                                    .size(); i < n; ++i) {
                                                            photos.add(pAction.getInfo(
                                                                            currentUser.getAuthToken(),
                                                                            myPhotoList
                                                                                            .get(i).getPhotoid()));
                                                    }
                                                    myPhotoList = photos;
                                            }
                                    } catch (YupooException e) {
                                            exception = e;
                                            myPhotoList = null;
                                            e.printStackTrace();
                                    } catch (NullPointerException npe) {
                                            myPhotoList = null;
                                            npe.printStackTrace();
                                    }
                                    handler.sendEmptyMessage(0);
                                    Looper.myLooper().quit();
                                    Looper.loop();
                            }
                    };
                    thread.start();
            } else if(2 == currentTab) {
                // The camera tab has no content to load, so reaching this branch is only logged as
                // an error.
                Log.e(TAG, "========> On start current tab is camera tab, should not be here ~ ");
            }
    }

    /**
     * The change-user item's title gets the current nickname appended in square brackets; for
     * example, a label L and nickname N give L[N].
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.layout.chip_menu, menu);
        MenuItem item = menu.findItem(R.id.changeuser);
        StringBuffer sb = new StringBuffer();
        sb
                .append(super.getResources().getString(
                        R.string.menu_change_user));
        sb.append("[");
        sb.append(this.currentUser.getNickName());
        sb.append("]");
        item.setTitle(sb.toString());
        return true;
    }

    /**
     * Handles the photo context menu built for myPhotoListView. menuInfo.position indexes the
     * adapter's photos, which stays in range because the footer row gets no menu. Detail opens the
     * photo and finishes this activity; modify opens the editor with from=edit and leaves this
     * activity in place.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case R.id.contextmenu_photo_detail: {
                Intent intent = new Intent();
                intent.setClass(this, YPPhotoDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("user_id", this.currentUser.getUserID());
                bundle.putString("user_name", this.currentUser.getUserName());
                bundle.putString("nick_name", this.currentUser.getNickName());
                bundle.putString("auth_token", this.currentUser.getAuthToken());
                // The photo id comes from the row that was long-pressed.
                bundle.putString("photo_id", myPhotoAdapter.getPhotos().get(menuInfo.position).getPhotoid());
                bundle.putBoolean("btn_vibrate", isVibrate);
                bundle.putString("from", "main");
                intent.putExtras(bundle);
                startActivity(intent);
                YPMainActivity.super.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            }
            case R.id.contextmenu_photo_modify: {
                Intent intent = new Intent();
                intent.setClass(this, YPEditPhotoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("user_id", this.currentUser.getUserID());
                bundle.putString("user_name", this.currentUser.getUserName());
                bundle.putString("nick_name", this.currentUser.getNickName());
                bundle.putString("auth_token", this.currentUser.getAuthToken());
                // Only reachable for the user's own photos, since the menu drops the modify item
                // for anyone else's.
                bundle.putString("photo_id", myPhotoAdapter.getPhotos().get(menuInfo.position).getPhotoid());
                bundle.putBoolean("btn_vibrate", isVibrate);
                bundle.putString("from", "edit");
                intent.putExtras(bundle);
                super.startActivity(intent);
                super.overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                break;
            }
        }
        // Returns true for every item, so no menu choice is passed on to the default handling.
        return true;
    }

    /**
     * Handles the options menu: change user, about, settings and exit. Every case returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.changeuser: {
                SharedPreferences sp = super.getSharedPreferences("yupoo",
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The four user keys are overwritten with the string undefine rather than removed,
                // and is_vibrate is kept, before the login screen opens and this activity
                // finishes.
                editor.putString("auth_token", "undefine");
                editor.putString("user_id", "undefine");
                editor.putString("user_name", "undefine");
                editor.putString("nick_name", "undefine");
                editor.putBoolean("is_vibrate", isVibrate);
                // commit writes the preferences synchronously, so they are saved before the login
                // screen starts.
                editor.commit();
                Intent intent = new Intent();
                intent.setClass(this, YPLoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_vibrate", isVibrate);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                finish();
                break;
            }
            case R.id.about:
                // A plain about box whose OK button only closes it.
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
                aboutBuilder
                        .setTitle(
                                super.getResources().getString(
                                        R.string.label_about))
                        .setMessage(
                                super.getResources().getString(
                                        R.string.label_about_msg))
                        .setPositiveButton(
                                super.getResources().getString(
                                        R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create();
                aboutBuilder.show();
                break;
            // Opens YPGlobalSettingDialog with the user's strings, the current tab and the vibrate
            // flag; this activity stays open.
            case R.id.setting: {
                Intent intent = new Intent();
                intent.setClass(this, YPGlobalSettingDialog.class);
                Bundle bundle = new Bundle();
                bundle.putString("user_id", this.currentUser.getUserID());
                bundle.putString("user_name", this.currentUser.getUserName());
                bundle.putString("nick_name", this.currentUser.getNickName());
                bundle.putString("auth_token", this.currentUser.getAuthToken());
                // Only 0, 1 and 2 are valid tab indexes; any other value is sent as 0, so a
                // currentTab of 5 would be passed as 0.
                if (currentTab >= 0 && currentTab < 3) {
                    bundle.putInt("current_tab", currentTab);
                } else {
                    bundle.putInt("current_tab", 0);
                }
                bundle.putBoolean("btn_vibrate", isVibrate);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                break;
            }
            // Asks before exiting; OK ends the whole process, Cancel closes the dialog.
            case R.id.exit:
                AlertDialog.Builder exitBuilder = new AlertDialog.Builder(
                        this);
                exitBuilder
                        .setTitle(
                                super.getResources().getString(
                                        R.string.label_exit_program))
                        .setMessage(
                                super.getResources().getString(
                                        R.string.label_exit_program_msg))
                        .setPositiveButton(
                                super.getResources().getString(
                                        R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // killProcess ends the whole app process at once,
                                        // including any worker thread still fetching.
                                        int nPid = android.os.Process.myPid();
                                        android.os.Process.killProcess(nPid);
                                    }
                                })
                        .setNegativeButton(
                                super.getResources().getString(
                                        R.string.btn_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create();
                exitBuilder.show();
                break;
        }
        return true;
    }

    /**
     * The first Back press (repeat count 0) shows the exit dialog and is consumed, so the activity
     * is not finished by Back. Other keys and repeated Back events return false and go on to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this);
            exitBuilder
                    .setTitle(
                            super.getResources().getString(
                                    R.string.label_exit_program))
                    .setMessage(
                            super.getResources().getString(
                                    R.string.label_exit_program_msg))
                    .setPositiveButton(
                            super.getResources().getString(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    int nPid = android.os.Process.myPid();
                                    android.os.Process.killProcess(nPid);
                                }
                            })
                    .setNegativeButton(
                            super.getResources().getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            }).create();
            exitBuilder.show();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Paired with MobclickAgent.onResume in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Clears the image cache of each adapter that has been built; adapters still null are skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityAdapter != null) {
            activityAdapter.imageLoader.clearCache();
        }
        if (recentPhotosAdapter != null) {
            recentPhotosAdapter.imageLoader.clearCache();
        }
        if (myPhotoAdapter != null) {
            myPhotoAdapter.imageLoader.clearCache();
        }
        if (contactListAdapter != null) {
            contactListAdapter.imageLoader.clearCache();
        }
    }

    /**
     * Handles only a successful capture from the request the camera button started (code 0); a
     * cancelled capture or any other code leaves this activity as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.log(TAG, "requestCode:"+requestCode);
        Utility.log(TAG, "resultCode:"+resultCode);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.setClass(YPMainActivity.this, YPUploadPhotoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("user_id", currentUser.getUserID());
            bundle.putString("user_name", currentUser.getUserName());
            bundle.putString("nick_name", currentUser.getNickName());
            bundle.putString("auth_token", currentUser.getAuthToken());
            bundle.putBoolean("btn_vibrate", isVibrate);
            // The upload screen gets the path of the picture just taken.
            bundle.putString("upload_file", takenPhoto);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            Utility.log(TAG, "after:"+takenPhoto);
            Uri picUri = Uri.parse("file://" + takenPhoto);
            Utility.log(TAG, picUri.getPath());
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, picUri));
            // Finished only after the upload screen is started and the scan is asked for.
            finish();
        }
    }
}
