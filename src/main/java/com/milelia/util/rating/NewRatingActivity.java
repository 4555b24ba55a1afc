/*
 * Shows a five-star rating dialog in a transparent, untitled window that ignores outside taps and
 * the back key, so only its buttons and stars can close it. A star tap repaints the row so every
 * star up to the tapped one uses its selected drawable, then marks the app as rated through
 * RatingPrefs. Stars one to three show a thanks toast and close 800 ms later. Stars four and five
 * open this app's store listing through openStore and close at once. The three close buttons each
 * pass their own number to RatingPrefs.recordDismissal before finishing. AdManager suppression is
 * switched on in onCreate and back off in onDestroy, so it covers the dialog's whole life.
 */
package com.milelia.util.rating;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import unnamed.AdManager;
import unnamed.DrawableIds;
import unnamed.LayoutIds;
import unnamed.RatingPrefs;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Rating dialog with five stars.
 * Stars 1-3 → mark as rated, thanks toast, close after 800ms.
 * Stars 4-5 → mark as rated, open Play Store, close.
 * "Later" / close buttons → record a dismissal and close.
 * Back button blocked — user must tap a button.
 */
public class NewRatingActivity extends Activity {

    /**
     * Set in onCreate to the application package name; openStore reads the package name again on
     * its own and does not use this field.
     */
    public String packageName;
    /**
     * Assigned in onCreate; each star handler sets all five images, so a new tap fully replaces
     * whatever selection an earlier tap drew.
     */
    public ImageView star1, star2, star3, star4, star5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with setSuppressed(false) in onDestroy, so the flag is flipped back whichever
        // button closes the dialog.
        AdManager.setSuppressed(true);
        // requestWindowFeature has to run before setContentView on the platform, so the window
        // setup stays ahead of the layout being set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own shape stand alone as a floating
        // dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Together with the empty onBackPressed, this leaves the buttons and stars as the only
        // ways to close the dialog.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_new_rating);

        packageName = getApplicationContext().getPackageName();

        // "Late" button → record dismissal and close
        findViewById(ViewIds.btn_late).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each close button passes its own number (4 here, 20 for the X, 3 for the second
                // close button); what the number means is decided inside RatingPrefs, so keep each
                // value with its button when editing.
                RatingPrefs.recordDismissal(NewRatingActivity.this, 4);
                finish();
            }
        });

        // Close X button → record dismissal and close
        findViewById(ViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingPrefs.recordDismissal(NewRatingActivity.this, 20);
                finish();
            }
        });

        // Second close button → record dismissal and close
        findViewById(ViewIds.btn_close2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingPrefs.recordDismissal(NewRatingActivity.this, 3);
                finish();
            }
        });

        // Star references
        star1 = findViewById(ViewIds.iv_star_1);
        star2 = findViewById(ViewIds.iv_star_2);
        star3 = findViewById(ViewIds.iv_star_3);
        star4 = findViewById(ViewIds.iv_star_4);
        star5 = findViewById(ViewIds.iv_star_5);

        // Low ratings (1-3): thanks toast, mark as rated, close at 800ms.
        // High ratings (4-5): mark as rated and redirect to Play Store.
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Star one alone takes its selected drawable and the rest are reset to plain, so
                // tapping a lower star after a higher one repaints correctly.
                star1.setImageResource(DrawableIds.ic_star_sel_1);
                star2.setImageResource(DrawableIds.ic_star_2);
                star3.setImageResource(DrawableIds.ic_star_3);
                star4.setImageResource(DrawableIds.ic_star_4);
                star5.setImageResource(DrawableIds.ic_star_5);
                // setRated is called before the toast and the delay, so it has already run if the
                // activity goes away before the 800 ms runnable fires.
                RatingPrefs.setRated(NewRatingActivity.this, true);
                Toast.makeText(NewRatingActivity.this, getString(StringIds.lbl_rate_thanks), Toast.LENGTH_LONG).show();
                // The delay keeps the chosen stars on screen for a moment; the LENGTH_LONG toast
                // is not tied to the activity and stays visible after finish.
                star1.postDelayed(new Runnable() {
                    @Override
                    public void run() { dismissRating(); }
                }, 800);
            }
        });
        // Same flow as star one, with stars one and two selected.
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(DrawableIds.ic_star_sel_1);
                star2.setImageResource(DrawableIds.ic_star_sel_2);
                star3.setImageResource(DrawableIds.ic_star_3);
                star4.setImageResource(DrawableIds.ic_star_4);
                star5.setImageResource(DrawableIds.ic_star_5);
                RatingPrefs.setRated(NewRatingActivity.this, true);
                Toast.makeText(NewRatingActivity.this, getString(StringIds.lbl_rate_thanks), Toast.LENGTH_LONG).show();
                star2.postDelayed(new Runnable() {
                    @Override
                    public void run() { dismissRating(); }
                }, 800);
            }
        });
        // Same flow with three stars selected; three is the highest rating that does not open the
        // store.
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(DrawableIds.ic_star_sel_1);
                star2.setImageResource(DrawableIds.ic_star_sel_2);
                star3.setImageResource(DrawableIds.ic_star_sel_3);
                star4.setImageResource(DrawableIds.ic_star_4);
                star5.setImageResource(DrawableIds.ic_star_5);
                RatingPrefs.setRated(NewRatingActivity.this, true);
                Toast.makeText(NewRatingActivity.this, getString(StringIds.lbl_rate_thanks), Toast.LENGTH_LONG).show();
                star3.postDelayed(new Runnable() {
                    @Override
                    public void run() { dismissRating(); }
                }, 800);
            }
        });
        // Stars four and five skip the toast and the delay and hand off to rateAndExit, which
        // leaves at once.
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(DrawableIds.ic_star_sel_1);
                star2.setImageResource(DrawableIds.ic_star_sel_2);
                star3.setImageResource(DrawableIds.ic_star_sel_3);
                star4.setImageResource(DrawableIds.ic_star_sel_4);
                star5.setImageResource(DrawableIds.ic_star_5);
                rateAndExit();
            }
        });
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(DrawableIds.ic_star_sel_1);
                star2.setImageResource(DrawableIds.ic_star_sel_2);
                star3.setImageResource(DrawableIds.ic_star_sel_3);
                star4.setImageResource(DrawableIds.ic_star_sel_4);
                star5.setImageResource(DrawableIds.ic_star_sel_5);
                rateAndExit();
            }
        });
    }

    /**
     * Mark as rated, open the Play Store and exit.
     */
    public final void rateAndExit() {
        // setRated runs first, then the store launch, and finish comes last; if startActivity
        // inside openStore throws, finish is not reached.
        RatingPrefs.setRated(NewRatingActivity.this, true);
        openStore(NewRatingActivity.this);
        finish();
    }

    /** Just close the dialog. */
    public final void dismissRating() {
        // Runs as the delayed action for stars one to three.
        finish();
    }

    /** Block back button — user must tap a button. */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    /**
     * Explicitly open the correct Play Store app directly.
     * Queries installed apps for com.android.vending (Play Store) only.
     * If not found, opens a Play Store web URL.
     */
    public static void openStore(Context c) {
        // Both store links are built from the application package, so any Context passed in points
        // to the same listing.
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
                // FLAG_ACTIVITY_NEW_TASK allows the launch even when c is not an Activity, such as
                // an application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(comp);
                c.startActivity(intent);
                found = true;
                // Stops at the first match so the store is started at most once.
                break;
            }
        }
        // Also reached when the query returns an empty list; the https intent names no component,
        // so whatever app handles web links opens it.
        if (!found) {
            // Play Store not installed — open the Play Store web URL.
            Intent fallback = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            c.startActivity(fallback);
        }
    }

    @Override
    public void onDestroy() {
        // Runs however the dialog ends and turns off the suppression that onCreate switched on.
        AdManager.setSuppressed(false);
        super.onDestroy();
    }
}
