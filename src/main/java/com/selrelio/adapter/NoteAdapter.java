/*
 * Backs a list of project notes. requery loads note rows whose Subscription is headbar, both or
 * chat_banner into the adapter's cursor, and getView binds each row through a recycled
 * NoteViewHolder. For every row, getView runs two more subtask queries on the same group jid: one
 * for subtasks the current account created, and one whose transactor contains the account. It
 * inflates a colored status item for each subtask into the row. Item buttons open a confirmation
 * dialog through finishTask, whose yes answer lets taskOperation write a new task_status, and can
 * open ChatActivity for the group, while tapping the row opens FlingTest.
 */
package com.selrelio.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.projectmanager.FlingTest;
import com.example.syim.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.NoteProvider;
import com.selrelio.db.NotesubProvider;
import com.selrelio.holder.NoteViewHolder;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.ChineseSpelling;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.TimeUtil;
import com.selrelio.util.XMPPHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor passes no layout and a null cursor, so rows appear only after requery; getView
 * is overridden and builds every row itself.
 */
public class NoteAdapter extends SimpleCursorAdapter {

	private static final String SORT_ORDER = "startchat,my_jid ASC";
	/**
	 * Both subtask queries in getView list subtasks oldest created first.
	 */
	private static final String NOTESUB_SORT_ORDER = "create_date ASC";
	/**
	 * Columns of the note cursor; getView reads alias, Subscription, start_date and end_date by
	 * name, so these must stay in the projection.
	 */
	private static final String[] ROSTER_QUERY = new String[] {
			"_id",
			"jid",
			"alias",
			"status_mode",
			"status_message",
			"Subscription",
			"startchat",
			"start_date",
			"end_date" };
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/imoveim/";
	/**
	 * Current account id, read from the "account" preference in the constructor and matched
	 * against creator and transactor in getView.
	 */
	String userJId = ""; 
	/**
	 * Subtask columns; pid is copied into each item's notesub_id text view, which the item buttons
	 * later read back as the key passed to taskOperation.
	 */
	String[] NOTESUB_ROSTER_QUERY = new String[] { 
			"_id",
			"jid",
			"task_name", 
			"create_date",
			"end_date",
			"creator", 
			"start_date", 
			"pid", 
			"transactor", 
			"task_status",
		};
	/**
	 * Avatars keyed by the part of a jid before any '@'. SetupImageList stores the caller's map
	 * itself, so initData adds into that same map, and getView reads it without a null check, so
	 * it must be set before rows are bound.
	 */
	private Map<String, Drawable> userpic = null;
	private boolean mIsShowOffline;
	/**
	 * requery replaces this map with one holding only the star entry at position 0.
	 */
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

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
	 * Walks the cursor from its first row and loads an avatar for each jid's local part into
	 * userpic. Later rows are also grouped in a local map by the uppercased first character of
	 * what ChineseSpelling returns for the jid's first character. It returns 0 in every case.
	 */
	private int initData(Cursor cursor) {
		String[] alpabet_join = { "☆", "A", "B", "C", "D", "E", "F", "G", "H",
				"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
				"U", "V", "W", "X", "Y", "Z", "#" };
		ChineseSpelling finder = ChineseSpelling.getInstance();
		Log.e("initData", "添加通信录");
		HashMap<String, List<String>> c26 = new HashMap<String, List<String>>();
		if (cursor.moveToFirst()) {
			// split("@")[0] keeps the local part; a jid without '@' is kept whole.
			String _jid = cursor.getString(cursor.getColumnIndex("jid"))
					.split("@")[0];
			userpic.put(_jid, ImageUtil.getUserImageDrawable(_jid));
			// moveToNext has already stepped past the first row, so the first row only gets its
			// avatar above and is not grouped.
			while (cursor.moveToNext()) {
				String _jid1 = cursor.getString(cursor.getColumnIndex("jid"))
						.split("@")[0];
				userpic.put(_jid1, ImageUtil.getUserImageDrawable(_jid1));
				String firstname = _jid1.substring(0, 1);
				String t = finder.convert(firstname);
				t.substring(0, 1).charAt(0);
				String l = new StringBuilder(String.valueOf(
						t.substring(0, 1).charAt(0))).toString().toUpperCase();
				// new Integer throws for a letter, and the catch swallows it so the letter keeps
				// its own group; only a value that parses as a non-negative integer is grouped
				// under '#'.
				try {
					Integer lx = new Integer(l);
					if (lx >= 0) {
						l = "#";
					}
				} catch (Exception e) {
				}
				// The first jid for a letter creates its list and later ones append; the else
				// branch puts back the same list object.
				if (c26.get(l) == null) {
					List<String> list_c = new ArrayList<String>();
					list_c.add(_jid1);
					c26.put(l, list_c);
				} else {
					List<String> list_c = c26.get(l);
					list_c.add(_jid1);
					c26.put(l, list_c);
				}
			}
		}
		return 0;
		
	}

	private Activity mContext;
	private ContentResolver mContentResolver;
	private LayoutInflater mLayoutInflater;
	public NoteAdapter(Activity context) {
		super(context, 0, null, ROSTER_QUERY, null);
		mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
		userJId = PreferenceUtils.getPrefString(mContext, "account", ""); 
	}

	/**
	 * Closes the adapter's current cursor if it is open; the adapter still holds that closed
	 * cursor afterwards.
	 */
	public void closeCursor() {
		Cursor oldCursor = getCursor();
		if (oldCursor != null && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	/**
	 * Queries NoteProvider for the three Subscription values in SORT_ORDER, resets alphaIndex and
	 * swaps the new cursor into the adapter.
	 */
	public void requery() {
		String where = "Subscription in( 'headbar','both','chat_banner')";
		Cursor cursor = mContentResolver.query(NoteProvider.CONTENT_URI,
				ROSTER_QUERY, where, null, SORT_ORDER);
		getCursor();
		alphaIndex = new HashMap<String, Integer>();
		alphaIndex.put("☆", 0);
		// changeCursor closes the cursor it replaces.
		changeCursor(cursor);
	}

	/**
	 * Binds one note row and rebuilds both of its subtask lists from two NotesubProvider queries
	 * on every call, so each bound row costs two queries.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		// The list calls getView only for positions under getCount, so the cursor set by requery
		// is present here; the alias column serves as the group name for everything below.
		cursor.moveToPosition(position);
		String jid = cursor.getString(cursor
				.getColumnIndex("alias"));
		String Subscription = cursor.getString(cursor
				.getColumnIndex("Subscription"));
		Long startdate_l = cursor.getLong(cursor
				.getColumnIndex("start_date"));
		Long enddate_l = cursor.getLong(cursor
				.getColumnIndex("end_date"));
		Date now_date = new Date();
		// Whole days until end_date, truncated toward zero by the int cast. An end 1.9 days ahead
		// gives 1, and one 20 hours past gives 0, so both count as today below.
		int total_day = (int) ((enddate_l - now_date.getTime()) / 1000 / 24 / 60 / 60);
		TimeUtil.getYYYYMMDD(startdate_l);
		TimeUtil.getYYYYMMDD(enddate_l);
		// type stays 0 for any other Subscription value, including headbar and both; it is only
		// shown as text in typeView.
		int type = 0;
		if (Subscription.equals("banner")) {
			type = 1;
		} else if (Subscription.equals("chat_banner")) {
			type = 2;
		}
		NoteViewHolder noteViewHolder;
		// A recycled view keeps its holder in the tag, so buildHolder and its click listeners run
		// once per inflated view, not once per bind.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.note_listview_item2,
					parent, false);
			noteViewHolder = buildHolder(convertView, jid);
			convertView.setTag(noteViewHolder);
		} else {
			noteViewHolder = (NoteViewHolder) convertView.getTag();
		}
		
		// 清除旧的子任务视图
		noteViewHolder.to_other_task_layout.removeAllViews();
		// Both lists and their titles start hidden on each bind and are shown below only when
		// their query returned at least one subtask.
		noteViewHolder.to_my_task_layout.removeAllViews();
		noteViewHolder.to_my_task_title.setVisibility(View.GONE);
		noteViewHolder.to_other_task_title.setVisibility(View.GONE);
		noteViewHolder.to_my_task_layout.setVisibility(View.GONE);
		noteViewHolder.to_other_task_layout.setVisibility(View.GONE);
		// 插入project 信息
		String task_status;
		int subtask_count = 0;
		// Subtasks this account created for the group, whose jid is the alias plus the conference
		// domain of T.OPENFIRE_SERVERNAME.
		Cursor task_cursor = mContentResolver.query(
				NotesubProvider.CONTENT_URI, NOTESUB_ROSTER_QUERY,
				"creator = ? and jid = ?",
				new String[] { userJId,jid+"@conference."+T.OPENFIRE_SERVERNAME }, NOTESUB_SORT_ORDER);
		long today_time = new Date().getTime();
		// On an empty cursor isAfterLast is already true after moveToFirst, so the loop body never
		// runs and this list stays hidden.
		task_cursor.moveToFirst();
		while (!task_cursor.isAfterLast()) {
			String task_name = task_cursor.getString(task_cursor
					.getColumnIndex("task_name"));
			long startdate = task_cursor.getLong(task_cursor
					.getColumnIndex("start_date"));
			// Days from now until the subtask's start_date, truncated toward zero. A start 2.5
			// days ahead gives 2 and shows as remaining, while one 12 hours ahead gives 0 and
			// falls to the overdue branch.
			int have_day = (int) ((startdate - today_time) / 1000 / 24 / 60 / 60);
			task_cursor.getString(task_cursor
					.getColumnIndex("transactor"));
			task_status = task_cursor.getString(task_cursor
					.getColumnIndex("task_status"));
			// With a null parent, inflate ignores the layout parameters of the item's root; the
			// item is attached to the row's list with addView further down.
			View subTask3 = mLayoutInflater.inflate(R.layout.note_subtask_item,
					null);
			((TextView) subTask3.findViewById(R.id.subtask_name))
					.setText(task_name);
			((TextView) subTask3.findViewById(R.id.notesub_id))
					.setText(task_cursor.getString(task_cursor
							.getColumnIndex("pid")));
			Log.e("way", task_name + " " + task_status);
			// Status "1" and "2" are the values taskOperation writes for finished and cancel, and
			// a null or other status falls to the day-based branches. In this list the stop button
			// is blanked and disabled after the branches for every status, and only the chat
			// button gets a listener.
			if (task_status != null && task_status.equals("1")) {
				((ImageView) subTask3.findViewById(R.id.subtask_mark))
						.setBackgroundResource(R.drawable.blue_circle);
				((ImageView) subTask3.findViewById(R.id.icon))
						.setBackgroundColor(0xff6cc492);
				((TextView) subTask3.findViewById(R.id.notify_tv)).setText("完成");
				((Button) subTask3
						.findViewById(R.id.button_project_item_stop))
						.setBackgroundResource(R.drawable.project_item_blank);
				((Button) subTask3.findViewById(R.id.button_project_item_stop))
						.setEnabled(false);
				((Button) subTask3
						.findViewById(R.id.button_project_item_completed))
						.setBackgroundResource(R.drawable.project_item_blank);
				((Button) subTask3
						.findViewById(R.id.button_project_item_completed))
						.setEnabled(false);
			} else if (task_status != null && task_status.equals("2")) {
				((ImageView) subTask3.findViewById(R.id.subtask_mark))
						.setBackgroundResource(R.drawable.red_circle);
				((ImageView) subTask3.findViewById(R.id.icon))
						.setBackgroundColor(0xff6cc492);
				((TextView) subTask3.findViewById(R.id.notify_tv))
						.setText("强制结束");
				((Button) subTask3
						.findViewById(R.id.button_project_item_stop))
						.setBackgroundResource(R.drawable.project_item_blank);
				((Button) subTask3.findViewById(R.id.button_project_item_stop))
						.setEnabled(false);
				((Button) subTask3
						.findViewById(R.id.button_project_item_completed))
						.setBackgroundResource(R.drawable.project_item_blank);
				((Button) subTask3
						.findViewById(R.id.button_project_item_completed))
						.setEnabled(false);
			} else if (have_day > 0) {
				((ImageView) subTask3.findViewById(R.id.subtask_mark))
						.setBackgroundResource(R.drawable.green_circle_bar);
				((ImageView) subTask3.findViewById(R.id.icon))
						.setBackgroundColor(0xff6cc492);
				((TextView) subTask3.findViewById(R.id.notify_tv)).setText("剩余"
						+ have_day + "天");
			} else {
				((ImageView) subTask3.findViewById(R.id.subtask_mark))
						.setBackgroundResource(R.drawable.red_circle_bar);
				((ImageView) subTask3.findViewById(R.id.icon))
						.setBackgroundColor(0xff6cc492);
				((TextView) subTask3.findViewById(R.id.notify_tv)).setText("延期"
						+ have_day + "天");
			}
			((Button) subTask3
					.findViewById(R.id.button_project_item_stop))
					.setBackgroundResource(R.drawable.project_item_blank);
			((Button) subTask3.findViewById(R.id.button_project_item_stop))
					.setEnabled(false);
			((Button) subTask3.findViewById(R.id.button_project_item_insert_chat))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the group chat for the alias of the row that was bound when
							// this item was created, passing the split alias as the user name
							// extra.
							Uri userNameUri = Uri.parse(jid+"@conference."+T.OPENFIRE_SERVERNAME);
							Intent toChatIntent = new Intent(mContext,
									ChatActivity.class);
							toChatIntent.setData(userNameUri);
							toChatIntent.putExtra(
									ChatActivity.INTENT_EXTRA_USERNAME,
									XMPPHelper.splitJidAndServer(jid));
							mContext.startActivity(toChatIntent);
						}
					});
			// 添加一个子div project_item
			noteViewHolder.to_other_task_layout.addView(subTask3);
			subtask_count += 1;
			task_cursor.moveToNext();
		}
		
		// Only this list's title and layout are shown here; the other list's visibility is set
		// after its own query.
		if (subtask_count > 0) {
			noteViewHolder.to_other_task_title.setVisibility(View.VISIBLE);
			noteViewHolder.to_other_task_layout.setVisibility(View.VISIBLE);
		}
		// The first cursor is closed before task_cursor is reused for the second query.
		task_cursor.close();
		// 插入项目执行任务
		subtask_count = 0;
		// Subtasks whose transactor text contains the account id anywhere, through LIKE with '%'
		// on both sides, for the same group. This query is separate from the creator query, so a
		// subtask matching both appears in both lists.
		task_cursor = mContentResolver.query(
				NotesubProvider.CONTENT_URI, NOTESUB_ROSTER_QUERY,
				"transactor like ? and jid = ?",
				new String[] {'%'+userJId+'%',jid+"@conference."+T.OPENFIRE_SERVERNAME },
				NOTESUB_SORT_ORDER);
		task_cursor.moveToFirst();
		while (!task_cursor.isAfterLast()) {
			String task_name = task_cursor.getString(task_cursor
					.getColumnIndex("task_name"));
			task_cursor
					.getString(task_cursor
							.getColumnIndex("transactor"));
			long startdate = task_cursor.getLong(task_cursor
					.getColumnIndex("start_date"));
			task_status = task_cursor.getString(task_cursor
					.getColumnIndex("task_status"));
			// Same day count as in the first list; here an overdue subtask with no final status
			// also gets the apply-delay background on its stop button, which stays enabled.
			final int have_day = (int) ((startdate - today_time) / 1000 / 24 / 60 / 60);
			View subTask3 = mLayoutInflater.inflate(R.layout.note_subtask_item,
					null);
			((TextView) subTask3.findViewById(R.id.subtask_name))
					.setText(task_name);
			((TextView) subTask3.findViewById(R.id.notesub_id))
					.setText(task_cursor.getString(task_cursor
							.getColumnIndex("pid")));
			Log.e("way", task_name + " " + task_status);
			// Unlike the first list, items without a final status use green_circle and red_circle
			// rather than the bar variants, and keep their completed, stop and chat buttons
			// active.
			if (task_status != null && task_status.equals("1")) {
				((ImageView) subTask3.findViewById(R.id.subtask_mark))
						.setBackgroundResource(R.drawable.blue_circle);
				((ImageView) subTask3.findViewById(R.id.icon))
						.setBackgroundColor(0xff6cc492);
				((TextView) subTask3.findViewById(R.id.notify_tv)).setText("完成");
				((Button) subTask3
						.findViewById(R.id.button_project_item_stop))
						.setBackgroundResource(R.drawable.project_item_blank);
				((Button) subTask3.findViewById(R.id.button_project_item_stop))
						.setEnabled(false);
				((Button) subTask3
						.findViewById(R.id.button_project_item_completed))
						.setBackgroundResource(R.drawable.project_item_blank);
				((Button) subTask3
						.findViewById(R.id.button_project_item_completed))
						.setEnabled(false);
			} else if (task_status != null && task_status.equals("2")) {
				((ImageView) subTask3.findViewById(R.id.subtask_mark))
						.setBackgroundResource(R.drawable.red_circle);
				((ImageView) subTask3.findViewById(R.id.icon))
						.setBackgroundColor(0xff6cc492);
				((TextView) subTask3.findViewById(R.id.notify_tv))
						.setText("强制结束");
				((Button) subTask3
						.findViewById(R.id.button_project_item_stop))
						.setBackgroundResource(R.drawable.project_item_blank);
				((Button) subTask3.findViewById(R.id.button_project_item_stop))
						.setEnabled(false);
				((Button) subTask3
						.findViewById(R.id.button_project_item_completed))
						.setBackgroundResource(R.drawable.project_item_blank);
				((Button) subTask3
						.findViewById(R.id.button_project_item_completed))
						.setEnabled(false);
			} else if (have_day > 0) {
				((ImageView) subTask3.findViewById(R.id.subtask_mark))
						.setBackgroundResource(R.drawable.green_circle);
				((ImageView) subTask3.findViewById(R.id.icon))
						.setBackgroundColor(0xff6cc492);
				((TextView) subTask3.findViewById(R.id.notify_tv)).setText("剩余"
						+ have_day + "天");
			} else {
				((ImageView) subTask3.findViewById(R.id.subtask_mark))
						.setBackgroundResource(R.drawable.red_circle);
				((ImageView) subTask3.findViewById(R.id.icon))
						.setBackgroundColor(0xff6cc492);
				((TextView) subTask3.findViewById(R.id.notify_tv)).setText("延期"
						+ have_day + "天");

				((Button) subTask3
						.findViewById(R.id.button_project_item_stop))
						.setBackgroundResource(R.drawable.project_item_apply_delay);
			}
			((Button) subTask3
					.findViewById(R.id.button_project_item_completed))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The id comes from the notesub_id view of the button's direct parent,
							// which must be a LinearLayout, so a click acts on the pid shown in
							// that same item rather than on any loop variable.
							TextView textView_id = (TextView) ((LinearLayout) v
									.getParent())
									.findViewById(R.id.notesub_id);
							Log.e("way", textView_id.getText().toString());
							String packet_id = textView_id.getText().toString();
							// The operation string decides the stored status in taskOperation:
							// "finished" writes 1. The button is disabled right away, before the
							// dialog is answered.
							finishTask(packet_id,"","","finished");
							((Button) v)
									.setBackgroundResource(R.drawable.project_item_blank);
							((Button) v).setEnabled(false);
						}
					});
			((Button) subTask3
					.findViewById(R.id.button_project_item_stop))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView textView_id = (TextView) ((LinearLayout) v
									.getParent())
									.findViewById(R.id.notesub_id);
							Log.e("way", textView_id.getText().toString());
							String packet_id = textView_id.getText().toString();
							// "cancel" writes task_status 2 in taskOperation if the dialog is
							// confirmed.
							finishTask(packet_id,"","","cancel");//不完成
							((Button) v)
									.setBackgroundResource(R.drawable.project_item_blank);
							((Button) v).setEnabled(false);
						}
					});
			((Button) subTask3
					.findViewById(R.id.button_project_item_insert_chat))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView textView_id = (TextView) ((LinearLayout) v
									.getParent())
									.findViewById(R.id.notesub_id);
							Log.e("way", textView_id.getText().toString());
							// An empty operation reaches the else branch of taskOperation, so
							// confirming the dialog leaves task_status as it is. The chat opens
							// whether or not the dialog is answered.
							finishTask(textView_id.getText().toString(),"","","");
							Uri userNameUri = Uri.parse(jid+"@conference."+T.OPENFIRE_SERVERNAME);
							Intent toChatIntent = new Intent(mContext,
									ChatActivity.class);
							toChatIntent.setData(userNameUri);
							toChatIntent.putExtra(
									ChatActivity.INTENT_EXTRA_USERNAME,
									XMPPHelper.splitJidAndServer(jid));
							mContext.startActivity(toChatIntent);
						}
					});
			// 添加一个子div project_item
			noteViewHolder.to_my_task_layout.addView(subTask3);
			subtask_count += 1;
			task_cursor.moveToNext();
		}
		if (subtask_count > 0) {
			noteViewHolder.to_my_task_layout.setVisibility(View.VISIBLE);
			noteViewHolder.to_my_task_title.setVisibility(View.VISIBLE);
		}
		task_cursor.close();
		
		// dataView holds the whole split alias, which the row click in buildHolder reads back,
		// while jidView shows only the part before the first '_'.
		String user_jid = XMPPHelper.splitJidAndServer(jid);
		noteViewHolder.jidView.setText(XMPPHelper.splitJidAndServer(jid)
				.split("_")[0]);
		noteViewHolder.dataView.setText(user_jid);
		// Because 1 is caught here first, only a total_day of 2 or more shows the remaining count;
		// negative values keep their minus sign in the text, so -3 shows 延期-3天.
		if (total_day == 0 || total_day == 1) {
			noteViewHolder.msgView.setText("今天" + "...");
			noteViewHolder.msgView.setTextColor(0x7f999999);
			noteViewHolder.task_type_iv.setImageResource(R.drawable.ding);
		} else if (total_day > 0) {
			noteViewHolder.msgView.setText("剩余" + total_day + "天");
			noteViewHolder.msgView.setTextColor(0x7f999999);
			noteViewHolder.task_type_iv.setVisibility(View.GONE);
		} else if (total_day < 0) {
			noteViewHolder.msgView.setText("延期" + total_day + "天");
			noteViewHolder.msgView.setTextColor(0x7fff9999);
			noteViewHolder.task_type_iv.setImageResource(R.drawable.delay);
		}
		// typeView shows the 0, 1 or 2 mapped from Subscription above.
		noteViewHolder.typeView.setText(new Integer(type).toString());

		// Avatars are looked up by the split alias; a missing entry shows the default program
		// icon.
		Drawable d = userpic.get(user_jid);
		if (d == null) {
			noteViewHolder.imageView
					.setImageResource(R.drawable.tab_program_pressed);
		} else {
			noteViewHolder.imageView.setImageDrawable(d);
		}
		
		// Every bind hides the unread badge.
		noteViewHolder.unReadView.setVisibility(View.INVISIBLE);

		return convertView;
	}

	/**
	 * Finds each child view once and attaches the row-level listeners; jid is the alias of the row
	 * being bound when the view is first inflated.
	 */
	private NoteViewHolder buildHolder(View convertView, final String jid) {
		NoteViewHolder holder = new NoteViewHolder();
		holder.jidView = (TextView) convertView
				.findViewById(R.id.recent_list_item_name);
		holder.dataView = (TextView) convertView
				.findViewById(R.id.recent_list_item_time);
		holder.msgView = (TextView) convertView
				.findViewById(R.id.recent_list_item_msg);
		holder.unReadView = (TextView) convertView
				.findViewById(R.id.unreadmsg);
		holder.deleteBtn = (Button) convertView
				.findViewById(R.id.recent_del_btn);
		holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
		holder.typeView = (TextView) convertView
				.findViewById(R.id.recent_list_item_type);
		holder.to_my_task_layout = (LinearLayout) convertView
				.findViewById(R.id.to_my_task_list);
		holder.to_other_task_layout = (LinearLayout) convertView
				.findViewById(R.id.to_other_task_list);
		holder.to_my_task_title = (TextView) convertView
				.findViewById(R.id.to_my_task);
		holder.to_other_task_title = (TextView) convertView
				.findViewById(R.id.to_other_task);
		holder.jg_iv = (ImageView) convertView.findViewById(R.id.imageView1);
		holder.task_type_iv = (ImageView) convertView.findViewById(R.id.task_type_iv);
		holder.frontRL = (RelativeLayout) convertView.findViewById(R.id.front);
		 // 点击条目跳转到 FlingTest 界面
		 holder.frontRL.setOnClickListener(new OnClickListener() {
		 @Override
		 public void onClick(View v){
			 // The note name is read from the row's dataView text at click time, so a recycled row
			 // opens the note it currently shows.
			 TextView jidView = (TextView)v.findViewById(R.id.recent_list_item_time);
			 Log.e("way", jidView.getText().toString());
			 String noteName = jidView.getText().toString();
		 	Uri userNameUri = Uri.parse(noteName);
		 	Intent toChatIntent = new Intent(mContext,
		 	FlingTest.class);
		 	toChatIntent.setData(userNameUri);
		 	toChatIntent.putExtra("NOTENAME", noteName);
			toChatIntent.putExtra(FlingTest.INTENT_EXTRA_USERNAME,
					XMPPHelper.splitJidAndServer(noteName));
			mContext.startActivity(toChatIntent);
		 }
		 });

		// The delete button only writes a log entry when that captured alias equals one fixed
		// name; it changes no data.
		holder.deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 if (jid.equals("新的朋友")) {
				 Log.e("war", "click 新的朋友");
				 }
			}
		});
		return holder;
	}

	/**
	 * Maps the operation to task_status: "finished" gives 1, "cancel" gives 2, and anything else
	 * leaves it. Every subtask row whose pid matches packet_id is updated.
	 */
	void taskOperation(String packet_id,String operation) {
		ContentValues values = new ContentValues();
		if(operation.equals("finished")){
			values.put("task_status",1);//1表示完成了
		}else if(operation.equals("cancel")){
			values.put("task_status", 2);//2表示被取消了
		}else{
			return;
		}
		
		// The update matches subtask rows by pid; if no row has that pid, nothing changes.
		mContentResolver.update(NotesubProvider.CONTENT_URI, values,
				"pid = ?",
				new String[] { packet_id });
	}

	/**
	 * Deletes every ChatProvider row whose jid equals JID exactly; removeChatHistoryDialog calls
	 * it once the user confirms.
	 */
	void removeChatHistory(String JID) {
		mContentResolver.delete(ChatProvider.CONTENT_URI,
				"jid = ?",
				new String[] { JID });
	}
	/**
	 * Shows a yes/no dialog whose message is formatted from operation and taskName. Only the yes
	 * button calls taskOperation, and show returns at once, so the calling click handler carries
	 * on before the user answers.
	 */
	void finishTask(final String packet_id, final String userName,
			final String taskName, final String operation) {
		new CustomDialog.Builder(mContext)
				.setTitle(R.string.taskOperation_title)
				.setMessage(
						mContext.getString(R.string.taskOperation_text,
								operation, taskName))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								taskOperation(packet_id,operation);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// User clicked Cancel button.
							}
						}).create().show();
	}
	/**
	 * Asks before deleting; the message takes userName and JID, and only yes calls
	 * removeChatHistory.
	 */
	void removeChatHistoryDialog(final String JID, final String userName) {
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
								// User clicked Cancel button.
							}
						}).create().show();
	}

}
