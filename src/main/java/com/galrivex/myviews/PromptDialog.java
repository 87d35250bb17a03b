package com.galrivex.myviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * 提示框。按确定回调 type 1，按取消或返回键回调 type 0。
 * 可在任意线程调用，总在主线程显示。
 */
public class PromptDialog {

	public interface OnDialogCallBack {
		void onCallBack(int requestCode, int type);
	}

	/** 只有一个确定按钮的提示 */
	public static void prompt(Context context, String msg) {
		show(context, "确定", null, msg, 0, null, false);
	}

	public static void prompt(Context context, String ok, String cancel,
			String msg, int requestCode, OnDialogCallBack callBack) {
		show(context, ok, cancel, msg, requestCode, callBack, false);
	}

	/**
	 * systemAlert 为 true 时以系统提示窗显示，用于没有界面的 Application / Service 上下文
	 */
	public static void prompt(Context context, String msg, int requestCode,
			OnDialogCallBack callBack, boolean systemAlert) {
		show(context, "确定", null, msg, requestCode, callBack, systemAlert);
	}

	private static void show(final Context context, final String ok,
			final String cancel, final String msg, final int requestCode,
			final OnDialogCallBack callBack, final boolean systemAlert) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					show(context, ok, cancel, msg, requestCode, callBack, systemAlert);
				}
			});
			return;
		}
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callBack != null) {
					callBack.onCallBack(requestCode,
							which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("提示").setMessage(msg)
				.setPositiveButton(ok, onClick)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (callBack != null) {
							callBack.onCallBack(requestCode, 0);
						}
					}
				});
		if (cancel != null) {
			builder.setNegativeButton(cancel, onClick);
		}
		AlertDialog dialog = builder.create();
		if (systemAlert) {
			dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.show();
	}
}
