/*
 * Lists roster contacts grouped by server, with a delete button that removes a contact's chat
 * history after confirmation. The adapter starts with no cursor; requery loads the filtered roster
 * rows sorted by my_jid and swaps them in, closing the previous cursor. getView draws each row
 * from that cursor, showing a server header only where the server part of the jid changes from the
 * row before, and takes the head image from a map that SetupImageList can replace. Deleting runs
 * from the button through removeChatHistoryDialog to removeChatHistory, which deletes rows in the
 * chat provider.
 */
package com.selrelio.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.XMPPHelper;

import java.util.HashMap;
import java.util.Map;

public class SubServerAdapter extends SimpleCursorAdapter {

	private static final String SORT_ORDER = "my_jid ASC";
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/imoveim/";
	private static final String[] ROSTER_QUERY = new String[] {
			"_id", "jid", "alias",
			"status_mode", "status_message",
			"Subscription", "startchat" };
	private LayoutInflater mLayoutInflater;
	private ContentResolver mContentResolver;
	private Activity mContext;
	/**
	 * Head images keyed by the jid after splitJidAndServer; the map starts empty, so every row
	 * shows the default icon until SetupImageList supplies one.
	 */
	private Map<String, Drawable> userpic = null;
	String usr = "";

	public SubServerAdapter(Activity context) {
		// Layout id 0 and a null cursor: rows are inflated in getView itself, and the list stays
		// empty until requery supplies data.
		super(context, 0, null, ROSTER_QUERY, null);
		mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
		userpic = new HashMap<String, Drawable>();
		usr = PreferenceUtils.getPrefString(mContext, "account", "");
		usr = usr + "@" + T.OPENFIRE_SERVERNAME;
	}

	public void SetupImageList(Map<String, Drawable> facelist) {
		// Stores the caller's map itself rather than a copy, so later changes to that map show on
		// the next bind.
		userpic = facelist;
	}

	public void requery()
	{
		String selectWhere = "alias<>'组织架构' and alias<>'新的朋友' and alias<>'会议室' and Subscription in( 'headbar','both')";
		Cursor cursor = mContentResolver.query(RosterProvider.CONTENT_URI, ROSTER_QUERY, selectWhere, null, SORT_ORDER);
		// swapCursor hands back the previous cursor without closing it, so it is closed here
		// unless it is the very cursor just installed.
		Cursor oldCursor = this.swapCursor(cursor);
		if (oldCursor != null && oldCursor != cursor) {
			oldCursor.close();
		}
	}
	@Override
	public Object getItem(int position) {
		// Returns the adapter's cursor moved to this row, as the superclass does.
		return super.getItem(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Cursor cursor = this.getCursor();

		String pre_serverName = null;
		// The previous row's server is read first and the cursor is moved back to this row
		// afterwards; reversing these moves would bind the wrong row.
		if (position > 0) {
			cursor.moveToPosition(position - 1);
			// The server is the text after the first '@'; each jid must contain an '@', or
			// indexing [1] throws.
			pre_serverName = cursor.getString(
					cursor.getColumnIndex("jid")).split("@")[1];
		}

		cursor.moveToPosition(position);
		final String jid = cursor.getString(cursor
				.getColumnIndex("jid"));

		ViewHolder viewHolder = null;

		if (convertView == null) { // create new viewholder for this convertview
			convertView = mLayoutInflater.inflate(R.layout.book_listview_item, parent,
					false);
			// The delete listener reads the jid from the delete button's tag, which is set on every
			// bind.
			viewHolder = buildHolder(convertView, jid);                 // buildHolder() - see below
			convertView.setTag(viewHolder);
		} else { // already have a view, just get the viewholder
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.deleteBtn.setTag(jid);
		// only bind data from our cursor to the view

		/** 本条server名 */
		String serverName = cursor
				.getString(cursor.getColumnIndex("jid")).split(
						"@")[1];
		viewHolder.serverView.setText(serverName);
		// The header shows only when the server differs from the row above; e.g. a@s1, b@s1, c@s2
		// show it on rows 0 and 2 and hide it on row 1.
		if (pre_serverName != null && pre_serverName.equals(serverName)) {
			viewHolder.serverView.setVisibility(View.GONE);
		} else {
			viewHolder.serverView.setVisibility(View.VISIBLE);
		}
		// Shows only the part before the first '@' as the contact name.
		viewHolder.jidView.setText(jid.split("@")[0]);

		String user_jid = XMPPHelper.splitJidAndServer(jid);
		// Falls back to the tx icon when no image is mapped for this user.
		Drawable d = userpic.get(user_jid);
		if (d == null)
		{
			viewHolder.imageView.setImageResource(R.drawable.tx);
		}
		else
		{
			viewHolder.imageView.setImageDrawable(d);
		}
        // The unread badge is always hidden in this list; INVISIBLE keeps its space so row layout
        // does not shift.
        viewHolder.unReadView.setVisibility(View.INVISIBLE);

		return convertView;
	}

	// create the view holder and wire up its delete button
	private ViewHolder buildHolder(View convertView, final String jid) {
		ViewHolder holder = new ViewHolder();
		holder.jidView = (TextView) convertView
				.findViewById(R.id.recent_list_item_name);
		holder.dataView = (TextView) convertView
				.findViewById(R.id.recent_list_item_time);
		holder.msgView = (TextView) convertView
				.findViewById(R.id.recent_list_item_msg);
		holder.unReadView = (TextView) convertView.findViewById(R.id.unreadmsg);
		holder.deleteBtn = (Button) convertView
				.findViewById(R.id.recent_del_btn);
		holder.imageView = (ImageView) convertView
				.findViewById(R.id.icon);
		holder.serverView = (TextView) convertView
				.findViewById(R.id.serverinfo);

		// One listener per holder; the dialog receives the tagged jid and its splitJidAndServer
		// form as the user name.
		holder.deleteBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String rowJid = (String) v.getTag();
				removeChatHistoryDialog(rowJid, XMPPHelper.splitJidAndServer(rowJid));
			}

		});
		return holder;
	}

	void removeChatHistory(String JID) {
		// Deletes every chat row whose jid equals JID, passed as a bound argument; the roster
		// entry itself is not touched.
		mContentResolver.delete(ChatProvider.CONTENT_URI, "jid"
				+ " = ?", new String[] { JID });
	}

	void removeChatHistoryDialog(final String JID, String userName) {

		// The message fills the string resource with the user name then the full jid; only the
		// positive button deletes, and the negative one just closes the dialog.
		new CustomDialog.Builder(mContext)
				.setTitle(R.string.deleteChatHistory_title)
				.setMessage(
						mContext.getString(R.string.deleteChatHistory_text,
								userName, JID))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								removeChatHistory(JID);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create().show();

	}

	public class MyViewHolder extends ViewHolder {

		String from_id;
		String jid;

	}
}
