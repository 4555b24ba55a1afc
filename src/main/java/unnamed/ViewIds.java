package unnamed;

import com.milelia.voice.nonstop.R;

/**
 * Ids of the rating screens' views (aliases of R.id).
 */
public final class ViewIds {
    public static final int btn_late = R.id.btn_late;
    public static final int btn_close = R.id.btn_close;
    public static final int btn_close2 = R.id.btn_close2;
    public static final int btn_no_thanks = R.id.btn_no_thanks;
    public static final int btn_rate_5 = R.id.btn_rate_5;
    public static final int iv_star_1 = R.id.iv_star_1;
    public static final int iv_star_2 = R.id.iv_star_2;
    public static final int iv_star_3 = R.id.iv_star_3;
    public static final int iv_star_4 = R.id.iv_star_4;
    public static final int iv_star_5 = R.id.iv_star_5;
}
