package com.example.syim;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's microphone, which Robolectric's recorder leaves out: an AMR-NB recording writes
 * its file as a phone does, one 20 ms frame (12.2 kbit/s, silence) for each 20 ms of the
 * device's clock between start and stop.
 */
@Implements(MediaRecorder.class)
public class HostRecorder extends ShadowMediaRecorder {

	private static final int FRAME_MS = 20;
	/** frame header of mode MR122 (frame type 7, quality bit) and its 31 bytes of speech bits */
	private static final byte MR122 = 0x3C;
	/**
	 * One header byte, then 31 bytes of zeros.
	 */
	private static final int MR122_BYTES = 32;

	private long started;

	@Implementation
	protected void start() {
		super.start();
		started = SystemClock.uptimeMillis();
	}

	@Implementation
	protected void stop() {
		super.stop();
		// Other formats, or a recording with no output path, get no file.
		if (getOutputFormat() != MediaRecorder.OutputFormat.AMR_NB || getOutputPath() == null) {
			return;
		}
		// Whole frames only: 1 s of uptime gives 50 frames, so 6 + 50 × 32 = 1606 bytes. Under 20
		// ms leaves just the "#!AMR\n" header.
		long frames = (SystemClock.uptimeMillis() - started) / FRAME_MS;
		try {
			FileOutputStream out = new FileOutputStream(getOutputPath());
			out.write("#!AMR\n".getBytes("US-ASCII"));
			byte[] frame = new byte[MR122_BYTES];
			frame[0] = MR122;
			for (long i = 0; i < frames; i++) {
				out.write(frame);
			}
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
