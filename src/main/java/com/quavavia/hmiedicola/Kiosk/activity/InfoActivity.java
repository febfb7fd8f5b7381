/*
 * Inflates the help layout and sets the shared Kiosk.TYPE_FACE_ADOBE typeface on its tvLogoDown
 * text; the screen has no other behaviour, so all its content comes from the layout.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;

/**
 * Help screen: how to download, read, remove and buy publications.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		TextView logo_down = (TextView) findViewById(R.id.tvLogoDown);
		logo_down.setTypeface(Kiosk.TYPE_FACE_ADOBE);
	}
}
