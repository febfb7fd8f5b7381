/*
 * Collects a full name and an email, registers them with the server in a background task, and
 * returns the password the server issues to the calling activity. onClick checks that both fields
 * are non-empty, sets the global network mode from connectivity, and starts SigninTask only when
 * online. The task shows a blocking progress dialog and maps the server reply to a result code in
 * the background. On the UI thread it then shows either a confirmation, whose OK button returns
 * RESULT_OK with username and password extras, or a toast for the error.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.libs.Utils;

public class SigninActivity extends Activity implements View.OnClickListener {

	private static final String _TAG = SigninActivity.class.getSimpleName();

	//---------------------------------------------------------------------------------------
	//GUI ELEMENTS
	TextView textViewSigninTitle;
	TextView textViewSigninFullnameTitle;
	EditText editTextSigninFullname;
	TextView textViewSigninEmailTitle;
	EditText editTextSigninEmail;
	Button buttonSigninSignin;

	//---------------------------------------------------------------------------------------
	//THREADS
	SigninTask signinTask;

	//---------------------------------------------------------------------------------------
	//'METHODS OVERRIDDEN

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		initialize();
	}

	/**
	 * Only warns with a toast when offline; the screen stays usable.
	 */
	@Override
	protected void onStart() {
		//CHECK IF DEVICE IS CONNECTED TO INTERNET
		if(!Utils.Network.isConnectedToInternet())
			Toast.makeText(this, getString(R.string.alert_connection_title), Toast.LENGTH_LONG).show();
		super.onStart();
	}

	//-----------------------------------------------------------------------------------------
	//private methods
	private void initialize() {

		textViewSigninTitle = (TextView) findViewById(R.id.textViewSigninTitle);
		textViewSigninTitle.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		
		textViewSigninFullnameTitle = (TextView) findViewById(R.id.textViewSigninFullnameTitle);
		textViewSigninFullnameTitle.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		
		editTextSigninFullname = (EditText) findViewById(R.id.editTextSigninFullname);
		editTextSigninFullname.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		
		textViewSigninEmailTitle = (TextView) findViewById(R.id.textViewSigninEmailTitle);
		textViewSigninEmailTitle.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		
		editTextSigninEmail = (EditText) findViewById(R.id.editTextSigninEmail);
		editTextSigninEmail.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		
		buttonSigninSignin = (Button) findViewById(R.id.buttonSigninSignin);
		buttonSigninSignin.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		buttonSigninSignin.setOnClickListener(this);
	}

	private boolean checkSigninData(){
		// Checks only that each field is non-empty, and the full name is checked first. No email
		// format check happens here.
		if(editTextSigninFullname.getText().toString().length() < 1){
			Toast.makeText(this, getString(R.string.specify_fullname), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if(editTextSigninEmail.getText().toString().length() < 1){
			Toast.makeText(this, getString(R.string.specify_email), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	//---------------------------------------------------------------------------------------
	//'INNER CLASS
	private class SigninTask extends AsyncTask<String, Void, Integer> {

		private static final int SIGNEDIN_CORRECTLY = 0;
		private static final int SIGNIN_ERROR = -1;
		private static final int EMAIL_ALREADY_REGISTERED = -2;
		private static final int EMAIL_ERROR = -3;
		/**
		 * The task is created on the UI thread in onClick and not cancelled from this class.
		 * username and password are set in doInBackground and read later by the OK listener.
		 */
		ProgressDialog signinDialog;
		String username;
		String password;
		
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user waits for the task to finish.
			signinDialog = ProgressDialog.show(SigninActivity.this, "", getString(R.string.signin_wait));
			signinDialog.setCancelable(false);
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {

			Log.d(_TAG, "Doing signin..");

			// params[1] is the email, which is returned to the caller as the username.
			username = params[1];
			
			// The reply counts as the new password unless it equals one of the codes below: "301"
			// maps to EMAIL_ALREADY_REGISTERED, "302" to EMAIL_ERROR, and "303" and "304" to
			// SIGNIN_ERROR.
			password = ServerDialer.registerUser(params[0], params[1]);
			
			// An empty reply counts as SIGNIN_ERROR.
			if(password.length() > 0){
				
				if(password.equals("301")){
					Log.e(_TAG,"Error 301");
					return EMAIL_ALREADY_REGISTERED;
				}
				
				else if(password.equals("302")){
					Log.e(_TAG,"Error 302");
					return EMAIL_ERROR;
				}
				
				else if(password.equals("303")){
					Log.e(_TAG,"Error 303");
					return SIGNIN_ERROR;
				}
				
				else if(password.equals("304")){
					Log.e(_TAG,"Error 304");
					return SIGNIN_ERROR;
				}
				
				else
				{
					Log.i(_TAG,"Signed in correctly");
					return SIGNEDIN_CORRECTLY;
				}

			} else {
				Log.e(_TAG,"password length minore di 1");
				return SIGNIN_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// The progress dialog is closed before the outcome is shown.
			signinDialog.dismiss();
			switch(result){
			case SIGNEDIN_CORRECTLY:
				AlertDialog dialog = new AlertDialog.Builder(SigninActivity.this).create();
				dialog.setTitle(getString(R.string.signin));
		        dialog.setCancelable(false);
		        // The issued password is filled into the confirmation message.
		        dialog.setMessage(getString(R.string.signed_in_correctly, password));
		        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {
		                    	// The caller receives the email under "username" and the server
		                    	// reply under "password", and the activity finishes only after OK
		                    	// is pressed.
		                    	setResult(Activity.RESULT_OK, new Intent().putExtra("username", username).putExtra("password", password));
		                    	finish();
		                    }
		                });
		        dialog.show();
				break;
				
			case EMAIL_ALREADY_REGISTERED:
				Toast.makeText(SigninActivity.this, getString(R.string.email_already_registered), Toast.LENGTH_SHORT).show();
				break;
				
			case EMAIL_ERROR:
				Toast.makeText(SigninActivity.this, getString(R.string.email_not_valid), Toast.LENGTH_SHORT).show();
				break;
				
			case SIGNIN_ERROR:
				Toast.makeText(SigninActivity.this, getString(R.string.signin_error), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonSigninSignin:
			if(checkSigninData()){
				if(Utils.Network.isConnectedToInternet()){
					// The global mode is set before the task starts, and set to offline when there
					// is no connection.
					Kiosk.NETWORK_MODE = Kiosk.MODE_ONLINE;
					signinTask = new SigninTask();
					// Arguments are full name then email, matching params[0] and params[1] in
					// doInBackground.
					signinTask.execute(editTextSigninFullname.getText().toString(), editTextSigninEmail.getText().toString());
				} else {
					Kiosk.NETWORK_MODE = Kiosk.MODE_OFFLINE;
					Toast.makeText(this, getString(R.string.alert_connection_title), Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}
}
