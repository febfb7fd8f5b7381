/*
 * Holds process-wide state that the activities read and write through static fields: app mode,
 * network mode, login credentials, the publications map and two typefaces. onCreate stores the
 * application context and loads both fonts from assets, so they are set before any activity reads
 * them. NETWORK_MODE takes the MODE_ONLINE/MODE_OFFLINE values and APP_MODE takes
 * MODE_ENTERPRISE/MODE_ECOMMERCE, and the two pairs share the numbers 0 and 1.
 */
package com.quavavia.hmiedicola.Kiosk;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.quavavia.hmiedicola.Kiosk.data.object.Publication;

import java.util.ArrayList;
import java.util.Map;

public class Kiosk extends Application {
    public final static int MODE_ONLINE = 1;
    public final static int MODE_OFFLINE = 0;

    public final static int MODE_ENTERPRISE = 0;
    public final static int MODE_ECOMMERCE = 1;
    public static int APP_MODE;
    public static int Current_Position_Index;
    public static boolean Loaded_Publications_In_Table = false;
    public static Map<String, ArrayList<Publication>> PUBLICATIONS_ALL;
    public static boolean Is_Logout = false;
    public static int NETWORK_MODE;
    public static String LOGIN_USERNAME;
    public static String LOGIN_PASSWORD;
    public static Typeface TYPE_FACE_NORMAL;
    public static Typeface TYPE_FACE_ADOBE;
    public static Context CONTEXT;

    public void onCreate() {
        super.onCreate();
        CONTEXT = getApplicationContext();
        TYPE_FACE_NORMAL = Typeface.createFromAsset(getAssets(), "fonts/MyriadPro-Regular.otf");
        TYPE_FACE_ADOBE = Typeface.createFromAsset(getAssets(), "fonts/Adobe.otf");
    }
}
