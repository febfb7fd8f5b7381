/*
 * Robolectric tests of the shared alert dialogs, each opened on a fresh NetworkActivity. Each test
 * shows a dialog and checks its title and message. Some tests also press a button and check the
 * effect: a dismissal, a started settings screen, a finished activity, or a System.exit call that
 * is caught.
 */
package com.quavavia.libs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.quavavia.hmiedicola.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;

/**
 * The shared dialogs of com.quavavia.libs, shown through NetworkActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private NetworkActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NetworkActivity.class).setup().get();
    }

    private AlertDialog latest() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every lookup also checks that the latest dialog is still showing.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertTexts(AlertDialog dialog, int title, int message) {
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the work the click posted, such as dismissing, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Refuses System.exit, reporting its status, and allows everything else. */
    static class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // The status goes into the message so the test can check it was exit 0.
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void exitDialogCancelClosesAndQuitEndsTheProcess() {
        activity.showExitDialog();
        AlertDialog dialog = latest();
        assertTexts(dialog, R.string.quit, R.string.quit_question);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());

        activity.showExitDialog();
        dialog = latest();
        SecurityManager before = System.getSecurityManager();
        // Installed only around the quit click. The old manager is restored in finally, so a
        // failure here does not block System.exit elsewhere.
        System.setSecurityManager(new NoExit());
        try {
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            fail("quit did not call System.exit");
        } catch (RuntimeException e) {
            // The SecurityException may arrive wrapped by click dispatch, so the cause chain is
            // walked until it is found. If none is found, t stops at the last cause and the
            // assertion fails.
            Throwable t = e;
            while (!(t instanceof SecurityException) && t.getCause() != null)
                t = t.getCause();
            assertEquals("exit 0", t.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void internetDialogOpensWifiSettingsOrQuits() {
        activity.showInternetDialog();
        AlertDialog dialog = latest();
        assertTexts(dialog, R.string.alert_connection_title, R.string.alert_connection_body);
        // Positive starts the Wi-Fi settings for a result, and the activity keeps running.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
        assertFalse(activity.isFinishing());

        activity.showInternetDialog();
        // Negative finishes the activity.
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutAndOneButtonDialogsShowTheirTexts() {
        activity.showLogoutDialog();
        assertTexts(latest(), R.string.logout, R.string.logout_message);
        activity.showOneButtonDialog();
        // The one-button dialog uses the same quit title and question as the exit dialog.
        assertTexts(latest(), R.string.quit, R.string.quit_question);
    }
}
