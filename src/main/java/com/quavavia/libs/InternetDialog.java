/*
 * Shows the no-connection alert with a Wi-Fi settings button and a Quit button, both handled by
 * this class's onClick.
 */
package com.quavavia.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.quavavia.hmiedicola.R;

/*
 * DIALOG "Sin conexion a internet"
 */
public class InternetDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private Context context;

	public InternetDialog(Context context) {
		super(context);
		this.context = context;
        setTitle(context.getResources().getString(R.string.alert_connection_title));
        setMessage(context.getResources().getString(R.string.alert_connection_body));
        setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.wifi_settings), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.quit), this);
        // Back and outside taps cannot close this dialog, so the user must press one of the two
        // buttons.
        setCancelable(false);
	}

	protected InternetDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected InternetDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
	        case AlertDialog.BUTTON_NEGATIVE:
	        	((Activity)context).finish();
	            break;
	        case AlertDialog.BUTTON_POSITIVE:
	            ((Activity)context).startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
	            break;
        }
	}

}
