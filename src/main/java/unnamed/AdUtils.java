package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.LocaleList;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.milelia.voice.nonstop.R;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public class AdUtils {
    public static Boolean emulatorCache = null;
    public static Boolean vpnCache = null;

    public static IronSourceBannerLayout bannerLayout;
    public static int cachedScreenWidth = 0;

    private static final String PREF_NAME = "commons_pref";
    private static final String KEY_OPL_SHOW_TIME = "OPL_SHOW_TIME";
    /**
     * 3,600,000 ms, which is one hour.
     */
    private static final long OPL_PROD_INTERVAL = 60 * 60 * 1000;
    /**
     * 60,000 ms, which is one minute.
     */
    private static final long OPL_DEBUG_INTERVAL = 60 * 1000;

    public static boolean isAllowedByPolicy(Context context) {
        return PolicyUtils.isAllowed(context, AdConfig.adsEnabled);
    }

    /**
     * Checks the MCC (Mobile Country Code) for Iran or Syria.
     */
    public static boolean isIranMcc(Context context) {
        int mcc = context.getResources().getConfiguration().mcc;
        // Reads the MCC from the app's current configuration, so the result can change with the
        // SIM or network.
        return mcc == 432 /* IR */ || mcc == 417 /* SY */;
    }

    public static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    public static boolean canShowBanner(Context context) {
        if (context == null) return false;
        if (!AdConfig.adsEnabled) return false;

        // The cheap checks run on every call. Only the full isAdAllowed check is throttled.
        if (!AdPrecondition.isMet(context)) return false;

        // Re-evaluate the full check at most every CHECK_INTERVAL_MS.
        long now = System.currentTimeMillis();
        // lastCheckTime starts at 0, so the first call always evaluates. The cached result is
        // shared process-wide across all contexts.
        if (now - lastCheckTime > CHECK_INTERVAL_MS) {
            lastCheckResult = isAdAllowed(context);
            lastCheckTime = now;
        }
        return lastCheckResult;
    }

    /*
     * Whether the OPL interval has passed since the stored show time.
     * Debug mode: every 60s
     * Prod mode: every hour
     */
    public static boolean isOplDue(Context context) {
        long lastShowTime = getPrefs(context).getLong(KEY_OPL_SHOW_TIME, 0);
        // The first call only stores a time and returns false, so the first true comes a full
        // interval later.
        if (lastShowTime == 0) {
            saveOplShowTime(context, System.currentTimeMillis());
            return false; // No time stored yet: store now and wait a full interval
        }

        long interval = AdConfig.debug ? OPL_DEBUG_INTERVAL : OPL_PROD_INTERVAL;
        // Strictly greater than the interval, so at exactly one hour the OPL is not yet due.
        return (System.currentTimeMillis() - lastShowTime) > interval;
    }

    public static void saveOplShowTime(Context context, long time) {
        getPrefs(context).edit().putLong(KEY_OPL_SHOW_TIME, time).apply();
    }

    public static boolean isIranianLocale(Locale locale) {
        if (locale == null) return false;

        // Language "fa" matches whatever the country is.
        if ("fa".equalsIgnoreCase(locale.getLanguage())) {
            return true;
        }

        return "IR".equalsIgnoreCase(locale.getCountry()) || "SY".equalsIgnoreCase(locale.getCountry());
    }

    public static int getScreenWidthDp(android.app.Activity activity) {
        // Measured once and then cached. Later rotation or resizing does not update it. For
        // example, 1080 px at density 3.0 gives 360 dp.
        if (cachedScreenWidth == 0) {
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            cachedScreenWidth = Math.round(displayMetrics.widthPixels / displayMetrics.density);
        }
        return cachedScreenWidth;
    }

    public static boolean isIranTimeZone(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone == null) return false;

        // 12600000 ms is a raw offset of +3:30.
        if (timeZone.getRawOffset() == 12600000) {
            return true;
        }

        String tzId = timeZone.getID();
        if (tzId != null) {
            String tzIdLower = tzId.toLowerCase();
            // "tirane" contains "iran", so without this exclusion Europe/Tirane would match.
            return tzIdLower.contains("tehran") || tzIdLower.contains("damascus") ||
                    (tzIdLower.contains("iran") && !tzIdLower.contains("tirane"));
        }
        return false;
    }

    public static boolean hasIranLocale(Context context) {
        if (isIranianLocale(Locale.getDefault())) return true;

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                LocaleList localeList = null;
                try {
                    // System locales come first. The app configuration is read only if that
                    // throws.
                    localeList = android.content.res.Resources.getSystem().getConfiguration().getLocales();
                } catch (Exception e) {
                    localeList = context.getResources().getConfiguration().getLocales();
                }

                if (localeList != null) {
                    for (int i = 0; i < localeList.size(); i++) {
                        if (isIranianLocale(localeList.get(i))) return true;
                    }
                }
            } else {
                if (isIranianLocale(context.getResources().getConfiguration().locale)) return true;
            }
        } catch (Exception e) {
        }

        // Any exception during the locale checks counts as no match.
        return false;
    }

    private static final long CHECK_INTERVAL_MS = 5 * 1000;
    public static long lastCheckTime = 0;
    public static boolean lastCheckResult = false;

    public static boolean isAdAllowed(Context context) {
        // Checks run in order and stop at the first reason to refuse.
        if (!PolicyUtils.isEligible(context, AdConfig.adsEnabled)) {
            return false;
        }
        if (isIranMcc(context)) {
            return false;
        }
        if (isEmulator(context)) {
            return false;
        }
        if (isIranTimeZone(context)) {
            return false;
        }
        if (hasIranLocale(context)) {
            return false;
        }
        if (isVpnActive(context)) {
            return false;
        }

        return true;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isEmulator(Context context) {
        if (emulatorCache != null) return emulatorCache;

        // Under Java precedence, BRAND and DEVICE must both start with "generic". Every other test
        // counts on its own.
        boolean isEmulator = Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox86")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MODEL.toLowerCase().contains("droid4x")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk_google")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.equalsIgnoreCase("sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("sdk_gphone64_arm64")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator")
                || Build.HOST.equalsIgnoreCase("Build2");

        // The first result stays for the whole process.
        emulatorCache = isEmulator;
        return isEmulator;
    }

    public static boolean isVpnActive(Context context) {
        // Cached after the first call, so a VPN started or stopped later in the process is not
        // seen.
        if (vpnCache != null) return vpnCache;

        boolean isVpn = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (android.net.Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    isVpn = true;
                    break;
                }
            }
        } else {
            try {
                java.util.List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface netIf : interfaces) {
                    if (netIf.isUp()) {
                        String name = netIf.getName();
                        // Before Lollipop, any interface that is up and whose name contains "tun",
                        // "ppp" or "pptp" counts as a VPN.
                        if (name.contains("tun") || name.contains("ppp") || name.contains("pptp")) {
                            isVpn = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        vpnCache = isVpn;
        return isVpn;
    }

    public static void initIronSource(Activity activity) {
        IronSource.init(activity, activity.getString(R.string.is_app_id), IronSource.AD_UNIT.BANNER, IronSource.AD_UNIT.INTERSTITIAL);
    }

    public static IronSourceBannerLayout createStandardBanner(Activity activity, String instanceId, final BannerListener listener) {
        return createIronBanner(activity, instanceId, ISBannerSize.BANNER, listener);
    }

    public static IronSourceBannerLayout createRectangleBanner(Activity activity, String instanceId, BannerListener listener) {
        return createIronBanner(activity, instanceId, ISBannerSize.RECTANGLE, listener);
    }

    public static IronSourceBannerLayout createIronBanner(Activity activity, String instanceId, ISBannerSize size, BannerListener listener) {
        // This releases only the banner stored in bannerLayout. The returned banner must be passed
        // to setBannerLayout, or the next destroy will miss it.
        destroyBanner();
        IronSourceBannerLayout banner = IronSource.createBanner(activity, size);
        if (banner != null) {
            // Hidden until loaded. The listener is set before loadBanner so no callback is missed.
            banner.setVisibility(View.GONE);
            banner.setBannerListener(listener);
            IronSource.loadBanner(banner, instanceId);
        }
        return banner;
    }

    public static void setBannerLayout(IronSourceBannerLayout layout) {
        bannerLayout = layout;
    }

    public static void destroyBanner() {
        if (bannerLayout != null) {
            IronSource.destroyBanner(bannerLayout);
            bannerLayout = null;
        }
    }

    public static AdView createAdView(Context context, String adUnitId, AdSize size, AdListener listener) {
        if (context == null) {
            return null;
        }
        try {
            // In debug, the test unit id replaces whatever id was passed.
            if (AdConfig.debug) adUnitId = context.getString(R.string.adid_banner_test);
            // Uses the application context so the view does not hold the caller's context.
            AdView adView = new AdView(context.getApplicationContext());
            adView.setAdSize(size);
            adView.setAdUnitId(adUnitId);
            if (listener != null) {
                adView.setAdListener(listener);
            }
            adView.setVisibility(View.GONE);
            adView.loadAd(buildAdRequest(context));
            return adView;
        } catch (Exception e) {
            return null;
        }
    }

    public static AdView createAdaptiveBanner(Context context, String adUnitId, AdListener listener) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Screens 320 dp wide or narrower get no banner. Non-Activity contexts skip this width
            // check.
            if (getScreenWidthDp(activity) <= 320) {
                return null;
            }
        }
        return createAdView(context, adUnitId, context.getResources().getBoolean(R.bool.isTablet) ? AdSize.SMART_BANNER : AdSize.BANNER, listener);
    }
}
