/*
 * Base activity offering connectivity checks and helpers that show the app's stock dialogs. Two
 * flags, both false by default, are set by subclasses; only exitDialogEnabled is read here. When
 * it is set, Back opens ExitDialog instead of closing the activity, and that dialog's Quit button
 * calls back into onExitByDialog.
 */
package com.quavavia.libs;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class NetworkActivity extends Activity {

	private boolean exitDialogEnabled = false;
	private boolean internetDialogEnabled = false;

	public boolean isExitDialogEnabled() {
		return exitDialogEnabled;
	}
	public void setExitDialogEnabled(boolean exitDialogEnabled) {
		this.exitDialogEnabled = exitDialogEnabled;
	}
	public boolean isInternetDialogEnabled() {
		return internetDialogEnabled;
	}
	public void setInternetDialogEnabled(boolean internetDialogEnabled) {
		this.internetDialogEnabled = internetDialogEnabled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns true when either the Wi-Fi or the mobile network info reports connected; a missing
	 * network info for a type counts as not connected.
	 */
	protected boolean isConnectedToInternet() {
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((wifi != null && wifi.isConnected()) ||
				(mobile != null && mobile.isConnected())) {
		    return true;
		} else {
		    return false;
		}
	}

	/**
	 * Wi-Fi takes priority when both networks are connected, and -1 means neither is connected.
	 */
	protected int getNetworkType() {
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifi != null && wifi.isConnected()) {
			return ConnectivityManager.TYPE_WIFI;
		} else if (mobile != null && mobile.isConnected()) {
			return ConnectivityManager.TYPE_MOBILE;
		}
		return -1;
	}

	protected void showExitDialog(){
    	ExitDialog dialog = new ExitDialog(this);
    	dialog.show();
	}

	protected void showInternetDialog(){
    	InternetDialog dialog = new InternetDialog(this);
    	dialog.show();
	}

	protected void showLogoutDialog(){
    	LogoutDialog dialog = new LogoutDialog(this);
    	dialog.show();
	}

	protected void showOneButtonDialog(){
    	OneButtonDialog dialog = new OneButtonDialog(this);
    	dialog.show();
	}

	@Override
	public void onBackPressed() {
		if (exitDialogEnabled) {
			showExitDialog();
		} else {
            super.onBackPressed();
        }
	}

	/**
	 * System.exit(0) ends the whole process with status 0, not just this activity.
	 */
	protected void onExitByDialog() {
		System.exit(0);
	}
}
