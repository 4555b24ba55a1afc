package com.milelia.voice.nonstop.progressbar;

import android.content.Context;
import android.util.AttributeSet;

import com.dinuscxj.progressbar.CircleProgressBar;

/**
 * The ring of the tab bars that shows a recording is running.
 */
public class CircleProgress extends CircleProgressBar {
    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
