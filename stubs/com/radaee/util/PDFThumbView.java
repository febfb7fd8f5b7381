// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.view.PDFViewThumb;

/**
 * A horizontal strip of page thumbnails, one per cell of CELL_DP density-independent pixels. It
 * scrolls by dragging; a tap on a cell reports that page; the current page is framed.
 */
public class PDFThumbView extends View {
	private static final int CELL_DP = 100;
	private static final int PAD_DP = 6;

	private final GestureDetector gestures;
	private final LruCache<Integer, Bitmap> thumbs = new LruCache<>(40);
	private final Paint framePaint = new Paint();
	private final int cell;
	private final int pad;
	private Document doc;
	private PDFViewThumb.PDFThumbListener listener;
	private int current;
	private int scroll;

	public PDFThumbView(Context context) {
		this(context, null);
	}

	public PDFThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		cell = Math.max(1, Math.round(CELL_DP * density));
		pad = Math.round(PAD_DP * density);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(Math.max(2, pad / 2f));
		framePaint.setColor(0xFFFF8000);
		gestures = new GestureDetector(context, new Gestures());
	}

	public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener) {
		this.doc = doc;
		this.listener = listener;
		thumbs.evictAll();
		current = 0;
		scroll = 0;
		invalidate();
	}

	/** Drops the document and the thumbnails drawn from it. */
	public void thumbClose() {
		doc = null;
		thumbs.evictAll();
		invalidate();
	}

	/** Frames page and scrolls it to the middle of the strip as far as the strip allows. */
	public void thumbGotoPage(int page) {
		int count = pageCount();
		if (count == 0)
			return;
		current = Math.max(0, Math.min(page, count - 1));
		scrollToX(current * cell + cell / 2 - getWidth() / 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		thumbs.evictAll();
		scrollToX(current * cell + cell / 2 - w / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = pageCount();
		if (count == 0 || getWidth() <= 0 || getHeight() <= 2 * pad)
			return;
		int first = scroll / cell;
		int last = Math.min(count - 1, (scroll + getWidth() - 1) / cell);
		for (int page = first; page <= last; page++) {
			int x = page * cell - scroll;
			Bitmap bmp = thumb(page);
			if (bmp != null)
				canvas.drawBitmap(bmp, x + (cell - bmp.getWidth()) / 2, (getHeight() - bmp.getHeight()) / 2, null);
			if (page == current)
				canvas.drawRect(x + 1, 1, x + cell - 1, getHeight() - 1, framePaint);
		}
	}

	private int pageCount() {
		return doc == null ? 0 : doc.GetPageCount();
	}

	private void scrollToX(int x) {
		int max = Math.max(0, pageCount() * cell - getWidth());
		scroll = Math.max(0, Math.min(x, max));
		invalidate();
	}

	/** The page rendered to fit its cell, made on first use and kept in a small cache. */
	private Bitmap thumb(int page) {
		Bitmap bmp = thumbs.get(page);
		if (bmp != null)
			return bmp;
		float pw = doc.GetPageWidth(page);
		float ph = doc.GetPageHeight(page);
		if (pw <= 0 || ph <= 0)
			return null;
		float scale = Math.min((cell - 2 * pad) / pw, (getHeight() - 2 * pad) / ph);
		if (scale <= 0)
			return null;
		bmp = Bitmap.createBitmap(Math.max(1, Math.round(pw * scale)), Math.max(1, Math.round(ph * scale)), Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFFFFFFFF);
		doc.GetPage(page).RenderToBmp(bmp, new Matrix(scale, -scale, 0, ph * scale));
		thumbs.put(page, bmp);
		return bmp;
	}

	/** No double-tap detection, so every quick tap is a single tap. */
	private class Gestures implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int page = (int) Math.floor((e.getX() + scroll) / cell);
			if (listener == null || page < 0 || page >= pageCount())
				return false;
			listener.OnPageClicked(page);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrollToX(scroll + Math.round(distanceX));
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	}
}
