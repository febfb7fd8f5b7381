/*
 * Runs under Robolectric, so the files dir, SQLite and resources behave as on a device while the
 * tests call the static helpers and the database directly. Each test builds its input in code:
 * publications through the publication helper, XML answers through xml, and the database from the
 * Robolectric application. Each then checks the outputs against fixed values.
 */
package com.quavavia.hmiedicola.Kiosk;

import static org.junit.Assert.*;

import com.quavavia.hmiedicola.Kiosk.adapter.PublicationsListAdapter;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.hmiedicola.Kiosk.data.XmlParser;
import com.quavavia.hmiedicola.Kiosk.data.object.Category;
import com.quavavia.hmiedicola.Kiosk.data.object.CategoryGroup;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.hmiedicola.Kiosk.db.DBInterface;
import com.quavavia.libs.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The rules the jobs rest on: control codes, publication file state and order, prices, the XML
 * answers and the local tables' conflict rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Everything but the name and date is fixed: cnid 5, attachment length 10, status 4, an image
     * named 5.png and price 0. The name's extension and the date are what the tests vary.
     */
    private Publication publication(String name, String date) {
        return new Publication("t", name, date, "1", "application/pdf", "u", "7", 5, 10, false, 4,
                new Publication.Image("5.png", "i"), 0);
    }

    /**
     * Encodes as UTF-8 so the parser reads the same bytes a server answer would carry.
     */
    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pins exact outputs for three argument pairs and a null result for a null first argument; any
     * change to getControlCode must keep these values.
     */
    @Test
    public void controlCodeXorsTheShorterLengthAndCountsTheEqualSigns() {
        assertEquals("VVc1", ServerDialer.getControlCode("demo@example.com", "12"));
        assertEquals("AAAA0", ServerDialer.getControlCode("abc", "abc"));
        assertEquals("AAA-AAA_AA2", ServerDialer.getControlCode("xx~xx~x", "xx@xxAxyz"));
        assertNull(ServerDialer.getControlCode(null, "12"));
    }

    /**
     * The steps build on each other, because files created earlier stay on disk for the later
     * checks.
     */
    @Test
    public void publicationFileStateFollowsWhatIsOnDisk() throws Exception {
        String dir = Utils.IO.getLocalPublicationsDirPath();
        new File(dir).mkdirs();
        Publication none = publication("5.pdf", null);
        assertEquals(Publication.DL_STATE_NULL, none.getDownloadState());
        // With nothing on disk getFile still points at the .dl name derived from 5.pdf, which is
        // the pending marker the next step creates.
        assertEquals(dir + "5.dl", none.getFile().getPath());

        assertTrue(new File(dir + "5.dl").createNewFile());
        assertEquals(Publication.DL_STATE_PENDING, publication("5.pdf", null).getDownloadState());

        // The .dl file from the previous step is still there, so a finished file takes precedence
        // over the pending marker.
        assertTrue(new File(dir + "5.pdf").createNewFile());
        Publication done = publication("5.pdf", null);
        assertEquals(Publication.DL_STATE_COMPLETED, done.getDownloadState());
        assertEquals(dir + "5.pdf", done.getFile().getPath());

        // For the archive name 5.fpk the folder named after the stem is searched; the subfolder
        // inner sorts before inner.pdf, and getFile still returns the pdf, so folders are skipped.
        assertTrue(new File(dir + "5/inner").mkdirs());
        assertTrue(new File(dir + "5/inner.pdf").createNewFile());
        Publication archive = publication("5.fpk", null);
        assertEquals(Publication.DL_STATE_COMPLETED, archive.getDownloadState());
        assertEquals(dir + "5/inner.pdf", archive.getFile().getPath());
    }

    @Test
    public void publicationsOrderByDateAndRefuseAnUnreadableOne() {
        Publication older = publication("a.pdf", "Mon, 30 Nov 2026 10:00:00 +0000");
        Publication newer = publication("b.pdf", "Tue, 01 Dec 2026 09:00:00 +0100");
        // compareTo orders ascending by date, with each date's offset taken into account.
        assertTrue(older.compareTo(newer) < 0);
        assertTrue(newer.compareTo(older) > 0);
        // A null date compares equal from either side instead of throwing.
        assertEquals(0, publication("c.pdf", null).compareTo(older));
        assertEquals(0, older.compareTo(publication("e.pdf", null)));
        try {
            // An unreadable date is not treated like null: compareTo throws
            // IllegalArgumentException.
            publication("d.pdf", "yesterday").compareTo(older);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pricesKeepTwoDecimalsWithACommaAndCutTheRest() {
        assertEquals("12,50", PublicationsListAdapter.getTwoDecimalsPrice(12.5));
        // 9.999 gives 9,99, so extra decimals are cut rather than rounded up to 10,00.
        assertEquals("9,99", PublicationsListAdapter.getTwoDecimalsPrice(9.999));
        assertEquals("3,25", PublicationsListAdapter.getTwoDecimalsPrice(3.25));
    }

    @Test
    public void xmlParserReadsPublicationsAndTheCategoryTree() throws Exception {
        // A single publication that sets every attribute and child element the parser reads.
        ArrayList<Publication> publications = XmlParser.getPublicationsData(xml("<publications>"
                + "<publication cnid=\"12\" status=\"3\" new=\"true\" price=\"3.50\" category=\"7\"><title>A &amp; B</title>"
                + "<name>12.pdf</name><date>Tue, 01 Dec 2026 10:00:00 +0000</date><version>2</version>"
                + "<attachment type=\"application/pdf\" url=\"http://h/12.pdf\" length=\"12345\"/>"
                + "<image name=\"12.png\" url=\"http://h/12.png\"/></publication></publications>"));
        Publication p = publications.get(0);
        assertEquals(1, publications.size());
        // The entity is decoded and the text trimmed.
        assertEquals("A & B", p.getTitle());
        assertEquals(12, p.getCnid());
        // The status attribute 3 is expected to equal STATUS_CANBUY.
        assertEquals(Publication.STATUS_CANBUY, p.getStatus());
        assertTrue(p.isNew());
        assertEquals(3.5, p.getPrice(), 0);
        assertEquals("7", p.getCategoryId());
        assertEquals(12345, p.getAttachmentLength());
        assertEquals("http://h/12.pdf", p.getAttachmentUrl());
        assertEquals("12.png", p.getImage().getName());
        assertEquals("Tue, 01 Dec 2026 10:00:00 +0000", p.getDate());

        // A top-level category, then a group holding one category, then another top-level
        // category.
        String categories = "<categories><category id=\"all_pubs\" name=\"All\" image=\"\"/>"
                + "<group id=\"g1\" name=\"More\" image=\"\"><category id=\"9\" name=\"Travel\" image=\"http://h/9.png\"/></group>"
                + "<category id=\"7\" name=\"News\" image=\"http://h/7.png\"/></categories>";
        ArrayList<Category> flip = XmlParser.getHearstFlipCategoriesData(xml(categories));
        // The nested category 9 is excluded, so News sits at index 1 once the group is skipped.
        assertEquals(2, flip.size());
        assertEquals("News", flip.get(1).getName());
        assertEquals("http://h/7.png", flip.get(1).getImage());
        ArrayList<Object> groups = XmlParser.getHearstCatContainerData(xml(categories));
        assertEquals(1, groups.size());
        assertEquals("9", ((CategoryGroup) groups.get(0)).getCategories().get(0).getId());
        // The mixed list keeps document order: category, group, category.
        ArrayList<Object> all = XmlParser.getCategoriesData(xml(categories));
        assertEquals(Category.class, all.get(0).getClass());
        assertEquals(CategoryGroup.class, all.get(1).getClass());
        assertEquals("7", ((Category) all.get(2)).getId());
    }

    @Test
    public void tablesKeepTheFirstRowOfACnidAndClearOneCategory() {
        // Built on the Robolectric application, so the tables live in its SQLite database.
        DBInterface db = new DBInterface(RuntimeEnvironment.getApplication());
        // In the order PublicationsListActivity passes them: image name, image URL, then "true"/"false".
        db.insertPublicationFromServer("first", "1.pdf", "d", "1", "t", "u", "7", 1, 10, "1.png", "i", "true");
        // Same cnid 1 as the row before, with a different title and new flag; the checks expect
        // this row to be ignored.
        db.insertPublicationFromServer("second", "1.pdf", "d", "1", "t", "u", "7", 1, 10, "1.png", "i", "false");
        db.insertPublicationFromServer("other", "2.pdf", "d", "1", "t", "u", "8", 2, 10, "2.png", "i", "false");
        ArrayList<Publication> seven = db.getPublicationsFromServer("7");
        assertEquals(1, seven.size());
        assertEquals("first", seven.get(0).getTitle());
        assertEquals("1.png", seven.get(0).getImage().getName());
        // The string true in the last argument is read back as isNew.
        assertTrue(seven.get(0).isNew());

        // Only rows of category 7 are cleared; category 8 keeps its row.
        db.clearPublicationsFromServerByCategoryId("7");
        assertEquals(0, db.getPublicationsFromServer("7").size());
        assertEquals(1, db.getPublicationsFromServer("8").size());

        db.insertCategory("7", "News", "i");
        // A second insert with the same category id keeps the first name.
        db.insertCategory("7", "Again", "i");
        assertEquals(1, db.getCategories().size());
        assertEquals("News", db.getCategories().get(0).getName());
    }
}
