/*
 * Runs as a long-lived Android service that owns the one foreground SmackImpl connection
 * (mSmackable) and hands itself to activities through XXBinder and the static mXxService. Login
 * and register each start a single connecting thread, guarded by mConnectingThread, which reports
 * back through postConnecting, postConnectionScuessed and postConnectionFailed on mMainHandler;
 * those set mConnectedState and call the registered IConnectionStatusCallback. A repeating alarm,
 * network-change events and boot or core-service start intents re-enter Login with the account,
 * password and server kept in preferences. A push broadcast queues "server:port" entries in
 * serverList, and a worker thread drains them to read offline messages through a separate
 * SmackImpl. Three content observers keep static do-not-disturb maps current, so newMessage can
 * store muted messages silently instead of ringing and notifying.
 */
package com.selrelio.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.syim.Manifest;
import com.example.syim.R;
import com.galrivex.myviews.PromptDialog;
import com.selrelio.activity.BaseActivity;
import com.selrelio.activity.ChooseServiceActicity;
import com.selrelio.activity.LockAct;
import com.selrelio.activity.MainActivity;
import com.selrelio.app.XXBroadcastReceiver;
import com.selrelio.cash.AsyncImageLoader;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ObserverUtil;
import com.selrelio.db.RosterProvider;
import com.selrelio.db.ServerProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.exception.XXException;
import com.selrelio.smack.SmackImpl;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.L;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.ToastSimpleUtil;
import com.selrelio.util.VibratorUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 功能说明：XX的消息通讯后台服务。
 */
public class XXService extends BaseService implements
		XXBroadcastReceiver.EventHandler,
		BaseActivity.BackPressHandler {

	/**
	 * Values written to mConnectedState and passed to
	 * IConnectionStatusCallback.connectionStatusChanged; DISCONNECTED is the only negative one,
	 * and NEWMESSAGE is only sent to the callback by findNewMessage, never stored in
	 * mConnectedState.
	 */
	public static final int DISCONNECTED = -1;

	public static final int CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int NEWMESSAGE = 3;
	public static final int REGISTERSUCCESS = 2;
	/**
	 * Reason strings given to connectionFailed; LOGOUT and LOGOUTALL make it set DISCONNECTED and
	 * stop without calling the callback, and LOGOUTALL also cancels the repeating reconnect alarm.
	 */
	public static final String PONG_TIMEOUT = "连接超时";
	public static final String DISCONNECTED_WITHOUT_WARNING = "disconnected without warning";
	public static final String NETWORK_ERROR = "网络错误";
	public static final String REGISTER_FAILED = "register failed";
	public static final String LOGIN_FAILED = "login failed";
	public static final String LOGOUT = "logout";
	public static final String LOGOUTALL = "logoutall";
	
	/** 添加改变用户请求 */
	private final int remote_login = 29;

	/**
	 * Reacts only to the forced-offline dialog answered with type 1, opening ChooseServiceActicity
	 * from the application context with the extra "default"; any other request code or type is
	 * ignored.
	 */
	private PromptDialog.OnDialogCallBack dialogCallBack = new PromptDialog.OnDialogCallBack() {
		@Override
		public void onCallBack(int requestCode, int type) {
			if (remote_login == requestCode && type == 1) {
				Intent intent = new Intent(getApplicationContext(), ChooseServiceActicity.class);
				intent.putExtra("default", "default");
				getApplicationContext().startActivity(intent);
			}
		}
	};

	/**
	 * Returns the instance stored at the end of the registration steps in onCreate; it is null
	 * until onCreate has reached that point.
	 */
	public static XXService getXXService() {
		return mXxService;
	}

	public static XXService mXxService = null;

	/**
	 * Directory under external storage that sendFileThread creates with a single mkdir before it
	 * compresses an image.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/imoveim/";

	private String tag = "XXService";

	/**
	 * Time in milliseconds of the last sound played by notice(); compared against the clock so
	 * sounds are at least 5000 ms apart.
	 */
	private long preSoundTime = 0;

	public void setFaceList(Map<String, Drawable> faceList) {
		this.faceList = faceList;
	}

	/**
	 * Keyed by the "account@server@port" strings that Login and register build;
	 * postConnectionFailed removes the key of a failed attempt, and onNetChange swaps in an empty
	 * map when the network drops.
	 */
	public Map<String, String> mServerLinkMap = new LinkedHashMap<String, String>();

	private HashMap<String, String> loginUserHashMap = new HashMap<String, String>();

	private IBinder mBinder = new XXBinder();
	/**
	 * Read by the push worker thread and the alarm receiver; written on the main thread by the
	 * posted connecting/success runnables and directly by connectionFailed on whatever thread
	 * calls it.
	 */
	public int mConnectedState = DISCONNECTED;

	/**
	 * Replaced inside the connecting thread and set to null only by logout and logoutall, so a
	 * non-null value means a connection object exists, not that it is authenticated.
	 */
	private SmackImpl mSmackable;

	/**
	 * Non-null while a login or register thread runs; Login and register return early while it is
	 * set, and the thread clears it in its finally block.
	 */
	private Thread mConnectingThread;

	private IConnectionStatusCallback mConnectionStatusCallback;

	/**
	 * Set from the action of the latest bind or rebind intent; when true, connectionFailed returns
	 * right after notifying the callback.
	 */
	private boolean mIsFirstLoginAction;

	/**
	 * RECONNECT_AFTER is in seconds: onCreate arms the alarm with mReconnectTimeout * 1000 = 60 *
	 * 1000 = 60000 ms, and a successful login or register resets the timeout to this value.
	 */
	private static final int RECONNECT_AFTER = 60;
	private static final int RECONNECT_MAXIMUM = 0x12C;
	private static final String RECONNECT_ALARM = "com.selrelio.xx.RECONNECT_ALARM";
	private int mReconnectTimeout = RECONNECT_AFTER;
	/**
	 * Broadcast by the repeating alarm and delivered to ReconnectAlarmReceiver, which onCreate
	 * registers for the same RECONNECT_ALARM action.
	 */
	private Intent mAlarmIntent = new Intent(RECONNECT_ALARM);
	private PendingIntent mPAlarmIntent;
	private BroadcastReceiver mAlarmReceiver = new ReconnectAlarmReceiver();
	/**
	 * Data strings of the intents currently bound; newMessage passes !mIsBoundTo.contains(from) to
	 * notifyClient, so a sender whose chat is bound gets false.
	 */
	private HashSet<String> mIsBoundTo = new HashSet<String>();
	private Map<String, Drawable> faceList = new HashMap<String, Drawable>();
	private Handler mMainHandler = new Handler();
	/**
	 * The push worker thread drains serverList only while this is false; it is reset to false
	 * after each entry and when the queue runs empty.
	 */
	private Boolean isrun = false;
	/**
	 * Pending push entries: key is the "server" extra of the broadcast, value is how many times it
	 * has been retried; every read and write synchronizes on the map because the receiver and each
	 * worker thread share it.
	 */
	private HashMap<String, Integer> serverList = new HashMap<String, Integer>();

	// 免打扰(remind = 1)的会话
	public static Map<String, String> rosterRemindMap = new HashMap<String, String>();
	public static Map<String, String> workRemindMap = new HashMap<String, String>();
	public static Map<String, String> serverRemindMap = new HashMap<String, String>();

	/**
	 * The TAG_ values are passed to the observers and looped over from TAG_ROSER to TAG_SERVER at
	 * the end of onCreate, so they must stay consecutive integers in that order.
	 */
	public static final String ROSTER = "roster";
	public static final String WORK = "work";
	public static final String SERVER = "server";
	public static final int TAG_ROSER = 0;
	public static final int TAG_WORK = 1;
	public static final int TAG_SERVER = 2;

	/**
	 * Holds a single callback; registering replaces any earlier one. It may be called from the
	 * main handler and also straight from connectionFailed on the thread that called it.
	 */
	public void registerConnectionStatusCallback(IConnectionStatusCallback cb) {
		mConnectionStatusCallback = cb;
	}

	public void unRegisterConnectionStatusCallback() {
		mConnectionStatusCallback = null;
	}

	/**
	 * Records the bound chat partner and sets mIsFirstLoginAction to true only for the action
	 * "com.selrelio.action.LOGIN"; any other or missing action clears it, so the most recent bind
	 * decides.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		L.i(XXService.class, "[SERVICE] onBind");
		String chatPartner = intent.getDataString();
		if (chatPartner != null) {
			mIsBoundTo.add(chatPartner);
		}
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)
				&& TextUtils.equals(action, "com.selrelio.action.LOGIN")) {
			mIsFirstLoginAction = true;
		} else {
			mIsFirstLoginAction = false;
		}

		return mBinder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		String chatPartner = intent.getDataString();
		if (chatPartner != null) {
			mIsBoundTo.add(chatPartner);
		}

		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)
				&& TextUtils.equals(action, "com.selrelio.action.LOGIN")) {
			mIsFirstLoginAction = true;
		} else {
			mIsFirstLoginAction = false;
		}
	}

	/**
	 * Returning true makes the system call onRebind for later binds, which repeats the partner and
	 * login-action bookkeeping done in onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		String chatPartner = intent.getDataString();
		if (chatPartner != null) {
			mIsBoundTo.remove(chatPartner);
		}

		return true;
	}

	public class XXBinder extends Binder {
		public XXService getService() {
			return XXService.this;
		}
	}

	/**
	 * Uses "@" as the separator, e.g. server "host" on port 5222 gives "host@5222", unlike the
	 * "host:5222" form compared elsewhere; null when no connection object exists.
	 */
	public String getNowServerAndPort() {
		if (mSmackable != null) {
			return mSmackable.getServerName() + "@" + mSmackable.getServerPort();
		}
		return null;
	}

	/**
	 * Switches the foreground session to loginEntity. Returns true only when the same account,
	 * server and port are already authenticated; every path that starts a login returns whatever
	 * Login returns or false, and the outcome arrives later through the callback. Synchronized on
	 * the service together with Login, so a switch and a login never interleave.
	 */
	public synchronized boolean changeUser(IdEntity loginEntity) {
		if (loginEntity == null) {
			Log.e(tag, "changeUser loginEntity isEmpty");
			return false;
		}
		if (TextUtils.isEmpty(loginEntity.getPwd())) {
			Log.e(tag, "changeUser loginEntity.getPwd isEmpty");
			return false;
		}

		// Only entity statuses 5 and 0 are handled; this class writes 0 after a successful login
		// and 5 after a connection error, so entities marked 2, 3 or 4 by a password or user error
		// return false here.
		int status = loginEntity.getStatus();
		if (status == 5 || status == 0) {
			String now_id = PreferenceUtils.getPrefString(this, "account", "");
			
			int now_p5222 = PreferenceUtils.getPrefInt(this, "account_port",
							PreferenceConstants.DEFAULT_PORT_INT);
			int now_p9090 = PreferenceUtils.getPrefInt(this, "account_web_port",
							PreferenceConstants.DEFAULT_WEBPORT_INT);
			L.e("changeUser login:" + loginEntity.getServerUrl() + " now_id:" + loginEntity.getName() + " now port:" + loginEntity.getP5222());
			L.e("changeUser login:" + T.OPENFIRE_SERVERNAME + " now_id:" + now_id + " now port:" + T.SERVER_PORT_5222);
			// Only logs when the live connection's "server:port" disagrees with
			// T.OPENFIRE_SERVERNAME and T.SERVER_PORT_5222; the flow below is not affected.
			if (mSmackable != null) {
				String now = mSmackable.getServerName() + ":" + mSmackable.getServerPort();
				if(now != null && !now.equals(T.OPENFIRE_SERVERNAME + ":" + T.SERVER_PORT_5222))
					Log.e("dddddd", "不同，为啥呢？");
			}

			// 账号和服务器一致 返回
			if (T.OPENFIRE_SERVERNAME.equals(loginEntity.getServerUrl())
					&& loginEntity.getName().equals(now_id)
					&& T.SERVER_PORT_5222.equals(loginEntity.getP5222()
							+ "")) {
				// 未登录则重新登陆
				if (!isAuthenticated()) {
					// Same account and server but not authenticated: logs in again with the
					// credentials stored in preferences, not the entity's, and returns false even
					// though Login may have started a thread.
					L.e("changeUser relogin(not Authenticated):" + loginEntity.getName() + " now_id:" + now_id
							+ " now server:" + T.OPENFIRE_SERVERNAME
							+ " p5222:" + now_p5222 + " p9090:" + now_p9090
							+ " " + PreferenceConstants.DEFAULT_WEBPORT_INT);

					String usr = PreferenceUtils.getPrefString(this, "account", "");
					String password = PreferenceUtils.getPrefString(this, "password", "");
					String serverId = PreferenceUtils.getPrefString(this, "server", "");
					
					
					// TextUtils.isEmpty is true for both null and "", so an empty stored password
					// always returns false after the debug toast, and Login is only reached when a
					// password is stored.
					if (password == null || password.length() == 0) {
						if (TextUtils.isEmpty(password)) {
							ToastSimpleUtil.showShortDeBug(getApplicationContext(), "XXService中改变切换的用户" + usr +"密码为空");
							return false;
						}
						
						Toast toast = Toast.makeText(getApplicationContext(), "你的账号信息有误，信息无法发出！！！\n1、请退出私信通重新登录;2、或点击设置中的“添加登录”重新登录;3、点击主副通信录中的红点！！！", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						LinearLayout toastView = (LinearLayout) toast.getView();
						ImageView imageCodeProject = new ImageView(getApplicationContext());
						imageCodeProject.setImageResource(R.drawable.warning);
						toastView.addView(imageCodeProject, 0);
						toast.show();
					}

					Login(usr, password, serverId);
					return false;
				}
				L.e("already login");
				return true;
			}
			L.e("changeUser relogin start:");

			// Different account, server or port: the entity's server, ports and credentials are
			// handed to T.setupServerInfoFromFile before any logout.
			int p5222 = loginEntity.getP5222();
			int p9090 = loginEntity.getP9090();

			T.setupServerInfoFromFile(this, getContentResolver(),
					loginEntity.getServerUrl(), p5222, p9090,
					loginEntity.getName(), loginEntity.getPwd());

			// 重不同服务器切换 注销掉
			if (isAuthenticated()) {
				// logout nulls mSmackable and calls connectionFailed(LOGOUT), which sets
				// DISCONNECTED without a reconnect, so Login below starts a fresh connecting
				// thread instead of finding a live session.
				logout();
			}
			// True only when Login started the connecting thread; authentication success or
			// failure comes later through postConnectionScuessed or postConnectionFailed.
			return Login(loginEntity.getName(), loginEntity.getPwd(),
					loginEntity.getServerUrl());
		}
		return false;
	}

	/**
	 * Looks up the ServerProvider row for a server URL and port; with several matches the loop
	 * keeps the last row, and with none the fields stay null. A new IdEntity is returned in every
	 * case, never null.
	 */
	private IdEntity getIdEntity(String serverid, String port) {
		ContentResolver mContentResolver = getContentResolver();
		String[] FROM = { "_id", "date",
				"server_id", "user_name",
				"user_password", "server_url",
				"p5222", "connect_token",
				"p7777", "p9090" };

		Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI,
				FROM, "server_url = ? and p5222 = ?", new String[] { serverid,
						port }, null);

		String userName = null;
		String password = null;
		String server = null;
		int p5222 = 0;
		int p9090 = 0;
		// Position -1 puts the cursor before the first row, so the first moveToNext lands on row
		// 0.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			userName = cursor.getString(cursor
					.getColumnIndex("user_name"));
			password = cursor.getString(cursor
					.getColumnIndex("user_password"));
			server = cursor.getString(cursor
					.getColumnIndex("server_url"));
			p5222 = cursor.getInt(cursor
					.getColumnIndex("p5222"));
			p9090 = cursor.getInt(cursor
					.getColumnIndex("p9090"));
		}
		cursor.close();
		return new IdEntity(userName, password, server);
	}

	/**
	 * Order matters: the observers are built before they are registered at the end, the receivers
	 * and listeners are registered before mXxService is published, and the alarm starts at once,
	 * so its first tick can arrive right after onCreate.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Below API 18 the service is made foreground with an empty Notification.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.e("way my", "startForegroundr");
			startForeground(-1213, new Notification());
		}
		// Each observer posts onObserverChange to mMainHandler with its table tag, so the
		// do-not-disturb maps are rebuilt on the main thread.
		mRosterObserver = new ObserverUtil.AutoObserver(mMainHandler, onObserverChange, TAG_ROSER);
		mWorkObserver = new ObserverUtil.AutoObserver(mMainHandler, onObserverChange, TAG_WORK);
		mServerObserver = new ObserverUtil.AutoObserver(mMainHandler, onObserverChange, TAG_SERVER);

		T.writeErrorLog_del("--- XXService onCreate s:" + T.OPENFIRE_SERVERNAME + " " + this);
		// For each "com.syim.notify.newMessage" broadcast, stores the "server" extra with its
		// "runtimes" count (0 when absent) in serverList, replacing any count already queued for
		// the same key, and starts one more worker thread to drain the queue.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.e("mReceiver :", action);
				if (action.equals("com.syim.notify.newMessage")) {
					String server = intent.getStringExtra("server").toString();
					int cs = 0;
					try {
						cs = intent.getIntExtra("runtimes", 0);
					} catch (Exception e) {

					}
					System.out.println("推送下来的服务器和端口：" + server + " " + cs);
					synchronized (serverList) {
						serverList.put(server, cs);
					}
					Log.e(tag, "com.syim.notify.newMessage:" + server + " size:" + serverList.size());
					// Worker loop: on each pass it takes and removes one queued server, skips it
					// when it equals the server already recorded as being handled, logs the
					// foreground server in again only if it is DISCONNECTED, and otherwise logs in
					// to another server to read its offline messages. It ends when the queue is
					// empty or on one of the early returns.
					Thread msConnectingThread = new Thread() {
						@Override
						public void run() {
							Log.e(tag, " size: " + serverList.size() + " " + this);
							if (!isrun) {
								Log.e(tag, "------start:" + XXService.this);
								while (true) {
									// 正在登陆的后台服务器
									String nowServer = PreferenceUtils.getPrefString(XXService.this, "isrun", "");
									int nowPort = PreferenceUtils.getPrefInt(XXService.this, "isrun_port", 0);
									// The "isrun" host and "isrun_port" are joined only when both
									// are set, e.g. "host" and 5222 give "host:5222"; after a
									// reset the host is "" and stays "".
									if (!TextUtils.isEmpty(nowServer) && nowPort != 0) {
										nowServer += ":" + nowPort;
									}

									// 要取出登录的后台服务器
									String getServer;
									int trytime;
									// Taking and removing the entry under the lock ensures that
									// two worker threads never process the same entry; an empty
									// queue breaks the loop.
									synchronized (serverList) {
										Iterator<String> iterator = serverList.keySet().iterator();
										if (!iterator.hasNext()) {
											break;
										}
										getServer = iterator.next();
										trytime = serverList.get(getServer);
										iterator.remove();
									}

									// 当前前台服务器
									SmackImpl nowSmackable = mSmackable;
									String nowServerInfo = nowSmackable == null ? null : nowSmackable
											.getServerName()
											+ ":"
											+ nowSmackable.getServerPort();
									// When T.OPENFIRE_SERVERNAME and T.SERVER_PORT_5222 disagree
									// with the live connection, they are overwritten from it, so
									// the comparison with getServer below uses the live server.
									if (nowServerInfo != null && !nowServerInfo.equals(T.OPENFIRE_SERVERNAME + ":" + T.SERVER_PORT_5222)) {
										Log.e(tag, "T.OPENFIRE_SERVERNAME not same 当前服务器");
										T.writeErrorLog_del("[syim XXService]:not same info "
														+ T.OPENFIRE_SERVERNAME
														+ ":"
														+ T.SERVER_PORT_5222
														+ " " + nowServerInfo);
										T.OPENFIRE_SERVERNAME = nowSmackable.getServerName();
										T.SERVER_PORT_5222 = nowSmackable.getServerPort() + "";
									}

									Log.e(tag, "------ nowServer:" + nowServer + " getServer:"
													+ getServer + "  "
													+ T.OPENFIRE_SERVERNAME + ":"
													+ T.SERVER_PORT_5222 + " " + nowServerInfo);
									
									// 登陆的后台服务器已登录，跳过处理
									if (nowServer != null && nowServer.equals(getServer)) {
										// The server already being handled in the background is
										// skipped, and the loop moves on to the next queued entry.
										Log.e(tag, "same server 相同服务器不处理："
														+ getServer);
										continue;
									}
										
										
									// 要登陆的后台服务器是当前服务器  登录处理
									if (getServer != null && getServer.equals(T.OPENFIRE_SERVERNAME + ":" + T.SERVER_PORT_5222)) {
										// The pushed server is the foreground one: while the state
										// is CONNECTED, CONNECTING or REGISTERSUCCESS, the whole
										// thread returns, leaving any remaining entries to the
										// next broadcast's thread; only DISCONNECTED leads to a
										// foreground Login.
										if (mConnectedState != DISCONNECTED) {
											Log.e(tag, "is now server (login) 当前服务器(在线)不处理：" + getServer);
											return;
										}

										Log.e(tag, "is now server (not login) 当前服务器(不在线)处理："
														+ getServer);
										// The entry must split into exactly two parts, e.g.
										// "host:5222" into ["host","5222"]; any other shape ends
										// the thread.
										String[] serverInfo = getServer.split(":");
										if (serverInfo.length == 2) {
											IdEntity entity = getIdEntity(
													serverInfo[0],
													serverInfo[1]);
											if (entity != null) {
												Login(entity.getName(), entity.getPwd(), entity.getServerUrl());
											} else {
												// 程序不可能执行到这里，因为登录后服务器会立刻保存
												Log.e(tag, "收到 '" + getServer + "' 的消息推送，但是当前没有帐号登录在这个服务器上");
												T.writeErrorLog_del("收到 ' "+ getServer+ " ' 的消息推送，但是当前没有帐号登录在这个服务器上");
												return;
											}
										} else {
											Log.e(tag, "收到 '" + getServer
													+ "' 的消息推送，推送的消息不全，应为 '服务器:端口号'");
											return;
										}

										continue;
									}

									Log.e(tag, "not same getServer:" + getServer
											+ " nowServer:" + nowServer + " T:"
											+ T.OPENFIRE_SERVERNAME);
									// Another server: a bare host without a colon gets port 5222,
									// e.g. "host" becomes ["host","5222"].
									String[] serverInfo = getServer.split(":");
									if (serverInfo.length == 1) {
										serverInfo = new String[] { serverInfo[0], "5222" };
									}

									
									// 记录现在登陆的服务器，下一个推送的服务器与之相同时跳过
									PreferenceUtils.setPrefString(
											XXService.this, "isrun", serverInfo[0]);
									// Recording the host and port lets the next pass skip a
									// duplicate push for the same server; a non-numeric port makes
									// Integer.valueOf throw here, outside the try below, which
									// ends the thread.
									PreferenceUtils.setPrefInt(
											XXService.this, "isrun_port", Integer.valueOf(serverInfo[1]));
									
									ContentResolver mContentResolver = getContentResolver();
									String[] FROM = { "_id",
											"date",
											"server_id",
											"user_name",
											"user_password",
											"server_url",
											"p5222",
											"connect_token",
											"p7777",
											"p9090" };
											
									// Same lookup as getIdEntity: the last matching row wins, and
									// with no match null credentials and zero ports are passed to
									// SmackImpl.
									Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, FROM, "server_url = ? and p5222 = ?",new String[] { serverInfo[0],serverInfo[1] }, null);

									String userName = null;
									String password = null;
									String server = null;
									int p5222 = 0;
									int p9090 = 0;
									cursor.moveToPosition(-1);
									while (cursor.moveToNext()) {
										userName = cursor.getString(cursor.getColumnIndex("user_name"));
										password = cursor.getString(cursor.getColumnIndex("user_password"));
										server = cursor.getString(cursor.getColumnIndex("server_url"));
										p5222 = cursor.getInt(cursor.getColumnIndex("p5222"));
										p9090 = cursor.getInt(cursor.getColumnIndex("p9090"));
									}
									cursor.close();

									Log.e("com.syim.notify.newMessage","userName：" + userName); 
									try {
										Log.v("back Service","back server start...");
										// A separate local SmackImpl that shadows the field, so
										// the foreground mSmackable is untouched; after a
										// successful login it reads offline messages newer than
										// "last_read_timestamp", defaulting to "0".
										SmackImpl mSmackable = new SmackImpl(getContentResolver(),server, userName, password, p5222,p9090, XXService.this);
										if (mSmackable.login(userName, password,getServer)) {
											String lastTimeStamp = PreferenceUtils.getPrefString(XXService.this, "last_read_timestamp", "0");
											// 获取离线消息
											mSmackable.redOfflineMessage(getServer,lastTimeStamp);
										}
										
										// 300000 ms is 5 minutes online before logging out with
										// "server@port"; the sleep blocks this worker, so later
										// queued servers wait.
										try {
											Thread.sleep(300000);
											mSmackable.logout(server+"@"+p5222);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										Log.v("back Service","back server end...");
									} catch (Exception e) {
										// On any exception the entry is broadcast again with
										// runtimes + 1 while trytime < 3: a first push with 0 can
										// come back as 1, 2 and 3, and the entry with 3 is
										// dropped, so there are at most three retries.
										Log.v("back Service",getServer + " ,"+ trytime+ " exception ..."+ e.toString());
										T.writeErrorLog_del("[syim XXService]:back login error "+ getServer + " "+ XXService.this + " "+ trytime);
										// 尝试次数小于3则重新加入推送列表
										if (trytime < 3) {
											Intent msgIntent = new Intent("com.syim.notify.newMessage");
											msgIntent.putExtra("server",getServer);
											msgIntent.putExtra("runtimes",trytime + 1);
											context.sendBroadcast(msgIntent, Manifest.permission.JPUSH_MESSAGE);
										}
										e.printStackTrace();
									} finally {
										// Runs after every entry, so the "same server" skip only
										// holds while an entry is being processed; the stored port
										// goes back to 5222 and the host to "".
										Log.v("back Service", "cleare BACK_SERVICE...");
										isrun = false;
										PreferenceUtils.setPrefString(XXService.this, "isrun", "");
										PreferenceUtils.setPrefInt(XXService.this, "isrun_port", 5222);
									}

								}
								isrun = false;

							}
						}
					};
					msConnectingThread.start();
				}
			}
		};

		// Registered on the application context with Manifest.permission.JPUSH_MESSAGE, so only
		// senders holding that permission reach it; onDestroy must unregister it from the same
		// application context.
		IntentFilter intentFilter = new IntentFilter(
				"com.syim.notify.newMessage");
		getApplication().registerReceiver(mReceiver, intentFilter, Manifest.permission.JPUSH_MESSAGE, null);

		// Screen-off sets LockAct.OUTTIME to 0, and 0 is not -1, so newMessage afterwards takes
		// the branch that stores the message and notifies the client.
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					// 解锁
					LockAct.OUTTIME = 0;
					LockAct.INVOKING_OTHER_APP = false;
				}
			}

		};
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenFilter);

		Log.e("XXService", "XXService onCreate------------------");
		// Adds the service to both static listener lists so it receives the interface methods it
		// overrides, such as onNetChange and activityOnResume; onDestroy removes it from both.
		XXBroadcastReceiver.mListeners.add(XXService.this);
		BaseActivity.mListeners.add(XXService.this);
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent that onDestroy and
		// connectionFailed later pass to AlarmManager.cancel.
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		registerReceiver(mAlarmReceiver, new IntentFilter(RECONNECT_ALARM));

		mXxService = this;
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// First tick is immediate and then every 60000 ms, waking the device; the interval is read
		// from mReconnectTimeout only here, so later resets do not change it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), mReconnectTimeout * 1000, mPAlarmIntent);
		Log.e(tag, "AlarmManager onCreate------------------");

		// notifyForDescendants is true, so a change under any row URI of these providers also
		// fires; the loop after registration fills all three maps once, for tags 0 to 2, before
		// any change arrives.
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true, mRosterObserver);
		getContentResolver().registerContentObserver(ServerProvider.CONTENT_URI, true, mServerObserver);
		getContentResolver().registerContentObserver(WorkProvider.CONTENT_URI, true, mWorkObserver);
		// 免打扰的会话先读一次，以后随表的变化更新
		for (int t = TAG_ROSER; t <= TAG_SERVER; t++) onObserverChange.onChange(t, false);
		
		
	}

	/**
	 * Logs in with the stored credentials for the boot action or the core-service action, then
	 * schedules monitorStatus. START_STICKY asks the system to restart the service after it is
	 * killed; such a restart may pass a null intent, which skips the login.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String ACTION_NAME = "android.intent.action.syim.CoreService";
		Notification notification = new Notification();
		// 用户不能通过cancel去删除notification
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// 用户无法清除
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		
		// Both calls set the calling thread, here the main thread, to default priority.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_DEFAULT);

		Log.e(tag, "onStartCommand........................." + android.os.Process.myTid());
		
		T.writeErrorLog_del("--- XXService onStartCommand 0: mConnectedState:["+ mConnectedState + "] " + "intent:" + intent);
		if (intent != null) {
			T.writeErrorLog_del("intent:"+ intent.toString()+ " pos:"+ intent.toString().indexOf("com.selrelio.service.XXService"));
			Log.e("intent.getAction()", "intent:"+ intent.toString()+ " pos:"+ intent.toString().indexOf("com.selrelio.service.XXService"));
		}

		if (intent != null	&& intent.getAction() != null
				&& (TextUtils.equals(intent.getAction(),"com.selrelio.action.BOOT_COMPLETED") || TextUtils.equals(intent.getAction(),ACTION_NAME))) {
			// 开机或核心服务启动通知时登录
			Log.e(tag, "XXService onStartCommand 0:login");
			String account = PreferenceUtils.getPrefString(this,"account", "");
			String password = PreferenceUtils.getPrefString(this,"password", "");
			String serverId = PreferenceUtils.getPrefString(this,"server", "");

			T.writeErrorLog_del("XXService onStartCommand 1:login start"+ new Date().toGMTString() + "account:"+ account + " serverId:"+ serverId + "\n");
			// Trace: boot action while CONNECTED only logs; boot action while DISCONNECTED logs
			// in; the core-service action always calls Login, which itself returns early when the
			// same user is already authenticated.
			if (!(TextUtils.equals(intent.getAction(), ACTION_NAME))	&& mConnectedState != DISCONNECTED) {
				T.writeErrorLog_del("XXService onStartCommand 1:statusMessage:[online]"+ new Date().toGMTString() + "\n");
			} else
			{
				T.writeErrorLog_del("XXService onStartCommand 2:login start"+ new Date().toGMTString() + "account:"+ account + " serverId:"+ serverId + "\n");
				Log.e(tag, "XXService onStartCommand 2:login start"
								+ " account:"
								+ account
								+ " "
								+ new Date().toString());

				if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
					// 清除正在运行的后台服务器记录
					PreferenceUtils.setPrefString(this, "isrun", "");
					PreferenceUtils.setPrefInt(this, "isrun_port", 5222);

					// Login runs only after the background-server record is cleared, so the push
					// worker will not skip any server on the grounds that it is already being
					// handled.
					Login(account, password, serverId);

					T.writeErrorLog_del("XXService onStartCommand 3:login end "+ new Date().toGMTString() + "\n");
				} else {
					T.writeErrorLog_del("XXService onStartCommand 3: not login account or password is null "+ new Date().toGMTString() + "\n");
				}
			}
			T.writeErrorLog_del("\n");
		}

			// Removing first ensures that repeated start commands leave only one pending
			// monitorStatus, run 1000 ms later.
			mMainHandler.removeCallbacks(monitorStatus);
			mMainHandler.postDelayed(monitorStatus, 1000);

		return START_STICKY;
	}

	/**
	 * Removes any other queued copies of itself from mMainHandler, so posts from resume, pause and
	 * start commands do not accumulate; exceptions are printed and swallowed.
	 */
	Runnable monitorStatus = new Runnable() {
		@Override
		public void run() {
			
			try {
				L.i("monitorStatus is running... " + getPackageName());
				mMainHandler.removeCallbacks(monitorStatus);
					if (false) {
						if (!isAppOnForeground()) {
							L.i("app run in background...");
							updateServiceNotification(getString(R.string.run_bg_ticker));
						} else {
							stopForeground(true);
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Status codes this class writes: 0 after a login success, 2 or 3 for a wrong password, 4 when
	 * the server reports the user not found, 5 for a connection error.
	 */
	public int changeUserStatus(IdEntity entity, int status) {
		return IdEntityUtil.changeUserState(getContentResolver(), entity, status);
	}

	/**
	 * Unregisters everything registered in onCreate, cancels the alarm, logs out, and then starts
	 * the service again with the boot action, so onStartCommand logs back in with the stored
	 * credentials.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		Log.e(tag, "onDestroy");
		getApplication().unregisterReceiver(mReceiver);
		unregisterReceiver(screenReceiver);
		XXBroadcastReceiver.mListeners.remove(this);
		BaseActivity.mListeners.remove(this);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
		unregisterReceiver(mAlarmReceiver);
		logout();
		// 每次服务结束就调用 
		Intent localIntent = new Intent();
		localIntent.setClass(this, XXService.class);
		localIntent.setAction("com.selrelio.action.BOOT_COMPLETED");
		startService(localIntent);
		
	}

	/**
	 * Uses the same single-thread guard and no-network failure as Login. The key is
	 * "account@serverid@port" with the port from "account_port" (0 if unset); success requires the
	 * result string to be exactly "true", and any other value, null included, becomes the failure
	 * reason.
	 */
	public void register(final String account, final String password, final String serverid, final boolean isAdmin, final String regCode, final String fromId) {

		Log.e("way my", "register");

		if (NetUtil.getNetworkState(this) == 0) {
			connectionFailed(NETWORK_ERROR);
			return;
		}
		if (mConnectingThread != null) {
			L.i("a connection is still goign on!");
			return;
		}
		mConnectingThread = new Thread() {
			@Override
			public void run() {
				int port = PreferenceUtils.getPrefInt(XXService.this,"account_port", 0);
				String key = account + "@" + serverid + "@" + port;// 存储登陆人
				try {
					postConnecting(key);
					mSmackable = new SmackImpl(XXService.this, serverid);
					String regResult = mSmackable.register(account, password, isAdmin, regCode, fromId);
					if (regResult != null && regResult.equals("true")) {
						postRegisterScuessed();
					} else {
						postConnectionFailed(regResult, key);
					}
				} catch (XXException e) {
					// The failure text joins the exception's message and its cause's message with
					// a newline.
					String message = e.getLocalizedMessage();
					if (e.getCause() != null) {
						message += "\n" + e.getCause().getLocalizedMessage();
					}

					postConnectionFailed(message, key);
					L.i(XXService.class, "YaximXMPPException in doConnect():");
					e.printStackTrace();
				} finally {
					// Clearing the guard in finally lets the next Login or register start even
					// after a failure.
					if (mConnectingThread != null) {
						synchronized (mConnectingThread) {
							mConnectingThread = null;
						}
					}
				}

			}
		};
		mConnectingThread.start();

	}

	public String t() {
		return mSmackable.getNameForJID("testuser@chat.example");
	}

	public void test1() {
		mSmackable.test();

	}

	/**
	 * Delegates without the null check the other wrappers use, so a connection object must exist.
	 */
	public boolean addWorkUserInfo(String rid, String uid, String owner_id) {
		return mSmackable.addWorkUserInfo(rid, uid, owner_id);
	}

	/**
	 * False when no connection object exists or when the lookup throws.
	 */
	public boolean contains(String pid) {
		boolean b = false;
		try {
			if (mSmackable != null)
				b = mSmackable.contains(pid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	public void dowloadFile(String fid, String ftype, String packetId,
			String fromJID, String from_jid, int fileType) {
		if (mSmackable != null) {
			try {
				mSmackable.downloadOffline(fid, ftype, packetId, fromJID, from_jid, fileType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when it starts the connecting thread; every early exit returns false.
	 * Empty arguments, no network, a running connecting thread, the same user already
	 * authenticated, or a CONNECTING state all stop it; any other existing connection is logged
	 * out first.
	 */
	public synchronized boolean Login(final String account,
			final String password, final String serverid) {

		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(serverid)) {
			return false;
		}

		boolean isConnect = NetUtil.isNetworkAvailable(this);
		int p = PreferenceUtils.getPrefInt(XXService.this,
				"account_port", 0);
		L.i(tag, "begin login " + account + "," + serverid + "," + p
						+ "," + mConnectedState);

		if (!isConnect) {
			L.i(tag, "no network 无网络");
			// connectionFailed sets DISCONNECTED and, with NETWORK_ERROR as reason, notifies the
			// callback.
			connectionFailed(NETWORK_ERROR);
			return false;
		}

		if (mConnectingThread != null) {
			L.i(tag, mConnectedState + " login attempt aborted 1: a connection is still goign on!( mConnectingThread != null )");
			return false;
		}
		String nowuser = null;
		String preKey = null;
		int port = PreferenceUtils.getPrefInt(XXService.this,
				"account_port", 0);

		if (mSmackable != null) {

			nowuser = mSmackable.getNowUser();
			if (nowuser != null) {
				// Given getNowUser "alice@host/res" and getPort 5222, preKey is "alice@host@5222",
				// which equals the key for account "alice", server "host" and stored port 5222;
				// only then, and only when authenticated, is the login reported as successful
				// without reconnecting.
				preKey = nowuser.split("/")[0] + "@" + mSmackable.getPort();
				// 当前登陆用户已连接则不操作
				if (preKey.equals(account + "@" + serverid + "@" + port)
						&& mSmackable.isAuthenticated()) {
					L.i(tag, preKey + " 已连接!!!!");
					postConnectionScuessed();
					return false;
				}
			}
			// A connection object in the CONNECTING state is left alone, so an attempt already
			// under way is not torn down.
			if(mConnectedState == CONNECTING){
			// 有其他登陆操作则不操作
			L.i("XXService",
					"login attempt aborted 2: connect is goign on!(mConnectedState==CONNECTING) mConnectedState:"
					+ mConnectedState);
			T.writeErrorLog_del("[syim XXService]:CONNECTING " + serverid + " " + account + " " + this + " " + mSmackable + " mConnectedState:"	+ mConnectedState + " nowuser:" + nowuser);
			return false;
			}
			T.writeErrorLog_del("[syim XXService]:Login out " + serverid + " " + account + " " + this + " " + mSmackable + " mConnectedState:" + mConnectedState + " nowuser:" + nowuser);

			// logout sets mSmackable to null, then the calling thread sleeps 3000 ms while holding
			// the service lock, so changeUser and other Login calls wait.
			logout();

			try{
				Thread.sleep(3000);
			}catch(InterruptedException e){
				e.printStackTrace();
			}

		}

		T.writeErrorLog_del("[syim XXService]:Login " + serverid + " " + account	+ " " + this + " " + mSmackable + " mConnectedState:" + mConnectedState	+ " nowuser:" + nowuser);

		String key = account + "@" + serverid + "@" + port;

		// Only when mSmackable is set again at this point does it log out and return false;
		// otherwise the connecting thread is started.
		if (mSmackable != null) {
			L.i(tag, preKey + " 连接中请等待!!!");
			logout();
			T.writeErrorLog_del("[syim XXService]:mSmackable not null " + serverid + " " + account	+ " " + this + " " + mSmackable + " mConnectedState:" + mConnectedState + " nowuser:" + nowuser);
			return false;
		} else {
			// Connecting thread: posts CONNECTING, builds a new SmackImpl for serverid, logs in,
			// and on success records status 0, saves the nickname and posts success; a false login
			// or an XXException posts a failure with the key.
			mConnectingThread = new Thread() {
				@Override
				public void run() {
					System.out.println(XXService.this);

					// The port is read again inside the thread, so this key can differ from the
					// outer one if "account_port" changed in between.
					int port1 = PreferenceUtils.getPrefInt(XXService.this, "account_port", 0);
					String key = account + "@" + serverid + "@" + port1;

					try {
						postConnecting(key);
						mSmackable = new SmackImpl(XXService.this, serverid);
						if (mSmackable.login(account, password)) {
							int port = PreferenceUtils.getPrefInt(XXService.this, "account_port", PreferenceConstants.DEFAULT_PORT_INT);
							String server = PreferenceUtils.getPrefString(XXService.this, "server", 	T.OPENFIRE_SERVERNAME);
							int port9090 = PreferenceUtils.getPrefInt(XXService.this, "account_web_port", PreferenceConstants.DEFAULT_WEBPORT_INT);
							// The entity pairs the account with the "server" preference (falling
							// back to T.OPENFIRE_SERVERNAME) and the live connection's port.
							IdEntity entity = new IdEntity(account, server,	mSmackable.getPort());

							changeUserStatus(entity, 0);
							IdEntityUtil.saveSelfNickName(mXxService, entity);

							Log.e(tag, "Login success");

							// 保存登录信息
							T.writeSDFile("", server + ";" + port + ";" + T.OPENFIRE_SERVERNAME	+ ";" + port9090 + ";" + new Date());
							Log.e(tag,
									mSmackable.getSessionId()
											+ " [syim XXService]:Login " + serverid
											+ " " + account + " "
											+ XXService.this + " " + mSmackable);

							T.writeErrorLog_del(mSmackable.getSessionId()	+ " [syim XXService]:LOGIN_SUCCESS " + serverid + " "
											+ account + " " + XXService.this	+ " " + mSmackable + " mConnectedState:" + mConnectedState);

							postConnectionScuessed();
						} else {
							T.writeErrorLog_del("[syim XXService]:LOGIN_FAILED 1 " + serverid + " " + account + " " + XXService.this + " " + mSmackable);
							postConnectionFailed(LOGIN_FAILED, key);
						}
					} catch (XXException e) {
						// Maps exact messages to statuses: "…not-authorized" gives status 3 and a
						// wrong-password message; "…user-notfind" deletes the stored row when one
						// exists for the server and port, then gives 4; a message containing
						// "Exception: XMPPError connecting to" after index 0 gives 5. Others only
						// post the failure.
						String message = e.getLocalizedMessage();

						String oldMessage = e.getLocalizedMessage();
						if (e.getCause() != null) {
							message += "\n" + e.getCause().getLocalizedMessage();
						}
						IdEntity entity = new IdEntity(account, serverid, port1);

						if (oldMessage != null && oldMessage.equals("SASL authentication DIGEST-MD5 failed: not-authorized") ){
							message = "账号 " + account + " 登录密码错误";
							changeUserStatus(entity, 3);
						} else if (oldMessage != null && oldMessage.equals("SASL authentication DIGEST-MD5 failed: user-notfind")) {
							// 添加删除数据库
							IdEntity noneEntity = IdEntityUtil.getIdEntityByServerPort(
									getContentResolver(),
									serverid,
									port1);
							if (noneEntity != null) {
								IdEntityUtil.deleteInfoByIdEntity(
										getContentResolver(), entity);
							}
							changeUserStatus(entity,
									4);
						} else if (oldMessage != null && oldMessage.indexOf("Exception: XMPPError connecting to") > 0) {
							changeUserStatus(entity, 5);
						}
						postConnectionFailed(message, key);
						T.writeErrorLog_del("[syim XXService]:LOGIN_FAILED 2 " + serverid + " " + account + " " + XXService.this + " " + mSmackable + " " + message);
						int port = PreferenceUtils.getPrefInt(XXService.this,
								"account_port", 0);
						Log.e(tag, "YaximXMPPException in doConnect():"
										+ account + ","
										+ serverid + "," + port);
						e.printStackTrace();
					} finally {
						// Clears the guard on every outcome so the next Login can proceed.
						if (mConnectingThread != null) {
							synchronized (mConnectingThread) {
								mConnectingThread = null;
							}
						}
					}
				}
			};
			mConnectingThread.start();
			return true;
		}

	}

	/**
	 * True whenever a connection object exists; SmackImpl's own result is not reported.
	 */
	public boolean addSendFile(String sid) {
		boolean b = false;
		if (mSmackable != null) {
			mSmackable.addSendFile(sid);
			b = true;
		}
		return b;
	}

	public boolean clearToken() {
		return mSmackable != null ? mSmackable.clearToken() : false;
	}

	public boolean removeSendFile(String sid) {
		boolean b = false;
		if (mSmackable != null) {
			mSmackable.finishSendFile(sid);
			b = true;
		}
		return b;
	}

	public boolean isSendOfflineFile() {
		return (mSmackable != null) ? mSmackable.isSendOfflineFile() : false;
	}

	/**
	 * Interrupts the connecting thread, waits at most 50 ms for it and clears the guard, then logs
	 * out and drops mSmackable. connectionFailed(LOGOUT) sets DISCONNECTED without a callback or
	 * reconnect; the result is SmackImpl's logout result, or false when there was nothing to log
	 * out.
	 */
	public boolean logout() {
		boolean isLogout = false;
		if (mConnectingThread != null) {
			synchronized (mConnectingThread) {
				try {
					mConnectingThread.interrupt();
					mConnectingThread.join(50);
				} catch (InterruptedException e) {
					L.e("doDisconnect: failed catching connecting thread");
				} finally {
					mConnectingThread = null;
				}
			}
		}

		if (mSmackable != null) {
			isLogout = mSmackable.logout();
			mSmackable = null;
		}
		connectionFailed(LOGOUT);
		return isLogout;
	}

	/**
	 * Same steps as logout, but LOGOUTALL also cancels the repeating reconnect alarm, which only
	 * onCreate arms again.
	 */
	public boolean logoutall() {
		boolean isLogout = false;
		if (mConnectingThread != null) {
			synchronized (mConnectingThread) {
				try {
					mConnectingThread.interrupt();
					mConnectingThread.join(50);
				} catch (InterruptedException e) {
					L.e("doDisconnect: failed catching connecting thread");
				} finally {
					mConnectingThread = null;
				}
			}
		}

		if (mSmackable != null) {
			isLogout = mSmackable.logout();
			mSmackable = null;
		}
		connectionFailed(LOGOUTALL);
		return isLogout;

	}
	
	public boolean updateRoomAdmin(String roomName, String password,
			String[] newAdmins, boolean mCreateNote) {
		return (mSmackable != null) ? mSmackable.updateRoomAdmin(roomName,
				password, newAdmins, mCreateNote, getNowUser()) : false;
	}

	public MultiUserChat createRoomMy(String roomName, String password,
			HashMap<String, String> roomConf, String[] newAdmins,
			boolean mCreateNote, String startDate, String endDate) {
		return (mSmackable != null) ? mSmackable.createRoomMy(roomName,
				password, roomConf, newAdmins, mCreateNote, startDate, endDate)
				: null;
	}

	/**
	 * Compression and sending run on a new thread, so the caller returns at once.
	 */
	public void sendFileBack(String user, String fileName) {
		new Thread(new sendFileThread(fileName, user)).start();
	}

	/**
	 * Without a connection object the file is stored as an offline record: the extension after the
	 * last dot, e.g. "rec.amr" gives "amr", is passed as "a.amr" to L.getFileType; a name without
	 * a dot passes the whole name.
	 */
	public void sendOfflineFileMessage(String sender, String user,
			String message, String voiceFileName, String realfilePath,
			boolean isGroup) {
		if(mSmackable != null)
			mSmackable.sendOfflineFileMessage(sender, user, message,
					voiceFileName, realfilePath, isGroup);
		else {
			String nowUser = PreferenceUtils.getPrefString(
					XXService.this, "account", "");
			String nowServer = PreferenceUtils.getPrefString(
					XXService.this, "server", T.OPENFIRE_SERVERNAME);
			int nowPort = PreferenceUtils.getPrefInt(XXService.this,
					"account_port", 0);
			String filenameIdhouzhui = voiceFileName.substring(voiceFileName.lastIndexOf(".")+1);
			int file_type = L.getFileType("a."+filenameIdhouzhui);
			SmackImpl.saveAsOfflineVoice(XXService.this.getContentResolver(), user, voiceFileName,new Integer(file_type).toString(),sender,nowPort);
		}
	}

	public void sendVoiceMessage(String user, String message,
			String voiceFileName, boolean isGroup) {
		if (mSmackable != null && mSmackable.isAuthenticated()) {

			if (isGroup) {
				boolean isjoin = false;
				if (mSmackable.isJoin(user))
					isjoin = true;
				if (isjoin)
					mSmackable
							.sendVoiceMessage(user, message, voiceFileName, isGroup);
				else {
					String nowUser = PreferenceUtils.getPrefString(	XXService.this, "account", "");
					String nowServer = PreferenceUtils.getPrefString(XXService.this, "server", T.OPENFIRE_SERVERNAME);
					int nowPort = PreferenceUtils.getPrefInt(	XXService.this,
							"account_port", 0);

					SmackImpl.saveAsOfflineVoice(
							XXService.this.getContentResolver(), user,
							voiceFileName, "1", nowUser + "@"
									+ T.OPENFIRE_SERVERNAME, nowPort);
				}
			} else
				mSmackable.sendVoiceMessage(user, message, voiceFileName,
						isGroup);
		} else {
			String nowUser = PreferenceUtils.getPrefString(
					XXService.this, "account", "");
			String nowServer = PreferenceUtils.getPrefString(
					XXService.this, "server", T.OPENFIRE_SERVERNAME);
			int nowPort = PreferenceUtils.getPrefInt(XXService.this,
					"account_port", 0);

			SmackImpl.saveAsOfflineVoice(XXService.this.getContentResolver(),
					user, voiceFileName, "1", nowUser + "@"
							+ T.OPENFIRE_SERVERNAME, nowPort);
		}
	}

	/**
	 * Always stores an offline record, whatever the connection state, with the type taken from
	 * file_url by L.getFileType.
	 */
	public void saveAsOfflineFile11(String user, String message,	String voiceFileName, boolean isGroup, String file_url) {
		String nowUser = PreferenceUtils.getPrefString(	XXService.this, "account", "");
		String nowServer = PreferenceUtils.getPrefString(XXService.this, "server", T.OPENFIRE_SERVERNAME);
		int nowPort = PreferenceUtils.getPrefInt(XXService.this,"account_port", 0);
		Log.e("way","saveAsOfflineFile");
		int fileType = L.getFileType(file_url);
		SmackImpl.saveAsOfflineFile(XXService.this.getContentResolver(), user,	voiceFileName, fileType + "", nowUser + "@"+ T.OPENFIRE_SERVERNAME, nowPort,file_url);
	}

	/**
	 * Returns SmackImpl's result whenever a connection object exists, authenticated or not;
	 * otherwise queues the message offline and returns null.
	 */
	public String sendWorkMessage1(String user, String message,	String operation_type, boolean isGroup) {
		if (mSmackable != null) {
			return mSmackable.sendWorkMessage1(user, message,operation_type, isGroup);
		} else {
			String nowUser = PreferenceUtils.getPrefString(	XXService.this, "account", "");
			String nowServer = PreferenceUtils.getPrefString(XXService.this, "server", T.OPENFIRE_SERVERNAME);
			int nowPort = PreferenceUtils.getPrefInt(	XXService.this,
					"account_port", 0);
			SmackImpl.saveAsOfflineMessage(XXService.this
					.getContentResolver(), user, message, nowUser + "@"
					+ T.OPENFIRE_SERVERNAME, nowPort);
			return null;
		}
	}

	public void sendOfflineMessagesByID(String packetID) {
		if (mSmackable != null) {
			mSmackable.sendOfflineMessagesByID(packetID);
		}
	}

	/**
	 * False unless a connection object exists and is authenticated.
	 */
	public boolean sendCancelMessage(String user, String message, boolean isGroup) {
		return (mSmackable != null && mSmackable.isAuthenticated()) ? mSmackable
				.sendCancelMessage(user, message, isGroup)
				: false;
	}

	public void sendMessage(String user, String message, boolean isGroup) {
		if (mSmackable != null) {
			if (mSmackable.isAuthenticated()) {
				if (isGroup) {
					boolean isjoin = false;

					if (mSmackable.isJoin(user))
						isjoin = true;
					if (isjoin)
						mSmackable.sendMessage(user, message, isGroup);
					else {
						String nowUser = PreferenceUtils.getPrefString(	XXService.this, "account", "");
						int nowPort = PreferenceUtils.getPrefInt(XXService.this, "account_port", 0);
						SmackImpl.saveAsOfflineMessage(XXService.this	.getContentResolver(), user, message, nowUser	+ "@" + T.OPENFIRE_SERVERNAME, nowPort);

					}
				} else
					mSmackable.sendMessage(user, message, isGroup);
			} else {// 保存消息到离线表
				String nowUser = PreferenceUtils.getPrefString(	XXService.this, "account", "");
				int nowPort = PreferenceUtils.getPrefInt(XXService.this, "account_port", 0);
				SmackImpl.saveAsOfflineMessage(XXService.this.getContentResolver(), user, message, nowUser + "@"	+ T.OPENFIRE_SERVERNAME, nowPort);
			}
		} else {
			String nowUser = PreferenceUtils.getPrefString(	XXService.this, "account", "");
			int nowPort = PreferenceUtils.getPrefInt(XXService.this, "account_port", 0);
			SmackImpl.saveAsOfflineMessage(XXService.this.getContentResolver(), user, message, nowUser + "@"	+ T.OPENFIRE_SERVERNAME, nowPort);
		}
	}

	public boolean isAuthenticated() {
		return mSmackable != null ? mSmackable.isAuthenticated() : false;
	}

	public void clearNotifications(String Jid) {
		clearNotification(Jid);
	}

	/**
	 * The key is removed on the calling thread at once, while connectionFailed is posted to the
	 * main thread, so the link map is updated before the state change is seen.
	 */
	public void postConnectionFailed(final String reason, final String key) {
		if (key != null) {
			removeServerLink(key);
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				connectionFailed(reason);
			}
		});
	}

	/**
	 * Needs a connection object.
	 */
	public void setStatusFromConfig() {
		mSmackable.setStatusFromConfig();
	}

	/**
	 * False when NetUtil.getNetworkState returns 0 or no connection object exists.
	 */
	public boolean changePassword(String pwd) {
		return ((NetUtil.getNetworkState(this) != 0) && mSmackable != null) ? mSmackable
				.changePassword(pwd)
				: false;
	}

	public boolean updateServerName(String serverName) {
		return (mSmackable != null) ? mSmackable.updateServerName(serverName)
				: false;
	}

	public boolean setNoDisturb(String name, boolean b) {
		return (mSmackable != null) ? mSmackable.setNoDisturb(name, b) : false;
	}

	public boolean clearChatMessage() {
		return mSmackable != null ? mSmackable.clearChatMessage() : false;
	}

	public String getSessionId() {
		return mSmackable != null ? mSmackable.getSessionId() : null;
	}

	/**
	 * Returns false and shows a toast on XXException; a connection object must exist.
	 */
	public boolean addRosterItem(String user, String alias, String group) {
		try {

			mSmackable.addRosterItem(user, alias, group);
		} catch (XXException e) {
			T.showShort(XXService.this, "添加联系人失败");
			L.e("exception in addRosterItem(): " + e.getMessage());
			return false;
		}
		return true;
	}

	public void addRosterGroup(String group) {
		mSmackable.addRosterGroup(group);
	}

	public void removeRosterItem(String user) {
		try {
			mSmackable.removeRosterItem(user);
		} catch (XXException e) {
			T.showShort(XXService.this, "删除联系人失败");
			L.e("exception in removeRosterItem(): " + e.getMessage());
		}
	}

	public void moveRosterItemToGroup(String user, String group) {
		try {
			mSmackable.moveRosterItemToGroup(user, group);
		} catch (XXException e) {
			T.showShort(XXService.this, e.getMessage());
			L.e("exception in moveRosterItemToGroup(): " + e.getMessage());
		}
	}

	public void renameRosterItem(String user, String newName) {
		try {
			mSmackable.renameRosterItem(user, newName);
		} catch (XXException e) {
			T.showShort(XXService.this, "修改备注失败");
			L.e("exception in renameRosterItem(): " + e.getMessage());
		}
	}

	public void renameRosterGroup(String group, String newGroup) {
		mSmackable.renameRosterGroup(group, newGroup);
	}

	public void requestAuthorizationForRosterItem(String user) {
		mSmackable.requestAuthorizationForRosterItem(user);
	}

	/**
	 * A reason may carry a "|" suffix naming a SmackImpl: when it names a different object than
	 * the current one, the event belongs to an earlier connection and is ignored with the state
	 * unchanged. E.g. "x|SmackImpl@1a" while the current one prints "SmackImpl@2b" returns; with
	 * no connection object the suffix is just dropped.
	 */
	private void connectionFailed(String reason) {

		L.e(tag, "_______connectionFailed1: " + reason + " " + this + " " + mSmackable + " ");
		if (reason != null && reason.split("\\|").length > 1) {

			if (mSmackable == null) {
				reason = reason.split("\\|")[0];
			} else {
				Log.e("ddddd", "_______connectionFailed2: " + reason.split("\\|")[1] + " " + mSmackable.toString());
				if (!reason.split("\\|")[1].equals(mSmackable.toString())) {
					T.writeErrorLog_del(mSmackable.getSessionId()+ " connectionFailed() : by preconnection:"+ reason + " " + mSmackable);
					return;
				} else
					reason = reason.split("\\|")[0];
			}
		}

		// Every path past the stale-event check leaves the service DISCONNECTED.
		mConnectedState = DISCONNECTED;

		// Stream conflict: cancels the alarm, empties the stored server credentials, shows the
		// dialog when updateServerToDB returns 0, wipes the stored password so alarm and
		// network-change logins find none, notifies the callback with "conflict", logs out, resets
		// every stored identity and broadcasts. The nested logout re-enters this method with
		// LOGOUT, which only sets the state again.
		if (TextUtils.equals(reason, "stream:error (conflict)")) {
			Log.e("异地登录", "________reason" + reason);
			L.i(tag, "connectionFailed: 1");
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
			// 修改数据库
			L.i(tag, "connectionFailed: 2 " + mSmackable);
			if (mSmackable != null) {
				String account = PreferenceUtils.getPrefString(XXService.this,	"account", "");
				String password = PreferenceUtils.getPrefString(XXService.this, "password", "");
				String serverId = PreferenceUtils.getPrefString(XXService.this, "server", "");
				int port = PreferenceUtils.getPrefInt(XXService.this,"account_port", 0);
				int r = mSmackable.updateServerToDB(serverId,"", account, "", port);
				Log.e("xxservice", "____update r:" + r);
				L.i(tag, "connectionFailed: 4" + mSmackable);
				if (r == 0) {
					PromptDialog.prompt(getApplicationContext(),
							"您的账号已在其他设备登录，\n\t当前设备已被迫下线 ",
							remote_login, dialogCallBack, true);
				}
				PreferenceUtils.setPrefString(XXService.this,"password", "");
			}
			L.i(tag, "connectionFailed: 3");
			if (mConnectionStatusCallback != null)
				mConnectionStatusCallback.connectionStatusChanged(mConnectedState,
						"conflict");

			String id = PreferenceUtils.getPrefString(XXService.this, "account", "");
			String server = PreferenceUtils.getPrefString(XXService.this, "server", "");
			int port = PreferenceUtils.getPrefInt(XXService.this, "account_port", 0);

			T.writeErrorLog_del(getSessionId()+ " connectionFailed() : try start login serverid:" + server + " account:"+ id + " reason:" + reason + " "+ this + " " + mSmackable);

			PreferenceUtils.setPrefString(XXService.this,
					"password", "");
			logout();
			// 设置用户状态为离线
			IdEntityUtil.resetInfoAll(this);
			Intent intent = new Intent("com.shsy.broadcast.action.remote.long");
			sendBroadcast(intent);
		} else {
			// For the wrong-password reason text, the stored server credentials and password are
			// cleared when a connection object exists, and status 2 is written for the stored
			// account through mXxService.
			if (TextUtils.equals(reason, "登录密码错误！！！")) {
				L.i(tag, "connectionFailed: 2 " + mSmackable);
				String account = PreferenceUtils.getPrefString(XXService.this,
						"account", "");
				String password = PreferenceUtils.getPrefString(XXService.this,
						"password", "");
				String serverId = PreferenceUtils.getPrefString(
						XXService.this, "server", "");
				int port = PreferenceUtils.getPrefInt(XXService.this,
						"account_port", 0);
				if (mSmackable != null) {
					Log.e("xxservice", "update r:" + System.currentTimeMillis());
					int r = mSmackable.updateServerToDB(serverId, "", account,
							"", port);
					Log.e("xxservice", "update r:" + r);
					PreferenceUtils.setPrefString(XXService.this,
							"password", "");
					Log.e("xxservice", "update r:" + System.currentTimeMillis());
				}
				// 修改当前状态为密码错误
				mXxService.changeUserStatus(new IdEntity(account, serverId,
						port), 2);

			}

			if (TextUtils.equals(reason, LOGOUTALL)) {
				((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
				L.i(this, "user logou by self return direct ");
			} else if (TextUtils.equals(reason, LOGOUT)) {
				L.i(this, "user logou by self return direct ");
			} else {
				// Other reasons go to the callback; when the last bind carried the login action
				// the method stops here.
				if (mConnectionStatusCallback != null) {
					L.d("connectionFailed() : mConnectionStatusCallback != null 调用回调函数  mIsFirstLoginAction："
							+ mIsFirstLoginAction);
					mConnectionStatusCallback.connectionStatusChanged(
							mConnectedState, reason);
					if (mIsFirstLoginAction) {
						return;
					}
				}

				// With network available this branch only logs; the actual retry comes from the
				// repeating alarm, which calls Login while the state is DISCONNECTED and a
				// password is stored.
				if (NetUtil.getNetworkState(this) != 0) {
					String account = PreferenceUtils.getPrefString(this, "account", "");
					String password = PreferenceUtils.getPrefString(this,"password", "");
					String serverid = PreferenceUtils.getPrefString(this,	"server", "");

					L.i(tag, "connectionFailed() : registering reconnect in "+ mReconnectTimeout + " account:" + account);

					T.writeErrorLog_del("connectionFailed() : try start login 2 serverid:" + serverid + " account:"+ account
							+ " reason:" + reason + " " + this + " "+ mSmackable);

					if (!TextUtils.isEmpty(account)	&& !TextUtils.isEmpty(password)) {
						PreferenceUtils.getPrefBoolean(this,"reconnect", false);
					} else {
						L.i("account = null || password = null");
					}
				}
			}

		}
	}

	/**
	 * Posting keeps state changes on the main thread in the order posted; each worker posts
	 * CONNECTING first, so success or failure always follows it.
	 */
	private void postRegisterScuessed() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				registerScuessed();
			}
		});
	}

	private void postConnectionScuessed() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				connectionScuessed();
			}
		});
	}

	/**
	 * Resets the state and the reconnect timeout, and gives the callback an empty reason.
	 */
	private void connectionScuessed() {
		mConnectedState = CONNECTED;
		mReconnectTimeout = RECONNECT_AFTER;

		if (mConnectionStatusCallback != null)
			mConnectionStatusCallback.connectionStatusChanged(mConnectedState,
					"");
	}

	private void registerScuessed() {
		mConnectedState = REGISTERSUCCESS;
		mReconnectTimeout = RECONNECT_AFTER;

		if (mConnectionStatusCallback != null)
			mConnectionStatusCallback.connectionStatusChanged(mConnectedState,
					"");
	}

	private void postConnecting(final String key) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				connecting();
			}
		});
	}

	private void connecting() {
		mConnectedState = CONNECTING;
		if (mConnectionStatusCallback != null)
			mConnectionStatusCallback.connectionStatusChanged(mConnectedState,	"");
	}

	// 消息解析
	public void newMessage(final String from, String message, boolean forceShow,
			final IdEntity nowEntity, final ChatProvider.ChatMsg cm) {
		// Without an identity the message is dropped and not stored.
		if (nowEntity == null) {
			return;
		}

		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
			try {
				String url = nowEntity.getServerUrl();
				int port = nowEntity.getP5222();
				
				// 群免打扰处理 或 个人免打扰处理
				if(XXService.serverRemindMap.containsKey(url + ":" + port)){
					cm.setDeliveryStatus(1);
					ChatProvider.ChatMsg.addChatMessageToDB(XXService.this.getContentResolver(), cm);
					return;
				} else {
					url = from;
					Map<String, String> map = null;
					if(url.contains("_")) { 
						map = workRemindMap;
					} else {
						map = rosterRemindMap;
					}
					if(map.containsKey(url + ":" + port)){
						cm.setDeliveryStatus(1);
						ChatProvider.ChatMsg.addChatMessageToDB(XXService.this.getContentResolver(), cm);
						return;
					}
				} 

				// Sound and vibration are played for every unmuted message before the lock check;
				// either branch then stores the message exactly once, and only the branch for
				// OUTTIME != -1 or LOCKED_OUT also notifies the client.
				notice();
				// 判断手机是否解锁了、点击进入程序的情况
				if (LockAct.OUTTIME != -1l || LockAct.LOCKED_OUT) {
					// 添加消息至数据库
					ChatProvider.ChatMsg.addChatMessageToDB(XXService.this.getContentResolver(), cm);
					Log.e("XXService2", "yes:" + nowEntity.getNameServer() + " from:" + from);
					if (mSmackable != null && mIsBoundTo != null) {
						// Passes the user part of the sender, e.g. "bob" from "bob@host", and true
						// when no bound client has this sender as its data string.
						notifyClient(from, from.split("@")[0], cm,!mIsBoundTo.contains(from),nowEntity);
					}
				} else { 
					Log.e("isAppOnForeground", "no");
					 ChatProvider.ChatMsg.addChatMessageToDB(XXService.this.getContentResolver(), cm);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		});

	}

	/**
	 * Sound is limited to one per 5000 ms: messages at 0, 3000 and 6000 ms ring at 0 and 6000
	 * only, since 3000 - 0 is not over 5000. Vibration runs for each call; both preferences
	 * default to true.
	 */
	private void notice() {
		if (PreferenceUtils.getPrefBoolean(this,	"ringtone", true)) {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			long now = System.currentTimeMillis();
			if (now - preSoundTime > 5000) {
				preSoundTime = now;
				Ringtone r = RingtoneManager.getRingtone(this, notification);
				if (r != null)
					r.play();
			}
		}
		if (PreferenceUtils.getPrefBoolean(this,
				"vibration_list", true)) {
			VibratorUtil.msgVibrator(this);
		}
	}

	/**
	 * Sets read = 1 on chat rows whose pid matches and logs how many rows changed.
	 */
	private void setMsgReaded(final String packetID) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		String where = "pid = ?";
		int count = getContentResolver().update(ChatProvider.CONTENT_URI,
				values, where, new String[] { packetID });
		Log.d("XXService", "免打扰消息，ID:" + packetID + ",count:" + count);
	}

	/**
	 * 0 when no connection object exists.
	 */
	public int IsAdmin() {
		return (mSmackable == null) ? 0 : mSmackable.IsAdmin();
	}

	public boolean IsAdmin2() {
		return (mSmackable == null) ? false : mSmackable.userIsAdmin();
	}

	/**
	 * Operation 0 only logs; any other value sends status 2 with the file name, packet id and rate
	 * to the callback; nothing happens without a connection object.
	 */
	public void fileTranslateInfo(int operateType, String fileName,
			String packetId, int rate) {
		if (mSmackable != null) {
			if (operateType == 0) {
				L.i("receive finished！！！");
			} else {
				if (mConnectionStatusCallback != null)
					mConnectionStatusCallback.sendfileStatusChanged(
							2,
							fileName, packetId, rate);
			}
		}

	}

	/**
	 * True only when a connection object exists and is authenticated; an unauthenticated one
	 * triggers connectionFailed(DISCONNECTED_WITHOUT_WARNING), which notifies the callback, and no
	 * object gives false without a callback.
	 */
	public boolean rosterChanged() {
		boolean connect = false;
		if (mSmackable != null) {
			if (mSmackable != null && !mSmackable.isAuthenticated()) {
				L.i(tag, "rosterChanged(): " + DISCONNECTED_WITHOUT_WARNING);
				connectionFailed(DISCONNECTED_WITHOUT_WARNING);
			} else {
				connect = true;
			}
		}
		return connect;
	}

	/**
	 * Builds an ongoing, non-clearable notification that opens MainActivity with CLEAR_TOP, makes
	 * the service foreground under SERVICE_NOTIFICATION, then clears the other notifications.
	 */
	public void updateServiceNotification(String message) {
		String title = PreferenceUtils.getPrefString(this, "account", "");
		Notification n = new Notification(R.drawable.ic_launcher,	title, System.currentTimeMillis());
		n.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		n.contentIntent = PendingIntent.getActivity(this,
				0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(this, title, message, n.contentIntent);
		startForeground(SERVICE_NOTIFICATION, n);

		clearNotificationAlL();
	}

	private ActivityManager mActivityManager;
	/**
	 * True when the top activity of the most recent task belongs to this package; an empty task
	 * list gives false.
	 */
	public boolean isAppOnForeground() {
		List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);		
		return taskInfos.size() > 0 
				&& TextUtils.equals(getPackageName(), taskInfos.get(0).topActivity.getPackageName());
	}

	@Override
	public void onNetChange() {

		// No network: the link map is emptied and the failure is reported with NETWORK_ERROR,
		// which also reaches the callback.
		if (NetUtil.getNetworkState(this) == 0) {
			mServerLinkMap = new LinkedHashMap<String, String>();
			connectionFailed(NETWORK_ERROR);
		} else {
			String account = PreferenceUtils.getPrefString(this, "account", "");
			String password = PreferenceUtils.getPrefString(this,"password", "");
			String serverId = PreferenceUtils.getPrefString(this,"server", "");
			// With network, logs in only when not authenticated, a password is stored and
			// "reconnect" is true (default true); loginLoop then runs on this same thread and
			// pauses 3000 ms for each account it switches to.
			if (!isAuthenticated() && !TextUtils.isEmpty(account)
					&& !TextUtils.isEmpty(password)) {
				if (PreferenceUtils.getPrefBoolean(this, "reconnect", true)) {
					L.i(tag, "onNetChange " + account + " " + serverId);
					Login(account, password, serverId);
				}
			}
			
			loginLoop();
		}
	}
	
	private boolean loop = false;

	// 为有未读消息的其他账号逐个切换登录
	private void loginLoop() {
		loop = true;
		
		// Matches chat rows whose date equals the newest date of some jid_and_port group with
		// unread rows where from_me = 1, sorted by server_name and then newest date first.
		String roster_where = "date in (select max(date) from chats where read = 0 and from_me = 1 group by jid_and_port having count(*)>0)";
		
		Cursor cursor = getContentResolver().query(ChatProvider.CONTENT_URI, null, 
				roster_where, null, "server_name,date DESC");
		
		List<IdEntity> entityAll = new ArrayList<IdEntity>();
		while(cursor.moveToNext()) {
			String jidport = cursor.getString(cursor.getColumnIndexOrThrow("jid_and_port"));
			jidport = jidport.substring(jidport.indexOf("@")+1);
			if(jidport.contains("conference.")) {
				jidport = jidport.replace("conference.", "");
			}
			String[] info = jidport.split("@");
			if(info.length == 2) {
				IdEntity ide = IdEntityUtil.getIdEntityByServerPort(getContentResolver(), info[0], Integer.valueOf(info[1]));
				if(ide != null) {
					entityAll.add(ide);
				}
			}
		}
		cursor.close();
		
		// The first identity matching the live authenticated session is skipped once via isOnce;
		// each other identity with a stored password gets changeUser on its own thread, and the
		// 3000 ms pause spaces these switches, which all queue on changeUser's lock.
		boolean isOnce = false;
		for(int i = 0; i < entityAll.size(); i++) {
			final IdEntity entity = entityAll.get(i);
			if(!isOnce && mSmackable != null && mSmackable.isAuthenticated()) {
				// User part of the current user, e.g. "alice" from "alice@host/res".
				String nowUser = mSmackable.getNowUser().split("@")[0];
				int port = mSmackable.getPort();
				
				String url = mSmackable.getServerName();
				String name = entity.getName();
				int p5222 = entity.getP5222();
				String serverUrl = entity.getServerUrl();
				if(nowUser.equals(name) && url.equals(serverUrl) && port == p5222) {
					isOnce = true;
					continue;
				}
			}
			if(!TextUtils.isEmpty(entity.getPwd())) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							changeUser(entity);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
				
				try {
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		loop = false;
	}

	@Override
	public void activityOnResume() {
		L.i("activity onResume ...");
		// Runs monitorStatus at once on resume; pause posts it after 1000 ms instead.
		mMainHandler.post(monitorStatus);
	}

	@Override
	public void activityOnPause() {
		L.i("activity onPause ...");
		mMainHandler.postDelayed(monitorStatus, 1000);
	}

	/**
	 * The constructor calls run() itself, so the database update happens as soon as cancelMessageH
	 * builds the object, and mMainHandler runs the same update again 5000 ms later with the same
	 * values.
	 */
	public class cancelMessageThread implements Runnable {
		String messageId;
		String from_jid;

		public cancelMessageThread(String messageId, String from_jid) {
			this.messageId = messageId;
			this.from_jid = from_jid;
			Log.e("parm", "messageId:" + messageId);
			run();
		}

		@Override
		public void run() {
			cancelChatToDB(messageId, from_jid, 1);
		}
	}

	/**
	 * Rewrites the chat row with the given pid to a recall notice quoting the sender's user part,
	 * e.g. "bob" from "bob@host", sets file_type 183 and read to status, and returns how many rows
	 * changed.
	 */
	public int cancelChatToDB(String packetID, String fromId, int status) {
		ContentValues values = new ContentValues();
		values.put("message", "\"" + fromId.split("@")[0] + "\"撤回了一条消息");
		values.put("file_type", 183);
		values.put("read", status);

		int i = getContentResolver().update(ChatProvider.CONTENT_URI, values,
				"pid = ? ",
				new String[] { packetID });
		return i;
	}

	/**
	 * For type 2 the file is resized within 400 by 400 through AsyncImageLoader, the old file
	 * deleted and a JPEG at quality 80 written to the same path before sending; an IOException
	 * stops the thread before sending, and nothing is sent without a connection object.
	 */
	public class sendFileThread implements Runnable {
		String fileName_pic;
		String user;

		public sendFileThread(String filename, String user) {
			this.fileName_pic = filename;
			this.user = user;
		}

		@Override
		public void run() {
			try {
				// mkdir creates only the last directory level, so the external storage root must
				// already exist.
				File dirFile = new File(ALBUM_PATH);
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}

				int type = L.getFileType(fileName_pic);
				// 图片先压缩再发送
				if (type == 2) {
					Bitmap bitmap2 = AsyncImageLoader.resizeImageToBitmapFromUrl(
											fileName_pic,
											400,
											400);
					File myCaptureFile = new File(fileName_pic);
					if (myCaptureFile.exists()) {
						myCaptureFile.delete();
					}
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(myCaptureFile));
					bitmap2.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
				}
				if (mSmackable != null) {
					mSmackable.sendFileBack(user, fileName_pic);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * No network reports NETWORK_ERROR through connectionFailed; otherwise a new thread joins
	 * every group in glist and then sends the queued offline messages, with exceptions logged.
	 */
	public void loginGroup1(final ArrayList<String> glist) {
		Log.e("way my","loginGroup");
		if (NetUtil.getNetworkState(this) == 0) {
			connectionFailed(NETWORK_ERROR);
			return;
		} else {
			Thread mLoginGroupThread = new Thread() {
				@Override
				public void run() {
					try {
						if (mSmackable != null) {
							mSmackable.LoginAllGroup(glist);
							mSmackable.sendOfflineMessages(true);
						}
					} catch (Exception e) {
						L.i(XXService.class, "loginGroup: " + e.toString());
						e.printStackTrace();
					}
				}
			};
			mLoginGroupThread.start();
		}
	}

	public MultiUserChat connectRoom(String roomName, String user,
			String password) {
		return (mSmackable != null) ? mSmackable.connectRoom(roomName, user,
				password, null) : null;
	}

	public MultiUserChat getRoomConnect(String roomName, String password) {
		return (mSmackable != null) ? mSmackable
				.getRoomConnect(roomName, password) : null;
	}

	/**
	 * Uses the user part of getNowUser as the name; needs a current user, since getNowUser returns
	 * null without a connection object.
	 */
	public Drawable changeImage2(File f) throws XMPPException, IOException {
		return (mSmackable != null) ? mSmackable.changeImage(f, getNowUser()
				.split("@")[0]) : null;
	}

	public Drawable changeImage2(File f, String userName) throws XMPPException,
			IOException {
		return (mSmackable != null) ? mSmackable.changeImage(f, userName)
				: null;
	}

	public boolean kickUserFromRoom(String[] kickedNames, String reason,
			String roomKey, long userId) {
		return (mSmackable != null) ? mSmackable.kickUserFromRoom(kickedNames,
				reason, roomKey, userId) : false;
	}

	public boolean changeNickName(String username, String nickName)
			throws XMPPException {
		return (mSmackable != null) ? mSmackable.changeNickName(username,
				nickName) : false;
	}

	/**
	 * Tells the callback about a new message with code NEWMESSAGE and the reason "new message";
	 * the stored state is unchanged.
	 */
	public void findNewMessage() {
		if (mConnectionStatusCallback != null) {
			mConnectionStatusCallback.connectionStatusChanged(NEWMESSAGE,
					"new message");
		}
	}

	public List<HashMap<String, String>> searchUser(String username) {
		return (mSmackable != null) ? mSmackable.searchUser(username) : null;
	}

	public Drawable getUserImage(String user) {
		return (mSmackable != null) ? mSmackable.getUserImageDrawable(user, false, false)
				: null;
	}

	public String getNickName(String jid) {
		return (mSmackable != null) ? mSmackable.getNickName1(jid) : "";
	}

	public String getRosterAlias(String user) {
		return (mSmackable != null) ? mSmackable.getRosterAlias(user) : "";
	}

	public String getNowUser() {
		return (mSmackable != null) ? mSmackable.getNowUser() : null;
	}

	public Map<String, Drawable> getDownloadUserPic() {
		return faceList;
	}

	public String uploadOfflineFile(Context context, File file, String jid,
			String server_name, String server_port, String action,
			String roomName, String fileid) {
		return (mSmackable != null) ? mSmackable.uploadFile(context, file, jid,
				server_name, server_port, action, roomName, fileid) : "";
	}

	public String getNowServerName() {
		return (mSmackable != null) ? mSmackable.getNowServerName() : null;
	}

	public void downloadUserPic(final ArrayList<String> account,
			final boolean forceDownlaod) {
		Log.e("way my", "downloadUserPic");
		if (NetUtil.getNetworkState(this) == 0) {
			connectionFailed(NETWORK_ERROR);
			return;
		}

		new Thread() {
			@Override
			public void run() {
				try {

					if (mSmackable != null && account != null
							&& mSmackable.isAuthenticated()) {
						for (String user : account) {
							if (forceDownlaod) {
								if (mSmackable != null && account != null
										&& mSmackable.isAuthenticated()) {
									Drawable headPic = mSmackable
											.getUserImageDrawable(user, false,
												true);
									if (headPic != null) {
										faceList.put(user + "@" + T.OPENFIRE_SERVERNAME + "@" + mSmackable.getPort(), headPic);
									}
								}
							} else {
								Drawable headPic = mSmackable.getUserImageDrawable(user, false, false);
								if (headPic != null) {
									faceList.put(user + "@" + T.OPENFIRE_SERVERNAME	+ "@" + mSmackable.getPort(), headPic);
								}
							}
						}
						if (forceDownlaod) {
							long createDate = System.currentTimeMillis();

							String lastTimeStamp = new Long(createDate)
									.toString();
							T.writeSDFile("lasttimestamp.txt",
									lastTimeStamp + ";" + T.OPENFIRE_SERVERNAME
											+ ";" + new Date());
							PreferenceUtils.setPrefString(
									XXService.this,
									"last_read_timestamp",
									lastTimeStamp);
						}

						if (mConnectionStatusCallback != null)
							mConnectionStatusCallback.downloadPic("finished");
					}
				} catch (Exception e) {
					L.i(XXService.class, "downloadUserPic: " + e.toString());
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Accessors for mServerLinkMap keyed by "account@server@port"; lookups of an absent key return
	 * null.
	 */
	public void removeServerLink(String nameAndPort) {
		mServerLinkMap.remove(nameAndPort);
	}

	public void addServerLink(String nameAndPort, String id) {
		mServerLinkMap.put(nameAndPort, id);
	}

	public String getServerLinkwww1(String nameAndPort) {
		String d = mServerLinkMap.get(nameAndPort);
		return d;
	}

	/**
	 * Builds the cancel runnable, which updates the row at once, and posts it to run again after
	 * 5000 ms.
	 */
	public void cancelMessageH(String chatMessage, String from_jid) {
		mMainHandler.postDelayed(new cancelMessageThread(chatMessage, from_jid), 5000);
	}

	/**
	 * On each alarm tick: nothing when "reconnect" is false (default true) or the network state is
	 * 0; a connected or connecting service checks its socket; a DISCONNECTED service with stored
	 * account and password calls Login. The wiped password after a conflict stops these retries.
	 */
	private class ReconnectAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// 为避免执行在离线状态下执行重连
			// 1：考虑用户注销 2：考虑网络状态
			boolean b = PreferenceUtils.getPrefBoolean(XXService.this,
					"reconnect", true);
			if (b) {
				NetUtil nu = new NetUtil();
				int netStatus = nu.getNetworkState(ctx);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if (netStatus == 0) {
					L.i(tag, "network is off !");
				} else if (mConnectedState != DISCONNECTED) {
					// 判断是否有效连接
					if (mSmackable != null) {
						mSmackable.checkSocketClose();
					}
					L.i(tag, "Reconnect attempt aborted: we are connected again 0 !");

				} else {
					String account = PreferenceUtils.getPrefString(XXService.this,
							"account", "");
					String password = PreferenceUtils.getPrefString(XXService.this,
							"password", "");
					String serverId = PreferenceUtils.getPrefString(XXService.this,
							"server", "");
					if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
						T.writeErrorLog_del("ReconnectAlarmReceiver   mConnectedState:"+ account + " " + serverId);
						L.i(tag, "ReconnectAlarmReceiver " + account + " " + serverId);
						Login(account, password, serverId);
					} else {
						L.d("account = null || password = null");
					}
				}
			}
		}
	}
	
	ObserverUtil.OnObserverChange  onObserverChange = new ObserverUtil.OnObserverChange() {
		
		@Override
		public void onChange(int tag, boolean selfChange) {
			if(tag == TAG_ROSER) {
				rosterRemindMap.clear();
				String selection = "remind = 1";
				Cursor cursor = getContentResolver().query(RosterProvider.CONTENT_URI, null, selection, null, null);
				while(cursor.moveToNext()) {
					String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
					int p5222 = cursor.getInt(cursor.getColumnIndexOrThrow("p5222"));
					rosterRemindMap.put(jid+":"+p5222, "");
				}
				cursor.close();
			} else if(tag == TAG_WORK) {
				workRemindMap.clear();
				String selection = "remind = 1";
				Cursor cursor = getContentResolver().query(WorkProvider.CONTENT_URI, null, selection, null, null);
				while(cursor.moveToNext()) {
					String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
					int p5222 = cursor.getInt(cursor.getColumnIndexOrThrow("p5222"));
					String OWNER_JID = cursor.getString(cursor.getColumnIndexOrThrow("owner_jid"));
					workRemindMap.put(jid+"@conference." + OWNER_JID.split("@")[1]+":"+p5222, "");
				}
				cursor.close();
			} else if(tag == TAG_SERVER) {
				serverRemindMap.clear();
				String selection = "remind = 1";
				Cursor cursor = getContentResolver().query(ServerProvider.CONTENT_URI, null, selection, null, null);
				while(cursor.moveToNext()) {
					String url = cursor.getString(cursor.getColumnIndexOrThrow("server_url"));
					int p5222 = cursor.getInt(cursor.getColumnIndexOrThrow("p5222"));
					serverRemindMap.put(url+":"+p5222, "");
				}
				cursor.close();
			}
		}
	};
	
	/**
	 * Created in onCreate before they are registered with the content resolver; each carries its
	 * own table tag.
	 */
	private ContentObserver mRosterObserver;
	private ContentObserver mServerObserver;
	private ContentObserver mWorkObserver;
	
	/**
	 * mReceiver is registered on the application context and screenReceiver on the service, and
	 * onDestroy unregisters each from that same context.
	 */
	private BroadcastReceiver mReceiver;
	private BroadcastReceiver screenReceiver;

}
