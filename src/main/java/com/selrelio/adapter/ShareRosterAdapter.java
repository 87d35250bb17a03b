/*
 * Builds the list for picking a share target: one fixed first entry followed by the identity's
 * roster contacts. It also builds an index from each contact's upper-cased start letter to the
 * list position where that letter begins. Everything is read in the constructor from a single
 * RosterProvider cursor, which is walked twice: once to fill chats and once to build alphaIndex.
 * The two passes skip the same rows, so index positions line up with chats. getView uses the start
 * letters to show a section header above the first row of each letter.
 */
package com.selrelio.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.RosterProvider;
import com.selrelio.util.IdEntity;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.Session;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareRosterAdapter extends BaseAdapter {
	private static final String[] roster_ROSTER_QUERY = new String[] {
		"_id", "jid", "alias", "status_mode", "status_message",
		"roster_group", "my_jid", "Subscription", "startchat",
		"owner_jid" };
	
	private final static String roster_SORT_ORDER = "startchat ASC";

	private final static String work_ROSTER_QUERY[] = new String[] {
			"_id", "jid", "alias", "status_mode", "status_message",
			"Subscription", "startchat", "is_admin", "roster_group",
			"my_jid", "owner_jid" };

	private final static String work_SORT_ORDER = "startchat,my_jid ASC";
	private List<Session> chats = null;
	private Map<String, Drawable> pic = new HashMap<String, Drawable>();
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

	/**
	 * The single placeholder is bound in the constructor to name@serverUrl; the p5222 condition is
	 * appended after it.
	 */
	private String roster_selectWhere = "alias<>'组织架构' and alias<>'新的朋友' and alias<>'会议室' and Subscription in( 'headbar','both') and owner_jid = ?";
	private LayoutInflater inflater;

	public ShareRosterAdapter(Context context, IdEntity entity) {
		inflater = LayoutInflater.from(context);
		chats = new ArrayList<Session>();
		ContentResolver mContentResolver = context.getContentResolver();
		String my_id = entity.getName();
		String serverUrl = entity.getServerUrl();
		int p5222 = entity.getP5222();
		Cursor roster_cursor = mContentResolver.query(RosterProvider.CONTENT_URI,roster_ROSTER_QUERY, roster_selectWhere+" and p5222 = " + p5222,
				new String[] { my_id + "@" + serverUrl }, roster_SORT_ORDER);
		// This fixed entry always sits at position 0, so every roster row's list position is its
		// cursor position plus one.
		Session session = new Session(my_id, "群聊", serverUrl, "true",
				p5222,"群聊","0");
		chats.add(session);
		if (roster_cursor != null){
			while (roster_cursor.moveToNext()) {
				String jid = roster_cursor.getString(roster_cursor
						.getColumnIndexOrThrow("jid"));
				String alias = roster_cursor.getString(roster_cursor
						.getColumnIndex("alias"));
				String startchat = roster_cursor
						.getString(roster_cursor
								.getColumnIndex("startchat"));
				// Rows with this alias are skipped in the list and in the letter index below.
				if ("消息群发".equals(alias)) {
					continue;
				}
				// Roster contacts are created with "false", while the fixed first entry uses
				// "true".
				session = new Session(my_id, jid, serverUrl, "false",
						p5222,alias,startchat);
				chats.add(session);
			}
		}
		alphaIndex = new HashMap<String, Integer>();
		if (roster_cursor != null && roster_cursor.moveToFirst()) {
			String jid = roster_cursor.getString(roster_cursor
					.getColumnIndex("jid"));
			String startchat = roster_cursor
					.getString(roster_cursor
							.getColumnIndex("startchat"));
			
			// StringBuilder turns a null startchat into "null", so rows without a start letter are
			// indexed under "NULL".
			String currentLetter = new StringBuilder().append(startchat)
					.toString().toUpperCase();
			// The +1 accounts for the fixed entry at position 0.
			alphaIndex.put(currentLetter, roster_cursor.getPosition() + 1);
			String preletter = currentLetter;
			// skipped counts the rows left out of chats before the current row, so that later
			// positions can be shifted back.
			int skipped = "消息群发".equals(roster_cursor.getString(roster_cursor
					.getColumnIndex("alias"))) ? 1 : 0;
			while (roster_cursor.moveToNext()) {
				jid = roster_cursor.getString(roster_cursor
						.getColumnIndex("jid"));
				startchat = roster_cursor
						.getString(roster_cursor
								.getColumnIndex("startchat"));
				if ("消息群发".equals(roster_cursor.getString(roster_cursor
						.getColumnIndex("alias")))) {
					skipped++;
					continue;
				}
				currentLetter = new StringBuilder().append(startchat)
						.toString().toUpperCase();
				if (!preletter.equals(currentLetter)) {
					// For example, if cursor rows 0 and 1 start with A, row 2 is skipped and row 3
					// starts with B, then A maps to 1 and B maps to 3 + 1 - 1 = 3.
					alphaIndex.put(currentLetter, roster_cursor.getPosition() + 1 - skipped);
					preletter = currentLetter;
				}
			}
			
		}
		// The star key points at position 0, the fixed first entry.
		alphaIndex.put("☆", 0);

		for(Session ss : chats){
			Drawable d = ImageUtil.getHeadByNamePort(ss.getOpposite_id(), ss.getP5222());
			if(d != null)
				pic.put(ss.getOpposite_id(),d);
		}
	}

	/**
	 * This returns the map itself, not a copy.
	 */
	public HashMap<String, Integer> getAlphaIndex() {
		return alphaIndex;
	}

	public void setAlphaIndex(HashMap<String, Integer> alphaIndex) {
		this.alphaIndex = alphaIndex;
	}

	@Override
	public int getCount() {
		return chats == null ? 0 : chats.size();
	}

	@Override
	public Object getItem(int position) {
		return chats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareServerHolde holde = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.share_server_item, null);
			holde = build(convertView);
			convertView.setTag(holde);
		} else {
			holde = (ShareServerHolde) convertView.getTag();
		}
		String startChar_server = "";
		// The previous letter is read only from position 2 on. At position 1 it stays empty, so
		// the first contact always shows its header.
		if(position > 1){
			Session session = chats.get(position - 1);
			startChar_server = session.getStartChar();
		}

		Session session = chats.get(position);
		String servername = session.getStartChar();
		// A header is shown only when this row's start letter differs from the row above it.
		if (!TextUtils.isEmpty(startChar_server)
				&& startChar_server.equals(servername)) {
			holde.title.setVisibility(View.GONE);
		} else {
			holde.title.setText(servername);
			holde.title.setVisibility(View.VISIBLE);
		}
		String alias = session.getAlias();
		// The shown name comes from the alias, not from the jid.
		String jid = new String(alias);

		String[] split = XMPPHelper.splitJidAndServer(
				XMPPHelper.splitJidAndServer(jid)).split("_");
		jid = split[0];
		// Names longer than 8 characters keep only their first 8; 8 or fewer stay whole.
		if(jid.length()>8){
			jid = jid.substring(0,8);
		}
		holde.name.setText(jid);
		// Position 0 is the fixed entry: it has no header and uses the meetingroom icon. Contacts
		// use their cached avatar, or tx3 when none was found.
		if (position == 0) {
			holde.title.setVisibility(View.GONE);
			holde.icon.setImageResource(R.drawable.meetingroom);
		} else {
			Drawable drawable = pic.get(session.getOpposite_id());
			// A cached avatar is set as the foreground image, replacing any from an earlier bind.
			if (drawable != null)
				holde.icon.setImageDrawable(drawable);
			else
				holde.icon.setImageResource(R.drawable.tx3);
		}
		// The tag view is always hidden in this list.
		holde.tag.setVisibility(View.GONE);
		return convertView;
	}

	private ShareServerHolde build(View convertView) {
		ShareServerHolde holde = new ShareServerHolde();
		holde.icon = (ImageView) convertView.findViewById(R.id.icon);
		holde.name = (TextView) convertView.findViewById(R.id.servername);
		holde.tag = (TextView) convertView.findViewById(R.id.tag);
		holde.title = (TextView) convertView.findViewById(R.id.title);
		return holde;
	}

	private class ShareServerHolde {
		TextView name;
		TextView tag;
		ImageView icon;
		TextView title;
	}

}
