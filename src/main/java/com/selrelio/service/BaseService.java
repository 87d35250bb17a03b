/*
 * Base service that turns incoming chat messages into system notifications. onCreate gets the
 * vibrator, a partial wake lock, the notification manager and an intent aimed at
 * ClickNotificationReceiver, and notifyClient needs all of them. notifyClient counts unread rows
 * through ChatProvider and posts or cancels one summary notification under a fixed id. Only if
 * that step throws does it fall back to a per-message notification, which setNotification builds
 * and setLEDNotification gives lights, through the shared mNotification field. Three maps track
 * per-sender counts, per-sender ids and per-packet ids, so the public methods can reset counters
 * or cancel notifications later.
 */
package com.selrelio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.example.syim.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.db.ChatProvider;
import com.selrelio.receiver.ClickNotificationReceiver;
import com.selrelio.util.IdEntity;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseService extends Service {

	/**
	 * Longest part of a message, in characters, that goes into the ticker text before " [...]" is
	 * appended.
	 */
	private static final int MAX_TICKER_MSG_LEN = 50;
	private static final String APP_NAME = "xx";
	private static final String TAG = "BaseService";

	/**
	 * Notification ids handed out start above 2, and the clear methods reset the counter to 2; 1
	 * is held in SERVICE_NOTIFICATION.
	 */
	private int mLastNotificationId = 2;
	protected static int SERVICE_NOTIFICATION = 1;

	/**
	 * Messages per sender jid. setNotification shows the value as the notification number, and
	 * resetNotificationCounter drops the entry.
	 */
	private Map<String, Integer> mNotificationCount = new HashMap<String, Integer>(
			2);

	/**
	 * Id assigned to a sender jid the first time its message takes the fallback path;
	 * clearNotification cancels by it.
	 */
	private Map<String, Integer> mNotificationId = new HashMap<String, Integer>(
			2);

	private NotificationManager mNotificationManager;

	/**
	 * Written by setNotification and then changed by setLEDNotification before it is posted, so
	 * the two calls must stay in that order.
	 */
	private Notification mNotification;

	private Vibrator mVibrator;

	protected PowerManager.WakeLock mWakeLock;

	/**
	 * A single instance reused for every notification; data and extras put on it stay from one
	 * call to the next unless a later call overwrites them.
	 */
	private Intent mNotificationIntent;

	/**
	 * Maps a message packet id to the notification id it was posted under, so withdrawMsg can
	 * cancel that one notification.
	 */
	private Map<String, Integer> notifices = new HashMap<String, Integer>();

	// Logs the "rate" extra of sub-message info broadcasts
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.syim.notify.subMessageinfo")) {
				int rate = intent.getIntExtra("rate", 0);
				Log.e("rate", rate + "");
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		L.i(TAG, "BaseService called onBind()");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		L.i(TAG, "BaseService called onUnbind()");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		L.i(TAG, "BaseService called onRebind()");
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		L.i(TAG, "BaseService called onCreate()");
		super.onCreate();
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mWakeLock = ((PowerManager) getSystemService(Service.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, APP_NAME);
		addNotificationMGR();

	}

	@Override
	public void onDestroy() {
		L.i(TAG, "called onDestroy()");

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.i(TAG, "called onStartCommand()");
		// START_STICKY asks the system to recreate the service after it is killed; on such a
		// restart the intent passed in can be null.
		return START_STICKY;
	}

	/**
	 * notifyClient dereferences both fields set here, so this must run first; onCreate takes care
	 * of that.
	 */
	private void addNotificationMGR() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationIntent = new Intent(this, ClickNotificationReceiver.class);
		mNotificationIntent
				.setAction(ClickNotificationReceiver.ACTION_NEW_MESSAGE);
	}

	protected void notifyClient(String fromJid, String fromUserId,
			ChatProvider.ChatMsg cm, boolean showNotification, IdEntity nowEntity) {
		if (!showNotification) {
			return;
		}
		try {
			// The subquery takes the latest date of each jid_and_port group that has unread rows;
			// the row count of the outer query stands for the number of contacts with unread
			// messages.
			String roster_where = "date in (select max(date) from chats where read = 0 group by jid_and_port having count(*)>0)";
			Cursor cursor = getContentResolver().query(
					ChatProvider.CONTENT_URI, null, roster_where, null,
					"server_name,date DESC");
			int rosterCount = cursor.getCount();
			cursor.close();
			String where = "read = 0";
			// The count(pid) projection returns a single row whose first column is the total
			// number of unread messages.
			Cursor msgcursor = this.getContentResolver().query(
					ChatProvider.CONTENT_URI, new String[] { "count(pid)" },
					where, null, null);
			msgcursor.moveToFirst();
			int msgCount = msgcursor.getInt(0);
			msgcursor.close();
			Notification notification = this.setMsgCountNotification(
					rosterCount, msgCount);
			// A fixed id means each call replaces the same summary notification; a null result,
			// meaning nothing is unread, cancels it.
			mLastNotificationId = 2748;
			if (notification == null) {
				mNotificationManager.cancel(mLastNotificationId);
			} else {
				mNotificationManager.notify(mLastNotificationId,
						notification);
			}
			// Only the summary notification is shown; the per-message one
			// below is reached only if building the summary failed
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The wake lock keeps the CPU awake while the fallback notification is built, vibrated and
		// posted; it is released at the end.
		mWakeLock.acquire();

		setNotification(fromJid, fromUserId, cm.getMessage(), nowEntity);
		setLEDNotification();

		// Reuses the sender's stored id or assigns the next one. For example, with the counter at
		// 2, a new jid is given 3 here and the message itself is posted below under 4.
		int notifyId;
		if (mNotificationId.containsKey(fromJid)) {
			notifyId = mNotificationId.get(fromJid);
		} else {
			mLastNotificationId++;
			notifyId = mLastNotificationId;
			mNotificationId.put(fromJid, notifyId);
		}

		// Vibration is on unless the "vibration_list" preference has been set to false.
		boolean vibraNotify = PreferenceUtils.getPrefBoolean(BaseService.this,
				"vibration_list", true);

		if (vibraNotify) {
			mVibrator.vibrate(400);
		}

		mLastNotificationId++;
		Log.e("infonotifyId", "notifyId:" + notifyId + "");
		// Recording the id under the packet id lets withdrawMsg take back exactly this
		// notification.
		notifices.put(cm.getPacketId(), mLastNotificationId);
		mNotificationManager.notify(mLastNotificationId, mNotification);
		mWakeLock.release();

	}

    @SuppressLint("NewApi")
	private Notification setMsgCountNotification(int roomCount, int msgCount) {
        Notification tempnotifcaition = null;
        if(roomCount != 0 && msgCount !=0){
            String MsgCount = "有 "+roomCount+" 个联系人给你发来 "+msgCount+" 条新消息";
            String tictoc = "新消息提醒";
            PendingIntent contentIntent;
            // Request code 0 with the same intent resolves to the same PendingIntent each time;
            // FLAG_ONE_SHOT lets it be sent only once.
            contentIntent = PendingIntent.getBroadcast(this, 0, mNotificationIntent, PendingIntent.FLAG_ONE_SHOT);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setAutoCancel(true);
            builder.setContentTitle(tictoc);       //设置标题
            builder.setContentText(MsgCount);   //消息内容
            builder.setSmallIcon(R.drawable.sxt); //设置小图标
            builder.setWhen(System.currentTimeMillis());   //发送时间
            builder.setContentIntent(contentIntent); //PendingIntent

            tempnotifcaition = builder.build(); //生成一个Notification

            tempnotifcaition.ledARGB = 0xffff00ff;
            tempnotifcaition.ledOnMS = 300;
            tempnotifcaition.ledOffMS = 1000;
            tempnotifcaition.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        return tempnotifcaition;

    }
	
	
	private void setNotification(String fromJid, String fromUserId,
			String message, IdEntity nowEntity) {
		int mNotificationCounter = 0;

		if (mNotificationCount.containsKey(fromJid)) {
			mNotificationCounter = mNotificationCount.get(fromJid);
		}
		mNotificationCounter++;

		mNotificationCount.put(fromJid, mNotificationCounter);

		String title;

		if (fromUserId != null && fromUserId.length() != 0) {
			title = fromUserId;
		} else {
			title = fromJid;
		}

		// Trims the ticker text. "hi\nthere" cuts at the newline to "hi [...]", and any message
		// longer than 50 characters is cut to its first 50. A short message with no newline, or
		// one that starts with a newline, is used whole.
		int index = message.indexOf('\n');
		int len = (index >= 0) ? index : 0;
		if (len > MAX_TICKER_MSG_LEN || message.length() > MAX_TICKER_MSG_LEN)
			len = MAX_TICKER_MSG_LEN;
		String messageSummary = message;
		if (len > 0)
			messageSummary = message.substring(0, len) + " [...]";
		String ticker = title + ":\n" + messageSummary;
		mNotification = new Notification(R.drawable.abc_textfield_search_selected_holo_dark,ticker, System.currentTimeMillis());

		// The sender jid becomes the intent data, and the display name and current user go in as
		// extras for the receiver.
		Uri userNameUri = Uri.parse(fromJid);
		mNotificationIntent.setData(userNameUri);
		mNotificationIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
				fromUserId);
		if (nowEntity != null) {
			mNotificationIntent.putExtra("now_user", nowEntity);
		}
		mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent;
		contentIntent = PendingIntent.getBroadcast(this, 0,
				mNotificationIntent, PendingIntent.FLAG_ONE_SHOT);
		// The full message goes into the expanded view; only the ticker uses the trimmed text.
		mNotification.setLatestEventInfo(this, title, message, contentIntent);
		// The count badge appears only from a sender's second message on.
		if (mNotificationCounter > 1) {
			mNotification.number = mNotificationCounter;
		}
		// Plain assignment wipes any earlier flags, which is why setLEDNotification must run after
		// this and OR in FLAG_SHOW_LIGHTS.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	private void setLEDNotification() {
		boolean isLEDNotify = PreferenceUtils.getPrefBoolean(BaseService.this,
				"led", true);
		if (isLEDNotify) {
			mNotification.ledARGB = 0xffff00ff;
			mNotification.ledOnMS = 300;
			mNotification.ledOffMS = 1000;
			mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
	}

	/**
	 * After removal, the sender's next message starts counting from 1 again.
	 */
	public void resetNotificationCounter(String userJid) {
		mNotificationCount.remove(userJid);
	}

	/**
	 * An empty jid cancels everything and resets the id counter; a null jid skips that step.
	 * Either way, the jid's own stored notification is then cancelled if one is known.
	 */
	public void clearNotification(String Jid) {
		if (Jid != null && Jid.length() == 0) {
			mNotificationManager.cancelAll();
			mLastNotificationId = 2;
		}
		if (mNotificationId.containsKey(Jid)) {
			int notifyId = mNotificationId.get(Jid);
			mNotificationManager.cancel(notifyId);
		}

	}

	/**
	 * Unknown packet ids are ignored; a known one is cancelled and dropped from the map.
	 */
	public void withdrawMsg(String packageId) {
		if (notifices.containsKey(packageId)) {
			mNotificationManager.cancel(notifices.get(packageId));
			notifices.remove(packageId);
		}
	}

	/**
	 * Clears the per-packet map and the id counter, but leaves the per-sender count and id maps as
	 * they are.
	 */
	public void clearNotificationAlL() {
		mNotificationManager.cancelAll();
		notifices.clear();
		mLastNotificationId = 2;
	}

}
