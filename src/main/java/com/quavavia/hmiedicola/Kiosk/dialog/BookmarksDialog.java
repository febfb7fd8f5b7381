/*
 * Lists the saved bookmarks of one publication in a dialog and lets the user pick one or swipe one
 * away. The views are built in show(), after super.show(), and bookmarks are loaded from
 * DBInterface by publicationId. A swipe deletes the row from the database and from the local list,
 * then refreshUi either rebinds the adapter or shows the empty-state text. Picking a row hands
 * that Bookmark to the listener and dismisses, while Back reports an exit without a choice.
 */
package com.quavavia.hmiedicola.Kiosk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.adapter.BookmarksListAdapter;
import com.quavavia.hmiedicola.Kiosk.data.object.Bookmark;
import com.quavavia.hmiedicola.Kiosk.db.DBInterface;
import com.quavavia.libs.SwipeDismissListViewTouchListener;
import com.radaee.pdf.Document;

import java.util.ArrayList;

public class BookmarksDialog extends Dialog implements AdapterView.OnItemClickListener {

	private static final String _TAG = BookmarksDialog.class.getSimpleName();

	TextView textViewBmDialogTitle;

	ListView listViewBookmarks;
	TextView textViewNoBookmarks;
	BookmarksListAdapter bookmarksAdapter;
	Document document;
	Context context;
	DBInterface dbInterface;
	int publicationId;
	/**
	 * Null until initView loads it, and may stay null if the database returns nothing; refreshUi
	 * treats null the same as an empty list.
	 */
	ArrayList<Bookmark> bookmarks;
	OnChoseBookmarkListener choseBookmarkListener;

	public BookmarksDialog(Context context, int publicationId, Document document, OnChoseBookmarkListener choseBookmarkListener){
		super(context, R.style.DialogTheme);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		this.publicationId = publicationId;
		this.document = document;
		dbInterface=new DBInterface(context);
		this.choseBookmarkListener = choseBookmarkListener;
	}

	@Override
	public void show() {
		super.show();
		// The content view is inflated after super.show(), so each call to show() rebuilds the
		// views and the adapter and reloads bookmarks from the database.
		initView();
	}

	private void initView() {
		setContentView(getLayoutInflater().inflate(R.layout.bookmarks_dialog,null));
		textViewBmDialogTitle = (TextView)findViewById(R.id.textViewBmDialogTitle);
		textViewBmDialogTitle.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		textViewNoBookmarks = (TextView)findViewById(R.id.textViewNoBookmarks);
		textViewNoBookmarks.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		listViewBookmarks = (ListView)findViewById(R.id.listViewBookmarks);
		bookmarksAdapter = new BookmarksListAdapter(context, document);
		listViewBookmarks.setAdapter(bookmarksAdapter);

		SwipeDismissListViewTouchListener touchListener =
				new SwipeDismissListViewTouchListener(
						listViewBookmarks,
						new SwipeDismissListViewTouchListener.OnDismissCallback() {
							@Override
							public void onDismiss(ListView listView, int[] reverseSortedPositions) {
								// Positions arrive highest first, so removing a later index never
								// shifts the indices still waiting; with positions {3,1}, index 3
								// is removed before index 1.
								for (int position : reverseSortedPositions) {
									// The database row is deleted using the id of the adapter's
									// item at that position, before the entry is removed from the
									// local list.
									dbInterface.deleteBookmark(bookmarksAdapter.getItem(position).getId());

									bookmarks.remove(position);
								}
								refreshUi();
							}
						});
		listViewBookmarks.setOnTouchListener(touchListener);
		listViewBookmarks.setOnScrollListener(touchListener.makeScrollListener());

		listViewBookmarks.setOnItemClickListener(this);
		refreshBookmarksAndUi();
	}

	private void refreshBookmarksAndUi(){
		bookmarks = dbInterface.getBookmarks(publicationId);

		refreshUi();
	}

	private void refreshUi() {
		if(bookmarks!=null && bookmarks.size()>0){
			textViewNoBookmarks.setVisibility(View.GONE);
			// setAdapter is called again after setBookmarks, so the list redraws from the updated
			// data rather than relying on a change notification.
			bookmarksAdapter.setBookmarks(bookmarks);
			listViewBookmarks.setAdapter(bookmarksAdapter);
		} else {
			textViewNoBookmarks.setVisibility(View.VISIBLE);
			bookmarksAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		choseBookmarkListener.onExitWithoutChose();
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		choseBookmarkListener.onChoseBookmark(bookmarks.get(position));
		dismiss();
	}

	public interface OnChoseBookmarkListener {
		public void onExitWithoutChose();
		public void onChoseBookmark(Bookmark bookmark);
	}

}
