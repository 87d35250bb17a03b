/*
 * Records the microphone to an AMR-NB file and exposes the recorder's peak amplitude while it
 * runs. mRecorder is non-null exactly while recording, so a repeated start or stop is ignored.
 */
package com.selrelio.util;

import android.media.MediaRecorder;

import java.io.File;

/**
 * 语音录音的音量计：把麦克风录成 AMR 文件，录音时可读当前音量。
 */
public class SoundMeter {

	private MediaRecorder mRecorder;

	/**
	 * 开始录音，文件为 FileUtil.AMR_PATH 下的 name
	 */
	public void start(String name) {
		// A second start while recording keeps the first file.
		if (mRecorder != null) {
			return;
		}
		new File(FileUtil.AMR_PATH).mkdirs();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(FileUtil.AMR_PATH + name);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			L.e("SoundMeter", "start: " + e);
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// 刚开始就停止时没有录到内容
			L.e("SoundMeter", "stop: " + e);
		}
		mRecorder.release();
		mRecorder = null;
	}

	/** 当前音量，0 到 1 */
	public double getAmplitude() {
		// getMaxAmplitude returns the peak since the previous call, at most 32767, so the result
		// stays just under 1; for example, 16384 gives 0.5.
		return mRecorder != null ? mRecorder.getMaxAmplitude() / 32768.0 : 0;
	}
}
