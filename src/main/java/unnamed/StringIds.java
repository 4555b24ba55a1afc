package unnamed;

import com.milelia.voice.nonstop.R;

/**
 * Ids of the rating screens' strings (aliases of R.string).
 */
public final class StringIds {
    public static final int lbl_rate_thanks = R.string.lbl_rate_thanks;
}
