package unnamed;

import com.milelia.voice.nonstop.R;

/**
 * Ids of the rating screens' drawables (aliases of R.drawable).
 */
public final class DrawableIds {
    public static final int ic_star_2 = R.drawable.ic_star_2;
    public static final int ic_star_3 = R.drawable.ic_star_3;
    public static final int ic_star_4 = R.drawable.ic_star_4;
    public static final int ic_star_5 = R.drawable.ic_star_5;
    public static final int ic_star_sel_1 = R.drawable.ic_star_sel_1;
    public static final int ic_star_sel_2 = R.drawable.ic_star_sel_2;
    public static final int ic_star_sel_3 = R.drawable.ic_star_sel_3;
    public static final int ic_star_sel_4 = R.drawable.ic_star_sel_4;
    public static final int ic_star_sel_5 = R.drawable.ic_star_sel_5;
}
