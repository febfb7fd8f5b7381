/*
 * Wraps the kiosk database, turning its cursors into Publication, Category, Bookmark and Note
 * objects and its writes into boolean results. Insert and update methods catch any exception,
 * print its stack trace and return false. Delete and clear methods pass the database's own result
 * straight through. Each read walks its cursor row by row, builds one object per row, closes the
 * cursor and returns an empty list rather than null when nothing is found. Building each
 * Publication also checks device storage for its files, so publication reads touch the file system
 * once per row.
 */
package com.quavavia.hmiedicola.Kiosk.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.quavavia.hmiedicola.Kiosk.data.object.Bookmark;
import com.quavavia.hmiedicola.Kiosk.data.object.Category;
import com.quavavia.hmiedicola.Kiosk.data.object.Note;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;

import java.util.ArrayList;

public class DBInterface
{
	private static final String _TAG = DBInterface.class.getSimpleName();
	/**
	 * Created once in the constructor from the given context; every method goes through it.
	 */
	KioskDatabase database;

	Context context;

	public DBInterface(Context context)
	{
		this.context = context;
		database = new KioskDatabase(context);
	}
	
	/**
	 * A true result only means the database call did not throw; a failure shows up as false with a
	 * printed stack trace, never as an exception.
	 */
	public boolean insertPublication(String title, String name, String date, String version, String attachmentType, String attatchmentUrl, String categoryId, int cnid,
			int attatchmentLength, String imageName, String imageUrl)
	{
		try
		{
			database.insertPublication(title, name, date, version, attachmentType, attatchmentUrl, categoryId, cnid, attatchmentLength, imageName, imageUrl);
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Works like insertPublication but also stores isNew as text. getPublicationsFromServer reads
	 * it back and counts only the exact string true as new.
	 */
	public boolean insertPublicationFromServer(String title, String name, String date, String version, String attachmentType, String attatchmentUrl, String categoryId, int cnid,
			int attatchmentLength, String isNew, String imageName, String imageUrl)
	{
		try
		{
			database.insertPublicationFromServer(title, name, date, version, attachmentType, attatchmentUrl, categoryId, cnid, attatchmentLength, isNew, imageName, imageUrl);
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean insertCategory(String name, String value, String image)
	{
		try
		{
			database.insertCategory(name, value, image);
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean insertBookmark(int noPage, int publicationId)
	{
		try
		{
			database.insertBookmark(noPage, publicationId);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean insertNote(String title, String text, int publicationId, int page)
	{
		try
		{
			database.insertNote(title, text, publicationId, page);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The note is picked by id and the other arguments are its new values; a failure comes back as
	 * false instead of being thrown.
	 */
	public boolean updateNote(int id, String title, String text, int publicationId, int page)
	{
		try
		{
			database.updateNote(id, title, text, publicationId, page);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The new flag, status and price are not read from the rows: every publication gets false,
	 * STATUS_FREE and 0. Its download state comes from the files the Publication constructor finds
	 * on disk.
	 */
	public ArrayList<Publication> getPublications()
	{
		ArrayList<Publication> publications = new ArrayList<Publication>();
		Cursor cursor = database.getPublications();
		// A null cursor or a cursor with zero rows skips the loop and yields an empty list; the
		// cursor is closed below in both cases.
		if(cursor != null && cursor.getCount() > 0)
		{
			Log.d(_TAG, "Found " + cursor.getCount() + " publications already downloaded");
	        for (int i = 0; i < cursor.getCount(); i++) {
	        	cursor.moveToPosition(i);
	            Publication pub = new Publication(cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("name")),
	            		cursor.getString(cursor.getColumnIndex("date")), cursor.getString(cursor.getColumnIndex("version")),
	            		 cursor.getString(cursor.getColumnIndex("attachment_type")), cursor.getString(cursor.getColumnIndex("attachment_url")),
	            		 cursor.getString(cursor.getColumnIndex("categoryId")), cursor.getInt(cursor.getColumnIndex("cnid")),
	            		 cursor.getInt(cursor.getColumnIndex("attachment_length")), false, Publication.STATUS_FREE,
	            		 new Publication.Image(cursor.getString(cursor.getColumnIndex("image_name")), cursor.getString(cursor.getColumnIndex("image_url"))), 0f);
	            publications.add(pub);
	        } 
		}
		if(cursor != null)
			cursor.close();
		return publications;
	}
	
	/**
	 * Reads the rows for one category id. Unlike getPublications, the new flag is taken from the
	 * is_new column.
	 */
	public ArrayList<Publication> getPublicationsFromServer(String category_id)
	{
		ArrayList<Publication> publications = new ArrayList<Publication>();
		Cursor cursor = database.getPublicationsFromServer(category_id);
		if(cursor != null && cursor.getCount() > 0)
		{
	        for (int i = 0; i < cursor.getCount(); i++) {
	        	cursor.moveToPosition(i);
	            Publication pub = new Publication(cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("name")),
	            		cursor.getString(cursor.getColumnIndex("date")), cursor.getString(cursor.getColumnIndex("version")),
	            		 cursor.getString(cursor.getColumnIndex("attachment_type")), cursor.getString(cursor.getColumnIndex("attachment_url")),
	            		 cursor.getString(cursor.getColumnIndex("categoryId")), cursor.getInt(cursor.getColumnIndex("cnid")),
	            		 cursor.getInt(cursor.getColumnIndex("attachment_length")), isNew(cursor.getString(cursor.getColumnIndex("is_new"))), Publication.STATUS_FREE,
	            		 new Publication.Image(cursor.getString(cursor.getColumnIndex("image_name")), cursor.getString(cursor.getColumnIndex("image_url"))), 0f);
	            publications.add(pub);
	        } 
		}
		if(cursor != null)
			cursor.close();
		return publications;
	}
	
	/**
	 * Case-sensitive exact match: "true" gives true, while "True" or "1" give false.
	 */
	private boolean isNew(String raw)
	{
		if(raw.equals("true"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Builds each Category from the name, value and image columns, passed in that constructor
	 * order.
	 */
	public ArrayList<Category> getCategories()
	{
		ArrayList<Category> categories = new ArrayList<Category>();
		Cursor cursor = database.getCategories();
		if(cursor != null && cursor.getCount() > 0)
		{
	        for (int i = 0; i < cursor.getCount(); i++) {
	        	cursor.moveToPosition(i);
	            Category category = new Category(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("value")),
	            		cursor.getString(cursor.getColumnIndex("image")));
	            categories.add(category);
	        } 
		}
		if(cursor != null)
			cursor.close();
		return categories;
	}
	
	/**
	 * Returns every bookmark row for the publication, mapping _id, n_page and id_publication to
	 * the Bookmark's id, page and publication id.
	 */
	public ArrayList<Bookmark> getBookmarks(int publicationId)
	{
		ArrayList<Bookmark> retour = new ArrayList<Bookmark>();
		Cursor cursor = database.getBookmarks(publicationId);
		if(cursor != null && cursor.getCount() > 0)
		{
			Log.d(_TAG, "Found " + cursor.getCount() + " bookmarks");
			for (int i = 0; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);
				Bookmark bookmark = new Bookmark(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("n_page")),
						cursor.getInt(cursor.getColumnIndex("id_publication")));
				retour.add(bookmark);
			}
		}
		if(cursor != null)
			cursor.close();
		return retour;
	}

	/**
	 * Only the first matching row is used, so duplicate bookmarks for one page come back as a
	 * single one; null means that page has no bookmark.
	 */
	public Bookmark getBookmark(int publicationId, int page)
	{
		Cursor cursor = database.getBookmark(publicationId, page);
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToPosition(0);
			Log.d(_TAG, "Found bookmark for page " + cursor.getInt(cursor.getColumnIndex("n_page")));
			Bookmark bookmark = new Bookmark(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("n_page")),
					cursor.getInt(cursor.getColumnIndex("id_publication")));
			// The cursor is closed before returning here and on the other branch below, so neither
			// path leaves it open.
			cursor.close();
			return bookmark;
		}else
		{
			if(cursor != null)
				cursor.close();
			return null;
		}
	}
	
	/**
	 * Maps _id, title, text, id_publication and page to each Note; an empty list means the
	 * publication has no notes.
	 */
	public ArrayList<Note> getNotes(int publicationId)
	{
		ArrayList<Note> retour = new ArrayList<Note>();
		Cursor cursor = database.getNotes(publicationId);
		if(cursor != null && cursor.getCount() > 0)
		{
			Log.d(_TAG, "Found " + cursor.getCount() + " notes");
			for (int i = 0; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);
				Note note = new Note(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("text")), cursor.getInt(cursor.getColumnIndex("id_publication")),
						cursor.getInt(cursor.getColumnIndex("page")));
				retour.add(note);
			}
		}
		if(cursor != null)
			cursor.close();
		return retour;
	}
	
	/**
	 * Unlike the insert methods, the delete and clear calls catch nothing here, so anything the
	 * database throws reaches the caller.
	 */
	public boolean deletePublication(int cnid)
	{
		return database.deletePublication(cnid);
	}
	
	public boolean deleteBookmark(int bookmarkId)
	{
		return database.deleteBookmark(bookmarkId);
	}
	
	public boolean deleteNote(int noteId)
	{
		return database.deleteNote(noteId);
	}
	
	public boolean clearPublicationsTable()
	{
		return database.clearPublicationsTable();
	}
	
	public boolean clearPublicationsByCategoryId(String category_id)
	{
		return database.clearPublicationsByCategoryId(category_id);
	}
	
	public boolean clearPublicationsFromServerTable()
	{
		return database.clearPublicationsFromServerTable();
	}
	
	public boolean clearPublicationsFromServerByCategoryId(String category_id)
	{
		return database.clearPublicationsFromServerByCategoryId(category_id);
	}
	
	public boolean clearCategoriesTable()
	{
		return database.clearCategoriesTable();
	}
}
