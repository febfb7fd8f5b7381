/*
 * Keeps the kiosk's publication catalogue and reader annotations in a local SQLite database that
 * the helper creates the first time it is opened. Two tables hold publications with the same
 * fields, the server one adding an is_new value, and three more hold bookmarks, notes and
 * categories, with bookmarks and notes linked to a publication by an integer id. Each data method
 * opens the shared connection on demand and returns false or null on an exception instead of
 * throwing. Query methods return open cursors, which the caller reads and closes.
 */
package com.quavavia.hmiedicola.Kiosk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public class KioskDatabase extends SQLiteOpenHelper {
    /**
     * Log tag for the messages written when a publication insert hits a constraint exception.
     */
    private static final String _TAG = KioskDatabase.class.getSimpleName();

    /**
     * Name of the database file the helper opens or creates.
     */
    private static final String DATABASE_NAME = "kiosk_db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade, which changes no
     * tables.
     */
    private static final int DATABASE_VERSION  = 1;

    /**
     * cnid is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid: the cnid passed in
     * becomes the row id that insert returns, and a second row with the same cnid breaks the key.
     */
    private static final String CREATE_PUBLICATIONS_TABLE =
            "CREATE TABLE "   + PublicationsTable.TABLE_NAME + "("
                    + PublicationsTable.CNID  + " INTEGER PRIMARY KEY, "
                    + PublicationsTable.TITLE + " TEXT, "
                    + PublicationsTable.NAME  + " TEXT, "
                    + PublicationsTable.DATE + " TEXT, "
                    + PublicationsTable.VERSION + " TEXT, "
                    + PublicationsTable.ATTACHMENT_TYPE  + " TEXT, "
                    + PublicationsTable.ATTACHMENT_URL  + " TEXT, "
                    + PublicationsTable.CATEGORY_ID + " TEXT, "
                    + PublicationsTable.ATTACHMENT_LENGTH  + " INTEGER, "
                    + PublicationsTable.IMAGE_NAME  + " TEXT, "
                    + PublicationsTable.IMAGE_URL  + " TEXT);";

    /**
     * Same columns as the publications table plus is_new, so a publication can be moved between
     * the two tables without reshaping.
     */
    private static final String CREATE_PUBLICATIONS_FROM_SERVER_TABLE =
            "CREATE TABLE "   + PublicationsFromServerTable.TABLE_NAME + "("
                    + PublicationsFromServerTable.CNID  + " INTEGER PRIMARY KEY, "
                    + PublicationsFromServerTable.TITLE + " TEXT, "
                    + PublicationsFromServerTable.NAME  + " TEXT, "
                    + PublicationsFromServerTable.DATE + " TEXT, "
                    + PublicationsFromServerTable.VERSION + " TEXT, "
                    + PublicationsFromServerTable.ATTACHMENT_TYPE  + " TEXT, "
                    + PublicationsFromServerTable.ATTACHMENT_URL  + " TEXT, "
                    + PublicationsFromServerTable.CATEGORY_ID + " TEXT, "
                    + PublicationsFromServerTable.ATTACHMENT_LENGTH  + " INTEGER, "
                    + PublicationsFromServerTable.IMAGE_NAME  + " TEXT, "
                    + PublicationsFromServerTable.IMAGE_URL  + " TEXT, "
                    + PublicationsFromServerTable.IS_NEW   + " TEXT);";

    /**
     * Column names shared by the CREATE statement and the insert and delete methods; renaming one
     * only affects databases created afterwards, because onUpgrade alters nothing.
     */
    public interface PublicationsTable extends BaseColumns {
        String TABLE_NAME       = "publications";

        String CNID             = "cnid";
        String TITLE            = "title";
        String NAME             = "name";
        String DATE             = "date";
        String VERSION          = "version";
        String ATTACHMENT_TYPE  = "attachment_type";
        String ATTACHMENT_URL   = "attachment_url";
        String CATEGORY_ID      = "categoryId";
        String ATTACHMENT_LENGTH = "attachment_length";
        String IMAGE_NAME       = "image_name";
        String IMAGE_URL        = "image_url";

        String[] COLUMNS = {_ID, TITLE, NAME, DATE, VERSION,
                ATTACHMENT_TYPE, ATTACHMENT_URL, CATEGORY_ID,
                CNID, ATTACHMENT_LENGTH, IMAGE_NAME, IMAGE_URL};
    }

    /**
     * Column names for the server table, kept equal to those of PublicationsTable except for
     * IS_NEW.
     */
    public interface PublicationsFromServerTable extends BaseColumns {
        String TABLE_NAME = "publications_from_server";

        String CNID = "cnid";
        String TITLE = "title";
        String NAME = "name";
        String DATE = "date";
        String VERSION = "version";
        String ATTACHMENT_TYPE = "attachment_type";
        String ATTACHMENT_URL = "attachment_url";
        String CATEGORY_ID = "categoryId";
        String ATTACHMENT_LENGTH = "attachment_length";
        String IMAGE_NAME = "image_name";
        String IMAGE_URL = "image_url";
        /**
         * Stored as TEXT exactly as the caller passes it; no conversion to a boolean happens here.
         */
        String IS_NEW = "is_new";

        String[] COLUMNS = {_ID, TITLE, NAME, DATE, VERSION,
                ATTACHMENT_TYPE, ATTACHMENT_URL, CATEGORY_ID,
                CNID, ATTACHMENT_LENGTH,
                IMAGE_NAME, IMAGE_URL, IS_NEW};
    }

    /**
     * The AUTOINCREMENT _id is the key deleteBookmark uses. Nothing in the schema makes the pair
     * of page and publication unique, so adding the same page twice gives two rows.
     */
    private static final String CREATE_BOOKMARKS_TABLE =
            "CREATE TABLE "   + BookmarksTable.TABLE_NAME + "("
                    + BookmarksTable._ID  + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BookmarksTable.N_PAGE  + " INTEGER, "
                    + BookmarksTable.ID_PUBLICATION  + " INTEGER);";

    public interface BookmarksTable extends BaseColumns {
        String TABLE_NAME = "bookmarks";

        String N_PAGE = "n_page";
        String ID_PUBLICATION = "id_publication";

        String[] COLUMNS = {_ID, N_PAGE, ID_PUBLICATION};
    }

    /**
     * Notes get an AUTOINCREMENT _id, the key that updateNote and deleteNote match on.
     */
    private static final String CREATE_NOTES_TABLE =
            "CREATE TABLE "   + NotesTable.TABLE_NAME + "("
                    + NotesTable._ID  + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NotesTable.TEXT + " TEXT, "
                    + NotesTable.TITLE  + " TEXT, "
                    + NotesTable.ID_PUBLICATION  + " INTEGER, "
                    + NotesTable.PAGE  + " INTEGER );";

    public interface NotesTable extends BaseColumns {
        String TABLE_NAME       = "notes";

        String TITLE            = "title";
        String TEXT             = "text";
        String ID_PUBLICATION   = "id_publication";
        String PAGE             = "page";

        String[] COLUMNS = {_ID, TITLE, TEXT, ID_PUBLICATION, PAGE};
    }

    /**
     * Categories are keyed by their name text, so a second insert with an existing name fails.
     */
    private static final String CREATE_CATEGORIES_TABLE =
            "CREATE TABLE "   + CategoriesTable.TABLE_NAME + "("
                    + CategoriesTable.NAME  + " TEXT PRIMARY KEY, "
                    + CategoriesTable.VALUE  + " TEXT, "
                    + CategoriesTable.IMAGE + " TEXT);";

    public interface CategoriesTable extends BaseColumns {
        String TABLE_NAME       = "categories";

        String NAME             = "name";
        String VALUE            = "value";
        String IMAGE            = "image";


        String[] COLUMNS = {_ID, NAME, VALUE, IMAGE};
    }

    /**
     * Opens nothing by itself; the file is created or opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    KioskDatabase(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, and the helper wraps it in a
        // transaction, so all five tables are created together or none are.
        db.execSQL (CREATE_PUBLICATIONS_TABLE);
        db.execSQL (CREATE_PUBLICATIONS_FROM_SERVER_TABLE);
        db.execSQL (CREATE_BOOKMARKS_TABLE);
        db.execSQL (CREATE_NOTES_TABLE);
        db.execSQL (CREATE_CATEGORIES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema migrations.
    }

    /**
     * Inserts one row with CONFLICT_IGNORE and returns true only if a row id comes back. Calling
     * it twice with cnid 42 gives true, then false, because the second insert is skipped and
     * insertWithOnConflict returns -1. Any other exception also gives false.
     */
    public boolean insertPublication (String title, String name, String date, String version,
                                      String attachmentType, String attachmentUrl, String categoryId,
                                      int cnid, int attachmentLength, String imageName, String imageUrl){
        boolean inserted = false;
        try{
            ContentValues cv = new ContentValues();
            cv.put(PublicationsTable.TITLE, title);
            cv.put(PublicationsTable.NAME, name);
            cv.put(PublicationsTable.DATE, date);
            cv.put(PublicationsTable.VERSION, version);
            cv.put(PublicationsTable.ATTACHMENT_TYPE, attachmentType);
            cv.put(PublicationsTable.ATTACHMENT_URL, attachmentUrl);
            cv.put(PublicationsTable.CATEGORY_ID, categoryId);
            cv.put(PublicationsTable.CNID, cnid);
            cv.put(PublicationsTable.ATTACHMENT_LENGTH, attachmentLength);
            cv.put(PublicationsTable.IMAGE_NAME, imageName);
            cv.put(PublicationsTable.IMAGE_URL, imageUrl);

            // getWritableDatabase reuses the connection the helper keeps open and creates the
            // tables first if the file is new.
            long code = this.getWritableDatabase().insertWithOnConflict(PublicationsTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

            if (code > -1 )
                inserted = true;
        } catch (SQLiteConstraintException ce){
            Log.d(_TAG, "Trying to storing publication already saved. pub_id: " + cnid);
        } catch (Exception e){}
        return inserted;
    }

    /**
     * Works like insertPublication but targets the server table and also stores isNew; a repeated
     * cnid again yields false without overwriting the existing row.
     */
    public boolean insertPublicationFromServer (String title, String name, String date, String version,
                                      String attachmentType, String attachmentUrl, String categoryId,
                                      int cnid, int attachmentLength, String imageName, String imageUrl, String isNew){
        boolean inserted = false;
        try{
            ContentValues cv = new ContentValues();
            cv.put(PublicationsFromServerTable.TITLE, title);
            cv.put(PublicationsFromServerTable.NAME, name);
            cv.put(PublicationsFromServerTable.DATE, date);
            cv.put(PublicationsFromServerTable.VERSION, version);
            cv.put(PublicationsFromServerTable.ATTACHMENT_TYPE, attachmentType);
            cv.put(PublicationsFromServerTable.ATTACHMENT_URL, attachmentUrl);
            cv.put(PublicationsFromServerTable.CATEGORY_ID, categoryId);
            cv.put(PublicationsFromServerTable.CNID, cnid);
            cv.put(PublicationsFromServerTable.ATTACHMENT_LENGTH, attachmentLength);
            cv.put(PublicationsFromServerTable.IMAGE_NAME, imageName);
            cv.put(PublicationsFromServerTable.IMAGE_URL, imageUrl);
            cv.put(PublicationsFromServerTable.IS_NEW, isNew);

            long code = this.getWritableDatabase().insertWithOnConflict(PublicationsFromServerTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

            if (code > -1 )
                inserted = true;
        } catch (SQLiteConstraintException ce){
            Log.d(_TAG, "Trying to storing publication already saved. pub_id: " + cnid);
        } catch (Exception e){}
        return inserted;
    }

    /**
     * Uses plain insert, which reports a failure, such as a name that already exists, by returning
     * -1 instead of throwing, so the method returns false.
     */
    public boolean insertCategory (String name, String value, String image){
        boolean inserted = false;
        try{
            ContentValues cv = new ContentValues();
            cv.put(CategoriesTable.NAME, name);
            cv.put(CategoriesTable.VALUE, value);
            cv.put(CategoriesTable.IMAGE, image);
            long id = getWritableDatabase().insert(CategoriesTable.TABLE_NAME, null, cv);

            if (id > -1 )
                inserted = true;
        } catch (SQLiteConstraintException ce){
        } catch (Exception e){
        }
        return inserted;
    }

    /**
     * Each call adds a new row with its own _id, even if that page is already bookmarked;
     * getBookmark can check for an existing one first.
     */
    public boolean insertBookmark (int n_page, int id_publication){
        boolean inserted = false;
        try{
            ContentValues cv = new ContentValues();
            cv.put(BookmarksTable.N_PAGE, n_page);
            cv.put(BookmarksTable.ID_PUBLICATION, id_publication);
            long id = getWritableDatabase().insert(BookmarksTable.TABLE_NAME, null, cv);

            if (id > -1 )
                inserted = true;
        } catch (Exception e){
        }
        return inserted;
    }

    /**
     * Returns true once the note row is written; the new _id itself is not passed back to the
     * caller.
     */
    public boolean insertNote (String title, String text, int id_publication, int page){
        boolean inserted = false;
        try{
            ContentValues cv = new ContentValues();
            cv.put(NotesTable.TITLE, title);
            cv.put(NotesTable.TEXT, text);
            cv.put(NotesTable.ID_PUBLICATION, id_publication);
            cv.put(NotesTable.PAGE, page);
            long id = getWritableDatabase().insert(NotesTable.TABLE_NAME, null, cv);

            if (id > -1 )
                inserted = true;
        } catch (Exception e){

        }
        return inserted;
    }

    /**
     * Overwrites all four fields of the note whose _id matches. The int is written straight into
     * the where clause, so id 7 gives "_id=7".
     */
    public boolean updateNote (int id, String title, String text, int id_publication, int page){
        boolean updated = false;
        try{
            ContentValues cv = new ContentValues();
            cv.put(NotesTable.TITLE, title);
            cv.put(NotesTable.TEXT, text);
            cv.put(NotesTable.ID_PUBLICATION, id_publication);
            cv.put(NotesTable.PAGE, page);
            long n = getWritableDatabase().update(NotesTable.TABLE_NAME, cv, "_id=" + id, null);

            if (n > -1 )
                updated = true;
        } catch (Exception e){

        }
        return updated;
    }

    /**
     * Returns every row and column of the publications table, or null if the query throws. The
     * cursor stays open until the caller closes it.
     */
    public Cursor getPublications(){
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + PublicationsTable.TABLE_NAME + ";", null
            );
            return cursor;
        } catch (Exception e){ return null;}
    }

    /**
     * categoryId is bound as a parameter and compared as text with category_id, so "3" matches
     * rows stored with "3". String.valueOf turns a null argument into the text "null".
     */
    public Cursor getPublicationsFromServer(String categoryId){
        try {
            String query = "SELECT * FROM " + PublicationsFromServerTable.TABLE_NAME
                    + " WHERE " + PublicationsFromServerTable.CATEGORY_ID + "=?";
            Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(categoryId)});
            return cursor;
        } catch (Exception e){ return null;}
    }

    /**
     * Returns one publication's bookmarks sorted by page number, lowest first; the int id is
     * written straight into the SQL.
     */
    public Cursor getBookmarks(int id_publication){
        try {
            String query = "SELECT * FROM " + BookmarksTable.TABLE_NAME
                    + " WHERE " + BookmarksTable.ID_PUBLICATION + "=" + id_publication + " ORDER BY " + BookmarksTable.N_PAGE + " ASC;";
            Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
            return cursor;
        } catch (Exception e){ return null;}
    }

    /**
     * Matches on both publication and page, so an empty cursor means that page has no bookmark,
     * and duplicate inserts show up as more than one row.
     */
    public Cursor getBookmark(int id_publication, int n_page){
        try {
            String query = "SELECT * FROM " + BookmarksTable.TABLE_NAME
                    + " WHERE " + BookmarksTable.ID_PUBLICATION + "=" + id_publication + " AND " + BookmarksTable.N_PAGE + "=" + n_page + " ORDER BY " + BookmarksTable.N_PAGE + " ASC;";
            Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
            return cursor;
        } catch (Exception e){ return null;}
    }

    /**
     * Returns one publication's notes sorted by page ascending, or null if the query throws.
     */
    public Cursor getNotes(int id_publication ){
        try {
            String query = "SELECT * FROM " + NotesTable.TABLE_NAME
                    + " WHERE " + NotesTable.ID_PUBLICATION + "=" + id_publication + " ORDER BY " + NotesTable.PAGE + " ASC;";
            Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
            return cursor;
        } catch (Exception e){ return null;}
    }

    /**
     * Matches on cnid, not _id, and only touches the publications table. It returns true whenever
     * delete does not throw, including when no row had that cnid.
     */
    public boolean deletePublication(int id){
        try {
            getWritableDatabase().delete(PublicationsTable.TABLE_NAME, PublicationsTable.CNID + "=" + id, null );
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Removes the bookmark with this _id; true unless an exception occurs, even when nothing
     * matched.
     */
    public boolean deleteBookmark(int id){
        try {
            getWritableDatabase().delete(BookmarksTable.TABLE_NAME, BookmarksTable._ID + "=" + id, null );
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Removes the note with this _id, the same key updateNote uses; true unless an exception
     * occurs.
     */
    public boolean deleteNote(int id){
        try {
            getWritableDatabase().delete(NotesTable.TABLE_NAME, NotesTable._ID + "=" + id, null );
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Empties the table but keeps it and its schema; false only if the statement throws.
     */
    public boolean clearPublicationsTable(){
        try {
            getWritableDatabase().execSQL("DELETE FROM " + PublicationsTable.TABLE_NAME +";");
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Binds categoryId to the placeholder and deletes only that category's rows from the
     * publications table.
     */
    public boolean clearPublicationsByCategoryId(String categoryId){
        try {
            getWritableDatabase().execSQL("DELETE FROM " + PublicationsTable.TABLE_NAME + " WHERE " +PublicationsTable.CATEGORY_ID + "=?", new Object[]{categoryId});
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Empties the server table; the publications table is left as it is.
     */
    public boolean clearPublicationsFromServerTable(){
        try {
            getWritableDatabase().execSQL("DELETE FROM " + PublicationsFromServerTable.TABLE_NAME + ";");
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Deletes only the server rows of one category; categoryId is bound as text, like in
     * getPublicationsFromServer.
     */
    public boolean clearPublicationsFromServerByCategoryId(String categoryId){
        try {
            getWritableDatabase().execSQL("DELETE FROM " + PublicationsFromServerTable.TABLE_NAME + " WHERE " +PublicationsFromServerTable.CATEGORY_ID + "=?", new Object[]{categoryId});
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Removes every category row; the tables that store a category id are not touched.
     */
    public boolean clearCategoriesTable(){
        try {
            getWritableDatabase().execSQL("DELETE FROM " + CategoriesTable.TABLE_NAME +";");
        } catch (Exception e){ return false; }
        return true;
    }

    /**
     * Returns all category rows in an open cursor, or null if the query throws; the caller closes
     * it.
     */
    public Cursor getCategories(){
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + CategoriesTable.TABLE_NAME + ";", null
            );
            return cursor;
        } catch (Exception e){ return null;}
    }



}
