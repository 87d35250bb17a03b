/*
 * Reports connectivity from the active network and opens the system wireless settings screen.
 */
package com.selrelio.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetUtil {

	private static final int NETWORN_NONE = 0;
	private static final int NETWORN_WIFI = 1;
	private static final int NETWORN_MOBILE = 2;

	/** 网络状态：0 无网络，1 WIFI，2 移动网络 */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, no active network, or a network that is not yet connected all
		// count as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NETWORN_NONE;
		// Every connected type other than WIFI, Ethernet included, is reported as mobile (2).
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORN_WIFI : NETWORN_MOBILE;
	}

	public static boolean isNetworkAvailable(Context context) {
		return getNetworkState(context) != NETWORN_NONE;
	}

	/** 打开系统的网络设置 */
	public static void setNetworkMethod(Context context) {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// Needed when the context is not an Activity; starting an activity from such a context
		// without this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
