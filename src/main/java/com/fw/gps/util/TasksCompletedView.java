/*
 * Draws progress as a ring sized by attributes from R.styleable.TasksCompletedView, defaulting to
 * a 60 dp radius and 10 dp strokes. setProgress and setTotalProgress store a value and request a
 * redraw, and onDraw reads both and derives the arc from their ratio. The view asks for a square
 * just large enough for the ring and its stroke.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fw.gps.sst.R;

/**
 * A progress ring: a filled circle, a background ring, and an arc from the top, clockwise, of
 * progress/total of the ring. The progress number is drawn in the middle.
 */
public class TasksCompletedView extends View {

	private Paint mCirclePaint, mRingPaint, mBgRingPaint, mTextPaint;
	private float mRadius, mStrokeWidth, mBgStrokeWidth;
	private int mTotalProgress = 100;
	private volatile int mProgress;
	private RectF mOval = new RectF();

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TasksCompletedView);
		mRadius = a.getDimension(R.styleable.TasksCompletedView_radius, 60 * density);
		mStrokeWidth = a.getDimension(R.styleable.TasksCompletedView_strokeWidth, 10 * density);
		// Falls back to the ring's stroke width, so both rings match unless they are set apart.
		mBgStrokeWidth = a.getDimension(R.styleable.TasksCompletedView_bgstrokeWidth, mStrokeWidth);
		mCirclePaint = paint(a.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE), Paint.Style.FILL, 0);
		mRingPaint = paint(a.getColor(R.styleable.TasksCompletedView_ringColor,
				getResources().getColor(R.color.ring_color)), Paint.Style.STROKE, mStrokeWidth);
		mBgRingPaint = paint(a.getColor(R.styleable.TasksCompletedView_bgringColor,
				getResources().getColor(R.color.bgring_color)), Paint.Style.STROKE, mBgStrokeWidth);
		mTextPaint = paint(a.getColor(R.styleable.TasksCompletedView_textColor, Color.BLACK), Paint.Style.FILL, 0);
		mTextPaint.setTextSize(mRadius / 2);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		a.recycle();
	}

	private static Paint paint(int color, Paint.Style style, float width) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStyle(style);
		p.setStrokeWidth(width);
		return p;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A stroke is centred on its circle, so half of it lies outside the radius on each side: a
		// radius of 120 px with a 20 px stroke needs 260 px.
		int size = (int) Math.ceil(2 * mRadius + Math.max(mStrokeWidth, mBgStrokeWidth));
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Read once so that the arc and the number drawn show the same value.
		int progress = mProgress;
		// The fill stops at the inner edge of the wider stroke.
		canvas.drawCircle(cx, cy, mRadius - Math.max(mStrokeWidth, mBgStrokeWidth) / 2, mCirclePaint);
		canvas.drawCircle(cx, cy, mRadius, mBgRingPaint);
		mOval.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
		// -90 starts the arc at twelve o'clock, and a progress of 25 out of 100 sweeps 90 degrees.
		canvas.drawArc(mOval, -90, 360f * progress / mTotalProgress, false, mRingPaint);
		// Moving the baseline down a third of the text size roughly centres the digits vertically.
		canvas.drawText(String.valueOf(progress), cx, cy + mTextPaint.getTextSize() / 3, mTextPaint);
	}

	public void setTotalProgress(int totalProgress) {
		mTotalProgress = totalProgress;
		postInvalidate();
	}

	// Both setters are safe to call from any thread: the redraw is posted to the UI thread.
	public void setProgress(int progress) {
		mProgress = progress;
		postInvalidate();
	}
}
