package unnamed;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * The notification builder of both recorder services.
 */
public class NotificationHelper {
    public static class Builder extends NotificationCompat.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
