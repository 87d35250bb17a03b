/*
 * Searches for users by name through the bound XXService, shows the results, and lets the user add
 * any result that is not yet on the current user's roster. onCreate builds the list and buttons;
 * the service is bound each time the window gains focus and unbound each time it loses it, so
 * mXxService is set only between onServiceConnected and onServiceDisconnected. The search button
 * reads the roster through RosterProvider into a map of JIDs, calls searchUser, and refills the
 * shared chatList, which ChatAdapter reads directly. Tapping the add icon on a non-friend row
 * calls addUser, which adds a roster entry and reports the outcome in a dialog.
 */
package com.selrelio.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.adapter.ChatEntity;
import com.selrelio.cash.AsyncImageLoader;
import com.selrelio.db.RosterProvider;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchUserActivity extends LockAct implements View.OnClickListener,
		IConnectionStatusCallback {

	public final static String INTENT_EXTRA_USERNAME = ChatActivity.class
			.getName() + ".username";
	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "date",
			"from_me", "jid",
			"message", "read",
			"pid",
			"file_rate", "file_type" };
	public static final int CAMERA_RESULT = 8888;
	/**
	 * The adapter reads this list directly, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private List<ChatEntity> chatList = null;
	public static final int RESULT_CAPTURE_RECORDER_SOUND = 8887;
	public static final int REQUEST_CODE_TAKE_VIDEO = 8889;
	private ChatAdapter mChatAdapter;
	private ContentResolver mContentResolver;
	private ListView mSwipeListView;
	/**
	 * The search button checks this for null to know whether a search can run.
	 */
	private XXService mXxService;
	private LinearLayout linear_left;
	Uri cameraVideoURI = null;
	private String mWithJabberID = null;
	public static final int FILE_RESULT = 1300;
	ListAdapter adapter = null;

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound; catching it
	 * lets focus loss and onDestroy both call this without failing.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast relies on XXService returning an XXBinder from its binding.
			mXxService = ((XXService.XXBinder) service).getService();

			// ..and notify it that we want to be notified of connection status
			// changes.
			mXxService.registerConnectionStatusCallback(SearchUserActivity.this);

			// log in with the stored credentials if not yet authenticated
			if (!mXxService.isAuthenticated()) {
				// Missing preferences default to empty strings, which are passed to Login
				// unchanged.
				String usr = PreferenceUtils.getPrefString(
						SearchUserActivity.this, "account", "");
				String password = PreferenceUtils.getPrefString(
						SearchUserActivity.this, "password", "");
				String server = PreferenceUtils.getPrefString(
						SearchUserActivity.this, "server", "");
				mXxService.Login(usr, password, server);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		// The lower-cased intent data string becomes the data URI of the bind intent.
		Uri chatURI = Uri.parse(mWithJabberID);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		chatList = new ArrayList<ChatEntity>();
		// getDataString is dereferenced at once, so this activity must be started with intent
		// data.
		mWithJabberID = getIntent().getDataString().toLowerCase();
		setContentView(R.layout.search_user_fragment);
		mContentResolver = getContentResolver();
		// A null picture map makes getView take each row's image from getUserImage.
		mChatAdapter = new ChatAdapter(this, chatList, null);
		mSwipeListView = (ListView) findViewById(R.id.search_result_listview);
		mSwipeListView.setAdapter(mChatAdapter);
		linear_left = (LinearLayout) this.findViewById(R.id.linear_left);
		linear_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both back controls return RESULT_OK with the extra "return" set to "ok".
				Intent intent = new Intent();
				intent.putExtra("return", "ok");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		ImageButton exit_bt = (ImageButton) findViewById(R.id.return_fragment_btn);
		exit_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("return", "ok");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		ImageButton search_bt = (ImageButton) findViewById(R.id.search_user_btn);
		search_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mXxService != null
						&& mXxService.getNowUser() != null) {
					// Only my_jid carries ASC; startchat is sorted in the default direction.
					String SORT_ORDER = "startchat"
							+ ","
							+ "my_jid" + " ASC";
					String[] ROSTER_QUERY = new String[] {
							"_id",
							"jid",
							"alias",
							"status_mode",
							"status_message",
							"Subscription",
							"startchat" };
					// Rows are limited to the current user's roster, matched on the JID without
					// its resource part, e.g. "alice@host/res" gives "alice@host".
					Cursor cursor = mContentResolver.query(
							RosterProvider.CONTENT_URI, ROSTER_QUERY,
							"owner_jid" + "=?",
							new String[] { mXxService.getNowUser().split("/")[0] },
							SORT_ORDER);
					// The map is used as a set: each JID is both key and value, so duplicate rows
					// collapse into one entry.
					Map<String, String> friendList = new HashMap<String, String>();
					String find_jid;
					// moveToFirst reads the first row and moveToNext the rest; an empty cursor
					// leaves the map empty.
					if (cursor.moveToFirst()) {
						find_jid = cursor
								.getString(cursor
										.getColumnIndex("jid"));
						friendList.put(find_jid, find_jid);
						while (cursor.moveToNext()) {
							find_jid = cursor
									.getString(cursor
											.getColumnIndex("jid"));
							friendList.put(find_jid, find_jid);
						}

					}
					cursor.close();
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
								0);
					}
					// The local part of the current user, e.g. "alice@host/res" gives "alice",
					// used to drop the user's own entry from the results.
					String jid = SearchUserActivity.this.mXxService
							.getNowUser().split("@")[0];
					if (jid == null) {
						jid = "";
					}

					List<HashMap<String, String>> result;

					String uid = ((EditText) findViewById(R.id.search_value_tx))
							.getText().toString();
					boolean finduser = false;

					result = searchUser(uid);
					if (result != null && result.size() > 0) {
						// Old results are cleared only when the new search returns rows. If every
						// row is the user, the list is cleared and the adapter is notified.
						chatList.clear();
						mChatAdapter.notifyDataSetChanged();
						for (int i = 0; i < result.size(); i++) {

							String username = result.get(i).get("Username")
									.toString();
							// The user's own account is skipped, so it never appears in the list.
							if (username.equals(jid)) {
								continue;
							}
							ChatEntity chatEntity = new ChatEntity();
							// A result counts as a friend when its name plus "@" and
							// T.OPENFIRE_SERVERNAME is in the roster map. For example, if the
							// search returns "bob" and the map holds "bob@" plus that server name,
							// then bob is a friend and comeMsg becomes false; otherwise comeMsg is
							// true. Rows with comeMsg true get the clickable add icon.
							if (friendList.get(username + "@" +T.OPENFIRE_SERVERNAME)
									== null) {
								chatEntity.setComeMsg(true);
								chatEntity.setName(result.get(i).get(
										"Username"));
								chatEntity.setContent(result.get(i).get(
										"Username"));
								chatEntity.setChatTime("晚上 18:20");

							} else {
								chatEntity.setComeMsg(false);
								chatEntity.setName(result.get(i).get(
										"Username"));
								chatEntity.setContent(result.get(i).get(
										"Username"));
								chatEntity.setChatTime("晚上 18:20");
							}
							chatList.add(chatEntity);
							finduser = true;
						}

						// finduser stays false when the results are null or empty, or hold only
						// the user's own name. In that case the field is cleared and a "not found"
						// toast is shown below.
						if (finduser) {
							mChatAdapter.notifyDataSetChanged();
						}
					}
					if (!finduser) {
						((EditText) findViewById(R.id.search_value_tx))
								.setText("");
						Toast.makeText(SearchUserActivity.this,
								"没有找到相关的信息!!!", Toast.LENGTH_LONG).show();
					}

				} else {
					// This branch runs while the service is unbound or has no current user.
					Toast.makeText(SearchUserActivity.this,
							"无法查询，现在!!!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public List<HashMap<String, String>> searchUser(String username) {
		return mXxService.searchUser(username);
	}

	/**
	 * Lists search results using the outer chatList. Rows have two view types chosen by isComeMsg,
	 * so recycled rows keep to their own kind.
	 */
	private class ChatAdapter extends BaseAdapter {
		private Context context = null;
		private List<ChatEntity> chatList22 = null;
		private LayoutInflater inflater = null;
		private Map<String, Drawable> userpic = null;
		private int COME_MSG = 0, TO_MSG = 1;
		private AsyncImageLoader asyncImageLoader;

		public ChatAdapter(Context context, List<ChatEntity> chatList,
				Map<String, Drawable> upic) {
			this.context = context;
			this.userpic = upic;
			inflater = LayoutInflater.from(this.context);
			// The drawable is decoded once per adapter and handed to AsyncImageLoader as its
			// default picture.
			Bitmap defaultPicBmp = BitmapFactory.decodeResource(
					this.context.getResources(), R.drawable.bottom_bar);
			asyncImageLoader = new AsyncImageLoader(defaultPicBmp,
					SearchUserActivity.this);
		}

		@Override
		public int getCount() {
			return SearchUserActivity.this.chatList.size();
		}

		@Override
		public Object getItem(int position) {
			return SearchUserActivity.this.chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {

			ChatEntity entity = SearchUserActivity.this.chatList.get(position);
			// Type 0 is a non-friend and type 1 is a friend; getViewTypeCount must keep returning
			// 2 to cover both values.
			return entity.isComeMsg() ? COME_MSG : TO_MSG;
		}

		@Override
		public int getViewTypeCount() {

			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserHolder chatHolder = null;
			// A row is inflated only when no recycled view is offered, and its child views are
			// cached in a UserHolder stored as the tag.
			if (convertView == null) {
				chatHolder = new UserHolder();
				convertView = inflater.inflate(R.layout.user_show, null);
				chatHolder.timeTextView = (TextView) convertView
						.findViewById(R.id.tv_time);
				chatHolder.userImageView = (ImageView) convertView
						.findViewById(R.id.iv_user_image);
				chatHolder.usernameTextView = (TextView) convertView
						.findViewById(R.id.tv_username);
				chatHolder.fileTypeView = (ImageView) convertView
						.findViewById(R.id.filetype_image);
				chatHolder.linePB = (ProgressBar) convertView
						.findViewById(R.id.line_pb);
				chatHolder.agreeImageView = (ImageView) convertView
						.findViewById(R.id.agree_image);
				convertView.setTag(chatHolder);

			} else {
				chatHolder = (UserHolder) convertView.getTag();
			}
			final ChatEntity entity = SearchUserActivity.this.chatList
					.get(position);
			ImageView seperator_line = chatHolder.fileTypeView;
			if (position - 1 < 0) {
			} else {
			}
			// The name is cut at the first '@'; search results hold bare names, so they pass
			// through whole.
			String uname = SearchUserActivity.this.chatList.get(position)
					.getName().toString().split("@")[0];
			if (userpic != null) {
				Drawable d = userpic.get(uname);
				chatHolder.userImageView.setImageDrawable(d);

			} else {
				chatHolder.userImageView.setImageResource(SearchUserActivity.this.chatList
						.get(position).getUserImage());
			}
			if (SearchUserActivity.this.chatList.get(position).isComeMsg()) {
				chatHolder.agreeImageView.setImageResource(R.drawable.adduser2);
			} else {
				chatHolder.agreeImageView.setImageResource(R.drawable.adduser3);
			}
			chatHolder.usernameTextView.setText(uname);
			// A new listener is set on every bind so that a recycled row acts on its current
			// entity. Only non-friend rows call addUser, and the cast of context works because the
			// adapter is built with this activity.
			chatHolder.agreeImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatEntity entity1 = entity;
					if (entity1.isComeMsg()) {
						String otherJid = entity1.getName();
						((SearchUserActivity) context).addUser(otherJid);
					}
				}
			});
			return convertView;
		}

		private class UserHolder {
			private TextView timeTextView;
			@SuppressWarnings("unused")
			private TextView contentTextView;
			private ImageView userImageView;
			private TextView usernameTextView;
			private ImageView statusImageView;
			private ImageView fileTypeView;
			private ProgressBar linePB;
			private ImageView agreeImageView;
		}
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {

	}

	@Override
	public void sendfileStatusChanged(int operateType, String fileName,
			String packetId, int rate) {

	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	public void downloadPic(String result) {

	}

	/**
	 * The bare name becomes the full JID with "@" and T.OPENFIRE_SERVERNAME appended, is kept as
	 * the alias, and is filed under the group "好友". On success, confirming the dialog also closes
	 * this activity; on failure, it only dismisses the dialog.
	 */
	protected void addUser(String otherJid) {
		Log.e("way", "同意添加好友:" + otherJid);

		boolean add_ok = mXxService.addRosterItem(otherJid
				+ "@" + T.OPENFIRE_SERVERNAME, otherJid, "好友");
		if (add_ok) {
			new CustomDialog.Builder(SearchUserActivity.this)
					.setTitle("操作信息")
					.setMessage("添加[" + otherJid + "]为好友成功！！！")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									finish();
								}
							}).create().show();

		} else {
			new CustomDialog.Builder(SearchUserActivity.this)
					.setTitle("操作信息")
					.setMessage("添加[" + otherJid + "]为好友失败！！！")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();

		// The service is unbound here only while the window still has focus; when focus was lost,
		// onWindowFocusChanged has already unbound it.
		if (hasWindowFocus()) {
			unbindXMPPService();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The service is rebound on every focus gain, so onServiceConnected registers the callback
		// again and logs in again if the session is not authenticated.
		if (hasFocus) {
			bindXMPPService();
		} else {
			unbindXMPPService();
		}
	}

}
