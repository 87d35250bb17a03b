/*
 * Opens the camera on every resume and releases it on pause, and starts the preview once both the
 * camera and the surface exist, in whichever order they arrive. Preview frames reach
 * onPreviewFrame, which gives at most one at a time to a background thread. decode runs the zxing
 * QR reader on the frame's luminance, and the result is posted back to the main thread, where the
 * first text found is returned and the screen closes.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.example.syim.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫描二维码：相机的预览帧交给 zxing 解码，识别出的文字以 "result" 返回（RESULT_OK）。
 * 打不开相机（没有权限或没有相机）时返回 -2，"result" 为 "no_camera_permission"。
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set by the surface callbacks; onResume and surfaceCreated each start the preview when the
	 * other part is already present.
	 */
	private boolean hasSurface;
	// One frame is decoded at a time; frames arriving meanwhile are skipped.
	private boolean decoding;
	/**
	 * One reader is shared by all decodes and reset after each one.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	/**
	 * Created on the main thread, so its posts run there.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			// Result code -2 tells the caller that no camera could be opened.
			setResult(-2, new Intent().putExtra("result", "no_camera_permission"));
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Clearing the callback before release stops frames from reaching this activity after
			// the pause.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (decoding || data == null) {
			return;
		}
		decoding = true;
		// The size is read on the callback thread before the worker starts, so it goes with this
		// frame's data.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread() {
			@Override
			public void run() {
				final String text = decode(data, size.width, size.height);
				handler.post(new Runnable() {
					public void run() {
						// decoding is reset on the main thread, so the next frame is accepted only
						// after this result is handled.
						decoding = false;
						// The isFinishing check keeps a later result from being set once the
						// screen is already closing.
						if (text != null && !isFinishing()) {
							setResult(RESULT_OK, new Intent().putExtra("result", text));
							finish();
						}
					}
				});
			}
		}.start();
	}

	/** 预览帧是 NV21，前 width*height 个字节是亮度 */
	private String decode(byte[] data, int width, int height) {
		// The crop is the whole frame without mirroring; only the first width*height bytes are
		// read, for example 307200 for 640x480.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Resetting in finally keeps a failed decode's state out of the next frame.
			reader.reset();
		}
	}
}
