package com.milelia.voice.nonstop.cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a {@link SoundFile}'s frame gains, one column per pixel, with the selection and the
 * playhead. Positions are pixels at the current zoom: a zoom level shows {@link #ZOOM_FACTORS}
 * pixels per sound-file frame. Touches go to the {@link WaveformListener}.
 */
public class WaveformView extends View {
    public interface WaveformListener {
        void onWaveformTouchStart(float x);

        void onWaveformTouchMove(float x);

        /** The finger is lifted (the listener decides by the time whether it was a tap). */
        void onWaveformTap();

        void onWaveformFling(float vx);

        /** Called at the end of every draw. */
        void onWaveformDraw();

        void onZoomEnd();
    }

    private static final double[] ZOOM_FACTORS = {0.125, 0.25, 0.5, 1, 2};
    private static final int DEFAULT_ZOOM_LEVEL = 3;

    private final Paint keptPaint = new Paint();
    private final Paint droppedPaint = new Paint();
    private final Paint repeatedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private WaveformListener listener;
    private SoundFile soundFile;
    /** Frame gains scaled to 0..1. */
    private double[] heights;
    private int zoomLevel = DEFAULT_ZOOM_LEVEL;
    private int selectionStart;
    private int selectionEnd;
    private int offset;
    private int playbackPos = -1;
    private int colorMask;
    private float density = 1.0f;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keptPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        droppedPaint.setColor(Color.rgb(0x90, 0xA4, 0xAE));
        repeatedPaint.setColor(Color.rgb(0xFF, 0x8F, 0x00));
        playbackPaint.setColor(Color.RED);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (listener != null) {
                    listener.onWaveformFling(vx);
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        int[] gains = soundFile.getFrameGains();
        int max = 1;
        for (int i = 0; i < soundFile.getNumFrames(); i++) {
            max = Math.max(max, gains[i]);
        }
        heights = new double[soundFile.getNumFrames()];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = gains[i] / (double) max;
        }
    }

    public boolean isInitialized() {
        return soundFile != null;
    }

    /** Scales line widths. */
    public void setDensity(float density) {
        this.density = density;
        playbackPaint.setStrokeWidth(2 * density);
    }

    /** 0 keeps the selection, 1 drops it, 2 repeats it: the parts are coloured to match. */
    public void setColorMask(int mode) {
        colorMask = mode;
        invalidate();
    }

    private double factor() {
        return ZOOM_FACTORS[zoomLevel];
    }

    /** Length of the waveform in pixels at the current zoom. */
    public int getNumFrames() {
        return soundFile == null ? 0 : (int) Math.ceil(soundFile.getNumFrames() * factor());
    }

    public double frameToSeconds(int pixels) {
        return pixels / factor() * soundFile.getSamplesPerFrame() / soundFile.getSampleRate();
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() * factor() + 0.5);
    }

    /** The sound-file frame at {@code seconds}. */
    public int secondsToFrames(double seconds) {
        return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() + 0.5);
    }

    public int pixelToMs(int pixels) {
        return (int) (frameToSeconds(pixels) * 1000.0 + 0.5);
    }

    public int msToPixel(int ms) {
        return secondsToPixels(ms / 1000.0);
    }

    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    /** The playhead pixel, or -1 for none. */
    public void setPlayback(int pixel) {
        playbackPos = pixel;
    }

    public boolean canZoomIn() {
        return zoomLevel < ZOOM_FACTORS.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            zoom(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoom(zoomLevel - 1);
        }
    }

    /** Changes the zoom, rescaling the selection and keeping the view's centre in place. */
    private void zoom(int level) {
        double ratio = ZOOM_FACTORS[level] / factor();
        zoomLevel = level;
        selectionStart = (int) (selectionStart * ratio);
        selectionEnd = (int) (selectionEnd * ratio);
        int half = getMeasuredWidth() / 2;
        offset = Math.max(0, (int) ((offset + half) * ratio) - half);
        invalidate();
        if (listener != null) {
            listener.onZoomEnd();
        }
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** Sets the zoom as is: the positions given later are in its pixels (used after a rotation). */
    public void setZoomLevel(int level) {
        zoomLevel = level;
        invalidate();
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event) || listener == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onWaveformTap();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights != null) {
            int width = getMeasuredWidth();
            int center = getMeasuredHeight() / 2;
            double pixelsPerFrame = factor();
            int length = getNumFrames();
            for (int x = 0; x < width && offset + x < length; x++) {
                int pixel = offset + x;
                // the loudest frame under this pixel
                int first = (int) (pixel / pixelsPerFrame);
                int last = Math.max(first + 1, (int) ((pixel + 1) / pixelsPerFrame));
                double h = 0;
                for (int i = first; i < last && i < heights.length; i++) {
                    h = Math.max(h, heights[i]);
                }
                boolean selected = pixel >= selectionStart && pixel < selectionEnd;
                Paint paint;
                if (colorMask == 2) {
                    paint = selected ? repeatedPaint : keptPaint;
                } else {
                    paint = selected == (colorMask == 0) ? keptPaint : droppedPaint;
                }
                int half = Math.max(1, (int) (h * (center - density)));
                canvas.drawLine(x, center - half, x, center + half, paint);
            }
            if (playbackPos >= offset && playbackPos - offset < width) {
                canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, getMeasuredHeight(), playbackPaint);
            }
        }
        if (listener != null) {
            listener.onWaveformDraw();
        }
    }
}
