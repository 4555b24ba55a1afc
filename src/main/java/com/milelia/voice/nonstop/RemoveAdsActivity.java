/*
 * Screen that offers the in-app purchase for removing ads. attachBaseContext wraps the context
 * with the app's locale helper before anything else runs. onCreate sets the theme and layout, then
 * wires the pay button to the inherited startPurchase and the back button to normal back
 * navigation.
 */
package com.milelia.voice.nonstop;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.util.lib.iap.IAPActivity;

public class RemoveAdsActivity extends IAPActivity {
    @Override
    public void attachBaseContext(Context context) {
        // The locale is applied at base-context attach time so that every resource this activity
        // loads afterwards resolves in the chosen language.
        super.attachBaseContext(RecorderApp.helper.applyLocale(context));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_remove_ads);
        findViewById(R.id.bt_choice_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoveAdsActivity.this.startPurchase();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoveAdsActivity.this.onBackPressed();
            }
        });
    }
}
