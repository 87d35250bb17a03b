/*
 * Writes a bitmap as a JPEG at quality 100 to a file of the given name in the app's files
 * directory, replacing any file of that name, and returns its absolute path.
 */
package com.selrelio.fragment;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtil {

	/** 把图片按 JPEG 存进应用私有目录，返回文件路径；失败时返回 null */
	public static String saveFile(Context context, String fileName, Bitmap bitmap) {
		File file = new File(context.getFilesDir(), fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
