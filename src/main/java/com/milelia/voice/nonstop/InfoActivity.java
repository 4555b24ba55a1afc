/*
 * Info screen that shows the version label and links each row to an outside action. The rows open
 * the privacy policy in a browser, share the app's store page as text, send feedback, problem or
 * translation mail through AppUtils.sendMail, and launch the remove-ads purchase screen. The
 * remove-ads row and its divider are shown only while AdUtils.canShowBanner is true.
 * attachBaseContext wraps the base context with RecorderApp.helper.applyLocale, so strings are
 * resolved through the wrapped context.
 */
package com.milelia.voice.nonstop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.util.lib.iap.IAPActivity;

import unnamed.AdUtils;
import unnamed.AppUtils;

public class InfoActivity extends AdsActivity {

    public LinearLayout feedbackLayout, shareAppLayout, privacyPolicyLayout, reportProblemLayout, reportTranslateLayout;
    public ImageView backButton;
    /**
     * Holds the activity, so the anonymous listeners can pass it where this would mean the
     * listener.
     */
    public Context context;
    public ViewGroup removeAdsLayout;
    public View removeAdsLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes before the layout
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_info);
        context = this;
        TextView tvVersion = findViewById(R.id.app_info_content);
        // The version label is followed by a fixed version text with a space on each side.
        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.text_lbl_app_version));
        sb.append(" 3.2 ");
        tvVersion.setText(sb);
        feedbackLayout = findViewById(R.id.tv_feedback);
        shareAppLayout = findViewById(R.id.layout_share_app);
        privacyPolicyLayout = findViewById(R.id.layout_privacy_policy);
        reportProblemLayout = findViewById(R.id.layout_report_problem);
        reportTranslateLayout = findViewById(R.id.layout_report_translate);
        backButton = findViewById(R.id.btn_back_information);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy"));
                // resolveActivity returns null when no app can open the link; the click then does
                // nothing instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        //setting remove ads
        removeAdsLayout = findViewById(R.id.layout_remove_ads);
        removeAdsLine = findViewById(R.id.line_item_remove_ads);
        removeAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception from the purchase launch is swallowed, so a failure leaves the
                    // user on this screen.
                    IAPActivity.launch(InfoActivity.this, RemoveAdsActivity.class);
                } catch (Exception e) {

                }
            }
        });

        reportProblemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.sendMail(context, getString(R.string.report_problem),
                        getString(R.string.text_mail_problem));
            }
        });

        reportTranslateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.sendMail(context, getString(R.string.report_translte),
                        getString(R.string.text_mail_translate));
            }
        });

        shareAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // The shared text is a store link that ends in this app's package name.
                i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(i, getResources().getString(R.string.common_share_with)));
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.sendMail(context, getString(R.string.feedback_and_suggestion),
                        getString(R.string.settings_feed_back));
            }
        });

        // Links the remove-ads row to the ad state: the row and its divider line are hidden
        // together when banners cannot be shown.
        if (!AdUtils.canShowBanner(this)) {
            removeAdsLayout.setVisibility(View.GONE);
            removeAdsLine.setVisibility(View.GONE);
        } else {
            removeAdsLayout.setVisibility(View.VISIBLE);
            removeAdsLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context before the activity uses it, so resources on this screen are
        // looked up through the context that applyLocale returns.
        super.attachBaseContext(RecorderApp.helper.applyLocale(base));
    }

}
