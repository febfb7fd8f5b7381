/*
 * Shows the subscription screen and applies the Adobe typeface to its lower logo text. createUi
 * runs both on create and on each configuration change that the activity handles itself,
 * re-inflating the layout each time.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;

public class SubscriptionActivity extends Activity {

	ImageButton buttonMagazine;
	ImageButton buttonInfo;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Called instead of recreating the activity, so the layout is set again here to pick up
	    // resources for the new configuration.
	    createUi();
	}

	private void createUi() {
		setContentView(R.layout.activity_subscription);

		///////////////////////////  CUSTOM FONT

		TextView logo_down = (TextView) findViewById(R.id.tvLogoDown);
		logo_down.setTypeface(Kiosk.TYPE_FACE_ADOBE);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createUi();
	}
}
