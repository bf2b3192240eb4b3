/*
 * Holds a whole count of tenths, clamped to 0..MAX, and draws a ruler whose ticks slide past a
 * fixed middle line. Touch drags and moveOne both go through setValue, which clamps, redraws and
 * notifies only on a real change.
 */
package com.mellevia.yaodian.kaixindayaofang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal ruler of tenths from 0 to 333, starting at 61 (6.1). The mark under the middle line
 * is the value; dragging the ruler or moveOne steps it one tenth, and every change is reported in
 * tenths to the OnValueChangeListener.
 */
public class TuneWheel extends View {

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    private static final int MAX = 333;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One tenth is 10 dp on screen, which is both the tick spacing and the distance a drag must
     * cover per step.
     */
    private final float step = getResources().getDisplayMetrics().density * 10;
    private int value = 61;
    private float lastX;
    private OnValueChangeListener listener;

    public TuneWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(step * 1.4f);
    }

    public void setValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void moveOne(boolean up) {
        setValue(value + (up ? 1 : -1));
    }

    private void setValue(int newValue) {
        // Because of the clamp, moveOne at 0 or 333 changes nothing and notifies no one.
        newValue = Math.max(0, Math.min(MAX, newValue));
        if (newValue != value) {
            value = newValue;
            invalidate();
            if (listener != null) {
                listener.onValueChange(value);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging left brings higher marks under the middle line.
            int steps = (int) ((lastX - event.getX()) / step);
            // The cast truncates toward zero, so a drag of 35 dp with 10 dp steps moves 3 tenths.
            // lastX advances by only the 30 dp used, and the 5 dp left over counts toward the next
            // step.
            if (steps != 0) {
                lastX -= steps * step;
                setValue(value + steps);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getWidth() / 2f;
        paint.setColor(Color.GRAY);
        for (int i = 0; i <= MAX; i++) {
            // Tick i sits (i - value) steps from the middle, so the current value is always drawn
            // under the middle line; ticks past either edge are skipped.
            float x = middle + (i - value) * step;
            if (x < 0 || x > getWidth()) {
                continue;
            }
            boolean whole = i % 10 == 0;
            // Every tenth tick is half the height and labelled i / 10, so tick 60 reads 6; the
            // others are a quarter high.
            canvas.drawLine(x, 0, x, getHeight() / (whole ? 2f : 4f), paint);
            if (whole) {
                canvas.drawText(String.valueOf(i / 10), x, getHeight() * 0.85f, paint);
            }
        }
        paint.setColor(Color.rgb(0xE0, 0x7B, 0x24));
        canvas.drawRect(middle - 2, 0, middle + 2, getHeight() * 0.6f, paint);
    }
}
