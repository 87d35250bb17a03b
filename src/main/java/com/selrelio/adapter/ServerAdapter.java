/*
 * Lists server records from ServerProvider, newest first, and lets the user delete one through a
 * confirmation dialog. The adapter starts with no cursor. requery loads the rows with the FROM
 * columns, sorted by date, and swaps them in. getView then reads the row at the requested position
 * from that cursor. Each inflated row gets a ViewHolder whose delete button holds on to the
 * server_id of the row it was built for. Nothing in this adapter reloads the list after a delete,
 * so requery has to be called again.
 */
package com.selrelio.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.db.ServerProvider;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.T;
import com.selrelio.util.TimeUtil;
import com.selrelio.util.XMPPHelper;

import java.util.HashMap;
import java.util.Map;

public class ServerAdapter extends SimpleCursorAdapter {
	// 从数据库中取值时要转换的数据.
	private final static String[] FROM = { "_id", "date", "server_id",
			"user_name", "user_password", "server_url", "p5222",
			"connect_token", "p7777", "p9090" };

	// 根据数据的时间排序
	private final static String SORT_ORDER = "date DESC";

	// 头像文件根目录
	private final static String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/imoveim/";

	private Activity mContext;
	private ContentResolver mContentResolver;
	private LayoutInflater mLayoutInflater;

	// 缓存头像
	private Map<String, Drawable> userpic = null;

	/**
	 * Layout 0, a null cursor and null target views are passed because getView is overridden and
	 * binds every field itself. The list stays empty until requery supplies a cursor.
	 */
	public ServerAdapter(Activity context) {
		super(context, 0, null, FROM, null);
		this.mContext = context;
		mContentResolver = context.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);

		userpic = new HashMap<String, Drawable>();
	}

	public void SetupImageList(Map<String, Drawable> faceList) {
		userpic = faceList;
	}

	// 得到服务器的数目
	public int getServerQty() {
		// 得到个数
		Cursor msgcursor = mContentResolver.query(
				ServerProvider.CONTENT_URI,
				new String[] { "count(server_id)" }, // 只取虚有字段
				null, null, null);
		// An aggregate count query returns exactly one row, so moving to the first row and reading
		// column 0 yields the total. In SQL, count(server_id) skips rows whose server_id is null.
		msgcursor.moveToFirst();
		int count = msgcursor.getInt(0);
		msgcursor.close();
		return count;
	}

	// 刷新数据库查询
	public void requery() {
		// The new cursor holds every server row, with the FROM columns, ordered by date
		// descending.
		Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI,
				FROM, null, null, SORT_ORDER);
		// The returned value is discarded; changeCursor closes the old cursor.
		getCursor();
		changeCursor(cursor);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This needs a cursor installed by requery first, because the constructor passes none.
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);

		// 得到时间
		long dateMilliseconds = cursor.getLong(cursor
				.getColumnIndex("date"));
		TimeUtil.getChatTime(dateMilliseconds);

		// 服务器地址
		String message = cursor.getString(cursor
				.getColumnIndex("server_url"));

		// 服务器标识
		String jid = cursor.getString(cursor
				.getColumnIndex("server_id"));

		ViewHolder viewHolder = null;

		// 先判断名字的Tag对不对
		if (convertView != null
				&& convertView
						.getTag(2130837899 + (int) dateMilliseconds) != null) {
			// The holder is read as the view's plain tag, where it was stored.
			viewHolder = (ViewHolder) convertView
					.getTag();

		} else {// 创建一个新的View
			// Passing parent with false applies the parent's layout parameters without attaching
			// the view; the ListView attaches it itself.
			convertView = mLayoutInflater.inflate(
					R.layout.server_listview_item, parent, false);
			// 构建一个新的viewHolder
			viewHolder = buildHolder(convertView, jid);
			// Two tags are stored: the holder as the plain tag, and an int under the
			// R.string.app_name key.
			convertView.setTag(viewHolder);
			convertView.setTag(R.string.app_name,
						2130837899 + (int) dateMilliseconds);
		}

		// This value is compared with T.OPENFIRE_SERVERNAME_ID below to choose the icon.
		String user_jid = XMPPHelper.splitJidAndServer(jid);

		// The shown name is the result of splitJidAndServer cut at the first underscore and then
		// at the first dot. For example, a result of "alpha.beta_2" becomes "alpha.beta" and then
		// "alpha".
		viewHolder.jidView.setText(XMPPHelper.splitJidAndServer(jid).split(
				"_")[0].split("\\.")[0]);

		// 设置服务器地址
		CharSequence msgCharSequence = XMPPHelper
				.convertNormalStringToSpannableString(mContext, message, true);
		viewHolder.msgView.setText(msgCharSequence);

		// 设置时间
		viewHolder.dataView.setText("中国联通 3G");
		viewHolder.dataView.setVisibility(View.GONE);
		// 设置头像
		ImageView imageView = viewHolder.imageView;
		// Only the entry matching T.OPENFIRE_SERVERNAME_ID gets the icon_server_s image; every
		// other row gets icon_server.
		if (user_jid.equals(T.OPENFIRE_SERVERNAME_ID)) {
			imageView.setImageResource(R.drawable.icon_server_s);
		} else {
			imageView.setImageResource(R.drawable.icon_server);
		}
		// 隐藏未读信息数目
		viewHolder.unReadView.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * The click listener captures the jid passed in when the view is inflated. A recycled view's
	 * button therefore keeps the jid it was first built with.
	 */
	private ViewHolder buildHolder(View convertView, final String jid) {
		ViewHolder holder = new ViewHolder();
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
		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The full jid is compared with T.OPENFIRE_SERVERNAME. That entry cannot be
				// deleted and shows a short message instead.
				if (!jid.equals(T.OPENFIRE_SERVERNAME)) {
					removeChatHistoryDialog(
							jid,
							XMPPHelper.splitJidAndServer(jid));
				} else {
					T.showShort(mContext, "当前服务器不能删除!");
				}
			}
		});
		return holder;
	}

	/**
	 * This deletes every row whose server_id equals JID. The value is bound as a selection
	 * argument, not pasted into the SQL.
	 */
	void removeChatHistory(final String JID) {
		// 删除一条服务器数据
		mContentResolver
				.delete(ServerProvider.CONTENT_URI,
						"server_id = ?",
						new String[] { JID });
	}

	/**
	 * The dialog message is formatted with userName as the first argument and JID as the second.
	 * Only the positive button deletes; the negative button just closes the dialog.
	 */
	void removeChatHistoryDialog(final String JID, final String userName) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(R.string.deleteChatHistory_title)
				.setMessage(

						mContext.getString(
								R.string.deleteChatHistory_text, userName,
								JID))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								removeChatHistory(JID);
								return;
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						}).create().show();
	}


}
