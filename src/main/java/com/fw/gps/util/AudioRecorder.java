/*
 * Records microphone audio with MediaRecorder. start opens a new recorder writing to the fixed
 * file, and stop ends and releases it and returns the path. start and stop are meant to be called
 * in pairs.
 */
package com.fw.gps.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone as AMR to filesDir/TestRecord/SendVoice.amr, the file VoiceComm sends.
 * Each recording overwrites the last one.
 */
public class AudioRecorder {

	private MediaRecorder mRecorder;
	private String mFilePath;

	public void start(Context context) {
		File dir = new File(context.getFilesDir(), "TestRecord");
		dir.mkdirs();
		mFilePath = new File(dir, "SendVoice.amr").getAbsolutePath();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFilePath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Log.e("AudioRecorder", "Recording could not start", e);
		}
	}

	/**
	 * Returns the path of the recorded file.
	 */
	public String stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stop throws when nothing was recorded, for example right after start.
				Log.e("AudioRecorder", "Nothing recorded", e);
			}
			mRecorder.release();
			mRecorder = null;
		}
		// Returned even when recording failed or was too short. It is null only if start never
		// ran.
		return mFilePath;
	}
}
