/*
 * Base activity that applies the app lock. On start, restart and resume, in() checks whether a
 * local password exists and the lock is enabled. It shows LockAct when the app has been in the
 * background longer than the "lock_time" preference. onStop posts a 50 ms check that records
 * LockAct.OUTTIME as the time the app left the foreground, or -1 if it is still in front. The
 * class also relays resume and pause to the static BackPressHandler listeners.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selrelio.util.PreferenceUtils;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    /**
     * Set on the first check and reset in onPause, so the lock check runs at most once between
     * pauses. The lock check is also skipped entirely while LockAct.INVOKING_OTHER_APP is set.
     */
    private boolean verdict;
    private void in() {
        if (verdict || LockAct.INVOKING_OTHER_APP) {
            return;
        }
        verdict = true;
        // 本地密码：loacl_pwd
        // 用于开启/禁用应用锁：is_local_pwd
        String pwd = PreferenceUtils.getPrefString(this, "loacl_pwd", "");
        // mIsActive is true when no local password is stored; in that case the lock never shows.
        mIsActive = TextUtils.isEmpty(pwd);
        isLocalPwd = PreferenceUtils.getPrefBoolean(this, "is_local_pwd", false);
        // OUTTIME -1 means no background time is pending. 0 always locks; otherwise the elapsed
        // time is compared with lock_time. Example: OUTTIME 1000, now 61000 and lock_time 30000
        // give 60000 > 30000, so LockAct shows. OUTTIME is reset to -1 first so later checks do
        // not open it again.
        if (isLocalPwd && !mIsActive && LockAct.OUTTIME != -1) {
            long millis = System.currentTimeMillis();
            long locktime = PreferenceUtils.getPrefLong(this, "lock_time", 0L);
            if (LockAct.OUTTIME == 0 || millis - LockAct.OUTTIME > locktime) {
                LockAct.OUTTIME = -1;
                LockAct.showLockAct(this);
            }
        }
    }

    private boolean mIsActive = true;
    Handler handler = new Handler();
    Runnable StopRunnable = new Runnable() {
        @Override
        public void run() {
            if (!LockAct.isAppOnForeground(BaseActivity.this)) {
                // 应用切换到后台，全局变量非-1
                LockAct.OUTTIME = System.currentTimeMillis();
            } else {
                // 前台
                LockAct.OUTTIME = -1;
            }
        }
    };
    private boolean isLocalPwd;

    @Override
    protected void onStop() {
        super.onStop();
        if (!LockAct.INVOKING_OTHER_APP) {
            // The 50 ms delay gives the next screen time to come up before the foreground check
            // runs.
            handler.postDelayed(StopRunnable, 50);
        }

    }

    /**
     * Static, so the listeners are shared by every activity built on this class.
     */
    public static ArrayList<BackPressHandler> mListeners = new ArrayList<BackPressHandler>();

    @Override
    protected void onResume() {
        super.onResume();
        if (mListeners.size() > 0) {// 通知接口完成加载
            for (BackPressHandler handler : mListeners) {
                handler.activityOnResume();
            }
        }
        in();
        // Reset after in(), so the check above still sees the background time recorded in onStop.
        LockAct.OUTTIME = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        verdict = false;
        if (mListeners.size() > 0) {
            for (BackPressHandler handler : mListeners) {
                handler.activityOnPause();
            }
        }
    }

    public interface BackPressHandler {
        void activityOnResume();

        void activityOnPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
