/*
 * Tracks one pull gesture across touch events and maps it to a state: DONE, PULL, RELEASE or
 * REFRESHING. setState turns that state into the header's padding, progress bar and tip text. A
 * refresh starts only on ACTION_UP in RELEASE, and after that further pulls are ignored until the
 * caller calls onRefreshFinished.
 */
package com.fw.gps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fw.gps.sst.R;

/**
 * A ListView with pull-to-refresh: pulling down from the top shows the head_cus_listview header;
 * releasing after pulling far enough calls toRefresh, and the header stays up showing the loading
 * state until onRefreshFinished.
 */
public class MListView extends ListView {

	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	// The header moves half as far as the finger.
	private static final int RATIO = 2;
	private View mHeadView;
	private TextView txtHeadTip;
	private ProgressBar pb;
	private int mHeadHeight, mThreshold, mState = DONE;
	private float mStartY;
	private boolean mRecording;
	private OnRefreshListener mOnRefreshListener;

	public interface OnRefreshListener {
		void toRefresh();
	}

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadView = LayoutInflater.from(context).inflate(R.layout.head_cus_listview, this, false);
		txtHeadTip = (TextView) mHeadView.findViewById(R.id.txtHeadTip);
		pb = (ProgressBar) mHeadView.findViewById(R.id.pb);
		// Measured here because the header has no layout yet, and its height is needed to hide it.
		mHeadView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		mHeadHeight = mHeadView.getMeasuredHeight();
		// At least 50dp of header must show before a release refreshes.
		mThreshold = Math.max(mHeadHeight, (int) (50 * getResources().getDisplayMetrics().density));
		// Not selectable, so the header cannot be clicked as a list item.
		addHeaderView(mHeadView, null, false);
		setState(DONE, 0);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void onRefreshFinished() {
		setState(DONE, 0);
	}

	/**
	 * The header's top padding shows as much of it as has been pulled: minus its height hides it.
	 */
	private void setState(int state, int pulled) {
		mState = state;
		// With a 60 px header, a 20 px pull gives padding -40, so 20 px of the header shows.
		// REFRESHING shows it whole.
		mHeadView.setPadding(0, state == DONE ? -mHeadHeight : state == REFRESHING ? 0 : pulled - mHeadHeight, 0, 0);
		pb.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		txtHeadTip.setText(state == RELEASE ? R.string.loosen_load : state == REFRESHING ? R.string.load : R.string.down_load);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// A pull starts once the list is at its top.
				if (!mRecording && getFirstVisiblePosition() == 0) {
					mRecording = true;
					mStartY = ev.getY();
				}
				if (mRecording && ev.getAction() == MotionEvent.ACTION_MOVE) {
					// The difference is cast before dividing, so a 130 px finger move gives 65 px
					// of pull. A move upward gives a negative pull and the state DONE.
					int pulled = (int) (ev.getY() - mStartY) / RATIO;
					setState(pulled >= mThreshold ? RELEASE : pulled > 0 ? PULL : DONE, pulled);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mRecording = false;
				// ACTION_CANCEL never refreshes, even in RELEASE.
				if (mState == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
					setState(REFRESHING, 0);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.toRefresh();
					}
				} else {
					setState(DONE, 0);
				}
				break;
			}
		}
		// Always passed on, so the list still scrolls during and after a pull.
		return super.onTouchEvent(ev);
	}
}
