/*
 * Shows one Yupoo user's profile, their photos in a paged grid and their public contacts in a
 * paged list, and lets the signed-in user add or drop that person as a contact. Session details
 * and the viewed user's id come from intent extras read in onStart, which also starts the profile
 * load and the first photo page; the two buttons switch between grid and list. Every network call
 * runs on a new thread that stores its result in a shared field (userSquarePhotos, userContacts,
 * contactUser, currentContact, or exception on failure) and then posts an empty message to a
 * handler on the UI looper, whose handleMessage reads those fields and updates the views. Handlers
 * that report an error clear exception after the toast.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatra.ypdroid.adapter.SquarePhotoListAdapter;
import com.ellatra.ypdroid.adapter.UserContactListAdapter;
import com.ellatra.ypdroid.utils.ImageLoader;
import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.yupooj.ContactAction;
import com.ellatra.yupooj.PeopleAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Contact;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class YPUserDetailActivity extends Activity {
	private User currentUser;
	private YupooException exception;
	/**
	 * Created with the activity on the UI thread, so handler.getLooper() is the main looper; every
	 * worker thread builds its handler1 on that looper, so handleMessage runs on the UI thread
	 * where views may be touched.
	 */
	private Handler handler = new Handler();
	private ImageLoader imageLoader;
	private TextView isContact;
	private TextView addContact;
	private Vibrator vibrator;
	private boolean isVibrate;
	private LayoutInflater inflater;
	/**
	 * Photo paging state: userPhotoPage is the last page fetched, starting at 1, and more pages
	 * exist while it is below userPhotoTotalPages, which is re-read from the server after each
	 * fetch.
	 */
	private int userPhotoPage = 1;

	/**
	 * Cells per grid page: each request asks for one fewer photo (40 - 1 = 39), so the trailing
	 * "default_id" placeholder that loads the next page makes 40 cells.
	 */
	private int userPhotoPerPage = 40;
	private int userPhotoTotalPages = 0;

	/**
	 * Contact paging follows the same scheme: contactPage is the last page loaded and the "more"
	 * footer is shown while it is below contactTotalPages. Each page asks for contactPerPage (15)
	 * contacts, with no placeholder entry.
	 */
	private int contactPage = 1;
	private int contactPerPage = 15;
	private int contactTotalPages = 0;

	private ListView userContactsView;
	private GridView userSquarePhotosView;
	private LinearLayout loadingContactView;
	private LinearLayout moreContactView;
	/**
	 * Result slots written by worker threads and read by their UI handlers; each worker sets its
	 * slot to null before the request, so null in the handler means the fetch failed or was not
	 * made.
	 */
	private ArrayList<Contact> userContacts;
	private ArrayList<Photo> userSquarePhotos;
	/**
	 * Non-null means the viewed user is already a contact of the signed-in user; the add/cancel
	 * label chooses its action from this.
	 */
	private Contact currentContact;
	private User contactUser;
	/**
	 * userId is the viewed user's id (the "contact_id" extra) and from marks where the screen was
	 * opened from; both are set in onStart.
	 */
	private String userId;
	private String from;
	private Button btnUserPhoto;
	private Button btnUserContact;
	private SquarePhotoListAdapter squarePhotoListAdapter;
	private UserContactListAdapter contactListAdapter;
	private TextView loadingTextView;
	/**
	 * Binds the grid, list and loading label and installs the click handlers; data loading starts
	 * in onStart, which runs after this. The grid is shown first and the contact list hidden. The
	 * "more" footer is inflated once here, while the loading footer is inflated in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.yp_user_detail_layout);
		this.inflater = LayoutInflater.from(super.getApplicationContext());
		userSquarePhotosView = (GridView) super.findViewById(R.id.detail_user_grid_photos_view);
		loadingTextView = (TextView) super.findViewById(R.id.detail_user_loading_view);
		vibrator = (Vibrator) super.getApplication().getSystemService(VIBRATOR_SERVICE);
		imageLoader = new ImageLoader(super.getApplicationContext(), R.drawable.default_image, this);
		userContactsView = (ListView) super.findViewById(R.id.detail_user_list_contact_view);
		moreContactView = (LinearLayout) inflater.inflate(R.layout.chip_bottom_more_friend_bar,null);
		moreContactView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Swaps the "more" footer for the loading footer while the next page is fetched.
				try {
					userContactsView.removeFooterView(moreContactView);
				} catch (Exception e) {
					e.printStackTrace();
				}
				userContactsView.addFooterView(loadingContactView);
				Thread thread = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						final Handler handler1 = new Handler(handler.getLooper()) {
							@Override
							public void handleMessage(Message msg) {
								try {
									// Drops the loading footer, appends the fetched page to the
									// adapter's list and shows "more" again only if pages remain.
									// Example: with contactTotalPages 3, page 2 loads and the
									// footer returns; after page 3, 3 < 3 is false and it does
									// not.
									userContactsView.removeFooterView(loadingContactView);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (userContacts != null) {
									ArrayList<Contact> contacts = contactListAdapter.getContacts();
									contacts.addAll(userContacts);
									contactListAdapter.notifyDataSetChanged();
									contactListAdapter.setContacts(contacts);
									if (contactPage < contactTotalPages) {
										userContactsView.addFooterView(moreContactView);
									}
								} else {
									// A null userContacts with no exception means no request was
									// made because contactPage had already reached
									// contactTotalPages; the generic retry message is shown then.
									if (exception != null) {
										Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
										exception = null;
									} else {
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
									}
									// The "more" footer is put back on failure too, so the page
									// that failed can be asked for again.
									if (contactPage < contactTotalPages) {
										userContactsView.addFooterView(moreContactView);
									}

								}

							}
						};
						try {
							userContacts = null;
							if (contactPage < contactTotalPages) {
								// The page number is advanced before the call and stepped back
								// when the request fails, so the next tap asks for the same page.
								contactPage++;
								ContactAction cAction = new ContactAction();
								userContacts = cAction.getPublicContact(currentUser.getAuthToken(), userId, contactPage, contactPerPage);
								// The page count is re-read from each response rather than kept
								// from the first page.
								contactTotalPages = cAction.getPages();
							}
						} catch (YupooException e) {
							contactPage--;
							exception = e;
							e.printStackTrace();
						}
						handler1.sendEmptyMessage(0);
						// Quit first, so the loop returns and the thread ends.
						Looper.myLooper().quit();
						Looper.loop();
					};

				};
				thread.start();
			}
		});

		userSquarePhotosView.setVisibility(View.VISIBLE);
		userSquarePhotosView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				Utility.btnVibrate(vibrator, isVibrate);
				Photo photo = (Photo) adapterView.getItemAtPosition(position);
				// The "default_id" cell is the placeholder appended after the last photo when more
				// pages exist; tapping it loads the next page instead of opening a photo.
				if (photo.getPhotoid().equals("default_id")) {
					// The cell's tag holds its ImageView, which shows the loading image, and the
					// cell is made unclickable so it cannot start a second fetch while this one
					// runs.
					final ImageView imageview = (ImageView) view.getTag();
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.default_image_more_loading));
					view.setClickable(false);
					Thread thread = new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							final Handler handler1 = new Handler(handler.getLooper()) {
								@Override
								public void handleMessage(Message msg) {
									// On success the placeholder (the last item) is removed, the
									// new photos appended and a new placeholder added if pages
									// remain. Example: 39 photos plus placeholder become 78
									// photos, plus a placeholder again while userPhotoPage is
									// below userPhotoTotalPages.
									if (userSquarePhotos != null) {
										ArrayList<Photo> photos = squarePhotoListAdapter.getPhotos();
										photos.remove(photos.size() -1);
										photos.addAll(userSquarePhotos);
										if (userPhotoPage < userPhotoTotalPages) {
											Photo p = new Photo();
											p.setPhotoid("default_id");
											photos.add(p);
										}
										squarePhotoListAdapter.notifyDataSetChanged();
										squarePhotoListAdapter.setPhotos(photos);
									} else {
										// The placeholder stays; redrawn, it shows "more" again for a
										// retry.
										squarePhotoListAdapter.notifyDataSetChanged();
										if (exception != null) {
											Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
											exception = null;
										} else {
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
										}
									}

								}
							};
							try {
								userSquarePhotos = null;
								if (userPhotoPage < userPhotoTotalPages) {
									userPhotoPage++;
									PeopleAction pAction = new PeopleAction();
									// Asking for the same size as the first page (39) keeps the
									// server's page offsets contiguous: page 2 of 39 starts right
									// after the first 39 photos.
									userSquarePhotos = pAction.getPhotos(currentUser.getAuthToken(), userId, userPhotoPage, userPhotoPerPage - 1);
									userPhotoTotalPages = pAction.getPages();
								}
							} catch (YupooException e) {
								// The failed page is asked for again on the next tap.
								userPhotoPage--;
								exception = e;
								e.printStackTrace();
							}
							handler1.sendEmptyMessage(0);
							Looper.myLooper().quit();
							Looper.loop();
						};

					};
					thread.start();
				} else {
					// Any other cell opens the photo detail screen with the same session extras,
					// the vibrate setting and the photo's id.
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), YPPhotoDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("photo_id", photo.getPhotoid());
					bundle.putBoolean("btn_vibrate", isVibrate);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		userContactsView.setVisibility(View.GONE);
		userContactsView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				Utility.btnVibrate(vibrator, isVibrate);
				// Opens this same activity for the tapped contact: the signed-in user's extras
				// pass through and the contact's id becomes contact_id, so the new screen shows
				// that contact's profile, photos and contacts. No "from" extra is set, so back
				// there takes the default path.
				Contact contact = (Contact) adapterView.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), YPUserDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putString("contact_id", contact.getUserID());
				bundle.putBoolean("btn_vibrate", isVibrate);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		btnUserPhoto = (Button) super.findViewById(R.id.btn_detail_user_photos);
		btnUserPhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Switching back to the grid always reloads page 1 of the photos.
				userSquarePhotosView.setVisibility(View.VISIBLE);
				userContactsView.setVisibility(View.GONE);
				getUserSquarePhotos(userId);
			}
		});
		btnUserContact = (Button) super.findViewById(R.id.btn_detail_user_contact);
		btnUserContact.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				loadingTextView.setText(getResources().getString(R.string.waiting_get_contacts));
				loadingTextView.setVisibility(View.VISIBLE);
				loadingTextView.bringToFront();
				// The button stays unclickable until the handler below runs, so only one
				// first-page contact load is in flight at a time.
				btnUserContact.setClickable(false);
				userSquarePhotosView.setVisibility(View.GONE);
				userContactsView.setVisibility(View.VISIBLE);
				// The grid and list keep separate adapters. An existing contact adapter is emptied
				// here with its "more" footer removed, and paging restarts at page 1 on the worker
				// thread.
				if (contactListAdapter != null) {
					userContactsView.removeFooterView(moreContactView);
					contactListAdapter = new UserContactListAdapter(YPUserDetailActivity.this, new ArrayList<Contact>());
					userContactsView.setAdapter(contactListAdapter);
				}
				Thread thread = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						final Handler handler1 = new Handler(handler.getLooper()) {
							@Override
							public void handleMessage(Message msg) {
								// A new adapter replaces any earlier one with page 1's contacts,
								// and the "more" footer is added before setAdapter when pages
								// remain.
								btnUserContact.setClickable(true);
								loadingTextView.setVisibility(View.GONE);
								if (userContacts != null) {
									contactListAdapter = new UserContactListAdapter(YPUserDetailActivity.this, userContacts);
									if (contactPage < contactTotalPages) {
										userContactsView.addFooterView(moreContactView);
									}
									userContactsView.setAdapter(contactListAdapter);
								} else {
									if (exception != null) {
										Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
										exception = null;
									} else {
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
									}
									if (contactPage < contactTotalPages) {
										userContactsView.addFooterView(moreContactView);
									}
								}

							}
						};
						// Every tap restarts contact paging at page 1, dropping any position
						// reached with the "more" footer.
						contactPage = 1;
						try {
							userContacts = null;
							ContactAction cAction = new ContactAction();
							userContacts = cAction.getPublicContact(currentUser.getAuthToken(), userId, contactPage, contactPerPage);
							contactTotalPages = cAction.getPages();
						} catch (YupooException e) {
							exception = e;
							e.printStackTrace();
						}
						handler1.sendEmptyMessage(0);
						Looper.myLooper().quit();
						Looper.loop();
					};

				};
				thread.start();
			}
		});
		
	}
	/**
	 * Reads the session and the viewed user's id from the extras, wires the add/cancel contact
	 * label, then starts the profile load and the first photo page. Because onStart runs each time
	 * the activity becomes visible again, both loads repeat then and the loading footer is
	 * inflated anew.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Bundle bundle = super.getIntent().getExtras();
		this.currentUser = new User();
		// Extras read here: nick_name, user_id, user_name and auth_token for the signed-in user,
		// btn_vibrate, contact_id for the viewed user and from, which is null when absent.
		currentUser.setNickName(bundle.getString("nick_name"));
		currentUser.setUserID(bundle.getString("user_id"));
		currentUser.setUserName(bundle.getString("user_name"));
		currentUser.setAuthToken(bundle.getString("auth_token"));
		isVibrate = bundle.getBoolean("btn_vibrate");
		this.userId = bundle.getString("contact_id");
		try {
			this.from = bundle.getString("from");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.loadingContactView = (LinearLayout) inflater.inflate(R.layout.chip_bottom_loading_bar, null);
		final ImageView icon = (ImageView) super.findViewById(R.id.detail_user_icon);
		final TextView nickName = (TextView) super.findViewById(R.id.detail_user_name);
		this.isContact = (TextView) super.findViewById(R.id.detail_user_iscontact);
		this.addContact = (TextView) super.findViewById(R.id.detail_user_addcontact);
		// The label works as a toggle: with currentContact set it removes the contact, otherwise
		// it adds one, and it reads "loading" until the handler shows the outcome.
		addContact.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				addContact.setText(getResources().getString(R.string.label_loading));
				if (currentContact != null) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							final Handler handler1 = new Handler(handler.getLooper()) {
								@Override
								public void handleMessage(Message msg) {
									// Removal counts as done when no exception was stored;
									// currentContact is then cleared so the next tap adds. On
									// failure the contact labels are restored and a retry message
									// shown.
									if (exception == null) {
										currentContact = null;
										isContact.setText(getResources().getString(R.string.label_is_not_contact));
										addContact.setText(getResources().getString(R.string.label_add_contact));
										addContact.setTextColor(getResources().getColor(R.drawable.green));
									} else {
										isContact.setText(getResources().getString(R.string.label_is_contact));
										addContact.setText(getResources().getString(R.string.label_cancel_contact));
										addContact.setTextColor(getResources().getColor(R.drawable.lightgray));
										Toast.makeText(YPUserDetailActivity.this, getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
										exception = null;
									}
								}
							};
							try {
								ContactAction cAction = new ContactAction();
								cAction.remove(currentUser.getAuthToken(), userId);
							} catch (YupooException e) {
								exception = e;
								e.printStackTrace();
							}
							handler1.sendEmptyMessage(0);
							Looper.myLooper().quit();
							Looper.loop();
						};

					};
					thread.start();
				} else {
					Thread thread = new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							final Handler handler1 = new Handler(handler.getLooper()) {
								@Override
								public void handleMessage(Message msg) {
									// currentContact is set only when add returned without
									// throwing. On failure the add label returns and an error is
									// shown.
									if (currentContact != null) {
										isContact.setText(getResources().getString(R.string.label_is_contact));
										addContact.setText(getResources().getString(R.string.label_cancel_contact));
										addContact.setTextColor(getResources().getColor(R.drawable.lightgray));
									} else {
										addContact.setText(getResources().getString(R.string.label_add_contact));
										Toast.makeText(YPUserDetailActivity.this, getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
										exception = null;
									}

								}
							};
							try {
								ContactAction cAction = new ContactAction();
								// The Contact returned by add becomes currentContact and decides
								// what the next tap does; if add throws, it stays null.
								currentContact = cAction.add(currentUser.getAuthToken(), userId, 0, 0);
							} catch (YupooException e) {
								exception = e;
								e.printStackTrace();
							}
							handler1.sendEmptyMessage(0);
							Looper.myLooper().quit();
							Looper.loop();
						};

					};
					thread.start();

				}

			}
		});
		// The profile and contact status load only when a contact_id was passed.
		if (this.userId != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					final Handler handler1 = new Handler(handler.getLooper()) {
						@Override
						public void handleMessage(Message msg) {
							// Three label states: already a contact, the signed-in user's own
							// profile (the add/cancel label is hidden), or not a contact.
							if (contactUser != null) {
								imageLoader.displayImage(contactUser.getIcon(), icon);
								nickName.setText(contactUser.getNickName());
								if (currentContact != null) {
									isContact.setText(getResources().getString(R.string.label_is_contact));
									addContact.setText(getResources().getString(R.string.label_cancel_contact));
								} else if (userId.equals(currentUser.getUserID())) {
									isContact.setText(getResources().getString(R.string.label_yourself));
									addContact.setVisibility(View.GONE);
									addContact.setTextColor(getResources().getColor(R.drawable.lightgray));
								} else {
									isContact.setText(getResources().getString(R.string.label_is_not_contact));
									addContact.setText(getResources().getString(R.string.label_add_contact));
									addContact.setTextColor(getResources().getColor(R.drawable.green));
								}
							} else {
								if (exception != null) {
									Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
									exception = null;
								} else {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
								}

							}
						}
					};
					try {
						PeopleAction uAction = new PeopleAction();
						// Cleared before the call so a failed lookup leaves it null; the handler
						// then shows the error instead of a profile.
						contactUser = null;
						contactUser = uAction.findPeopleById(currentUser.getAuthToken(), userId);
						currentContact = null;
						// Contact status is fetched only for other users; for one's own id
						// currentContact stays null and the handler shows the "yourself" label. If
						// only this call fails, contactUser is already set and the profile still
						// shows.
						if (!userId.equals(currentUser.getUserID())) {
							ContactAction cAction = new ContactAction();
							currentContact = cAction.getContact(currentUser.getAuthToken(), userId);
						}
					} catch (YupooException e) {
						exception = e;
						e.printStackTrace();
					}
					handler1.sendEmptyMessage(0);
					Looper.myLooper().quit();
					Looper.loop();
				};

			};
			thread.start();
		}
		getUserSquarePhotos(this.userId);


	}

	/**
	 * Loads page 1 of a user's photos into the grid. The loading label covers the grid and the
	 * photos button is disabled until the handler runs; an existing adapter is first swapped for
	 * an empty one so earlier photos vanish meanwhile. On success a new adapter is built over the
	 * fetched list and, if more pages exist, a "default_id" placeholder is appended to that list
	 * as the last cell.
	 */
	private void getUserSquarePhotos(String userid) {
		loadingTextView.setText(getResources().getString(R.string.waiting_get_photos));
		loadingTextView.setVisibility(View.VISIBLE);
		btnUserPhoto.setClickable(false);
		loadingTextView.bringToFront();
		if (squarePhotoListAdapter != null) {
			squarePhotoListAdapter = new SquarePhotoListAdapter(YPUserDetailActivity.this, new ArrayList<Photo>(), currentUser);
			userSquarePhotosView.setAdapter(squarePhotoListAdapter);
		}
		if (userid != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					final Handler handler1 = new Handler(handler.getLooper()) {
						@Override
						public void handleMessage(Message msg) {
							loadingTextView.setVisibility(View.GONE);
							btnUserPhoto.setClickable(true);
							if (userSquarePhotos != null) {
								squarePhotoListAdapter = new SquarePhotoListAdapter(YPUserDetailActivity.this, userSquarePhotos, currentUser);
								if (userPhotoPage < userPhotoTotalPages) {
									Photo p = new Photo();
									p.setPhotoid("default_id");
									userSquarePhotos.add(p);
								}
								// Four columns, so a full 40-cell page fills ten rows.
								userSquarePhotosView.setNumColumns(4);
								userSquarePhotosView.setAdapter(squarePhotoListAdapter);
							} else {
								if (exception != null) {
									Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
									exception = null;
								} else {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
								}
							}

						}
					};
					// Paging restarts at page 1 on every call.
					userPhotoPage = 1;
					// the first page is fetched one photo short; the per-page size is restored afterwards
					userPhotoPerPage = userPhotoPerPage - 1;
					try {
						userSquarePhotos = null;
						PeopleAction pAction = new PeopleAction();
						userSquarePhotos = pAction.getPhotos(currentUser.getAuthToken(), userid, userPhotoPage, userPhotoPerPage);
						userPhotoTotalPages = pAction.getPages();
					} catch (YupooException e) {
						exception = e;
						e.printStackTrace();
					}
					// Restored on the failure path as well, so the field is back to 40 between
					// calls and the next first-page request again asks for 39.
					userPhotoPerPage = userPhotoPerPage + 1;
					handler1.sendEmptyMessage(0);
					Looper.myLooper().quit();
					Looper.loop();
				};

			};
			thread.start();
		}

	}

	/**
	 * Clears the image caches of both adapters and of the activity's own loader while the screen
	 * is not visible, and hides the loading label; MobclickAgent gets the pause that pairs with
	 * its call in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if(this.contactListAdapter!=null)this.contactListAdapter.imageLoader.clearCache();
		if(this.squarePhotoListAdapter!=null)this.squarePhotoListAdapter.imageLoader.clearCache();
		if (imageLoader!=null)this.imageLoader.clearCache();
		loadingTextView.setVisibility(View.GONE);
		
		
	}

	/**
	 * Inflates the user-detail options menu; returning true makes the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.layout.chip_menu_user_detail, menu);
		return true;
	}

	/**
	 * The one handled item returns to the main screen on tab 0 with the session extras and
	 * finishes this activity; every item, handled or not, is reported as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		switch (item_id) {
		case R.id.menu_back_main:
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), YPMainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("user_id", currentUser.getUserID());
			bundle.putString("user_name", currentUser.getUserName());
			bundle.putString("nick_name", currentUser.getNickName());
			bundle.putString("auth_token", currentUser.getAuthToken());
			bundle.putInt("current_tab", 0);
			bundle.putBoolean("is_vibrate", isVibrate);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			break;

		}

		return true;

	}
	/**
	 * Back returns to the main screen on tab 0 only when from is "main" (calling equals on the
	 * literal also covers a null from); otherwise the default back handling runs. Back is always
	 * reported handled, while other keys return false without reaching the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if("main".equals(this.from)){
				Intent intent = new Intent(); 
				intent.setClass(YPUserDetailActivity.this, YPMainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putInt("current_tab", 0);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 
				finish();
			}else{
				super.onKeyDown(keyCode, event);
			}
			handled = true;				
		}
		return handled;
	}
	/**
	 * Reports the resume to MobclickAgent, matching its pause call in onPause.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
