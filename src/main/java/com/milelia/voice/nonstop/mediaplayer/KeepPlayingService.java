/*
 * Keeps playback running in the foreground by posting a minimal-priority notification as soon as
 * the service is created. It cannot be bound, and its start command asks the system not to restart
 * it after it is killed.
 */
package com.milelia.voice.nonstop.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.milelia.voice.nonstop.R;

public class KeepPlayingService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
    }

    public void showForegroundNotification() {
        Notification.Builder builder = null;
        // Android O and later require a notification channel. Creating a channel that already
        // exists does nothing, so this is safe to repeat on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ForegroundService",
                    "ForegroundService", NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, "ForegroundService");
        } else {
            builder = new Notification.Builder(this);
            // Before O there are no channels, so the minimal priority is set on the notification
            // itself.
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        builder.setSmallIcon(R.drawable.ic_stt)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_status_playing));

        Notification notification = builder.build();
        // Calling startForeground from onCreate promotes the service right away, which meets the
        // requirement for services started with startForegroundService. The same id is used every
        // time.
        startForeground(1155, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system will not recreate the service after killing it, so it
        // runs again only when started again.
        return Service.START_NOT_STICKY;
    }
}
