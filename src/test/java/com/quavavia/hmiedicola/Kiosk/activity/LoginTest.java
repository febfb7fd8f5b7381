/*
 * Tests the login, registration and splash screens against the local content server, whose
 * catalogue knows two users, one with a password full of query-string characters. Login must
 * refuse empty fields at once and a wrong password or an answer that is no code after the server
 * replies, and store accepted credentials both in Utils.Login and in Kiosk's static fields. It
 * then opens the grid or, when started for a result, only returns RESULT_OK. Registration gets a
 * password from the server; the splash picks the grid or login from stored credentials and
 * connectivity.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import static com.quavavia.hmiedicola.Kiosk.activity.KioskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.libs.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/**
 * Log in and register, and the splash's choice of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        resetApp();
        startServer();
        setOnline(true);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * waitForNext polls because the splash may start its next screen after setup has returned;
     * with no credentials stored by this test it must pick login.
     */
    private LoginActivity loginFromSplash() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        return waitForNext(splash, LoginActivity.class);
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Polls the latest toast, for messages that appear only after a server reply.
     */
    private void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginRefusesEmptyAndWrongThenStoresCredentialsAndOpensGrid() throws Exception {
        LoginActivity login = loginFromSplash();

        type(login, R.id.editTextEmail, USER);
        login.findViewById(R.id.buttonLogin).performClick();
        // The empty-password toast is checked without waiting: it comes before any request is
        // made.
        assertEquals(login.getString(R.string.specify_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextPassword, "wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        waitForToast(login.getString(R.string.login_error));
        assertNull(Utils.Login.getEcommerceCredentials());

        type(login, R.id.editTextPassword, PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        // The screen finishing marks a successful login; only then are the stored and static
        // credentials checked, and the grid must be the screen started.
        waitFor(login::isFinishing);

        assertArrayEquals(new String[]{USER, PASSWORD}, Utils.Login.getEcommerceCredentials());
        assertEquals(USER, Kiosk.LOGIN_USERNAME);
        assertEquals(PASSWORD, Kiosk.LOGIN_PASSWORD);
        next(login, CategoriesGridActivity.class);
    }

    /**
     * ODD_PASSWORD contains &, space, #, % and +, each of which a query string would cut off or
     * change; the catalogue accepts it only as typed, so a finished login and the unchanged static
     * password show it arrived intact.
     */
    @Test
    public void loginSendsReservedCharactersAsTypedAndRefusesAnAnswerThatIsNoCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editTextEmail, ODD_USER);
        type(login, R.id.editTextPassword, ODD_PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(ODD_PASSWORD, Kiosk.LOGIN_PASSWORD);

        // The content server is swapped for a plain one on the same port that answers 200 with an
        // HTML page, which login must treat as a refusal. stop(0) in finally frees the port at
        // once.
        stopServer();
        HttpServer page = plainServer(appPort(), "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8));
        try {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.editTextEmail, USER);
            type(login, R.id.editTextPassword, PASSWORD);
            login.findViewById(R.id.buttonLogin).performClick();
            waitForToast(login.getString(R.string.login_error));
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void loginForACallerReturnsOkAndSigninFillsTheFields() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Giving the screen a caller makes it return a result instead of opening the grid, which
        // the final assertNull checks.
        shadowOf(login).setCallingActivity(new ComponentName(login, CategoriesGridActivity.class));

        login.findViewById(R.id.buttonSignin).performClick();
        Intent signin = shadowOf(login).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        // Hands back the sign-in screen's result as Android would after it finishes; its extras
        // fill the two fields.
        shadowOf(login).receiveResult(signin, Activity.RESULT_OK,
                new Intent().putExtra("username", USER).putExtra("password", PASSWORD));
        assertEquals(USER, ((EditText) login.findViewById(R.id.editTextEmail)).getText().toString());
        assertEquals(PASSWORD, ((EditText) login.findViewById(R.id.editTextPassword)).getText().toString());

        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerRefusesEmptyFieldsAndReturnsTheNewPassword() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        type(signin, R.id.editTextSigninEmail, "mario@example.com");
        signin.findViewById(R.id.buttonSigninSignin).performClick();
        // The missing full name is reported at once, before any request.
        assertEquals(signin.getString(R.string.specify_fullname), ShadowToast.getTextOfLatestToast());

        type(signin, R.id.editTextSigninFullname, "Mario Rossi");
        signin.findViewById(R.id.buttonSigninSignin).performClick();
        // The wait dialog is an AlertDialog too: wait for the one that follows it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(signin::isFinishing);
        Intent result = shadowOf(signin).getResultIntent();
        assertEquals("mario@example.com", result.getStringExtra("username"));
        String password = result.getStringExtra("password");
        // The password is generated by the server, so the expected message is built from the one
        // returned, and a real login with it proves the account exists.
        assertEquals(signin.getString(R.string.signed_in_correctly, password), shadowOf(dialog).getMessage().toString());
        assertTrue(ServerDialer.login("mario@example.com", password));
    }

    @Test
    public void registerShowsTheServersRefusals() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        type(signin, R.id.editTextSigninFullname, "Reader One");

        // The catalogue already lists USER, so the server refuses it; the full name typed above
        // stays for the second try.
        type(signin, R.id.editTextSigninEmail, USER);
        signin.findViewById(R.id.buttonSigninSignin).performClick();
        waitForToast(signin.getString(R.string.email_already_registered));

        type(signin, R.id.editTextSigninEmail, "no-at-sign");
        signin.findViewById(R.id.buttonSigninSignin).performClick();
        waitForToast(signin.getString(R.string.email_not_valid));
    }

    /**
     * Online, stored credentials are copied into Kiosk's static fields before the grid opens.
     * Offline, the splash sets the network mode during setup, asserted before waiting, and still
     * opens the grid from the stored credentials, which resetApp does not clear.
     */
    @Test
    public void splashOpensTheGridWithStoredCredentialsOnlineAndOffline() throws Exception {
        Utils.Login.setEcommerceCredentials(USER, PASSWORD);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        waitForNext(splash, CategoriesGridActivity.class);
        assertEquals(USER, Kiosk.LOGIN_USERNAME);

        resetApp();
        setOnline(false);
        splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        assertEquals(Kiosk.MODE_OFFLINE, Kiosk.NETWORK_MODE);
        waitForNext(splash, CategoriesGridActivity.class);
        assertEquals(PASSWORD, Kiosk.LOGIN_PASSWORD);
    }

    /**
     * Offline with nothing stored the splash opens login. Online, stored credentials whose
     * password differs from the catalogue's are refused, so login opens and no username is set.
     */
    @Test
    public void splashOpensLoginOfflineWithoutCredentialsAndOnlineWithRefusedOnes() throws Exception {
        setOnline(false);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        waitForNext(splash, LoginActivity.class);

        setOnline(true);
        Utils.Login.setEcommerceCredentials(USER, "changed");
        splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        waitForNext(splash, LoginActivity.class);
        assertNull(Kiosk.LOGIN_USERNAME);
    }
}
