// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.view;

/** A page as shown by a view: only its page number. */
public class PDFVPage {
	private final int pageno;

	public PDFVPage(int pageno) {
		this.pageno = pageno;
	}
}
