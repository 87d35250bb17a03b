package com.galrivex.app.jpush.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selrelio.util.L;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

/**
 * 极光推送的封装：初始化、开启推送、设置别名（服务器按别名推送）。
 */
public class JpushUtil {

	private static final String TAG = "JpushUtil";
	/** 设置别名超时，60 秒后重试 */
	private static final int ERROR_TIMEOUT = 6002;

	/** 点击推送通知时打开的界面 */
	private static Class<?> def_showpage;

	public static void init(Context context) {
		JPushInterface.init(context);
	}

	public static void resumePush(Context context) {
		JPushInterface.resumePush(context);
	}

	/** 默认通知样式：状态栏只保留最新的一条推送通知 */
	public static void registDefaultNotificationStyle(Context context) {
		JPushInterface.setLatestNotificationNumber(context, 1);
	}

	public static String getRegistrationID(Context context) {
		return JPushInterface.getRegistrationID(context);
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		JPushInterface.setAliasAndTags(context, alias, null, callback);
	}

	/** 设置别名的结果写入日志，超时则 60 秒后重设 */
	public static TagAliasCallback getTagAliasCallback(final Context context) {
		return new TagAliasCallback() {
			@Override
			public void gotResult(int code, final String alias, Set<String> tags) {
				if (code == 0) {
					L.i(TAG, "set alias success: " + alias);
				} else if (code == ERROR_TIMEOUT) {
					L.i(TAG, "set alias timeout, try again after 60s: " + alias);
					final TagAliasCallback callback = this;
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							setAlias(context, alias, callback);
						}
					}, 60 * 1000);
				} else {
					L.e(TAG, "set alias failed, errorCode = " + code);
				}
			}
		};
	}

	public static void setDef_showpage(Class<?> showpage) {
		def_showpage = showpage;
	}
}
