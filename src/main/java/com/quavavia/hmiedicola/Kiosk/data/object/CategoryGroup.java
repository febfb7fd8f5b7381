/*
 * Holds a named group of categories along with an image address; every field is set once in the
 * constructor and read back through getters.
 */
package com.quavavia.hmiedicola.Kiosk.data.object;

import java.util.ArrayList;

public class CategoryGroup
{
	private String id;
	private String name;
	private String imageUrl;
	private ArrayList<Category> categories;
	
	public CategoryGroup(String id, String name, String imageUrl,
			ArrayList<Category> categories)
	{
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
		this.categories = categories;
	}

	public String getId()
	{
		return id;
	}


	public String getName()
	{
		return name;
	}


	public String getImage()
	{
		return imageUrl;
	}


	/**
	 * Returns the list that was passed to the constructor, not a copy, so a caller that changes it
	 * also changes this group.
	 */
	public ArrayList<Category> getCategories()
	{
		return categories;
	}
	
	
}
