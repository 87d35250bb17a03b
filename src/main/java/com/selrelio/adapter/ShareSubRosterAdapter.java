/*
 * Builds a share-target list from two content providers and renders each entry as a labelled row.
 * The constructor runs once. It reads the current account's contacts from the roster provider and
 * then its entries from the work provider, and appends both to one list of Session objects in that
 * order. It also caches a head drawable per opposite id. getView reads only that list and the
 * cache, so the shown data stays fixed for the adapter's lifetime and a new adapter is needed to
 * pick up provider changes.
 */
package com.selrelio.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.util.IdEntity;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.Session;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSubRosterAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private static final String work_SORT_ORDER = "startchat,my_jid ASC";
	private static final String roster_SORT_ORDER = "startchat ASC";

	private static final String[] roster_ROSTER_QUERY = new String[] { "_id",
			"jid", "alias", "status_mode",
			"status_message", 
			"roster_group", "my_jid", "Subscription",
			"startchat", "owner_jid"};
	private static final String[] work_ROSTER_QUERY = new String[] { "_id",
			"jid", "alias",
			"status_mode", "status_message",
			"Subscription",
			"startchat", "is_admin",
			"roster_group", "my_jid", 
			"owner_jid"};
	private List<Session> chats = null;
	/**
	 * Head images keyed by opposite id, filled once in the constructor with non-null drawables
	 * only, so a missing key means the row falls back to the default icon.
	 */
	private Map<String, Drawable> pic = new HashMap<String, Drawable>();
	/**
	 * Contact selection prefix: drops rows whose alias is one of three fixed entries and keeps
	 * Subscription 'headbar' or 'both'; it ends with an open quote that the constructor closes
	 * after appending the owner jid.
	 */
	private String roster_selectWhere = "alias<>'组织架构' and alias<>'新的朋友' and alias<>'会议室' and Subscription in( 'headbar','both') and owner_jid = '";

	@SuppressWarnings("deprecation")
	public ShareSubRosterAdapter(Context context, IdEntity idEntity) {
		inflater = LayoutInflater.from(context);
		chats = new ArrayList<Session>();
		final ContentResolver mContentResolver = context.getContentResolver();
		String my_id = idEntity.getName();
		String serverUrl = idEntity.getServerUrl();
		int p5222 = idEntity.getP5222();
		
		// The owner filter is name@serverUrl plus a matching p5222; e.g. name u, server s and
		// p5222 5222 append "u@s' and p5222 = 5222" to the prefix.
		Cursor cursor = mContentResolver.query(RosterProvider.CONTENT_URI, roster_ROSTER_QUERY,
				roster_selectWhere	+ my_id + "@" + serverUrl + "' and "
									+ "p5222" + " = " + p5222, null, roster_SORT_ORDER);

		if (cursor != null) {
			while (cursor.moveToNext()) {
			String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
			String alias = cursor.getString(cursor.getColumnIndex("alias"));
			String startchat = cursor.getString(cursor.getColumnIndex("startchat"));
			// Contact rows are marked "false" for the group flag and carry alias and startchat;
			// getView takes the display name from that alias.
			chats.add(new Session(my_id, jid, serverUrl, "false", p5222, alias, startchat));
			}
		}

		Cursor work_cursor = mContentResolver.query(WorkProvider.CONTENT_URI, work_ROSTER_QUERY,
				"owner_jid" + " = '" + my_id + "@" + serverUrl
						+ "' and " + "p5222" + " = " + p5222, null,
				work_SORT_ORDER);

		if (work_cursor != null) {
			while (work_cursor.moveToNext()) {
				String jid = work_cursor.getString(work_cursor.getColumnIndexOrThrow("jid"));
				String owner_id = work_cursor.getString(work_cursor.getColumnIndexOrThrow("owner_jid"));
				// Work rows join jid and owner jid with ';' and are marked "true" with no alias,
				// which getView turns into group styling named from the opposite id.
				jid = jid + ";" + owner_id;
				chats.add(new Session(my_id, jid,
						serverUrl, "true", p5222));
			}
			work_cursor.close();
		}
		// Loads every head once up front so binding rows in getView does no image lookup beyond
		// the map.
		for (Session ss : chats) {
			Drawable drawable = ImageUtil.getHeadByNamePort(ss.getOpposite_id(), ss.getP5222());
			if (drawable != null)
				pic.put(ss.getOpposite_id(), drawable);
		}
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

	/**
	 * @function 生成视图 
	 * @with 1. 设置用户头像，若无头像则用默认 2. 设置别名或JID
	 */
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

		Session session = chats.get(position);
		String tempName;
		// Group rows get a fixed meeting-room icon and the group label; contact rows use the
		// cached head, or tx3 when none was found, and the contact label.
		if ("true".equals(session.getIs_group())) {
			tempName = session.getOpposite_id();
			holde.icon.setImageResource(R.drawable.meetingroom);
			holde.tag.setText("群聊");
			holde.tag.setBackgroundResource(R.drawable.share_group_tag);
		} else {
			tempName = session.getAlias();
			Drawable drawable = pic.get(session.getOpposite_id());
			if (drawable != null)
				holde.icon.setImageDrawable(drawable);
			else
				holde.icon.setImageResource(R.drawable.tx3);
			holde.tag.setText("联系人");
			holde.tag.setBackgroundResource(R.drawable.share_roster_tag);
		}
		
		String jidA = new String(tempName);
		// The name goes through splitJidAndServer twice and is then cut at the first '_', so only
		// the leading piece shows; e.g. "team_01" displays as "team".
		jidA = XMPPHelper.splitJidAndServer(XMPPHelper.splitJidAndServer(jidA));
		String[] jidA_Array = jidA.split("_");
		holde.name.setText(jidA_Array[0]);
		// The title view in this shared layout is always hidden for these rows.
		holde.title.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * Looks up the four child views once per inflated row; recycled rows reuse them through the
	 * view tag.
	 */
	private ShareServerHolde build(View convertView) {
		ShareServerHolde holde = new ShareServerHolde();
		holde.icon = (ImageView) convertView.findViewById(R.id.icon);
		holde.name = (TextView) convertView.findViewById(R.id.servername);
		holde.tag = (TextView) convertView.findViewById(R.id.tag);
		holde.title = (TextView) convertView.findViewById(R.id.title);
		return holde;
	}

	private class ShareServerHolde {
		ImageView icon;
		TextView name, tag, title;
	}
}
