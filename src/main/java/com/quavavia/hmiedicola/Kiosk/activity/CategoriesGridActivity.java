/*
 * Shows a grid of categories and routes taps to publication lists, login, info or logout. Each
 * resume rebuilds the layout, reads the "Switch" extra to choose the flip list or the cat list,
 * and starts a background load. Online, the load fetches from the server and stores the flip list
 * in the database; offline, it reads the stored categories back. Without saved credentials, only a
 * free-editions button is shown. Login state lives in Kiosk's static fields, and the two category
 * lists are static, so every instance of this activity shares them.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.adapter.CategoriesGridViewAdapter;
import com.quavavia.hmiedicola.Kiosk.data.DownloadTask;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.hmiedicola.Kiosk.data.object.Category;
import com.quavavia.hmiedicola.Kiosk.data.object.CategoryGroup;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.hmiedicola.Kiosk.db.DBInterface;
import com.quavavia.libs.NetworkActivity;
import com.quavavia.libs.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CategoriesGridActivity extends NetworkActivity implements View.OnClickListener, DownloadTask.OnDownloadFinishListener {
    /**
     * Log entries from this activity appear under ServerDialer's simple name.
     */
    private static final String _TAG = ServerDialer.class.getSimpleName();
    private static final int INFO_ACTIVITY = 1;
    /**
     * Request code given to startActivityForResult for LoginActivity and matched again in
     * onActivityResult.
     */
    public static final int LOGIN_ACTIVITY = 2;
    /**
     * False selects the flip category list and true selects the cat list; container() sets it from
     * the "Switch" extra.
     */
    public boolean isContainer = false;
    ImageButton buttonInfo;
    ImageButton imageButtonLogin;
    ImageButton imageButtonExit;
    ImageButton btnFreeViews;

    CategoriesGridViewAdapter gridViewAdapter;
    GridView gridViewCategory;
    DBInterface dbInterface;
    LoadDataTask loadDataTask;
    LoadOnLineCategoriesTask loadOnlineCategoriesTask;
    LoadOfflineCategoriesTask loadOfflineCategoriesTask;
    /**
     * Static, so a list loaded by one instance stays visible to the next; onPostExecute feeds it
     * to the grid adapter.
     */
    static ArrayList<Category> categoriesFlipContainer;
    /**
     * Holds Objects, and the online task reads the first element as a CategoryGroup.
     */
    static ArrayList<Object> categoriesCatContainer;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No layout is set here; onResume calls createUi, which sets the content view and finds
        // every view the other methods use.
        super.onCreate(savedInstanceState);
    }


    /**
     * Builds a plain-text summary of the device and hands it to an ACTION_SEND chooser; any
     * exception is only printed, and then no chooser appears.
     */
    private void doEmailWithDeviceInfo() {
        try {
            String model = android.os.Build.MODEL;
            String device = android.os.Build.MANUFACTURER;
            String brand = android.os.Build.BRAND;
            String Device = android.os.Build.DEVICE;
            String Product = android.os.Build.PRODUCT;
            int os_ve = Build.VERSION.SDK_INT;
            // Screen Resolution
            Point point = new Point();
            // getSize gives the display size in pixels, which goes into the "Display" line of the
            // body.
            this.getWindowManager().getDefaultDisplay().getSize(point);
            int width = point.x;
            int height = point.y;
            // Screen Sizes
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float widthDpi = metrics.xdpi;
            float heightDpi = metrics.ydpi;
            // Physical size is pixels divided by dots per inch, per axis; a 6 by 8 inch screen
            // gives a diagonal of sqrt(36 + 64) = 10.
            float widthInches = widthPixels / widthDpi;
            float heightInches = heightPixels / heightDpi;
            double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
            String diagonalInchesValues = "";
            if (diagonalInches >= 10) {
                // 10" diagonalInchesValues
                diagonalInchesValues = "10 inch";
            } else if (diagonalInches >= 7) {
                // 7" diagonalInchesValues
                diagonalInchesValues = "7 inch";
            } else {
                if (diagonalInches < 8)
                    diagonalInchesValues = "small screen";
                else if (diagonalInches == 8)
                    diagonalInchesValues = "8 inch";
                else
                    diagonalInchesValues = "big screen";
            }
            // String.format uses the default locale, so a comma-decimal locale gives "10,00"; the
            // replace turns that into "10.00".
            diagonalInchesValues = String.format("%.2f", diagonalInches);
            diagonalInchesValues = diagonalInchesValues.replace(",", ".");

            // The type is text/html, but the body is plain text joined with newline characters.
            Intent testIntent = new Intent(Intent.ACTION_SEND);
            String type = "text/html";
            testIntent.setType(type);
            String emailBody = "Model = " + model
                    + "\nDevice Manufacturer = " + device + "\nBrand = "
                    + brand + "\nDevice = " + Device + "\nProduct = "
                    + Product + "\nApi = " + String.valueOf(os_ve)
                    + "\nDisplay = " + String.valueOf(width) + "x"
                    + String.valueOf(height) + " pixels, "
                    + diagonalInchesValues + " inches";

            testIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"contact@kiosk.example"});
            testIntent.putExtra(Intent.EXTRA_SUBJECT, "Device Info");
            testIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(Intent.createChooser(testIntent, "Invia Email"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful login result. It reads the app mode from resources, and online it
     * starts LoadDataTask to log in against the server. Offline it copies the stored credentials
     * into Kiosk without any server check. Index 0 is the username and index 1 the password. A
     * null array leaves the current Kiosk values unchanged.
     */
    private void takeCredentialsFromShared() {
        Kiosk.APP_MODE = getResources().getInteger(R.integer.app_mode);

        if (isConnectedToInternet()) {
            Kiosk.NETWORK_MODE = Kiosk.MODE_ONLINE;
            this.loadData();
        } else {

            Kiosk.NETWORK_MODE = Kiosk.MODE_OFFLINE;
            String[] credentials = null;

            // An app_mode value other than 0 or 1 matches no case, so credentials stays null.
            switch (Kiosk.APP_MODE) {
                case Kiosk.MODE_ECOMMERCE:
                    credentials = Utils.Login.getEcommerceCredentials();
                    break;

                case Kiosk.MODE_ENTERPRISE:
                    credentials = Utils.Login.getEnterpriseCredentials();
                    break;
            }

            if (credentials != null) {
                Kiosk.LOGIN_USERNAME = credentials[0];
                Kiosk.LOGIN_PASSWORD = credentials[1];
            }
        }
    }

    @Override
    protected void onStop() {
        // The flag is set on every stop and cleared again when loadData starts a new task.
        loadDataTaskIsCancelled = true;
        super.onStop();
    }

    private void loadData() {
        // A fresh task is made on each call because an AsyncTask instance can run only once.
        loadDataTask = new LoadDataTask();
        loadDataTaskIsCancelled = false;
        loadDataTask.execute();
    }

    boolean loadDataTaskIsCancelled = false;

    /**
     * Logs in with the stored credentials off the UI thread. The Kiosk credential fields are set
     * only when ServerDialer.login returns true. Any exception is swallowed, so a failed login
     * leaves the fields as they were.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String credentials[];

                switch (Kiosk.APP_MODE) {
                    case Kiosk.MODE_ENTERPRISE:
                        credentials = Utils.Login.getEnterpriseCredentials();

                        if (credentials != null) {
                            if (isConnectedToInternet()) {
                                if (ServerDialer.login(credentials[0], credentials[1])) {
                                    Kiosk.LOGIN_USERNAME = credentials[0];
                                    Kiosk.LOGIN_PASSWORD = credentials[1];
                                }
                            }

                        }
                        break;
                    // Last case, so the missing break has no effect; it differs from the
                    // enterprise case only in the log line.
                    case Kiosk.MODE_ECOMMERCE:
                        credentials = Utils.Login.getEcommerceCredentials();

                        if (credentials != null) {
                            if (isConnectedToInternet()) {
                                if (ServerDialer.login(credentials[0], credentials[1])) {
                                    Kiosk.LOGIN_USERNAME = credentials[0];
                                    Kiosk.LOGIN_PASSWORD = credentials[1];

                                    Log.i(_TAG, "Logged in correctly");
                                }
                            }
                        }
                }
            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Rebuilds the layout for the new configuration; through initialize this also resets the
     * publications map and restarts the category load.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        createUi();
        checkForLogin();

    }

    /**
     * The order matters. setContentView must come first so the findViewById calls find their
     * views. initialize must run before credentialsControl, because it assigns the buttons that
     * credentialsControl changes.
     */
    private void createUi() {
        setContentView(R.layout.activity_categories_grid);

        TextView tvLogo = (TextView) findViewById(R.id.tvLogoDown);
        tvLogo.setTypeface(Kiosk.TYPE_FACE_ADOBE);

        // container() sets isContainer before initialize starts the task that reads it.
        container();
        initialize();
        credentialsControl();
    }


    /**
     * Every resume recreates the whole UI, so returning from another activity refetches categories
     * and reapplies the login state.
     */
    @Override
    public void onResume() {
        super.onResume();
        createUi();
        checkForLogin();
        credentialsControl();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Brings the login and exit buttons into line with credentials that may have changed while
        // the activity was visible.
        credentialsControl();

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Counts the user as logged in only when both the username and the password are non-null. Then
     * the login button is hidden, the exit button shown, and true returned; otherwise the reverse.
     */
    private boolean credentialsControl() {
        if (Kiosk.LOGIN_USERNAME != null && Kiosk.LOGIN_PASSWORD != null) {
            imageButtonLogin.setVisibility(View.GONE);
            imageButtonExit.setVisibility(View.VISIBLE);
            return true;
        } else {
            imageButtonLogin.setVisibility(View.VISIBLE);
            imageButtonExit.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Missing extras or a missing "Switch" key both give false, the flip list.
     */
    public void container() {
        android.os.Bundle extra = getIntent().getExtras();

        if (extra != null && extra.containsKey("Switch")) {
            isContainer = extra.getBoolean("Switch");
        } else {
            isContainer = false;
        }
    }

    private void initialize() {
        // Replaced with an empty map on each call, so any publications loaded before are dropped
        // from this shared field.
        Kiosk.PUBLICATIONS_ALL = new HashMap<String, ArrayList<Publication>>();
        dbInterface = new DBInterface(this);

        imageButtonLogin = (ImageButton) findViewById(R.id.imageButtonLogin);
        imageButtonLogin.setOnClickListener(this);

        buttonInfo = (ImageButton) findViewById(R.id.buttonInfo);
        buttonInfo.setOnClickListener(this);

        imageButtonExit = (ImageButton) findViewById(R.id.imageButtonExit);
        imageButtonExit.setOnClickListener(this);

        gridViewCategory = (GridView) findViewById(R.id.gridViewCategory);

        btnFreeViews = (ImageButton) findViewById(R.id.btnFreeViews);
        btnFreeViews.setOnClickListener(this);

        // Connectivity is checked at call time, and the result picks the server or the database as
        // the source of categories.
        if (isConnectedToInternet()) {
            loadOnlineData();
        } else {
            loadOfflineData();
        }
    }

    /**
     * The label is bolded through Html.fromHtml, with the username after it. INVISIBLE keeps the
     * view's space in the layout, where GONE would not.
     */
    private void checkForLogin() {
        TextView tvUserName = (TextView) findViewById(R.id.tvUserName);
        if (Kiosk.LOGIN_PASSWORD != null && Kiosk.LOGIN_USERNAME != null) {
            tvUserName.setVisibility(View.VISIBLE);
            tvUserName.setText(Html.fromHtml("<b>" + getString(R.string.user_login) + "</b> " + Kiosk.LOGIN_USERNAME));
        } else {
            tvUserName.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * setCancelable(false) means the back key cannot dismiss the dialog; only "yes" acts, and "no"
     * just closes it.
     */
    private void logout_question() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(this.getResources().getString(R.string.exit)).setCancelable(false).setMessage(this.getResources().getString(R.string.exit_message))
                .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                        goneExitButton();
                    }
                }).setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    private void goneExitButton() {
        imageButtonExit.setVisibility(View.GONE);

    }

    /**
     * Wipes local state in order: the downloaded publications directory, the stored credentials
     * for the current app mode, the in-memory map and flags, the credentials in Kiosk, and both
     * publication tables. Then it starts LoginActivity, not for a result, so this activity stays
     * in the back stack.
     */
    private void logout() {


        Utils.IO.deleteDirectory(new File(Utils.IO.getLocalPublicationsDirPath()));

        switch (Kiosk.APP_MODE) {
            case Kiosk.MODE_ENTERPRISE:
                Utils.Login.resetEnterpriseCredentials();
                break;

            case Kiosk.MODE_ECOMMERCE:
                Utils.Login.resetEcommerceCredentials();
                break;
        }

        // Clearing before the reassignment also empties the old map for any code that still holds
        // a reference to it.
        Kiosk.PUBLICATIONS_ALL.clear();
        Kiosk.PUBLICATIONS_ALL = null;
        Kiosk.PUBLICATIONS_ALL = new HashMap<String, ArrayList<Publication>>();
        Kiosk.Is_Logout = true;
        Kiosk.Loaded_Publications_In_Table = false;
        Kiosk.LOGIN_USERNAME = null;
        Kiosk.LOGIN_PASSWORD = null;

        dbInterface.clearPublicationsTable();
        dbInterface.clearPublicationsFromServerTable();
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));

    }

    @Override
    protected void onRestart() {
        // Warns when the activity comes back to the foreground with no connection; onResume then
        // takes the offline path.
        if (!isConnectedToInternet()) {
            Toast.makeText(this, getString(R.string.alert_connection_title), Toast.LENGTH_LONG).show();
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the online task is cancelled; cancel(true) also interrupts its background thread if
        // it is running.
        if (loadOnlineCategoriesTask != null) {
            loadOnlineCategoriesTask.cancel(true);
        }
    }

    /**
     * Without both credentials no fetch happens: the grid is hidden and only the free-editions
     * button shows.
     */
    private void loadOnlineData() {
        if (Kiosk.LOGIN_USERNAME != null && Kiosk.LOGIN_PASSWORD != null) {
            btnFreeViews.setVisibility(View.GONE);
            gridViewCategory.setVisibility(View.VISIBLE);
            loadOnlineCategoriesTask = new LoadOnLineCategoriesTask();
            loadOnlineCategoriesTask.execute();
        } else {
            btnFreeViews.setVisibility(View.VISIBLE);
            gridViewCategory.setVisibility(View.GONE);
        }
    }

    /**
     * Same gating as loadOnlineData, but the categories come from the local database.
     */
    private void loadOfflineData() {
        if (Kiosk.LOGIN_USERNAME != null && Kiosk.LOGIN_PASSWORD != null) {
            btnFreeViews.setVisibility(View.GONE);
            gridViewCategory.setVisibility(View.VISIBLE);
            loadOfflineCategoriesTask = new LoadOfflineCategoriesTask();
            loadOfflineCategoriesTask.execute();
        } else {
            btnFreeViews.setVisibility(View.VISIBLE);
            gridViewCategory.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonInfo:
                Intent intent = new Intent(this, InfoActivity.class);
                startActivity(intent);
                break;
            case R.id.imageButtonExit:
                logout_question();

                break;
            case R.id.imageButtonLogin:
                Intent intentLogin = new Intent(this, LoginActivity.class);
                // The result arrives in onActivityResult under LOGIN_ACTIVITY.
                startActivityForResult(intentLogin, LOGIN_ACTIVITY);
                break;
            case R.id.btnFreeViews:
                // Opens the publication list with the fixed id "freepubs" and a fixed title in
                // place of a category.
                openPubblicationListActivity("freepubs", "Edizione Gratuite");
                break;

            default:
                // Tiles carry their data in the tag, in the form id~name; "12~Sport" gives id "12"
                // and name "Sport". The id "altre" opens a new instance with Switch inverted,
                // toggling between the flip and cat lists. A tag without "~" throws at index 1, and
                // a null tag throws.
                if (v.getTag().toString().split("~")[0].equals("altre")) {
                    Intent intentContainer = new Intent(getBaseContext(), CategoriesGridActivity.class);
                    intentContainer.putExtra("Switch", !isContainer);
                    startActivity(intentContainer);
                } else {
                    String category_id = v.getTag().toString().split("~")[0];
                    String category_name = v.getTag().toString().split("~")[1];
                    openPubblicationListActivity(category_id, category_name);
                }

        }
    }

    /**
     * Passes the id and name as string extras under "category_id" and "category_name".
     */
    private void openPubblicationListActivity(String category_id, String category_name) {
        Intent publicationListIntent = new Intent(this, PublicationsListActivity.class);
        publicationListIntent.putExtra("category_id", category_id);
        publicationListIntent.putExtra("category_name", category_name);
        startActivity(publicationListIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on LOGIN_ACTIVITY with RESULT_OK. Online, takeCredentialsFromShared logs in
        // asynchronously, so the Kiosk credentials may still be null when the exit button becomes
        // visible.
        switch (requestCode) {
            case LOGIN_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    imageButtonLogin.setVisibility(View.GONE);
                    takeCredentialsFromShared();
                    imageButtonExit.setVisibility(View.VISIBLE);
                }
        }
    }

    /**
     * Fetches one category list from the server in the background, stores the flip list in the
     * database, and binds the fetched list to the grid on the UI thread.
     */
    private class LoadOnLineCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The flip instance fetches the flip list and the container instance the cat list.
            // When offline, the flip list keeps what it held.
            if(!isContainer) {

                if (isConnectedToInternet()) {
                    // Here on the server is connected
                    categoriesFlipContainer = ServerDialer.getHearstFlipCategoriesList(Kiosk.LOGIN_USERNAME);
                }
            }
            else {
                categoriesCatContainer = ServerDialer.getHearstCatCategoriesList(Kiosk.LOGIN_USERNAME);

            }

            // Runs off the UI thread. The category table is refilled only from a non-empty flip
            // list, so a failed fetch keeps the stored categories for offline use.
            storeDownloadedFromServerCategories();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            // The activity is passed twice to the adapter, as the context and as the third
            // argument.
            if (!isContainer) {
                if (categoriesFlipContainer != null) {
                    gridViewAdapter = new CategoriesGridViewAdapter(CategoriesGridActivity.this, categoriesFlipContainer, CategoriesGridActivity.this);
                    gridViewCategory.setAdapter(gridViewAdapter);
                }
            } else {
                // A null or empty cat list leaves the grid without a new adapter.
                if (categoriesCatContainer != null && !categoriesCatContainer.isEmpty()) {

                    // Only the first group is used. The list must start with a CategoryGroup, or
                    // this throws.
                    CategoryGroup group = (CategoryGroup) categoriesCatContainer.get(0);
                    ArrayList<Category> categoriesCatogory = group.getCategories();
                    gridViewAdapter = new CategoriesGridViewAdapter(CategoriesGridActivity.this, categoriesCatogory, CategoriesGridActivity.this);
                    gridViewCategory.setAdapter(gridViewAdapter);
                }

            }
        }

        /**
         * Clears the table first, then inserts each category's id, name and image in list order,
         * so the table mirrors the last non-empty list fetched.
         */
        private void storeDownloadedFromServerCategories() {
            if (categoriesFlipContainer != null && !categoriesFlipContainer.isEmpty()) {
                dbInterface.clearCategoriesTable();
                for (Category category : categoriesFlipContainer) {
                    dbInterface.insertCategory(category.getId(), category.getName(), category.getImage());

                }
            }
        }

    }

    /**
     * Download notifications are ignored here.
     */
    @Override
    public void onDownloadFinish(Publication publication, int state) {

    }

    /**
     * Reads the stored categories into the shared flip list and shows them. It uses the flip list
     * in both container modes.
     */
    private class LoadOfflineCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A null result leaves categoriesFlipContainer as it was, possibly a list from an
            // earlier load.
            if (dbInterface.getCategories() != null) {
                categoriesFlipContainer = dbInterface.getCategories();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (categoriesFlipContainer != null) {
                // An empty stored list shows the connection alert instead of an empty grid.
                if (categoriesFlipContainer.size() >= 1) {
                    gridViewAdapter = new CategoriesGridViewAdapter(CategoriesGridActivity.this, categoriesFlipContainer, CategoriesGridActivity.this);
                    gridViewCategory.setAdapter(gridViewAdapter);
                } else {
                    Toast.makeText(CategoriesGridActivity.this, getString(R.string.alert_connection_title), Toast.LENGTH_LONG).show();
                }

            }
        }
    }


}
