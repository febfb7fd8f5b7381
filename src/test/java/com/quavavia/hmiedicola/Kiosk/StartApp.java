/*
 * Resolves the launcher activity from the package manager and runs it through setup. It then
 * advances the main looper until that activity starts another one and builds that one the same
 * way. print walks each screen's view tree and writes its visible texts to standard output.
 */
package com.quavavia.hmiedicola.Kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the Android host would: the manifest's launcher activity, with the Kiosk
 * application, against the content server stand-in started as the README says. It lets the
 * splash's delay pass and prints the screen that opened with its visible texts.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager picks whatever activity the manifest marks as MAIN
        // and LAUNCHER, so the class is never named here.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        // setup drives create, start, postCreate, resume and visible in order, like a real launch.
        Activity splash = Robolectric.buildActivity(first, launch).setup().get();
        print(splash);
        Intent next = null;
        // Up to 200 rounds, each sleeping 50 ms of real time and advancing the main looper by 100
        // ms, so about 20 s of posted delays can pass before giving up; the loop stops at the
        // first started activity.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null)
            throw new AssertionError("the splash opened no screen");
        // The next screen is built from the class named in the intent's component and run through
        // the same setup.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Twenty rounds of sleeping and draining give work on other threads time to post results
        // to the main thread before the screen is printed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(screen);
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view ends the walk for its whole subtree, since the recursion below is never
        // reached.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show what they ask
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                texts.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
        } else if (view.getContentDescription() != null) {
            texts.append("  ").append(view.getClass().getSimpleName()).append(": ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
