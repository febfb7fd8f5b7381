/*
 * Describes one catalog publication and, when built, works out where its content sits on the
 * device and how far its download has got. The constructor first looks in the local publications
 * directory for a finished file named after the publication. Failing that, it looks for a partial
 * download named after the numeric id with a .dl suffix. For .fpk packages it then looks for an
 * extracted PDF. Both downloadState and file can be changed later through setters, and compareTo
 * orders publications by their date strings.
 */
package com.quavavia.hmiedicola.Kiosk.data.object;

import com.quavavia.libs.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Publication implements Comparable<Publication>{
	
	public final static int STATUS_GRANTED = 2;
	public final static int STATUS_CANBUY = 3;
	public final static int STATUS_FREE = 4;
	public final static int TYPE_OLD = 0;
	public final static int TYPE_NEW = 1;
	public final static int DL_STATE_NULL = -1;
	public final static int DL_STATE_PENDING = 0;
	public final static int DL_STATE_COMPLETED = 1;
	
	String title;
	String name;
	String date;
	String version;
	String attachmentType;
	String attachmentUrl;
	String categoryId;
	int cnid;
	int attachmentLength;
	boolean isNew;
	int status;
	Image image;
	double price;
	/**
	 * Starts at DL_STATE_NULL, but the constructor always overwrites it with what it finds on
	 * disk.
	 */
	int downloadState = DL_STATE_NULL;
	File file;
	
	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int state) {
		this.downloadState = state;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
		
	public String getCategoryId() {
		return categoryId;
	}

	public Publication(String title, String name, String date, String version, 
			String attachmentType, String attachmentUrl, String categoryId, 
			int cnid, int attachmentLength, boolean isNew, int status, Image image, double price){
		this.title = title;
		this.name = name;
		this.date = date;
		this.version = version;
		this.attachmentType = attachmentType;
		this.attachmentUrl = attachmentUrl;
		this.categoryId = categoryId;
		this.cnid = cnid;
		this.attachmentLength = attachmentLength;
		this.isNew = isNew;
		this.status = status;
		this.image = image;
		this.price = price;
		
		/*
		 * Now check if this publication is on device
		 */
		File dlFile = new File(Utils.IO.getLocalPublicationsDirPath() + cnid + ".dl");
		File namedFile = new File(Utils.IO.getLocalPublicationsDirPath() + name);
		
		// A finished file named exactly like the publication wins over a partial one. When neither
		// exists, file still points at the .dl path, so it is never null after construction.
		if (namedFile.exists()){
			this.file = namedFile;
			downloadState = DL_STATE_COMPLETED;
		}
		else{
			if (dlFile.exists()){
				this.file = dlFile;
				downloadState = DL_STATE_PENDING;
			}
			else{
				this.file = dlFile;
				downloadState = DL_STATE_NULL;
			}
		}
		
		// For a name such as issue.fpk, the folder issue/ beside the chosen file is searched for
		// the first .pdf. If one exists it replaces file and marks the download complete, even
		// when the package file itself is absent.
		if (this.name.contains(".fpk")){
			String pdfPath = Utils.IO.getFirstFileByExt(this.file.getParent() + "/" + this.name.replace(".fpk", "") + "/", new String[]{"pdf"});
			if (pdfPath != null){
				File fPdf = new File(pdfPath);
				if (fPdf.exists()){
					this.file = fPdf;
					downloadState = DL_STATE_COMPLETED;
				}
			}
		}
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getName(){
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getVersion() {
		return version;
	}

	public Image getImage() {
		return image;
	}

	public String getAttachmentType() {
		return attachmentType;
	}
	
	public String getAttachmentUrl() {
		return attachmentUrl;
	}

	public int getCnid() {
		return cnid;
	}

	public int getAttachmentLength() {
		return attachmentLength;
	}

	public boolean isNew() {
		return isNew;
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status){
		this.status = status;
	}

	public double getPrice() {
		return price;
	}
	
	public static class Image{
		public String name;
		public String url;
		
		public Image(String name, String url){
			this.name = name;
			this.url = url;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}
	}

	@Override
	public int compareTo(Publication p) {
		int resulted = 0;
		// Parses dates written as day name, day, month name, year, time and zone offset, using US
		// English names. A new formatter is built on every call.
		SimpleDateFormat theDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		try {
			// The result is 0 (equal) when p is null or either date is null. Otherwise the earlier
			// date sorts first.
			if(p != null && getDate() != null && p.getDate() != null){
				resulted = theDateFormat.parse(getDate()).compareTo(theDateFormat.parse(p.getDate()));
			}
		}catch (ParseException e) {
			// A date that does not match the pattern aborts the comparison, so sorting a list that
			// holds one malformed date throws instead of placing it.
			throw new IllegalArgumentException(e);
		}
		return resulted;
	}
}
