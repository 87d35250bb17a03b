package com.example.projectmanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class NetUtil {

	/** dp 转成像素 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** 网络状态：0 无网络，1 WIFI，2 移动网络 */
	public static int getNetworkState(Context context) {
		return com.selrelio.util.NetUtil.getNetworkState(context);
	}

	/**
	 * 选中文件的本地路径：file:// 直接取路径，content:// 查媒体库的 DATA 列；取不到时返回 null。
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst())
					return cursor.getString(0);
			} catch (Exception e) {
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return null;
	}

	/**
	 * 删除目录里的文件；withSubDir 为 true 时连同子目录一起删，目录本身保留。
	 */
	public void delAllFile(String path, boolean withSubDir) {
		File[] files = new File(path).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				if (withSubDir) {
					delAllFile(f.getAbsolutePath(), true);
					f.delete();
				}
			} else {
				f.delete();
			}
		}
	}
}
