/*
 * Tests the publication list screen for one category against the local content server: ordering,
 * prices and the offline copy, an empty category, downloads with their queue, pause, resume and
 * stop, deletion, in-app buying and logout. Every test starts logged in as USER. Rows are found by
 * their tag, the publication's cnid, while item reads the adapter by position. local builds paths
 * in the app's publications directory, and sameAsServer compares them byte for byte with the files
 * in the server's data directory.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import static com.quavavia.hmiedicola.Kiosk.activity.KioskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.inappbilling.IabHelper;
import com.android.inappbilling.Purchase;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.DownloadTask;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.hmiedicola.Kiosk.db.DBInterface;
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

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * A category's publications, download, delete, buy and the subscription screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationsTest {

    /**
     * loggedIn comes after resetApp, which would otherwise clear the static user again.
     */
    @Before
    public void setUp() throws Exception {
        resetApp();
        startServer();
        setOnline(true);
        loggedIn();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * Waits until the adapter is set and expected rows are laid out; expected must match the
     * category's publication count (3 for 7, 2 for 8, 1 for 9) or the wait fails after 20 seconds.
     */
    private PublicationsListActivity open(String categoryId, int expected) throws Exception {
        Intent intent = new Intent(context(), PublicationsListActivity.class)
                .putExtra("category_id", categoryId).putExtra("category_name", "Name " + categoryId);
        PublicationsListActivity activity = Robolectric.buildActivity(PublicationsListActivity.class, intent).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridViewPublications);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == expected);
        return activity;
    }

    /**
     * Searches the laid-out children by their Integer tag because positions don't follow ids: in
     * category 7 position 0 holds publication 2. Throws if the row isn't laid out.
     */
    private View row(PublicationsListActivity activity, int cnid) {
        GridView grid = (GridView) activity.findViewById(R.id.gridViewPublications);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (Integer.valueOf(cnid).equals(grid.getChildAt(i).getTag()))
                return grid.getChildAt(i);
        throw new AssertionError("no row for " + cnid);
    }

    private Publication item(PublicationsListActivity activity, int position) {
        return (Publication) ((GridView) activity.findViewById(R.id.gridViewPublications)).getAdapter().getItem(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Appends the name with no separator, so the app's directory path is expected to end with one;
     * a name such as 4/4.pdf reaches a subfolder.
     */
    private File local(String name) {
        return new File(Utils.IO.getLocalPublicationsDirPath() + name);
    }

    /**
     * A missing file gives false rather than an exception, so waitFor can keep polling.
     */
    private boolean sameAsServer(File file, String name) throws Exception {
        return file.exists() && Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(dataDir, name).toPath()));
    }

    @Test
    public void categoryListsNewestFirstWithCoversPricesAndIsKeptForOffline() throws Exception {
        PublicationsListActivity activity = open("7", 3);

        // Newest first by the catalogue's dates: publication 2, then 1, then 3.
        assertEquals(2, item(activity, 0).getCnid());
        assertEquals(1, item(activity, 1).getCnid());
        assertEquals(3, item(activity, 2).getCnid());
        // Publication 2 is a paid item, yet the test user is granted it.
        assertEquals(Publication.STATUS_GRANTED, item(activity, 0).getStatus());
        assertEquals("Name 7", ((TextView) activity.findViewById(R.id.textViewCategoryName)).getText().toString());
        // The catalogue price 2.5 shows as 2,50: two decimals with a comma.
        assertEquals(activity.getString(R.string.price_value, "2,50"), text(row(activity, 3), R.id.textViewPrice));
        assertEquals(activity.getString(R.string.size, "0"), text(row(activity, 3), R.id.textViewSize));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.imageViewLabelNew).getVisibility());
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.imageViewLabelNew).getVisibility());
        // The cover is fetched into the cache directory and then shown as a bitmap, so both are
        // awaited.
        waitFor(() -> new File(context().getCacheDir(), "1.png").exists()
                && ((ImageView) row(activity, 1).findViewById(R.id.imageViewImage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // All three publications are copied into the server table for category 7, which the
        // offline run below reads.
        assertEquals(3, new DBInterface(activity).getPublicationsFromServer("7").size());
        // A row reused for a free item drops the price it showed.
        GridView grid = (GridView) activity.findViewById(R.id.gridViewPublications);
        // Position 1 is publication 1, which is free, drawn into the row that showed publication
        // 3's 2,50.
        assertEquals("", text(grid.getAdapter().getView(1, row(activity, 3), grid), R.id.textViewPrice));

        activity.findViewById(R.id.imageButtonHelp).performClick();
        next(activity, InfoActivity.class);

        // resetApp clears only static state, so offline the screen rebuilds the list from that
        // table in the same order.
        resetApp();
        loggedIn();
        setOnline(false);
        PublicationsListActivity offline = open("7", 3);
        assertEquals(2, item(offline, 0).getCnid());
    }

    /**
     * Category 42 is not in the catalogue: with nothing to show, the list finishes and hands over
     * to the subscription screen.
     */
    @Test
    public void emptyCategoryOpensTheSubscriptionScreen() throws Exception {
        Intent intent = new Intent(context(), PublicationsListActivity.class).putExtra("category_id", "42");
        PublicationsListActivity activity = Robolectric.buildActivity(PublicationsListActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        SubscriptionActivity subscription = next(activity, SubscriptionActivity.class);
        assertTrue(shadowOf(subscription.getWindow().getDecorView()).innerText()
                .contains(subscription.getString(R.string.no_publications_found)));
    }

    @Test
    public void downloadsQueueThenShowOpenAndDeleteAndAnFpkIsUnzipped() throws Exception {
        PublicationsListActivity activity = open("7", 3);
        row(activity, 1).findViewById(R.id.buttonDownload).performClick();
        row(activity, 2).findViewById(R.id.buttonDownload).performClick();

        // The bar is visible at once after the clicks; it names the first queued title and counts
        // 1 of 2.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_download_bar).getVisibility());
        assertEquals("Free news", text(activity.findViewById(R.id.download_bar), R.id.textViewDownloadName));
        assertEquals("1/2", text(activity.findViewById(R.id.download_bar), R.id.textViewdownloadsCount));
        // Publication 2 sits at position 0; the wait ends when its file matches the server's and
        // its state is completed.
        waitFor(() -> sameAsServer(local("2.pdf"), "2.pdf") && item(activity, 0).getDownloadState() == Publication.DL_STATE_COMPLETED);
        assertTrue(sameAsServer(local("1.pdf"), "1.pdf"));
        // A finished download leaves no .dl part file behind.
        assertFalse(local("1.dl").exists());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.layoutAlreadyDownloaded).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.buttonDownload).getVisibility());

        // Category 8 shows publications 4 and 5. 4.fpk is a zip holding 4.pdf, so once downloaded
        // it appears unpacked as 4/4.pdf, and the open button passes that path to the reader.
        PublicationsListActivity sport = open("8", 2);
        row(sport, 4).findViewById(R.id.buttonDownload).performClick();
        File pdf = local("4/4.pdf");
        waitFor(() -> row(sport, 4).findViewById(R.id.layoutAlreadyDownloaded).getVisibility() == View.VISIBLE);
        assertTrue(pdf.length() > 0);
        assertFalse(local("4.dl").exists());
        row(sport, 4).findViewById(R.id.buttonOpen).performClick();
        PdfReaderActivity reader = next(sport, PdfReaderActivity.class);
        assertEquals(pdf.getPath(), reader.getIntent().getStringExtra("pdf_path"));
    }

    @Test
    public void pausedDownloadKeepsItsPartAndResumesWithARangeRequestAndStopDeletes() throws Exception {
        // Publication 6, the only one in category 9, is 24 MiB, so a download is still running
        // when pause is pressed.
        PublicationsListActivity activity = open("9", 1);
        final File partial = local("6.dl");
        // Paused before its task has even connected.
        CountDownLatch hold = new CountDownLatch(1);
        // A task blocking on the latch occupies the serial executor, so the download can be queued
        // and paused before it starts; countDown in finally frees the executor even if a click
        // throws.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        row(activity, 6).findViewById(R.id.buttonDownload).performClick();
        try {
            activity.findViewById(R.id.buttonDownloadPause).performClick();
        } finally {
            hold.countDown();
        }
        waitFor(() -> activity.findViewById(R.id.layout_download_bar).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.downloading_paused, "6.pdf"), ShadowToast.getTextOfLatestToast());

        row(activity, 6).findViewById(R.id.buttonDownload).performClick();
        // Second attempt: once some bytes are in 6.dl, pause keeps them and leaves the item
        // pending.
        waitFor(() -> partial.length() > 0);
        activity.findViewById(R.id.buttonDownloadPause).performClick();
        waitFor(() -> activity.findViewById(R.id.layout_download_bar).getVisibility() == View.GONE);
        assertEquals(Publication.DL_STATE_PENDING, item(activity, 0).getDownloadState());
        long kept = partial.length();
        // kept lies strictly between 0 and BIG_SIZE, so the part is neither empty nor the whole
        // file.
        assertTrue(kept > 0 && kept < BIG_SIZE);
        assertTrue(row(activity, 6).findViewById(R.id.buttonDownload).isEnabled());

        // Resuming must end with a file equal to the server's, which shows the kept part and the
        // rest were joined correctly.
        row(activity, 6).findViewById(R.id.buttonDownload).performClick();
        waitFor(() -> item(activity, 0).getDownloadState() == Publication.DL_STATE_COMPLETED);
        assertTrue(sameAsServer(local("6.pdf"), "6.pdf"));

        PublicationsListActivity again = open("9", 1);
        row(again, 6).findViewById(R.id.buttonDelete).performClick();
        row(again, 6).findViewById(R.id.buttonDownload).performClick();
        waitFor(() -> partial.length() > 0);
        // Stop, unlike pause, deletes the part file and resets the state to null.
        again.findViewById(R.id.buttonDownloadStop).performClick();
        waitFor(() -> again.findViewById(R.id.layout_download_bar).getVisibility() == View.GONE);
        assertEquals(Publication.DL_STATE_NULL, item(again, 0).getDownloadState());
        assertFalse(partial.exists());
    }

    /**
     * The plain server answers every request with 200 and the whole 14-byte body, ignoring any
     * range. The part already holds 9 bytes; appending the body would give 23, so the part must
     * end up holding exactly the 14 bytes of the whole file.
     */
    @Test
    public void aServerThatIgnoresTheRangeGivesTheWholeFileNotThePartTwice() throws Exception {
        byte[] whole = "the whole file".getBytes(StandardCharsets.UTF_8);
        HttpServer plain = plainServer(0, whole);
        try {
            File part = local("77.dl");
            part.getParentFile().mkdirs();
            write(part, "the whole".getBytes(StandardCharsets.UTF_8));
            // Built directly rather than taken from a list, with its URL on the plain server's
            // port and its size set to the body's length.
            Publication p = new Publication("t", "77.pdf", null, "1", "application/pdf",
                    "http://127.0.0.1:" + plain.getAddress().getPort() + "/77.pdf", "7", 77, whole.length, false,
                    Publication.STATUS_FREE, new Publication.Image("77.png", "i"), 0);
            new DownloadTask(new ProgressBar(context()), p, context()).execute();
            // settleTasks waits for the task on the serial executor and runs what it posts back.
            settleTasks();
            assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void deleteWhileAnotherScreenReloadsTheCategoryStillFindsItsList() throws Exception {
        PublicationsListActivity activity = open("7", 3);
        stopServer();
        // A socket on the app's port that accepts but never answers holds a second screen's
        // request for the same category open; the 20-second timeout keeps accept from waiting
        // forever.
        try (ServerSocket silent = new ServerSocket(appPort())) {
            silent.setSoTimeout(20000);
            Robolectric.buildActivity(PublicationsListActivity.class, activity.getIntent()).setup();
            try (Socket asked = silent.accept()) {
                // The other screen's request is under way: the list must still be there.
                row(activity, 1).findViewById(R.id.buttonDelete).performClick();
            }
        }
        // Closing the sockets ends that request; settleTasks lets it finish inside this test.
        settleTasks();
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAndBringsDownloadBack() throws Exception {
        PublicationsListActivity activity = open("7", 3);
        row(activity, 1).findViewById(R.id.buttonDownload).performClick();
        waitFor(() -> local("1.pdf").exists() && item(activity, 1).getDownloadState() == Publication.DL_STATE_COMPLETED);

        PublicationsListActivity reopened = open("7", 3);
        DBInterface db = new DBInterface(reopened);
        // Reopening shows the download stored in the publications table, one row for publication
        // 1.
        assertEquals(1, db.getPublications().size());
        row(reopened, 1).findViewById(R.id.buttonDelete).performClick();

        assertFalse(local("1.pdf").exists());
        assertEquals(0, db.getPublications().size());
        assertEquals(View.VISIBLE, row(reopened, 1).findViewById(R.id.buttonDownload).getVisibility());
        assertEquals(View.GONE, row(reopened, 1).findViewById(R.id.layoutAlreadyDownloaded).getVisibility());
    }

    @Test
    public void buyingIsRefusedUnpaidAndAPaidItemIsUnlockedOnTheServer() throws Exception {
        PublicationsListActivity activity = open("7", 3);
        // Unpaid, the click leaves publication 3 buyable both on the server and in the list.
        row(activity, 3).findViewById(R.id.buttonDownload).performClick();
        settleTasks();
        assertEquals(Publication.STATUS_CANBUY, ServerDialer.getPublicationsList(USER, PASSWORD, "7").get(2).getStatus());
        assertEquals(Publication.STATUS_CANBUY, item(activity, 2).getStatus());
        // Read back from the server table (as offline) it shows Download, but the server keeps the file.
        Publication stored = null;
        for (Publication p : new DBInterface(activity).getPublicationsFromServer("7"))
            if (p.getCnid() == 3)
                stored = p;
        new DownloadTask(new ProgressBar(activity), stored, activity).execute();
        settleTasks();
        assertFalse(stored.getFile().exists() || local("3.pdf").exists());

        // setPaidForTest marks publication 3 as paid; the first click then unlocks it on the
        // server and the second downloads it.
        IabHelper.setPaidForTest("3");
        try {
            row(activity, 3).findViewById(R.id.buttonDownload).performClick();
            waitFor(() -> item(activity, 2).getStatus() == Publication.STATUS_GRANTED);
            assertEquals(Publication.STATUS_GRANTED, ServerDialer.getPublicationsList(USER, PASSWORD, "7").get(2).getStatus());
            row(activity, 3).findViewById(R.id.buttonDownload).performClick();
            waitFor(() -> sameAsServer(local("3.pdf"), "3.pdf"));
        } finally {
            // Consumes the purchase of publication 3 so the paid mark does not remain for later
            // tests; setup is started before consuming.
            IabHelper store = new IabHelper(activity, "");
            store.startSetup(result -> { });
            store.consumeAsync(new Purchase("3"), null);
        }
    }

    /**
     * Logout from the list clears the stored credentials and the server table for category 7,
     * finishes the screen and opens login.
     */
    @Test
    public void logoutFromTheListClearsEverythingAndOpensLogin() throws Exception {
        PublicationsListActivity activity = open("7", 3);
        activity.findViewById(R.id.imageButtonExit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        assertNull(Utils.Login.getEcommerceCredentials());
        assertEquals(0, new DBInterface(activity).getPublicationsFromServer("7").size());
        next(activity, LoginActivity.class);
    }
}
