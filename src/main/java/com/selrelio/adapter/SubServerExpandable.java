/*
 * Backs an expandable list with one group per server row whose main_server is not 1, read from
 * ServerProvider, and one child per roster contact or work entry owned by that server's account.
 * query() walks the server cursor once and runs two more queries per server, keyed by the account
 * JID (user_name@server_url) and the p5222 port. It stores the results as a list of Session lists
 * whose index matches the server cursor position. The servers cursor stays open and is shared:
 * getGroup, getGroupView, getChildView and getGroupPort all move or read its current row. Group
 * views show connection status and open profile or server settings screens, while child views show
 * contact or meeting-room names with pictures.
 */
package com.selrelio.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.activity.LoginActivity;
import com.selrelio.activity.PersonageSettingAct;
import com.selrelio.activity.SubServerSettingAct;
import com.selrelio.activity.UserSetupActivity;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.Session;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**SubServerExpandable
 * 子服务器（组）及其好友、会议室（子项）列表的Adapter
 */
public class SubServerExpandable extends BaseExpandableListAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Server rows kept for the adapter's life; a group position is used directly as a row position
	 * in this cursor.
	 */
	private  Cursor servers = null;
	/**
	 * Children per group, parallel to the servers rows: jids.get(i) holds the sessions for the
	 * server at cursor position i.
	 */
	private List<List<Session>> jids = null;
	private Map<String ,Drawable> userpic = null;
	/**
	 * Columns are read back by name through getColumnIndexOrThrow, so every name read below must
	 * appear in this projection or that call throws.
	 */
	private String[] server_projection = {"server_id","main_server","server_name","server_url",
			"user_name","user_password","status","p5222",
			"p7777","p9090"};
	/**
	 * Fixes the group order: servers sorted by URL, then by port.
	 */
	private String  	server_sortOrder= "server_url,p5222 ASC";
	private static final String[] roster_ROSTER_QUERY = new String[] { "_id", "jid", "alias",
			"status_mode", "status_message", "roster_group", "my_jid" , "Subscription" , "startchat",
			"owner_jid"};
	/**
	 * Only jid and owner_jid are used from these columns when building work children.
	 */
	private static final String[] work_ROSTER_QUERY = new String[] { "_id", "jid", "alias",
		"status_mode", "status_message", "Subscription" , "startchat",
		"is_admin", "roster_group","my_jid","owner_jid","p5222"};
	private static final String roster_SORT_ORDER = "my_jid ASC";
	private static final String work_SORT_ORDER = 	"startchat,my_jid ASC";
	/**
	 * Prefix of the roster WHERE clause; it ends inside an open quote so query() appends the owner
	 * JID, the closing quote and a port test. For user "bob", server "h" and port 5222 the tail
	 * becomes owner_jid = 'bob@h' and p5222 = 5222. Four fixed alias entries are excluded, and
	 * only 'headbar' or 'both' subscriptions are kept.
	 */
	private String roster_selectWhere = "alias<>'组织架构' and alias<>'新的朋友' and alias<>'会议室' and alias<>'消息群发' and "+
	   "Subscription in( 'headbar','both') and owner_jid = '";
	/**
	 * The constructor runs query() at once, so group and child data exist as soon as the adapter
	 * is built.
	 */
	public SubServerExpandable(Context context,Map<String,Drawable> data) {
		this.context = context;
		userpic = data;
		inflater = LayoutInflater.from(context);
		jids = new ArrayList<List<Session>>();
		query();
	}
	/**
	 * Rebuilds jids from the database; after the loop the servers cursor sits past its last row,
	 * which is why readers move it with moveToPosition before reading. If the provider returns
	 * null, servers is null, jids stays empty and getGroupCount reports 0.
	 */
	public void query()
	{
		// Cleared first so a repeated call does not append groups after the previous ones.
		jids.clear();
		ContentResolver mContentResolver = context.getContentResolver();
		String where = "main_server <> 1";
		servers = mContentResolver.query(ServerProvider.CONTENT_URI,server_projection, where, null,server_sortOrder);
		if(servers==null)
			return ;
		// Each pass adds one list to jids, empty or not, which keeps child lists aligned with
		// cursor positions.
		while(servers.moveToNext()){
			String serverName = servers.getString(servers.getColumnIndexOrThrow("server_url"));
			String my_id = servers.getString(servers.getColumnIndexOrThrow("user_name"));
			int p5222 = servers.getInt(servers.getColumnIndexOrThrow("p5222"));
			List<Session> chats = new ArrayList<Session>();
			// Roster children of this account, sorted by my_jid.
			Cursor roster_cursor = mContentResolver.query(RosterProvider.CONTENT_URI, roster_ROSTER_QUERY, roster_selectWhere+my_id+"@"+serverName+"' and p5222 = "+p5222,null, roster_SORT_ORDER);
			if (roster_cursor != null) {
				while(roster_cursor.moveToNext()){
					String jid = roster_cursor.getString(roster_cursor.getColumnIndexOrThrow("jid"));
					// The fourth argument, read back through getIs_group, is "false" for contacts;
					// getChildView uses it to pick the contact layout.
					chats.add(new Session(my_id,jid, serverName,"false",p5222));
				}
				roster_cursor.close();
			}
			// Work entries are matched on the same owner JID and port, sorted by startchat then
			// my_jid.
			Cursor work_cursor = mContentResolver.query(WorkProvider.CONTENT_URI, work_ROSTER_QUERY, "owner_jid = '"+my_id+"@"+serverName+"' and p5222 = "+p5222,null, work_SORT_ORDER);
			if(work_cursor != null){
				while(work_cursor.moveToNext()){
					 String jid = work_cursor.getString(work_cursor.getColumnIndexOrThrow("jid"));
					String owner_id = work_cursor.getString(work_cursor.getColumnIndexOrThrow("owner_jid"));
					work_cursor.getString(work_cursor.getColumnIndexOrThrow("p5222"));
					// A work child's id joins the entry and its owner with a semicolon, for
					// example "room" and "bob@h" become "room;bob@h".
					jid = jid+";"+owner_id;
					chats.add(new Session(my_id,jid, serverName,"true",p5222));
				}
				work_cursor.close();
			}
			// Added even when both queries found nothing, so the group still occupies its
			// position.
			jids.add(chats);
		}
		}
	
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns only the opposite id string; getChildSession gives the whole Session.
		return jids.get(groupPosition).get(childPosition).getOpposite_id();
	}

	public Session getChildSession(int groupPosition, int childPosition) {
		return jids.get(groupPosition).get(childPosition);
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are just positions, matching hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		SubHolder holder = null;
		// Inflates and caches the row's views once, then reuses them through the tag on recycled
		// rows.
		if (convertView == null) {
			holder = new SubHolder();
			convertView = inflater.inflate(R.layout.sub_server_item, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.ssi_iv_img);
			holder.tv = (TextView) convertView.findViewById(R.id.ssi_tv_text);
			holder.isAdmin=(ImageView) convertView.findViewById(R.id.isadmin_iv_img);
			convertView.setTag(holder);
		} else{
			holder = (SubHolder) convertView.getTag();
		}
		// getGroup also moves the cursor to this group's row; the next line moves it there again
		// before status is read.
		IdEntity entity = (IdEntity) this.getGroup(groupPosition);
		servers.moveToPosition(groupPosition);
		// Status 1, 2 or 3 greys the name text; 0, 4 and any other value leave the text color
		// unchanged.
		int status = servers.getInt(servers.getColumnIndexOrThrow("status"));
		switch (status) {
		case 0:
			break;
		case 1:
			holder.tv.setTextColor(Color.parseColor("#bababa"));
			break;
		case 2:
			holder.tv.setTextColor(Color.parseColor("#bababa"));
			break;
		case 3:
			holder.tv.setTextColor(Color.parseColor("#bababa"));
			break;
		case 4:
			break;
		default:
			break;
		}
		// Default label: the id passed twice through splitJidAndServer, keeping only the text
		// before the first underscore, so a result of "abc_2" shows as "abc".
		String id = jids.get(groupPosition).get(childPosition).getOpposite_id();
		String jid = new String(id);
		jid = XMPPHelper.splitJidAndServer(XMPPHelper.splitJidAndServer(jid));
		jid = jid.split("_")[0];
		holder.tv.setText(jid);
		// Work entries keep the derived label and get the meeting room icon; contacts replace it
		// with a name from alias, nickname and id, and show a stored head picture or the tx
		// fallback.
		if(jids.get(groupPosition).get(childPosition).getIs_group().equals("true")){
			holder.iv.setImageResource(R.drawable.meetingroom);
			holder.isAdmin.setImageResource(R.drawable.kb);
		}else{
			holder.isAdmin.setImageResource(R.drawable.crown);
			// Both lookups use the full child id and the group's port, so the same contact on
			// another port resolves separately.
			String alias = RosterProvider.getAlias(context.getContentResolver(), id,entity.getP5222());
			String nickName = RosterProvider.getNickName(context.getContentResolver(), id,entity.getNameServer(),entity.getP5222());
			holder.tv.setText(IdEntityUtil.getShowName(alias, nickName, id));
			Drawable d =ImageUtil.getHeadByNamePort(id,entity.getP5222());
			if (d == null)
				holder.iv.setImageResource(R.drawable.tx);
			else
				holder.iv.setImageDrawable(d);
		}
		return convertView;
	}
	/**
	 * Reads the port of whatever row the cursor is on, so callers must move it to the wanted group
	 * first, as getGroupView does.
	 */
	public int getGroupPort(){
		int p5222 = servers.getInt(servers.getColumnIndexOrThrow("p5222"));
		return p5222;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return jids.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Builds a new IdEntity from the row on each call, so callers get a fresh object rather
		// than a shared one.
		servers.moveToPosition(groupPosition);
		String server = servers.getString(servers.getColumnIndexOrThrow("server_url"));;
		String name = servers.getString(servers.getColumnIndexOrThrow("user_name"));;
		String pwd = servers.getString(servers.getColumnIndexOrThrow("user_password"));;
		int status = servers.getInt(servers.getColumnIndexOrThrow("status"));;
		int main = servers.getInt(servers.getColumnIndexOrThrow("main_server"));;
		int p5222 = servers.getInt(servers.getColumnIndexOrThrow("p5222"));
		int p7777 = servers.getInt(servers.getColumnIndexOrThrow("p7777"));
		int p9090 = servers.getInt(servers.getColumnIndexOrThrow("p9090"));
		String serverName = servers.getString(servers.getColumnIndexOrThrow("server_name"));
		return new IdEntity(name , pwd ,server,main,0,status,p5222,p7777,p9090,serverName);
	}

	@Override
	public int getGroupCount() {
		// A null cursor means zero groups.
		return servers == null? 0:servers.getCount();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	/**
	 * Reloads the stored identity by server URL and port; an empty password or a non-zero status
	 * starts LoginActivity with type 3 and the server's fields and returns false, otherwise it
	 * returns true.
	 */
	private boolean islogineds(IdEntity entity) {
		boolean result = false;
		IdEntity  tmpIde = IdEntityUtil.getIdEntityByServerPort(context.getContentResolver(), entity.getServerUrl(),entity.getP5222());
		if (TextUtils.isEmpty(tmpIde.getPwd()) || tmpIde.getStatus() != 0) {
			Intent toLoginActIntent = new Intent(context, LoginActivity.class);
			toLoginActIntent.putExtra("type", 3);
			toLoginActIntent.putExtra("user_name", entity.getName());
			toLoginActIntent.putExtra("server_id", entity.getServerUrl());
			toLoginActIntent.putExtra("main_server",entity.getMainServer());
			toLoginActIntent.putExtra("p5222",entity.getP5222());
			toLoginActIntent.putExtra("p7777",entity.getP7777());
			toLoginActIntent.putExtra("p9090",entity.getP9090());
			context.startActivity(toLoginActIntent);
			result  = false;
		}else{
			result = true;
		}
		return result;
	}
	@SuppressLint("NewApi") @Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			 View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = inflater.inflate(R.layout.sub_server_group, null);
			holder.ssg_iv_img = (ImageView) convertView.findViewById(R.id.ssg_iv_img);
			holder.ssg_tv_name = (TextView) convertView.findViewById(R.id.ssg_tv_name);
			holder.bar_iv_img = (TextView) convertView.findViewById(R.id.bar_iv_img);
			holder.ssg_tv_describe = (TextView) convertView.findViewById(R.id.ssg_tv_describe);
			holder.sub_server_text_me = (TextView) convertView.findViewById(R.id.sub_server_text_me);
			holder.sub_server_img_me = (ImageButton) convertView.findViewById(R.id.sub_server_img_me);
			holder.sub_server_text_server = (TextView) convertView.findViewById(R.id.sub_server_text_server);
			holder.sub_server_img_server = (ImageButton) convertView.findViewById(R.id.sub_server_img_server);
			holder.connectImg = (ImageView) convertView.findViewById(R.id.connectImg);
			holder.connectText = (TextView) convertView.findViewById(R.id.connectText);
			convertView.setTag(holder);
		} else{
			holder = (GroupHolder) convertView.getTag();
			
		}
		// The listeners below capture this entity and jid_tmp, so each click uses the group the
		// row was last bound to.
		final IdEntity entity = (IdEntity) this.getGroup(groupPosition);
		final String jid_tmp = entity.getNameServer();
		// Groups with no children are hidden with GONE instead of removed, so group positions
		// still match the cursor.
		if (getChildrenCount(groupPosition) == 0) {
			convertView.setVisibility(View.GONE);
		} else
			convertView.setVisibility(View.VISIBLE);
		// The text and the button both open the personal settings screen with the same extras.
		holder.sub_server_text_me.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					Intent toPersonageSettingActIntent = new Intent(  context, PersonageSettingAct.class);				
					toPersonageSettingActIntent.putExtra("now_user", entity);
					toPersonageSettingActIntent.putExtra(UserSetupActivity.INTENT_EXTRA_USERNAME, jid_tmp);
					context.startActivity(toPersonageSettingActIntent);
			}
		});
		holder.sub_server_img_me.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					Intent toPersonageSettingActIntent = new Intent(  context, PersonageSettingAct.class);	
					toPersonageSettingActIntent.putExtra("now_user", entity);
					toPersonageSettingActIntent.putExtra(UserSetupActivity.INTENT_EXTRA_USERNAME, jid_tmp);
					context.startActivity(toPersonageSettingActIntent);
			}
		});
		// The text and the button both open server settings; friend_id is the first child's
		// derived name, or an empty string when the group has no children.
		holder.sub_server_text_server.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String jid = "";
				if(jids.get(groupPosition).size()!=0){
					String id = jids.get(groupPosition).get(0).getOpposite_id();
					jid = new String(id);
					jid = XMPPHelper.splitJidAndServer(XMPPHelper.splitJidAndServer(jid));
					jid = jid.split("_")[0];
				}
					Intent toSubServerSettingActIntent = new Intent( context, SubServerSettingAct.class);				
					toSubServerSettingActIntent.putExtra("friend_id", jid);
					toSubServerSettingActIntent.putExtra("now_user", entity);
					context.startActivity(toSubServerSettingActIntent);
				}
		});
		holder.sub_server_img_server.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String jid = "";
				if(jids.get(groupPosition).size()!=0){
					String id = jids.get(groupPosition).get(0).getOpposite_id();
					jid = new String(id);
					jid = XMPPHelper.splitJidAndServer(XMPPHelper.splitJidAndServer(jid));
					jid = jid.split("_")[0];
				}
				Intent toSubServerSettingActIntent = new Intent(context, SubServerSettingAct.class);				
				toSubServerSettingActIntent.putExtra("friend_id", jid);
				toSubServerSettingActIntent.putExtra("now_user", entity);
				context.startActivity(toSubServerSettingActIntent);
				}
		});
		// Moved back to this group's row because getGroupPort and the reads below take the
		// cursor's current row.
		servers.moveToPosition(groupPosition);
		int port = getGroupPort();
		String serverName = servers.getString(servers.getColumnIndexOrThrow("server_name"));
		String server = servers.getString(servers.getColumnIndexOrThrow("server_url"));;
		servers.getString(servers.getColumnIndexOrThrow("user_name"));;
		int status = servers.getInt(servers.getColumnIndexOrThrow("status"));
		holder.ssg_tv_name.setText(serverName);
		// Shown as URL, underscore, port, for example "h_5222".
		holder.ssg_tv_describe.setText(server+"_"+port);
		// Status 0 shows the connected icon and label in green; 1 to 5 show the disconnected icon
		// and label in red; any other value leaves what the view already showed.
		switch (status) {
		case 0:
			holder.connectImg.setBackgroundResource(R.drawable.sz_connect);
			holder.connectText.setText("已连接");
			holder.connectText.setTextColor(Color.parseColor("#09BB07"));
			break;
		case 1:
			holder.connectImg.setBackgroundResource(R.drawable.sz_disconnect);
			holder.connectText.setText("已断开");
			holder.connectText.setTextColor(Color.parseColor("#E70525"));
			break;
		case 2:
			holder.connectImg.setBackgroundResource(R.drawable.sz_disconnect);
			holder.connectText.setText("已断开");
			holder.connectText.setTextColor(Color.parseColor("#E70525"));
			break;
		case 3:
			holder.connectImg.setBackgroundResource(R.drawable.sz_disconnect);
			holder.connectText.setText("已断开");
			holder.connectText.setTextColor(Color.parseColor("#E70525"));
			break;
		case 4:
			holder.connectImg.setBackgroundResource(R.drawable.sz_disconnect);
			holder.connectText.setText("已断开");
			holder.connectText.setTextColor(Color.parseColor("#E70525"));
			break;
		case 5:
			holder.connectImg.setBackgroundResource(R.drawable.sz_disconnect);
			holder.connectText.setText("已断开");
			holder.connectText.setTextColor(Color.parseColor("#E70525"));
			break;	
		default:
			break;
		}
		return convertView;
	}
	/**
	 * Caches the group row's views so findViewById runs only when a row is first inflated.
	 */
	class GroupHolder {
		TextView ssg_tv_name;
		TextView ssg_tv_describe;
		ImageView ssg_iv_img;
		TextView bar_iv_img;
		TextView sub_server_text_me;
		ImageButton sub_server_img_me;
		TextView sub_server_text_server;
		ImageButton sub_server_img_server;
		ImageView connectImg;
		TextView connectText;
	}
	/**
	 * Caches a child row's name text, picture and badge image.
	 */
	class SubHolder{
		TextView tv;
		ImageView iv;
		ImageView isAdmin;
	}

	/**
	 * Ids are positions, and a new query() can shift which server or child sits at a position.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	/**
	 * Builds a standalone row, full width and 100 pixels high, with text vertically centred and
	 * indented 50 pixels on the left.
	 */
	public TextView getGenericView(String string) {
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 100);
		TextView text = new TextView(context);
		text.setLayoutParams(layoutParams);
		text.setBackgroundResource(R.drawable.skin_group_list_item_normal);   
		text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		text.setPadding(50, 0, 0, 0);
		text.setText(string);
		return text;
	}
}
