/*
 * Immutable note record holding its row id, title, text, owning publication id and page, all fixed
 * at construction.
 */
package com.quavavia.hmiedicola.Kiosk.data.object;

public class Note
{
	private int id;
	private String text;
	private String title;
	private int publicationId;
	private int page;
	
	/**
	 * Title comes before text in the parameter list, though the body assigns them in the other
	 * order.
	 */
	public Note(int id, String title, String text, int publicationId, int page)
	{
		this.id = id;
		this.text = text;
		this.title = title;
		this.publicationId = publicationId;
		this.page = page;
	}


	public int getPage() {
		return page;
	}


	public int getId() {
		return id;
	}


	public String getText() {
		return text;
	}


	public String getTitle() {
		return title;
	}


	public int getPublicationId() {
		return publicationId;
	}
	
	
}
