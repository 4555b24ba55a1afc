// Stand-in for the in-app billing base activity (com.util.lib.iap.IAPActivity).
// Google Play Billing cannot be reached from this build, so billing always answers unpaid:
// initIap restores no purchase and every purchase fails with the failure message.
// Only test code may set the paid state (the package-private field purchased).
package com.util.lib.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.milelia.voice.nonstop.R;

public class IAPActivity extends Activity {
    /** The "remove ads" purchase; set by tests only, never by the app's code. */
    static boolean purchased = false;

    public static boolean isPurchased(Context context) {
        return purchased;
    }

    /** Starts the given purchase screen. */
    public static void launch(Activity activity, Class<? extends Activity> screen) {
        activity.startActivity(new Intent(activity, screen));
    }

    /** Connects to billing and restores purchases: without billing there is nothing to restore. */
    public void initIap() {
    }

    /** Starts the "remove ads" purchase flow: billing is unavailable, so it fails. */
    public void startPurchase() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.iap_alert_title_failure)
                .setMessage(R.string.iap_system_fail)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
