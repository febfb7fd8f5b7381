/*
 * Shows the quit title and question with a single Quit button wired to this class's onClick.
 * Because no other button is added and the dialog keeps its default cancelable setting, Back is
 * the other way to close it.
 */
package com.quavavia.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quavavia.hmiedicola.R;

public class OneButtonDialog extends AlertDialog implements DialogInterface.OnClickListener{

	Context context;

	public OneButtonDialog(Context context) {
		super(context);
		this.context = context;
        setTitle(context.getResources().getString(R.string.quit));
        setMessage(context.getResources().getString(R.string.quit_question));
        setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.quit), this);
	}

	protected OneButtonDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected OneButtonDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

}
