/*
 * Progress is a count of degrees, kept within 0..360 by every setter and drawn as the sweep of a
 * red arc over a grey full ring. The setters are synchronized against each other and call
 * postInvalidate, so a background timer can drive them. onDraw reads the count without a lock and
 * sizes the ring from the view's current dimensions on every draw.
 */
package com.telralin.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round timer: a ring that fills clockwise from the top in 360 steps, one degree each. The
 * steps may be changed from any thread; the wheel redraws itself on the UI thread.
 */
public class ProgressWheel extends View {

	private static final int FULL = 360;

	/**
	 * Volatile so that onDraw on the UI thread sees the latest step written by another thread.
	 */
	private volatile int progress = 0;
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setColor(Color.RED);
	}

	/** One step more, up to a full wheel. Called from the game's timer thread. */
	public synchronized void incrementProgress() {
		if (progress < FULL) {
			progress++;
		}
		// Posts a redraw even when the wheel is already full, so a call at 360 still repaints.
		postInvalidate();
	}

	/** Empties the wheel. */
	public synchronized void resetCount() {
		progress = 0;
		postInvalidate();
	}

	/** Sets the filled steps, 0 to 360. */
	public synchronized void setProgress(int steps) {
		progress = Math.max(0, Math.min(FULL, steps));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		// The ring's thickness is one tenth of the usable size.
		float barWidth = size / 10;
		rimPaint.setStrokeWidth(barWidth);
		barPaint.setStrokeWidth(barWidth);
		// Centres a square of side size in the padded area and moves in by half the bar width,
		// because strokes are drawn centred on the arc's path. Example: a 200 x 100 view with no
		// padding gives size 100, bar 10, left 55, top 5 and bounds 55,5 to 145,95, so the ring's
		// outer edge spans 50 to 150 across.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + barWidth / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + barWidth / 2;
		bounds.set(left, top, left + size - barWidth, top + size - barWidth);
		canvas.drawArc(bounds, 0, FULL, false, rimPaint);
		// Angles run clockwise from three o'clock, so -90 starts at the top; the sweep equals
		// progress, so 90 fills a quarter.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
	}
}
