// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.pdf;

/** Maps PDF point (x, y), y going up, to bitmap pixel (x * sx + x0, y * sy + y0). */
public class Matrix {
	final float sx;
	final float sy;
	final float x0;
	final float y0;

	public Matrix(float sx, float sy, float x0, float y0) {
		this.sx = sx;
		this.sy = sy;
		this.x0 = x0;
		this.y0 = y0;
	}
}
