package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.milelia.voice.nonstop.PlayerActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.mediaplayer.PlayerService;

/**
 * The foreground playback notification of PlayerService: title "n/m", previous, back 10 s,
 * play/pause, next and close buttons (as PlayerService command intents), and a tap that reopens
 * the player. Subclasses give it its style.
 */
public abstract class NotificationController {
    public static final int NOTIFICATION_ID = 1160;
    public static final String CHANNEL_ID = "player";
    public PlayerService service;
    public NotificationManager manager;
    public boolean active;

    public void init(PlayerService service) {
        this.service = service;
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Posts the notification and makes the service a foreground service. */
    public void start() {
        Notification notification = build();
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            service.startForeground(NOTIFICATION_ID, notification);
        }
        active = true;
    }

    /** Shows the current track and play state. */
    public void update() {
        start();
    }

    public void stop() {
        active = false;
        service.stopForeground(true);
        manager.cancel(NOTIFICATION_ID);
    }

    public boolean isActive() {
        return active;
    }

    public void release() {
        stop();
    }

    public Notification build() {
        // Before the queue has a track (the service is still starting) the app name stands in.
        boolean hasTrack = service.getCurrentTrack() != null;
        Intent show = new Intent(service, PlayerActivity.class).setAction("START_ACTION_SHOW");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stt)
                .setContentTitle(hasTrack ? service.getCurrentTitle() : service.getString(R.string.app_name))
                .setContentText(hasTrack ? service.getTrackPositionLabel() : "")
                .setContentIntent(PendingIntent.getActivity(service, 0, show,
                        AppUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_noti_bt_prev, service.getString(R.string.player_previous), command(1, "rewind"))
                .addAction(R.drawable.ic_noti_bt_pre10, service.getString(R.string.player_back10), command(2, "pre10s"))
                .addAction(service.isPlaying() ? R.drawable.ic_noti_bt_pause : R.drawable.ic_noti_bt_play,
                        service.getString(R.string.player_play_pause), command(3, "togglepause"))
                .addAction(R.drawable.ic_noti_bt_next, service.getString(R.string.player_next), command(4, "skip"))
                .addAction(R.drawable.ic_noti_bt_close, service.getString(R.string.text_close), command(5, "quitorpause"));
        applyStyle(builder);
        return builder.build();
    }

    public PendingIntent command(int requestCode, String action) {
        Intent intent = new Intent(service, PlayerService.class).setAction("com.milelia.voice.nonstop." + action);
        return PendingIntent.getService(service, requestCode, intent, AppUtils.getPendingIntentFlags(0));
    }

    public abstract void applyStyle(NotificationCompat.Builder builder);
}
