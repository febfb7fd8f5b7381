// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.view;

import android.graphics.Canvas;

/** Holds the page view's listener interface only. */
public class PDFView {
	public interface PDFViewListener {
		boolean OnPDFDoubleTapped(float x, float y);

		void OnPDFFound(boolean found);

		void OnPDFInvalidate(boolean invalidate);

		void OnPDFLongPressed(float x, float y);

		void OnPDFPageChanged(int pageno);

		void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);

		void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);

		boolean OnPDFSingleTapped(float x, float y);

		void OnPDFSelectEnd();

		void OnPDFShowPressed(float x, float y);
	}
}
