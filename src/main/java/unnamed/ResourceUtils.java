package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Resource look-ups that differ between Android versions.
 */
public class ResourceUtils {

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorRes, context.getTheme());
        }
        return context.getResources().getColor(colorRes);
    }
}
