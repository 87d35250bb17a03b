/*
 * Builds a fixed list of sessions from WorkProvider rows that belong to one identity and shows
 * each one as a row with a meeting-room icon and a shortened name. All data is read once in the
 * constructor, so later database changes only appear in a new adapter. getView reads only the
 * chats list. The avatar map is filled in the constructor but is never read when rows are drawn.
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
import com.selrelio.db.WorkProvider;
import com.selrelio.util.IdEntity;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.Session;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareRoomAdapter extends BaseAdapter {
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
	private String roster_selectWhere = "alias<>'组织架构' and alias<>'新的朋友' and alias<>'会议室' and Subscription in( 'headbar','both') and owner_jid = '";
	private LayoutInflater inflater;

	public ShareRoomAdapter(Context context, IdEntity entity) {
		inflater = LayoutInflater.from(context);
		chats = new ArrayList<Session>();
		ContentResolver mContentResolver = context.getContentResolver();
		String my_id = entity.getName();
		String serverUrl = entity.getServerUrl();
		int p5222 = entity.getP5222();
		// Rows are matched on owner_jid, bound as name@serverUrl (for example "u1" and "host" give
		// "u1@host"). p5222 is appended to the selection as an integer literal. Results are
		// ordered by startchat, then my_jid.
		Cursor work_cursor = mContentResolver.query(
				WorkProvider.CONTENT_URI,
				work_ROSTER_QUERY,
				"owner_jid = ? and p5222 = " + p5222,
				new String[] { my_id + "@" + serverUrl }, work_SORT_ORDER);
		// A null cursor leaves the list empty, and getCount then returns 0.
		if (work_cursor != null) {
			while (work_cursor.moveToNext()) {
				String jid = work_cursor.getString(work_cursor
						.getColumnIndexOrThrow("jid"));
				String owner_id = work_cursor.getString(work_cursor
						.getColumnIndexOrThrow("owner_jid"));
				// The session's opposite id combines the row's jid and owner_jid, joined by a
				// semicolon.
				jid = jid + ";" + owner_id;
				Session session = new Session(my_id, jid, serverUrl, "true",
						p5222);
				chats.add(session);
			}
			work_cursor.close();
		}

		// Only avatars that ImageUtil finds are stored, keyed by the session's opposite id.
		for(Session ss : chats){
			Drawable d = ImageUtil.getHeadByNamePort(ss.getOpposite_id(), ss.getP5222());
			if(d != null)
				pic.put(ss.getOpposite_id(),d);
		}
	}

	@Override
	public int getCount() {
		return chats == null ? 0 : chats.size();
	}

	@Override
	public Object getItem(int position) {
		// There is no bounds check; position must be below getCount.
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
		
		// A view is inflated and given a holder only when none is recycled; a recycled view brings
		// back its holder through its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.share_server_item, null);
			holde = build(convertView);
			convertView.setTag(holde);
		} else {
			holde = (ShareServerHolde) convertView.getTag();
		}
		Session session = chats.get(position);
		holde.title.setVisibility(View.GONE);
		String id = session.getOpposite_id();
		String jid = new String(id);

		// The name is the opposite id run through splitJidAndServer twice, then cut at the first
		// underscore.
		String[] split = XMPPHelper.splitJidAndServer(
				XMPPHelper.splitJidAndServer(jid)).split("_");
		jid = split[0];
		holde.name.setText(jid);
		holde.title.setVisibility(View.GONE);
		holde.icon.setImageResource(R.drawable.meetingroom);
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
