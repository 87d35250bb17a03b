/*
 * Binds the logged-in identity's roster rows from RosterProvider to a contact list. requery()
 * loads the main identity and queries roster rows for that owner and port. It also counts the
 * pending subscription rows and indexes where each startchat group begins, then swaps in the new
 * cursor. getView reads the current row and the row before it from that cursor. It picks one of
 * three layouts by Subscription, shows a section header only where startchat changes, and fixes
 * the labels of the first three positions. A confirmation dialog deletes a contact's chat rows
 * from ChatProvider.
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
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.ChineseSpelling;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.L;
import com.selrelio.util.StatusMode;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookAdapter extends SimpleCursorAdapter {

	/**
	 * Maps each uppercased startchat value to the cursor position of the first row in its group,
	 * plus "☆" mapped to 0. requery() rebuilds it, and setAlphaIndex can replace it from outside.
	 */
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

	/**
	 * Null until SetupImageList supplies a map, and initData222222 puts into it, so that method
	 * needs the map set first.
	 */
	private Map<String, Drawable> userpic = null;

	public HashMap<String, Integer> getAlphaIndex() {
		return alphaIndex;
	}

	public void setAlphaIndex(HashMap<String, Integer> alphaIndex) {
		this.alphaIndex = alphaIndex;
	}

	public void SetupImageList(Map<String, Drawable> faceList) {
		userpic = faceList;
	}

	/**
	 * Caches a drawable for each row's jid local part (the text before "@") in userpic, then files
	 * the local parts into c26 by the uppercased first letter of their converted spelling. The
	 * method always returns 0.
	 */
	private int initData222222(Cursor cursor) {
		String[] ss = { "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
				"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
				"W", "X", "Y", "Z", "#" };
		ChineseSpelling finder = ChineseSpelling.getInstance();
		Log.e("initData", "添加通信录");
		HashMap<String, List<String>> c26 = new HashMap<String, List<String>>();
		if (cursor.moveToFirst()) {
			String _jid = cursor.getString(cursor
					.getColumnIndex("jid")).split("@")[0];
			userpic.put(_jid, ImageUtil.getUserImageDrawable(_jid));
			while (cursor.moveToNext()) {
				_jid = cursor.getString(cursor.getColumnIndex("jid"))
						.split("@")[0];
				userpic.put(_jid, ImageUtil.getUserImageDrawable(_jid));
				String firstname = _jid.substring(0, 1);
				String t = finder.convert(firstname);
				String l = (t.substring(0, 1).charAt(0) + "").toUpperCase();
				// A letter that parses as an integer goes to the "#" bucket, so "7" becomes "#".
				// For a non-digit such as "Z", the NumberFormatException is swallowed and "Z" is
				// kept.
				try {
					if (new Integer(l) >= 0)
						l = "#";
				} catch (Exception e) {

				}
				// The first jid seen for a letter creates that letter's list, and later ones are
				// appended to it.
				if (c26.get(l) == null) {
					List<String> list_c = new ArrayList<String>();
					list_c.add(_jid);
					c26.put(l, list_c);
				} else {
					List<String> list_c = c26.get(l);
					list_c.add(_jid);
					c26.put(l, list_c);
				}

			}
		}
		return 0;
	}

	/**
	 * In SQL, ASC binds only to my_jid, and startchat sorts by the default ascending order.
	 * Because rows are sorted by startchat first, each startchat group is contiguous, which the
	 * alphaIndex scan and the header logic rely on.
	 */
	private static final String SORT_ORDER = "startchat" + ","
			+ "my_jid" + " ASC";

	/**
	 * Compares against the enum ordinal, so status_mode must hold ordinals, and reordering
	 * StatusMode changes which rows count as offline.
	 */
	private static final String OFFLINE_EXCLUSION = "status_mode"
			+ " != " + StatusMode.offline.ordinal();

	/**
	 * This correlated subquery refers to the alias main_result, so it is only valid inside a query
	 * whose outer table carries that alias.
	 */
	private static final String COUNT_MEMBERS = "SELECT COUNT() FROM "
			+ "roster" + " inner_query WHERE inner_query."
			+ "roster_group" + " = main_result." + "roster_group";

	private static final String COUNT_AVAILABLE_MEMBERS = COUNT_MEMBERS
			+ " AND inner_query." + OFFLINE_EXCLUSION;

	/**
	 * The members column yields "available/total", for example "3/10" when 3 of 10 group members
	 * are not offline.
	 */
	private static final String[] GROUPS_QUERY_COUNTED = { "_id",
			"roster_group",
			"(" + COUNT_AVAILABLE_MEMBERS + ") || '/' || (" + COUNT_MEMBERS
					+ ") AS members" };

	public static final String BOOK_HEAD_1 = "邀请新用户";
	public static final String BOOK_HEAD_2 = "群聊";

	/**
	 * Serves both as the query projection and as the from-columns handed to SimpleCursorAdapter.
	 */
	private static final String[] ROSTER_QUERY = { "_id",
			"jid", "jid_and_port",
			"alias", "nick_name",
			"status_mode", "status_message",
			"roster_group", "Subscription",
			"startchat", "owner_jid",
			"p5222" };

	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/imoveim/";

	private LayoutInflater mLayoutInflater;
	private ContentResolver mContentResolver;
	private boolean mIsShowOffline;

	/**
	 * Number of rows for the owner whose Subscription is 'from' or 'to'. It is shown as the badge
	 * on the invite row.
	 */
	int unAddCount = 0;
	
	private IdEntity nowEntity;
	private Activity mContext;

	public BookAdapter(Activity context) {
		// Starts with no cursor and no to-views, because rows are bound in getView rather than by
		// SimpleCursorAdapter's column mapping. A list shows nothing until requery() runs.
		super(context, 0, null, ROSTER_QUERY, null);
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mLayoutInflater = LayoutInflater.from(mContext);
		 
	}

	/**
	 * Does nothing to the cursor when no main identity is logged in, so the list keeps its
	 * previous contents.
	 */
	public void requery() {
		nowEntity = IdEntityUtil.getLoginedMainIdEntity(mContentResolver);
		String owen = null;
		if (nowEntity == null) {
			owen = "暂无主通讯";
		} else {
			owen = nowEntity.getNameServer();
		}
		Cursor allCursor = mContentResolver.query(RosterProvider.CONTENT_URI, ROSTER_QUERY, null, null,
				SORT_ORDER);
		if (allCursor != null)
			allCursor.close();
		if (nowEntity != null) {
			// the owner name is passed as a selection argument
			String selectWhere = "alias" + "<>'组织架构'   and "
					+ "Subscription"
					+ " in( 'headbar','both') and " + "owner_jid"
					+ " = ? and " + "p5222" + " = "
					+ nowEntity.getP5222();
			String selectRequestWhere = "owner_jid" + " = ?"
					+ "  and " + "Subscription"
					+ " in( 'from','to'"
					+ ") and p5222 = " + nowEntity.getP5222();
			Cursor cursor = mContentResolver.query(RosterProvider.CONTENT_URI,
					ROSTER_QUERY, selectWhere, new String[] { owen }, SORT_ORDER);
			Cursor msgcursor = mContentResolver.query(RosterProvider.CONTENT_URI,
					new String[] { "count(alias)" }, selectRequestWhere,
					new String[] { owen }, SORT_ORDER);
			// A count query returns one row, so reading column 0 after moveToFirst gives the
			// total.
			msgcursor.moveToFirst();
			unAddCount = msgcursor.getInt(0);
			msgcursor.close();
			Log.e("show name", "unAddCount:" + unAddCount);
			getCursor();
			// Worked example: rows with startchat A, A, B give {A=0, B=2}, and then "☆"=0 is
			// added. A null startchat becomes the key "NULL" through the + "" concatenation.
			alphaIndex = new HashMap<String, Integer>();
			if (cursor.moveToFirst()) {
				cursor.getString(cursor
						.getColumnIndex("jid"));
				String startchat = cursor.getString(cursor
						.getColumnIndex("startchat"));
				String currentItemStr = startchat + "";
				currentItemStr = currentItemStr.toUpperCase();
				alphaIndex.put(currentItemStr, cursor.getPosition());
				String preletter = currentItemStr;
				while (cursor.moveToNext()) {
					cursor.getString(cursor
							.getColumnIndex("jid"));
					startchat = cursor.getString(cursor
							.getColumnIndex("startchat"));
					currentItemStr = startchat + "";
					currentItemStr = currentItemStr.toUpperCase();
					if (!preletter.equals(currentItemStr)) {
						alphaIndex.put(currentItemStr, cursor.getPosition());
						preletter = currentItemStr;
					}
				}
			}
			alphaIndex.put("☆", 0);
			// swapCursor hands back the old cursor without closing it, so it is closed here.
			Cursor oldCursor = swapCursor(cursor);
			if (oldCursor != null)
				oldCursor.close();
		}
	}

	public IdEntity getNowIdEntity() {
		return nowEntity;
	}

	/**
	 * Reads the given column from the cursor's next row onward and builds a quoted, comma-joined
	 * list, for example values a, b, a give "'a','b'". A value is skipped when its text already
	 * occurs in the built string. The cursor is closed afterwards, and an empty cursor yields "".
	 */
	private String getOnItem(Cursor cursor, String Columns) {
		String items = "";
		while (cursor.moveToNext()) {
			String temp = cursor.getString(cursor.getColumnIndexOrThrow(Columns));
			if (items.indexOf(temp) < 0)
				items += "'" + temp + "'" + ",";
		}
		cursor.close();
		if (items.length() > 0)
			items = items.substring(0, items.length() - 1);
		return items;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String pre_startChar = null;
		Cursor Cursor = getCursor();
		
		// The previous row's startchat is read before moving to this row, because the header shows
		// only when the two differ.
		if(position>0){
			Cursor.moveToPosition(position - 1);
			pre_startChar = Cursor.getString(Cursor.getColumnIndex("startchat"));
		}
		Cursor.moveToPosition(position);
		String jidandport = Cursor.getString(Cursor
				.getColumnIndex("jid_and_port"));
		String nickName = Cursor.getString(Cursor
				.getColumnIndex("nick_name"));
		if(jidandport.indexOf("啊66")>=0)
			Log.e("dd", "____"+nickName);
		String startChar = Cursor.getString(Cursor
				.getColumnIndex("startchat"));
		String jid = Cursor.getString(Cursor
				.getColumnIndex("alias"));
		String real_jid = Cursor.getString(Cursor
				.getColumnIndex("jid"));
		jid = getJid(jid);
		String Subscription =Cursor.getString(Cursor
				.getColumnIndex("Subscription")); 
		int port=Cursor.getInt(Cursor
				.getColumnIndex("p5222"));
		
		ViewHolder viewHolder = null;

		// 0 is a normal contact, 1 is banner and 2 is chat_banner. The number is written into
		// typeView so a recycled view can reveal which layout it was built for.
		int type =0;
		if(Subscription.equals("banner")){
			type =1;
		}else if(Subscription.equals("chat_banner")){
			type =2;
		}
				
		if (convertView == null) {
			
			if(Subscription.equals("banner")){
				convertView=mLayoutInflater.inflate(R.layout.list_banner, null);
			}else if(Subscription.equals("chat_banner")){
				convertView = mLayoutInflater.inflate(
						R.layout.book_listview_chat_item, parent, false);
				viewHolder = buildHolder(convertView, jid);
			}else{
				convertView = mLayoutInflater.inflate(
						R.layout.book_listview_item, parent, false);
				viewHolder = buildHolder(convertView, jid);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled view built for a different type is discarded and re-inflated, since the
			// three layouts hold different child views.
			int type_pre = new Integer(viewHolder.typeView.getText().toString());
			if(type !=type_pre){
				if(Subscription.equals("banner")){
					convertView=mLayoutInflater.inflate(R.layout.list_banner, null);
				}else if(Subscription.equals("chat_banner")){
					convertView = mLayoutInflater.inflate(
							R.layout.book_listview_chat_item, parent, false);
					viewHolder = buildHolder(convertView, jid);
				}else{
					convertView = mLayoutInflater.inflate(
							R.layout.book_listview_item, parent, false);
					viewHolder = buildHolder(convertView, jid);
				}
				convertView.setTag(viewHolder);
			}
		}
		if(type==0){
			// Example: if positions 3 and 4 both have startchat "B", row 4 hides its header and
			// row 3 shows "B".
			if ((pre_startChar != null) && pre_startChar.equals(startChar)){
				viewHolder.startChartView.setVisibility(View.GONE);
			}
			else {
				viewHolder.startChartView.setVisibility(View.VISIBLE);
				viewHolder.startChartView.setText(startChar);
			}
		}else{
			viewHolder.startChartView.setVisibility(View.GONE);
		}
		String user_jid = XMPPHelper.splitJidAndServer(jid);
		String name = XMPPHelper.splitJidAndServer(jid);
		// Fixed header rows never show a section letter.
		if (name.equals(BOOK_HEAD_1)) {
			viewHolder.startChartView.setVisibility(View.GONE);
		} else if (name.equals(BOOK_HEAD_2)) {
			viewHolder.startChartView.setVisibility(View.GONE);
		}else if("消息群发".equals(name)){
			viewHolder.startChartView.setVisibility(View.GONE);
		}
		// For these special nicknames jidView is left untouched here. Its text then comes from the
		// position labels below or from the recycled view.
		if ("新的朋友".equals(nickName)|| "会议室".equals(nickName)|| "消息群发".equals(nickName)) {
		}else{
			if (nickName != null && nickName.trim().length() > 0) {
				viewHolder.jidView.setText(nickName);
			} else if (jid != null && jid.trim().length() > 0) {
				// Falls back to the part of the alias before "@" when there is no nickname.
				String nickname = jid.split("@")[0];
				int length = nickname.length();
				// Names longer than 8 characters keep their first 8, e.g. "abcdefghij" (10)
				// becomes "abcdefgh".
				if (length > 8) 
					nickname = nickname.substring(0, 8);
				viewHolder.jidView.setText(nickname);
			}
		}

		viewHolder.msgView.setText(XMPPHelper.convertNormalStringToSpannableString(mContext, user_jid, true));
		
		viewHolder.typeView.setText(new Integer(type).toString());

		// Fixed rows get fixed icons. Only the invite row's badge shows unAddCount, and only when
		// it is above 0.
		if (user_jid.equals("组织架构")) {
			viewHolder.imageView.setImageResource(R.drawable.chart);
			viewHolder.unReadView.setVisibility(View.INVISIBLE);
		} else if (user_jid.equals("群聊")) {
			viewHolder.imageView.setImageResource(R.drawable.meetingroom2);
			viewHolder.unReadView.setVisibility(View.INVISIBLE);
		} else if (user_jid.equals("邀请新用户")) {
			viewHolder.imageView.setImageResource(R.drawable.newuser);
			viewHolder.unReadView.setText(new Integer(unAddCount).toString());
			if(unAddCount>0){
				viewHolder.unReadView.setVisibility(View.VISIBLE);
			}else{
				viewHolder.unReadView.setVisibility(View.GONE);
			}
		} else {
				if(position==1){
					viewHolder.imageView.setImageResource(R.drawable.mass_message);
					viewHolder.unReadView.setVisibility(View.INVISIBLE);
				}else{
					// Looks up the avatar by jid and port, and uses R.drawable.tx when none is
					// found.
					Drawable d = ImageUtil.getHeadByNamePort(real_jid,port);
					if(d == null){
						viewHolder.imageView.setImageResource(R.drawable.tx);
					}else{
						viewHolder.imageView.setImageDrawable(d);
					}
					viewHolder.unReadView.setVisibility(View.INVISIBLE);
				}
		}
		// Labels for positions 0 to 2 are set by position alone, overriding any nickname written
		// above.
		if(position ==0){
			viewHolder.jidView.setText("邀请新用户");
		}
		else if(position ==1)
			 viewHolder.jidView.setText("消息群发");
		else if(position ==2)
			 viewHolder.jidView.setText("群聊");
		String text = viewHolder.jidView.getText().toString();
		if(!TextUtils.isEmpty(text)){
			  L.e("text", "________"+text);
			  viewHolder.jidView.setText(text);
		}
			
		// Runs last, so it hides the unread badge on every row but the invite row, whose badge
		// counts the pending requests.
		if (!user_jid.equals("邀请新用户"))
			viewHolder.unReadView.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * An alias starting with either literal prefix is replaced by BOOK_HEAD_1 or BOOK_HEAD_2.
	 * getView then compares against those fixed labels, for example for header hiding and icons.
	 */
	private static String getJid(String jid) {
		if (jid.startsWith("新的朋友")) {
			jid = BOOK_HEAD_1;
		} else if (jid.startsWith("会议室")) {
			jid = BOOK_HEAD_2;
		}
		return jid;
	}

	/**
	 * Looks up the row's child views once so recycled views can reuse them. The delete button's
	 * listener captures the jid the holder was built with, not the jid of any later row.
	 */
	private ViewHolder buildHolder(View convertView, String jid) {
		ViewHolder holder = new ViewHolder();
	
		holder.jidView = (TextView) convertView
				.findViewById(R.id.recent_list_item_name);
		holder.dataView = (TextView) convertView
				.findViewById(R.id.recent_list_item_time);
		holder.msgView = (TextView) convertView
				.findViewById(R.id.recent_list_item_msg);
		holder.unReadView = (TextView) convertView.findViewById(R.id.unreadmsg);
		holder.deleteBtn = (Button) convertView.findViewById(R.id.recent_del_btn);
		holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
		if (jid.equals("邀请新用户") || jid.equals("群聊")) {
			holder.imageView.setVisibility(View.VISIBLE);

		}
		holder.typeView = (TextView) convertView
				.findViewById(R.id.recent_list_item_type);
		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (jid.equals("邀请新用户")) {
					Log.e("war", "click 邀请新用户");
				}
			}

		});
		holder.startChartView = (TextView) convertView
				.findViewById(R.id.serverinfo);

		return holder;
	}

	/**
	 * Deletes every ChatProvider row whose jid equals JID, with the value bound as a selection
	 * argument.
	 */
	void removeChatHistory(final String JID) {
		mContentResolver.delete(ChatProvider.CONTENT_URI,
				"jid" + " = ?", new String[] { JID });
	}

	/**
	 * Only the positive button deletes, and the negative button just closes the dialog. The
	 * message is formatted from the string resource with userName and JID in that order.
	 */
	void removeChatHistoryDialog(final String JID, final String userName) {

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
						}).setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create()
				.show();
	}
}
