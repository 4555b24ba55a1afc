/*
 * Shows the privacy policy screen at most once and then always forwards to MainActivity. The shown
 * flag is saved before the permission check, so a user who already has every permission skips the
 * screen now and on every later launch.
 */
package com.milelia.voice.nonstop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import unnamed.PermissionUtil;

public class PolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any launch after the first goes straight to MainActivity without inflating a layout.
        if (RecorderPreference.isPolicyShown(this)) {
            openMainActivity();
            return;
        }

        RecorderPreference.setPolicyShown(this, true);

        if (PermissionUtil.hasAllPermissions(this)) {
            openMainActivity();
            return;
        }

        // This has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_policy);
        TextView policy = findViewById(R.id.tv_link_policy);
        // Adding the underline flag keeps the text's existing paint flags and marks it as a link.
        policy.setPaintFlags(policy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String link = "https://app-policy.example/privacy";
                Uri uri = Uri.parse(link);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                // ACTION_VIEW with no app able to handle it throws, so the exception is caught and
                // the tap does nothing.
                try {
                    PolicyActivity.this.startActivity(viewIntent);
                } catch (Exception e) {
                    // no app can open the link
                }
            }
        });
        findViewById(R.id.ll_got_it).setOnClickListener(this::onGotItClick);
    }

    private void onGotItClick(View view) {
        openMainActivity();
    }

    /**
     * Finishing keeps this screen out of the back stack, so Back from MainActivity doesn't return
     * here.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }
}
