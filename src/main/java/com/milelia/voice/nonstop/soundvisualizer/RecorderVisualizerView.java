package com.milelia.voice.nonstop.soundvisualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The level meter of the main screen: one vertical bar per level, newest on the right, scrolling
 * left as levels come in. A level is the mean absolute sample of a block (0..32768).
 */
public class RecorderVisualizerView extends View {
    private static final float MAX_LEVEL = 8000f;
    private final ArrayList<Float> levels = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;

    public RecorderVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = 2 * context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.rgb(0x07, 0xbc, 0xff));
        paint.setStrokeWidth(barWidth);
    }

    public void clear() {
        levels.clear();
    }

    public void addAmplitude(float amplitude) {
        levels.add(amplitude);
        int max = maxBars();
        while (levels.size() > max) {
            levels.remove(0);
        }
    }

    public void addAmplitudes(float[] amplitudes) {
        for (float amplitude : amplitudes) {
            addAmplitude(amplitude);
        }
    }

    private int maxBars() {
        // Before the first layout the width is 0; keep enough for a wide screen until then.
        return getWidth() > 0 ? (int) (getWidth() / (2 * barWidth)) + 1 : 1000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        float x = getWidth() - barWidth;
        for (int i = levels.size() - 1; i >= 0 && x >= 0; i--) {
            float half = Math.min(1f, levels.get(i) / MAX_LEVEL) * middle;
            canvas.drawLine(x, middle - half - 1, x, middle + half + 1, paint);
            x -= 2 * barWidth;
        }
    }
}
