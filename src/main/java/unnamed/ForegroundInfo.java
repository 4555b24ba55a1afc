package unnamed;

import android.app.Notification;

public final class ForegroundInfo {
    public final int mNotificationId;
    public final int mForegroundServiceType;
    public final Notification mNotification;

    /**
     * Creates an instance of {@link ForegroundInfo}
     *
     * @param notificationId   the notification id
     * @param notification     the notification
     * @param foregroundServiceType bit-mask for the ServiceType
     */
    public ForegroundInfo(int notificationId, Notification notification,
                                   int foregroundServiceType) {
        // hashCode always dereferences the notification, and equals does too after id and type
        // match, so it must not be null.
        mNotificationId = notificationId;
        mNotification = notification;
        mForegroundServiceType = foregroundServiceType;
    }

    /**
     * Returns the bit-mask for the ServiceType
     */
    public int getForegroundServiceType() {
        return mForegroundServiceType;
    }

    /**
     * Returns the {@link Notification}.
     */
    public Notification getNotification() {
        return mNotification;
    }

    /**
     * Returns the {@link Notification} id.
     */
    public int getNotificationId() {
        return mNotificationId;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ForegroundInfo that = (ForegroundInfo) o;

        // The ints are compared first because that is cheap. The Notification is compared only
        // when both ints match.
        if (mNotificationId != that.mNotificationId) {
            return false;
        }

        if (mForegroundServiceType != that.mForegroundServiceType) {
            return false;
        }

        // Two instances are equal only as far as Notification.equals says their notifications are.
        return this.mNotification.equals(that.mNotification);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash. For example, id 1 and type 0 give 31, then 31 * 31 plus the
        // notification's hash.
        int result = mNotificationId;
        result = 31 * result + mForegroundServiceType;
        result = 31 * result + mNotification.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ForegroundInfo{"
                + "mNotificationId=" + mNotificationId
                + ", mForegroundServiceType=" + mForegroundServiceType
                + ", mNotification=" + mNotification
                + '}';
    }
}
