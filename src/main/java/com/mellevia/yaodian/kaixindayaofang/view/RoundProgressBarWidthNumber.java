/*
 * Draws its own ring in place of the horizontal bar: a grey full circle, then a blue arc from the
 * top sweeping clockwise in proportion to progress/max, then the raw progress number near the
 * centre.
 */
package com.mellevia.yaodian.kaixindayaofang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A ring filled to progress/max, with the progress as a number in its middle. */
public class RoundProgressBarWidthNumber extends ProgressBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
        // The horizontal style makes the bar determinate, so getProgress and getMax hold the
        // values drawn.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The stroke is a sixteenth of the width, and the radius is pulled in by one stroke so the
        // ring fits: a 160 by 160 view gets stroke 10 and radius 70.
        float stroke = getWidth() / 16f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x2F, 0x6F, 0xD6));
        // -90 degrees is twelve o'clock; progress 30 of max 100 sweeps 108 degrees.
        canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(radius / 2);
        // Text size is half the radius, and the baseline drops by a sixth of the radius so the
        // digits sit near the middle.
        canvas.drawText(String.valueOf(getProgress()), getWidth() / 2f, getHeight() / 2f + radius / 6, paint);
    }
}
