/*
 * List adapter for PDF bookmarks. Each row shows a thumbnail of the bookmarked page and either its
 * number or the cover label. Thumbnails come from PdfReaderActivity.getPageThumbnail on the
 * Document given at construction and are kept in a per-adapter map keyed by page number, so
 * scrolling back to a row does not render the page again. The list starts empty. setBookmarks
 * swaps in a new list without calling notifyDataSetChanged.
 */
package com.quavavia.hmiedicola.Kiosk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.activity.PdfReaderActivity;
import com.quavavia.hmiedicola.Kiosk.data.object.Bookmark;
import com.radaee.pdf.Document;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarksListAdapter extends BaseAdapter {

    private static final String _TAG = BookmarksListAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<Bookmark> bookmarks;
    View.OnClickListener clickListener;
    Document document;

    /**
     * Keyed by page number and never emptied, so it grows by one bitmap per distinct page shown
     * during the adapter's lifetime. Two bookmarks on the same page share one bitmap.
     */
    HashMap<Integer, Bitmap> THUMBS_CACHE = new HashMap<Integer, Bitmap>();

    public BookmarksListAdapter(Context context, Document document) {
        this.context = context;
        this.document = document;
        // Starts empty, so getCount returns 0 until setBookmarks is called.
        this.bookmarks = new ArrayList<Bookmark>();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    public void setBookmarks(ArrayList<Bookmark> bookmarks) {
        // Stores the caller's list reference, so later changes the caller makes to that list show
        // up in the adapter.
        this.bookmarks = bookmarks;
    }

    @Override
    public Bookmark getItem(int i) {
        return bookmarks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View view, ViewGroup parent) {
        final Bookmark bookmark = bookmarks.get(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_list_bookmarks, parent, false);

        }

        // The row carries its page number, so code holding the view can tell which page it stands
        // for.
        view.setTag(bookmark.getnPage());

        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewBmThumbPage);

        Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(1000);
        // A fresh animation on each bind, so a recycled row fades in again.
        imageView.setAnimation(fadeInAnimation);

        // Page thumbnails are rendered once and cached by page number
        if (!THUMBS_CACHE.containsKey(bookmark.getnPage())) {
            // The first time a page is shown, it is rendered synchronously on the calling thread.
            // A null result is cached too, because containsKey is then true.
            THUMBS_CACHE.put(bookmark.getnPage(), PdfReaderActivity.getPageThumbnail(document, bookmark.getnPage()));
        }

        imageView.setImageBitmap(THUMBS_CACHE.get(bookmark.getnPage()));

        TextView textView = (TextView) view.findViewById(R.id.textViewBmNumberPage);
        textView.setTypeface(Kiosk.TYPE_FACE_NORMAL);
        // Page 0 and below show the cover label. For example, page 5 shows "5" and page 0 shows
        // the cover string.
        if (bookmark.getnPage() > 0) {
            textView.setText("" + bookmark.getnPage());
        } else {
            textView.setText(context.getString(R.string.cover));
        }

        return view;
    }
}
