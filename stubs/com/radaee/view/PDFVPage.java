// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.view;

/** A page as shown by a view; the app only passes it on. */
public class PDFVPage {
}
