/*
 * Lists the signed-in account's roster contacts from the roster content provider so the user can
 * tick members for a new group chat. requery builds a row filter from the stored account and the
 * fixed server port, counts one-way subscriptions, records where each startchat letter begins, and
 * swaps in the new cursor. getView picks a layout from the Subscription value, reuses a recycled
 * view only when its stored type matches, and binds name, avatar, letter header and checkbox. The
 * shared selection map is changed by the checkbox, the row click, selectedAll and unSeletedAll,
 * and each change reports the new size to the listener.
 */
package com.selrelio.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.ChineseSpelling;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.StatusMode;
import com.selrelio.util.T;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateRoomAdapter extends SimpleCursorAdapter {
	/**
	 * Maps a contact's full jid to the display name from IdEntityUtil.getShowName; its size is
	 * what the listener receives, and getDefRoomName reads one of its values.
	 */
	public HashMap<String, String> selection = new HashMap<String, String>();
	/**
	 * Correlated subquery that counts roster rows in the same roster_group as the outer row, which
	 * must be aliased main_result.
	 */
	private static final String COUNT_MEMBERS = "SELECT COUNT() FROM "
			+ "roster" + " inner_query WHERE "
			+ "inner_query." + "roster_group"
			+ " = main_result." + "roster_group";
	/**
	 * Rows with the same startchat value must be contiguous, because requery records a letter's
	 * position only when the value changes from the previous row.
	 */
	private static final String SORT_ORDER = "startchat" + ","
			+ "my_jid" + " ASC";
	private boolean mIsShowOffline;
	private Map<String, Drawable> userpic = null;
	/**
	 * Maps an uppercased startchat value to the cursor position of the first row carrying it;
	 * requery rebuilds it and always sets "☆" to 0.
	 */
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
	private static final String OFFLINE_EXCLUSION = "status_mode"
			+ " != " + StatusMode.offline.ordinal();
	private static final String COUNT_AVAILABLE_MEMBERS = COUNT_MEMBERS + " AND "
			+ "inner_query." + OFFLINE_EXCLUSION;
	/**
	 * The members column reads "available/total", so a group with 3 of 5 contacts not offline
	 * yields "3/5".
	 */
	private static final String[] GROUPS_QUERY_COUNTED = new String[] {
		"_id",
		"roster_group",
		"(" + COUNT_AVAILABLE_MEMBERS + ")" + " || '/' || ("+COUNT_MEMBERS
		+ ") AS " + "members"
	};

	private static final String[] ROSTER_QUERY = new String[] {
		"_id", "jid", "jid_and_port",
		"alias", "nick_name",
		"status_mode", "status_message",
		"roster_group", "Subscription",
		"startchat", "owner_jid", "p5222"
	};
	/**
	 * Number of roster rows with Subscription 'from' or 'to', set by requery.
	 */
	int unAddCount = 0;

	private Activity mContext;
	private ContentResolver mContentResolver;
	private LayoutInflater mLayoutInflater;

	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/imoveim/";
	/**
	 * Becomes account plus "@" plus the server name and is matched against owner_jid in requery.
	 */
	String usr = "";
	String port = "";
	HashMap<String, String> userHashMap = new HashMap<String, String>();

	/**
	 * No cursor is given here, so the list stays empty until requery calls changeCursor; the
	 * layout id 0 is not used because getView inflates its own layouts.
	 */
	public CreateRoomAdapter(Activity context) {
		super(context, 0, null, ROSTER_QUERY, null);
		mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
		 userpic = new HashMap<String, Drawable>();
		usr = PreferenceUtils.getPrefString(mContext,
				"account", "");
		usr += "@"+T.OPENFIRE_SERVERNAME;
		port = T.SERVER_PORT_5222;
	}

	public void setSelection(HashMap<String, String> selection) {
		// The map is kept by reference, so the caller and the adapter share it; no redraw is
		// triggered.
		this.selection = selection;
	}
	
	public void setUserHashMap(HashMap<String, String> userHashMap,String usr) {
		// Keys of this map are contacts shown without a checkbox whose rows ignore clicks; no
		// redraw is triggered.
		this.userHashMap = userHashMap;
	}
	
	public interface OnSelectionListener {
		public void onSelection(int selectioncount);
	}

    private OnSelectionListener selectionListener;

	public void setOnSelectionListener(OnSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	 public HashMap<String, Integer> getAlphaIndex() {
			// Returns the live map, but requery replaces it with a new instance, so a reference
			// held by a caller goes stale after the next requery.
			return alphaIndex;
		}
			public void setAlphaIndex(HashMap<String, Integer> alphaIndex) {
			this.alphaIndex = alphaIndex;
    }
	 
	           //将本地头像加载到列表中
			public void SetupImageList(Map<String,Drawable> faceList) {
				// getView looks avatars up in this map by the jid part before the server, so
				// replacing it and redrawing swaps every shown avatar.
				userpic = faceList;
				notifyDataSetChanged();
			}

			/**
			 * Caches an avatar for each row's jid part before '@'; the first row is handled before
			 * the loop because moveToNext starts from it.
			 */
			private int initData(Cursor cursor) {
				String[] CHINA26 = { "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
						"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
						"X", "Y", "Z" ,"#"};
				final ChineseSpelling finder = ChineseSpelling.getInstance();
				 Log.e("initData", "添加通信录");
				Map<String, List<String>> c26 = new HashMap<String, List<String>>();
				if (cursor.moveToFirst()) {
					String _jid = cursor.getString(cursor
							.getColumnIndex("jid")).split("@")[0];
					 userpic.put(_jid,ImageUtil.getUserImageDrawable(_jid)); 
					while (cursor.moveToNext()) {
						String nextJid = cursor.getString(cursor.getColumnIndex("jid")).split("@")[0];
						 userpic.put(nextJid,ImageUtil.getUserImageDrawable(nextJid)); 
						// Takes the first character, converts it with ChineseSpelling and keeps
						// the uppercased first character of the result.
						String firstname = nextJid.substring(0, 1);
						String t = finder.convert(firstname);
						t.substring(0, 1).charAt(0);
						String l = new StringBuilder().append(
								t.substring(0, 1).charAt(0)).toString().toUpperCase();
						try {
							// Parsing succeeds only for a digit, so "7" becomes "#"; letters throw
							// and the exception is swallowed, keeping the letter.
							if (new Integer(l) >= 0) {
								l = "#";
							}
						} catch (Exception e) {
						}
						// Appends the jid to its letter's list, creating the list the first time a
						// letter is seen.
						if (c26.get(l) == null) {
							List<String> list_c = new ArrayList<String>();
							list_c.add(nextJid);
							c26.put(l, list_c);
						} else {
							List<String> list_c = c26.get(l);
							list_c.add(nextJid);
							c26.put(l, list_c);
						}
					}
				}
				return 0;
			}
			
			/**
			 * Rebuilds the selection from every row of the current cursor and stops early if a
			 * position cannot be reached; it moves the shared cursor, which getView repositions on
			 * each call.
			 */
			public void selectedAll() {
				selection.clear();
				for (int x = 0; x < this.getCount(); x++) {
					boolean b = this.getCursor().moveToPosition(x);
					if (!b)
						break;
					String jid = this.getCursor().getString(
							this.getCursor().getColumnIndex("jid"));
					String nickName = this.getCursor().getString(
							this.getCursor().getColumnIndex("nick_name"));
					String alias = this.getCursor().getString(
							this.getCursor().getColumnIndex("alias"));
					selection.put(jid, IdEntityUtil.getShowName(alias, nickName, jid));
				}
				notifyDataSetChanged();
				selectionCallback();
			}

			/**
			 * Clearing also refreshes every checkbox, since getView sets each checkbox's state
			 * from selection.
			 */
			public void unSeletedAll() {
				selection.clear();
				notifyDataSetChanged();
				selectionCallback();
			}

	public void requery() {
		// Nothing is queried when usr is null or splitting it on "@" gives fewer than two parts.
		if (usr != null) {
			String[] info = usr.split("@");
			if(info.length >= 2) {
				// Keeps rows owned by the current account whose port column equals the configured
				// port and whose Subscription is in the list, and leaves out one fixed jid at the
				// server domain.
				String selectWhere = "owner_jid" + "='" + usr + "'"
						+ " and " + "jid" + " <> 'KEY错误@"+info[1]+"'"
						+ " and " + "p5222" + " = " + port + 
						" and " + "Subscription" + " in( 'from','to','both','chat_banner')";

				// Counts rows whose subscription is only 'from' or only 'to'; the result becomes
				// unAddCount.
				String selectRequestWhere = "owner_jid" + "='" + usr + "'" + 
						" and " + "Subscription" + " in( 'from','to')";

				Cursor cursor = mContentResolver.query(RosterProvider.CONTENT_URI,
						ROSTER_QUERY, selectWhere, null, SORT_ORDER);
				
				//查询未处理的请求
				Cursor msgcursor = mContentResolver.query(RosterProvider.CONTENT_URI,
						new String[]{"count(alias)"}, selectRequestWhere, null, SORT_ORDER);
				// An aggregate count returns exactly one row, so reading column 0 after
				// moveToFirst is enough.
				msgcursor.moveToFirst();
				unAddCount = msgcursor.getInt(0);
				msgcursor.close();
       
				getCursor();

				// For startchat values A, A, B the loop yields {A:0, B:2}; "☆" is then set to 0
				// after the loop, overriding any row whose value is "☆".
				alphaIndex = new HashMap<String, Integer>();
				if (cursor.moveToFirst()) {
					String startchat = cursor.getString(cursor
							.getColumnIndex("startchat"));
					String currentLetter = new StringBuilder().append(startchat)
							.toString().toUpperCase();
					alphaIndex.put(currentLetter, cursor.getPosition());

					String preletter = currentLetter;
					while (cursor.moveToNext()) {
						startchat = cursor.getString(cursor
								.getColumnIndex("startchat"));
						currentLetter = new StringBuilder().append(startchat)
								.toString().toUpperCase();
						if (!preletter.equals(currentLetter)) {
							alphaIndex.put(currentLetter, cursor.getPosition());
							preletter = currentLetter;
						}
					}
				}
				alphaIndex.put("☆", 0);
				// CursorAdapter.changeCursor closes the previous cursor and refreshes the list.
				changeCursor(cursor);			
			}
		}
	}
	
	/**
	 * With nothing selected the result is empty; otherwise the first value from HashMap iteration
	 * is used, whose order is not insertion order.
	 */
	public String getDefRoomName() {
		String roomName = "";
		int selected = selection.size();
		if(selected < 1) {
			roomName = "";
		} else if(selected >= 1) {
			Set<String> set = selection.keySet();
			Iterator iterator = set.iterator();
			String item = "";
			while (iterator.hasNext()) {
				item = selection.get(iterator.next());
				break;
			}
			// A name of six or more characters keeps its first five, so "abcdefg" becomes "abcde"
			// before the suffix is appended.
			if (item.length() >= 6) {
				item = item.substring(0, 5);
			}
			roomName = item + "等人的群聊";
		}
		return roomName;
	}

	/**
	 * Reads the previous row's startchat first, then moves back to this position before reading
	 * the row's own columns.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		String pre_startChar = null;
		if (position > 0) {
			cursor.moveToPosition(position -1);
			pre_startChar = cursor.getString(
					cursor.getColumnIndex("startchat"));
		}

		cursor.moveToPosition(position);
		String startChar = cursor.getString(
				cursor.getColumnIndex("startchat"));
		String jid = cursor.getString(cursor
				.getColumnIndex("jid"));

		String Subscription = cursor.getString(cursor
				.getColumnIndex("Subscription"));
		String jidandport = cursor.getString(cursor
				.getColumnIndex("jid_and_port"));
		final String nickName = cursor.getString(cursor
				.getColumnIndex("nick_name"));
		final String alias = cursor.getString(cursor
				.getColumnIndex("alias"));
	
		if (jidandport.indexOf("测试01") >= 0)
			Log.e("dd", "" + nickName);
		CreateRoomViewHolder viewHolder = null;
		// Type 0 is a normal contact, 1 is "banner" and 2 is "chat_banner"; it is written into
		// typeView so a recycled view is reused only when its stored type matches.
		int type = 0;
		if(Subscription.equals("banner")) {
			type = 1;
		} else if(Subscription.equals("chat_banner")) {
			type = 2;
		}
		if (convertView == null) {
			if(Subscription.equals("banner")) {
				convertView = mLayoutInflater.inflate(R.layout.list_banner, null);
			} else if(Subscription.equals("chat_banner")) {
				convertView = mLayoutInflater.inflate(
						R.layout.createroom_listview_status_chat_item, parent, false);
				viewHolder = buildHolder(convertView,jid);
			} else {
				convertView = mLayoutInflater.inflate(
						R.layout.createroom_listview_status_item, parent, false);
				viewHolder = buildHolder(convertView,jid);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CreateRoomViewHolder) convertView.getTag();
			// The stored type is parsed back from the text written at the end of the view's
			// previous bind.
			int type_pre = new Integer(viewHolder.typeView.getText().toString());
			if(type != type_pre) {
				if(Subscription.equals("banner")) {
					convertView = mLayoutInflater.inflate(R.layout.list_banner, null);
				} else if(Subscription.equals("chat_banner")) {
					convertView = mLayoutInflater.inflate(
							R.layout.createroom_listview_status_chat_item, parent, false);
					viewHolder = buildHolder(convertView, jid);
				} else {
					convertView = mLayoutInflater.inflate(
							R.layout.createroom_listview_status_item, parent, false);
					viewHolder = buildHolder(convertView, jid);
				}
				convertView.setTag(viewHolder);
			}
		}

		final CheckBox checkbox = viewHolder.isSelectCB;
		// Listeners are attached on every bind because they capture this position; they re-read
		// the cursor when clicked, since it may have moved meanwhile.
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				String jid = cursor.getString(cursor
						.getColumnIndex("jid"));
				boolean isSelected = checkbox.isChecked();
				checkbox.setChecked(isSelected);
				if (isSelected) {
					selection.put(cursor.getString(cursor.getColumnIndex("jid")),IdEntityUtil.getShowName(alias, nickName, jid));
					selectionCallback();
				} else {
					selection.remove(cursor.getString(cursor.getColumnIndex("jid")));
					selectionCallback();
				}
			}
		});
		viewHolder.front.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				String jid = cursor.getString(cursor.getColumnIndex("jid"));
				// Rows whose jid part is a key of userHashMap ignore clicks; other rows toggle the
				// checkbox and the selection together and report the new count.
				if(!userHashMap.containsKey(jid.split("@")[0])) {
					boolean isSelected = checkbox.isChecked();
					if (isSelected) {
						checkbox.setChecked(false);
						selection.remove(cursor.getString(cursor.getColumnIndex("jid")));
						selectionCallback();
					} else {
						checkbox.setChecked(true);
						selection.put(cursor.getString(cursor.getColumnIndex("jid")),IdEntityUtil.getShowName(alias, nickName, jid));
						selectionCallback();
					}
				}
			}
		});
		// The shown name is the alias, else the nickname, else the jid part, each cut to its first
		// 8 characters.
		String user_jid = XMPPHelper.splitJidAndServer(jid);
		String name = XMPPHelper.splitJidAndServer(alias);
		// Names longer than 8 characters keep only their first 8.
		if (!TextUtils.isEmpty(alias)) {
			if (name.length() > 8)
				name = name.substring(0, 8);
			viewHolder.jidView.setText(name);
		} else if (!TextUtils.isEmpty(nickName)) {
			String realNickname = nickName;
			if (realNickname.length() > 8)
				realNickname = realNickname
						.substring(0, 8);
			viewHolder.jidView.setText(realNickname);
		} else {
			String showJid = user_jid;
			if (showJid.length() > 8)
				showJid = showJid.substring(0, 8);
			viewHolder.jidView.setText(showJid);
		}
		// Preset members lose their checkbox; it is made visible again only for type 0 rows.
		if(userHashMap.get(user_jid) != null) {
			viewHolder.isSelectCB.setVisibility(View.GONE);
		} else {
			if(type == 0) 
			viewHolder.isSelectCB.setVisibility(View.VISIBLE);
		}
		viewHolder.msgView.setText(XMPPHelper.convertNormalStringToSpannableString(mContext, user_jid, true));
		viewHolder.typeView.setText(new Integer(type).toString());
		// The tick comes from selection, so a recycled view does not keep the previous row's
		// state.
		if (selection.get(jid) != null) {
			viewHolder.isSelectCB.setChecked(true);
		} else {
			viewHolder.isSelectCB.setChecked(false);
		}
		viewHolder.unReadView.setVisibility(View.INVISIBLE);

		// Show the letter header only on the first contact of each letter group
		if(type == 0) {
			// A header shows on the first row or when the letter changes: previous "A" and current
			// "B" shows "B", while "B" after "B" hides it.
			if(pre_startChar == null || !pre_startChar.equals(startChar)) {
				viewHolder.startChar.setVisibility(View.VISIBLE);
				viewHolder.startChar.setText(startChar);
			} else {
				viewHolder.startChar.setVisibility(View.GONE);
			}
		}
		Drawable d = userpic.get(user_jid);
		// Falls back to the default picture when no avatar is cached for this contact.
		if (d == null) {
			viewHolder.imageView.setImageResource(R.drawable.name_pic);
		} else {
			viewHolder.imageView.setImageDrawable(d);
		}
		return convertView;
	}
	
	private void selectionCallback(){
		// Reports the current selection size, or does nothing when no listener is set.
		if (selectionListener != null)
			selectionListener.onSelection(selection.size());
	}

	private CreateRoomViewHolder buildHolder(View convertView, String jid) {
		// Looks up the row's child views once so later binds reuse the references kept in the
		// view's tag.
		CreateRoomViewHolder holder = new CreateRoomViewHolder();
		holder.jidView = (TextView) convertView
				.findViewById(R.id.recent_list_item_name);
		holder.dataView = (TextView) convertView
				.findViewById(R.id.recent_list_item_time);
		holder.msgView = (TextView) convertView
				.findViewById(R.id.recent_list_item_msg);
		holder.unReadView = (TextView) convertView.findViewById(R.id.unreadmsg);
		holder.deleteBtn = (Button) convertView.findViewById(R.id.agreeAdd_btn);
		holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
		holder.startChar = (TextView) convertView.findViewById(R.id.startChar);
		holder.typeView = (TextView) convertView.findViewById(R.id.recent_list_item_type);
		holder.isSelectCB = (CheckBox) convertView.findViewById(R.id.isselect_cb);
		holder.front = (RelativeLayout)convertView.findViewById(R.id.front);
		return holder;
	}

	void removeChatHistory(String JID) {
		// Deletes every chat row whose jid equals the argument, passed as a bound parameter.
		mContentResolver.delete(ChatProvider.CONTENT_URI,
				"jid" + " = ?", new String[] { JID });
	}

	/**
	 * Choosing yes deletes the contact's chat history; choosing no only closes the dialog.
	 */
	void removeChatHistoryDialog(final String JID, String userName) {
		new CustomDialog.Builder(mContext)
				.setTitle(R.string.deleteChatHistory_title)
				.setMessage(
						mContext.getString(R.string.deleteChatHistory_text,
								userName, JID))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								removeChatHistory(JID);
							}
						}).setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	/**
	 * Cached as the row view's tag; typeView carries the row type that getView compares when
	 * recycling.
	 */
	private static class CreateRoomViewHolder {
		TextView jidView;
		TextView dataView;
		TextView msgView;
		TextView unReadView;
		TextView startChar;
		TextView typeView;
		Button deleteBtn;
		ImageView imageView;
		CheckBox isSelectCB;
		RelativeLayout front;
	}
}
