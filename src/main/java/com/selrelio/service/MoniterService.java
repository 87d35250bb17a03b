/*
 * Watchdog service. onCreate starts a background thread running run(), which once a minute asks
 * ActivityManager whether each of two services appears among the running ones by class name; if
 * one does not, it starts that service through an implicit intent carrying its action. Before
 * restarting the chat service, the thread reads server settings from a stored file through T and
 * applies them. The loop stops only when it finds manager null, which onDestroy sets, so it can
 * keep running for up to a minute after the service is destroyed.
 */
package com.selrelio.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.T;

import java.util.List;

public class MoniterService extends Service implements Runnable {

	private static final String ACTION_NAME = "android.intent.action.syim.CoreService";
	private static final String MONITOR_ACTION_NAME = "android.intent.action.test3.NotificationService";
	private static final String SERVICE_NAME = "com.selrelio.service.XXService";
	private static final String MONITOR_SERVICE_NAME = "com.example.test3.NotificationService";

	private XXService mXxService;

	/**
	 * Besides serving the running-service queries, this field doubles as the stop signal for the
	 * background loop.
	 */
	ActivityManager manager = null;

	public void onCreate() {

		manager = (ActivityManager) getApplication().getSystemService(
				Context.ACTIVITY_SERVICE);
		Log.v("NotificationService", "onCreate........................."
				+ T.OPENFIRE_SERVERNAME);
		new Thread(this).start();

		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = new Notification();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		Process.setThreadPriority(Process.myTid(),
				Process.THREAD_PRIORITY_DEFAULT);

		Log.v("NotificationService", "onStartCommand........................."
				+ Process.myTid());

		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	public void onDestroy() {
		// The background thread notices this on its next pass, at most one sleep later, and leaves
		// its loop.
		manager = null;
		super.onDestroy();
	}

	@Override
	public void run() {
		while (true) {
			Log.v("NotificationService", "...");
			T.writeErrorLog_del("NotificationService run  manager:" + manager);
			if (manager == null) {
				Log.v("NotificationService",
						"manager is null .........................");
				break;
			}

			if (!hasServiceRunning(SERVICE_NAME)) {
				// The file content is split on ';': field 0 is the server id, field 1 the port,
				// and field 3 an optional web port. For example, "a;5222;b;8080" gives port 5222
				// and web port 8080.
				String server_info = T.readSDFile("");
				if (server_info != null) {
					String mServerId = server_info.split(";")[0];
					int port = new Integer(server_info.split(";")[1].toString());
					int webPort = PreferenceConstants.DEFAULT_WEBPORT_INT;
					try {
						int webPortTemp = new Integer(server_info.split(";")[3]
								.toString());
						// A missing, non-numeric or non-positive field 3 leaves the default web
						// port in place.
						if (webPortTemp > 0)
							webPort = webPortTemp;
					} catch (Exception e) {
						// missing or invalid web port: keep the default
					}
					Log.v("NotificationService",
							"into run(run 1)........................."
									+ mServerId);
					T.setupServerInfoFromFile(this, getContentResolver(),
							mServerId, port, webPort, null, null);
				}

				// The intent names only an action, so whichever service is registered for that
				// action is started.
				Intent i = new Intent();
				i.setAction(ACTION_NAME);
				startService(i);
				Log.v("NotificationService",
						"into run(run 2)........................."
								+ T.OPENFIRE_SERVERNAME);
			}

			if (!hasServiceRunning(MONITOR_SERVICE_NAME)) {
				Intent i = new Intent();
				i.setAction(MONITOR_ACTION_NAME);
				startService(i);
				Log.v("NotificationService",
						"TEST3 into run.........................");
			}

			try {
				// Sleeps one minute between checks; an interrupt is only logged, and the loop
				// carries on.
				Thread.sleep(1000 * 60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for every running service (the limit is Integer.MAX_VALUE) and scans them for an exact
	 * match on the class name.
	 */
	private boolean hasServiceRunning(String SERVICE) {
		boolean isRunning = false;

		ActivityManager activityManager = manager;

		List<RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		for (int i = 0; i < serviceList.size(); i++) {
			if (SERVICE.equals(serviceList.get(i).service.getClassName())) {
				isRunning = true;
				break;
			}
		}

		return isRunning;

	}

}
