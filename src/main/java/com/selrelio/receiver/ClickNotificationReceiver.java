/*
 * Handles a tap on a message notification. For the new-message action it cancels every
 * notification the app has posted, finishes the chat screen if a static reference to one is held,
 * and opens the main screen.
 */
package com.selrelio.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.MainActivity;

public class ClickNotificationReceiver extends BroadcastReceiver {

	/**
	 * BaseService sets this same action on the intent behind its notifications, so taps on those
	 * notifications arrive here.
	 */
	public static final String ACTION_NEW_MESSAGE = "com.shsy.start.ChatActivity";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_NEW_MESSAGE.equals(action)) {
			NotificationManager mNotificationManager = (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);  
			mNotificationManager.cancelAll();
			if(ChatActivity.CHAT_ACTIVITY != null){
				ChatActivity.CHAT_ACTIVITY.finish();
			}
			Intent toMainActIntent = new Intent(context,MainActivity.class);
			// Starting an activity from a receiver's context requires the new-task flag; without
			// it the start call throws.
			toMainActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(toMainActIntent);
			
		}

	}

}
