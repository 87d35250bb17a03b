package com.galrivex.app.zxing.encoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片。
 */
public class EncodingHandler {

	/**
	 * 把 content 编成 widthPix x heightPix 的二维码，logoBm 不为空时放在中间，存成 PNG 文件 filePath。
	 */
	public static boolean createQRImage(String content, int widthPix, int heightPix, Bitmap logoBm,
			String filePath) {
		try {
			if (content == null || content.length() == 0)
				return false;
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 有 logo 时用最高容错，遮住中间也能识别
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix,
					heightPix, hints);
			int[] pixels = new int[widthPix * heightPix];
			for (int y = 0; y < heightPix; y++) {
				for (int x = 0; x < widthPix; x++) {
					pixels[y * widthPix + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
			if (logoBm != null)
				bitmap = addLogo(bitmap, logoBm);
			FileOutputStream out = new FileOutputStream(filePath);
			boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** logo 缩到二维码宽度的 1/5 放在中间 */
	private static Bitmap addLogo(Bitmap src, Bitmap logo) {
		int w = src.getWidth();
		int h = src.getHeight();
		int logoW = Math.max(logo.getWidth(), 1);
		int logoH = Math.max(logo.getHeight(), 1);
		float scale = w / 5f / logoW;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(src, 0, 0, null);
		canvas.scale(scale, scale, w / 2f, h / 2f);
		canvas.drawBitmap(logo, (w - logoW) / 2f, (h - logoH) / 2f, null);
		return bitmap;
	}

	/** 单个账号的备份二维码：下面写上账号和服务器 */
	public static Bitmap addBackupDescribe(Context context, Bitmap qr, String name, String serverName) {
		return addDescribe(context, qr, new String[] { "帐号：" + name, "服务器：" + serverName });
	}

	/** 批量备份的二维码 */
	public static Bitmap addBackupDescribe(Context context, Bitmap qr) {
		return addDescribe(context, qr, new String[] { "批量备份" });
	}

	private static Bitmap addDescribe(Context context, Bitmap qr, String[] lines) {
		float density = context.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		float lineHeight = paint.getFontSpacing();
		int w = qr.getWidth();
		int h = qr.getHeight() + (int) (lineHeight * (lines.length + 0.5f));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(qr, 0, 0, null);
		float y = qr.getHeight();
		for (String line : lines) {
			y += lineHeight;
			canvas.drawText(line, w / 2f, y, paint);
		}
		return bitmap;
	}
}
