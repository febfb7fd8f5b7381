// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/** A PDF file. Until Open succeeds (or after Close) it has 0 pages and every page is empty. */
public class Document {
	private PDDocument pdf;
	private PDFRenderer renderer;

	public Document() {
	}

	/** Returns 0 when opened, -10 for a missing or unreadable file, -1 when a password is needed, -3 for a damaged or non-PDF file. */
	public int Open(String path, String password) {
		Close();
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile() || !file.canRead())
			return -10;
		try {
			pdf = Loader.loadPDF(file, password == null ? "" : password);
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException | RuntimeException e) {
			return -3;
		}
	}

	public void Close() {
		if (pdf != null) {
			try {
				pdf.close();
			} catch (IOException ignored) {
			}
		}
		pdf = null;
		renderer = null;
	}

	public int GetPageCount() {
		return pdf == null ? 0 : pdf.getNumberOfPages();
	}

	/** Media box width in PDF points; 0 for a page that does not exist. */
	public float GetPageWidth(int page) {
		PDPage p = pdPage(page);
		return p == null ? 0 : p.getMediaBox().getWidth();
	}

	/** Media box height in PDF points; 0 for a page that does not exist. */
	public float GetPageHeight(int page) {
		PDPage p = pdPage(page);
		return p == null ? 0 : p.getMediaBox().getHeight();
	}

	/** Never null; a page that does not exist renders nothing and has no text or links. */
	public Page GetPage(int page) {
		return new Page(this, page);
	}

	PDDocument pdf() {
		return pdf;
	}

	PDPage pdPage(int page) {
		return page >= 0 && page < GetPageCount() ? pdf.getPage(page) : null;
	}

	PDFRenderer renderer() {
		if (renderer == null && pdf != null)
			renderer = new PDFRenderer(pdf);
		return renderer;
	}
}
