package com.milelia.voice.nonstop.cutter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A draggable selection marker. Touches and the D-pad go to the {@link MarkerListener}; a held
 * key moves the marker by growing steps.
 */
public class MarkerView extends ImageView {
    public interface MarkerListener {
        void onMarkerPressed(MarkerView marker, float x);

        void onMarkerDragged(MarkerView marker, float x);

        void onMarkerReleased(MarkerView marker);

        /** The marker took focus: the listener brings it into view. */
        void onMarkerFocus(MarkerView marker);

        /** Moves the marker left by {@code frames} pixels. */
        void onMarkerAdjust(MarkerView marker, int frames);

        /** Moves the marker right by {@code frames} pixels. */
        void onMarkerShift(MarkerView marker, int frames);

        void onMarkerKeyUp();

        /** The D-pad centre / Enter key. */
        void onMarkerEnter(MarkerView marker);
    }

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                listener.onMarkerPressed(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDragged(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onMarkerReleased(this);
                break;
        }
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && listener != null) {
            listener.onMarkerFocus(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null) {
            // one pixel at first, faster while the key is held
            int step = 1 + (int) Math.sqrt(event.getRepeatCount());
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    listener.onMarkerAdjust(this, step);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    listener.onMarkerShift(this, step);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    listener.onMarkerEnter(this);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (listener != null) {
            listener.onMarkerKeyUp();
        }
        return super.onKeyUp(keyCode, event);
    }
}
