package unnamed;

/**
 * Switches for the app's ads.
 */
public class AdConfig {
    /** Master switch: when false no ad path runs. */
    public static boolean adsEnabled = true;
    /** Debug intervals (one minute instead of hours) and the test banner unit. */
    public static boolean debug = false;
}
