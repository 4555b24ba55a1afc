package com.milelia.voice.nonstop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android would, with Robolectric as the host: resolves the launcher intent,
 * starts that activity and each activity it starts, prints every screen's class and visible
 * texts, and writes a PNG of each screen under target/screens/. Run by the README's start
 * command; kept out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        Intent next = launcher.setClassName(launcher.getPackage(), found.get(0).activityInfo.name);
        for (int screen = 1; next != null && screen <= 5; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            ShadowLooper.idleMainLooper();
            show(activity, screen);
            next = nextScreen(activity);
            if (next == null) {
                // The user reads the notice and taps "Got it", as on a device.
                int gotIt = activity.getResources().getIdentifier("ll_got_it", "id", activity.getPackageName());
                View button = gotIt == 0 ? null : activity.findViewById(gotIt);
                if (button != null && button.performClick()) {
                    next = nextScreen(activity);
                }
            }
        }
    }

    /** The next activity of this app that {@code activity} started (a permission request is the system's). */
    private static Intent nextScreen(Activity activity) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getPackageName().equals(activity.getPackageName())) {
                return started;
            }
        }
        return null;
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + ": " + activity.getClass().getName());
        printTexts(root);
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("  picture: " + out);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
