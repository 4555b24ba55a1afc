package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app's locale to a context. The app has no language setting, so that locale is the
 * system's, read when the helper is made.
 */
public class LocaleHelper {
    private final Locale locale;

    public LocaleHelper(Context base) {
        locale = base.getResources().getConfiguration().locale;
    }

    /** Returns {@code context} configured with the app's locale (the same one if it has it). */
    public Context applyLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (locale.equals(configuration.locale)) {
            return context;
        }
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
