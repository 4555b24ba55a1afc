package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the rating screen: the five-star one when the user asked for it, the one-button prompt
 * when it is offered unasked. Both are dialog-styled activities of com.milelia.util.rating.
 */
public class RateDialog {
    private final Activity activity;
    private final boolean openedByUser;

    public RateDialog(Activity activity, boolean openedByUser) {
        this.activity = activity;
        this.openedByUser = openedByUser;
    }

    public void show() {
        activity.startActivity(new Intent().setClassName(activity, openedByUser
                ? "com.milelia.util.rating.NewRatingActivity" : "com.milelia.util.rating.OldRatingActivity"));
    }
}
