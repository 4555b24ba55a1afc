package unnamed;

import com.milelia.voice.nonstop.R;

/**
 * Ids of the rating screens' layouts (aliases of R.layout).
 */
public final class LayoutIds {
    public static final int activity_new_rating = R.layout.activity_new_rating;
    public static final int activity_old_rating = R.layout.activity_old_rating;
}
