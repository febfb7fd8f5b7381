/*
 * Immutable value holder that pairs a bookmark's row id with its page number and the publication
 * it belongs to.
 */
package com.quavavia.hmiedicola.Kiosk.data.object;

public class Bookmark
{	
	private int nPage;
	private int id;
	private int publicationId;
	
	public Bookmark(int id, int nPage, int publicationId)
	{
		this.nPage = nPage;
		this.id = id;
		this.publicationId = publicationId;
	}
	
	public int getnPage()
	{
		return nPage;
	}
	
	public int getId()
	{
		return id;
	}
	
	public int getPublicationId()
	{
		return publicationId;
	}
}
