package com.milelia.voice.nonstop.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The pager of the player and the battery guide, declared in their layouts by this class name. */
public class ViewPagerPlayer extends ViewPager {
    public ViewPagerPlayer(Context context) {
        super(context);
    }

    public ViewPagerPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
