/*
 * Talks to the kiosk server with HTTP GET requests built from endpoint string resources in
 * Kiosk.CONTEXT: registration, login, publication and category lists, and linking a publication to
 * a user. Each request goes through processHttpGetRequest, which returns null on failure. The
 * reply body is then read as text, as an integer code or as XML handed to XmlParser. Failures are
 * printed and turned into a fallback value instead of being thrown, and the fallback differs by
 * method: an empty string, false, null or an empty list.
 */
package com.quavavia.hmiedicola.Kiosk.data;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.object.Category;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.libs.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerDialer
{
    private static final String _TAG = ServerDialer.class.getSimpleName();

    /**
     * Uses a plain HttpURLConnection with default timeouts; an IOException gives false, otherwise
     * the result of writeStreamToFile is returned.
     */
    public static boolean downloadFile(String url, File file)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            return Utils.IO.writeStreamToFile(connection.getInputStream(), file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a new client for each call with 120-second connect and socket timeouts; any exception
     * yields null instead of being thrown.
     */
    private static HttpResponse processHttpGetRequest(String url)
    {
        try
        {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 120000);
            HttpConnectionParams.setSoTimeout(params, 120000);
            HttpClient client = new DefaultHttpClient(params);
            HttpGet get = new HttpGet(url);

            // The query may carry credentials, so it is left out of the log
            int queryStart = url.indexOf('?');
            Log.d(_TAG, "Sending request to " + (queryStart >= 0 ? url.substring(0, queryStart) : url));

            return client.execute(get);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * XORs the two strings character by character up to the shorter length, Base64-encodes the
     * UTF-8 bytes, swaps + and / for - and _, and replaces the trailing = padding with its count.
     * For four XOR characters each below 128, four bytes encode to eight characters ending in ==,
     * so the result is the first six characters followed by 2. With no padding a 0 is appended. A
     * null argument is caught and gives null.
     */
    public static String getControlCode(String username, String password)
    {
        try
        {
            StringBuilder usr = new StringBuilder(username);
            StringBuilder pwd = new StringBuilder(password);

            char [] chars = new char[Math.min(username.length(), password.length())];

            for (int i = 0; i < Math.min(username.length(), password.length()); i++)
                chars[i] = (char)(usr.charAt(i) ^ pwd.charAt(i));

            String s = new String(chars);

            // NO_WRAP keeps the output on one line, so no newline ends up in the code.
            s = new String(Base64.encode(s.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
            s = s.replace("+",  "-");
            s = s.replace("/",  "_");

            int equalSignCounter = 0;

            for (int i = s.length() - 1; i >= 0; i--)
            {
                if (s.charAt(i) == '=')
                    equalSignCounter++;
                else
                    break;
            }

            return s.substring(0, s.length() - equalSignCounter) + String.valueOf(equalSignCounter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The control code is derived from the full name and the email. The reply body is returned as
     * it is, or an empty string when there is no response or reading fails.
     */
    public static String registerUser(String fullName, String email)
    {
        try
        {
            HttpResponse response = processHttpGetRequest(
                    Kiosk.CONTEXT.getString(R.string.endpoint_register_user,
                            Uri.encode(fullName),
                            Uri.encode(email),
                            getControlCode(fullName, email)));

            if (response != null)
                return Utils.IO.convertInputStreamToString(response.getEntity().getContent());
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean login(String username, String password)
    {
        try
        {
            HttpResponse response = processHttpGetRequest(
                    Kiosk.CONTEXT.getString(R.string.endpoint_login, Uri.encode(username), Uri.encode(password)));

            if (response != null)
            {
                // After trimming, the body must be a whole number. Only 600 counts as success; any
                // other value, including a non-numeric body, gives false.
                int aResponse = Integer.valueOf(Utils.IO.convertInputStreamToString(response.getEntity().getContent()).trim());
                if (aResponse == 600)
                    return true;
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The URL depends on Kiosk.APP_MODE: enterprise sends only the credentials, while e-commerce
     * also sends the category. Any other mode, a missing response or a failure returns null,
     * unlike the empty list from the category methods.
     */
    public static ArrayList<Publication> getPublicationsList(String username, String password, String categoryId)
    {
        try
        {
            String url = null;

            switch (Kiosk.APP_MODE)
            {
                case Kiosk.MODE_ENTERPRISE:
                    Log.d(_TAG, "Downloading publications list for enterprise..");
                    url = Kiosk.CONTEXT.getString(R.string.endpoint_publications_enterprice, Uri.encode(username), Uri.encode(password));
                    break;
                case Kiosk.MODE_ECOMMERCE:
                    Log.d(_TAG, "Downloading publications list for e-commerce..");
                    url = Kiosk.CONTEXT.getString(R.string.endpoint_publications_ecommerce, Uri.encode(username), Uri.encode(password), Uri.encode(categoryId));
                    break;
            }

            if (url != null)
            {
                HttpResponse response = processHttpGetRequest(url);

                if (response != null)
                    return XmlParser.getPublicationsData(response.getEntity().getContent());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same mode switch as getPublicationsList but without credentials; categoryId is used
     * only in e-commerce mode.
     */
    public static ArrayList<Publication> getFreePublicationsList(String categoryId)
    {
        try
        {
            String url = null;

            switch (Kiosk.APP_MODE)
            {
                case Kiosk.MODE_ENTERPRISE:
                    Log.d(_TAG, "Downloading free publications list for enterprise..");
                    url = Kiosk.CONTEXT.getString(R.string.endpoint_free_publications_enterprice);
                    break;
                case Kiosk.MODE_ECOMMERCE:
                    Log.d(_TAG, "Downloading free publications list for e-commerce..");
                    url = Kiosk.CONTEXT.getString(R.string.endpoint_free_publications_ecommerce, Uri.encode(categoryId));
                    break;
            }

            if (url != null)
            {
                HttpResponse response = processHttpGetRequest(url);

                if (response != null)
                    return XmlParser.getPublicationsData(response.getEntity().getContent());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same categories endpoint as the two methods after it and differs only in the
     * XmlParser method applied; any failure gives an empty list.
     */
    public static ArrayList<Category> getHearstFlipCategoriesList(String username)
    {
        try
        {
            String url = Kiosk.CONTEXT.getString(R.string.endpoint_categories, Uri.encode(username));

            if (url != null)
            {
                HttpResponse response = processHttpGetRequest(url);

                if (response != null)
                    return XmlParser.getHearstFlipCategoriesData(response.getEntity().getContent());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return new ArrayList<Category>();
    }

    public static ArrayList<Object> getHearstCatCategoriesList(String username)
    {
        try
        {
            String url = Kiosk.CONTEXT.getString(R.string.endpoint_categories, Uri.encode(username));

            if (url != null)
            {
                HttpResponse response = processHttpGetRequest(url);

                if (response != null)
                    return XmlParser.getHearstCatContainerData(response.getEntity().getContent());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return new ArrayList<Object>();
    }

    public static ArrayList<Object> getCategoriesList(String username)
    {
        try
        {
            String url = Kiosk.CONTEXT.getString(R.string.endpoint_categories, Uri.encode(username));

            // Appends a mode parameter to the formatted URL in enterprise mode; in other modes the
            // endpoint is sent unchanged.
            if (Kiosk.APP_MODE == Kiosk.MODE_ENTERPRISE)
                url += "&mode=enterprise";

            if (url != null)
            {
                HttpResponse response = processHttpGetRequest(url);

                if (response != null)
                    return XmlParser.getCategoriesData(response.getEntity().getContent());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return new ArrayList<Object>();
    }

    /**
     * publicationId is sent as decimal text, and tokenId goes into the URL without Uri.encode,
     * unlike userName.
     */
    public static String addUserPublication(String userName, int publicationId, String tokenId)
    {
        try
        {
            HttpResponse response = processHttpGetRequest(
                    Kiosk.CONTEXT.getString(R.string.endpoint_add_user_publication,
                            Uri.encode(userName),
                            String.valueOf(publicationId),
                            tokenId)
            );
            if (response != null)
                return Utils.IO.convertInputStreamToString(response.getEntity().getContent());
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
