/*
 * One shared soft-reference table from URL strings to drawables, created when the class loads and
 * reached through getInstance.
 */
package com.quavavia.hmiedicola.Kiosk.data;

import android.graphics.drawable.Drawable;

public final class UrlImageCache extends SoftReferenceHashTable<String, Drawable>
{
    private static UrlImageCache mInstance = new UrlImageCache();

    public static UrlImageCache getInstance()
    {
        return mInstance;
    }

    private UrlImageCache()
    {
    }
};
