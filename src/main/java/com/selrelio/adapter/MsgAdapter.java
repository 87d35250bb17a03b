/*
 * Feeds an expandable list of recent conversations grouped by server: each group is a server
 * entity, and its children are the rows of one cursor holding the latest message of each
 * conversation. requery must run before the list is shown or refreshed, because it rebuilds the
 * parallel serverName and chatWindowName lists that every group and child method indexes by the
 * same position. Each child row also runs its own query for unread incoming messages of its jid,
 * and those override the preview, time and badge. SetupImageList must supply the avatar map before
 * rows are drawn, since getChildView reads it directly.
 */
package com.selrelio.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.ChatProvider;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.TimeUtil;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @description:按服务器分组显示最近会话的适配器
 */
public class MsgAdapter extends BaseExpandableListAdapter {
	private Activity mContext;
	/**
	 * Columns read back in getChildView; file_type selects the media label shown instead of the
	 * message text.
	 */
	private static final String[] FROM = { "_id", "date", "from_me",
			"from_jid", "jid", "message", "read", "file_type" };

	private static final String SORT_ORDER = "date DESC";
	private ContentResolver mContentResolver;
	private List<IdEntity> serverName;
	/**
	 * One cursor per entry of serverName at the same index, so both lists must always change
	 * together.
	 */
	private List<Cursor> chatWindowName;
	private LayoutInflater mLayoutInflater;
	/**
	 * Avatars keyed by full jid; a missing key falls back to the default R.drawable.tx image.
	 */
	private Map<String, Drawable> userpic = null;

	/**
	 * 设置好友头像
	 */
	public void SetupImageList(Map<String, Drawable> faceList) {
		userpic = faceList;
	}

	public MsgAdapter(Activity context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
		serverName = new ArrayList<IdEntity>();
		chatWindowName = new ArrayList<Cursor>();
	}

	public List<Cursor> getChatWindowName() {
		return chatWindowName;
	}

	/**
	 * Rebuilds both lists from the stored servers, running one query per server and keeping only
	 * servers that returned rows.
	 */
	public void requery() {
		serverName = IdEntityUtil.getServers(mContentResolver);
		chatWindowName = new ArrayList<Cursor>();
		for (int i = 0; i < serverName.size(); i++) {
			IdEntity entity = serverName.get(i);
			// 每个会话只取最新的一条消息
			String s_str = "date in (select max(date) from chats where from_jid = ?"
					+ " group by jid having count(*)>0)";
			Cursor cursor = mContentResolver.query(
					ChatProvider.CONTENT_URI, FROM, s_str,
					new String[] { entity.getNameServer() }, SORT_ORDER);
			// Removing and stepping i back keeps the indexes aligned: with servers A, B, C and B
			// empty, B is dropped, i returns to 1 and C is checked next, so C's cursor lands at
			// index 1 like C itself.
			if (cursor.getCount() < 1) {
				serverName.remove(i);
				i--;
			} else
				chatWindowName.add(cursor);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole group cursor rather than one row; getChildView does its own
		// moveToPosition.
		return (Cursor) chatWindowName.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * 根据jid的域名找到对应服务器，生成from_jid查询条件
	 */
	private String getSelection(String jid) {
		// The jid must contain '@', otherwise index 1 does not exist and this throws.
		String end = jid.split("@")[1];
		List<IdEntity> list = IdEntityUtil.getIdEntityAll(mContentResolver);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			// Only the first server whose name ends with the jid's domain is used.
			if (list.get(i).getNameServer().endsWith(end)) {
				sb.append("from_jid").append(" = ")
						.append(DatabaseUtils.sqlEscapeString(list.get(i)
								.getNameServer()));
				break;
			}
		}
		// The trailing " and " lets the caller append its own conditions; with no matching server
		// the result is empty and the caller's clause stands alone.
		if (sb.length() > 0)
			sb.append(" and ");
		return sb.toString();
	}

	class ViewHolder {
		TextView jidView;
		TextView msgView;
		TextView dataView;
		TextView unReadView;
		ImageView imageView;

	}

	/**
	 * Looks the row widgets up once so a reused row can skip findViewById.
	 */
	private ViewHolder buildHolder(View convertView, String jid) {
		ViewHolder holder = new ViewHolder();
		holder.jidView = (TextView) convertView
				.findViewById(R.id.recent_list_item_name); // 名字
		holder.dataView = (TextView) convertView
				.findViewById(R.id.recent_list_item_time);
		holder.msgView = (TextView) convertView
				.findViewById(R.id.recent_list_item_msg); // 消息
		holder.unReadView = (TextView) convertView.findViewById(R.id.unreadmsg);
		holder.imageView = (ImageView) convertView.findViewById(R.id.icon); // 用户头像
		return holder;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Cursor cursor = chatWindowName.get(groupPosition);
		// The group cursor is shared by all children of the group, so it must be repositioned for
		// every row before reading.
		cursor.moveToPosition(childPosition);
		long dateMilliseconds = cursor.getLong(cursor
				.getColumnIndex("date"));
		String date = TimeUtil.getChatTime(dateMilliseconds);
		String message = cursor.getString(cursor
				.getColumnIndex("message"));
		String jid = cursor.getString(cursor.getColumnIndex("jid"));
		int file_type = cursor
				.getInt(cursor.getColumnIndex("file_type"));
		// 该会话中收到的未读消息
		String selection = getSelection(jid) + "jid"
				+ " = ? AND "
				+ "from_me" + " = "
				+ 0 + " AND "
				+ "read" + " = "
				+ 0;
		// Aggregate columns make the provider return a single row whose first column is the unread
		// count, zero when none match.
		String[] pro = { "count(pid)", "max(date) AS date", "message" };
		Cursor msgcursor = mContentResolver.query(ChatProvider.CONTENT_URI, pro,
				selection, new String[] { jid }, "date DESC");
		msgcursor.moveToFirst();
		int count = msgcursor.getInt(0);

		ViewHolder viewHolder = null;
		// A recycled view is reused only if it carries a tag under the key derived from this row's
		// date; otherwise a fresh row is inflated and tagged.
		if (convertView == null
				|| convertView.getTag(2130837899 + (int) dateMilliseconds) == null) {
			convertView = (ViewGroup) mLayoutInflater.inflate(
					R.layout.recent_listview_item, null);
			viewHolder = buildHolder(convertView, jid);
			try {
				// View.setTag(int, Object) throws IllegalArgumentException for keys that are not
				// application resource ids; the catch logs the date, and the holder is then used
				// only for this call.
				convertView.setTag((int) dateMilliseconds, viewHolder);
			} catch (Exception e) {
				Log.e("recentchatAdapter", "tag:" + dateMilliseconds);
				e.printStackTrace();
			}
			convertView
					.setTag(R.string.app_name,
							2130837899 + (int) dateMilliseconds);
		} else {
			viewHolder = (ViewHolder) convertView
					.getTag((int) dateMilliseconds);
		}
		XMPPHelper.splitJidAndServer(jid);
		// The shown name is the text before the first '_' of what splitJidAndServer returns.
		viewHolder.jidView.setText((XMPPHelper.splitJidAndServer(jid)).split("_")[0]);// 显示
		viewHolder.msgView.setText(XMPPHelper.convertNormalStringToSpannableString(
				mContext, message, true));
		viewHolder.dataView.setText(date);
		ImageView imageView = viewHolder.imageView;
		Drawable d = userpic.get(jid);
		if (d == null) {
			imageView.setImageResource(R.drawable.tx);
		} else {
			imageView.setImageDrawable(d);
		}
		//根据传送类型分类发送的标志
				switch (file_type) {
				// Non-text file types replace the preview with a bracketed label; types 5 to 8 all
				// show [OFFICE], and unknown values keep the message text.
				case 1: // 语音文件
					viewHolder.msgView.setText("[声音]");
					break;
				case 2: // 图片文件
					viewHolder.msgView.setText("[图片]");
					break;
				case 3: // 音乐文件
					viewHolder.msgView.setText("[音乐]");
					break;
				case 4: // 视频文件
					viewHolder.msgView.setText("[视频]");
					break;
				case 5: // Office文档
					viewHolder.msgView.setText("[OFFICE]");
					break;
				case 6: // Office文档
					viewHolder.msgView.setText("[OFFICE]");
					break;
				case 7: // Office文档
					viewHolder.msgView.setText("[OFFICE]");
					break;
				case 8: // Office文档
					viewHolder.msgView.setText("[OFFICE]");
					break;
				case 9: // 文档
					viewHolder.msgView.setText("[说明文档]");
					break;
				case 10:// TXT文本
					viewHolder.msgView.setText("[TXT]");
					break;
				case 11:// APK安装包
					viewHolder.msgView.setText("[APK]");
					break;
				default:
					break;
				}

		// Runs after the label switch so that the newest unread message, with its own time, wins
		// over both the preview and the label.
		if (msgcursor.getInt(0) > 0) {
			viewHolder.msgView
					.setText(msgcursor.getString(msgcursor
							.getColumnIndex("message")));
			viewHolder.dataView.setText(TimeUtil.getChatTime(msgcursor
					.getLong(msgcursor
							.getColumnIndex("date"))));
			viewHolder.unReadView.setText(msgcursor.getString(0));
		}
		// The badge is hidden entirely when there is nothing unread, so stale counts from a
		// recycled row never show.
		viewHolder.unReadView.setVisibility(count > 0 ? View.VISIBLE
				: View.GONE);
		viewHolder.unReadView.bringToFront();
		// Closed here because each row opens a new cursor on every bind.
		msgcursor.close();
		((ViewGroup) convertView)
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Child count is the number of conversations returned by requery for that server.
		return chatWindowName.get(groupPosition).getCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return serverName.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return serverName.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Builds a new TextView on every call, without reusing convertView, showing the server
		// URL.
		String str = serverName.get(groupPosition).getServerUrl();
		return getGenericView(str);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public TextView getGenericView(String string) {
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 64);

		TextView textView = new TextView(mContext);
		// Row height is a fixed 64 pixels, and the text starts 50 pixels in from the left.
		textView.setLayoutParams(lp);
		textView.setBackgroundResource(android.R.color.darker_gray);
		// Left-aligned, centered vertically
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Set the text starting position
		textView.setPadding(50, 0, 0, 0);
		textView.setText(string);

		return textView;
	}

}
