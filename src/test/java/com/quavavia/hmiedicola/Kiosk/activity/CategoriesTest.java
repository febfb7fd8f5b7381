/*
 * Drives the categories grid screen under Robolectric against the local content server started
 * from KioskTestSupport. That server's catalogue lists four categories (all_pubs, 7 News, 8 Sport,
 * altre) and one group g1 holding category 9 Travel. Each test resets the app's static state,
 * starts the server and reports Wi-Fi as connected. Tiles are read through their image view's tag,
 * written as id~name, and each started screen is followed with next, which fails if a different
 * activity was started.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import static com.quavavia.hmiedicola.Kiosk.activity.KioskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.object.Category;
import com.quavavia.hmiedicola.Kiosk.db.DBInterface;
import com.quavavia.libs.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The categories grid, free editions, logout and the info screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * Order matters: resetApp clears the static login and network fields left by an earlier test
     * in this JVM before anything reads them, and going online last sends each screen down the
     * server path unless a test turns it off.
     */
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
     * Polls until the adapter holds the expected count and the grid has laid out that many child
     * views; both are needed because getChildAt sees only views already created. Fails after
     * waitFor's 20-second limit.
     */
    private GridView gridWithTiles(CategoriesGridActivity activity, int tiles) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.gridViewCategory);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == tiles && grid.getChildCount() == tiles);
        return grid;
    }

    private void tapTile(GridView grid, int position) {
        grid.getChildAt(position).findViewById(R.id.imageViewCatImage).performClick();
    }

    @Test
    public void gridShowsServerCategoriesStoresThemAndOpensAltreAndACategory() throws Exception {
        loggedIn();
        ActivityController<CategoriesGridActivity> controller = Robolectric.buildActivity(CategoriesGridActivity.class).setup();
        CategoriesGridActivity activity = controller.get();
        // Four tiles, one per category line of the catalogue, in the catalogue's order: position 1
        // is 7~News and position 3 is altre.
        GridView grid = gridWithTiles(activity, 4);

        assertEquals("7~News", grid.getChildAt(1).findViewById(R.id.imageViewCatImage).getTag());
        // The same four categories are written to the categories table in that order, so the
        // fourth row's id is altre.
        ArrayList<Category> stored = new DBInterface(activity).getCategories();
        assertEquals(4, stored.size());
        assertEquals("altre", stored.get(3).getId());
        assertTrue(((TextView) activity.findViewById(R.id.tvUserName)).getText().toString().contains(USER));
        assertEquals(View.GONE, activity.findViewById(R.id.imageButtonLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonExit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnFreeViews).getVisibility());
        ImageView image = grid.getChildAt(1).findViewById(R.id.imageViewCatImage);
        // The category image arrives after the tiles appear, so the test waits for it before
        // checking that reusing the view clears it.
        waitFor(() -> image.getDrawable() != null);
        // A tile reused for a built-in category drops the image it showed.
        grid.getAdapter().getView(0, grid.getChildAt(1), grid);
        assertNull(image.getDrawable());

        // Position 3 is the altre tile; it starts a second grid of the same activity, and the
        // first is paused and stopped as Android would on leaving it.
        tapTile(grid, 3);
        controller.pause().stop();
        CategoriesGridActivity others = next(activity, CategoriesGridActivity.class);
        // Group g1 holds only category 9, so the second grid has a single tile.
        GridView groupGrid = gridWithTiles(others, 1);
        assertEquals("9~Travel", groupGrid.getChildAt(0).findViewById(R.id.imageViewCatImage).getTag());

        tapTile(groupGrid, 0);
        PublicationsListActivity list = next(others, PublicationsListActivity.class);
        // A plain category opens its publication list with the id and name split from the tile's
        // tag.
        assertEquals("9", list.getIntent().getStringExtra("category_id"));
        assertEquals("Travel", list.getIntent().getStringExtra("category_name"));
    }

    /**
     * With the Switch extra the grid shows group g1's category by itself, without passing through
     * the altre tile. After the server stops, a pause and resume leaves the grid with no adapter
     * once the unanswered request has ended, which settleTasks waits for.
     */
    @Test
    public void otherTopicsLoadTheirGroupOnTheirOwnAndAnEmptyAnswerLeavesTheGridEmpty() throws Exception {
        loggedIn();
        Intent intent = new Intent(context(), CategoriesGridActivity.class).putExtra("Switch", true);
        ActivityController<CategoriesGridActivity> controller = Robolectric.buildActivity(CategoriesGridActivity.class, intent).setup();
        GridView grid = gridWithTiles(controller.get(), 1);
        assertEquals("9~Travel", grid.getChildAt(0).findViewById(R.id.imageViewCatImage).getTag());

        stopServer();
        controller.pause().resume();
        settleTasks();
        assertNull(((GridView) controller.get().findViewById(R.id.gridViewCategory)).getAdapter());
    }

    @Test
    public void offlineGridComesFromTheCategoriesTable() throws Exception {
        loggedIn();
        gridWithTiles(Robolectric.buildActivity(CategoriesGridActivity.class).setup().get(), 4);
        // resetApp clears only static fields, so the rows stored by the first, online screen stay
        // in the database for the offline one, which still shows 8~Sport at position 2.
        resetApp();
        loggedIn();
        setOnline(false);

        CategoriesGridActivity activity = Robolectric.buildActivity(CategoriesGridActivity.class).setup().get();
        GridView grid = gridWithTiles(activity, 4);
        assertEquals("8~Sport", grid.getChildAt(2).findViewById(R.id.imageViewCatImage).getTag());
    }

    /**
     * No loggedIn call here: with no user the grid is hidden and the only way in is the free list,
     * opened with category id freepubs.
     */
    @Test
    public void withoutLoginOnlyFreeEditionsShowAndOpenTheFreeList() throws Exception {
        CategoriesGridActivity activity = Robolectric.buildActivity(CategoriesGridActivity.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.gridViewCategory).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageButtonExit).getVisibility());
        activity.findViewById(R.id.btnFreeViews).performClick();
        PublicationsListActivity list = next(activity, PublicationsListActivity.class);
        assertEquals("freepubs", list.getIntent().getStringExtra("category_id"));
    }

    @Test
    public void logoutDeletesDownloadsCredentialsAndTablesThenOpensLogin() throws Exception {
        loggedIn();
        CategoriesGridActivity activity = Robolectric.buildActivity(CategoriesGridActivity.class).setup().get();
        File downloaded = new File(Utils.IO.getLocalPublicationsDirPath(), "1.pdf");
        downloaded.getParentFile().mkdirs();
        assertTrue(downloaded.createNewFile());
        DBInterface db = new DBInterface(activity);
        // One row in the downloaded-publications table and one in the server table for category 7,
        // so the test can check that logout empties both.
        db.insertPublication("t", "1.pdf", "d", "1", "application/pdf", "u", "7", 1, 10, "1.png", "i");
        db.insertPublicationFromServer("t", "1.pdf", "d", "1", "application/pdf", "u", "7", 1, 10, "1.png", "i", "true");

        activity.findViewById(R.id.imageButtonExit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clean-up follows the positive button, so the checks wait until the dialog has
        // closed.
        waitFor(() -> !dialog.isShowing());

        assertFalse(downloaded.exists());
        assertNull(Utils.Login.getEcommerceCredentials());
        assertNull(Kiosk.LOGIN_USERNAME);
        assertEquals(0, db.getPublications().size());
        assertEquals(0, db.getPublicationsFromServer("7").size());
        assertEquals(View.GONE, activity.findViewById(R.id.imageButtonExit).getVisibility());
        next(activity, LoginActivity.class);
    }

    @Test
    public void infoOpensFromTheGridAndShowsTheHelp() throws Exception {
        CategoriesGridActivity activity = Robolectric.buildActivity(CategoriesGridActivity.class).setup().get();
        activity.findViewById(R.id.buttonInfo).performClick();
        InfoActivity info = next(activity, InfoActivity.class);
        assertSame(Kiosk.TYPE_FACE_ADOBE, ((TextView) info.findViewById(R.id.tvLogoDown)).getTypeface());
        assertTrue(shadowOf(info.getWindow().getDecorView()).innerText().contains(info.getString(R.string.download_info_desc)));
    }
}
