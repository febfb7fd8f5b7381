/*
 * Checks that both fields are filled and then, when Wi-Fi or mobile data is connected, runs
 * LoginTask. LoginTask shows a blocking progress dialog and calls ServerDialer.login off the main
 * thread. On success it stores the credentials in preferences and in Kiosk's static
 * LOGIN_USERNAME, LOGIN_PASSWORD and NETWORK_MODE fields. Without a connection the screen marks
 * Kiosk offline and only shows a toast. The sign-in button opens SigninActivity for a result, and
 * onActivityResult copies the returned account into the two fields so the user can then press
 * login.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.libs.Utils;

/**
 * Logs a user in by email and password. On success the credentials are stored for APP_MODE; a
 * caller that asked for a result gets RESULT_OK, otherwise the categories grid opens.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String _TAG = LoginActivity.class.getSimpleName();
	/**
	 * Request code for SigninActivity; onActivityResult fills the fields only when it sees this
	 * code together with RESULT_OK and non-null data.
	 */
	private static final int SIGNIN_ACTIVITY = 1;

	//---------------------------------------------------------------------------------------
	//GUI ELEMENTS
	EditText editTextEmail;
	EditText editTextPassword;
	Button buttonLogin;
	Button buttonSignin;
	Button buttonExit;

	//---------------------------------------------------------------------------------------
	//THREADS
	LoginTask loginTask;

	//---------------------------------------------------------------------------------------
	//'METHODS OVERRIDDEN

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initialize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new registration comes back with the email and the password the server gave.
		if (requestCode == SIGNIN_ACTIVITY && resultCode == RESULT_OK && data != null) {
			editTextEmail.setText(data.getStringExtra("username"));
			editTextPassword.setText(data.getStringExtra("password"));
		}
	}

	//-----------------------------------------------------------------------------------------
	//private methods
	private void initialize() {
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);

		buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(this);

		buttonSignin = (Button) findViewById(R.id.buttonSignin);
		buttonSignin.setOnClickListener(this);

		buttonExit = (Button) findViewById(R.id.buttonExit);
		buttonExit.setOnClickListener(this);
	}

	/**
	 * Only emptiness is checked, so a value made of spaces counts as filled and the email's form
	 * is never checked; the first empty field stops the check with its own toast, so the email
	 * message wins when both are empty.
	 */
	private boolean checkLoginData() {
		if (editTextEmail.getText().toString().length() < 1) {
			Toast.makeText(this, getString(R.string.specify_username), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (editTextPassword.getText().toString().length() < 1) {
			Toast.makeText(this, getString(R.string.specify_password), Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	//---------------------------------------------------------------------------------------
	//'INNER CLASS
	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * username and password are copied from the params in doInBackground, so onPostExecute
		 * stores exactly what was sent even if the fields were edited while the request ran.
		 */
		ProgressDialog loginDialog;
		String username;
		String password;

		@Override
		protected void onPreExecute() {
			loginDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.login_wait));
			// Not cancelable, so the user cannot leave the dialog while the request runs; it is
			// dismissed in onPostExecute.
			loginDialog.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Log.d(_TAG, "Doing login..");

			// params follow the execute order in onClick: [0] email, [1] password.
			username = params[0];
			password = params[1];

			// Runs on the AsyncTask worker thread; its Boolean becomes the argument of
			// onPostExecute on the main thread.
			return ServerDialer.login(username, password);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			loginDialog.dismiss();
			if (!result) {
				Toast.makeText(LoginActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
				return;
			}

			// Only the two known modes persist the pair; for any other APP_MODE the credentials
			// live only in the static Kiosk fields set below.
			switch (Kiosk.APP_MODE) {
				case Kiosk.MODE_ENTERPRISE:
					Utils.Login.setEnterpriseCredentials(username, password);
					break;

				case Kiosk.MODE_ECOMMERCE:
					Utils.Login.setEcommerceCredentials(username, password);
					break;
			}

			Kiosk.LOGIN_USERNAME = username;
			Kiosk.LOGIN_PASSWORD = password;
			Kiosk.NETWORK_MODE = Kiosk.MODE_ONLINE;

			// getCallingActivity is non-null only when this screen was started with
			// startActivityForResult, so such a caller gets RESULT_OK instead of a new grid
			// screen.
			if (getCallingActivity() != null) {
				setResult(RESULT_OK);
			} else {
				startActivity(new Intent(LoginActivity.this, CategoriesGridActivity.class));
			}
			// Finishes on both branches, so going back from the grid does not return to the login
			// form.
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLogin:
			if (checkLoginData()) {
				if (Utils.Network.isConnectedToInternet()) {
					// A new task is made for each press because an AsyncTask instance can be
					// executed only once.
					loginTask = new LoginTask();
					loginTask.execute(editTextEmail.getText().toString(), editTextPassword.getText().toString());
				} else {
					// Marks the whole app offline before warning; this screen sets the flag back
					// to online only after a successful login.
					Kiosk.NETWORK_MODE = Kiosk.MODE_OFFLINE;
					Toast.makeText(this, getString(R.string.alert_connection_title), Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.buttonSignin:
			startActivityForResult(new Intent(this, SigninActivity.class), SIGNIN_ACTIVITY);
			break;

		case R.id.buttonExit:
			// Closes only this activity; whatever started it stays in the back stack.
			finish();
			break;
		}
	}
}
