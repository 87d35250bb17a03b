package com.selrelio.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 应用在 SD 卡上的目录：imoveim/ 下的语音、二维码、备份。
 */
public class FileUtil {

	private static final String ROOT = Environment.getExternalStorageDirectory() + "/imoveim/";

	/** 语音文件目录 */
	public static String AMR_PATH = ROOT + "voice/";

	/** 备份目录：qr/ 下是备份二维码图片，text/ 下是文字备份码 */
	public static String BACKUP_ROOT = ROOT + "backup/";

	/** SD 卡根目录，没有 SD 卡时返回 null */
	public static String getExternalStoragePath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** 临时二维码图片的目录 */
	public static String getQRCodeSavePath() {
		File dir = new File(ROOT + "qrcode/");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** 读出整个文本文件，读不出时返回 null */
	public static String readSDFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			L.e("FileUtil", "readSDFile " + file + ": " + e);
			return null;
		}
	}

	/** 保存文字备份码：BACKUP_ROOT/text/<name>.txt */
	public static void saveTextCode(String name, String content) {
		File dir = new File(BACKUP_ROOT + "text/");
		dir.mkdirs();
		File file = new File(dir, name + ".txt");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
			out.close();
			out = null;
		} catch (IOException e) {
			L.e("FileUtil", "saveTextCode " + name + ": " + e);
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			// 不留下不完整的备份码文件
			file.delete();
		}
	}

	/** 重置时删除应用目录下的文件，备份保留（重置后还要用它登录） */
	public static void deleteAll() {
		File[] files = new File(ROOT).listFiles();
		if (files == null)
			return;
		File backup = new File(BACKUP_ROOT);
		for (File f : files) {
			if (!f.equals(backup))
				delete(f);
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				delete(f);
		}
		file.delete();
	}
}
