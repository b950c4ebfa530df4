/*
 * Draws the editor's sound and turns touches into marker times. The activity supplies the levels
 * and length through setSound and the marker times through setMarkers. A touch only reports a time
 * to the listener and never moves a marker itself, so a move the listener refuses leaves the
 * drawing unchanged. onDraw folds the levels into one vertical bar per pixel column.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a sound's levels over time with the start and end markers; a touch drags the nearer
 * marker and reports its new time to the listener, which accepts or refuses it.
 */
public class WaveformView extends View {

    public interface MarkerListener {
        void onMarkerMoved(boolean start, int ms);
    }

    private final Paint paint = new Paint();
    private float[] levels = new float[0];
    /**
     * Starts at 1 and setSound keeps it at 1 or more, so toX and onTouchEvent never divide by
     * zero.
     */
    private int durationMs = 1;
    private int startMs;
    private int endMs;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture.
     */
    private boolean draggingStart;
    private MarkerListener listener;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSound(float[] levels, int durationMs) {
        this.levels = levels;
        this.durationMs = Math.max(1, durationMs);
        invalidate();
    }

    public void setMarkers(int startMs, int endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
        invalidate();
    }

    public void setMarkerListener(MarkerListener listener) {
        this.listener = listener;
    }

    private float toX(int ms) {
        // For example, a 1000 px width and a 20000 ms duration put 5000 ms at x = 250.
        return (float) ms * getWidth() / durationMs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(Color.rgb(33, 33, 33));
        float startX = toX(startMs), endX = toX(endMs);
        for (int x = 0; x < w && levels.length > 0; x++) {
            int from = (int) ((long) x * levels.length / w);
            // Each column takes the peak of its share of the levels. With fewer levels than
            // pixels, to is at least from + 1, so for 100 levels over 400 px, x = 5 reads level 1
            // alone.
            int to = Math.max(from + 1, (int) ((long) (x + 1) * levels.length / w));
            float level = 0;
            for (int i = from; i < to && i < levels.length; i++) level = Math.max(level, levels[i]);
            paint.setColor(x >= startX && x <= endX ? Color.rgb(255, 111, 0) : Color.GRAY);
            // A minimum half-height of 1 px keeps silence visible as a short line.
            float half = Math.max(1, level * h / 2);
            canvas.drawLine(x, h / 2f - half, x, h / 2f + half, paint);
        }
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        canvas.drawLine(startX, 0, startX, h, paint);
        paint.setColor(Color.RED);
        canvas.drawLine(endX, 0, endX, h, paint);
        // Restores the hairline stroke for the level lines of the next draw.
        paint.setStrokeWidth(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero width would divide by zero below.
        if (getWidth() == 0 || listener == null) return false;
        // Clamped to 0..durationMs, so a drag beyond either edge reports 0 or the full length.
        int ms = (int) Math.max(0, Math.min(durationMs, (long) ((double) event.getX() * durationMs / getWidth())));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch equally close to both markers picks the start marker.
            draggingStart = Math.abs(event.getX() - toX(startMs)) <= Math.abs(event.getX() - toX(endMs));
        }
        listener.onMarkerMoved(draggingStart, ms);
        // Returning true keeps the move events of the gesture coming to this view.
        return true;
    }
}
