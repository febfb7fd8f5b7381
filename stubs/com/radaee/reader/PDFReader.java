// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.util.regex.Pattern;

/**
 * Shows one page at a time, fitted to the view and centred. A tap on a link reports the link, any
 * other tap is reported as is, a long press selects the page's text, a horizontal fling turns the
 * page. With no pages only taps are reported.
 */
public class PDFReader extends View {
	public interface PDFReaderListener {
		void OnOpenMovie(String path);

		void OnOpenSound(int[] attr, String path);

		void OnOpen3D(String path);

		void OnOpenAttachment(String path);

		void OnOpenJS(String script);

		void OnPageChanged(int pageno);

		boolean OnSingleTapped(float x, float y);

		void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

		void OnOpenURI(String uri);

		void OnSelectEnd(String text);

		void OnPageModified(int pageno);
	}

	private final GestureDetector gestures;
	private Document doc;
	private PDFReaderListener listener;
	private int pageno;
	private String[] texts;
	private Pattern findPattern;
	private Page.Annotation annot;
	private Bitmap bmp;
	private int bmpPage = -1;

	public PDFReader(Context context) {
		this(context, null);
	}

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new Gestures());
	}

	/** Shows page 0 of doc; the listener is not called from here. */
	public void PDFOpen(Document doc, boolean unused, PDFReaderListener listener) {
		this.doc = doc;
		this.listener = listener;
		pageno = 0;
		texts = new String[pageCount()];
		findPattern = null;
		annot = null;
		dropBitmap();
		invalidate();
	}

	/** There is one way of showing pages, so the mode changes nothing. */
	public void PDFSetView(int mode) {
		invalidate();
	}

	public Document PDFGetDoc() {
		return doc;
	}

	/** Closes the document; PDFGetDoc still returns it, now with 0 pages. */
	public void PDFClose() {
		if (doc != null)
			doc.Close();
		texts = new String[0];
		annot = null;
		dropBitmap();
		invalidate();
	}

	/** Goes to page (clamped to the document) and reports the change to OnPageChanged. */
	public void PDFGotoPage(int page) {
		int count = pageCount();
		if (count == 0)
			return;
		page = Math.max(0, Math.min(page, count - 1));
		if (page == pageno)
			return;
		pageno = page;
		invalidate();
		if (listener != null)
			listener.OnPageChanged(page);
	}

	public void PDFFindStart(String text, boolean matchCase, boolean wholeWord) {
		String words = text == null ? "" : text.trim();
		if (words.isEmpty()) {
			findPattern = null;
			return;
		}
		StringBuilder regex = new StringBuilder();
		for (String word : words.split("\\s+"))
			regex.append(regex.length() == 0 ? "" : "\\s+").append(Pattern.quote(word));
		if (wholeWord)
			regex.insert(0, "(?<![\\p{L}\\p{N}_])").append("(?![\\p{L}\\p{N}_])");
		findPattern = Pattern.compile(regex.toString(), matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/** dir 1: next page after the current one holding the text; -1: previous one. Wraps round. */
	public void PDFFind(int dir) {
		int count = pageCount();
		if (count == 0 || findPattern == null || dir == 0)
			return;
		int step = dir > 0 ? 1 : -1;
		for (int i = 1; i <= count; i++) {
			int page = ((pageno + step * i) % count + count) % count;
			if (findPattern.matcher(pageText(page)).find()) {
				PDFGotoPage(page);
				return;
			}
		}
	}

	/** Performs the annotation last reported to OnAnnotClicked: a URI link goes to OnOpenURI. */
	public void PDFPerformAnnot() {
		if (annot != null && annot.GetURI() != null && listener != null)
			listener.OnOpenURI(annot.GetURI());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scale = fitScale();
		if (scale <= 0)
			return;
		int w = Math.max(1, Math.round(doc.GetPageWidth(pageno) * scale));
		int h = Math.max(1, Math.round(doc.GetPageHeight(pageno) * scale));
		if (bmp == null || bmpPage != pageno || bmp.getWidth() != w || bmp.getHeight() != h) {
			dropBitmap();
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xFFFFFFFF);
			doc.GetPage(pageno).RenderToBmp(bmp, new Matrix(scale, -scale, 0, doc.GetPageHeight(pageno) * scale));
			bmpPage = pageno;
		}
		canvas.drawBitmap(bmp, offsetX(scale), offsetY(scale), null);
	}

	private int pageCount() {
		return doc == null ? 0 : doc.GetPageCount();
	}

	/** Pixels per PDF point that fit the current page in the view; 0 when there is nothing to show. */
	private float fitScale() {
		if (pageCount() == 0 || getWidth() <= 0 || getHeight() <= 0)
			return 0;
		float pw = doc.GetPageWidth(pageno);
		float ph = doc.GetPageHeight(pageno);
		return pw <= 0 || ph <= 0 ? 0 : Math.min(getWidth() / pw, getHeight() / ph);
	}

	private float offsetX(float scale) {
		return (getWidth() - doc.GetPageWidth(pageno) * scale) / 2;
	}

	private float offsetY(float scale) {
		return (getHeight() - doc.GetPageHeight(pageno) * scale) / 2;
	}

	private String pageText(int page) {
		if (texts == null || texts.length != pageCount())
			texts = new String[pageCount()];
		if (texts[page] == null)
			texts[page] = doc.GetPage(page).GetText();
		return texts[page];
	}

	private void dropBitmap() {
		if (bmp != null)
			bmp.recycle();
		bmp = null;
		bmpPage = -1;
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
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (listener == null)
				return false;
			float scale = fitScale();
			Page.Annotation hit = null;
			if (scale > 0) {
				float px = (e.getX() - offsetX(scale)) / scale;
				float py = doc.GetPageHeight(pageno) - (e.getY() - offsetY(scale)) / scale;
				hit = doc.GetPage(pageno).GetAnnot(px, py);
			}
			if (hit != null) {
				annot = hit;
				listener.OnAnnotClicked(new PDFVPage(), hit);
			} else {
				listener.OnSingleTapped(e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (pageCount() > 0 && listener != null)
				listener.OnSelectEnd(pageText(pageno).trim());
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (pageCount() == 0 || Math.abs(velocityX) <= Math.abs(velocityY))
				return false;
			PDFGotoPage(velocityX < 0 ? pageno + 1 : pageno - 1);
			return true;
		}
	}
}
