/*
 * Decides at startup which screen the kiosk opens: the categories grid when stored credentials can
 * be used, otherwise the login screen. Online, LoadDataTask checks the stored credentials against
 * the server in the background, and its result code picks the next screen after 2 s. Offline, the
 * presence of stored credentials for the current app mode decides, after 4 s, with no server
 * check. Every navigation goes through startActivityAfter, whose delayed runnable reads a flag
 * that onStop sets and onRestart clears, so a transition that falls due while the activity is
 * stopped is parked and replayed on restart. App mode, network mode and login fields are written
 * to static fields of Kiosk.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.libs.NetworkActivity;
import com.quavavia.libs.Utils;

import java.io.File;

public class SplashscreenActivity extends NetworkActivity {

    /**
     * Log tag shared by the activity and its inner task.
     */
    private static final String _TAG = SplashscreenActivity.class.getSimpleName();

    /**
     * Assigned only in loadData, so it stays null on the offline path.
     */
    LoadDataTask loadDataTask;

    /**
     * True from onStop until onRestart. The runnable in startActivityAfter reads it, so it also
     * holds back the offline navigation, not only navigations started by the task.
     */
    boolean loadDataTaskIsCancelled = false;
    /**
     * Holds at most one intent that fell due while the activity was stopped; a later parked intent
     * replaces it. onRestart clears it before replaying.
     */
    Intent skippedIntent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("bodale release", "release");

        setContentView(R.layout.activity_splashscreen);

        ((TextView)findViewById(R.id.tv_splash_center)).setTypeface(Kiosk.TYPE_FACE_ADOBE);

        // Set before anything below reads it: both the offline switch here and
        // LoadDataTask.doInBackground branch on it.
        Kiosk.APP_MODE = getResources().getInteger(R.integer.app_mode);

        // Runs synchronously on the main thread before the connectivity check and before any
        // navigation is posted.
        checkFirstAccess();

        if (isConnectedToInternet()) {
            Kiosk.NETWORK_MODE = Kiosk.MODE_ONLINE;

            loadData();
        } else {
            // Offline: reuse stored credentials if any
            Kiosk.NETWORK_MODE = Kiosk.MODE_OFFLINE;

            // Stays null for any app mode other than the two handled, which routes the user to the
            // login screen.
            String[] credentials = null;

            switch (Kiosk.APP_MODE) {
                case Kiosk.MODE_ENTERPRISE:
                    credentials = Utils.Login.getEnterpriseCredentials();
                    break;

                case Kiosk.MODE_ECOMMERCE:
                    credentials = Utils.Login.getEcommerceCredentials();
                    break;
            }

            // Index 0 is the username and index 1 the password. Offline, the stored pair is
            // accepted without asking the server.
            if (credentials != null) {
                Kiosk.LOGIN_USERNAME = credentials[0];
                Kiosk.LOGIN_PASSWORD = credentials[1];

                Intent categoriesActivityIntent = new Intent(this, CategoriesGridActivity.class);
                startActivityAfter(categoriesActivityIntent, 4000);
            } else {
                Intent loginActivityIntent = new Intent(this, LoginActivity.class);
                startActivityAfter(loginActivityIntent, 4000);
            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        // Holds any navigation still pending in startActivityAfter; onRestart lets it go on.
        loadDataTaskIsCancelled = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Cleared before the replay so the runnable posted below navigates instead of parking the
        // intent again.
        loadDataTaskIsCancelled = false;
        if (skippedIntent != null) {
            Intent intent = skippedIntent;
            skippedIntent = null;
            // A zero delay still posts the runnable to the main queue, so navigation runs after
            // onRestart returns.
            startActivityAfter(intent, 0);
        }
    }

    private void loadData() {
        // A new task on each call, because an AsyncTask instance can be executed only once.
        loadDataTask = new LoadDataTask();
        loadDataTaskIsCancelled = false;
        loadDataTask.execute();
    }

    private void checkFirstAccess() {
        // getPreferences returns preferences private to this activity, so the flag lives in this
        // activity's own file.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        // A missing key reads as true, so a fresh install, or cleared app data, counts as first
        // access.
        boolean firstAccess = sharedPreferences.getBoolean("first_access", true);
        if (firstAccess) {
            Utils.IO.deleteDirectory(new File(Utils.IO.getLocalPublicationsDirPath()));

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_access", false);
            // commit writes synchronously. The flag becomes false only after the directory
            // deletion has returned.
            editor.commit();
        }
    }

    /**
     * Posts the navigation to the main thread after timeout ms. At that time it is kept for
     * onRestart if the activity has been stopped.
     */
    private void startActivityAfter(final Intent intent, int timeout) {
        // new Handler() binds to the calling thread's looper. Every caller here runs on the main
        // thread (onCreate, onRestart, onPostExecute), so the runnable runs there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the delay expires, not when the runnable is posted. For
                // example, a stop 1 s into a 4 s wait parks the intent instead of starting it.
                if (!loadDataTaskIsCancelled) {
                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back from the next
                    // screen does not return here.
                    SplashscreenActivity.this.finish();
                } else {
                    skippedIntent = intent;
                }
            }
        }, timeout);
    }

    /**
     * Tries an automatic login with stored credentials off the main thread and returns one of four
     * result codes, which onPostExecute maps to the categories grid or to the login screen.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The AUTOMATIC codes mean the server accepted the stored credentials; the other two send
         * the user to manual login.
         */
        private static final int AUTOMATIC_ENTERPRISE_LOGIN = 0;
        private static final int ENTERPRISE_LOGIN = 1;
        private static final int AUTOMATIC_ECOMMERCE_LOGIN = 2;
        private static final int ECOMMERCE_LOGIN = 3;

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                switch (Kiosk.APP_MODE) {
                    case Kiosk.MODE_ENTERPRISE:
                        String[] enterpriseLogin = Utils.Login.getEnterpriseCredentials();
                        // Connectivity is checked again because it may have dropped between
                        // onCreate and this background run.
                        if (enterpriseLogin != null && isConnectedToInternet()) {
                            Log.d(_TAG, "Doing automatic login..");
                            // A false result falls through to the manual-login code; an exception
                            // from the call goes to the catch below.
                            if (ServerDialer.login(enterpriseLogin[0], enterpriseLogin[1])) {
                                Kiosk.LOGIN_USERNAME = enterpriseLogin[0];
                                Kiosk.LOGIN_PASSWORD = enterpriseLogin[1];
                                // Passes only when neither stored element is null.
                                if (Kiosk.LOGIN_USERNAME != null && Kiosk.LOGIN_PASSWORD != null) {
                                    return AUTOMATIC_ENTERPRISE_LOGIN;
                                }
                            }
                        }
                        return ENTERPRISE_LOGIN;

                    case Kiosk.MODE_ECOMMERCE:
                        String[] ecommerceLogin = Utils.Login.getEcommerceCredentials();
                        if (ecommerceLogin != null && isConnectedToInternet()) {
                            Log.d(_TAG, "Doing automatic login..");
                            if (ServerDialer.login(ecommerceLogin[0], ecommerceLogin[1])) {
                                Kiosk.LOGIN_USERNAME = ecommerceLogin[0];
                                Kiosk.LOGIN_PASSWORD = ecommerceLogin[1];
                                Log.i(_TAG, "Logged in correctly");
                                if (Kiosk.LOGIN_USERNAME != null && Kiosk.LOGIN_PASSWORD != null) {
                                    return AUTOMATIC_ECOMMERCE_LOGIN;
                                }
                            }
                        }
                        return ECOMMERCE_LOGIN;

                    default:
                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Reached only after an exception or an unhandled mode. Any mode other than
            // enterprise, including an unknown one, yields ECOMMERCE_LOGIN.
            if (Kiosk.APP_MODE == Kiosk.MODE_ENTERPRISE) {
                return ENTERPRISE_LOGIN;
            } else {
                return ECOMMERCE_LOGIN;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Runs on the main thread, so startActivityAfter's Handler is bound to the main
            // looper.
            switch (result) {
                case ENTERPRISE_LOGIN:
                    openLoginActivity();
                    break;
                case AUTOMATIC_ENTERPRISE_LOGIN:
                    openCategoriesGridActivity();
                    break;
                case ECOMMERCE_LOGIN:
                    openLoginActivity();
                    break;
                case AUTOMATIC_ECOMMERCE_LOGIN:
                    openCategoriesGridActivity();
                    break;
                // Any other code shows a login error and, 3 s later, finishes the activity and
                // ends the process.
                default:
                    Toast.makeText(SplashscreenActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SplashscreenActivity.this.finish();
                            System.exit(0);
                        }
                    }, 3000);
                    break;
            }

        }

        private void openCategoriesGridActivity() {
            Log.i(_TAG, "Logged in correctly");
            Intent intent = new Intent(SplashscreenActivity.this, CategoriesGridActivity.class);
            // The navigation is only posted here. It runs at least 2 s later on the same thread,
            // so the network mode set below is in place when the grid opens.
            startActivityAfter(intent, 2000);

            if (SplashscreenActivity.this.isConnectedToInternet()) {
                Kiosk.NETWORK_MODE = Kiosk.MODE_ONLINE;
            } else {
                Kiosk.NETWORK_MODE = Kiosk.MODE_OFFLINE;
            }
        }

        private void openLoginActivity() {
            Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
            // Network mode is not touched here; it keeps MODE_ONLINE, set in onCreate before the
            // task started.
            startActivityAfter(intent, 2000);
        }

    }

}
