/*
 * Robolectric tests that drive PdfReaderActivity through its real views and dispatched touch
 * events. Each test resets the app, writes a sample or broken PDF, starts the activity with the
 * extras it reads, then taps, clicks, swipes or long-presses. It then checks the current page,
 * panel visibility, bookmark rows, the clipboard, toasts and started intents. Helpers map PDF
 * points and thumbnail indexes to view pixels, and idle() runs posted main-looper work before
 * assertions. Bookmark state is checked both in DBInterface under PUB and through the bookmark
 * button's background resource.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import static com.quavavia.hmiedicola.Kiosk.activity.KioskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.db.DBInterface;
import com.quavavia.hmiedicola.Kiosk.dialog.BookmarksDialog;
import com.radaee.reader.PDFReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Reading a PDF, bookmarks, finding text, copying text and following links.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Publication id passed as the pub_id extra and used as the key of every bookmark lookup
     * below.
     */
    static final int PUB = 42;

    @Before
    public void setUp() {
        resetApp();
    }

    /** Opens the reader as PublicationsListActivity.startNewPdfReader does. */
    private PdfReaderActivity open(File pdf) {
        // pub_path is the PDF's directory with a trailing slash, for example the files dir
        // followed by "/".
        Intent i = new Intent(context(), PdfReaderActivity.class);
        i.putExtra("pdf_path", pdf.getPath());
        i.putExtra("pub_path", pdf.getParent() + "/");
        i.putExtra("pub_id", PUB);
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // runs any work it posted.
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, i).setup().get();
        idle();
        return reader;
    }

    private PdfReaderActivity openSample() throws Exception {
        // Later assertions rely on this document having three pages, "page" on each page, "Cover
        // page" as page 0's text and a link on page 2.
        File pdf = new File(context().getFilesDir(), "7.pdf");
        makePdf(pdf);
        return open(pdf);
    }

    private static void idle() {
        // Advances the paused main-looper clock by one second and runs every task due by then, so
        // delayed runnables up to one second fire.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void touch(View v, int action, long down, float x, float y) {
        // All events of one gesture share the same downTime, with the current time as eventTime
        // and no meta state. The event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v, float x, float y) {
        // Down and up come at the same point with no looper time between them, so the reader sees
        // a tap rather than a long press.
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down, x, y);
        touch(v, MotionEvent.ACTION_UP, down, x, y);
    }

    /** Taps the reader where the PDF point (px, py) of the shown page lies. */
    private static void tapPage(PdfReaderActivity a, float px, float py) {
        PDFReader r = a.findViewById(R.id.pdfReader);
        float pw = r.PDFGetDoc().GetPageWidth(a.pageno), ph = r.PDFGetDoc().GetPageHeight(a.pageno);
        // Assumes the page is fitted whole into the view and centred. PDF y grows upward, so it is
        // flipped with ph - py. Example: a 400x800 view and a 200x400 page give scale 2, and the
        // point (50, 50) maps to x = 0 + 100 = 100 and y = 0 + 350 * 2 = 700.
        float scale = Math.min(r.getWidth() / pw, r.getHeight() / ph);
        tap(r, (r.getWidth() - pw * scale) / 2 + px * scale, (r.getHeight() - ph * scale) / 2 + (ph - py) * scale);
    }

    /** Taps the thumbnail of page in the strip. */
    private static void tapThumb(PdfReaderActivity a, int page) {
        // Each thumbnail cell is 100dp wide. The tap lands mid-cell, 10px from the top, so at
        // density 1 page 2 is tapped at x = 250.
        float cell = 100 * a.getResources().getDisplayMetrics().density;
        tap(a.findViewById(R.id.pdfThumb), cell * page + cell / 2, 10);
    }

    private static int bg(View v) {
        // Robolectric records the resource a drawable was inflated from, so the button's state is
        // compared by drawable id rather than by pixels.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void readOpensPdfTapTogglesPanelBackClosesFindBarThenLeaves() throws Exception {
        PdfReaderActivity a = openSample();
        PDFReader r = a.findViewById(R.id.pdfReader);
        // The thumbnail tap below then moves the reader to page 2 directly.
        assertEquals(3, r.PDFGetDoc().GetPageCount());
        tapThumb(a, 2);
        assertEquals(2, a.pageno);

        View panel = a.findViewById(R.id.layoutPanelOptions);
        assertEquals(View.VISIBLE, panel.getVisibility());
        tapPage(a, 200, 300);
        // Hiding completes only after posted work runs, while showing (checked without idling) is
        // immediate.
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        tapPage(a, 200, 300);
        assertEquals(View.VISIBLE, panel.getVisibility());

        a.findViewById(R.id.buttonFind).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutFindText).getVisibility());
        // ShadowActivity.getCurrentFocus only returns what it was told; the window's focus is real.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        assertTrue(a.findViewById(R.id.editTextFindText).isFocused());
        a.onBackPressed();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.layoutFindText).getVisibility());
        // The first back only closes the find bar; the activity keeps running.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.buttonFind).performClick();
        assertTrue(a.findViewById(R.id.editTextFindText).isFocused());
        // A second click on the find button closes the bar again, so the button toggles it.
        a.findViewById(R.id.buttonFind).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.layoutFindText).getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingOrDamagedFileShowsItsErrorAndStays() throws Exception {
        // This file is never created, so opening it must fail with the access error.
        PdfReaderActivity a = open(new File(context().getFilesDir(), "none.pdf"));
        assertEquals("access denied or invalid file path", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        File bad = new File(context().getFilesDir(), "bad.pdf");
        // Bytes that exist on disk but are not a PDF give the format error instead.
        write(bad, "not a pdf at all".getBytes(StandardCharsets.UTF_8));
        a = open(bad);
        assertEquals("damaged or invalid format", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void bookmarkButtonAddsAndRemovesCurrentPageBookmark() throws Exception {
        PdfReaderActivity a = openSample();
        DBInterface db = new DBInterface(a);
        View button = a.findViewById(R.id.buttonAddBookmark);
        // Moves to page 1, so the button below acts on the bookmark (PUB, 1).
        tapThumb(a, 1);

        // Each click flips the bookmark of the current page: red after adding, white after
        // removing.
        button.performClick();
        assertNotNull(db.getBookmark(PUB, 1));
        assertEquals(R.drawable.button_bookmark_red, bg(button));
        button.performClick();
        assertNull(db.getBookmark(PUB, 1));
        assertEquals(R.drawable.button_bookmark_white, bg(button));
    }

    private BookmarksDialog openBookmarks(PdfReaderActivity a) {
        a.findViewById(R.id.buttonBookmarks).performClick();
        idle();
        // The cast holds only if the bookmarks button's dialog is the latest one shown.
        return (BookmarksDialog) ShadowDialog.getLatestDialog();
    }

    private static String label(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textViewBmNumberPage)).getText().toString();
    }

    @Test
    public void bookmarksDialogListsThumbsGoesToPageSwipeDeletesBackRefreshesIcon() throws Exception {
        PdfReaderActivity a = openSample();
        DBInterface db = new DBInterface(a);
        View button = a.findViewById(R.id.buttonAddBookmark);
        // Bookmarks the cover (page 0), then moves to page 2. The white icon there shows the icon
        // follows the current page only.
        button.performClick();
        tapThumb(a, 2);
        assertEquals(R.drawable.button_bookmark_white, bg(button));
        button.performClick();

        BookmarksDialog dialog = openBookmarks(a);
        ListView list = dialog.findViewById(R.id.listViewBookmarks);
        assertEquals(2, list.getChildCount());
        // The cover row uses the cover string, while other rows show the page number as plain
        // digits.
        assertEquals(a.getString(R.string.cover), label(list, 0));
        assertEquals("2", label(list, 1));
        for (int row = 0; row < 2; row++) {
            ImageView thumb = list.getChildAt(row).findViewById(R.id.imageViewBmThumbPage);
            assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
        }

        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Past half the row and past the touch slop (rows are narrow under legacy text metrics).
        int far = 1 + row.getWidth() + ViewConfiguration.get(a).getScaledTouchSlop();
        // Swipes right along the middle of row 1 from x = 1 through the halfway point, which
        // removes that bookmark.
        touch(list, MotionEvent.ACTION_DOWN, down, 1, y);
        touch(list, MotionEvent.ACTION_MOVE, down, far / 2f, y);
        touch(list, MotionEvent.ACTION_MOVE, down, far, y);
        touch(list, MotionEvent.ACTION_UP, down, far, y);
        idle();
        assertNull(db.getBookmark(PUB, 2));
        assertNotNull(db.getBookmark(PUB, 0));
        assertEquals(1, list.getAdapter().getCount());
        // The button stays red while the dialog is open, and it switches to white (page 2 no
        // longer bookmarked) only once the dialog is closed.
        assertEquals(R.drawable.button_bookmark_red, bg(button));
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.button_bookmark_white, bg(button));

        dialog = openBookmarks(a);
        list = dialog.findViewById(R.id.listViewBookmarks);
        // Clicking the cover row jumps to page 0 and closes the dialog, and the icon turns red
        // because page 0 is still bookmarked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals(0, a.pageno);
        assertEquals(R.drawable.button_bookmark_red, bg(button));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void findNextPreviousAndEnterMoveThroughPagesWithText() throws Exception {
        PdfReaderActivity a = openSample();
        a.findViewById(R.id.buttonFind).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutFindText).getVisibility());
        EditText text = a.findViewById(R.id.editTextFindText);
        View next = a.findViewById(R.id.buttonFindNext);

        // A query of only spaces does not move the reader.
        text.setText("   ");
        next.performClick();
        assertEquals(0, a.pageno);

        // "page" is on all three pages, so a step the wrong way lands elsewhere ("kiosk", on pages
        // 1 and 2 only, cannot tell next from previous).
        text.setText("page");
        next.performClick();
        assertEquals(1, a.pageno);
        next.performClick();
        assertEquals(2, a.pageno);
        a.findViewById(R.id.buttonFindPrev).performClick();
        assertEquals(1, a.pageno);
        // The keyboard's action key and Enter each move one match, wrapping round. Their key events
        // reach the field only with window focus.
        a.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        idle();
        // Masks the action bits out of imeOptions to send the same editor action the keyboard
        // would, moving from page 1 to 2.
        text.onEditorAction(text.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        idle();
        assertEquals(2, a.pageno);
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Enter on page 2, the last match, wraps round to page 0.
        assertEquals(0, a.pageno);

        text.setText("alpha");
        // From page 0 the next match of "alpha" is page 1.
        next.performClick();
        assertEquals(1, a.pageno);
    }

    private static void longPress(PDFReader r) {
        long down = SystemClock.uptimeMillis();
        touch(r, MotionEvent.ACTION_DOWN, down, 100, 100);
        // Holds the press for 1000 ms of looper time before lifting, long enough for the reader to
        // treat it as a long press.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        touch(r, MotionEvent.ACTION_UP, down, 100, 100);
    }

    @Test
    public void longPressCopiesPageTextAndLinkOpensBrowser() throws Exception {
        PdfReaderActivity a = openSample();
        PDFReader r = a.findViewById(R.id.pdfReader);
        View menu = a.findViewById(R.id.layoutLongPressMenu);
        assertEquals(View.GONE, menu.getVisibility());
        longPress(r);
        assertEquals(View.VISIBLE, menu.getVisibility());

        a.findViewById(R.id.buttonCopy).performClick();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // Copy puts page 0's text on the primary clip, shows the copying toast, and the menu hides
        // after idling.
        assertEquals("Cover page", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copying_message), ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(View.GONE, menu.getVisibility());

        tapThumb(a, 2);
        // The PDF point (50, 50) on page 2 lies on a link, which opens as an ACTION_VIEW intent.
        tapPage(a, 50, 50);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/more"), view.getData());
    }

    @Test
    public void backClosesLongPressMenuBeforeLeaving() throws Exception {
        PdfReaderActivity a = openSample();
        longPress(a.findViewById(R.id.pdfReader));
        // Back closes the long-press menu first and does not finish the activity.
        a.onBackPressed();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.layoutLongPressMenu).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void linksOpenMailtoAndIgnoreOtherSchemes() throws Exception {
        PdfReaderActivity a = openSample();
        // Neither an ftp link nor text without a scheme starts any activity, while a mailto link
        // does.
        a.OnOpenURI("ftp://example.com/file");
        a.OnOpenURI("no scheme");
        assertNull(shadowOf(a).getNextStartedActivity());
        a.OnOpenURI("mailto:desk@example.com");
        assertEquals(Uri.parse("mailto:desk@example.com"), shadowOf(a).getNextStartedActivity().getData());
    }
}
