/*
 * Runs a two-page swipeable guide that shows how to exempt the app from battery optimization, then
 * opens the matching system settings screen. Each page is a GuideFragment built from a page index
 * and an image, served in list order by GuidePagerAdapter. The page-change listener keeps the back
 * arrow, the action button label and the two page dots in step with the current page. The action
 * button moves from page 0 to page 1. On page 1 it tries the battery-optimization settings, then
 * the battery-saver settings, then PermissionGuideMoreActivity, and finishes this activity
 * whichever one opens.
 */
package com.milelia.voice.nonstop.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.RecorderApp;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.utils.ViewPagerPlayer;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.FragmentPagerBase;

public class PermissionGuideActivity extends FragmentActivity {
    public ViewPagerPlayer pager;

    public void attachBaseContext(Context context) {
        // The context is wrapped by the app's locale helper before it is attached, so every
        // getString call in this activity and its fragments resolves against the returned context.
        super.attachBaseContext(RecorderApp.helper.applyLocale(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove title bar
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_permission_guide);

        final ImageView close = findViewById(R.id.finish_guide);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ImageView back = findViewById(R.id.back_guide);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumping to page 0 triggers onPageSelected, which hides this arrow again.
                pager.setCurrentItem(0);
            }
        });

        final TextView goTo = findViewById(R.id.tv_go_to);

        // The field is assigned here, before any listener can run, because the back listener reads
        // it through the field rather than a local.
        pager = findViewById(R.id.pager);

        final ImageView firstDot = findViewById(R.id.ic_dot_first);
        final ImageView secondDot = findViewById(R.id.ic_dot_second);
        // List order sets the page index, and the listener and action button below rely on it:
        // index 0 is the first page and index 1 is the last.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(GuideFragment.newInstance(0, R.drawable.guide_1));
        fragments.add(GuideFragment.newInstance(1, R.drawable.guide_2));

        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any position from 1 up is treated as the last page. onPageSelected does not fire
                // for the initial page, so the state shown before the first swipe comes from the
                // layout.
                if (position >= 1) {
                    back.setVisibility(View.VISIBLE);
                    goTo.setText(R.string.bo_goto_set);

                    //change style 2 dots
                    secondDot.setImageResource(AppUtils.getAttrResId(PermissionGuideActivity.this, R.attr.IconPage));
                    firstDot.setImageResource(AppUtils.getAttrResId(PermissionGuideActivity.this, R.attr.IconPageUnselect));

                } else {
                    // INVISIBLE, unlike GONE, keeps the arrow's space, so the dots and label do
                    // not shift between pages.
                    back.setVisibility(View.INVISIBLE);
                    goTo.setText(R.string.next);

                    //change style 2 dots
                    firstDot.setImageResource(AppUtils.getAttrResId(PermissionGuideActivity.this, R.attr.IconPage));
                    secondDot.setImageResource(AppUtils.getAttrResId(PermissionGuideActivity.this, R.attr.IconPageUnselect));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        goTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positions 0 and 1 are handled, and any other position leaves the click with
                // no effect.
                switch (pager.getCurrentItem()) {
                    case 0:
                        pager.setCurrentItem(1);
                        break;
                    case 1:
                        // Each startActivity throws when no activity resolves the intent. That
                        // failure moves on to the next, more general screen, and finally to the
                        // in-app text guide.
                        try {
                            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        } catch (Exception e) {
                            try {
                                startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                            } catch (Exception ex) {
                                Intent intent = new Intent(PermissionGuideActivity.this, PermissionGuideMoreActivity.class);
                                startActivity(intent);
                            }
                        } finally {
                            // The finally block runs after whichever start succeeds, so the guide
                            // always closes once the user leaves page 1.
                            finish();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Serves the fragments created in onCreate as they are. The page count is the list size, so
     * every page of the guide is defined by that list.
     */
    public class GuidePagerAdapter extends FragmentPagerBase {

        public ArrayList<Fragment> fragments;

        public GuidePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Delegates unchanged to the base adapter's position handling.
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    public static class GuideFragment extends Fragment {

        /**
         * The index and drawable go in the arguments bundle because Fragment arguments are kept
         * when the system recreates the fragment.
         */
        public static GuideFragment newInstance(int index, int drawable) {
            GuideFragment f = new GuideFragment();
            Bundle args = new Bundle();
            args.putInt("index", index);
            args.putInt("drawable", drawable);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_guide, null);
            // Without arguments the bare layout is returned, with no page number, title or image
            // filled in.
            if (getArguments() == null) {
                return v;
            }
            int index = getArguments().getInt("index");

            TextView numberPage = v.findViewById(R.id.number_page);
            TextView titleGuide = v.findViewById(R.id.title_guide);
            ImageView videoGuide = v.findViewById(R.id.video_content_guide);

            String textHighlight = "";
            String title = "";
            // This default stays in use when the stored theme value is not 0, 1 or 2.
            String highlight = "<font color='#ff1844'>";
            //get theme color
            int theme = RecorderPreference.getThemeColor(getContext());
            // Each known theme value picks a font tag whose colour marks the words to tap in the
            // title.
            switch (theme) {
                case 0:
                    highlight = "<font color='#ff1844'>";
                    break;
                case 1:
                    highlight = "<font color='#057BFF'>";
                    break;
                case 2:
                    highlight = "<font color='#1e88e5'>";
                    break;
            }

            videoGuide.setImageResource(getArguments().getInt("drawable"));
            // Index 0 builds the first page's text, and any other index builds the second page's.
            if (index == 0) {
                numberPage.setText(String.valueOf(1));
                textHighlight = getString(R.string.bo_all_apps);
                // Joins the localized settings segments with " -> " and wraps only the item to tap
                // in the highlight tag, which is closed right after it.
                title = getString(R.string.action_settings) + " -> " + getString(R.string.bo_battery) + " -> " + getString(R.string.bo_battery_optimization) + ". " +
                        getString(R.string.bo_click) + " " + highlight + textHighlight + "</font>";
            } else {
                numberPage.setText(String.valueOf(2));
                textHighlight = getString(R.string.bo_not_optimized);
                String name = getString(R.string.app_name);
                // The app name and the option to choose are each wrapped in their own highlight
                // tag.
                title = getString(R.string.bo_find) + " " + highlight + name + "</font>, " + getString(R.string.bo_then) + " " + highlight + textHighlight + "</font>";
            }
            // Html.fromHtml turns the font tags into coloured spans, so the markup itself never
            // shows on screen.
            titleGuide.setText(Html.fromHtml(title));

            return v;
        }
    }
}
