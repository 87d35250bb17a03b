/*
 * Holds the current server's address and ports in static fields shared across the app, shows
 * toasts, and reads and writes small files in imoveim/ on external storage.
 * setupServerInfoFromFile updates the static fields and the stored settings together, so both
 * describe the same server afterwards. Every file write goes through one synchronized method, so
 * writes from different threads do not interleave.
 */
package com.selrelio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 当前服务器的全局信息、提示和 SD 卡上的小文件。
 */
public class T {

	/** 当前服务器地址 */
	public static String OPENFIRE_SERVERNAME = "";
	public static String OPENFIRE_SERVERNAME_ID = "";
	/** 当前服务器的 XMPP 端口和网页端口（字符串） */
	public static String SERVER_PORT_5222 = String.valueOf(PreferenceConstants.DEFAULT_PORT_INT);
	public static String SERVER_PORT_9090 = String.valueOf(PreferenceConstants.DEFAULT_WEBPORT_INT);
	/** 主服务器 */
	public static String MAIN_SERVERNAME = "";
	public static int MAIN_SERVERPORT = 0;

	/** readSDFile("")/writeSDFile("", ...) 用的服务器信息文件：server;port;openfireName;webPort;date */
	private static final String SERVER_INFO_FILE = "local.txt";

	public static void showShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/** 应用在 SD 卡上的目录 */
	private static File appDir() {
		return new File(Environment.getExternalStorageDirectory(), "imoveim");
	}

	private static File sdFile(String name) {
		return new File(appDir(), name == null || name.length() == 0 ? SERVER_INFO_FILE : name);
	}

	/**
	 * 读取应用目录下的小文件，name 为空时读服务器信息文件；文件不存在或读不出时返回 null。
	 */
	public static String readSDFile(String name) {
		File file = sdFile(name);
		return file.exists() ? FileUtil.readSDFile(file) : null;
	}

	/** 覆盖写入应用目录下的小文件，name 为空时写服务器信息文件 */
	public static void writeSDFile(String name, String content) {
		writeFile(sdFile(name), content, false);
	}

	/**
	 * Synchronized on the class, so an error-log append and an overwrite from two threads run one
	 * after the other. Parent folders are made first because the app directory may not exist yet.
	 */
	private static synchronized void writeFile(File file, String content, boolean append) {
		try {
			file.getParentFile().mkdirs();
			// With append false the file is truncated, so writeSDFile replaces the whole content;
			// the error log passes true to add a line.
			FileOutputStream out = new FileOutputStream(file, append);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			L.e("T", "write " + file + ": " + e);
		}
	}

	/** 调试跟踪，打开日志时追加到应用目录下的 errorlog.txt */
	public static void writeErrorLog_del(String info) {
		if (!L.isDebug)
			return;
		writeFile(new File(appDir(), "errorlog.txt"), new Date() + " " + info + "\n", true);
	}

	/**
	 * 把给定服务器设为当前服务器：全局变量和设置项 server、account_port、account_web_port；
	 * 给出账号密码时同时写入 account、password。
	 */
	public static void setupServerInfoFromFile(Context context, ContentResolver cr, String server,
			int p5222, int p9090, String user, String password) {
		OPENFIRE_SERVERNAME = server;
		SERVER_PORT_5222 = String.valueOf(p5222);
		SERVER_PORT_9090 = String.valueOf(p9090);
		PreferenceUtils.setPrefString(context, "server", server);
		PreferenceUtils.setPrefInt(context, "account_port", p5222);
		PreferenceUtils.setPrefInt(context, "account_web_port", p9090);
		// A null user or password leaves the stored value untouched, so a caller can switch
		// servers without changing credentials.
		if (user != null)
			PreferenceUtils.setPrefString(context, "account", user);
		if (password != null)
			PreferenceUtils.setPrefString(context, "password", password);
	}

	public static String getVersionName(Context context) {
		try {
			// A missing package gives "", which makes checkUpdate's float parse fail and send
			// 8886.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static final String OFFLINE_FILE = "离线文件:";
	private static final String OFFLINE_NAME = ",文件名称:";
	private static final String OFFLINE_TYPE = ",文件类型:";

	/** 是否离线文件消息："离线文件:<id>,文件名称:<name>,文件类型:<ext>" */
	public static boolean isOfflineFile(String message) {
		// All three markers must be present, but the order of the name and type parts is not
		// checked.
		return message != null && message.startsWith(OFFLINE_FILE) && message.contains(OFFLINE_NAME)
				&& message.contains(OFFLINE_TYPE);
	}

	/** 离线文件消息里的文件类型：图片为 0，其他为 1 */
	public static int isPicOrFile(String message) {
		// Takes everything after the last type marker as the extension. For example,
		// "离线文件:7,文件名称:a.png,文件类型:png" gives the extension png, file type 2 and result 0.
		String ext = message.substring(message.lastIndexOf(OFFLINE_TYPE) + OFFLINE_TYPE.length());
		return L.getFileType("a." + ext) == 2 ? 0 : 1;
	}
}
