package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Hides the flying "saved" icon once its animation has ended.
 */
public class AnimationEndListener implements Animation.AnimationListener {
    private final Activity activity;
    private final ImageView icon;

    public AnimationEndListener(Activity activity, ImageView icon) {
        this.activity = activity;
        this.icon = icon;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!activity.isFinishing()) {
            icon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
