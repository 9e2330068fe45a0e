/*
 * Both passes go through the normal TextView drawing with the same canvas. Only the paint style
 * and the text colour change between them. The setters store a value and ask for a redraw, and the
 * invalidate override passes every other request through unchanged.
 */
package com.telralin.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text with an outline: first the text stroked in the stroke colour and
 * width, then the text filled in its own colour on top.
 */
public class EFStrokeTextView extends TextView {

	/**
	 * Zero or less turns the outline off, leaving one ordinary fill pass.
	 */
	private float strokeWidth = 0;
	private int strokeColor;
	private boolean isDrawingStroke = false;

	public EFStrokeTextView(Context context) {
		super(context);
		// Until setStrokeColor is called, the outline has the text colour from construction, so it
		// does not stand out from the fill.
		strokeColor = getCurrentTextColor();
	}

	public EFStrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeColor = getCurrentTextColor();
	}

	public EFStrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		strokeColor = getCurrentTextColor();
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		invalidate();
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeWidth > 0) {
			// Changing the text colour for the stroke pass must not schedule another draw.
			isDrawingStroke = true;
			// Saved with its state colours so the fill pass gets the real colours back after the
			// swap.
			ColorStateList textColors = getTextColors();
			Paint paint = getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(strokeWidth);
			setTextColor(strokeColor);
			super.onDraw(canvas);
			// Back to FILL before the second pass, or the text would be drawn as an outline twice;
			// the stroke width left on the paint does not affect filled text.
			paint.setStyle(Paint.Style.FILL);
			setTextColor(textColors);
			isDrawingStroke = false;
		}
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		if (!isDrawingStroke) {
			super.invalidate();
		}
	}
}
