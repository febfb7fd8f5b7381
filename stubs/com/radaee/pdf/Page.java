// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.IOException;

/** One page of a Document, by index from 0. */
public class Page {
	private final Document doc;
	private final int index;

	Page(Document doc, int index) {
		this.doc = doc;
		this.index = index;
	}

	/** A link annotation and its URI (null when the link is not a URI action). */
	public static class Annotation {
		private final String uri;

		Annotation(String uri) {
			this.uri = uri;
		}

		public String GetURI() {
			return uri;
		}
	}

	/**
	 * Renders the page at |sx| pixels per point and copies it into bmp where mat puts it; pixels
	 * outside the bitmap are dropped and bitmap pixels outside the page are left as they were.
	 */
	public void RenderToBmp(Bitmap bmp, Matrix mat) {
		PDPage page = doc.pdPage(index);
		PDFRenderer renderer = doc.renderer();
		float scale = Math.abs(mat.sx);
		if (page == null || renderer == null || scale == 0 || mat.sy == 0)
			return;
		BufferedImage img;
		try {
			img = renderer.renderImage(index, scale);
		} catch (IOException | RuntimeException e) {
			return;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		PDRectangle box = page.getCropBox();
		int left = Math.round(Math.min(box.getLowerLeftX() * mat.sx, box.getUpperRightX() * mat.sx) + mat.x0);
		int top = Math.round(Math.min(box.getLowerLeftY() * mat.sy, box.getUpperRightY() * mat.sy) + mat.y0);
		int x1 = Math.max(left, 0);
		int y1 = Math.max(top, 0);
		int cw = Math.min(left + w, bmp.getWidth()) - x1;
		int ch = Math.min(top + h, bmp.getHeight()) - y1;
		if (cw <= 0 || ch <= 0)
			return;
		int[] src = img.getRGB(0, 0, w, h, null, 0, w);
		int[] dst = new int[cw * ch];
		for (int y = 0; y < ch; y++) {
			int iy = y1 - top + y;
			if (mat.sy > 0)
				iy = h - 1 - iy;
			for (int x = 0; x < cw; x++) {
				int ix = x1 - left + x;
				if (mat.sx < 0)
					ix = w - 1 - ix;
				dst[y * cw + x] = src[iy * w + ix];
			}
		}
		bmp.setPixels(dst, 0, cw, x1, y1, cw, ch);
	}

	/** The page's text as PDFTextStripper extracts it; "" when there is none. */
	public String GetText() {
		if (doc.pdPage(index) == null)
			return "";
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setStartPage(index + 1);
			stripper.setEndPage(index + 1);
			return stripper.getText(doc.pdf());
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	/** The topmost link annotation whose rectangle holds PDF point (x, y), or null. */
	public Annotation GetAnnot(float x, float y) {
		PDPage page = doc.pdPage(index);
		if (page == null)
			return null;
		Annotation found = null;
		try {
			for (PDAnnotation a : page.getAnnotations()) {
				PDRectangle r = a.getRectangle();
				if (!(a instanceof PDAnnotationLink) || r == null || !r.contains(x, y))
					continue;
				PDAction action = ((PDAnnotationLink) a).getAction();
				String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
				found = new Annotation(uri);
			}
		} catch (IOException | RuntimeException e) {
			return found;
		}
		return found;
	}
}
