/*
 * Shows the logged-in user's roster rows, read through RosterProvider, as a list of contacts and
 * pending friend requests. requery runs the queries, counts the 'from' and 'to' rows into
 * unAddCount, builds alphaIndex from the sorted startchat column, and hands the new cursor to
 * changeCursor. getView then reads each row straight from that cursor. Each row picks one of three
 * layouts by its Subscription value, and the chosen type is written into typeView so that a
 * recycled view can be checked before reuse. Avatars come from the userpic map, which
 * SetupImageList replaces, and the agree button calls back into the hosting NewFriendActivity.
 */
package com.selrelio.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.activity.NewFriendActivity;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.ChineseSpelling;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.StatusMode;
import com.selrelio.util.T;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewFriendAdapter extends SimpleCursorAdapter {
	
	/**
	 * Correlated subquery: counts the roster rows whose roster_group equals the outer row's group,
	 * so the outer query must be aliased main_result.
	 */
	private static final String COUNT_MEMBERS = "SELECT COUNT() FROM roster "
			+ "inner_query " + "WHERE inner_query.roster_group = main_result.roster_group";
	/**
	 * Only my_jid carries ASC; startchat uses SQL's default ascending order, which keeps equal
	 * startchat values contiguous, as requery's index loop needs.
	 */
	private static final String SORT_ORDER = "startchat,my_jid ASC";
	private static final String OFFLINE_EXCLUSION = "status_mode"
			+ " != " + StatusMode.offline.ordinal();
	/**
	 * Same count, limited to rows whose status_mode is not offline's ordinal, so the status_mode
	 * column must store enum ordinals.
	 */
	private static final String COUNT_AVAILABLE_MEMBERS = COUNT_MEMBERS + " AND inner_query."
			+ OFFLINE_EXCLUSION;
	/**
	 * The third column yields 'available/total'; for example, a group of 3 with 1 offline gives
	 * '2/3'.
	 */
	private static final String[] GROUPS_QUERY_COUNTED = new String[] { "_id",
			"roster_group",
			"("+COUNT_AVAILABLE_MEMBERS+")" + " || '/' || " + "("+COUNT_MEMBERS + ") AS members"};
	private static final String[] ROSTER_QUERY = new String[] {
			"_id", "jid",
			"alias", "status_mode",
			"status_message", "Subscription",
			"startchat" };
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory()
			+ "/imoveim/";
	private boolean mIsShowOffline;
	private Map<String, Drawable> userpic = null;
	/**
	 * Maps an upper-cased startchat value to the list position of its first row, and is rebuilt on
	 * each requery.
	 */
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
	/**
	 * Number of the owner's rows whose Subscription is 'from' or 'to', as set by requery.
	 */
	int unAddCount = 0;	
	
	/**
	 * Full owner JID, built from the account preference plus '@' plus the server name, and passed
	 * as the owner_jid argument in both queries.
	 */
	String usr = "";
	/**
	 * 查询所有firstName首字母索引
	 */
	public HashMap<String, Integer> getAlphaIndex() {
		return alphaIndex;
	}

	public void setAlphaIndex(HashMap<String, Integer> alphaIndex) {
		this.alphaIndex = alphaIndex;
	}
	
	/**
	 * Replaces the avatar map rather than merging into it, then notifies so that visible rows look
	 * up their images in the new map.
	 */
	public void SetupImageList(Map<String, Drawable> faceList) {
		userpic = faceList;
		notifyDataSetChanged();
	}
	
	/**
	 * 根据联系人查询结果加载头像，并按首字母对联系人分组
	 * 
	 * @param cur
	 *            联系人查询结果对象
	 * @return 始终为0
	 */
	private int initData(Cursor cur) {
		String str[] = { "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
				"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
				"X", "Y", "Z", "#" };
		ChineseSpelling finder = ChineseSpelling.getInstance();
		Log.e("initData", "添加通信录");
		// 按首字母分组
		HashMap<String, List<String>> friends = new HashMap<String, List<String>>();
		if (cur.moveToFirst()) {
			// 第一条记录只加载头像，不参与分组
			String user_jid = cur.getString(cur
					.getColumnIndex("jid"));
			// Keeps only the part before '@', which is the avatar map's key; a jid without '@' is
			// kept whole.
			user_jid = user_jid.split("@")[0];
			userpic.put(user_jid, ImageUtil.getUserImageDrawable(user_jid));

			while (cur.moveToNext()) {
				user_jid = cur.getString(cur
						.getColumnIndex("jid"));
				user_jid = user_jid.split("@")[0];
				userpic.put(user_jid, ImageUtil.getUserImageDrawable(user_jid));
				// An empty user part throws here, since substring(0, 1) needs one character; an
				// empty pinyin result throws the same way below.
				String firstname = user_jid.substring(0, 1);
				// 如果是中文姓名，获取姓名拼音首字母
				String pinyin = finder.convert(firstname);
				char header = pinyin.substring(0, 1).charAt(0);

				String key = new StringBuilder().append(
						pinyin.substring(0, 1).charAt(0)).toString()
						.toUpperCase();
				// 如果不是姓名而为电话号码，则索引设为#
				try {
					// Only a single digit parses, and it is always at least 0, so '1' becomes '#'.
					// A letter throws NumberFormatException, which the empty catch swallows, so
					// the letter stays the key.
					if (new Integer(key) >= 0) {
						key = "#";
					}
				} catch (Exception ex) {
				}

				// Appends to the letter's list, creating that list on first use.
				if (friends.get(key) == null) {
					List<String> group = new ArrayList<String>();
					group.add(user_jid);
					friends.put(key, group);
				} else {
					List<String> group = friends.get(key);
					group.add(user_jid);
					friends.put(key, group);
				}
			}
		}

		return 0;
	}

	public NewFriendAdapter(Activity context) {
		// Layout 0 and a null cursor: rows are built by the overridden getView, and the cursor
		// arrives later through requery's changeCursor.
		super(context, 0, null, ROSTER_QUERY, null);
		mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
		userpic = new HashMap<String, Drawable>();
		usr = PreferenceUtils.getPrefString(mContext, "account", "");// 获取登录用户名
		usr+="@"+T.OPENFIRE_SERVERNAME;		
	}

	public void requery() {
		String roster_Condition = null;		
		String request_Condition = null;
		// Contacts plus chat_banner rows; 'from' and 'to' are the pending sides that the second
		// query counts.
		roster_Condition = "owner_jid" + "=?" + " and "
				+ "Subscription"
				+ " in( 'from','to','both','chat_banner')";
		request_Condition = "owner_jid" + "=?" + " and "
				+ "Subscription"
				+ " in( 'from','to')";
		
		Cursor cursor = mContentResolver.query(RosterProvider.CONTENT_URI, ROSTER_QUERY,
				roster_Condition, new String[] { usr }, SORT_ORDER);
		Cursor msgcursor = mContentResolver.query(RosterProvider.CONTENT_URI, new String[]{
				"count("+"alias"+")"}, 
				request_Condition,
				new String[] { usr }, SORT_ORDER);
		// An aggregate without GROUP BY returns one row even when nothing matches, so moveToFirst
		// succeeds and the count is 0.
		msgcursor.moveToFirst();
		unAddCount = msgcursor.getInt(0);
		msgcursor.close();
		
		getCursor();
		alphaIndex = new HashMap<String, Integer>();
		// Walks the sorted rows and records a position only when the upper-cased startchat value
		// changes; for example, values a, a, b give A→0 and B→2.
		if (cursor.moveToFirst()) {
			String senderStr = cursor.getString(cursor
					.getColumnIndex("startchat"));

			// A null startchat becomes the text 'null' through StringBuilder, so such rows index
			// under 'NULL'.
			String currentStr = new StringBuilder().append(senderStr).toString()
					.toUpperCase();

			alphaIndex.put(currentStr, cursor.getPosition());
			String preSenderStr = currentStr;
			while (cursor.moveToNext()) {
				String senderStr1 = cursor.getString(cursor
						.getColumnIndex("startchat"));
				String currentStr1 = new StringBuilder().append(senderStr1).toString()
						.toUpperCase();
				if (!preSenderStr.equals(currentStr1)) {
					alphaIndex.put(currentStr1, cursor.getPosition());
					preSenderStr = currentStr1;
				}

			}
		}
		// Written after the loop, so '☆' maps to 0 whatever the rows hold.
		alphaIndex.put("☆", 0);
		// changeCursor closes the previous cursor, and the new cursor must already be
		// positioned-independent since getView moves it explicitly.
		changeCursor(cursor);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		Cursor cursor = getCursor();
		// Views are filled by hand from the cursor row, not bound through the SimpleCursorAdapter
		// column mapping.
		cursor.moveToPosition(position);

		View v;
		String jid = cursor.getString(cursor
				.getColumnIndex("alias"));
		String Subscription = cursor.getString(cursor
				.getColumnIndex("Subscription"));
		
		// Type 1 is banner, 2 is chat_banner and 0 is any other value; the same number is stored
		// in typeView for the recycling check.
		int type;
		if (Subscription.equals("banner")) {
			type = 1;
		} else if (Subscription.equals("chat_banner")) {
			type = 2;
		} else {
			type = 0;
		}
		if (convertView == null) {
			if (Subscription.equals("banner")) {
				v = mLayoutInflater.inflate(R.layout.list_banner, null);
			} else if (Subscription.equals("chat_banner")) {
				v = mLayoutInflater.inflate(R.layout.book_listview_status_chat_item,
						parent, false);
				viewHolder = buildHolder(v, jid);
			} else {
				v = mLayoutInflater.inflate(R.layout.book_listview_status_item, parent,
						false);
				viewHolder = buildHolder(v, jid);
			}
			v.setTag(viewHolder);
			convertView = v;
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Reads back the type written on the last bind; a different type forces a fresh
			// inflate instead of reusing a view with the wrong layout.
			int currenttype = new Integer(viewHolder.typeView.getText()
					.toString());
			if (type != currenttype) {
				if (Subscription.equals("banner")) {
					v = mLayoutInflater.inflate(R.layout.list_banner, null);
				} else if (Subscription.equals("chat_banner")) {
					v = mLayoutInflater.inflate(
							R.layout.book_listview_status_chat_item, parent, false);
					viewHolder = buildHolder(v, jid);
				} else {
					v = mLayoutInflater.inflate(
							R.layout.book_listview_status_item, parent, false);
					viewHolder = buildHolder(v, jid);
				}
				v.setTag(viewHolder);
				convertView = v;
			}
		}
		// The split alias is both the displayed name and the avatar key, and the agree button
		// later reads this displayed text as the friend to add.
		String user_jid = XMPPHelper.splitJidAndServer(jid);
		viewHolder.jidView.setText(XMPPHelper.splitJidAndServer(jid));
		viewHolder.msgView.setText(XMPPHelper
				.convertNormalStringToSpannableString(mContext, user_jid, true));
		viewHolder.typeView.setText(new Integer(type).toString());
		viewHolder.unReadView.setVisibility(View.INVISIBLE);
		// 'from' rows offer to accept the request, and 'to' rows show that a request was sent;
		// every other subscription hides the button.
		if (Subscription.equals("from")) {
			viewHolder.deleteBtn.setText("同意加为好友");
			viewHolder.deleteBtn.setVisibility(View.VISIBLE);
		} else if (Subscription.equals("to")) {
			viewHolder.deleteBtn.setText("已发送好友请求");
			viewHolder.deleteBtn.setVisibility(View.VISIBLE);
		} else {
			viewHolder.deleteBtn.setVisibility(View.GONE);
		}
		Drawable d = userpic.get(user_jid);
		if (d == null) {
			viewHolder.imageView.setImageResource(R.drawable.name_pic);
		} else {
			viewHolder.imageView.setImageDrawable(d);
		}
		return convertView;
	}

	private static class ViewHolder {
		public ImageView imageView;// 头像
		public TextView jidView;// 联系人名称
		public TextView dataView;// 日期
		public TextView msgView;// 最近消息
		public TextView unReadView;// 是否已读
		public Button deleteBtn;
		public TextView typeView;
	}

	/**
	 * Builds the holder once per inflated view and attaches its button listener; mContext must be
	 * a NewFriendActivity, or the cast in the click fails.
	 */
	private ViewHolder buildHolder(View v, final String jid) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.jidView = (TextView) v.findViewById(R.id.recent_list_item_name);
		viewHolder.dataView = (TextView) v.findViewById(R.id.recent_list_item_time);
		viewHolder.msgView = (TextView) v.findViewById(R.id.recent_list_item_msg);
		viewHolder.unReadView = (TextView) v.findViewById(R.id.unreadmsg);
		viewHolder.deleteBtn = (Button) v.findViewById(R.id.agreeAdd_btn);
		viewHolder.imageView = (ImageView) v.findViewById(R.id.icon);
		viewHolder.typeView = (TextView) v.findViewById(R.id.recent_list_item_type);
		
		viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name is read from the button's parent at click time, so it follows whatever
				// row the recycled view shows now; the captured jid only reaches the log.
				TextView username = (TextView) ((View) v.getParent())
						.findViewById(R.id.recent_list_item_name);

				((NewFriendActivity) mContext).addFriend(username.getText()
						.toString());// 添加好友
				Log.e("war", "click 新的朋友:"+jid+" :"+username.getText()
						.toString());
			}
		});

		return viewHolder;
	}
	
	/**
	 * 删除聊天记录
	 * 
	 * @param JID
	 *            删除的jid
	 * @param userName
	 *            删除的备注名称
	 */
	void removeChatHistoryDialog(final String JID, final String userName) {
		// Asks for confirmation; only the positive button deletes, and the negative listener does
		// nothing itself.
		new CustomDialog.Builder(mContext)
				.setTitle(R.string.deleteChatHistory_title)
				.setMessage(
						mContext.getString(R.string.deleteChatHistory_text,
								userName, JID))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								removeChatHistory(JID);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}
	/**
	 * 删除聊天记录
	 * 
	 * @param JID
	 *            删除的jid
	 */	
	void removeChatHistory(final String JID) {
		// Deletes every ChatProvider row whose jid equals JID exactly; if no row matches, nothing
		// is deleted.
		this.mContentResolver.delete(ChatProvider.CONTENT_URI,
				"jid" + " = ?",
				new String[] { JID });
	}	

	/** The parent activity */
	private Activity mContext;
	/** The content resolver used to retrieve the contacts from the database */
	private ContentResolver mContentResolver;
	private LayoutInflater mLayoutInflater;
}
