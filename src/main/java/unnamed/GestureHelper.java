package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Wraps an [android.view.GestureDetector] and forwards touch events to it.
 */
public final class GestureHelper {

    public final TouchListener touchHandler;

    public GestureHelper(final Context context, final GestureDetector.OnGestureListener listener) {
        // A null handler means GestureDetector needs a Looper on the thread that builds this
        // helper.
        this(context, listener, null);
    }

    public GestureHelper(final Context context,
                         final GestureDetector.OnGestureListener listener,
                         final Handler handler) {
        this.touchHandler = new GestureDetectorImpl(context, listener, handler);
    }

    public final boolean handleTouch(final MotionEvent event) {
        // Returns whether the detector consumed the event.
        return touchHandler.onTouchEvent(event);
    }

    public static class GestureDetectorImpl implements TouchListener {

        public final GestureDetector detector;

        public GestureDetectorImpl(final Context context,
                                   final GestureDetector.OnGestureListener listener,
                                   final Handler handler) {
            detector = new GestureDetector(context, listener, handler);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            return this.detector.onTouchEvent(event);
        }
    }

    public interface TouchListener {
        boolean onTouchEvent(MotionEvent event);
    }
}
