/*
 * Builds a two-level contact list for the logged-in account from the roster content provider. It
 * runs one query for the group rows with their member and online counts, then one query per group
 * for that group's contacts. requery swaps both lists and notifies the view, and every getter
 * reads them by position, so group i of mGroups pairs with list i of mRosters. configureTreeHeader
 * redraws the pinned group header with a fading alpha.
 */
package com.selrelio.adapter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.activity.MainActivity;
import com.selrelio.db.RosterProvider;
import com.selrelio.ui.iphonetreeview.IphoneTreeHeaderAdapter;
import com.selrelio.ui.iphonetreeview.IphoneTreeView;
import com.selrelio.ui.pulltorefresh.PullToRefreshScrollView;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.StatusMode;
import com.selrelio.util.T;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主界面的联系人分组树：当前账号的好友按 roster_group 分组，分组行显示“在线数/人数”。
 * 行视图带 R.id.xxx01（分组位置）和 R.id.xxx02（好友位置，分组行为 -1）两个标签，供长按菜单使用。
 */
public class RosterAdapter extends BaseExpandableListAdapter implements IphoneTreeHeaderAdapter {

	// 名册里的 新的朋友、消息群发 等栏目和别人发来的好友请求（from）不在树里
	private static final String SELECTION = "owner_jid = ? and p5222 = ?"
			+ " and Subscription in ('both', 'to', 'none')";

	/**
	 * members counts the rows in each group, and online counts those whose status_mode is above
	 * zero, because in SQLite the comparison yields 1 or 0.
	 */
	private static final String[] GROUPS_QUERY = new String[] { "_id", "roster_group",
			"count(_id) as members", "sum(status_mode > 0) as online" };

	private static final String[] ROSTER_QUERY = new String[] { "_id", "jid", "alias",
			"status_mode", "status_message" };

	private MainActivity mMainActivity;
	private ContentResolver mContentResolver;
	private LayoutInflater mInflater;
	/**
	 * mGroups and mRosters are parallel lists indexed by group position; both start empty, so
	 * every count is zero before the first requery.
	 */
	private List<Group> mGroups = new ArrayList<Group>();
	private List<List<Roster>> mRosters = new ArrayList<List<Roster>>();

	public class Group {
		private String groupName;
		private int members;
		private int online;

		public String getGroupName() {
			return groupName;
		}
	}

	public class Roster {
		private String jid;
		private String alias;
		private int statusMode;
		private String statusMessage;

		public String getJid() {
			return jid;
		}

		public String getAlias() {
			return alias;
		}
	}

	/**
	 * 分组树和它外面的下拉刷新由 MainActivity 设置和处理
	 */
	public RosterAdapter(MainActivity mainActivity, IphoneTreeView iphoneTreeView,
			PullToRefreshScrollView pullToRefreshScrollView) {
		mMainActivity = mainActivity;
		mContentResolver = mainActivity.getContentResolver();
		mInflater = LayoutInflater.from(mainActivity);
	}

	/**
	 * 重新读出当前账号的分组和好友
	 */
	public void requery() {
		// Rows are matched by the account jid (account@server name) and the port constant, the two
		// values bound to SELECTION's placeholders.
		String owner = PreferenceUtils.getPrefString(mMainActivity, "account", "") + "@"
				+ T.OPENFIRE_SERVERNAME;
		String[] args = new String[] { owner, T.SERVER_PORT_5222 };
		List<Group> groups = new ArrayList<Group>();
		List<List<Roster>> rosters = new ArrayList<List<Roster>>();
		Cursor groupCursor = mContentResolver.query(RosterProvider.GROUPS_URI, GROUPS_QUERY,
				SELECTION, args, "roster_group");
		// Each group row triggers its own contact query, so n groups cost n + 1 queries on the
		// calling thread.
		while (groupCursor.moveToNext()) {
			Group group = new Group();
			group.groupName = groupCursor.getString(1);
			group.members = groupCursor.getInt(2);
			group.online = groupCursor.getInt(3);
			groups.add(group);
			rosters.add(queryRosters(group.groupName, args));
		}
		groupCursor.close();
		// The new lists are built first and then assigned together, so the adapter never exposes a
		// half-filled set.
		mGroups = groups;
		mRosters = rosters;
		notifyDataSetChanged();
	}

	private List<Roster> queryRosters(String groupName, String[] args) {
		List<Roster> list = new ArrayList<Roster>();
		// ifnull turns a null roster_group into an empty string, and a null group name is bound as
		// "", so ungrouped contacts still match their group row. Higher status_mode sorts first,
		// then alias.
		Cursor cursor = mContentResolver.query(RosterProvider.CONTENT_URI, ROSTER_QUERY,
				SELECTION + " and ifnull(roster_group, '') = ?",
				new String[] { args[0], args[1], groupName == null ? "" : groupName },
				"status_mode desc, alias");
		while (cursor.moveToNext()) {
			Roster roster = new Roster();
			roster.jid = cursor.getString(1);
			roster.alias = cursor.getString(2);
			// A contact without an alias shows whatever XMPPHelper.splitJidAndServer returns for
			// its jid.
			if (TextUtils.isEmpty(roster.alias)) {
				roster.alias = XMPPHelper.splitJidAndServer(roster.jid);
			}
			roster.statusMode = cursor.getInt(3);
			roster.statusMessage = cursor.getString(4);
			list.add(roster);
		}
		cursor.close();
		return list;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mRosters.get(groupPosition).size();
	}

	@Override
	public Group getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Roster getChild(int groupPosition, int childPosition) {
		return mRosters.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so the list rebinds rows by position
		// after each requery.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_buddy_list_group, parent, false);
		}
		setGroupName(convertView, groupPosition);
		convertView.setTag(R.id.xxx01, groupPosition);
		convertView.setTag(R.id.xxx02, -1);
		return convertView;
	}

	private void setGroupName(View view, int groupPosition) {
		Group group = getGroup(groupPosition);
		// For example, group "Friends" with 2 of 5 online shows "Friends (2/5)"; a null or empty
		// name shows as 未分组.
		String name = TextUtils.isEmpty(group.groupName) ? "未分组" : group.groupName;
		((TextView) view.findViewById(R.id.group_name)).setText(name + " (" + group.online
				+ "/" + group.members + ")");
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_list_item_for_buddy, parent, false);
		}
		Roster roster = getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.contact_list_item_name)).setText(roster.alias);
		TextView msgView = (TextView) convertView.findViewById(R.id.contact_list_item_state);
		msgView.setText(TextUtils.isEmpty(roster.statusMessage) ? roster.jid : roster.statusMessage);
		ImageView statusView = (ImageView) convertView.findViewById(R.id.stateicon);
		StatusMode[] modes = StatusMode.values();
		// statusMode is clamped into StatusMode's range, so a negative mode shows the first icon
		// and one past the end shows the last.
		statusView.setImageResource(modes[Math.max(0, Math.min(roster.statusMode,
				modes.length - 1))].getDrawableId());
		// 头像按用户名（jid 中 @ 前的部分）取
		Map<String, Drawable> faceList = mMainActivity.getFaceList();
		// jid must be non-null here, because split is called on it; the face map may be null, in
		// which case the default avatar is used.
		Drawable face = faceList == null ? null : faceList.get(roster.jid.split("@")[0]);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		if (face == null) {
			icon.setImageResource(R.drawable.tx);
		} else {
			icon.setImageDrawable(face);
		}
		// 离线好友的头像变淡
		icon.setAlpha(roster.statusMode > 0 ? 255 : 128);
		// Tags are rewritten on every bind because convertView may be a recycled row from another
		// position.
		convertView.setTag(R.id.xxx01, groupPosition);
		convertView.setTag(R.id.xxx02, childPosition);
		return convertView;
	}

	@Override
	public void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
		setGroupName(header, groupPosition);
		// mutate keeps the alpha change from spreading to other views that share the same
		// background drawable. The text colour takes alpha as its top byte: alpha 128 gives
		// 0x80333333, the same grey at half opacity.
		header.getBackground().mutate().setAlpha(alpha);
		((TextView) header.findViewById(R.id.group_name)).setTextColor((alpha << 24) | 0x333333);
	}
}
