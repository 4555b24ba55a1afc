package unnamed;

import androidx.core.app.NotificationCompat;

/**
 * The playback notification below API 21, where there is no media style: a plain notification
 * with the same buttons.
 */
public class LegacyNotification extends NotificationController {
    @Override
    public void applyStyle(NotificationCompat.Builder builder) {
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }
}
