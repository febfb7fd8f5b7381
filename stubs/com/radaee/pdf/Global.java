// Stand-in for the PDF renderer's API: the real work is handed to Apache PDFBox.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

/** Library-wide setup: a temporary folder in the app cache, also used as PDFBox's font cache. */
public final class Global {
	private static File tmpDir;

	private Global() {
	}

	public static void Init(Context context) {
		tmpDir = new File(context.getCacheDir(), "pdf_tmp");
		tmpDir.mkdirs();
		System.setProperty("pdfbox.fontcache", tmpDir.getAbsolutePath());
	}

	/** Deletes what the temporary folder holds; the folder itself stays. */
	public static void RemoveTmp() {
		if (tmpDir != null)
			deleteContents(tmpDir);
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				deleteContents(f);
			f.delete();
		}
	}
}
