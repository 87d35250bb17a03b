/*
 * Logging wrapper around android.util.Log that drops every message while isDebug is false, plus a
 * map from file extension to the chat file_type code. A tag may be passed as a string, a class or
 * any object, and tag() turns it into a log tag.
 */
package com.selrelio.util;

import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * 日志工具：isDebug 为 false 时不输出（XXApp 按设置项 isneedlog 打开或关闭）。
 * 标签可以是字符串、类或对象本身。
 */
public class L {

	/**
	 * Public and mutable: setting it switches logging, debug toasts and the error log file on or
	 * off together.
	 */
	public static boolean isDebug = true;

	private static final String TAG = "syim";

	private static String tag(Object o) {
		if (o == null)
			return TAG;
		if (o instanceof String)
			return (String) o;
		if (o instanceof Class)
			return ((Class<?>) o).getSimpleName();
		String name = o.getClass().getSimpleName();
		// 匿名类没有简单名
		return name.length() > 0 ? name : o.getClass().getName();
	}

	public static void i(String msg) {
		if (isDebug)
			Log.i(TAG, msg);
	}

	public static void i(Object tag, String msg) {
		if (isDebug)
			Log.i(tag(tag), msg);
	}

	public static void d(String msg) {
		if (isDebug)
			Log.d(TAG, msg);
	}

	public static void d(Object tag, String msg) {
		if (isDebug)
			Log.d(tag(tag), msg);
	}

	public static void e(String msg) {
		if (isDebug)
			Log.e(TAG, msg);
	}

	public static void e(Object tag, String msg) {
		if (isDebug)
			Log.e(tag(tag), msg);
	}

	/**
	 * 按扩展名给出聊天记录的 file_type：1 语音(amr)，2 图片，3 音频，4 视频，5 其他，
	 * 6 表格，7 文档，8 pdf，9 压缩包，10 文本，11 安装包（与 ChatAdapter 的图标对应）。
	 */
	public static int getFileType(String fileName) {
		if (fileName == null)
			return 5;
		// Only the last path segment is used, so a dot in a folder name is not taken for the
		// extension. For example, "a.b/readme" has no extension and gives 5, while "Photo.JPG"
		// gives 2 because the extension is lowercased.
		String ext = new File(fileName).getName();
		int dot = ext.lastIndexOf(".");
		ext = dot >= 0 ? ext.substring(dot + 1).toLowerCase(Locale.US) : "";
		if (ext.equals("amr"))
			return 1;
		if (ext.matches("jpg|jpeg|png|gif|bmp"))
			return 2;
		if (ext.matches("mp3|wav|wma|aac|ogg|m4a|mid"))
			return 3;
		if (ext.matches("mp4|3gp|avi|rmvb|rm|wmv|mkv|mov|flv"))
			return 4;
		if (ext.matches("xls|xlsx"))
			return 6;
		if (ext.matches("doc|docx"))
			return 7;
		if (ext.equals("pdf"))
			return 8;
		if (ext.matches("zip|rar|7z"))
			return 9;
		if (ext.equals("txt"))
			return 10;
		if (ext.equals("apk"))
			return 11;
		return 5;
	}
}
