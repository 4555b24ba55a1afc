package com.milelia.util.rating;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.List;

import unnamed.AdManager;
import unnamed.LayoutIds;
import unnamed.RatingPrefs;
import unnamed.ViewIds;

/**
 * Rating dialog with a single rate button.
 * "Rate" button → rated + open Play Store + close.
 * "Later" / "No Thanks" → record a dismissal and close.
 * Back button blocked — user must tap a button.
 */
public class OldRatingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with setSuppressed(false) in onDestroy.
        AdManager.setSuppressed(true);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps are ignored; only the buttons close this dialog.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_old_rating);

        // "Late" button → record dismissal and close
        findViewById(ViewIds.btn_late).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same values as the matching buttons in NewRatingActivity: 4 for "Later", 20 for
                // "No Thanks".
                RatingPrefs.recordDismissal(OldRatingActivity.this, 4);
                finish();
            }
        });

        // "No Thanks" button → record dismissal and close
        findViewById(ViewIds.btn_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingPrefs.recordDismissal(OldRatingActivity.this, 20);
                finish();
            }
        });

        // Rate button → mark rated, open Play Store, close
        findViewById(ViewIds.btn_rate_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateAndExit();
            }
        });

    }

    /**
     * Mark as rated, open the Play Store and exit.
     */
    public final void rateAndExit() {
        // Marked rated before launching the store, so the flag survives a failed launch.
        RatingPrefs.setRated(OldRatingActivity.this, true);
        openStore(OldRatingActivity.this);
        finish();
    }

    /** Block back button — user must tap a button. */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    @Override
    public void onDestroy() {
        // Runs after any button's finish(), restoring the flag set in onCreate.
        AdManager.setSuppressed(false);
        super.onDestroy();
    }

    /**
     * Open the Play Store app directly (market://), falling back to the
     * Play Store web URL when it is not installed.
     */
    public static void openStore(Context c) {
        // Same logic as NewRatingActivity.openStore; a change to one should be made in the other
        // too.
        String pkg = c.getApplicationContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + pkg));

        PackageManager pm = c.getPackageManager();
        boolean found = false;
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : infos) {
            if (ri.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ComponentName comp = new ComponentName(
                        ri.activityInfo.applicationInfo.packageName,
                        ri.activityInfo.name);
                // NEW_TASK lets callers pass a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(comp);
                c.startActivity(intent);
                found = true;
                break;
            }
        }
        if (!found) {
            // Play Store not installed — open the Play Store web URL.
            Intent fallback = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            c.startActivity(fallback);
        }
    }
}
