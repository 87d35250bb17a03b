/*
 * Lists roster rows whose Subscription is from, to, both or chat_banner, sorted by startchat and
 * then my_jid. requery loads that cursor and counts the from and to rows into unAddCount. It also
 * builds alphaIndex from the first position of each startchat group, then hands the cursor to the
 * adapter. getView picks a row layout per Subscription, reuses a recycled view only when its
 * recorded type matches, and shows a button with request text on from and to rows. A click on that
 * button passes the row's alias to the hosting NewFriendActivity.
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
import com.selrelio.util.StatusMode;
import com.selrelio.util.XMPPHelper;

import java.util.HashMap;
import java.util.Map;

public class UserSearchAdapter extends SimpleCursorAdapter {
	private static final String COUNT_MEMBERS = "SELECT COUNT() FROM roster inner_query WHERE inner_query."
			+ "roster_group"
			+ " = main_result."
			+ "roster_group";
	/**
	 * Ordering by startchat first keeps rows that share a startchat value next to each other,
	 * which the grouping loop in requery relies on.
	 */
	private static final String SORT_ORDER = "startchat" + ","+ "my_jid"+" ASC";
	private static final String OFFLINE_EXCLUSION = "status_mode"
			+ " != " + StatusMode.offline.ordinal();
	private static final String COUNT_AVAILABLE_MEMBERS = COUNT_MEMBERS
			+ " AND inner_query." + OFFLINE_EXCLUSION;
	private static final String[] GROUPS_QUERY_COUNTED = {
			"_id",
			"roster_group",
			"(" + COUNT_AVAILABLE_MEMBERS + ") || '/' ||" + " (" + COUNT_MEMBERS
					+ ") AS " + "members" };
	/**
	 * These are the columns requery fetches. getView reads alias and Subscription by name and
	 * requery reads startchat, so those must stay in this list.
	 */
	private static final String[] ROSTER_QUERY = { "_id",
			"jid", "alias", "status_mode",
			"status_message", "Subscription","startchat" };
	private LayoutInflater mLayoutInflater;
	private Activity mContext;
	private ContentResolver mContentResolver;
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/imoveim/";
	private boolean mIsShowOffline;
	private Map<String,Drawable> userpic = null;
	/**
	 * Maps an uppercased startchat value to the cursor position of its first row. requery replaces
	 * the whole map, so a reference taken earlier through getAlphaIndex goes stale.
	 */
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>() ;
	/**
	 * Number of rows with Subscription from or to at the last requery, counted over non-null alias
	 * values.
	 */
	int unAddCount = 0;
	public HashMap<String, Integer> getAlphaIndex() {
		return alphaIndex;
	}
	public void setAlphaIndex(HashMap<String, Integer> alphaIndex) {
		this.alphaIndex = alphaIndex;
	}
	public UserSearchAdapter(Activity context) {
		// The adapter starts with no cursor and layout id 0. getView is overridden and never uses
		// that id, and the list has no rows until requery supplies a cursor.
		super(context, 0, null, ROSTER_QUERY, null);
		mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
	}

	public void SetupImageList(Map<String,Drawable> faceList){
		userpic = faceList;
	}
	public void requery() {
		String selectWhere = "Subscription in( 'from','to','both','chat_banner')";
		// The from and to subset matches the rows that getView gives a visible button.
		String selectRequestWhere = "Subscription in( 'from','to')";
		Cursor c = mContentResolver.query(RosterProvider.CONTENT_URI, ROSTER_QUERY, selectWhere, null,
				SORT_ORDER);
		Cursor msgcursor = mContentResolver.query(RosterProvider.CONTENT_URI, new String[]{"count(alias)"},
				selectRequestWhere, null, SORT_ORDER);
		// count() always yields one row, even when nothing matches, so moveToFirst succeeds and
		// the value read is then 0.
		msgcursor.moveToFirst();
		unAddCount  = msgcursor.getInt(0);
		msgcursor.close();
		Cursor old = getCursor();
		alphaIndex = new HashMap<String, Integer>() ;
		// A new position is recorded only when the uppercased value changes. Example: startchat
		// values a, a, b at positions 0, 1, 2 give {A=0, B=2}.
		if(c.moveToFirst()){
			String l = c.getString(c.getColumnIndex("startchat"));
			// String.valueOf turns a null startchat into the text null, so such rows fall under
			// the key NULL.
			String beforeletter = new StringBuilder(String.valueOf(l)).toString().toUpperCase();
			alphaIndex.put(beforeletter, c.getPosition());
			String preletter = beforeletter;
			while(c.moveToNext()){
				l = c.getString(c.getColumnIndex("startchat"));
				String curletter = new StringBuilder(String.valueOf(l)).toString().toUpperCase();
				if(!preletter.equals(curletter)){
					alphaIndex.put(curletter, c.getPosition());
					preletter = curletter;
				}
				

			}
		}
		// This entry is written last, so ☆ always maps to position 0 even if a startchat group
		// used that key.
		alphaIndex.put("☆", 0);
		// changeCursor closes the previous cursor, so the old one needs no separate close.
		changeCursor(c);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		String jid = cursor.getString(cursor
				.getColumnIndex("alias"));
		String un_read_type = cursor
				.getString(cursor
						.getColumnIndex("Subscription"));
		// Type 0 is an ordinary row, 1 a banner and 2 a chat_banner. The rows requery loads never
		// have banner, so for them the type is 0 or 2.
		int type = 0;
		if(un_read_type.equals("banner"))
			type = 1;
		else if(un_read_type.equals("chat_banner"))
			type = 2;
		ViewHolder viewHolder = null;
		// A new view gets the layout for its row kind, and its holder is stored as the tag so
		// later recycling can reach the child views.
		if(convertView == null)
		{
			if (un_read_type.equals("banner")) {
				convertView = mLayoutInflater.inflate(R.layout.list_banner, null);
				
			} else {
				if (un_read_type.equals("chat_banner")) {
					convertView = mLayoutInflater.inflate(
							R.layout.book_listview_status_chat_item, parent, false);
					viewHolder = buildHolder(convertView,jid);
					
				} else {
					convertView = mLayoutInflater.inflate(R.layout.book_listview_status_item,parent, false);
					viewHolder = buildHolder(convertView,jid);	
				}
			}
			convertView.setTag(viewHolder);
		}
		else 
		{
			viewHolder = (ViewHolder) convertView.getTag();
			
			// The earlier row's type is read back from typeView. For example, a view last used for
			// a chat_banner row (2) and now needed for a both row (0) gets a freshly inflated
			// layout, because the two layouts differ.
			int type_pre = new Integer(viewHolder.typeView.getText().toString());
			if (type != type_pre) {
				if (un_read_type.equals("banner")) {
					convertView = mLayoutInflater.inflate(R.layout.list_banner, null);

				} else {
					if (un_read_type.equals("chat_banner")) {
						convertView = mLayoutInflater.inflate(R.layout.book_listview_status_chat_item, parent, false);
						viewHolder = buildHolder(convertView,jid);
					} else {
						convertView = mLayoutInflater.inflate(R.layout.book_listview_status_item, parent, false);
						viewHolder = buildHolder(convertView,jid);
					}
				}
				convertView.setTag(viewHolder);
			}
		}
		
		String user_jid = XMPPHelper.splitJidAndServer(jid);
		viewHolder.jidView.setText(XMPPHelper.splitJidAndServer(jid));
		viewHolder.msgView.setText(XMPPHelper.convertNormalStringToSpannableString(mContext, user_jid, true));
		// Recording the type here is what lets the recycle check above compare layouts on the next
		// reuse.
		viewHolder.typeView.setText(new Integer(type).toString());
		// The button tag carries the raw alias value, which the click handler passes to addFriend.
		viewHolder.deleteBtn.setTag(jid);
		// The picture and the unread badge are reset on every bind, so a recycled view does not
		// keep the previous row's values.
		viewHolder.imageView.setImageResource(R.drawable.username_pic);
		viewHolder.unReadView.setVisibility(View.INVISIBLE);
		//加入添加 删除好友按钮
		if (un_read_type.equals("from")) {
			//请求
			viewHolder.deleteBtn.setText("同意加为好友");
			viewHolder.deleteBtn.setVisibility(View.VISIBLE);
		}else if(un_read_type.equals("to")){
			//请求等待
			viewHolder.deleteBtn.setText("已发送好友请求");
			viewHolder.deleteBtn.setVisibility(View.VISIBLE);
		}else{
			//正常显示
			viewHolder.deleteBtn.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
	 * Binds the child views of a row layout. The click handler adds the jid of the row shown, which
	 * getView puts on the button.
	 */
	private ViewHolder buildHolder(View convertView,String jid){
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.jidView = (TextView) convertView
				.findViewById(R.id.recent_list_item_name);
		viewHolder.dataView = (TextView) convertView
				.findViewById(R.id.recent_list_item_time);
		viewHolder.msgView = (TextView) convertView
				.findViewById(R.id.recent_list_item_msg);
		viewHolder.unReadView = (TextView) convertView
				.findViewById(R.id.unreadmsg);	
		viewHolder.deleteBtn = (Button) convertView
				.findViewById(R.id.agreeAdd_btn);
		viewHolder.imageView = (ImageView) convertView
				.findViewById(R.id.icon);
		viewHolder.typeView = (TextView) convertView
				.findViewById(R.id.recent_list_item_type);
		
		// The cast of mContext requires the adapter to be built with a NewFriendActivity. With any
		// other Activity, a click throws ClassCastException.
		viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((NewFriendActivity)mContext).addFriend((String) v.getTag());
				Log.e("war", "click 新的朋友:"+v.getTag());
			}
		});
		return viewHolder;
	}

	/**
	 * Deletes every chat row whose jid column equals JID, with JID bound as the selection argument
	 * rather than placed into the SQL text.
	 */
	void removeChatHistory(String JID) {  
		mContentResolver.delete(ChatProvider.CONTENT_URI, "jid" + " = ?",
				new String[] { JID });  
	}  
	
	/**
	 * Asks for confirmation first and passes userName and JID as format arguments of
	 * deleteChatHistory_text. Only the yes button calls removeChatHistory.
	 */
	void removeChatHistoryDialog(final String JID, String userName) { 
		new CustomDialog.Builder(mContext)
				.setTitle(R.string.deleteChatHistory_title)
				.setMessage(
						mContext.getString(R.string.deleteChatHistory_text, userName,
								JID))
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
	
}
