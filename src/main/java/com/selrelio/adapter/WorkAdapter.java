/*
 * Lists rooms from the work provider whose owner_jid equals the stored account plus server suffix,
 * sorted by startchat and then my_jid. The constructor builds that owner id as usr, and requery
 * queries with it and swaps in the new cursor. getView reuses row layouts by a type recorded in
 * each row and shows the alias text before its first underscore as the name. It also loads a room
 * picture by room id and port, falling back to a default icon. getWorksList reads the same alias
 * prefixes from the current cursor.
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
import com.selrelio.db.WorkProvider;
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

public class WorkAdapter extends SimpleCursorAdapter {
	private static final String COUNT_MEMBERS = "SELECT COUNT() FROM work inner_query WHERE inner_query."
			+ "roster_group"
			+ " = main_result."
			+ "roster_group";
	/**
	 * Rows come back grouped by startchat, with my_jid ascending inside each group.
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
	 * getView reads is_admin, alias, jid, Subscription, roster_group and p5222 by name, and
	 * requery filters on owner_jid and p5222, so those columns must stay listed.
	 */
	private static final String[] ROSTER_QUERY = { "_id",
			"jid", "alias", "p5222", "status_mode",
			"status_message", "Subscription","startchat","is_admin","roster_group","my_jid","owner_jid" };
	private LayoutInflater mLayoutInflater;
	private Activity mContext;
	private ContentResolver mContentResolver;
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/imoveim/";
	private boolean mIsShowOffline;
	private Map<String,Drawable> userpic = null;
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>() ;
	int unAddCount = 0;
	public HashMap<String, Integer> getAlphaIndex() {
		return alphaIndex;
	}
	public void setAlphaIndex(HashMap<String, Integer> alphaIndex) {
		this.alphaIndex = alphaIndex;
	}
	/**
	 * The owner id that requery matches against owner_jid. It is the account preference plus "@"
	 * and T.OPENFIRE_SERVERNAME, fixed when the adapter is built.
	 */
	String usr = "";
	public WorkAdapter(Activity context) {
		super(context, 0, null, ROSTER_QUERY, null);
		mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
		// Starts as an empty map so initData can add pictures before any SetupImageList call.
		userpic = new HashMap<String, Drawable>();
		usr = PreferenceUtils.getPrefString(mContext, "account", "");
		usr += ("@"+T.OPENFIRE_SERVERNAME);
	}

	public void SetupImageList(Map<String,Drawable> faceList){
		userpic = faceList;
		// notifyDataSetChanged makes the list rebind its rows after the map is replaced.
		notifyDataSetChanged();
	}
	
	/**
	 * Caches each row's picture in userpic, keyed by the jid part before '@' (bob@host gives bob).
	 * It groups those names in c26 by the uppercased first letter of ChineseSpelling.convert
	 * applied to their first character.
	 */
	private int initData(Cursor c){
		String[] ss = new String[] {"☆","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"}; 
		ChineseSpelling finder = ChineseSpelling.getInstance(); 
		Log.e("initData", "添加通信录");
		HashMap<String, List<String>> c26 = new HashMap<String, List<String>>();
		if(c.moveToFirst()){
			String _jid = c.getString(c.getColumnIndex("jid"));
			_jid = _jid.split("@")[0];
			userpic.put(_jid, ImageUtil.getUserImageDrawable(_jid));
			while (c.moveToNext()) {
				_jid = c.getString(c.getColumnIndex("jid"));
				_jid = _jid.split("@")[0];
				userpic.put(_jid, ImageUtil.getUserImageDrawable(_jid));
				// substring(0, 1) needs a non-empty name before '@'. A jid starting with '@' gives
				// an empty name here, and the call throws StringIndexOutOfBoundsException.
				String firstname = _jid.substring(0, 1);
				String t =finder.convert(firstname);
				
				String l = new StringBuilder(String.valueOf(t.substring(0, 1).charAt(0))).toString().toUpperCase();
				// digits are grouped under "#"
				 try {
					 // A letter makes new Integer throw NumberFormatException, which is caught
					 // below, so the row keeps its letter. A digit such as 7 parses and is filed
					 // under #.
					 if (new Integer(l).intValue() >= 0 ) {
						l = "#"; 
					 }
				} catch (Exception e) {
				}
				// The first name seen for a letter creates its list, and later names are appended
				// to it.
				if(c26.get(l) == null){
					List<String> list_c = new ArrayList<String>();
					list_c.add(_jid);
					c26.put(l, list_c);
				}else{
					List<String> list_c = c26.get(l);
					list_c.add(_jid);
					c26.put(l, list_c);
				}
			}
			
		}
		return 0;
	}
	/**
	 * Loads only rooms owned by usr whose port column equals T.SERVER_PORT_5222. The previous
	 * cursor is closed here.
	 */
	public void requery() {
		// The port value is concatenated into the SQL text, while the owner is bound through the ?
		// argument.
		String where = "owner_jid" + "=? and " +
		"p5222"+" = " + T.SERVER_PORT_5222;
		Cursor c = mContentResolver.query(WorkProvider.CONTENT_URI,ROSTER_QUERY, where, new String[] { usr },SORT_ORDER);

		Cursor old = getCursor();
		Log.e("way-room", "会议室数量："+c.getCount());
		// swapCursor returns the old cursor without closing it, hence the explicit close. The old
		// != c check keeps the cursor open if the same one is returned again.
		swapCursor(c);
		if (old != null && old != c)
			old.close();
	}

	public ArrayList<String> getWorksList() {
		ArrayList<String> al = new ArrayList<String>();
		Cursor cursor = getCursor();
		if(cursor != null){
			// Rewinding to -1 makes moveToNext start at row 0, wherever getView last left the
			// cursor.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()){
				String jid = cursor.getString(cursor
						.getColumnIndex("alias"));
				if(!TextUtils.isEmpty(jid)){
					// Null or empty aliases are skipped. Example: aliases room1_abc and room2 give
					// [room1, room2]. A null cursor gives an empty list.
					String name = jid.split("_")[0];
					
					al.add(name);
				}
			}
			return al;
			
		}
		return al;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		int is_admin = cursor.getInt(cursor.getColumnIndex("is_admin"));
		String jid = cursor.getString(cursor
				.getColumnIndex("alias"));
		String roomName = cursor.getString(cursor
				.getColumnIndex("jid"));
		String un_read_type = cursor
				.getString(cursor
						.getColumnIndex("Subscription"));
		String rosterGroup = cursor.getString(cursor
				.getColumnIndex("roster_group"));
		int port = cursor.getInt(cursor
				.getColumnIndex("p5222"));
		// The row kinds are the same as in the roster list: 0 plain, 1 banner, 2 chat_banner. This
		// query does not filter Subscription, so any value other than banner or chat_banner gives
		// 0.
		int type = 0;
		if(un_read_type.equals("banner"))
			type = 1;
		else if(un_read_type.equals("chat_banner"))
			type = 2;
		ViewHolder viewHolder = null;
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
			
			// A recycled view whose recorded type differs from this row's is replaced by a freshly
			// inflated layout. A matching view is rebound as it is.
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
		// The name is the text from splitJidAndServer cut at its first underscore, so room1_abc
		// shows room1.
		viewHolder.jidView.setText(XMPPHelper.splitJidAndServer(jid).split("_")[0]);
		viewHolder.msgView.setText(XMPPHelper.convertNormalStringToSpannableString(mContext, user_jid, true));
		viewHolder.typeView.setText(new Integer(type).toString());
		// The unread badge is hidden on every bind in this adapter.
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
		
		// The picture is looked up by the jid column plus "@conference." and the server name,
		// together with the row's port. A null result falls back to meetingroom2, and either way
		// the recycled view's old image is replaced.
		Drawable d = ImageUtil.getHeadByNamePort(roomName+"@conference."+T.OPENFIRE_SERVERNAME,port);
		if(d == null)
			viewHolder.imageView.setImageResource(R.drawable.meetingroom2);
		else
			viewHolder.imageView.setImageDrawable(d);
		return convertView;
	}
	/**
	 * Binds the child views of one row layout and attaches no click listener to the button, unlike
	 * the roster adapter's version.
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
		return viewHolder;
	}

	/**
	 * Removes all chat rows whose jid equals JID, with JID bound as the selection argument.
	 */
	void removeChatHistory(String JID) {  
		mContentResolver.delete(ChatProvider.CONTENT_URI, "jid" + " = ?",
				new String[] { JID });  
	}  
	
	/**
	 * Shows a confirmation dialog with userName and JID as the message's format arguments. The yes
	 * button runs removeChatHistory, and the no handler does nothing further.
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
