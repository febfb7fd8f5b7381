package com.quavavia.hmiedicola.Kiosk.data;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a remote image in an ImageView. Images are kept in UrlImageCache; a missing one is loaded
 * off the main thread and set on the view unless the view has asked for another URL meanwhile.
 */
public final class UrlImageViewHelper
{
    private static final Map<ImageView, String> PENDING = new WeakHashMap<ImageView, String>();

    /** A null or empty url clears the view and drops any load still on its way to it. */
    public static void setUrlDrawable(final ImageView imageView, final String url)
    {
        if (url == null || url.length() == 0)
        {
            PENDING.remove(imageView);
            imageView.setImageDrawable(null);
            return;
        }

        Drawable cached = UrlImageCache.getInstance().get(url);
        PENDING.put(imageView, url);

        if (cached != null)
        {
            imageView.setImageDrawable(cached);
            return;
        }

        new AsyncTask<Void, Void, Drawable>()
        {
            @Override
            protected Drawable doInBackground(Void... params)
            {
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream stream = connection.getInputStream();
                    try
                    {
                        return new BitmapDrawable(imageView.getResources(), BitmapFactory.decodeStream(stream));
                    }
                    finally
                    {
                        stream.close();
                        connection.disconnect();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Drawable drawable)
            {
                if (drawable == null)
                    return;

                UrlImageCache.getInstance().put(url, drawable);

                if (url.equals(PENDING.get(imageView)))
                    imageView.setImageDrawable(drawable);
            }
        }.execute();
    }
}
