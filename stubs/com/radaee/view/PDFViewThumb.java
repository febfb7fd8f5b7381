// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.view;

/** Holds the thumbnail strip's listener interface only. */
public class PDFViewThumb {
	public interface PDFThumbListener {
		void OnPageClicked(int pageno);
	}
}
