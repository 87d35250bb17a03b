/*
 * Short toasts, with a variant shown only while L.isDebug is true.
 */
package com.selrelio.util;

import android.content.Context;
import android.widget.Toast;

public class ToastSimpleUtil {

	public static void showShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** 只在打开日志（调试）时提示 */
	public static void showShortDeBug(Context context, String message) {
		if (L.isDebug)
			showShort(context, message);
	}
}
