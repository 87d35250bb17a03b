/*
 * Runs a watchdog service that keeps another service alive. onCreate splits a semicolon-separated
 * string from T.readSDFile and passes its fields to T.setupServerInfoFromFile. It then starts a
 * thread on this Runnable. Once a minute that loop checks, through the ActivityManager
 * running-service list, whether a service with class name SERVICE_NAME is running. If it is not,
 * the loop repeats the same parse and setup and calls startService with an Intent carrying
 * ACTION_NAME. The manager field is shared by the lifecycle callbacks and the thread: onDestroy
 * sets it to null, and the loop then returns on its next pass.
 */
package com.selrelio.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.selrelio.util.L;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.T;

import java.util.Date;
import java.util.List;

public class NotificationService extends Service implements Runnable {
    private final static String ACTION_NAME = "android.intent.action.syim.CoreService";
    private final static String SERVICE_NAME = "com.selrelio.service.XXService";
    private final static String LOCKSERVICE_NAME = "com.selrelio.service.LockService";
    private final static String MONITOR_SERVICE_NAME = "com.example.test3.NotificationService";
    private final static String MONITOR_ACTION_NAME = "android.intent.action.test3.NotificationService";
    /**
     * Assigned in onCreate and set to null in onDestroy; the worker thread reads it on every pass
     * and stops once it is null.
     */
    ActivityManager manager = null;
    private String tag = "XXService";


    @Override
    public void onCreate() {
        String server_info = T.readSDFile("");
        if (server_info != null) {
            // Field 0 is the server id and field 1 the port, so the string needs at least two
            // fields or this indexing throws; e.g. "a;5222;x;9090" gives id "a", port 5222 and web
            // port 9090.
            String mServerId = server_info.split(";")[0];
            int port = new Integer(server_info.split(";")[1].toString());
            int webPort = PreferenceConstants.DEFAULT_WEBPORT_INT;
            // Field 3 is optional: if it is missing, non-numeric, zero or negative, the exception
            // is swallowed or the check fails, and the default web port stays.
            try {
                int webPortTemp = new Integer(server_info.split(";")[3].toString());
                if (webPortTemp > 0) {
                    webPort = webPortTemp;
                }
            } catch (Exception e) {

            }
            Log.v("NotificationService", "into run(onCreate)........................." + mServerId);
            T.setupServerInfoFromFile(this, this.getContentResolver(),
                    mServerId, port, webPort, null, null);

        }

        // "activity" is the value of Context.ACTIVITY_SERVICE; this must be assigned before the
        // thread starts, or the first pass sees null and ends the loop.
        manager = (ActivityManager) this.getApplication().getSystemService("activity");

        Log.e(tag, "NotificationService onCreate........................." + T.OPENFIRE_SERVERNAME);
        new Thread(this).start();
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = new Notification();
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        n.flags |= Notification.FLAG_NO_CLEAR;
        n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        Process.setThreadPriority(Process.myTid(),Process.THREAD_PRIORITY_DEFAULT);
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        manager = null;
        super.onDestroy();

    }

    @Override
    public void run() {
        // Runs until manager becomes null; an interrupted sleep is only printed, and the loop
        // carries on.
        while (true) {
            int netStatus = NetUtil.getNetworkState(this);
            // A zero network state is only logged; the service check and restart below still run.
            if (netStatus == 0) {
                L.i(tag, "no network !!!");
            }

            T.writeErrorLog_del("Notification run  " + manager + " netStatus" + netStatus);
            if (manager == null) {
                Log.v("NotificationService", "manager is null .........................");
                return;
            }
            // Matches the exact fully qualified class name against each running service.
            boolean runF = hasServiceRunning(SERVICE_NAME);
            if (!runF) {
                // Re-reads and re-applies the server settings before each restart, with the same
                // parsing rules as onCreate.
                String server_info = T.readSDFile("");
                if (server_info != null) {
                    String mServerId = server_info.split(";")[0];
                    int port = new Integer(server_info.split(";")[1].toString());
                    int webPort = PreferenceConstants.DEFAULT_WEBPORT_INT;
                    try {
                        int webPortTemp = new Integer(server_info.split(";")[3].toString());
                        if (webPortTemp > 0) {
                            webPort = webPortTemp;
                        }
                    } catch (Exception e) {

                    }
                    Log.e(tag, "into run(run 1)........................." + mServerId + " p5222:" + port + " p9090:" + webPort);
                    T.setupServerInfoFromFile(this, this.getContentResolver(),
                            mServerId, port, webPort, null, null);

                }
                T.writeErrorLog_del("NotificationService syim restart server" + new Date().toGMTString() + " s:" + T.OPENFIRE_SERVERNAME + "\n");
                Intent i = new Intent();
                i.setAction(ACTION_NAME);
                // The Intent names only an action, with no component set.
                startService(i);
                Log.e(tag, "into run(run 2)........................." + T.OPENFIRE_SERVERNAME);
            }

            try {
                // 60000 ms, one minute between checks.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 监测服务是否已经启动
     *
     * @param servicename 服务的类名
     * @return true：服务已启动 false：服务未启动
     */
    private boolean hasServiceRunning(String servicename) {
        // Passing Integer.MAX_VALUE asks for every running service; the scan stops at the first
        // match and returns false for an empty list.
        boolean isRunning = false;
        // 检验服务是否已启动
        List<ActivityManager.RunningServiceInfo> serviceList = manager
                .getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < serviceList.size(); i++) {
            if (servicename.equals(serviceList.get(i).service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

}
