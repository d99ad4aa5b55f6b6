/*
 * Binds a list of Comment objects to rows of a list view, one inflated chip_comment_item layout
 * per row. The caller's list is held by reference and can be swapped with setComments, and getView
 * reads it by position, so the list must not shrink without the view being refreshed. Each row
 * shows the author nickname, a formatted post time, the content rendered from HTML, and an author
 * icon that the shared ImageLoader fetches.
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
import com.ellatra.ypdroid.utils.YupooHtml;
import com.ellatra.yupooj.model.Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentsAdapter extends BaseAdapter {
	
	/**
	 * Public so callers can reach the loader, which was built with default_image as its
	 * placeholder and the activity passed to the constructor.
	 */
	public ImageLoader imageLoader;
	private ArrayList<Comment> comments;
	private Context context;
	/**
	 * Formats times in the device's default time zone, and one instance is reused for every row.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private LayoutInflater inflater;

	public CommentsAdapter(Activity activity, ArrayList<Comment> comments){
		context = activity.getApplicationContext();
		inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context, R.drawable.default_image,
				activity);
		this.comments = comments;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return this.comments.size();
	}

	@Override
	public Object getItem(int position) {
		return this.comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chip_comment_item, null);
			holder = new CommentHolder();
			holder.authorIcon = (ImageView) convertView
					.findViewById(R.id.comment_user_icon);
			holder.authorName = (TextView) convertView
					.findViewById(R.id.comment_user_nickname);
			holder.postDate = (TextView) convertView
					.findViewById(R.id.comment_date);
			holder.content = (TextView) convertView
					.findViewById(R.id.comment_full_content);
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}
		Comment comment = this.comments.get(position);
		holder.authorName.setText(comment.getAuthorname());
		// Datecreate holds seconds since the epoch as text and is scaled to milliseconds below, so
		// "1300000000" becomes 1300000000000 ms. A null or non-numeric value makes parseLong
		// throw.
		long date = Long.parseLong(comment.getDatecreate());
		holder.postDate.setText(context.getResources().getString(R.string.comment_author_says)
				+ sdf.format(new Date(date * 1000l)));
		holder.content.setText(YupooHtml.fromHtml(comment.getContent()));
		imageLoader.displayImage(comment.getAuthoricon(), holder.authorIcon);
		return convertView;
	}

	static class CommentHolder {
		ImageView authorIcon;
		TextView authorName;
		TextView postDate;
		TextView content;

	}

}
