/*
 * Builds a non-cancelable yes/no logout confirmation whose two buttons are both routed to this
 * class's onClick. Because setCancelable(false) blocks Back and outside taps, the dialog closes
 * only through a button press, which AlertDialog dismisses after the callback.
 */
package com.quavavia.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quavavia.hmiedicola.R;

public class LogoutDialog extends AlertDialog implements DialogInterface.OnClickListener{

	public LogoutDialog(Context context) {
		super(context);
		setTitle(context.getResources().getString(R.string.logout));
		setMessage(context.getResources().getString(R.string.logout_message));
		setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.no), this);
		setCancelable(false);
	}

	protected LogoutDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected LogoutDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

}
