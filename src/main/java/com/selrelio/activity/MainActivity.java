/*
 * Main screen of the chat client. Three tab fragments (recent chats, contacts, settings) are
 * switched by a RadioGroup, with two sliding side menus and a roster tree whose long-press quick
 * actions rename, move, authorize and delete contacts and groups. onCreate prepares
 * external-storage folders, starts XXService and a monitoring service, schedules a repeating alarm
 * and registers push and remote-login receivers; onResume binds XXService, whose ServiceConnection
 * logs in from saved preferences when the service is not authenticated. Connection changes arrive
 * in connectionStatusChanged, which updates the title bar and starts avatar downloads into
 * faceList, the username-to-Drawable map shared with the fragments. Binding, observers and
 * listeners are paired between onResume and onPause, receivers between onCreate and onDestroy.
 */
package com.selrelio.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.example.syim.Manifest;
import com.example.syim.R;
import com.galrivex.myviews.PromptDialog;
import com.selrelio.adapter.NewFriendAdapter;
import com.selrelio.adapter.RosterAdapter;
import com.selrelio.app.XXApp;
import com.selrelio.app.XXBroadcastReceiver;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.fragment.ContactsFragment;
import com.selrelio.fragment.NoteFragment;
import com.selrelio.fragment.RecentChatFragment;
import com.selrelio.fragment.ServerFragment;
import com.selrelio.fragment.SettingszFragment;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.MoniterService;
import com.selrelio.service.XXService;
import com.selrelio.ui.iphonetreeview.IphoneTreeView;
import com.selrelio.ui.pulltorefresh.PullToRefreshBase;
import com.selrelio.ui.pulltorefresh.PullToRefreshScrollView;
import com.selrelio.ui.quickaction.ActionItem;
import com.selrelio.ui.quickaction.QuickAction;
import com.selrelio.ui.slidingmenu.SlidingMenu;
import com.selrelio.ui.view.AddRosterItemDialog;
import com.selrelio.ui.view.ChangeLog;
import com.selrelio.ui.view.GroupNameView;
import com.selrelio.util.HttpAssist;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.L;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.StatusMode;
import com.selrelio.util.T;
import com.selrelio.util.ToastSimpleUtil;
import com.selrelio.util.UpdateInfo;
import com.selrelio.util.XMPPHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides click and tab listeners it implements IConnectionStatusCallback and
 * XXBroadcastReceiver.EventHandler, so XXService and the network receiver can call back into it,
 * and FragmentCallBack, through which the hosted fragments reach the service and this activity.
 */
@SuppressLint("NewApi")
@TargetApi(11)
public class MainActivity extends BaseActivity implements View.OnClickListener, IConnectionStatusCallback,
		XXBroadcastReceiver.EventHandler, RadioGroup.OnCheckedChangeListener,FragmentCallBack {
	String TAG = "TAG";
	private String tag = "XXService";
	String mac = "";
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive;
	 * static callers must check for null.
	 */
	public static MainActivity MA = null;
	/**
	 * The three tab indices used by showFragment and changeRadioButtonstate; showFragment accepts
	 * only values from 0 to 2 and logs anything else.
	 */
	public static final int FRAGMENT_RECENTCHAT = 0;
	public static final int FRAGMENT_CONTACTS = 1;
	public static final int FRAGMENT_MSETTINGSZ = 2;
	/**
	 * Maps a status_mode preference value to its title-bar icon. "offline" holds -1 instead of a
	 * drawable, and setStatusImage treats -1 as "hide the icon".
	 */
	public static HashMap<String, Integer> mStatusMap = new HashMap<String, Integer>();
	private Context context;
	static {
		mStatusMap.put("offline", -1);
		mStatusMap.put("dnd",
				R.drawable.status_shield);
		mStatusMap.put("xa",
				R.drawable.status_invisible);
		mStatusMap.put(
				"away",
				R.drawable.status_leave);
		mStatusMap.put(
				"available", R.drawable.status_online);
		mStatusMap.put(
				"chat", R.drawable.status_qme);

	}

	/**
	 * Projection for getRosterGroups, which reads only the roster_group column.
	 */
	private static final String[] GROUPS_QUERY = new String[] {
			"_id",
			"roster_group", };

	/**
	 * Projection for roster rows; getChildrenRosters reads jid, and getRosterContacts reads jid
	 * and alias.
	 */
	private static final String[] ROSTER_QUERY = new String[] {
			"_id",
			"jid",
			"alias",
			"status_mode",
			"status_message", };
	/**
	 * These ids serve two menus: in showStatusQuickAction they select a presence, in
	 * showGroupQuickActionBar ID_CHAT means rename and ID_AVAILABLE means add friend.
	 */
	private static final int ID_CHAT = 0;
	private static final int ID_AVAILABLE = 1;
	private static final int ID_AWAY = 2;
	private static final int ID_XA = 3;
	private static final int ID_DND = 4;
	private XXService mXxService;
	private ContentResolver mContentResolver;
	private ImageButton user_setup_btn;
	private ImageButton add_user_btn;
	private ImageButton romm_create_btn;
	private IphoneTreeView mIphoneTreeView;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ImageView mTitleStatusView;
	private TextView mTitleNameView;
	private ProgressBar mTitleProgressBar;
	private TextView title_t;
	private ImageButton setupB;
	private RosterAdapter mRosterAdapter;
	/**
	 * Created while the activity is constructed on the main thread, so the observers below get
	 * onChange on the main thread and can touch views.
	 */
	private Handler mainHandler = new Handler();
	private ContentObserver mRosterObserver = new RosterObserver();
	private ContentObserver mChatObserver = new ChatObserver();
	private ContentObserver mServerObserver = new ServerObserver();
	private View mNetErrorView;
	private Button new_zj_btn;
	private Button new_wx_btn;
	private Button new_tlz_btn;
	private View main_tab_friends_view;
	private View main_tab_weixin_view;

	ServerFragment mServerFragment = new ServerFragment();
	NoteFragment mNoteFragment = new NoteFragment();
	public TextView overlay;
	boolean recentIsHidden = false;
	boolean rosterIsHidden = false;

	/**
	 * Username (the jid part before "@") to avatar. Seeded in onCreate from local images, then
	 * replaced by the service's map in downloadPic and reset in connectionStatusChanged; the
	 * fragments get it through SetupImageList.
	 */
	Map<String, Drawable> faceList = new HashMap<String, Drawable>();

	public Map<String, Drawable> getFaceList() {
		return faceList;
	}

	/********** RadioGroup切换视图部分 **********/
	private RadioButton rb_attention;
	private RadioButton rb_comment;
	private RadioButton rb_mylist;

	private FragmentManager fragmentManager;
	RecentChatFragment recentChatFragment;
	private ContactsFragment contactsFragment;
	Fragment mSettingszFragment;

	/**
	 * Checking a button fires onCheckedChanged, which calls showFragment, so this is how a
	 * fragment switches tabs. Checking a button that is already checked fires nothing and changes
	 * no tab.
	 */
	private void changeRadioButtonstate(int fragment) {
		if (fragment == FRAGMENT_RECENTCHAT) {
			rb_attention.setChecked(true);
		} else if (fragment == FRAGMENT_CONTACTS) {
			rb_comment.setChecked(true);
		} else if (fragment == FRAGMENT_MSETTINGSZ) {
			rb_mylist.setChecked(true);
		}
	}
	/**
	 * Each tab fragment is created lazily on first selection, added to R.id.content and afterwards
	 * only shown or hidden, so fragment state survives tab switches. Example: selecting 1 when
	 * only the recent-chat fragment exists creates and adds the contacts fragment and hides the
	 * recent one, all in one transaction.
	 */
	private void showFragment(int fragment) {
		if (fragment >= FRAGMENT_RECENTCHAT && fragment <= FRAGMENT_MSETTINGSZ) {
			FragmentTransaction mFragementTransaction = getSupportFragmentManager().beginTransaction();
			// the projects page (showServerInfo) took the content area in place of the tabs'
			// fragments: they come back
			if (mNoteFragment.isAdded()) {
				mFragementTransaction.remove(mNoteFragment);
				for (Fragment f : new Fragment[] { recentChatFragment, contactsFragment, mSettingszFragment }) {
					if (f != null)
						mFragementTransaction.add(R.id.content, f);
				}
			}
			// faceList is handed over on every selection so the recent list draws with the current
			// avatar map, which downloadPic and connectionStatusChanged may have replaced.
			if (fragment == FRAGMENT_RECENTCHAT) {
				if (recentChatFragment == null) {
					recentChatFragment = new RecentChatFragment();
					recentChatFragment.SetupImageList(faceList);
					mFragementTransaction.add(R.id.content, recentChatFragment);
				} else {
					recentChatFragment.SetupImageList(faceList);
					mFragementTransaction.show(recentChatFragment);
				}
				// The content frame is made visible again here in case it was hidden.
				FrameLayout f = (FrameLayout)findViewById(R.id.content);
				f.setVisibility(View.VISIBLE);
				if (contactsFragment != null) {
					mFragementTransaction.hide(contactsFragment);
				}
				if (mSettingszFragment != null) {
					mFragementTransaction.hide(mSettingszFragment);
				}
			} else if (fragment == FRAGMENT_CONTACTS) {
				if (contactsFragment == null) {
					// If construction fails, contactsFragment stays null, so the next selection of
					// this tab tries again.
					try {
						contactsFragment = new ContactsFragment();
						contactsFragment.SetupImageList(faceList);
						mFragementTransaction.add(R.id.content, contactsFragment);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					mFragementTransaction.show(contactsFragment);
				}
				if (recentChatFragment != null) {
					mFragementTransaction.hide(recentChatFragment);
				}
				if (mSettingszFragment != null) {
					mFragementTransaction.hide(mSettingszFragment);
				}
			} else if (fragment == FRAGMENT_MSETTINGSZ) {
				if (mSettingszFragment == null) {
					mSettingszFragment = new SettingszFragment();
					mFragementTransaction.add(R.id.content, mSettingszFragment);
				} else {
					mFragementTransaction.show(mSettingszFragment);
				}
				if (recentChatFragment != null) {
					mFragementTransaction.hide(recentChatFragment);
				}
				if (contactsFragment != null) {
					mFragementTransaction.hide(contactsFragment);
				}

			}
			// The state-loss variant lets a tab switch go through even after the activity state
			// has been saved, for example when a fragment asks for a switch through
			// OnSelectFragment.
			mFragementTransaction.commitAllowingStateLoss();
		} else {
			Log.e(tag,"选择的fragment不存在");
		}

	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// clearCheck in showServerInfo delivers -1 here, which falls to the default case and
		// changes nothing.
		switch (checkedId) {
		case R.id.rb_attention:
			showFragment(FRAGMENT_RECENTCHAT);
			break;
		case R.id.rb_comment:
			showFragment(FRAGMENT_CONTACTS);
			break;
		case R.id.rb_mylist:
			showFragment(FRAGMENT_MSETTINGSZ);
			break;
		default:
			break;
		}
	}


	/**
	 * Returns the jids of all roster rows in the given group, in provider order; an unknown group
	 * gives an empty list.
	 */
	protected List<String> getChildrenRosters(String groupname) {
		List<String> childList = new ArrayList<String>();
		String selectWhere = "roster_group = ?";
		Cursor childCursor = mContentResolver.query(RosterProvider.CONTENT_URI,
				ROSTER_QUERY, selectWhere, new String[] { groupname }, null);
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and the list stays empty.
		childCursor.moveToFirst();

		while (!childCursor.isAfterLast()) {

			String jid = childCursor.getString(childCursor
					.getColumnIndexOrThrow("jid"));
			childList.add(jid);
			childCursor.moveToNext();
		}

		childCursor.close();
		return childList;
	}

	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = JPushInterface.ACTION_MESSAGE_RECEIVED;
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = JPushInterface.EXTRA_MESSAGE;
	public static final String KEY_EXTRAS = "extras";

	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;
	String PUTSH_ALIAS = null;


	/**
	 * Registers the JPush message receiver, then queues MSG_SET_ALIAS so the alias is set through
	 * mHandler. mHandler is a field initializer and already exists by the time onCreate calls
	 * this.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Highest filter priority, so this receiver is ordered before lower-priority receivers of
		// the same broadcast.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addCategory(getPackageName());
		// Only senders that hold the JPUSH_MESSAGE permission can deliver to this receiver.
		registerReceiver(mMessageReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,
				PUTSH_ALIAS));
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the JPush custom-message action is handled; other actions are ignored.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				// 推送的内容是有新消息的服务器 "服务器:端口"，交给 XXService 登录去取
				sendBroadcast(new Intent("com.syim.notify.newMessage").putExtra("server", messge), Manifest.permission.JPUSH_MESSAGE);
			}
		}
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * On a roster change it waits 100 ms on the main handler before updateRoster. Each change
	 * posts its own runnable, so a burst of changes causes several requeries.
	 */
	private class RosterObserver extends ContentObserver {
		public RosterObserver() {
			super(mainHandler);

		}

		public void onChange(boolean selfChange) {
			L.d(TAG, "RosterObserver.onChange: " + selfChange);
			// The adapter is created in onCreate, and this observer is registered only in
			// onResume, so this check guards a change that arrives before the list exists.
			if (mRosterAdapter != null) {
				mainHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						MainActivity.this.updateRoster();
					}
				}, 100);

			}
		}

	}

	/**
	 * Registered in onCreate and removed in onDestroy, so the unread badge is recounted even while
	 * the activity is paused.
	 */
	private class ChatObserver extends ContentObserver {

		public ChatObserver() {
			super(mainHandler);

		}

		public void onChange(boolean selfChange) {
			L.d(TAG, "ChatObserver.onChange: " + selfChange);
			mainHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					showNewMessageStatus(0);
				}

			},100);

		}

	}

	private class ServerObserver extends ContentObserver {

		public ServerObserver() {
			super(mainHandler);

		}

		public void onChange(boolean selfChange) {
			mainHandler.postDelayed(new Runnable(){

				@Override
				public void run() {

				}

			},100);

		}

	}
	/**
	 * Interval for the repeating alarm set in onCreate: 1 × 60 × 1000 = 60000 ms, one minute.
	 */
	private static final long GAP_TIME = 1 * 60 * 1000;

	/**
	 * Positions of the last long-pressed row, written by the long-click listener and read later
	 * when a quick-action item is tapped.
	 */
	private int mLongPressGroupId;
	private int mLongPressChildId;
	/**
	 * Runs after bindXMPPService from onResume. It keeps the service, registers this activity for
	 * connection callbacks, logs in if needed and then starts avatar downloads for every roster
	 * user.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {

			mXxService = ((XXService.XXBinder) binder).getService();
			mXxService.registerConnectionStatusCallback(MainActivity.this);
			Log.e(TAG, "onServiceConnected");
			// Called with an empty string every time the activity binds.
			mXxService.clearNotifications("");
			if (!mXxService.isAuthenticated()) {
				L.i(this, "try login");
				String usr = PreferenceUtils.getPrefString(MainActivity.this,
						"account", "");
				String password = PreferenceUtils.getPrefString(
						MainActivity.this, "password", "");
				String serverId = PreferenceUtils.getPrefString(
						MainActivity.this, "server", "");
				// Both reads use account_port: port defaults to 0 and goes into IdEntity, p5222
				// defaults to the standard port. If the key is missing, port is 0 and p5222 is
				// DEFAULT_PORT_INT; if it holds 0, p5222 is also replaced below.
				int port = PreferenceUtils.getPrefInt(MainActivity.this,
						"account_port", 0);
				int p5222 = PreferenceUtils.getPrefInt(MainActivity.this,
						"account_port",
						PreferenceConstants.DEFAULT_PORT_INT);

				if (p5222 == 0){
					p5222 = PreferenceConstants.DEFAULT_PORT_INT;
				}

				// Same rule for the web port: a missing or zero value becomes DEFAULT_WEBPORT_INT.
				int p9090 = PreferenceUtils.getPrefInt(MainActivity.this,
						"account_web_port",
						PreferenceConstants.DEFAULT_WEBPORT_INT);
				if (p9090 == 0){
					p9090 = PreferenceConstants.DEFAULT_WEBPORT_INT;
				}
				// Without a saved password the saved account is marked with status 2, and the
				// logged-in main identity from the provider supplies user, password, server and
				// both ports instead.
				if (password == null || password.length() == 0) {
					if (usr != null && serverId != null)
						mXxService.changeUserStatus(new IdEntity(usr
								, serverId, port), 2);
					IdEntity mainIdEntity = IdEntityUtil
							.getLoginedMainIdEntity(mContentResolver);
					if (mainIdEntity != null) {
						usr = mainIdEntity.getName();
						password = mainIdEntity.getPwd();
						serverId = mainIdEntity.getServerUrl();
						port = mainIdEntity.getP5222();
						p5222 = mainIdEntity.getP5222();
						p9090 = mainIdEntity.getP9090();
						if (usr != null && serverId != null)
							mXxService
							.changeUserStatus(new IdEntity(usr,
									serverId, port), 2);
					}
				}
				// The server chosen above is saved before T.setupServerInfoFromFile and Login,
				// which receive the same values as arguments.
				PreferenceUtils.setPrefString(MainActivity.this,
						"server", serverId);
				T.setupServerInfoFromFile(MainActivity.this, getContentResolver(), serverId, p5222, p9090, usr, password);

				mXxService.Login(usr, password, serverId);

			} else {
				// Already authenticated: only the title name and status icon are refreshed and the
				// progress bar is hidden.
				mTitleNameView
				.setText(XMPPHelper.splitJidAndServer(PreferenceUtils
						.getPrefString(MainActivity.this,
								"account", "")));
				setStatusImage(true);
				mTitleProgressBar.setVisibility(View.GONE);

			}

			// Collects the user part of every roster jid plus the current account, so
			// downloadUserPic gets the full list of avatars to fetch.
			ArrayList<String> account = new ArrayList<String>();
			String selectWhere = null;
			String[] GROUPS_QUERY_COUNTED = new String[] {
					"_id",
					"roster_group",
			};

			mContentResolver = getContentResolver();
			Cursor groupCursor = mContentResolver.query(
					RosterProvider.GROUPS_URI,
					GROUPS_QUERY_COUNTED,
					selectWhere,
					null,
					"roster_group"
					);
			groupCursor.moveToFirst();

			while (!groupCursor.isAfterLast()) {
				String groupName = groupCursor
						.getString(groupCursor
								.getColumnIndex("roster_group"));
				List<String> mlist = getChildrenRosters(groupName);
				for (String s : mlist) {
					// "u1@host" gives "u1"; a jid without "@" is kept whole.
					String username = s.split("@")[0];
					account.add(username);
				}
				groupCursor.moveToNext();
			}
			groupCursor.close();

			String nowUser = XMPPHelper.splitJidAndServer(PreferenceUtils
					.getPrefString(MainActivity.this,
							"account", ""));
			account.add(nowUser);

			mXxService.downloadUserPic(account,false);
			Map<String, Drawable> faceList_server = mXxService
					.getDownloadUserPic();
			// If the service has no avatars yet, it is given the locally seeded faceList so the
			// two share the same map.
			if (faceList_server.size() == 0) {
				mXxService.setFaceList(faceList);
			}
		}

		// Android calls this only when the service connection is lost unexpectedly; clearing
		// mXxService makes isConnected return false afterwards.
		public void onServiceDisconnected(ComponentName name) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}

	};
	/**
	 * Handles the push-alias request from registerMessageReceiver and the update-check results;
	 * this handler is passed to HttpAssist.checkUpdate in onCreate.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.d(TAG, "Set alias in handler.");
				// The JPush registration id is used as the alias, and null leaves the tags
				// untouched; the result arrives in mAliasCallback.
				JPushInterface.setAliasAndTags(getApplicationContext(),
						XXApp.JPUSH_REGISTRATION_ID, null,
						mAliasCallback);
				break;
			case MSG_SET_TAGS:
				Log.d(TAG, "Set tags in handler.");
				break;
			// An UpdateInfo arrived: is_update is set and its info, url, name and version are
			// stored in preferences for other screens to read.
			case 8888:
				UpdateInfo updateinfo = (UpdateInfo) msg.obj;

				PreferenceUtils.setPrefBoolean(MainActivity.this,"is_update", true);
				PreferenceUtils.setPrefString(MainActivity.this,
						"update_info", updateinfo.info);
				PreferenceUtils.setPrefString(MainActivity.this,
						"update_url", updateinfo.url);
				PreferenceUtils.setPrefString(MainActivity.this,
						"update_name", updateinfo.name);
				PreferenceUtils.setPrefString(MainActivity.this,
						"update_version", updateinfo.version);

				break;
			// No update: the flag is cleared and the stored info text is emptied; url, name and
			// version keep their old values.
			case 8887:

				PreferenceUtils.setPrefBoolean(MainActivity.this,"is_update", false);
				PreferenceUtils.setPrefString(MainActivity.this,
						"update_info", "");
				break;
			case 8886:
				L.e("检查更新连接失败");
				break;
			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

	/**
	 * Only logs the result. Code 0 is success and 6002 a timeout; nothing is retried in either
	 * failure case.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s. 1";
				Log.i(TAG, logs);
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}
	};



	/**
	 * On a remote-login broadcast it brings this activity forward and shows a prompt whose answer
	 * comes back to dialogCallBack with request code remote_login.
	 */
	private BroadcastReceiver mainBroadCast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (REMOTE_LOGIN_BROADCAST.equals(action)) {
				Intent bootActivity = new Intent(context, MainActivity.class);
				context.startActivity(bootActivity);
				PromptDialog.prompt(MainActivity.this.getApplicationContext(),"您的账号已在其他设备登录，\n\t当前设备已被迫下线 ",  remote_login,dialogCallBack, true);
			}
		}

	};
	/**
	 * Request code that ties the remote-login prompt to its handling in dialogCallBack.
	 */
	private final int remote_login = 29;
	private PromptDialog.OnDialogCallBack dialogCallBack = new PromptDialog.OnDialogCallBack() {

		@Override
		public void onCallBack(int requestCode, int type) {
			// Only the remote-login prompt is handled, and only answer type 1 leads to the server
			// chooser; then this activity finishes.
			if(remote_login == requestCode){
				if(type==1){
					Intent chooseserverIntent = new Intent(MainActivity.this,
							ChooseServiceActicity.class);
					chooseserverIntent.putExtra("default", "default");
					startActivity(chooseserverIntent);
					MainActivity.this.finish();
				}
			}
		}

	};
	/**
	 * Action of the service that the repeating alarm in onCreate starts.
	 */
	private static final String ACTION_NAME = "android.intent.action.syim.NotificationService";
	/**
	 * ACTION_NAME1 starts XXService by action; SERVICE_NAME1 is the class name hasServiceRunning
	 * looks for.
	 */
	public static final String ACTION_NAME1 = "android.intent.action.syim.CoreService";
	public static final String SERVICE_NAME1 = "com.selrelio.service.XXService";
	public static final String REMOTE_LOGIN_BROADCAST = "com.shsy.broadcast.action.remote.long";
	ActivityManager manager = null;

	@Override
	@TargetApi(11)
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: receivers first, then folders and services, then the layout, and
		// only after setContentView the view lookups, fragments and adapters.
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		filter.addAction(REMOTE_LOGIN_BROADCAST);
		registerReceiver(mainBroadCast, filter);
		registerMessageReceiver();

		Log.e("watch...", "ssss 3:" + System.currentTimeMillis());
		// Must be set before hasServiceRunning runs further down, since that method reads manager.
		manager = (ActivityManager) this.getApplication().getSystemService(ACTIVITY_SERVICE);
		MA = this;
		WifiManager wifi = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		mac.replace(":", "");

		// mkdir creates a single level, so the imoveim folder is made before its download and face
		// subfolders.
		String downloadpath = Environment.getExternalStorageDirectory()
				+ "/imoveim/";
		File dirFile = new File(downloadpath);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		String downloadpath1 = Environment.getExternalStorageDirectory()
				+ "/imoveim/download/";
		File dirFile1 = new File(downloadpath1);
		if (!dirFile1.exists()) {
			dirFile1.mkdir();
		}

		// Path of a downloaded package; one older than 30 minutes (1,800,000 ms) is deleted below.
		String apkExists = downloadpath1 + "com.selrelio." + "syim" + ".apk";
		File apk = new File(apkExists);
		// delete a downloaded apk older than 30 minutes
		if (apk.exists() && System.currentTimeMillis() - apk.lastModified() > 30 * 60 * 1000) {
			apk.delete();
		}

		downloadpath = Environment.getExternalStorageDirectory()
				+ "/imoveim/face/";
		File dirFile2 = new File(downloadpath);
		if (!dirFile2.exists()) {
			dirFile2.mkdir();
		}
		// XXService is started by action only when no running service has its class name, so a
		// second onCreate starts no second copy.
		if (!hasServiceRunning(SERVICE_NAME1)) {
			L.i(tag, ">>>>>>>>>>>>>MainActivity create :startService XXService.class");
			Intent i = new Intent();
			i.setAction(ACTION_NAME1);
			startService(i);
		}
		context = this;


		// The layout must be set before initSlidingMenu and every findViewById below.
		setContentView(R.layout.main_center_layout);
		initSlidingMenu();
		NewFriendAdapter mNewFriendAdapter = new NewFriendAdapter(MainActivity.this);
		mNewFriendAdapter.requery();

		// The overlay text view starts hidden; setOverlayText shows it.
		overlay = (TextView) findViewById(R.id.chat_tV);
		overlay.setVisibility(View.GONE);
		initOverlay();

		// Seeds faceList with locally stored avatars for every roster user, before the first tab
		// is shown, so the recent-chat list can draw images at once.
		String selectWhere = null;
		String[] GROUPS_QUERY_COUNTED = new String[] {
				"_id",
				"roster_group",
				"p5222",
				"jid_and_port",
		};

		mContentResolver = getContentResolver();
		Cursor groupCursor = mContentResolver.query(
				RosterProvider.GROUPS_URI,
				GROUPS_QUERY_COUNTED,
				selectWhere,
				null,
				"roster_group"
				);
		groupCursor.moveToFirst();

		while (!groupCursor.isAfterLast()) {
			String groupName = groupCursor
					.getString(groupCursor
							.getColumnIndex("roster_group"));
			String port = groupCursor
					.getString(groupCursor
							.getColumnIndex("jid_and_port"));
			List<String> mlist = getChildrenRosters(groupName);
			for (String s : mlist) {
				String username = s.split("@")[0];
				// A jid without "@" (a server's own) is its own server name.
				String servername = s.substring(s.indexOf("@") + 1);
				// A username that shows up in several groups simply overwrites its earlier entry.
				faceList.put(username, ImageUtil.getUserImageDrawable(username));
			}
			groupCursor.moveToNext();
		}
		groupCursor.close();

		String nowUser = PreferenceUtils
				.getPrefString(MainActivity.this, "account",
						"");

		fragmentManager = getFragmentManager();
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
		radioGroup.setOnCheckedChangeListener(this);
		RadioButton rbAttention = (RadioButton) findViewById(R.id.rb_attention);

		// A tap on the recent-chat tab, even when it is already checked, asks the fragment to
		// scroll to new messages.
		rbAttention.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View Vtest) {
				if (recentChatFragment != null) {
					recentChatFragment.moveToNewMessage(35);
				}
			}

		});
		// Checks the recent-chat button, which through onCheckedChanged shows that tab at startup.
		rbAttention.performClick();


		// initViews finds mIphoneTreeView and the title views, so it must run before
		// registerListAdapter and before onResume uses them.
		initViews();

		registerListAdapter();
		// The alarm fires about every GAP_TIME from now, even in sleep, and starts the ACTION_NAME
		// service. The same PendingIntent is used each time, so a later onCreate replaces the
		// alarm instead of adding one.
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent();
		i.setAction(ACTION_NAME);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				GAP_TIME, pi);
		Log.v("NotificationService", "create notify service.........................");
		// the other watchdog, which starts XXService again when it is gone
		startService(new Intent(this, MoniterService.class));

		// The chat observer is registered once here and stays registered until onDestroy.
		getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI,
				true, mChatObserver);

		// Publishes the main server name and port in T; with no logged-in main identity they
		// become "" and 0.
		IdEntity main = IdEntityUtil.getLoginedMainIdEntity(mContentResolver);
		if (main != null) {
			T.MAIN_SERVERNAME = main.getServerUrl();
			T.MAIN_SERVERPORT = main.getP5222();
		} else {
			T.MAIN_SERVERNAME = "";
			T.MAIN_SERVERPORT = 0;
		}

		// Update check; its result comes back to mHandler as message 8888, 8887 or 8886.
		HttpAssist.checkUpdate(this, mHandler);
		XXApp.initPush();
	}
	/**
	 * A second back press within 3000 ms sends the user to the home screen instead of finishing,
	 * so the activity and its service binding stay alive. The first press after a long pause only
	 * records the time and shows a toast.
	 */
	@Override
	public void onBackPressed() {

		if ((System.currentTimeMillis() - firstTime) < 3000) {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			firstTime = System.currentTimeMillis();
			T.showShort(MainActivity.this, R.string.press_again_backrun);
		}

	}

	private long firstTime;
	/**
	 * Binds the service, registers the roster observer and the network listener, and refreshes the
	 * title icon, the roster and both badges; onPause undoes the first three.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		bindXMPPService();
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI,
				true, mRosterObserver);
		setStatusImage(isConnected());
		// mRosterAdapter is created in onCreate, which always runs before the first onResume.
		mRosterAdapter.requery();
		XXBroadcastReceiver.mListeners.add(this);
		// A network state of 0 is treated as no network and shows the error bar at the top.
		if (NetUtil.getNetworkState(context) == 0){
			mNetErrorView.setVisibility(View.VISIBLE);
		}else {
			mNetErrorView.setVisibility(View.GONE);
		}


		ChangeLog cl = new ChangeLog(this);
		if (cl != null) {
			cl.firstRun();
		}
		showNewMessageStatus(0);
		showNewRosterStatus(0);
	}



	/**
	 * Reverses what onResume registered, so observers and listeners never outlive the visible
	 * activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		getContentResolver().unregisterContentObserver(mRosterObserver);
		getContentResolver().unregisterContentObserver(mServerObserver);
		unbindXMPPService();
		XXBroadcastReceiver.mListeners.remove(this);

	}
	/**
	 * Logs out through the service if it is still bound, then clears MA and removes the chat
	 * observer and both receivers registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		Log.e("XXService", "<><><>MainActivity destory " + mXxService);

		if (mXxService != null) {
			try {
				mXxService.logout();
				Log.e("XXService", "MainActivity destory finshed");
				Thread.sleep(3000);
			} catch (Exception e1) {
				Log.e("XXService", "MainActivity destory finshed" + e1.toString());
				e1.printStackTrace();
			}
		}

		MA = null;
		getContentResolver().unregisterContentObserver(mChatObserver);
		unregisterReceiver(mainBroadCast);
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Creates the roster adapter over the tree and the pull-to-refresh view and loads it right
	 * away; it needs initViews to have run.
	 */
	private void registerListAdapter() {
		mRosterAdapter = new RosterAdapter(this, mIphoneTreeView, mPullRefreshScrollView);
		mIphoneTreeView.setAdapter(mRosterAdapter);
		mRosterAdapter.requery();
	}

	/**
	 * unbindService throws IllegalArgumentException when nothing is bound, for example after the
	 * service was lost; this is caught and logged.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
			L.i(TAG, "[SERVICE] Unbind");
		} catch (IllegalArgumentException e) {
			L.e(TAG, "Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		L.i(TAG, "[SERVICE] bind");
		Intent mServiceIntent = new Intent(this, XXService.class);

		// BIND_AUTO_CREATE (1) and BIND_DEBUG_UNBIND (2) are separate bits, so adding them gives
		// 3, the same as OR-ing them; the service is created if it is not running.
		bindService(mServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE + Context.BIND_DEBUG_UNBIND);
	}


	/**
	 * Finds the tab buttons, badges, title bar and roster tree and wires their listeners; the
	 * three badge buttons start hidden until the status methods show them.
	 */
	private void initViews() {

		rb_attention = ((RadioButton) findViewById(R.id.rb_attention));
		rb_comment = ((RadioButton) findViewById(R.id.rb_comment));
		rb_mylist = ((RadioButton) findViewById(R.id.rb_mylist));
		title_t = (TextView) findViewById(R.id.current_title_t);
		new_zj_btn = (Button) findViewById(R.id.new_zj_btn);
		new_wx_btn = (Button) findViewById(R.id.new_wx_btn);
		new_tlz_btn = (Button) findViewById(R.id.new_tlz_btn);
		new_wx_btn.setVisibility(View.GONE);
		new_tlz_btn.setVisibility(View.GONE);
		new_zj_btn.setVisibility(View.GONE);

		mNetErrorView = findViewById(R.id.net_status_bar_top);
		mNetErrorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the network error bar calls NetUtil.setNetworkMethod.
				NetUtil.setNetworkMethod(MainActivity.this);
			}
		});

		ImageButton mLeftBtn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		mLeftBtn.setVisibility(View.VISIBLE);
		mLeftBtn.setOnClickListener(this);


		ImageButton mRightBtn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setOnClickListener(this);

		mTitleNameView = (TextView) findViewById(R.id.ivTitleName);
		mTitleProgressBar = (ProgressBar) findViewById(R.id.ivTitleProgress);
		mTitleStatusView = (ImageView) findViewById(R.id.ivTitleStatus);

		mTitleNameView.setText(XMPPHelper.splitJidAndServer(PreferenceUtils
				.getPrefString(MainActivity.this,
						"account", "")));


		mTitleNameView.setOnClickListener(this);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);

		mPullRefreshScrollView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {

				new GetDataTask().execute();
			}

		});

		mIphoneTreeView = (IphoneTreeView) findViewById(R.id.iphone_tree_view);
		mIphoneTreeView.setHeaderView(getLayoutInflater().inflate(
				R.layout.contact_buddy_list_group,
				mIphoneTreeView, false));

		mIphoneTreeView.setEmptyView(findViewById(R.id.empty));

		// The row view carries its group and child positions as tags; a child position of -1 marks
		// a group header, which gets the group menu instead of the contact menu. Returning false
		// leaves the long click unconsumed.
		mIphoneTreeView
		.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				int groupPos = (Integer) view.getTag(R.id.xxx01);
				int childPos = (Integer) view.getTag(R.id.xxx02);
				mLongPressGroupId = groupPos;
				mLongPressChildId = childPos;
				if (childPos == -1) {
					showGroupQuickActionBar(view
							.findViewById(R.id.group_name));
				} else {
					showChildQuickActionBar(view.findViewById(R.id.icon));
				}

				return false;
			}
		});

		// A tap on a contact opens the chat with that contact's jid and alias.
		mIphoneTreeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent,
					View v, int groupPosition, int childPosition,
					long id) {
				String userJid = mRosterAdapter.getChild(groupPosition,
						childPosition).getJid();
				String userName = mRosterAdapter.getChild(groupPosition,
						childPosition).getAlias();
				startChatActivity(userJid, userName);
				return false;
			}
		});

	}

	/**
	 * The jid becomes the intent's data Uri, and the alias goes as the username extra.
	 */
	private void startChatActivity(String userJid, String userName) {
		Intent chatIntent = new Intent(this, ChatActivity.class);
		Uri userNameUri = Uri.parse(userJid);
		chatIntent.setData(userNameUri);
		chatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, userName);
		startActivity(chatIntent);
	}

	/**
	 * True only while bound to the service and the service reports an authenticated session.
	 */
	private boolean isConnected() {
		return mXxService != null && mXxService.isAuthenticated();
	}

	/**
	 * Two items: rename group (ID_CHAT) and add friend (ID_AVAILABLE). Every action first checks
	 * the connection and shows a network error when offline.
	 */
	private void showGroupQuickActionBar(View view) {
		ActionItem dockAddItem = new ActionItem(ID_CHAT,
				getString(R.string.rename)
				);
		ActionItem switchAccountItem = new ActionItem(ID_AVAILABLE,
				getString(R.string.add_friend)
				);
		QuickAction mQuickAction = new QuickAction(this,
				0);
		mQuickAction.addActionItem(dockAddItem);
		mQuickAction.addActionItem(switchAccountItem);
		mQuickAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				if (!isConnected()) {
					T.showShort(MainActivity.this,
							R.string.conversation_net_error_label);
				} else {
					switch (actionId) {
					case ID_CHAT:
						String groupName = mRosterAdapter
						.getGroup(mLongPressGroupId)
						.getGroupName();
						// A group with an empty name cannot be renamed; the user gets a failure
						// toast instead of the dialog.
						if (TextUtils.isEmpty(groupName)) {
							T.showShort(
									MainActivity.this,
									R.string.roster_group_rename_failed);
						} else {
							renameRosterGroupDialog(mRosterAdapter
									.getGroup(mLongPressGroupId)
									.getGroupName());
						}

						break;
					case ID_AVAILABLE:

						new AddRosterItemDialog(MainActivity.this,
								mXxService).show();
						break;
					case ID_XA:
						break;
					case ID_DND:
						break;
					}
				}
			}
		});
		mQuickAction.show(view);
		mQuickAction.setAnimStyle(3);
	}

	/**
	 * Item ids 0 to 3 map to request authorization, rename, move and delete for the contact stored
	 * in mLongPressGroupId and mLongPressChildId.
	 */
	private void showChildQuickActionBar(View view) {
		ActionItem addItem = new ActionItem(0, getString(R.string.add));
		ActionItem renameItem = new ActionItem(1, getString(R.string.rename));
		ActionItem moveItem = new ActionItem(2, getString(R.string.move));
		ActionItem delItem = new ActionItem(3, getString(R.string.delete));

		QuickAction mQuickAction = new QuickAction(this,
				0);
		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(renameItem);
		mQuickAction.addActionItem(moveItem);
		mQuickAction.addActionItem(delItem);
		mQuickAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				// jid and alias are read when the item is tapped, from the positions saved at
				// long-press time.
				String userJid = mRosterAdapter.getChild(mLongPressGroupId,
						mLongPressChildId).getJid();
				String userName = mRosterAdapter.getChild(mLongPressGroupId,
						mLongPressChildId).getAlias();
				if (!isConnected()) {
					T.showShort(MainActivity.this,
							R.string.conversation_net_error_label);
				} else {
					switch (actionId) {
					case 0:
						if (mXxService != null) {
							mXxService
							.requestAuthorizationForRosterItem(userJid);
						}
						break;
					case 1:
						renameRosterItemDialog(userJid, userName);
						break;
					case 2:
						moveRosterItemToGroupDialog(userJid);
						break;
					case 3:
						removeRosterItemDialog(userJid, userName);
						break;
					}
				}
			};
		});

		mQuickAction.show(view);

	}

	private SlidingMenu mSlidingMenu;
	/**
	 * Puts a new RecentChatFragment into the left menu and mServerFragment into the right menu of
	 * the sliding menu.
	 */
	private void initSlidingMenu() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;

		FragmentTransaction mFragementTransaction = getSupportFragmentManager().beginTransaction();

		mSlidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
		Fragment mFrag = new RecentChatFragment();
		mFragementTransaction.replace(R.id.main_left_fragment, mFrag);
		mFragementTransaction.replace(R.id.main_right_fragment, mServerFragment);
		mFragementTransaction.commit();
	}
	/**
	 * Returns all group names, sorted by roster_group; moveRosterItemToGroupDialog uses it to fill
	 * the group picker.
	 */
	public List<String> getRosterGroups() {
		List<String> list = new ArrayList<String>();

		Cursor cursor = getContentResolver().query(RosterProvider.GROUPS_URI,
				GROUPS_QUERY, null, null,
				"roster_group");
		int idx = cursor
				.getColumnIndex("roster_group");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			list.add(cursor.getString(idx));

			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	/**
	 * Returns [jid, alias] pairs sorted by alias; an empty or null alias is replaced by the jid,
	 * so the second element is never empty when a jid exists.
	 */
	public List<String[]> getRosterContacts() {
		List<String[]> list = new ArrayList<String[]>();

		Cursor cursor = getContentResolver().query(RosterProvider.CONTENT_URI,
				ROSTER_QUERY, null, null,
				"alias");
		int JIDIdx = cursor.getColumnIndex("jid");
		int aliasIdx = cursor
				.getColumnIndex("alias");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String jid = cursor.getString(JIDIdx);
			String alias = cursor.getString(aliasIdx);
			if (alias == null || alias.length() == 0)
				alias = jid;
			list.add(new String[] { jid, alias });
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	/**
	 * value must be a decimal presence index; a busy status sets the icon but hides the view.
	 */
	protected void setViewImage(ImageView v, String value) {
		int presenceMode = Integer.parseInt(value);
		int statusDrawable = getIconForPresenceMode(presenceMode);

		v.setImageResource(statusDrawable);

		if (statusDrawable == R.drawable.status_busy) {
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The index is an ordinal into StatusMode.values(), so it must lie between 0 and one less than
	 * the number of modes.
	 */
	private int getIconForPresenceMode(int presenceMode) {
		return StatusMode.values()[presenceMode].getDrawableId();
	}

	/**
	 * The title name opens the status menu only while connected; the two side buttons open the
	 * left and right menus.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTitleName:
			if (isConnected()) {
				showStatusQuickAction(v);
			}
			break;
		case R.id.show_left_fragment_btn:
			mSlidingMenu.showMenu(true);
			break;
		case R.id.show_right_fragment_btn:
			mSlidingMenu.showSecondaryMenu(true);
			break;
		}

	}
	/**
	 * Each choice stores status_mode, using the same keys as mStatusMap, and a status_message in
	 * preferences, sets the title icon and then has the service apply the stored values.
	 */
	private void showStatusQuickAction(View v) {
		ActionItem chatItem = new ActionItem(ID_CHAT,
				getString(R.string.status_chat), getResources().getDrawable(
						R.drawable.status_qme));
		ActionItem availableItem = new ActionItem(ID_AVAILABLE,
				getString(R.string.status_available), getResources()
				.getDrawable(R.drawable.status_online));
		ActionItem awayItem = new ActionItem(ID_AWAY,
				getString(R.string.status_away), getResources().getDrawable(
						R.drawable.status_leave));
		ActionItem xaItem = new ActionItem(ID_XA,
				getString(R.string.status_xa), getResources().getDrawable(
						R.drawable.status_invisible));
		ActionItem dndItem = new ActionItem(ID_DND,
				getString(R.string.status_dnd), getResources().getDrawable(
						R.drawable.status_shield));
		QuickAction mQuickAction = new QuickAction(this,
				1);
		mQuickAction.addActionItem(chatItem);
		mQuickAction.addActionItem(availableItem);
		mQuickAction.addActionItem(awayItem);
		mQuickAction.addActionItem(xaItem);
		mQuickAction.addActionItem(dndItem);
		mQuickAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				if (!isConnected()) {
					T.showShort(MainActivity.this,
							R.string.conversation_net_error_label);
				} else {
					switch (actionId) {
					case ID_CHAT:
						mTitleStatusView
						.setImageResource(R.drawable.status_qme);
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_mode",
								"chat");
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_message",
								getString(R.string.status_chat));
						break;
					case ID_AVAILABLE:
						mTitleStatusView
						.setImageResource(R.drawable.status_online);
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_mode",
								"available");
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_message",
								getString(R.string.status_available));
						break;
					case ID_AWAY:
						mTitleStatusView
						.setImageResource(R.drawable.status_leave);
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_mode",
								"away");
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_message",
								getString(R.string.status_away));
						break;
					case ID_XA:
						mTitleStatusView
						.setImageResource(R.drawable.status_invisible);
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_mode",
								"xa");
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_message",
								getString(R.string.status_xa));
						break;
					case ID_DND:
						mTitleStatusView
						.setImageResource(R.drawable.status_shield);
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_mode",
								"dnd");
						PreferenceUtils
						.setPrefString(
								MainActivity.this,
								"status_message",
								getString(R.string.status_dnd));
						break;
					}
					// Runs after the preferences are written, since the service reads the new mode
					// and message from them.
					mXxService.setStatusFromConfig();
				}
			}
		});
		mQuickAction.show(v);

	}

	/**
	 * Deletes every stored chat row for the given jid.
	 */
	void removeChatHistory(String JID) {
		getContentResolver()
		.delete(ChatProvider.CONTENT_URI, "jid = ?",
				new String[] { JID });
	}

	/**
	 * Removes the contact from the roster only after the user confirms; No just closes the dialog.
	 */
	void removeRosterItemDialog(final String JID, String userName) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.deleteRosterItem_title)
		.setMessage(
				getString(R.string.deleteRosterItem_text, userName, JID))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						mXxService.removeRosterItem(JID);
					}
				}
						)
						.setNegativeButton(android.R.string.no, null)
						.create()
						.show();
	}

	/**
	 * Shows a single-line edit dialog prefilled with text; ok receives the entered text only if it
	 * is not empty, and Cancel calls nothing.
	 */
	private void editTextDialog(int titleId, CharSequence message,
			String text, final EditOk ok) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.edittext_dialog, null);
		TextView messageView = (TextView) layout.findViewById(R.id.text);
		messageView.setText(message);
		final EditText input = (EditText) layout
				.findViewById(R.id.editText);
		input.setTransformationMethod(SingleLineTransformationMethod
				.getInstance());
		input.setText(text);
		new AlertDialog.Builder(this)
		.setTitle(titleId)
		.setView(layout)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				String newName = input.getText()
						.toString();
				if (newName.length() != 0)

					ok.ok(newName);
			}
		}
				)
				.setNegativeButton(android.R.string.cancel,
						null
						)
						.create().show();
	}

	/**
	 * Renames the contact's alias through the service; if the service is gone when OK is pressed,
	 * nothing happens.
	 */
	void renameRosterItemDialog(final String JID, String userName) {
		editTextDialog(R.string.RenameEntry_title,
				getString(R.string.RenameEntry_summ, userName, JID),
				userName, new EditOk() {
					public void ok(String result) {
						if (mXxService != null)
							mXxService.renameRosterItem(JID, result);
					}
				}
				);
	}

	/**
	 * Renames a whole group from groupName to the entered name through the service.
	 */
	void renameRosterGroupDialog(final String groupName) {
		editTextDialog(R.string.RenameGroup_title,
				getString(R.string.RenameGroup_summ, groupName),
				groupName, new EditOk() {
					public void ok(String result) {
						if (mXxService != null)
							mXxService.renameRosterGroup(groupName,
									result);
					}
				}
				);
	}
	/**
	 * Callback for editTextDialog, run with the new non-empty text.
	 */
	public abstract class EditOk {
		public abstract void ok(String result);
	}

	/**
	 * Offers the current group list and moves the contact to the chosen group; the move is sent
	 * only if the connection is still up when OK is pressed.
	 */
	void moveRosterItemToGroupDialog(final String jabberID) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View group = factory.inflate(R.layout.moverosterentrytogroupview,
				null);
		final GroupNameView gv = (GroupNameView) group
				.findViewById(R.id.moverosterentrytogroupview_gv);
		gv.setGroupList(getRosterGroups());

		new AlertDialog.Builder(this)
		.setTitle(R.string.MoveRosterEntryToGroupDialog_title)
		.setView(group)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				L.d("new group: " + gv.getGroupName());
				if (isConnected())
					mXxService.moveRosterItemToGroup(jabberID,
							gv.getGroupName());
			}
		}
				)
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	/**
	 * Called on network changes: with no network it shows a toast and the error bar, otherwise it
	 * hides the bar.
	 */
	@Override
	public void onNetChange() {
		if (NetUtil.getNetworkState(this) == 0) {
			T.showShort(this, R.string.net_error_tip);
			mNetErrorView.setVisibility(View.VISIBLE);
		} else {
			mNetErrorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Disconnected hides the icon. Connected looks up the saved status_mode, default "available",
	 * in mStatusMap; "offline" (-1) hides the icon, any other key shows its drawable.
	 */
	private void setStatusImage(boolean isConnected) {
		if (!isConnected) {
			mTitleStatusView.setVisibility(View.GONE);
		} else {
			String statusMode = PreferenceUtils.getPrefString(
					MainActivity.this,
					"status_mode",
					"available");
			// status_mode must be one of the six keys in mStatusMap for this lookup to give a
			// value.
			int statusId = mStatusMap.get(statusMode);
			if (statusId == -1) {
				mTitleStatusView.setVisibility(View.GONE);
			} else {
				mTitleStatusView.setVisibility(View.VISIBLE);
				mTitleStatusView.setImageResource(statusId);
			}
		}
	}

	/**
	 * connectedState -1 means failed or disconnected, 0 connected, 1 connecting; any other value
	 * is ignored.
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		switch (connectedState) {
		case -1:

			mTitleNameView.setText(R.string.login_prompt_no);
			mTitleProgressBar.setVisibility(View.GONE);
			mTitleStatusView.setVisibility(View.GONE);

			String nowLoginUser = mXxService.getNowUser();
			System.out.println("nowLoginUser:"+nowLoginUser);
			// A null reason gets a fixed text, so the string checks below always have something to
			// test.
			if (reason == null) {
				reason = "未知原因！！！";
			}

			if (reason.equals("conflict")) {
			}

			// replace turns a reason that contains both "Connection failed" and "No response from
			// server" into the fixed connect-failed text, which the branch below then shows.
			reason = replace(reason);

			// For an unknown-account message only the text before the first colon is shown; a
			// wrong-password message is shown in full.
			if (reason.contains("账号") && reason.contains("不存在")) {
				ToastSimpleUtil.showShort(this,reason.split(":")[0]);
			} else if (reason.contains("账号") && reason.contains("登录密码错误")) {
				ToastSimpleUtil.showShort(this,reason);
			} else if ("No response from the server.".equals(reason)){
				ToastSimpleUtil.showShortDeBug(this,"服务器无响应");
			} else if ("No response from the server.".equals(reason) || "服务器未响应！！！".equals(reason)) {
				ToastSimpleUtil.showShort(this,"服务器无响应");
			} else if ("Resource binding not offered by server".equals(reason)) {
			} else if ("连接服务器失败".equals(reason) 			|| reason != null 						&& reason
					.contains("Exception: XMPPError connecting to")) {
				// Both the fixed connect-failed text and an "XMPPError connecting to" exception
				// give the same connect-failed toast; unknown reasons go to the debug toast.
				ToastSimpleUtil.showShort(this,"连接服务器失败");
			} else if (reason != null && reason.contains("Connection failed.")) {
				ToastSimpleUtil.showShort(this,"连接服务器失败");
			} else {
				ToastSimpleUtil.showShortDeBug(this,reason);
			}

			Log.i("reason", "mainact_result:" + reason);
			break;
		case 0:
			// Runs only while bound; with no current user it returns without touching the title
			// bar.
			if (mXxService != null) {
				String user = mXxService.getNowUser();
				if (user == null) {
					return;
				}
				mTitleNameView.setText(XMPPHelper
						.splitJidAndServer(PreferenceUtils
								.getPrefString(MainActivity.this,
										"account", "")));
				mTitleProgressBar.setVisibility(View.GONE);
				setStatusImage(true);
				Log.e(TAG, "connect success!!!");

				// The current user's full jid without its resource part (after "/") selects the
				// groups owned by this account.
				String s = mXxService.getNowUser().split("/")[0];


				ArrayList<String> account = new ArrayList<String>();
				String selectWhere = "owner_jid"
						+ "='" + s + "'";
				String[] GROUPS_QUERY_COUNTED = new String[] {
						"_id",
						"roster_group",
						"jid_and_port",
						"owner_jid",
				};

				mContentResolver = getContentResolver();
				Cursor groupCursor = mContentResolver.query(
						RosterProvider.GROUPS_URI,
						GROUPS_QUERY_COUNTED,
						selectWhere,
						null,
						"roster_group"
						);
				groupCursor.moveToFirst();

				while (!groupCursor.isAfterLast()) {
					String groupName = groupCursor
							.getString(groupCursor
									.getColumnIndex("roster_group"));
					String jid_and_port = groupCursor
							.getString(groupCursor
									.getColumnIndex("owner_jid"));

					List<String> mlist = getChildrenRosters(groupName);
					for (String s1 : mlist) {
						String username = s1.split("@")[0];

						// Only usernames of two or more characters that are not one of the three
						// special entries are passed on for avatar download.
						if (username.length() >= 2&& (!username.equals("新的朋友"))&& (!username .equals("会议室")) && (!username.equals("KEY错误"))) {
							account.add(username);
						}
					}
					groupCursor.moveToNext();
				}
				groupCursor.close();

				String nowUser = XMPPHelper.splitJidAndServer(PreferenceUtils
						.getPrefString(MainActivity.this,
								"account", ""));
				account.add(nowUser);

				// Without a saved timestamp file the download is called with true, otherwise with
				// false.
				String lasttimestamp = T.readSDFile("lasttimestamp.txt");

				if(lasttimestamp == null || lasttimestamp.length()==0){
					mXxService.downloadUserPic(account,true);
				}else{
					mXxService.downloadUserPic(account,false);
				}
				// The old map is dropped and the recent list gets an empty one, which downloadPic
				// later replaces with the service's map.
				faceList = new HashMap<String, Drawable>();
				recentChatFragment.SetupImageList(faceList);

			}
			break;

		// Connecting: the title shows the login prompt with a progress bar, and the status icon is
		// hidden.
		case 1:
			mTitleNameView.setText(R.string.login_prompt_msg);
			mTitleProgressBar.setVisibility(View.VISIBLE);
			mTitleStatusView.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	/**
	 * FragmentCallBack: fragments get the bound service here, which is null while not bound.
	 */
	@Override
	public XXService getService() {
		return mXxService;
	}

	@Override
	public MainActivity getMainActivity() {
		return this;
	}


	public abstract interface OnSelectFragment {
		public abstract void selected(int fragment);

		public abstract void selectedAndShowDialog(int fragment, String message);
	}

	/**
	 * Fragments call this to switch tabs; it only checks the radio button, and onCheckedChanged
	 * does the switch. The dialog variant also shows a prompt with the message.
	 */
	private OnSelectFragment onSelectFragment = new OnSelectFragment() {
		@Override
		public void selectedAndShowDialog(int fragment, String message) {
			changeRadioButtonstate(fragment);
			PromptDialog.prompt(MainActivity.this,  message);
		}

		@Override
		public void selected(int fragment) {
			changeRadioButtonstate(fragment);
		}
	};
	public OnSelectFragment getOnSelectFragment(){
		return onSelectFragment;
	}



	/**
	 * Called 100 ms after a roster provider change: reloads the roster list and recomputes the
	 * roster status.
	 */
	public void updateRoster() {
		Log.e(TAG, "updateRoster");
		mRosterAdapter.requery();
		showNewRosterStatus(0);
	}

	/**
	 * Needs both phrases; a reason with only one of them comes back unchanged, as does an empty or
	 * null one.
	 */
	private String replace(String str) {
		if (!TextUtils.isEmpty(str) && str.contains("Connection failed") && str.contains("No response from server")) {
			return "连接服务器失败";
		}

		return str;
	}

	@Override
	public void sendfileStatusChanged(int operateType, String fileName,
			String packetId, int rate) {

	}

	/**
	 * Registry of touch listeners added and removed by other components.
	 */
	private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

	public void registerMyTouchListener(MyTouchListener listener) {
		myTouchListeners.add(listener);
	}

	public void unRegisterMyTouchListener(MyTouchListener listener) {
		myTouchListeners.remove(listener);
	}

	public interface MyTouchListener {
		public void onTouchEvent(MotionEvent ev);
	}

	/**
	 * Service callback after avatars are downloaded: faceList becomes the service's map and is
	 * pushed to the recent-chat fragment, but only if both the service and the fragment exist.
	 */
	@Override
	public void downloadPic(String result) {
		if (mXxService != null) {
			if(recentChatFragment!=null){
				Log.e("way", "downloadPic " +  new Date().toString());
				faceList = mXxService.getDownloadUserPic();
				recentChatFragment.SetupImageList(faceList);
			}
		}
	}

	/**
	 * Streams the URL's body into a fixed file under /sdcard/update, 256 bytes at a time. The File
	 * is returned whatever happened, so callers get the path even when the download failed.
	 */
	protected File downLoadFile(String httpUrl) {
		// 目标文件存储的文件夹路径
		File tmpFile = new File("/sdcard/update");
		if (!tmpFile.exists()) {
			tmpFile.mkdir();
		}
		// 目标文件的名称
		final File file = new File("/sdcard/update/test3.apk");
		try {
			URL url = new URL(httpUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[256];
				conn.connect();
				double count = 0;
				// A status of 400 or above only shows a toast; nothing is written, and the file
				// may be empty.
				if (conn.getResponseCode() >= 400) {
					Toast.makeText(this, "连接超时", Toast.LENGTH_SHORT).show();
				} else {
					while (count <= 100) {
						if (is != null) {
							int numRead = is.read(buf);
							if (numRead <= 0) {
								break;
							} else {
								fos.write(buf, 0, numRead);
							}
						} else {
							break;
						}
					}

				}
				conn.disconnect();
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Opens the file with the package-archive MIME type so the system installer handles it;
	 * NEW_TASK lets the intent start from any context.
	 */
	private void openFile(File file) {
		Log.e(TAG, file.getName());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}


	public void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				(int) WindowManager.LayoutParams.WRAP_CONTENT,
				(int) WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				(int) (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
						3);
		WindowManager wm = (WindowManager)getSystemService("window");
	}
	/**
	 * Shows the overlay text view with the given text; setOverlayVisibel sets its visibility
	 * directly.
	 */
	public void setOverlayText(String chat){
		overlay.setText(chat);
		overlay.setVisibility(View.VISIBLE);
	}
	public void setOverlayVisibel(int visible){
		overlay.setVisibility(visible);
	}
	/**
	 * Counts sub-servers (main_server = 0) whose status is nonzero or whose password is empty; one
	 * or more such rows show the new_tlz_btn badge.
	 */
	private void showServerStatuss() {

		String main_selection = "main_server = 1 and ( status <> 0 or user_password = '' )";

		String sub_selection = "main_server = 0 and ( status <> 0 or user_password = '' )";

		Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, new String[] { "count(_id)" }, sub_selection, null, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		if (count > 0) {
			new_tlz_btn.setVisibility(View.VISIBLE);
		} else {
			new_tlz_btn.setVisibility(View.GONE);
		}
		cursor.close();

		cursor = mContentResolver.query(ServerProvider.CONTENT_URI, new String[] { "count(_id)" }, main_selection, null, null);
		cursor.moveToFirst();
		cursor.getInt(0);
		cursor.close();
	}

	public void showNewMessageStatus(int i) {
		// Received rows with read = 0 are counted. 0 hides the badge; otherwise the badge shows the
		// number and jumps to new messages.
		String selection = "from_me = 0 and read = 0";
		Cursor msgcursor = mContentResolver.query(ChatProvider.CONTENT_URI, new String[] { "count(pid)" }, selection, null,null);
		msgcursor.moveToFirst();
		int count = msgcursor.getInt(0);
		msgcursor.close();
		if (count == 0) {
			new_wx_btn.setVisibility(View.GONE);
		} else {
			new_wx_btn.setText(count+"");
			new_wx_btn.setVisibility(View.VISIBLE);
			// The listener is set again on every nonzero count; a tap scrolls the recent list to
			// new messages.
			new_wx_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View V) {
					recentChatFragment.moveToNewMessage(35);
				}

			});
		}
	}

	/**
	 * The owner jid is the saved account plus "@" and T.OPENFIRE_SERVERNAME, so account "u1" gives
	 * "u1@" followed by that server name.
	 */
	public void showNewRosterStatus(int i) {

		String usr = PreferenceUtils.getPrefString(MainActivity.this,"account", "");
		usr = usr + "@" + T.OPENFIRE_SERVERNAME;

		String selectRequestWhere = "owner_jid = ? and Subscription in( 'from','to')";
		Cursor msgcursor = mContentResolver.query(RosterProvider.CONTENT_URI, new String[] { "count(alias)" }, selectRequestWhere, new String[] { usr }, null);
		msgcursor.moveToFirst();
		msgcursor.getInt(0);
		msgcursor.close();
	}

	/**
	 * Replaces the content area with the notes fragment; showFragment removes it again and re-adds
	 * the tab fragments.
	 */
	public void showServerInfo() {
		FragmentTransaction mFragementTransaction = getSupportFragmentManager().beginTransaction();
		mFragementTransaction.replace(R.id.content, mNoteFragment);
		mFragementTransaction.commit();
		// no tab is checked, so a tap on any of them shows it again
		((RadioGroup) findViewById(R.id.rg_tab)).clearCheck();

	}

	/**
	 * True if any running service has exactly this class name; getRunningServices is asked for all
	 * entries via Integer.MAX_VALUE.
	 */
	private boolean hasServiceRunning(String serviceName) {

		boolean isServiceRunning = false;

		List<ActivityManager.RunningServiceInfo> lists = manager
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo service : lists) {

			if (serviceName.equals(service.service.getClassName())) {
				isServiceRunning = true;
			}
		}

		return isServiceRunning;
	}
	/**
	 * Pull-to-refresh task: logs in from saved preferences if disconnected, waits, then reloads
	 * the roster and ends the refresh animation.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String[] doInBackground(Void... params) {
			// The login uses the saved account, password and server from preferences.
			if (!isConnected()) {
				String usr = PreferenceUtils.getPrefString(MainActivity.this, "account", "");
				String password = PreferenceUtils.getPrefString(MainActivity.this, "password", "");
				String serverId = PreferenceUtils.getPrefString(MainActivity.this, "server", "");
				mXxService.Login(usr, password, serverId);
			}
			try {
				// The 2000 ms wait runs on the background thread and keeps the refresh indicator
				// visible before onPostExecute.
				Thread.sleep(2000);
			} catch (InterruptedException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Runs on the main thread, so it can requery the adapter and stop the refresh view.
			mRosterAdapter.requery();
			mPullRefreshScrollView.onRefreshComplete();
			T.showShort(MainActivity.this, "刷新成功!");
			super.onPostExecute(result);
		}
	}
}
