/*
 * Shows the publications of one category in a grid and lets the user open, download, delete or buy
 * them, and log in or out. Lists are loaded from the server through ServerDialer or from the local
 * database through DBInterface. Either way they land in the static Kiosk.PUBLICATIONS_ALL map,
 * keyed by category id, and a shallow copy of the current category's list feeds
 * PublicationsListAdapter. Static Kiosk flags (NETWORK_MODE, Loaded_Publications_In_Table,
 * Is_Logout and the login fields) choose between online and offline loading and are shared with
 * other screens. Downloads queue in pendingDownloads and run one at a time, and each finish
 * callback starts the next one.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.inappbilling.IabHelper;
import com.android.inappbilling.IabResult;
import com.android.inappbilling.Inventory;
import com.android.inappbilling.Purchase;
import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.adapter.PublicationsListAdapter;
import com.quavavia.hmiedicola.Kiosk.data.DownloadTask;
import com.quavavia.hmiedicola.Kiosk.data.ServerDialer;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.hmiedicola.Kiosk.db.DBInterface;
import com.quavavia.libs.NetworkActivity;
import com.quavavia.libs.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PublicationsListActivity extends NetworkActivity implements View.OnClickListener, DownloadTask.OnDownloadFinishListener
{
	/**
	 * Log tag taken from the class's simple name.
	 */
	private static final String _TAG = PublicationsListActivity.class.getSimpleName();
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int CATEGORIES_ACTIVITY = 1;
	private static final int INFO_ACTIVITY = 2;
	/**
	 * Compared with the result code, not the request code: a child screen returning this value is
	 * ignored in onActivityResult.
	 */
	public static final int LOGOUT = 3;
	public static final int LOGIN_ACTIVITY = 4;
	
	RelativeLayout categoryLayout;
	ImageButton imageButtonHelp, imageButtonCategory, imageButtonLogin, imageButtonExit;
	TextView textViewCategoryName, textViewNoPublicationsFound, textViewDownloadName, textViewdownloadsCount;
	ProgressBar progressBarLoading, progressBarActiveDownload;
	GridView gridViewPublications;
	
	/**
	 * Category shown by this screen; it is also the key into Kiosk.PUBLICATIONS_ALL and the DB
	 * queries. The value "freepubs" gets special treatment (no sorting, different empty-list
	 * handling).
	 */
	String currentCategoryId;
	String currentCategoryName;
	/**
	 * Shallow clone of Kiosk.PUBLICATIONS_ALL for the current category, so sorting it does not
	 * reorder the shared list, while the Publication objects themselves are shared by both.
	 */
	ArrayList<Publication> currentsPublications = null;
	
	LoadOnlinePublicationsTask loadOnlinePublicationsTask;
	LoadOfflinePublicationsTask loadOfflinePublicationsTask;
	private LoadDataFromTableTask loadDataFromTableTask;
	PublicationsListAdapter publicationsListAdapter;
	
	DBInterface dbInterface;
	
	ImageButton buttonDownloadPause, buttonDownloadStop;
	/**
	 * Index in pendingDownloads of the download that is running; the pause and stop buttons act on
	 * that entry.
	 */
	int currentDownloadPosition = 0;
	
	/**
	 * Queue of downloads in the order they were requested. It is cleared once the last one
	 * finishes.
	 */
	ArrayList<DownloadTask> pendingDownloads;

	View globalConvertView;
	
	boolean first_tap_on_category_button = false;
	
	/**
	 * Columns come from the resource for the new configuration, and the scroll position saved in
	 * Kiosk.Current_Position_Index is restored. first_load is cleared before any later adapter is
	 * built.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			
		gridViewPublications.setNumColumns(this.getResources().getInteger(R.integer.grid_rows));
		setPosition();
		first_load=false;
		super.onConfigurationChanged(newConfig);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		createUi();
		getPosition();
	}
	
	/**
	 * Inflates the layout, reads the category extras and fetches that category's server-table rows
	 * into a local list; any exception is caught and dropped.
	 */
	private void dBtest(){
		try{
			
		setContentView(R.layout.hearst_activity_publications_list);
		
		getCategoryAttributes();
		
		ArrayList<Publication> Pubs=new ArrayList<Publication>();
		dbInterface = new DBInterface(this);
		Pubs = dbInterface.getPublicationsFromServer(currentCategoryId);
		
		}catch(Exception  e){
		
		}
		
	}
	
	/**
	 * Records the first visible grid position into the static Kiosk.Current_Position_Index on
	 * every scroll event, so setPosition can restore it after a configuration change or when the
	 * screen is recreated.
	 */
	private void getPosition(){
		
		// Get scrolls
				gridViewPublications.setOnScrollListener(new  AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
					
					}
					
					@Override
					public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
						
						 Kiosk.Current_Position_Index=gridViewPublications.getFirstVisiblePosition();
					}
				});
	}
	
	/**
	 * Full setup: inflate, initialize views and start loading, then sync the login/exit buttons
	 * and restore the scroll position. setPosition must come after initialize, because it needs
	 * gridViewPublications.
	 */
	public void createUi(){
		
		setContentView(R.layout.hearst_activity_publications_list);
		
		TextView tvLogoDown=(TextView) findViewById(R.id.tvLogoDown);
		tvLogoDown.setTypeface(Kiosk.TYPE_FACE_ADOBE);
	
		// initialize also starts the asynchronous load, so the views used by the load tasks'
		// callbacks must already be bound inside it.
		initialize();
		
		credentialsControl();
		
		setPosition();
	}
	
	/**
	 * Lighter setup that rebinds views and shows the current list again without contacting the
	 * server or the DB.
	 */
	public void createUiOnChange(){
		
		setContentView(R.layout.hearst_activity_publications_list);
		
		initializeOnChange();
		
		credentialsControl();
		
		setPosition();
	}
	
	/**
	 * Jumps to the saved index; requestFocusFromTouch lets the selection take effect while in
	 * touch mode.
	 */
	private void setPosition(){
		gridViewPublications.setSelection(Kiosk.Current_Position_Index);
	    gridViewPublications.requestFocusFromTouch();
	}
	
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		credentialsControl();
	}
	
	/**
	 * Passed to PublicationsListAdapter when it is built: true after a full initialize, false
	 * after a configuration change or initializeOnChange.
	 */
	private boolean first_load=false;
	
	/**
	 * Logged in means both static credentials are non-null. Then only the exit button shows and
	 * the method returns true; otherwise only the login button shows.
	 */
	@SuppressLint("WrongConstant")
	private boolean credentialsControl(){
		
		if(Kiosk.LOGIN_USERNAME!=null && Kiosk.LOGIN_PASSWORD!=null ){
			imageButtonLogin.setVisibility(View.GONE);
			imageButtonExit.setVisibility(View.VISIBLE);
			
			return true;
		}
		else{
			imageButtonLogin.setVisibility(View.VISIBLE);
			imageButtonExit.setVisibility(View.GONE);
			return false;
		}
	}
	
	/**
	 * Reads category_id and category_name from the launching intent; a missing key leaves the
	 * current field value untouched.
	 */
	public void getCategoryAttributes() {
			
		Bundle extras = getIntent().getExtras();
		if(extras != null)
			if(extras.containsKey("category_id"))
				currentCategoryId = extras.getString("category_id");
		if(extras != null)
			if(extras.containsKey("category_name"))
				currentCategoryName = extras.getString("category_name");
	}
	
	/**
	 * Binds views and listeners, then picks the load path from the connection state and the static
	 * flags.
	 */
	private void initialize()
	{
		// The shared map can be null on first use; the load tasks call put on it, so it must exist
		// before they run.
		if(Kiosk.PUBLICATIONS_ALL == null)
			Kiosk.PUBLICATIONS_ALL = new HashMap<String, ArrayList<Publication>>();

		categoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
		
		imageButtonLogin = (ImageButton) findViewById(R.id.imageButtonLogin);
		imageButtonLogin.setOnClickListener(this);
		
		getCategoryAttributes();
		
		gridViewPublications = (GridView) findViewById(R.id.gridViewPublications);
		
		textViewCategoryName = (TextView) findViewById(R.id.textViewCategoryName);
		textViewCategoryName.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		textViewCategoryName.setText(currentCategoryName);
		
		imageButtonHelp = (ImageButton ) findViewById(R.id.imageButtonHelp );
		imageButtonHelp .setOnClickListener(this);
		
		imageButtonCategory = (ImageButton) findViewById(R.id.imageButtonCategory);
		imageButtonCategory.setOnClickListener(this);
		
		progressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);

		textViewNoPublicationsFound = (TextView) findViewById(R.id.textViewNoPublicationsFound);
		textViewNoPublicationsFound.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		textViewNoPublicationsFound.setVisibility(View.GONE);
		
		imageButtonExit = (ImageButton) findViewById(R.id.imageButtonExit);
		imageButtonExit.setOnClickListener(this);
		
		dbInterface = new DBInterface(this);
		
		// A full build marks this as the first load for the adapter.
		first_load=true;
		
		// Online with no table filled yet and no recent logout: fetch from the server. Online
		// otherwise: read the server table. No connection or offline mode: force MODE_OFFLINE and
		// read the server table.
		if(isConnectedToInternet() && (Kiosk.NETWORK_MODE == Kiosk.MODE_ONLINE)){// online
	
			// Load data in Local Table first Time
			if(Kiosk.Loaded_Publications_In_Table==false){
			
				// After a logout the list is read from the DB table rather than from the server.
				if(Kiosk.Is_Logout==false){
					
					loadOnlineData(); // Load data from Server and Load data in Table
				}else{
				
					loadOfflineData(); // Load data from Server Table
				}
			}// Load from Table second Time
			else{
				
			loadOfflineData(); // Load data from table
			}
		} else { 
			// Offline mode is recorded globally so later code, such as AddPublicationsUserTask and
			// onRestart, sees it.
			Kiosk.NETWORK_MODE = Kiosk.MODE_OFFLINE;
			loadOfflineData();
		}
		
		// Download bar views are bound after the load has started; the loaders' callbacks run
		// later on the main thread, so these are set by then.
		pendingDownloads = new ArrayList<DownloadTask>();
		
		progressBarActiveDownload = (ProgressBar) findViewById(R.id.progressBarActiveDownload);
		textViewDownloadName = (TextView) findViewById(R.id.textViewDownloadName);
		textViewDownloadName.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		textViewdownloadsCount = (TextView) findViewById(R.id.textViewdownloadsCount);
		textViewdownloadsCount.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		
		buttonDownloadPause = (ImageButton) findViewById(R.id.buttonDownloadPause);
		buttonDownloadPause.setOnClickListener(this);
		
		buttonDownloadStop = (ImageButton) findViewById(R.id.buttonDownloadStop);
		buttonDownloadStop.setOnClickListener(this);
	}
	
	
	/**
	 * Same view binding as initialize, minus the download bar and exit button. It shows the
	 * already held currentsPublications through LoadDataFromTableTask instead of fetching.
	 */
	private void initializeOnChange()
	{
		if(Kiosk.PUBLICATIONS_ALL == null){Kiosk.PUBLICATIONS_ALL = new HashMap<String, ArrayList<Publication>>();
			
		}
		categoryLayout = (RelativeLayout) findViewById(R.id.categoryLayout);
		
		imageButtonLogin = (ImageButton) findViewById(R.id.imageButtonLogin);
		imageButtonLogin.setOnClickListener(this);

		getCategoryAttributes();
		gridViewPublications = (GridView) findViewById(R.id.gridViewPublications);
		
		textViewCategoryName = (TextView) findViewById(R.id.textViewCategoryName);
		textViewCategoryName.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		textViewCategoryName.setText(currentCategoryName);
		
		imageButtonHelp = (ImageButton ) findViewById(R.id.imageButtonHelp );
		imageButtonHelp .setOnClickListener(this);
		
		imageButtonCategory = (ImageButton) findViewById(R.id.imageButtonCategory);
		imageButtonCategory.setOnClickListener(this);
		
		progressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);

		textViewNoPublicationsFound = (TextView) findViewById(R.id.textViewNoPublicationsFound);
		textViewNoPublicationsFound.setTypeface(Kiosk.TYPE_FACE_NORMAL);
		textViewNoPublicationsFound.setVisibility(View.GONE);
				
		dbInterface = new DBInterface(this);
		
		// Redisplay, not a first load.
		first_load=false;
		loadDataFromTable();
	}
	
	/**
	 * Asks for confirmation before logout; "no" just dismisses the dialog.
	 */
	private void logout_question(){
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setTitle(this.getResources().getString(R.string.exit))
	    		.setCancelable(false)
	            .setMessage(this.getResources().getString(R.string.exit_message))
	            .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	               
	    			 @Override
	    	           public void onClick(DialogInterface dialog, int which) {
	    			
	    			 	logout();
	    		     	goneExitButton();
	    	           }
	            })
	            .setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	               
	            	@Override
	                public void onClick(DialogInterface dialog, int which) {
	            		
	                }
	            });
	     	AlertDialog alert = builder.create();
	   		alert.show();
	}
	
	@SuppressLint("WrongConstant")
	private void goneExitButton(){
		imageButtonExit.setVisibility(View.GONE);
	}

	/**
	 * Deletes every downloaded publication on disk and the stored credentials for the app mode,
	 * resets the shared map and flags, clears both DB tables, then replaces this screen with
	 * LoginActivity.
	 */
	public void logout(){
			// Eliminar publicaciones descargadas
		Utils.IO.deleteDirectory(new File(Utils.IO.getLocalPublicationsDirPath()));

		// Only enterprise and e-commerce modes have stored credentials to reset; other modes skip
		// this.
		switch (Kiosk.APP_MODE) {
			case Kiosk.MODE_ENTERPRISE:
				Utils.Login.resetEnterpriseCredentials();
				break;
			case Kiosk.MODE_ECOMMERCE:
				Utils.Login.resetEcommerceCredentials();
				break;
		}

		// Limpiar publicaciones
		Kiosk.PUBLICATIONS_ALL.clear();
		// A new empty map replaces the cleared one, so later code that calls get or put on
		// Kiosk.PUBLICATIONS_ALL does not hit null.
		Kiosk.PUBLICATIONS_ALL=null;
		Kiosk.PUBLICATIONS_ALL=new HashMap<String, ArrayList<Publication>>();
		
		// Is_Logout makes the next initialize read the (now empty) table. Clearing
		// Loaded_Publications_In_Table makes onRestart fetch from the server again.
		Kiosk.Is_Logout=true;
		Kiosk.Loaded_Publications_In_Table=false;
		
		Kiosk.LOGIN_USERNAME = null;
		Kiosk.LOGIN_PASSWORD = null;
				
		// Limpiar Table 
		dbInterface.clearPublicationsTable();
		// Both the downloaded-publication table and the server-list table are emptied.
		dbInterface.clearPublicationsFromServerTable();
		
		startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		finish();
	}
	
	/**
	 * Set only once a server load succeeds (initInAppBilling). Until then it is null, and
	 * onActivityResult takes its non-billing branch.
	 */
	IabHelper iabHelper;
	/**
	 * Request code for the billing purchase flow; handleActivityResult recognizes results carrying
	 * it.
	 */
	static final int RC_REQUEST = 10001;
	
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Called when a purchase flow ends. The purchased SKU is the publication cnid as a string, so
	 * it is parsed back to find the publication and register it for the user on the server.
	 */
	IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if(result.isFailure())
			{
				// Billing response 7 means the item is already owned; only that failure shows a
				// message, and other failures return silently.
				if(result.getResponse() == 7)
					Toast.makeText(PublicationsListActivity.this, getString(R.string.item_already_purchased),
							Toast.LENGTH_SHORT).show();
				
				return;
			}
			// SKU "42" maps back to the publication whose cnid is 42 in the displayed list.
			Publication publication = getPublicationsById(currentsPublications, Integer.valueOf(purchase.getSku()));
			
			new AddPublicationsUserTask().execute(publication.getCnid());
		}
	};
	
	/**
	 * Sets up billing asynchronously, then queries the inventory. Purchases found for publications
	 * still in STATUS_CANBUY are registered with the server through AddPublicationsUserTask.
	 */
	private void initInAppBilling()
	{
		Log.d(_TAG, "IAB: Creating IAB helper");
		iabHelper = new IabHelper(this, base64EncodedPublicKey);
		
		iabHelper.enableDebugLogging(true);
		
		// Setup runs asynchronously, so the inventory query is chained inside its callback and
		// starts only after setup succeeds.
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(_TAG, "IAB: Setup finished");
				if(!result.isSuccess())
				{
					Log.e(_TAG, "IAB: Problem setting up in-app billing: " + result);
					return;
				}
				
				Log.d(_TAG, "IAB: Setup successful. Querying inventory");
				try
				{
					iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
					{	
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory)
						{
							Log.d(_TAG, "Query inventory finished.");
							if(result.isFailure())
							{
								Log.e(_TAG, "IAB: Failed to query inventory: " + result);
								return;
							}
							Log.d(_TAG, "IAB: Query inventory was successful");

							// A purchase of this fixed SKU is consumed so it can be bought again.
							Purchase purchase = inventory.getPurchase("android.test.purchased");
							if(purchase != null)
							{
								try
								{
									iabHelper.consumeAsync(purchase, null);
								}
								catch(IabHelper.IabAsyncInProgressException e)
								{
									Toast.makeText(getApplicationContext(), getString(R.string.no_iab_available), Toast.LENGTH_LONG).show();
									e.printStackTrace();
								}
							}
							
							
							// Unlock purchased publications that are still locked (status 3)
							for(int i = 0; i <  Kiosk.PUBLICATIONS_ALL.get(currentCategoryId).size(); i++)
							{
								// The SKU looked up is the cnid as text, matching what
								// launchPurchaseFlow in onClick passes.
								Purchase p = inventory.getPurchase("" + Kiosk.PUBLICATIONS_ALL.get(currentCategoryId).get(i).getCnid());
								if(p != null)
								{
									// Only publications still marked purchasable are registered;
									// already granted ones are left alone.
									if(Kiosk.PUBLICATIONS_ALL.get(currentCategoryId).get(i).getStatus() == Publication.STATUS_CANBUY)
										new AddPublicationsUserTask().execute
											(Kiosk.PUBLICATIONS_ALL.get(currentCategoryId).get(i).getCnid());
								}
							}
						}
					});
				}
				catch(IabHelper.IabAsyncInProgressException e)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.no_iab_available), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Billing results are passed to iabHelper first; only results it does not claim are handled
	 * here.
	 */
	@Override
	@SuppressLint("WrongConstant")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(iabHelper != null)
		{
			if(!iabHelper.handleActivityResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);
				
				// Results returned with the LOGOUT code skip both category and login handling.
				if(resultCode != LOGOUT)
				{
					if(requestCode == CATEGORIES_ACTIVITY && resultCode == RESULT_OK)
					{
						// The categories screen returns the chosen id and name. The grid switches
						// only if that category is already in Kiosk.PUBLICATIONS_ALL.
						currentCategoryId = data.getStringExtra("category_id");
						currentCategoryName = data.getStringExtra("category_name");
						filterPublicationsByCategory(currentCategoryId);
					}
					else if(requestCode == LOGIN_ACTIVITY && resultCode == RESULT_OK)
					{
						// Successful login swaps the login button for the exit button without
						// reloading.
						imageButtonLogin.setVisibility(View.GONE);
						imageButtonExit.setVisibility(View.VISIBLE);
					}
				}
			}
			else
				Log.d(_TAG, "onActivityResult handled by IABUtil.");
		}
		else
		{
			// Without billing set up, only the categories result is acted on.
			super.onActivityResult(requestCode, resultCode, data);
			
			if(resultCode != LOGOUT)
				if(requestCode == CATEGORIES_ACTIVITY && resultCode == RESULT_OK)
				{
					currentCategoryId = data.getStringExtra("category_id");
					currentCategoryName = data.getStringExtra("category_name");
					filterPublicationsByCategory(currentCategoryId);
				}
		}
	}
	
	/**
	 * Runs when the activity comes back to the foreground. If the connection is back while in
	 * offline mode, it switches to online and reloads.
	 */
	@Override
	protected void onRestart()
	{
		if(isConnectedToInternet() && (Kiosk.NETWORK_MODE == Kiosk.MODE_OFFLINE))
		{
			Log.d(_TAG, "Connection returned available! Downloading publications...");
			Kiosk.NETWORK_MODE = Kiosk.MODE_ONLINE;
			// The flag is set right after the task starts, not when it finishes, so later restarts
			// read the table even if this fetch fails.
			if(!Kiosk.Loaded_Publications_In_Table)
			{	loadOnlineData();
				Kiosk.Loaded_Publications_In_Table = true;
			}
			else
				loadOfflineData();
		}
		
		super.onRestart();
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels the server fetch and every queued download so they don't run on after the
		// activity is gone.
		if(loadOnlinePublicationsTask != null)
		loadOnlinePublicationsTask.cancel(true);

		for (DownloadTask task : pendingDownloads) {
			task.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * Each call creates a new task, since an AsyncTask instance can execute only once.
	 */
	private void loadOnlineData() {
		loadOnlinePublicationsTask = new LoadOnlinePublicationsTask();
		loadOnlinePublicationsTask.execute();
	}
	
	private void loadOfflineData(){
		loadOfflinePublicationsTask = new LoadOfflinePublicationsTask();
		loadOfflinePublicationsTask.execute();
	}
	
	private void loadDataFromTable(){
		loadDataFromTableTask = new LoadDataFromTableTask();
		loadDataFromTableTask.execute();
	}
	
	/**
	 * Reads the category from the server-list table into the shared map on a background thread,
	 * then shows it or decides where to go when it is empty.
	 */
	private class LoadOfflinePublicationsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			progressBarLoading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// put replaces any list already held for this category.
			Kiosk.PUBLICATIONS_ALL.put(currentCategoryId , dbInterface.getPublicationsFromServer(currentCategoryId));
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			progressBarLoading.setVisibility(View.GONE);
			
			// Queries the table again on the main thread. Empty, for a paid category: no
			// credentials opens the subscription screen, credentials while offline shows a toast,
			// and credentials while online fetches from the server. Empty for "freepubs": fetch
			// only when connected.
			if(dbInterface.getPublicationsFromServer(currentCategoryId).size() < 1)
			{
				if(!currentCategoryId.equals("freepubs"))
				{
					if(Kiosk.LOGIN_USERNAME == null && Kiosk.LOGIN_PASSWORD == null)
					{
						activitySubscriptionIntent();
					}
					else
					{
						if(!isConnectedToInternet())
							no_publications_found();
						else{
							
							loadOnlineData();
						}
					}
				}
				else
					if(isConnectedToInternet())
					{
						loadOnlineData();
					}
			}
			else{
					
				if(Kiosk.PUBLICATIONS_ALL.get(currentCategoryId) != null) 
				{
					// Clone so the sort in initializeAdapter does not reorder the shared list.
					currentsPublications = (ArrayList<Publication>) Kiosk.PUBLICATIONS_ALL.get(currentCategoryId).clone();
					initializeAdapter();
				} 
			}
			
			// Hidden on every path, including when the screen is being left.
			categoryLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches the category from the server, mirrors it into both DB tables, then enables billing
	 * and shows the list.
	 */
	private class LoadOnlinePublicationsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			progressBarLoading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Start time for the load-duration log. The subtraction is divided by 1000L as a long
			// before the cast, so 1500 ms logs as 1.0.
			long time = System.currentTimeMillis();
			
			if(isConnectedToInternet())
			{
				// The list is fetched first and then replaces the old one in one step, so the main
				// thread never finds the category missing meanwhile.
				ArrayList<Publication> publications;
				if(Kiosk.LOGIN_USERNAME != null && Kiosk.LOGIN_PASSWORD != null)
				{
					publications = ServerDialer.getPublicationsList(Kiosk.LOGIN_USERNAME, Kiosk.LOGIN_PASSWORD, currentCategoryId);
				}
				else
				{
					publications = ServerDialer.getFreePublicationsList(currentCategoryId);
				}
				Kiosk.PUBLICATIONS_ALL.put(currentCategoryId, publications);
			}
			
			// With no connection nothing is fetched; any list already in the map for this category
			// is still stored again.
			if(Kiosk.PUBLICATIONS_ALL.get(currentCategoryId) != null)
			{
				Log.d(_TAG, "Loaded " + Kiosk.PUBLICATIONS_ALL.get(currentCategoryId).size()
						+ " publications in " + ((double) ((System.currentTimeMillis() - time) / 1000L)) + " seconds");
			
				storeDownloadedPublications();
			}
			if(Kiosk.PUBLICATIONS_ALL.get(currentCategoryId) != null)
			{
				storeDownloadedFromServerPublications();
			}
			return null;
		}

		/**
		 * Replaces this category's rows in the server-list table with every fetched publication,
		 * downloaded or not.
		 */
		private void storeDownloadedFromServerPublications()
		{
			dbInterface.clearPublicationsFromServerByCategoryId(currentCategoryId);
				for(Publication p : Kiosk.PUBLICATIONS_ALL.get(currentCategoryId))
				{
					String isNew ="";
					// The new flag is stored as the text "true" or "false".
					if(p.isNew()){isNew="true";}else{isNew="false";}
					dbInterface.insertPublicationFromServer(p.getTitle(), p.getName(), p.getDate(),
							p.getVersion(), p.getAttachmentType(), p.getAttachmentUrl(),
							p.getCategoryId(),	p.getCnid(), p.getAttachmentLength(), p.getImage().getName(), p.getImage().getUrl(),isNew);
		}
		}

		/**
		 * Replaces this category's rows in the downloaded-publications table with only those
		 * entries already fully downloaded.
		 */
		private void storeDownloadedPublications()
		{
			Log.d(_TAG, "Saving downloaded publications data locally");
			
			// Cleared first, so a publication no longer completed drops out of the table.
			dbInterface.clearPublicationsByCategoryId(currentCategoryId);
			
			for(Publication p : Kiosk.PUBLICATIONS_ALL.get(currentCategoryId))
			{
				// Only completely downloaded publications
				if(p.getDownloadState() == Publication.DL_STATE_COMPLETED)
					dbInterface.insertPublication(p.getTitle(), p.getName(), p.getDate(),
							p.getVersion(), p.getAttachmentType(), p.getAttachmentUrl(),
							p.getCategoryId(),	p.getCnid(), p.getAttachmentLength(), p.getImage().getName(), p.getImage().getUrl());
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			progressBarLoading.setVisibility(View.GONE);
			
			// A null list here means no list reached the map, so an error toast is shown and
			// nothing changes on screen.
			if(Kiosk.PUBLICATIONS_ALL.get(currentCategoryId) != null)
			{
			
				// Billing starts only after a list exists, because its inventory callback loops
				// over this category's list.
				initInAppBilling();	
				currentsPublications = (ArrayList<Publication>) Kiosk.PUBLICATIONS_ALL
						.get(currentCategoryId).clone();
				initializeAdapter();
				categoryLayout.setVisibility(View.GONE);
			}
			else{
				// Toast shows the server_connection_error string.
				Toast.makeText(PublicationsListActivity.this, getString(R.string.server_connection_error),
						Toast.LENGTH_LONG).show();
		
			}			
		}
	}
	
	/**
	 * Has no background work; it only hides the category layout and rebuilds the adapter from
	 * currentsPublications on the main thread.
	 */
	private class LoadDataFromTableTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			categoryLayout.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
		
			initializeAdapter();
		}
	}
	
	private void no_publications_found(){
		Toast.makeText(this, getString(R.string.no_publications_found), Toast.LENGTH_LONG)
		.show();
	}
	
	/**
	 * Sorts, builds a new adapter for the grid and reacts to an empty list.
	 */
	private void initializeAdapter()
	{
		// Categories other than "freepubs" are shown in reverse of Publication's natural order;
		// "freepubs" keeps the order it arrived in.
		if(!currentCategoryId.equals("freepubs")){
			Collections.sort(currentsPublications);
			Collections.reverse(currentsPublications);
		}

		// The adapter receives the default display, alongside first_load.
		Display display = getWindowManager().getDefaultDisplay();
		
		publicationsListAdapter = new PublicationsListAdapter
				(PublicationsListActivity.this, currentsPublications, this, first_load,display);
		
		gridViewPublications.setAdapter(publicationsListAdapter);
		
		// An empty list after logout starts a server fetch and clears Is_Logout. Either way the
		// subscription screen then replaces this one.
		if(currentsPublications.size() < 1)
		{
			if(Kiosk.Is_Logout){
				loadOnlineData();
				Kiosk.Is_Logout=false;
			}
			else{
			
					if(currentCategoryId.equals("freepubs")){
					}
			}
			
			activitySubscriptionIntent();
		}
		else
			textViewNoPublicationsFound.setVisibility(View.GONE);			
	}
	
	/**
	 * Opens SubscriptionActivity and finishes this screen, so Back does not come back here.
	 */
	private void activitySubscriptionIntent()
	{
		Intent i = new Intent(this,SubscriptionActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Shows the given category, but only once a list is already displayed; get on a missing
	 * category yields null, so clone would throw.
	 */
	private void filterPublicationsFromServerByCategory(String categoryId)
	{
		if(currentsPublications != null)
		{
			currentsPublications.clear();
			currentsPublications = (ArrayList<Publication>) Kiosk.PUBLICATIONS_ALL.get(categoryId).clone();
			initializeAdapter();
		}
	}
	
	/**
	 * Switches the grid to another category already held in the shared map; unknown categories
	 * leave the grid as is.
	 */
	private void filterPublicationsByCategory(String categoryId)
	{
		if(Kiosk.PUBLICATIONS_ALL.get(categoryId) != null)
		{
			currentsPublications.clear();
			currentsPublications = (ArrayList<Publication>) Kiosk.PUBLICATIONS_ALL.get(categoryId).clone();
			initializeAdapter();
		}
	}

	/**
	 * The reader gets the file path, its folder with a trailing slash, and the cnid.
	 */
	private void startNewPdfReader(Publication publication) {
		Intent i = new Intent(PublicationsListActivity.this, PdfReaderActivity.class);

		i.putExtra("pdf_path", publication.getFile().getPath());
		i.putExtra("pub_path", publication.getFile().getParent() + "/");
		i.putExtra("pub_id", publication.getCnid());
		startActivity(i);
	}
	
	/**
	 * Grid row buttons carry their publication's cnid as the view tag; it is parsed to find the
	 * publication in currentsPublications.
	 */
	@Override
	public void onClick(View v) {
		Publication publicationToDownload = null;
		
		switch(v.getId())
		{
			case R.id.buttonOpen:
				publicationToDownload = getPublicationsById(currentsPublications, Integer.valueOf(v.getTag().toString()));
				startNewPdfReader(publicationToDownload);
			break;

			case R.id.imageButtonHelp :
				Intent infoIntent = new Intent(this, InfoActivity.class);
				startActivity(infoIntent);
			break;

			case R.id.imageButtonLogin:
				
				Intent logIntent = new Intent(this, LoginActivity.class);
				startActivityForResult(logIntent, LOGIN_ACTIVITY);
			break;
			
			case R.id.imageButtonExit:
				logout_question();						
			break;
			
			// Opens the category picker for a result, which onActivityResult handles.
			case R.id.imageButtonCategory:
				Intent categoriesGridIntent = new Intent(this,CategoriesGridActivity.class);
				startActivityForResult(categoriesGridIntent, CATEGORIES_ACTIVITY);
			break;
			
			case R.id.buttonDownload:
				// The pressed download button is disabled until onDownloadFinish re-enables the
				// row's button.
				publicationToDownload = getPublicationsById(currentsPublications, Integer.valueOf(v.getTag().toString()));
				// Status 2 and 4 can be downloaded, status 3 has to be purchased first
				if(publicationToDownload.getStatus() == Publication.STATUS_GRANTED || publicationToDownload.getStatus() == Publication.STATUS_FREE)
				{
					v.setEnabled(false);

					// The task is given the shared download-bar progress bar and reports back
					// through onDownloadFinish.
					DownloadTask dt = new DownloadTask(progressBarActiveDownload, publicationToDownload, this);
					dt.setDownloadFinishListener(this);
					
					Log.d(_TAG, "Adding download: " + publicationToDownload.getName());
					pendingDownloads.add(dt);

					if(publicationToDownload != null)
					{
						// A hidden bar means no download is running, so this one starts now;
						// otherwise it waits in the queue. Example: a second request while the
						// first runs shows "1/2".
						if(findViewById(R.id.layout_download_bar).getVisibility() != View.VISIBLE)
						{
							showDownloadBar(true);
							textViewDownloadName.setText(publicationToDownload.getTitle());
							pendingDownloads.get(currentDownloadPosition).execute();
						}
						textViewdownloadsCount.setText((1 + currentDownloadPosition) + "/" + pendingDownloads.size());
					}
				}
				else if(publicationToDownload.getStatus() == Publication.STATUS_CANBUY)
				{
					try
					{
						// The SKU is the cnid as text, and the result comes back through
						// iabPurchaseFinishedListener with request code RC_REQUEST.
						iabHelper.launchPurchaseFlow(PublicationsListActivity.this, "" + publicationToDownload.getCnid(), RC_REQUEST,
								iabPurchaseFinishedListener, "");
					}
					catch(IllegalStateException e)
					{
						Log.w(_TAG, "IAB's not available! Can't perform purchases operations.");
						Toast.makeText(PublicationsListActivity.this, getString(R.string.no_iab_available), Toast.LENGTH_LONG)
								.show();
						e.printStackTrace();
					}
					catch(IabHelper.IabAsyncInProgressException e)
					{
						Toast.makeText(PublicationsListActivity.this, getString(R.string.no_iab_available), Toast.LENGTH_LONG)
								.show();
						e.printStackTrace();
					}
				}
			break;
			
			// Removes the downloaded file, or the whole extracted folder for .fpk packages, and
			// its DB row, then resets the row's UI and marks the publication as not downloaded.
			case R.id.buttonDelete:
				Publication publicationDelete = getPublicationsById(currentsPublications, Integer.valueOf(v.getTag().toString()));
				Log.e(_TAG, publicationDelete.getName());
				if(publicationDelete.getName().contains(".fpk"))
				{
					Utils.IO.deleteDirectory(publicationDelete.getFile().getParentFile());
				}
				else
					publicationDelete.getFile().delete();

				// Delete from Local DataBase
				dbInterface.deletePublication(publicationDelete.getCnid());

				// A grid child's index is the list position minus the first visible position. Item
				// 7 with item 4 at the top is child 3; rows off screen give null and are skipped.
				View convertView = gridViewPublications.getChildAt(currentsPublications.indexOf(publicationDelete) - gridViewPublications.getFirstVisiblePosition());
				if(convertView != null)
				{
					ProgressBar progressBarDownload = (ProgressBar) convertView.findViewById(R.id.progressBarDownload);
					progressBarDownload.setMax(publicationDelete.getAttachmentLength());
					progressBarDownload.setProgress(0);
					convertView.findViewById(R.id.buttonDownload).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.layoutAlreadyDownloaded).setVisibility(View.GONE);
				}
				
				// Update lists in arrays
				publicationDelete.setFile(new File(Utils.IO.getLocalPublicationsDirPath() + publicationDelete.getCnid() + ".dl"));
				// The file is set back to "<publications dir><cnid>.dl", e.g. 42.dl, and the state
				// to DL_STATE_NULL. Both lists and the adapter are updated.
				publicationDelete.setDownloadState(Publication.DL_STATE_NULL);
				currentsPublications.set(getPublicationsPositionById(currentsPublications, publicationDelete.getCnid()),publicationDelete);
				Kiosk.PUBLICATIONS_ALL.get(currentCategoryId).set(getPublicationsPositionById
						(Kiosk.PUBLICATIONS_ALL.get(currentCategoryId), publicationDelete.getCnid()),publicationDelete);
				publicationsListAdapter.setPublications(currentsPublications);
				
			break;
			
			case R.id.buttonDownloadPause:
				// Pause and stop always target the download at currentDownloadPosition, not a
				// chosen row.
				pendingDownloads.get(currentDownloadPosition).pause();
			break;

			case R.id.buttonDownloadStop:
				try
				{
					// Any exception, such as an empty queue, is caught and only printed.
					pendingDownloads.get(currentDownloadPosition).abort();
					if(v.getTag() != null)
					{
						publicationToDownload = getPublicationsById(currentsPublications, Integer.valueOf(v.getTag().toString()));
						convertView = gridViewPublications.getChildAt(currentsPublications.indexOf(publicationToDownload) - gridViewPublications.getFirstVisiblePosition());
						if(convertView != null)
							convertView.findViewById(R.id.buttonDownload).setEnabled(true);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			break;
		}
	}
	
	/**
	 * Registers purchased publications with the server for the logged-in user, fetching a control
	 * code for each first. On success the current category is reloaded.
	 */
	private class AddPublicationsUserTask extends AsyncTask<Integer, Void, Integer>
	{
		/**
		 * Outcome codes; only NO_ERROR leads to any action in onPostExecute.
		 */
		private static final int NO_ERROR = 0;
		private static final int CONTROL_CODE_ERROR = 1;
		private static final int GENERIC_ERROR = 2;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... publicationsId)
		{
			String pubUserAdded = "";
			for(int id : publicationsId)
			{
				// The control code is fetched per publication and sent back with the add request.
				String controlCode = ServerDialer.getControlCode(Kiosk.LOGIN_USERNAME, String.valueOf(id));
				pubUserAdded = ServerDialer.addUserPublication(Kiosk.LOGIN_USERNAME, id, controlCode);
				
				try
				{
					// A reply of 101 or 102 ends the task with an error code. Any other numeric
					// reply moves on to the next id, and a non-numeric reply is taken as success.
					switch(Integer.valueOf(pubUserAdded))
					{
						case 101:
							return CONTROL_CODE_ERROR;
						case 102:
							return GENERIC_ERROR;
					}
				}
				catch(NumberFormatException e)
				{
					// Returns on the first non-numeric reply, so later ids in the same call are
					// not processed.
					return NO_ERROR;
				}
			}
			// Reached when every reply was numeric but neither 101 nor 102; onPostExecute then
			// does nothing.
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// null and the error codes produce no UI response.
			if(result == null)
				return;
			switch(result)
			{
				case NO_ERROR:
					Log.d(_TAG, "Unlocked purchased publication");
					// Reload mirrors initialize: the server when connected and in online mode,
					// otherwise the table, with offline mode forced.
					if(isConnectedToInternet() && Kiosk.NETWORK_MODE == Kiosk.MODE_ONLINE)
						loadOnlineData();
					else
					{
						Kiosk.NETWORK_MODE = Kiosk.MODE_OFFLINE;
						loadOfflineData();
					}
				break;
			}
		}
	}
	
	/**
	 * Linear search by cnid; returns null when absent, and callers in onClick use the result
	 * without checking.
	 */
	private Publication getPublicationsById(ArrayList<Publication> list, int cnid)
	{
		for(Publication pub : list)
		{
			if(pub.getCnid() == cnid)
				return pub;
		}
		return null;
	}
	
	/**
	 * Returns -1 when absent; set(-1, …) on an ArrayList throws IndexOutOfBoundsException.
	 */
	private int getPublicationsPositionById(ArrayList<Publication> list, int cnid)
	{
		for(int i = 0; i < list.size(); i++)
		{
			if(list.get(i).getCnid() == cnid)
				return i;
		}
		return -1;
	}
	
	/**
	 * Shows the bar at once, since it is called from onClick on the UI thread. Hiding is posted to
	 * the UI thread and happens only when the slide-out animation ends.
	 */
	private void showDownloadBar(final boolean visible)
	{
		// The layout is made visible after the animation starts on its child bar.
		if(visible)
		{
			Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.download_bar_animation_slide_in);
			findViewById(R.id.download_bar).clearAnimation();
			findViewById(R.id.download_bar).startAnimation(inAnimation);
			findViewById(R.id.layout_download_bar).setVisibility(View.VISIBLE);
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Animation outAnimation = AnimationUtils.loadAnimation(PublicationsListActivity.this, R.anim.download_bar_animation_slide_out);
					outAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						// Hiding here rather than before the animation lets the slide-out play;
						// the shared progress bar resets for the next batch.
						@Override
						public void onAnimationEnd(Animation animation) {
							findViewById(R.id.layout_download_bar).setVisibility(View.GONE);
							progressBarActiveDownload.setProgress(0);
						}
					});
					findViewById(R.id.download_bar).clearAnimation();
					findViewById(R.id.download_bar).startAnimation(outAnimation);
				}
			});
		}
	}
	
	/**
	 * Called by a DownloadTask when it completes, pauses or aborts. The work is posted to the UI
	 * thread because it touches views and the queue.
	 */
	@Override
	public void onDownloadFinish(Publication publication, int state)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Advances the queue before handling the finished publication. With two queued at
				// position 0, the second starts and the label shows "2/2"; after the last one the
				// queue is cleared and the bar hides.
				if(pendingDownloads.size() > currentDownloadPosition + 1)
				{
					currentDownloadPosition++;
					Log.d(_TAG, "Starting download for " + pendingDownloads.get
							(currentDownloadPosition).getPublication().getName());
					textViewDownloadName.setText(pendingDownloads.get(currentDownloadPosition).getPublication().getTitle());
					textViewdownloadsCount.setText((1 + currentDownloadPosition) + "/" + pendingDownloads.size());
					pendingDownloads.get(currentDownloadPosition).execute();
				}
				else
				{
					Log.d(_TAG, "No pending donwloads\nClosing all");
					pendingDownloads.clear();
					showDownloadBar(false);
					currentDownloadPosition = 0;
				}
				// Records the outcome on the Publication object, which is the one held by both
				// lists.
				switch(state){
				case DownloadTask.COMPLETED:
					// Acomodar nombre del archivo descargado
					File f = new File(Utils.IO.getLocalPublicationsDirPath() + publication.getName());
					if(publication.getName().contains(".fpk"))
					{
						String dirFile = publication.getFile().getParent() + "/" + publication.getName().replace(".fpk", "") + "/";
						f = new File(Utils.IO.getFirstFileByExt(dirFile, new String[]{"pdf"}));
					}
					// The download file is renamed to the target, and the publication then points
					// at the target path.
					publication.getFile().renameTo(f);
					publication.setFile(f);
					publication.setDownloadState(Publication.DL_STATE_COMPLETED);
					break;
					// Paused means partly downloaded; a missing connection gets the
					// connection-alert toast.
					case DownloadTask.PAUSED:
						publication.setDownloadState(Publication.DL_STATE_PENDING);
						if(!isConnectedToInternet())	
							Toast.makeText(PublicationsListActivity.this, getString(R.string.alert_connection_title), Toast.LENGTH_LONG).show();
					break;
					// The partial file is deleted on abort.
					case DownloadTask.ABORTED:
						publication.setDownloadState(Publication.DL_STATE_NULL);
						publication.getFile().delete();
					break;
				}
				// Both lists get the updated publication at its cnid position.
				Kiosk.PUBLICATIONS_ALL.get(currentCategoryId).set(getPublicationsPositionById
						(Kiosk.PUBLICATIONS_ALL.get(currentCategoryId), publication.getCnid()), publication);
				currentsPublications.set(getPublicationsPositionById
						(currentsPublications, publication.getCnid()), publication);
				
				publicationsListAdapter.setPublications(currentsPublications);

				// Row index is computed as in the delete case; off-screen rows give null and only
				// get the adapter update.
				View convertView = gridViewPublications.getChildAt(currentsPublications.indexOf(publication) - gridViewPublications.getFirstVisiblePosition());
				if(convertView != null)
				{
					ProgressBar progressBarDownload = (ProgressBar) convertView.findViewById(R.id.progressBarDownload);
					Button button = (Button) convertView.findViewById(R.id.buttonDownload);
					// Completed fills the row bar with the file length, paused shows bytes on disk
					// against attachment length, and aborted empties it.
					switch(state)
					{
						case DownloadTask.COMPLETED:
							Log.d(_TAG, "download task COMPLETED");
							convertView.findViewById(R.id.buttonDownload).setVisibility(View.GONE);
							convertView.findViewById(R.id.layoutAlreadyDownloaded).setVisibility(View.VISIBLE);
							progressBarDownload.setMax((int) publication.getFile().length());
							progressBarDownload.setProgress((int) publication.getFile().length());
						break;
						
						case DownloadTask.PAUSED:
							Log.d(_TAG, "download task PAUSED");
							progressBarDownload.setMax(publication.getAttachmentLength());
							progressBarDownload.setProgress((int) publication.getFile().length());
						break;
						
						case DownloadTask.ABORTED:
							Log.d(_TAG, "download task ABORTED");
							progressBarDownload.setMax(0);
							progressBarDownload.setProgress(0);
						break;
					}
					// Re-enables the row's download button disabled in onClick, for every outcome.
					button.setEnabled(true);
				}
			}
		});
	}
}
