/*
 * Robolectric tests of the launch through SplashscreenActivity. Each test resets the app and
 * starts a local server, which is stopped afterwards. Each test then waits for the splash to hand
 * over to LoginActivity.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import static com.quavavia.hmiedicola.Kiosk.activity.KioskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.libs.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * The start, from the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        resetApp();
        startServer();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void firstStartOnlineWithoutCredentialsWipesDownloadsAndOpensLogin() throws Exception {
        // A file left in the publications directory before launch, used to show that a first start
        // with no credentials deletes downloads.
        File leftover = new File(Utils.IO.getLocalPublicationsDirPath(), "old.pdf");
        leftover.getParentFile().mkdirs();
        assertTrue(leftover.createNewFile());
        setOnline(true);

        // Building the splash is enough to load the typefaces, set the app mode and wipe the
        // leftover file, all checked before waiting for the login screen.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        assertNotNull(Kiosk.TYPE_FACE_NORMAL);
        assertNotNull(Kiosk.TYPE_FACE_ADOBE);
        assertEquals(Kiosk.MODE_ECOMMERCE, Kiosk.APP_MODE);
        assertFalse(leftover.exists());
        waitForNext(splash, LoginActivity.class);
    }

    @Test
    public void splashLeftDuringItsDelayOpensTheNextScreenWhenTheUserReturns() throws Exception {
        setOnline(true);
        ActivityController<SplashscreenActivity> controller = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        // Leaves the splash before its delay runs out. Five seconds of looper time then pass
        // without any next screen being started while it is stopped.
        controller.pause().stop();
        settleTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());

        // Returning to the splash still opens the login screen.
        controller.restart().start().resume();
        waitForNext(controller.get(), LoginActivity.class);
    }
}
