/*
 * Immutable pair of a title and a page number; the constructor takes the title first.
 */
package com.quavavia.hmiedicola.Kiosk.data.object;

public class IndexItem
{
	private int nPage;
	private String title;
	
	public IndexItem(String title, int nPage)
	{
		this.nPage = nPage;
		this.title = title;
	}

	public int getnPage()
	{
		return nPage;
	}

	public String getTitle()
	{
		return title;
	}
	
	
}
