/*
 * Acts as a launcher that opens FlingTest as soon as it is created and stays in the background
 * instead of finishing on back. When destroyed, it asks PollingUtils to stop PollingService. An
 * inner broadcast receiver measures the time between ping broadcasts through the shared starttime
 * field. Once more than three minutes have passed, it schedules a repeating wake-up alarm that
 * sends the same ping action.
 */
package com.example.projectmanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.example.syim.R;

import java.util.Date;

public class MainActivity extends Activity {
	/**
	 * Broadcast action sent by the repeating alarm; it equals PING_ALARM, the action the receiver
	 * registers its filter for.
	 */
	private Intent mPingAlarmIntent = new Intent("com.example.projectmanager.PING_ALARM");
	private PendingIntent mPingAlarmPendIntent;
	private BroadcastReceiver mPingAlarmReceiver = new PingAlarmReceiver();
	private static final String PING_ALARM = "com.example.projectmanager.PING_ALARM";
	private AlarmManager alarmManager;
	/**
	 * Millisecond timestamp of the first ping in the current timing window; zero or less means no
	 * window is open.
	 */
	private long starttime = 0;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("Stop polling service...");
		PollingUtils.stopPollingService(this, PollingService.class,
				"com.ryantang.service.PollingService");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    Intent intent =new Intent(this,FlingTest.class);

	    startActivity(intent);

	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	 /**
	  * Moving the task to the back leaves this activity and its state in place, so a back press
	  * alone does not reach onDestroy or stop the polling service.
	  */
	 @Override
	  public void onBackPressed() {
			        this.moveTaskToBack(true);
	 }
	 @Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
	        if (keyCode == KeyEvent.KEYCODE_BACK) {  
	        	 this.moveTaskToBack(true);
	        	 Log.e("ping", "moveTaskToBack" + new Date());
	        }  
	        // Every key code is reported as handled, so no key press falls through to the default
	        // Activity handling.
	        return true;  
	    } 

	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}

	private class PingAlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The first broadcast opens the window and later ones log the elapsed time. For
			// example, a broadcast 200000 ms after the first exceeds 180000 and reschedules the
			// alarm, while one at 90000 ms only logs.
			if (starttime <= 0) {
				starttime = System.currentTimeMillis();
			} else {
				Log.e("ping",
						(System.currentTimeMillis() - starttime) + "");
				if (System.currentTimeMillis() - starttime > 180000) {
					mPingAlarmPendIntent = PendingIntent.getBroadcast(
							MainActivity.this, 0, mPingAlarmIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					registerReceiver(mPingAlarmReceiver, new IntentFilter(
							PING_ALARM));
					alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// The first alarm fires about 30 s from now and then roughly every 10 s.
					// RTC_WAKEUP wakes the device, and being inexact, the system may shift the
					// times to batch alarms.
					alarmManager.setInexactRepeating(
							AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis()
									+ 30 * 1000, 10 * 1000,
							mPingAlarmPendIntent);

					// Resetting to zero makes the next broadcast start a fresh three-minute
					// window.
					starttime = 0;
					Log.e("ping", "ping restart . " + new Date());

				}
			}
		}
	}

}
