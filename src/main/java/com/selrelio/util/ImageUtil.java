/*
 * Helpers for images on external storage. Face pictures are looked up under imoveim/face/ by file
 * name, bitmaps are saved as JPEG into any folder, and the media scanner is told about new files
 * so that galleries show them. The class also converts between Bitmap and Drawable.
 */
package com.selrelio.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 头像文件（imoveim/face/）和图片保存。
 */
public class ImageUtil {

	public static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/imoveim/";

	public static Drawable bitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(null, bitmap);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Returns the drawable's own bitmap, not a copy, so changing it changes the drawable too.
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size, such as colors, report -1; clamping to 1 keeps
		// createBitmap from throwing on a zero or negative size.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** 账号在某端口服务器上的头像：face/<jid>@<port>.jpg，没有时返回 null */
	public static Drawable getHeadByNamePort(String jid, int port) {
		return getFaceDrawable(jid + "@" + port + ".jpg");
	}

	/** 用户头像：face/<name>.jpg，没有时返回 null */
	public static Drawable getUserImageDrawable(String name) {
		return getFaceDrawable(name + ".jpg");
	}

	private static Drawable getFaceDrawable(String fileName) {
		File file = new File(ALBUM_PATH + "face/", fileName);
		// A missing face file gives a plain null before any decoding is tried.
		if (!file.exists())
			return null;
		return Drawable.createFromPath(file.getAbsolutePath());
	}

	/** 保存到相册的文件名：0 二维码图片，1 拍照 */
	public static String getImageName(int kind) {
		String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Any kind other than 0 gives the camera form IMG_yyyyMMdd_HHmmss.jpg, in the device's
		// time zone.
		return kind == 0 ? "QRCODE_" + date + ".png" : "IMG_" + date + ".jpg";
	}

	/** 按 JPEG 保存图片，返回文件路径；失败时返回 null */
	public static String saveImage(Bitmap bitmap, String dir, String fileName, int quality) {
		File folder = new File(dir);
		// The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
		// throws and the method returns null.
		folder.mkdirs();
		File file = new File(folder, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			L.e("ImageUtil", "saveImage " + file + ": " + e);
			return null;
		}
	}

	/** 通知媒体库扫描新文件，相册里就能看到 */
	public static void sendScannerFileBroadcast(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}
}
