package com.zenletra.musical.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar laid around a circle. Progress runs clockwise from the top; the arc up to the pointer
 * shows it. Dragging the pointer along the ring moves the progress to the touched angle.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final float pointerRadius;
    private final float haloRadius;

    private int max = 100;
    private int progress;
    private int pointerAlpha = 135;
    private int pointerAlphaOnTouch = 100;
    private boolean tracking;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        pointerRadius = 8 * density;
        haloRadius = 14 * density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(4 * density);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        circlePaint.setColor(Color.GRAY);
        progressPaint.setColor(Color.RED);
        pointerPaint.setColor(Color.RED);
        haloPaint.setColor(Color.RED);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public void setMax(int max) {
        this.max = max;
        if (progress > max) setProgress(max);
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    public void setPointerHaloColor(int color) {
        haloPaint.setColor(color);
        invalidate();
    }

    /** Alpha (its low 8 bits, as Paint takes it) of the halo around the pointer at rest. */
    public void setPointerAlpha(int alpha) {
        pointerAlpha = alpha & 0xFF;
        invalidate();
    }

    /** Alpha (its low 8 bits, as Paint takes it) of the halo while the pointer is dragged. */
    public void setPointerAlphaOnTouch(int alpha) {
        pointerAlphaOnTouch = alpha & 0xFF;
        invalidate();
    }

    private void setProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        if (value == progress) return;
        progress = value;
        invalidate();
        if (listener != null) listener.onProgressChanged(this, progress, fromUser);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = Math.min(w, h) / 2f - haloRadius;
        ring.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float sweep = max > 0 ? 360f * progress / max : 0;
        canvas.drawOval(ring, circlePaint);
        canvas.drawArc(ring, -90, sweep, false, progressPaint);
        double angle = Math.toRadians(sweep);
        float x = ring.centerX() + (float) (ring.width() / 2 * Math.sin(angle));
        float y = ring.centerY() - (float) (ring.height() / 2 * Math.cos(angle));
        haloPaint.setAlpha(tracking ? pointerAlphaOnTouch : pointerAlpha);
        canvas.drawCircle(x, y, haloRadius, haloPaint);
        canvas.drawCircle(x, y, pointerRadius, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - ring.centerX();
        float dy = event.getY() - ring.centerY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring, within the halo's reach, starts a drag.
                double distance = Math.hypot(dx, dy);
                if (Math.abs(distance - ring.width() / 2) > haloRadius) return false;
                tracking = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                seekTo(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) seekTo(dx, dy);
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) seekTo(dx, dy);
                tracking = false;
                invalidate();
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }

    /** Moves the progress to the angle of the touch, clockwise from the top of the circle. */
    private void seekTo(float dx, float dy) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) degrees += 360;
        setProgress((int) Math.round(degrees / 360 * max), true);
    }
}
