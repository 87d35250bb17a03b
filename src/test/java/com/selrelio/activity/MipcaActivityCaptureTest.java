package com.selrelio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.example.syim.HostContext;
import com.example.syim.Screens;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * The QR scanner: preview frames from the camera (the host's stand-in) are decoded and the text
 * goes back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MipcaActivityCaptureTest {

	/** An NV21 preview frame of the camera's preview size showing the text as a QR code. */
	static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 is a full-size Y plane followed by interleaved VU samples at a quarter of that
		// size: width*height*3/2 bytes, e.g. 640x480 gives 460800.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the frame is grey; only the Y plane is drawn below.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Luma 16 is black and 235 white, the limits of video range.
				nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 16 : 235);
			}
		}
		return nv21;
	}

	/** An NV21 preview frame of the camera pointed at the image (a screen's QR code), fitted in at the zoom (1 fills the frame). */
	static byte[] frame(Camera camera, BufferedImage image, double zoom) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The larger ratio makes the whole image fit; a zoom above 1 lowers the scale and enlarges
		// it. A 480x480 image in a 640x480 frame gives max(0.75, 1) = 1; at zoom 2 it is 0.5, so
		// the frame shows the top-left 320x240 of the image doubled.
		double scale = Math.max((double) image.getWidth() / size.width, (double) image.getHeight() / size.height) / zoom;
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int ix = (int) (x * scale), iy = (int) (y * scale);
				// A pixel counts as dark when its low (blue) byte is under 128; frame pixels
				// beyond the image stay white.
				boolean dark = ix < image.getWidth() && iy < image.getHeight() && (image.getRGB(ix, iy) & 0xff) < 128;
				nv21[y * size.width + x] = (byte) (dark ? 16 : 235);
			}
		}
		return nv21;
	}

	@Test
	public void decodedFrameIsReturned() throws Exception {
		Activity capture = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class));
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		// a frame with nothing readable is skipped, the next one is read
		byte[] blank = new byte[frame(camera, "x").length];
		shadowOf(camera).invokePreviewCallback(blank);
		Screens.run(300);
		assertTrue(!capture.isFinishing());
		String code = "SXT/001/4/chat.example@5222@7777@9090/key/ABCDEFGH";
		shadowOf(camera).invokePreviewCallback(frame(camera, code));
		long end = System.currentTimeMillis() + 5000;
		// The activity finishes after decoding, which runs asynchronously, so this polls up to 5
		// s.
		while (!capture.isFinishing() && System.currentTimeMillis() < end) {
			Screens.run(50);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals(code, shadowOf(capture).getResultIntent().getStringExtra("result"));
	}
}
