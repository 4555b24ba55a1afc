/*
 * Turns headset-hook button presses into player commands by counting presses that come within 400
 * ms of each other. Each new press updates the static counters and replaces the pending handler
 * message (what 2). When no further press arrives in time, or at once on the third press, the
 * handler maps the count to an action and starts PlayerService with it. A partial wake lock is
 * held while a message is pending and is released by the handler once the queue holds none. All
 * state is static, so it is shared by every receiver instance.
 */
package com.milelia.voice.nonstop.mediaplayer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    public static final String tag = "MediaButtonIntentReceiver";
    public static PowerManager.WakeLock wakeLock = null;
    public static int clickCount = 0;
    public static long lastClickTime = 0;
    @SuppressLint("HandlerLeak")
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                final int clickCount = msg.arg1;
                Log.d(tag, "Handling headset click, count = " + clickCount);
                String action = null;
                // arg1 is the press count and arg2 is the start mode. One press always toggles
                // pause. Two or three presses act only when the mode is 2, which is also the
                // default when the intent has no startMode extra. For example, a double press with
                // no extra sends skip.
                switch (clickCount) {
                    case 1:
                        action = "com.milelia.voice.nonstop.togglepause";
                        break;
                    case 2:
                        action = (msg.arg2 == 2) ? "com.milelia.voice.nonstop.skip" : null;
                        break;
                    case 3:
                        action = (msg.arg2 == 2) ? "com.milelia.voice.nonstop.rewind" : null;
                        break;
                }

                if (action != null) {
                    dispatchAction((Context) msg.obj, action);
                }
            }

            // This runs after every message, so the wake lock is dropped once nothing else is
            // queued.
            releaseWakeLockIfIdle();
        }
    };

    public static void sendMessageWithWakeLock(Context context, Message message, long delay) {
        // The lock is created lazily and set back to null on release, so the next press builds a
        // fresh one.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voiceplayer:wakelock");
            // Without reference counting, repeated acquires during a burst of presses are all
            // undone by a single release.
            wakeLock.setReferenceCounted(false);
        }

        Log.d(tag, "Acquiring wake lock and sending " + message.what);
        // The 10-second timeout frees the lock even if the handler never gets to release it.
        wakeLock.acquire(10000);
        handler.sendMessageDelayed(message, delay);
    }

    public static boolean handleMediaButton(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return false;
            }

            final int keyCode = event.getKeyCode();
            final int action = event.getAction();
            final long eventTime = event.getEventTime();

            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // Only the first down event of a press counts, so key repeats and up events
                    // are ignored.
                    if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        // A gap of 400 ms or more starts a new sequence. For example, presses at
                        // 1000, 1300 and 1600 ms give counts 1, 2 and 3, while a press at 1500
                        // after one at 1000 restarts at 1.
                        if ((eventTime - lastClickTime) >= 400) {
                            clickCount = 0;
                        }

                        clickCount += 1;
                        Log.d(tag, "Got headset click, count = " + clickCount);

                        // Dropping the queued message means only the last press of a burst is
                        // dispatched, carrying the final count.
                        handler.removeMessages(2);

                        Message msg = handler.obtainMessage(2, clickCount, intent.getIntExtra("startMode", 2), context);
                        // Counts below 3 wait 400 ms for a further press. A third press dispatches
                        // at once and resets the count, so a fourth quick press starts again at 1.
                        long delay = clickCount < 3 ? 400 : 0;
                        if (clickCount >= 3) {
                            clickCount = 0;
                        }

                        lastClickTime = eventTime;

                        sendMessageWithWakeLock(context, msg, delay);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    public static void releaseWakeLockIfIdle() {
        // A newer press has queued another message, so the lock stays held until that message is
        // handled.
        if (handler.hasMessages(2)) {
            Log.d(tag, "Handler still has messages pending, not releasing wake lock");
            return;
        }

        if (wakeLock != null) {
            Log.d(tag, "Releasing wake lock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static void startPlayerService(Context context, String action) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(action);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, a service started from the background must use
            // startForegroundService.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void dispatchAction(Context context, String action) {
        startPlayerService(context, action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "Received intent: " + intent);
        // The return value is not used here, and intents that are not media-button events are
        // simply ignored.
        handleMediaButton(context, intent);
    }
}
