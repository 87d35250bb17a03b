package com.example.projectmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 轮询闹钟启动的服务：每次启动记一次轮询后结束。
 */
public class PollingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("PollingService", "polling " + System.currentTimeMillis());
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
