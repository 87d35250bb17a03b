/*
 * Shows roster contacts as a checkable list for picking members. requery loads roster rows whose
 * Subscription is 'from', 'to', 'both' or 'chat_banner', sorted by startchat. It records the first
 * row position of each upper-cased startchat value in alphaIndex and then swaps in the new cursor.
 * getView picks a layout from the row's Subscription and reads the checkbox state from the shared
 * selection map, which checkbox clicks also write. It takes the avatar from userpic. The adapter
 * starts with no cursor, so rows appear only after requery supplies one.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.ChineseSpelling;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.StatusMode;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class CreateTaskAdapter extends SimpleCursorAdapter {

	/**
	 * Correlated subquery that counts roster rows in the same roster_group as the outer row, so an
	 * outer query using it must alias its table as main_result.
	 */
	private static final String COUNT_MEMBERS = "SELECT COUNT() FROM "
			+ "roster"
			+ " inner_query WHERE inner_query.roster_group = main_result.roster_group";

	/**
	 * Sorts by startchat, then by my_jid ascending. requery relies on rows sharing a startchat
	 * value being adjacent.
	 */
	private static final String SORT_ORDER = "startchat" + ","
			+ "my_jid" + " ASC";

	/**
	 * Built from the ordinal of StatusMode.offline, so reordering that enum changes which stored
	 * status_mode value is excluded.
	 */
	private static final String OFFLINE_EXCLUSION = "status_mode"
			+ " != " + StatusMode.offline.ordinal();

	private static final String COUNT_AVAILABLE_MEMBERS = COUNT_MEMBERS
			+ " AND inner_query." + OFFLINE_EXCLUSION;

	/**
	 * The members column yields available/total per group; for example, a group with 7 rows of
	 * which 3 are not offline gives "3/7".
	 */
	private static final String[] GROUPS_QUERY_COUNTED = {
			"_id", "roster_group",
			"(" + COUNT_AVAILABLE_MEMBERS + ") || '/' || (" + COUNT_MEMBERS
					+ ") AS members" };

	/**
	 * Used both as the superclass's from-columns and as the projection in requery; getView reads
	 * alias and Subscription, and requery reads startchat.
	 */
	private static final String[] ROSTER_QUERY = new String[] {
			"_id", "jid", "alias",
			"status_mode", "status_message",
			"Subscription", "startchat" };

	private ContentResolver mContentResolver;

	private Activity mContext;
	private LayoutInflater mLayoutInflater;
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/imoveim/";
	
	/**
	 * Maps the alias with its server part split off to "1" for each checked contact; entries are
	 * removed when unchecked.
	 */
	public HashMap<String, String> selection = new HashMap<String, String>();

	private boolean mIsShowOffline;
	
	/**
	 * Layout 0, a null cursor and null target ids are passed because getView inflates and binds
	 * its own rows.
	 */
	public CreateTaskAdapter(Activity context) {

		super(context, 0, null, ROSTER_QUERY, null);

		mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);

		userpic = new HashMap<String, Drawable>();

	}

	/**
	 * Replaces the reference rather than copying, so later checkbox clicks change the caller's map
	 * directly.
	 */
	public void setSelection(HashMap<String, String> selection) {
		this.selection = selection;
	}

	/**
	 * Returns the map built by the latest requery: upper-cased startchat value to its first row
	 * position, with "☆" always mapped to 0.
	 */
	public HashMap<String, Integer> getAlphaIndex() {
		return alphaIndex;
	}

	public void setAlphaIndex(HashMap<String, Integer> alphaIndex) {
		this.alphaIndex = alphaIndex;
	}

	/**
	 * Avatars keyed by the user part of the jid; SetupImageList swaps the whole map and redraws so
	 * getView picks up the new images.
	 */
	private Map<String, Drawable> userpic = null;
    public void SetupImageList(Map<String, Drawable> faceList )
    {
    	userpic = faceList;
    	notifyDataSetChanged();
    }

    HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
    /**
     * Set by requery to the number of rows whose Subscription is 'from' or 'to'.
     */
    int unAddCount = 0;
	/**
	 * Loads an avatar for each row into userpic and groups user names under a one-character key:
	 * the first character of the name is passed through finder.convert, and the first character of
	 * the result, upper-cased, becomes the key.
	 */
	private int initData(Cursor cursor) {
		String[] indexStr = new String[] { "☆", "A", "B", "C", "D", "E", "F",
				"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
				"T", "U", "V", "W", "X", "Y", "Z", "#" };

		ChineseSpelling finder = ChineseSpelling.getInstance();

		// 获得通信录
		Log.e("initData", "添加通信录");

		HashMap<String, List<String>> sortRankUser_all = new HashMap<String, List<String>>();

		String firstLetterStr = null;

		if (cursor.moveToFirst()) {

			String _uJid = cursor.getString(cursor.getColumnIndex("jid"));
			// Keeps the text before the first "@"; a jid with no "@" stays whole.
			_uJid = _uJid.split("@")[0];

			userpic.put(_uJid, ImageUtil
					.getUserImageDrawable(_uJid));
			while (cursor.moveToNext()) {
				String s_uJid = cursor.getString(cursor.getColumnIndex("jid"));
				// 此处好友是不含“@”的。
				s_uJid = s_uJid.split("@")[0];
				userpic.put(s_uJid, ImageUtil
						.getUserImageDrawable(s_uJid));
				// 获得好友的名字中的第一个字符
				String temp = s_uJid.substring(0, 1);
				temp = finder.convert(temp);
				char firstChar = temp.substring(0, 1).charAt(0);
				firstLetterStr = String.valueOf(temp.substring(0, 1).charAt(0));
				firstLetterStr = firstLetterStr.toUpperCase();
				// A key that parses as a non-negative integer, that is a digit 0–9, is replaced by
				// "#"; any other character throws and keeps its letter key.
				try {
					int i = new Integer(firstLetterStr);
					if (i >= 0) {
						firstLetterStr = "#";
					}
				} catch (Exception e) {

				}

				// The first name for a key creates its list; later names append to it.
				if (sortRankUser_all.get(firstLetterStr) == null) {
					List<String> propName = new ArrayList<String>();
					propName.add(s_uJid);

					sortRankUser_all.put(firstLetterStr, propName);
				} else {
					List<String> propName = sortRankUser_all
							.get(firstLetterStr);
					propName.add(s_uJid);
					sortRankUser_all.put(firstLetterStr, propName);
				}
			}

		}

		return 0;

	}

	public void requery() {

		// The display query covers four subscription values, while the count query covers only
		// 'from' and 'to'.
		String selectWhere = "Subscription in( 'from','to','both','chat_banner')";
		String selectRequestWhere = "Subscription in( 'from','to')";
		Cursor cursor = mContentResolver.query(RosterProvider.CONTENT_URI,
				ROSTER_QUERY, selectWhere, null, SORT_ORDER);
		Cursor msgcursor = mContentResolver.query(RosterProvider.CONTENT_URI,
				new String[]{"count(alias)"}, selectRequestWhere, null, SORT_ORDER);
		// A count query always returns exactly one row, so moving to the first row and reading
		// column 0 is enough.
		msgcursor.moveToFirst();
		unAddCount = msgcursor.getInt(0);
		msgcursor.close();
        getCursor();

		// Rebuilt on each call so positions from the previous cursor never mix with the new one.
		alphaIndex = new HashMap<String, Integer>();

		if (cursor.moveToFirst()) {
			// 遍历
			String startchat = cursor.getString(cursor.getColumnIndex("startchat"));
			// String.valueOf turns a null startchat into "null". For example, startchat values
			// "a","a","b" give {"A":0,"B":2}, because only the first row of each run is recorded.
			String currentLetter = String.valueOf(startchat);
			currentLetter = currentLetter.toUpperCase();
			alphaIndex.put(currentLetter, cursor.getPosition());// ("A", 0)
			String preletter = currentLetter;
			while (cursor.moveToNext()) {
				startchat = cursor.getString(cursor.getColumnIndex("startchat"));
				currentLetter = String.valueOf(startchat);
				currentLetter = currentLetter.toUpperCase();
				if (!preletter.equals(currentLetter)) {
					alphaIndex.put(currentLetter, cursor.getPosition());
					preletter = currentLetter;
				}
			}
		}
		// Set after the loop, so "☆" always points at row 0 even if a startchat value produced the
		// same key.
		alphaIndex.put("☆", 0);
		
		// changeCursor closes the previous cursor, so nothing may keep using it after this call.
		changeCursor(cursor);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		final String jid = cursor.getString(cursor.getColumnIndex("alias"));
		final String isShip = cursor.getString(cursor.getColumnIndex("Subscription"));
		
		int type = 0;
		CreateTaskViewHolder viewHolder;
		// Row type is 0 for ordinary rows, 1 for "banner" and 2 for "chat_banner"; it is stored in
		// typeView so recycled views can be checked.
		if(isShip.equals("banner")){
			type = 1;
		}else if(isShip.equals("chat_banner")){
			type=2;
		}
		if (convertView == null) {
			if(isShip.equals("banner")){
				convertView = mLayoutInflater.inflate(R.layout.list_banner, null);
				viewHolder = null;
			}else if(isShip.equals("chat_banner")){
				convertView = mLayoutInflater
						.inflate(R.layout.createroom_listview_status_chat_item,
								parent, false);
				viewHolder = buildHolder(convertView, jid);
				}else{
					convertView = mLayoutInflater
							.inflate(R.layout.createroom_listview_status_item,
									parent, false);
					viewHolder = buildHolder(convertView, jid);
					}
			convertView.setTag(viewHolder);
		} else {
			// A recycled view keeps the layout of its earlier row, so when the stored type differs
			// from this row's type, a fresh layout and holder replace it.
			viewHolder = (CreateTaskViewHolder) convertView.getTag();
			// the row type of a recycled view is kept in its type view
			int type_pre = new Integer(viewHolder.typeView.getText().toString());
			if(type!=type_pre){
				if(isShip.equals("banner")){
					convertView = mLayoutInflater.inflate(R.layout.list_banner, null);
				}else if(isShip.equals("chat_banner")){
					convertView = mLayoutInflater
							.inflate(R.layout.createroom_listview_status_chat_item,
									parent, false);
					viewHolder = buildHolder(convertView, jid);
					}else{
						convertView = mLayoutInflater
								.inflate(R.layout.createroom_listview_status_item,
										parent, false);
						viewHolder = buildHolder(convertView, jid);
						}
				convertView.setTag(viewHolder);
			}
		}
		CheckBox checkbox = viewHolder.isSelectCB;
		final CheckBox temp = checkbox;
		// The listener is set again on every bind, so it always refers to this row's position
		// rather than the one the view showed before.
		checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cursor is reread at click time; by the time onClick runs the CheckBox has
				// already toggled, so isChecked reports the new state.
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				if (temp.isChecked()) {
					temp.setChecked(true);
					// Selection is keyed by the alias with the server part split off, as the
					// checked-state lookup below and the room's members are.
					selection.put(XMPPHelper.splitJidAndServer(cursor.getString(cursor.getColumnIndex("alias"))), "1");
				} else {
					temp.setChecked(false);
					selection.remove(XMPPHelper.splitJidAndServer(cursor.getString(cursor.getColumnIndex("alias"))));
				}

			}
		});

		// The alias with its server split off is the key shared by selection and userpic.
		String user_jid = XMPPHelper.splitJidAndServer(jid);
		viewHolder.jidView.setText(XMPPHelper.splitJidAndServer(jid));
		// 解析消息记录，显示表情
		viewHolder.msgView.setText(XMPPHelper.convertNormalStringToSpannableString(mContext, user_jid, true));
		
		viewHolder.typeView.setText(new Integer(type).toString());
		// With an empty alias that has a selection entry, setChecked is not called, so the box
		// keeps whatever state the recycled view had.
		if (selection.get(user_jid) != null) {
			if (jid.equals("") == false)
				viewHolder.isSelectCB.setChecked(true);
		} else {
			viewHolder.isSelectCB.setChecked(false);
		}
		viewHolder.unReadView.setVisibility(View.INVISIBLE);
		// Falls back to the name_pic drawable when no avatar was loaded for this user.
		Drawable d = userpic.get(user_jid);
		if (d == null) {
			viewHolder.imageView.setImageResource(R.drawable.name_pic);
		} else {
			viewHolder.imageView.setImageDrawable(d);
		}

		return convertView;
	}

	/**
	 * Looks up each child view once per inflated row so binding avoids repeated findViewById
	 * calls.
	 */
	private CreateTaskViewHolder buildHolder(View convertView, final String jid) {
		CreateTaskViewHolder holder = new CreateTaskViewHolder();
		holder.jidView = (TextView) convertView
				.findViewById(R.id.recent_list_item_name);
		holder.dataView = (TextView) convertView
				.findViewById(R.id.recent_list_item_time);
		holder.msgView = (TextView) convertView
				.findViewById(R.id.recent_list_item_msg);
		holder.unReadView = (TextView) convertView
				.findViewById(R.id.unreadmsg);
		holder.deleteBtn = (Button) convertView
				.findViewById(R.id.agreeAdd_btn);
		holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
		holder.typeView = (TextView) convertView.findViewById(R.id.recent_list_item_type);
		holder.isSelectCB = (CheckBox) convertView
				.findViewById(R.id.isselect_cb);

		return holder;
	}

	/**
	 * Deletes every chat record whose jid equals the given value.
	 */
	void removeChatHistory(String JID) {
		mContentResolver.delete(ChatProvider.CONTENT_URI,
				"jid" + " = ?", new String[] { JID });
	}

	/**
	 * Asks for confirmation first; only the positive button calls removeChatHistory, and the
	 * negative button just closes the dialog.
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
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	private static class CreateTaskViewHolder {

		TextView jidView;
		TextView msgView;
		TextView dataView;
		TextView unReadView;
		Button deleteBtn;
		ImageView imageView;
		TextView typeView;
		CheckBox isSelectCB;
	}
}
