/*
 * Vibration feedback for new messages.
 */
package com.selrelio.util;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {

	/** 新消息振动：短振两下 */
	public static void msgVibrator(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(new long[] { 0, 200, 100, 200 }, -1);
	}
}
