// Stand-in for the SpinnerLoader library view: a plain spinning arc as a loading placeholder.
package com.fenjuly.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpinnerLoader extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float startAngle;

	public SpinnerLoader(Context context) {
		this(context, null);
	}

	public SpinnerLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(Color.rgb(255, 152, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = paint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight()) - 2 * inset;
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		oval.set(left, top, left + size, top + size);
		canvas.drawArc(oval, startAngle, 270, false, paint);
		startAngle = (startAngle + 10) % 360;
		if (isShown()) {
			postInvalidateDelayed(30);
		}
	}
}
