/*
 * Binds a list of feed events to rows of a list widget: each row shows the acting user's icon,
 * nickname and time, then fills action text, target images and content according to the event's
 * type string. getView reuses rows through a holder kept in the view's tag, hides the optional
 * slots on reuse, and then sets each slot's visibility for the event's type. Event data is read
 * straight from the events list held by reference, which setEvents swaps and getCount and getItem
 * read. Taps on the actor icon, contact icons and photo thumbnails build a Bundle with the
 * signed-in user's id, names, auth token and the vibrate flag, start a user or photo detail
 * activity, and then finish the hosting activity.
 */
package com.ellatra.ypdroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellatra.ypdroid.R;
import com.ellatra.ypdroid.YPPhotoDetailActivity;
import com.ellatra.ypdroid.YPUserDetailActivity;
import com.ellatra.ypdroid.utils.ImageLoader;
import com.ellatra.ypdroid.utils.YupooHtml;
import com.ellatra.yupooj.model.AddContactEvent;
import com.ellatra.yupooj.model.AlbumCommentEvent;
import com.ellatra.yupooj.model.AlbumFavoriteEvent;
import com.ellatra.yupooj.model.Contact;
import com.ellatra.yupooj.model.EventNewBase;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.PhotoCommentEvent;
import com.ellatra.yupooj.model.PhotoFavoriteEvent;
import com.ellatra.yupooj.model.PhotoNoteEvent;
import com.ellatra.yupooj.model.PhotoUploadEvent;
import com.ellatra.yupooj.model.UpdateStatusEvent;
import com.ellatra.yupooj.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each row is built from the chip_event_item layout; the adapter keeps no per-row state of its
 * own, so everything a row shows is rewritten from the event at its position every time getView
 * runs.
 */
public class ActivityAdapter extends BaseAdapter {
	
	/**
	 * Application context taken from the activity in the constructor; used for the inflater, the
	 * image loader, string resources and as the package context of every Intent this adapter
	 * builds.
	 */
	private Context context;
	/**
	 * Hosting screen, kept apart from context because starting, transition and finish calls go to
	 * it, so a tap replaces this screen instead of stacking on top of it.
	 */
	private Activity activity;
	/**
	 * Built once from the application context; getView inflates with it only when the widget
	 * passes no row to reuse.
	 */
	private LayoutInflater inflater;
	/**
	 * Copied into every Intent built here under btn_vibrate. Listeners read the field when tapped,
	 * not when the row is bound, so a later setIsBtnVibrate call also affects rows already on
	 * screen.
	 */
	private boolean isVibrate;
	
	/**
	 * Public so callers can reach the same loader; every icon, cover and thumbnail in the rows is
	 * requested through displayImage on this instance.
	 */
	public ImageLoader imageLoader;
	/**
	 * Held by reference, not copied; getCount, getItem and getView all read it directly, so it
	 * must be non-null, and for the eight handled types each element's class must match its
	 * getEventType, because getView casts on that string alone.
	 */
	private ArrayList<EventNewBase> events;
	/**
	 * Signed-in user whose id, user name, nick name and auth token are copied into each Intent;
	 * read at tap time like isVibrate, so it must be non-null before any row is tapped.
	 */
	private User currentUser;
	
	/**
	 * Shared by every instance; formats event times as year-month-day hour:minute:second in the
	 * default time zone.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Replaces the user for later taps, including taps on rows already bound, since the listeners
	 * read this field when clicked.
	 */
	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}
	
	/**
	 * Swaps the backing list without notifying the widget; the caller has to trigger a data-set
	 * change for rows to redraw from the new list.
	 */
	public void setEvents(ArrayList<EventNewBase> events) {
		this.events = events;
	}
	
	/**
	 * Returns the live list, so adding to it changes what getCount reports once the widget is
	 * refreshed.
	 */
	public ArrayList<EventNewBase> getEvents() {
		return events;
	}
	
	/**
	 * Sets the flag that every launched Intent carries as btn_vibrate.
	 */
	public void setIsBtnVibrate(boolean isBtnVibrate) {
		this.isVibrate = isBtnVibrate;
	}
	
	/**
	 * Stores the list and user as given and builds the inflater and image loader from the
	 * activity's application context, so the activity must already be attached to a context.
	 */
	public ActivityAdapter(Activity activity, ArrayList<EventNewBase> events, User currentUser) {
		this.activity = activity;
		context = activity.getApplicationContext();
		inflater = LayoutInflater.from(context);
		// The loader is given the application context, the default_image drawable id and the
		// activity; how each is used is up to ImageLoader.
		imageLoader = new ImageLoader(context, R.drawable.default_image, activity);
		
		this.events = events;
		this.currentUser = currentUser;
	}

	@Override
	public int getCount() {
		// Row count is the full list size; the three-slot caps in getView limit images inside a
		// row, not the number of rows.
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the event at position as a plain Object; callers must cast it, and an
		// out-of-range position throws from ArrayList.get.
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when events are inserted or removed ahead
		// of a row.
		return position;
	}

	/**
	 * Binds one row in three steps: obtain or recycle the view and its holder, fill the fields
	 * shared by every event (actor icon, nickname, time), then branch on getEventType to set text,
	 * slot visibility, images and click listeners for that kind of event.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ActivityHolder activityHolder;
		// A null convertView means there is no row to reuse, so a fresh row is inflated and all
		// fifteen child views are looked up once.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.chip_event_item, null);
			activityHolder = new ActivityHolder();
			activityHolder.eventUserImage = (ImageView)convertView.findViewById(R.id.event_item_user_icon);
			activityHolder.eventUsername = (TextView)convertView.findViewById(R.id.event_item_username);
			activityHolder.eventAction1 = (TextView)convertView.findViewById(R.id.event_item_action1);
			activityHolder.eventTargetName = (TextView)convertView.findViewById(R.id.event_item_target_name);
			activityHolder.eventAction2 = (TextView)convertView.findViewById(R.id.event_item_action2);
			activityHolder.eventTargetPhoto1 = (ImageView)convertView.findViewById(R.id.event_item_photo1);
			activityHolder.eventTargetPhoto2 = (ImageView)convertView.findViewById(R.id.event_item_photo2);
			activityHolder.eventTargetPhoto3 = (ImageView)convertView.findViewById(R.id.event_item_photo3);
			activityHolder.eventTargetUserImage = (ImageView)convertView.findViewById(R.id.event_target_icon);
			activityHolder.eventTargetUserImage1 = (ImageView)convertView.findViewById(R.id.event_target_icon1);
			activityHolder.eventTargetUserImage2 = (ImageView)convertView.findViewById(R.id.event_target_icon2);
			activityHolder.eventContent = (TextView)convertView.findViewById(R.id.event_item_content);
			activityHolder.eventDate = (TextView)convertView.findViewById(R.id.event_item_time);
			activityHolder.eventUploadDate = (TextView)convertView.findViewById(R.id.event_item_upload_time);
			activityHolder.eventAddContactDate = (TextView)convertView.findViewById(R.id.event_item_addcontact_time);
			// Storing the holder in the tag lets the recycle path below skip every findViewById
			// call.
			convertView.setTag(activityHolder);
		} else {
			// A recycled row still shows the slots of whatever event it held before; hiding the
			// three photo slots, the three contact icons and the add-contact time here keeps them
			// from carrying over, and each branch below turns on only what it uses.
			activityHolder = (ActivityHolder)convertView.getTag();
			activityHolder.eventTargetPhoto1.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventAddContactDate.setVisibility(View.GONE);
		}
		
		// Shared fields are set before dispatch; getUser must return non-null for every event,
		// since its icon and nickname are read for all types.
		final EventNewBase event = events.get(position);
		imageLoader.displayImage(event.getUser().getIcon(), activityHolder.eventUserImage);
		activityHolder.eventUsername.setText(event.getUser().getNickName());
		activityHolder.eventDate.setVisibility(View.VISIBLE);
		// getEventTime is taken as seconds and multiplied by 1000L to get the milliseconds Date
		// expects; for example 90 becomes 90000 ms, shown as 1970-01-01 00:01:30 when the default
		// zone is UTC. The long literal keeps the product in long arithmetic.
		activityHolder.eventDate.setText(sdf.format(new Date(event.getEventTime() * 1000L)));
		
		// The upload date view starts hidden; only photo_upload and photo_favorite turn it back
		// on, and add_contact uses its own date view.
		activityHolder.eventUploadDate.setVisibility(View.GONE);
		
		// Event kinds are matched by exact, case-sensitive string; an event whose type matches
		// none of the eight branches gets only the shared fields set above.
		if("add_contact".equals(event.getEventType())) {
			activityHolder.eventAction1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetName.setVisibility(View.VISIBLE);
			activityHolder.eventAction2.setVisibility(View.VISIBLE);
			activityHolder.eventTargetPhoto1.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventContent.setVisibility(View.GONE);
			
			// This cast rests only on the type string; an add_contact event whose class is not
			// AddContactEvent throws ClassCastException here.
			final AddContactEvent ae = (AddContactEvent)event;
			ArrayList<Contact> contacts = ae.getContacts();
			
			activityHolder.eventAction1.setText(context.getResources().getString(R.string.activity_add_contact1));
			// The middle text is the full contact count while at most three icons follow; five
			// contacts show "5" with three icons.
			activityHolder.eventTargetName.setText(contacts.size() + "");
			activityHolder.eventAction2.setText(context.getResources().getString(R.string.activity_add_contact2));
			
			// The loop runs to the smaller of the list size and three; with an empty list no
			// contact icon is shown, and the m checks map indexes 0, 1 and 2 to the three icon
			// views.
			for(int m=0;m<contacts.size() && m<3;m++) {
				// contact is final and fresh on each pass, so each icon's listener opens the
				// detail page of the contact that icon shows.
				final Contact contact = contacts.get(m);
				if(m==0) {
					activityHolder.eventTargetUserImage.setVisibility(View.VISIBLE);
					imageLoader.displayImage(contact.getIcon(), activityHolder.eventTargetUserImage);
					activityHolder.eventTargetUserImage.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPUserDetailActivity.class);
							// The first four extras describe the viewer, not the tapped person;
							// contact_id names the person to show and from records the launch
							// origin as main.
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							bundle.putString("contact_id", contact.getUserID());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							// The current screen is finished after the new one starts, so Back
							// does not return to this list. The fade transition is requested on
							// this activity right after the launch.
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				} else if(m==1) {
					// Same steps as slot 0 for the second icon view; setOnClickListener replaces
					// any listener left from an earlier bind instead of adding another.
					activityHolder.eventTargetUserImage1.setVisibility(View.VISIBLE);
					imageLoader.displayImage(contact.getIcon(), activityHolder.eventTargetUserImage1);
					activityHolder.eventTargetUserImage1.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPUserDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							bundle.putString("contact_id", contact.getUserID());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				} else if(m==2) {
					// Third and last icon slot; contacts past index 2 are counted in the text but
					// get no view.
					activityHolder.eventTargetUserImage2.setVisibility(View.VISIBLE);
					imageLoader.displayImage(contact.getIcon(), activityHolder.eventTargetUserImage2);
					activityHolder.eventTargetUserImage2.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPUserDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							bundle.putString("contact_id", contact.getUserID());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				}
			}
			// add_contact shows its time in a separate view, so both other date views are hidden;
			// eventDate was made visible before dispatch and has to be turned off again here.
			activityHolder.eventUploadDate.setVisibility(View.GONE);
			activityHolder.eventDate.setVisibility(View.GONE);
			// The time is formatted from ae, the same object as event, into the add-contact date
			// view with the same seconds-to-milliseconds step.
			activityHolder.eventAddContactDate.setText(sdf.format(new Date(ae.getEventTime() * 1000L)));
			activityHolder.eventAddContactDate.setVisibility(View.VISIBLE);
			activityHolder.eventUserImage.requestFocus();
			// Tapping the actor's icon opens the actor's detail page; contact_id comes from the
			// event's user, while the viewer fields still come from currentUser.
			activityHolder.eventUserImage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPUserDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("contact_id", ae.getUser().getUserID());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
		} else if("album_favorite".equals(event.getEventType())) {
			// album_favorite uses one image, the album cover in the first photo slot, with no
			// content text; the shared date view stays visible.
			activityHolder.eventAction1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetName.setVisibility(View.VISIBLE);
			activityHolder.eventAction2.setVisibility(View.VISIBLE);
			activityHolder.eventTargetPhoto1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventContent.setVisibility(View.GONE);
			
			final AlbumFavoriteEvent afe = (AlbumFavoriteEvent)event;
			
			activityHolder.eventAction1.setText(context.getResources().getString(R.string.activity_favorite_album1));
			// The target name is the album owner's nickname from getOwnerNick, not the actor's
			// name.
			activityHolder.eventTargetName.setText(afe.getAlbum().getOwnerNick());
			activityHolder.eventAction2.setText(context.getResources().getString(R.string.activity_favorite_album2));
			// The first photo slot, made visible above, receives the album cover URL rather than a
			// photo URL.
			imageLoader.displayImage(afe.getAlbum().getCoverUrl(), activityHolder.eventTargetPhoto1);
			activityHolder.eventTargetPhoto1.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
				}
			});
			activityHolder.eventUserImage.requestFocus();
			activityHolder.eventUserImage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPUserDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("contact_id", afe.getUser().getUserID());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
		} else if("photo_upload".equals(event.getEventType())) {
			// photo_upload starts with every image slot hidden; the loop below shows one slot per
			// uploaded photo, up to three.
			activityHolder.eventAction1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetName.setVisibility(View.VISIBLE);
			activityHolder.eventAction2.setVisibility(View.VISIBLE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto1.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventContent.setVisibility(View.GONE);
			
			final PhotoUploadEvent pue = (PhotoUploadEvent)event;
			
			activityHolder.eventAction1.setText(context.getResources().getString(R.string.activity_upload_photo1));
			// The number shown comes from getCount on the event, not from the size of getPhotos,
			// so it is not tied to how many thumbnails the loop displays.
			activityHolder.eventTargetName.setText(pue.getCount() + "");
			activityHolder.eventAction2.setText(context.getResources().getString(R.string.activity_upload_photo2));
			
			ArrayList<Photo> uploadedPhotos = pue.getPhotos();
			// As with contacts, i runs to the smaller of the list size and three; two uploaded
			// photos fill slots 1 and 2 and leave slot 3 hidden.
			for(int i=0;i<uploadedPhotos.size() && i<3;i++) {
				Photo photo = uploadedPhotos.get(i);
				if(i == 0) {
					activityHolder.eventTargetPhoto1.setVisibility(View.VISIBLE);
					imageLoader.displayImage(photo.getSquareUrl(), activityHolder.eventTargetPhoto1);
					activityHolder.eventTargetPhoto1.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPPhotoDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							// The photo id is looked up through pue.getPhotos() with a fixed index
							// at tap time, so it reads whatever that list holds when clicked.
							bundle.putString("photo_id", pue.getPhotos().get(0).getPhotoid());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				} else if(i == 1) {
					activityHolder.eventTargetPhoto2.setVisibility(View.VISIBLE);
					imageLoader.displayImage(photo.getSquareUrl(), activityHolder.eventTargetPhoto2);
					activityHolder.eventTargetPhoto2.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPPhotoDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							bundle.putString("photo_id", pue.getPhotos().get(1).getPhotoid());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				} else if(i == 2) {
					activityHolder.eventTargetPhoto3.setVisibility(View.VISIBLE);
					imageLoader.displayImage(photo.getSquareUrl(), activityHolder.eventTargetPhoto3);
					activityHolder.eventTargetPhoto3.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPPhotoDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							bundle.putString("photo_id", pue.getPhotos().get(2).getPhotoid());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				}
			}
			// Upload events show their time in the upload date view, so eventDate, made visible
			// before dispatch, is hidden again.
			activityHolder.eventUploadDate.setVisibility(View.VISIBLE);
			activityHolder.eventUploadDate.setText(sdf.format(new Date(pue.getEventTime() * 1000L)));
			activityHolder.eventDate.setVisibility(View.GONE);
			activityHolder.eventUserImage.requestFocus();
			activityHolder.eventUserImage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPUserDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("contact_id", pue.getUser().getUserID());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
		} else if("photo_comment".equals(event.getEventType())) {
			// photo_comment shows one thumbnail, the commented photo, plus the comment text as
			// content.
			activityHolder.eventAction1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetName.setVisibility(View.VISIBLE);
			activityHolder.eventAction2.setVisibility(View.VISIBLE);
			activityHolder.eventTargetPhoto1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventContent.setVisibility(View.VISIBLE);
			
			final PhotoCommentEvent pce = (PhotoCommentEvent)event;
			
			activityHolder.eventAction1.setText(context.getResources().getString(R.string.activity_comment_photo1));
			// The target name is the photo owner's nickname, reached through
			// getPhoto().getOwner(), so both must be non-null.
			activityHolder.eventTargetName.setText(pce.getPhoto().getOwner().getNickName());
			activityHolder.eventAction2.setText(context.getResources().getString(R.string.activity_comment_photo2));
			imageLoader.displayImage(pce.getPhoto().getSquareUrl(), activityHolder.eventTargetPhoto1);
			activityHolder.eventTargetPhoto1.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPPhotoDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("photo_id", pce.getPhoto().getPhotoid());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
			// The comment goes through YupooHtml.fromHtml before display, so it is shown as
			// converted markup rather than raw text.
			activityHolder.eventContent.setText(YupooHtml.fromHtml(pce.getComment()));
			activityHolder.eventUserImage.requestFocus();
			// This listener opens the commenter's page; the thumbnail listener above opens the
			// photo through YPPhotoDetailActivity with photo_id instead of contact_id.
			activityHolder.eventUserImage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPUserDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("contact_id", pce.getUser().getUserID());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
		} else if("update_status".equals(event.getEventType())) {
			// update_status uses only the first action text and the content line; the name, second
			// action and all image slots are hidden.
			activityHolder.eventAction1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetName.setVisibility(View.GONE);
			activityHolder.eventAction2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto1.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventContent.setVisibility(View.VISIBLE);
			
			final UpdateStatusEvent use = (UpdateStatusEvent)event;
			
			activityHolder.eventAction1.setText(context.getResources().getString(R.string.activity_upload_status));
			// The status text is set as given, without the YupooHtml conversion used for comments
			// and notes.
			activityHolder.eventContent.setText(use.getStatus());
			activityHolder.eventUserImage.requestFocus();
			activityHolder.eventUserImage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPUserDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("contact_id", use.getUser().getUserID());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
		} else if("photo_favorite".equals(event.getEventType())) {
			// photo_favorite mirrors photo_upload's layout, but the number shown is the size of
			// the photo list itself.
			activityHolder.eventAction1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetName.setVisibility(View.VISIBLE);
			activityHolder.eventAction2.setVisibility(View.VISIBLE);
			activityHolder.eventTargetPhoto1.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventContent.setVisibility(View.GONE);
			
			final PhotoFavoriteEvent pfe = (PhotoFavoriteEvent)event;
			ArrayList<Photo> favoritePhotos = pfe.getPhotos();
			
			activityHolder.eventAction1.setText(context.getResources().getString(R.string.activity_favorite_photo1));
			activityHolder.eventTargetName.setText(favoritePhotos.size() + "");
			activityHolder.eventAction2.setText(context.getResources().getString(R.string.activity_favorite_photo2));
			
			for(int i = 0;i<favoritePhotos.size() && i<3;i++) {
				// Each pass captures its own Photo, so every thumbnail's listener takes its id
				// from that object instead of indexing into the list at tap time.
				final Photo photo = favoritePhotos.get(i);
				if(i==0) {
					activityHolder.eventTargetPhoto1.setVisibility(View.VISIBLE);
					imageLoader.displayImage(favoritePhotos.get(i).getSquareUrl(), activityHolder.eventTargetPhoto1);
					activityHolder.eventTargetPhoto1.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPPhotoDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							bundle.putString("photo_id", photo.getPhotoid());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				} else if(i==1) {
					activityHolder.eventTargetPhoto2.setVisibility(View.VISIBLE);
					imageLoader.displayImage(favoritePhotos.get(i).getSquareUrl(), activityHolder.eventTargetPhoto2);
					activityHolder.eventTargetPhoto2.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPPhotoDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							bundle.putString("photo_id", photo.getPhotoid());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				} else if(i==2) {
					activityHolder.eventTargetPhoto3.setVisibility(View.VISIBLE);
					imageLoader.displayImage(favoritePhotos.get(i).getSquareUrl(), activityHolder.eventTargetPhoto3);
					activityHolder.eventTargetPhoto3.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(context, YPPhotoDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("user_id", currentUser.getUserID());
							bundle.putString("user_name", currentUser.getUserName());
							bundle.putString("nick_name", currentUser.getNickName());
							bundle.putString("auth_token", currentUser.getAuthToken());
							bundle.putString("photo_id", photo.getPhotoid());
							bundle.putBoolean("btn_vibrate", isVibrate);
							bundle.putString("from", "main");
							intent.putExtras(bundle);
							
							activity.startActivity(intent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							activity.finish();
						}
					});
				}
			}
			// Like photo_upload, the time goes to the upload date view and the shared date view is
			// hidden.
			activityHolder.eventUploadDate.setVisibility(View.VISIBLE);
			activityHolder.eventUploadDate.setText(sdf.format(new Date(pfe.getEventTime() * 1000L)));
			activityHolder.eventDate.setVisibility(View.GONE);
			activityHolder.eventUserImage.requestFocus();
			activityHolder.eventUserImage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPUserDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("contact_id", pfe.getUser().getUserID());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
		} else if("photo_note".equals(event.getEventType())) {
			// photo_note shows the first action text, the note as content and the noted photo in
			// slot 1, while the name and second action stay hidden.
			activityHolder.eventAction1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetName.setVisibility(View.GONE);
			activityHolder.eventAction2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto1.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventContent.setVisibility(View.VISIBLE);
			
			final PhotoNoteEvent pne = (PhotoNoteEvent)event;
			
			activityHolder.eventAction1.setText(context.getResources().getString(R.string.activity_note_photo1));
			activityHolder.eventTargetName.setText(pne.getUser().getNickName());
			activityHolder.eventAction2.setText(context.getResources().getString(R.string.activity_note_photo2));
			// The note goes through YupooHtml.fromHtml, the same conversion used for comments.
			activityHolder.eventContent.setText(YupooHtml.fromHtml(pne.getNote()));
			// Slot 1 is switched on here rather than in the visibility block above, just before
			// its image is requested.
			activityHolder.eventTargetPhoto1.setVisibility(View.VISIBLE);
			imageLoader.displayImage(pne.getPhoto().getSquareUrl(), activityHolder.eventTargetPhoto1);
			// The thumbnail opens the noted photo by its id; the actor icon below opens the
			// actor's page.
			activityHolder.eventTargetPhoto1.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPPhotoDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("photo_id", pne.getPhoto().getPhotoid());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
			activityHolder.eventUserImage.requestFocus();
			activityHolder.eventUserImage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPUserDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("contact_id", pne.getUser().getUserID());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
		} else if("album_comment".equals(event.getEventType())) {
			// album_comment combines the album_favorite layout, with the cover in slot 1 and the
			// owner's nickname as target, with the comment shown as content.
			activityHolder.eventAction1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetName.setVisibility(View.VISIBLE);
			activityHolder.eventAction2.setVisibility(View.VISIBLE);
			activityHolder.eventTargetPhoto1.setVisibility(View.VISIBLE);
			activityHolder.eventTargetPhoto2.setVisibility(View.GONE);
			activityHolder.eventTargetPhoto3.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage1.setVisibility(View.GONE);
			activityHolder.eventTargetUserImage2.setVisibility(View.GONE);
			activityHolder.eventContent.setVisibility(View.VISIBLE);
			
			final AlbumCommentEvent ace = (AlbumCommentEvent)event;
			
			activityHolder.eventAction1.setText(context.getResources().getString(R.string.activity_comment_album1));
			activityHolder.eventTargetName.setText(ace.getAlbum().getOwnerNick());
			activityHolder.eventAction2.setText(context.getResources().getString(R.string.activity_comment_album2));
			imageLoader.displayImage(ace.getAlbum().getCoverUrl(), activityHolder.eventTargetPhoto1);
			activityHolder.eventTargetPhoto1.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
				}
			});
			// The album comment is converted through YupooHtml.fromHtml like photo comments.
			activityHolder.eventContent.setText(YupooHtml.fromHtml(ace.getComment()));
			activityHolder.eventUserImage.requestFocus();
			activityHolder.eventUserImage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(context, YPUserDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("contact_id", ace.getUser().getUserID());
					bundle.putBoolean("btn_vibrate", isVibrate);
					bundle.putString("from", "main");
					intent.putExtras(bundle);
					
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					activity.finish();
				}
			});
		}
		// The same view is returned whether freshly inflated or recycled, with its holder still in
		// the tag for the next reuse.
		return convertView;
	}
	
	/**
	 * Holds the child views of one row so lookups happen once per inflation; being static, it
	 * keeps no reference to the adapter or its activity.
	 */
	static class ActivityHolder {
		TextView eventUsername;
		TextView eventAction1;
		TextView eventAction2;
		TextView eventContent;
		TextView eventTargetName;
		TextView eventDate;
		TextView eventUploadDate;
		TextView eventAddContactDate;
		ImageView eventUserImage;
		ImageView eventTargetPhoto1;
		ImageView eventTargetPhoto2;
		ImageView eventTargetPhoto3;
		ImageView eventTargetUserImage;
		ImageView eventTargetUserImage1;
		ImageView eventTargetUserImage2;
	}

}
