/*
 * Groups unrelated helpers into static nested classes. getLocalPublicationsDirPath,
 * getImageFromFile, the Login helpers and isConnectedToInternet read Kiosk.CONTEXT, so it must be
 * set before they are called. The IO helpers share one private copy loop with an 8 KB buffer, and
 * getImageFromFile relies on ServerDialer to fill an on-disk image cache. The Login pairs store
 * credentials under mode-prefixed keys in a single private preferences file.
 */
package com.quavavia.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.hmiedicola.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the app: files, images, stored credentials, connectivity and
 * orientation. Those without a Context parameter reach the app through Kiosk.CONTEXT.
 */
public class Utils {

	public static class IO {

		/**
		 * The folder of downloaded publications, inside the app's files dir, ending in "/".
		 */
		public static String getLocalPublicationsDirPath() {
			// Built from Kiosk.CONTEXT and the cache_directory string on each call; the folder
			// itself is not created here.
			return new File(Kiosk.CONTEXT.getFilesDir(), Kiosk.CONTEXT.getString(R.string.cache_directory)).getPath() + "/";
		}

		/**
		 * Depth-first: children go before their folder. The result reports only the final delete
		 * of directory itself, and a child that fails to delete leaves the folder non-empty, so
		 * that delete returns false too.
		 */
		public static boolean deleteDirectory(File directory) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory())
						deleteDirectory(file);
					else
						file.delete();
				}
			}
			return directory.delete();
		}

		/**
		 * Files are taken in name order; null when the folder is missing or holds no such file.
		 */
		public static String getFirstFileByExt(String folderPath, String[] extensions) {
			File[] files = new File(folderPath).listFiles();
			if (files == null)
				return null;
			// File sorts by path name, so the alphabetically first file wins, not the first
			// extension listed: with a.epub and b.pdf and extensions {pdf, epub}, a.epub is
			// returned. Extensions compare case-insensitively, and folders are skipped by isFile.
			Arrays.sort(files);
			for (File file : files) {
				for (String extension : extensions) {
					if (file.isFile() && file.getName().toLowerCase().endsWith("." + extension.toLowerCase()))
						return file.getPath();
				}
			}
			return null;
		}

		/**
		 * Extracts the archive into folderPath and then deletes the archive.
		 */
		public static void unzipFile(File archive, String folderPath) throws IOException {
			File folder = new File(folderPath);
			folder.mkdirs();
			ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					File file = new File(folder, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
					} else {
						// Parents are created for each file because an archive may list files
						// without listing their folders first.
						file.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(file);
						try {
							// copy stops at the end of the current entry, because ZipInputStream
							// reports -1 there.
							copy(zip, out);
						} finally {
							out.close();
						}
					}
				}
			} finally {
				zip.close();
			}
			// Reached only when extraction finished without an exception; on failure the archive
			// stays on disk.
			archive.delete();
		}

		public static boolean writeStreamToFile(InputStream input, File file) {
			try {
				// Both streams are closed here, the input included, so the caller hands the input
				// over; on an IOException the partial file is deleted and false returned.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					copy(input, out);
				} finally {
					out.close();
					input.close();
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
				return false;
			}
		}

		public static String convertInputStreamToString(InputStream input) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				copy(input, out);
			} finally {
				input.close();
			}
			// The bytes are decoded as UTF-8 only after the whole stream is read, so multi-byte
			// characters split across buffer reads stay intact.
			return out.toString("UTF-8");
		}

		private static void copy(InputStream input, OutputStream out) throws IOException {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
	}

	public static class Images {

		/**
		 * Scales to fit inside maxWidth x maxHeight, keeping the aspect ratio.
		 */
		public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
			if (bitmap == null)
				return null;
			// The smaller ratio decides: a 1000x500 bitmap into 300x300 gives min(0.3, 0.6) = 0.3
			// and so 300x150. Smaller bitmaps are scaled up the same way.
			float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
			// Rounding could give 0 for a very thin bitmap; Math.max keeps each side at least 1
			// px, which createScaledBitmap requires.
			int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
			int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		/**
		 * The cover is kept in the cache dir under its name; it is downloaded first when missing.
		 */
		public static Bitmap getImageFromFile(Publication.Image image) {
			if (image == null || image.getName() == null || image.getName().length() < 1)
				return null;
			File file = new File(Kiosk.CONTEXT.getCacheDir(), image.getName());
			// Downloads only when the file is missing; a file already there is decoded as it is,
			// and a failed download gives null.
			if (!file.exists() && !ServerDialer.downloadFile(image.getUrl(), file))
				return null;
			// decodeFile returns null for a file it cannot decode.
			return BitmapFactory.decodeFile(file.getPath());
		}
	}

	public static class Login {

		/**
		 * The prefixes keep the two modes apart in one preferences file, giving keys such as
		 * enterprise_username and ecommerce_password.
		 */
		private static final String ENTERPRISE = "enterprise_";
		private static final String ECOMMERCE = "ecommerce_";

		public static String[] getEnterpriseCredentials() {
			return getCredentials(ENTERPRISE);
		}

		public static String[] getEcommerceCredentials() {
			return getCredentials(ECOMMERCE);
		}

		public static void setEnterpriseCredentials(String username, String password) {
			setCredentials(ENTERPRISE, username, password);
		}

		public static void setEcommerceCredentials(String username, String password) {
			setCredentials(ECOMMERCE, username, password);
		}

		public static void resetEnterpriseCredentials() {
			// commit writes synchronously, so a following read already sees the removal.
			preferences().edit().remove(ENTERPRISE + "username").remove(ENTERPRISE + "password").commit();
		}

		public static void resetEcommerceCredentials() {
			preferences().edit().remove(ECOMMERCE + "username").remove(ECOMMERCE + "password").commit();
		}

		/**
		 * Index 0 is the username and index 1 the password; null when none is stored.
		 */
		private static String[] getCredentials(String mode) {
			String username = preferences().getString(mode + "username", null);
			String password = preferences().getString(mode + "password", null);
			// Both values must be present; half a pair counts as no credentials.
			if (username == null || password == null)
				return null;
			return new String[]{username, password};
		}

		private static void setCredentials(String mode, String username, String password) {
			preferences().edit().putString(mode + "username", username).putString(mode + "password", password).commit();
		}

		private static SharedPreferences preferences() {
			return Kiosk.CONTEXT.getSharedPreferences("credentials", Context.MODE_PRIVATE);
		}
	}

	public static class Network {

		/**
		 * The same Wi-Fi or mobile check as NetworkActivity.isConnectedToInternet.
		 */
		public static boolean isConnectedToInternet() {
			ConnectivityManager connMgr = (ConnectivityManager) Kiosk.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getNetworkInfo returns null for a network type the device lacks, hence the null
			// checks; other transports such as Ethernet are not counted.
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
		}
	}

	public static class Orientation {

		public static String getRotation(Context context) {
			// Display rotation is relative to the device's natural orientation, so ROTATION_0 maps
			// to portrait even on a device that is naturally landscape.
			switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_90:
					return "landscape";
				case Surface.ROTATION_180:
					return "reverse_portrait";
				case Surface.ROTATION_270:
					return "reverse_landscape";
				default:
					return "portrait";
			}
		}
	}
}
