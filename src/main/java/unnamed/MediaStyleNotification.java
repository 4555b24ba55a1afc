package unnamed;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

/**
 * The playback notification in media style (API 21+): linked to the service's media session, with
 * back 10 s, play/pause and next in the compact view.
 */
public class MediaStyleNotification extends NotificationController {
    @Override
    public void applyStyle(NotificationCompat.Builder builder) {
        androidx.media.app.NotificationCompat.MediaStyle style =
                new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2, 3);
        // The session does not exist yet during the first start() from PlayerService.onCreate.
        MediaSessionCompat session = service.getMediaSession();
        if (session != null) {
            style.setMediaSession(session.getSessionToken());
        }
        builder.setStyle(style);
    }
}
