/*
 * Drives an AudioRecorder from touch events. ACTION_DOWN starts recording and shows the dialog,
 * and ACTION_MOVE toggles the cancel state by finger height. ACTION_UP or ACTION_CANCEL stops the
 * recorder and decides the outcome from mCancel and the time held. setAudioRecord must be called
 * before the first touch, and setOnFinish before a recording of a second or more ends.
 */
package com.fw.gps.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.sst.R;

/**
 * Hold to record, release to finish. While held, a dialog shows the seconds so far; sliding up
 * off the button and releasing there cancels. A press shorter than a second is refused as too
 * short. Otherwise OnFinish gets the file and the seconds held.
 */
public class RecordButton extends Button {

	private static final long MIN_TIME = 1000;
	private AudioRecorder mAudioRecorder;
	private OnFinish mOnFinish;
	private Dialog mDialog;
	private ImageView mDialogImg;
	private TextView mDialogTxt, mRecordTime;
	private long mStartTime;
	private boolean mCancel;

	public interface OnFinish {
		void Finish(String fileName, float recodeTime);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(R.string.hold_and_spreak);
	}

	public void setAudioRecord(AudioRecorder audioRecorder) {
		mAudioRecorder = audioRecorder;
	}

	public void setOnFinish(OnFinish onFinish) {
		mOnFinish = onFinish;
	}

	// Shows the whole seconds held, every 100 ms while recording.
	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// Integer division shows whole seconds, so 2700 ms shows as 2.
			mRecordTime.setText((SystemClock.uptimeMillis() - mStartTime) / 1000 + "\"");
			// Keeps rescheduling itself on this view until finishRecord removes it.
			postDelayed(this, 100);
		}
	};

	/**
	 * Posted only after a press that was too short.
	 */
	private Runnable mDismiss = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			break;
		case MotionEvent.ACTION_MOVE:
			// Above the button by more than half its height counts as the cancel area.
			if (mDialog != null && mDialog.isShowing()) {
				// Y is relative to the button's top, so with a 100 px button the finger must be
				// more than 50 px above it.
				setCancel(event.getY() < -getHeight() / 2f);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture drops the recording; it falls through to the release.
			mCancel = true;
		case MotionEvent.ACTION_UP:
			if (mDialog != null && mDialog.isShowing()) {
				finishRecord();
			}
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	private void startRecord() {
		if (mDialog == null) {
			mDialog = new Dialog(getContext());
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.dialog_record);
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Not cancelable, so the back key cannot close it while recording.
			mDialog.setCancelable(false);
			mDialogImg = (ImageView) mDialog.findViewById(R.id.record_dialog_img);
			mDialogTxt = (TextView) mDialog.findViewById(R.id.record_dialog_txt);
			mRecordTime = (TextView) mDialog.findViewById(R.id.record_time);
		}
		// Drops any pending too-short dismissal, which would otherwise close the dialog of this
		// new recording.
		removeCallbacks(mDismiss);
		mStartTime = SystemClock.uptimeMillis();
		setCancel(false);
		mAudioRecorder.start(getContext());
		setPressed(true);
		setText(R.string.release_comletion);
		mDialog.show();
		mTick.run();
	}

	private void setCancel(boolean cancel) {
		mCancel = cancel;
		mDialogImg.setImageResource(cancel ? R.drawable.record_cancel : R.drawable.record_animate_01);
		mDialogTxt.setText(cancel ? R.string.release_canceled : R.string.slide_cancel);
	}

	private void finishRecord() {
		removeCallbacks(mTick);
		// The recorder is stopped even when the result will be dropped. The file stays until the
		// next recording overwrites it.
		String fileName = mAudioRecorder.stop();
		long time = SystemClock.uptimeMillis() - mStartTime;
		setPressed(false);
		setText(R.string.hold_and_spreak);
		if (mCancel) {
			mDialog.dismiss();
		} else if (time < MIN_TIME) {
			// The too-short notice stays up for a second.
			mDialogImg.setImageResource(R.drawable.voice_to_short);
			mDialogTxt.setText(R.string.record_too_short);
			postDelayed(mDismiss, 1000);
		} else {
			mDialog.dismiss();
			// The time in seconds as a float: 2500 ms gives 2.5.
			mOnFinish.Finish(fileName, time / 1000f);
		}
	}
}
