/*
 * Asks the user to confirm quitting, with Quit and Cancel both routed to this class's onClick.
 * Cancel only dismisses the dialog. Quit calls onExitByDialog on the owning activity, so the
 * context passed in must be a NetworkActivity or the cast fails.
 */
package com.quavavia.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quavavia.hmiedicola.R;

public class ExitDialog extends AlertDialog implements DialogInterface.OnClickListener{

	Context context;

	public ExitDialog(Context context) {
		super(context);
		this.context = context;
		setTitle(context.getResources().getString(R.string.quit));
		setMessage(context.getResources().getString(R.string.quit_question));
		setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.quit), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel), this);
	}

	protected ExitDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected ExitDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
			case AlertDialog.BUTTON_NEGATIVE:
				dismiss();
				break;
			case AlertDialog.BUTTON_POSITIVE:
				((NetworkActivity)context).onExitByDialog();
				break;
		}
	}

}
