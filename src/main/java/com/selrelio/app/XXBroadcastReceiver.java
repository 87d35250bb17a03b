/*
 * Passes connectivity broadcasts on to the registered handlers. On boot, it starts XXService with
 * an action that marks the start as coming from boot.
 */
package com.selrelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.selrelio.service.XXService;
import com.selrelio.util.L;

import java.util.ArrayList;

/**
 * 网络变化时通知 mListeners（XXService、MainActivity）；开机后启动 XXService 登录。
 */
public class XXBroadcastReceiver extends BroadcastReceiver {

	public static final String BOOT_COMPLETED_ACTION = "com.selrelio.action.BOOT_COMPLETED";

	/**
	 * The list is static, so a registered handler stays here across receiver instances until it is
	 * removed.
	 */
	public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		L.i("XXBroadcastReceiver", "action = " + action);
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// Iterating over a copy lets a handler register or unregister during onNetChange
			// without breaking the loop.
			for (EventHandler handler : new ArrayList<EventHandler>(mListeners)) {
				handler.onNetChange();
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Intent xxServiceIntent = new Intent(context, XXService.class);
			// The custom action lets the started service see that this start came from boot.
			xxServiceIntent.setAction(BOOT_COMPLETED_ACTION);
			context.startService(xxServiceIntent);
		}
	}

	public static abstract interface EventHandler {

		public abstract void onNetChange();
	}
}
