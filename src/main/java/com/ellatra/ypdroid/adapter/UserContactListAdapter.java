/*
 * Lists a user's contacts as rows of avatar and nickname, and reuses rows through a ContactHolder
 * kept in the view tag. The contact list is held by reference and may be replaced with
 * setContacts, and getCount and getView read whatever list is current. Avatars are fetched through
 * the public ImageLoader, which is given the activity passed at construction.
 */
package com.ellatra.ypdroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellatra.ypdroid.R;
import com.ellatra.ypdroid.utils.ImageLoader;
import com.ellatra.yupooj.model.Contact;

import java.util.ArrayList;

public class UserContactListAdapter extends BaseAdapter {

	private ArrayList<Contact> contacts;
	private Context context;
	public ImageLoader imageLoader;
	private LayoutInflater inflater;

	public UserContactListAdapter(Activity activity, ArrayList<Contact> contacts) {
		this.context = activity.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context, R.drawable.default_image,
				activity);
		this.contacts = contacts;
	}

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
	}

	@Override
	public int getCount() {
		return this.contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return this.contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactHolder contactHolder;
		if (convertView == null) {
			convertView = this.inflater
					.inflate(R.layout.chip_contact_item, null);
			contactHolder = new ContactHolder();
			contactHolder.icon = (ImageView) convertView
					.findViewById(R.id.contact_item_icon);
			contactHolder.nickName = (TextView) convertView
					.findViewById(R.id.contact_item_username);
			convertView.setTag(contactHolder);
		} else {
			contactHolder = (ContactHolder) convertView.getTag();
			// A recycled row first gets the default image, so the previous contact's avatar does
			// not remain while displayImage handles the new URL.
			contactHolder.icon.setImageDrawable(this.context.getResources()
					.getDrawable(R.drawable.default_image));
		}
		Contact contact = this.contacts.get(position);
		imageLoader.displayImage(contact.getIcon(), contactHolder.icon);
		contactHolder.nickName.setText(contact.getNickName());
		return convertView;
	}

	static class ContactHolder {
		ImageView icon;
		TextView nickName;
	}
}
