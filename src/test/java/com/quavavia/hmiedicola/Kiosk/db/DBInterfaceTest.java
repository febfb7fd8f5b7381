/*
 * Checks that every read of DBInterface closes the cursor it gets. The test seeds one row in each
 * table, then swaps the database for KeepingDatabase, which records every cursor it hands out.
 * After each read, every recorded cursor must be closed.
 */
package com.quavavia.hmiedicola.Kiosk.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The local tables' reads: every cursor that a read asks for is closed when it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class DBInterfaceTest {

    /** Keeps each cursor that it hands to DBInterface. */
    static class KeepingDatabase extends KioskDatabase {
        /**
         * Cursors in the order they were handed out, one per read call.
         */
        final ArrayList<Cursor> given = new ArrayList<Cursor>();

        KeepingDatabase(Context context) {
            super(context);
        }

        /**
         * Records the cursor and returns the same one, so DBInterface reads and closes exactly
         * what is recorded.
         */
        Cursor keep(Cursor cursor) {
            given.add(cursor);
            return cursor;
        }

        /**
         * Each override delegates to KioskDatabase and passes the result through keep.
         */
        @Override public Cursor getPublications() { return keep(super.getPublications()); }
        @Override public Cursor getPublicationsFromServer(String categoryId) { return keep(super.getPublicationsFromServer(categoryId)); }
        @Override public Cursor getCategories() { return keep(super.getCategories()); }
        @Override public Cursor getBookmarks(int publicationId) { return keep(super.getBookmarks(publicationId)); }
        @Override public Cursor getBookmark(int publicationId, int page) { return keep(super.getBookmark(publicationId, page)); }
        @Override public Cursor getNotes(int publicationId) { return keep(super.getNotes(publicationId)); }
    }

    @Test
    public void everyReadClosesItsCursor() {
        DBInterface db = new DBInterface(RuntimeEnvironment.getApplication());
        db.insertPublication("t", "1.pdf", "d", "1", "t", "u", "7", 1, 10, "1.png", "i");
        db.insertPublicationFromServer("t", "1.pdf", "d", "1", "t", "u", "7", 1, 10, "1.png", "i", "true");
        db.insertCategory("7", "News", "i");
        // Bookmark and note arguments are ordered differently from the reads. The reads below find
        // this bookmark as publication 5, page 1, and the note under publication 5.
        db.insertBookmark(1, 5);
        db.insertNote("title", "text", 5, 1);
        KeepingDatabase keeping = new KeepingDatabase(RuntimeEnvironment.getApplication());
        // The database is swapped only after seeding, so just the reads below are recorded.
        db.database = keeping;

        assertEquals(1, db.getPublications().size());
        assertEquals(1, db.getPublicationsFromServer("7").size());
        assertEquals(1, db.getCategories().size());
        assertEquals(1, db.getBookmarks(5).size());
        assertNotNull(db.getBookmark(5, 1));
        // A miss returns null, yet its cursor is still counted and must be closed.
        assertNull(db.getBookmark(5, 2));
        assertEquals(1, db.getNotes(5).size());
        // Seven reads give seven cursors, including the empty one from the missed bookmark.
        assertEquals(7, keeping.given.size());
        for (Cursor cursor : keeping.given)
            assertTrue(cursor.isClosed());
    }
}
