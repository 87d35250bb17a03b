/*
 * Base activity that shows UnlockActivity when the user comes back after being away longer than a
 * stored lock time. The static OUTTIME, shared by every subclass, holds 0 before any check, -1
 * while the app is in use, or the millisecond time the app was left. onStart, onRestart and
 * onResume all call in(), which the verdict flag limits to one check per pause. onStop either
 * posts a 50 ms check that stamps OUTTIME if the app is no longer in the foreground, or, while
 * INVOKING_OTHER_APP is set, registers a receiver that stamps it when the home key closes system
 * dialogs.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.selrelio.util.PreferenceUtils;

import java.util.List;

/**
 * 抽取出锁屏验证操作的Activity，需要锁屏验证的界面，写成继承该Activity即可
 */
public class LockAct extends Activity {
	/**
	 * On a home key press it clears INVOKING_OTHER_APP and stamps OUTTIME, so the next in()
	 * measures away time from that moment.
	 */
	private static class HomeKeyEventReceiver extends BroadcastReceiver {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					INVOKING_OTHER_APP = false;
					OUTTIME = System.currentTimeMillis();
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
				}
			}
		}
	}

	/**
	 * OUTTIME 0 forces a lock at the first qualifying check; -1 suppresses it until the app is
	 * left again.
	 */
	public static long OUTTIME = 0;
	/**
	 * While true, in() skips the check and onStop waits for the home key instead of timing.
	 */
	public static boolean INVOKING_OTHER_APP = false;
	public static boolean LOCKED_OUT=false;
	private boolean mIsActive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String loacl_pwd = PreferenceUtils.getPrefString(this,
				"loacl_pwd", "");
		// An empty stored local password marks the screen active, which turns the lock off.
		mIsActive = TextUtils.isEmpty(loacl_pwd);
	}

	@Override
	protected void onStart() {
		super.onStart();
		in();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		in();
	}

	Handler handler = new Handler();
	/**
	 * Runs 50 ms after onStop; if another screen of this app is foreground by then, OUTTIME
	 * becomes -1 and no lock follows.
	 */
	Runnable StopRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isAppOnForeground(LockAct.this)) {
				OUTTIME = System.currentTimeMillis();
			} else {
				OUTTIME = -1;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		in();
		// Reset after the check so moving between this app's screens never counts as time away.
		OUTTIME = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing verdict lets the next start or resume check again.
		verdict = false;
	}

	private boolean verdict = false;
	private boolean isLocalPwd;

	private void in() {
		// Guards against start and resume both checking in one visit.
		if ((verdict == false) && (!INVOKING_OTHER_APP)) {
			verdict = true;
			isLocalPwd = PreferenceUtils.getPrefBoolean(this,
					"is_local_pwd", false);
			if (isLocalPwd && !mIsActive && OUTTIME != -1) {
				long newtime = System.currentTimeMillis();
				long locktime = PreferenceUtils.getPrefLong(this,
						"lock_time", 0);
				// Example: lock_time 60000 and OUTTIME t, returning at t+90000 gives 90000 >
				// 60000, so it locks; at t+30000 it does not.
				if (OUTTIME == 0 || (newtime - OUTTIME) > locktime) {
					// Cleared before launching so later in() calls do not stack another lock
					// screen until OUTTIME is stamped again.
					OUTTIME = -1;
					showLockAct(this);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (INVOKING_OTHER_APP) {
			if (mHomeKeyEventReceiver == null) {
				mHomeKeyEventReceiver = new HomeKeyEventReceiver();
			}
			registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		} else {
			handler.postDelayed(StopRunnable, 50);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only unregistered if onStop ever created it.
		if (mHomeKeyEventReceiver != null) {
			unregisterReceiver(mHomeKeyEventReceiver);
		}
	}

	private HomeKeyEventReceiver mHomeKeyEventReceiver;

	/**
	 * True only when a running process named after this package has foreground importance; a null
	 * process list counts as background.
	 */
	public static boolean isAppOnForeground(Context context) {
		// Returns a list of application processes that are running on the
		// device
		ActivityManager activityManager = (ActivityManager) context
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		String packageName = context.getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	public static void showLockAct(Context context) {
		Intent i = new Intent(context,UnlockActivity.class);
		// NEW_TASK lets a context that is not an activity start the lock screen.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("type", 3);
		context.startActivity(i);
	}

}
