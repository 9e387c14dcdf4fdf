/*
 * Draws an evaluation gauge: a background drawable, a needle turned by the current value and the
 * value as signed whole-number text. onMeasure stores the size that onDraw uses for every
 * coordinate. setValue stores a new value and calls postInvalidate, which may be done from any
 * thread, so the redraw happens later on the UI thread.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Evaluation gauge widget
 */
public class GaugeButton extends ImageButton {
	/**
	 * Stored unclamped; only the needle is limited, the text shows the full value.
	 */
	float value = 0;
	Paint needlePaint = new Paint(), textPaint;
	Drawable background;
	Rect bounds, textBounds;
	int width, height;

    public GaugeButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		needlePaint.setFlags(Paint.FILTER_BITMAP_FLAG);
		needlePaint.setColor(Color.WHITE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		bounds = new Rect();
		textBounds = new Rect();

		background = getResources().getDrawable(
				R.drawable.gauge_background);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bounds.set(0, 0, width, height);
		background.setBounds(bounds);
		background.draw(canvas);

		// Clamps to -15..15 so the needle stays on the upper half circle.
		float v = value;
		if (value < -15)
			v = -15;
		else if (value > 15)
			v = 15;
        // Maps -15..15 to -π/2..π/2, e.g. 7.5 gives π/4, 45 degrees right of straight up.
        float angle = (float) ((v / 15) * Math.PI / 2);
        // Needle length is 40% of the width.
        float sr= width * 0.4f;
		needlePaint
				.setStrokeWidth((int) Math.ceil(width / 30));

		float cp1x = width / 2, cp1y = height / 2;
        // Screen y grows downward, so y subtracts cos; angle 0 puts the tip straight above the
        // center.
        float cp2x = cp1x + (float) Math.sin(angle)*sr;
        float cp2y = cp1y - (float) Math.cos(angle)*sr;
        canvas.drawLine(cp1x, cp1y, cp2x, cp2y, needlePaint);

        // arrow head
        double a= angle+2.4;
        cp1x = (float) (cp2x + sr * 0.25 * Math.cos(a));
        cp1y = (float) (cp2y + sr * 0.25 * Math.sin(a));
        canvas.drawLine(cp2x, cp2y, cp1x, cp1y, needlePaint);

        a= angle-2.4;
        cp1x = (float) (cp2x - sr * 0.25 * Math.cos(a));
        cp1y = (float) (cp2y - Math.sin(a) * (sr * 0.25));
        canvas.drawLine(cp2x, cp2y, cp1x, cp1y, needlePaint);

		// The int cast truncates toward zero: 2.7 shows "+2" and -0.5 shows "0".
		String str = (value > 0 ? "+" : "")
				+ String.valueOf((int) value);
		textPaint.setTextSize(height / 3);
		textPaint.getTextBounds(str, 0, str.length(), textBounds);
		// Centers the text horizontally using its measured width.
		canvas.drawText(str, width / 2 - (textBounds.right - textBounds.left)
				/ 2, width * 0.9f, textPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
	}

	public void setValue(float value) {
		this.value = value;
		postInvalidate();
	}
}
