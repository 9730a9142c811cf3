/*
 * Runs a PIN-based OAuth login for a home-screen widget and reports the widget id back as the
 * activity result. If preferences already hold a token, it returns RESULT_OK at once. Otherwise
 * the Login button reveals a WebView and a PIN field and starts GetAuthorizationURLTask, which
 * builds the API client objects into static fields, fetches temporary credentials and loads the
 * authorization page. PIN OK starts GetOAuthAccessTokenTask, which trades the PIN for an access
 * token using those same static credentials, so it depends on the URL task having finished. On
 * success it stores the token and chains GetUserInfoTask, whose outcome sets RESULT_OK or
 * RESULT_CANCELED before the activity finishes.
 */
package com.dallerex.fititwear.setup;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fitbit.api.FitbitAPIException;
import com.fitbit.api.client.FitbitAPIEntityCache;
import com.fitbit.api.client.FitbitApiClientAgent;
import com.fitbit.api.client.FitbitApiCredentialsCache;
import com.fitbit.api.client.FitbitApiCredentialsCacheMapImpl;
import com.fitbit.api.client.FitbitApiEntityCacheMapImpl;
import com.fitbit.api.client.FitbitApiSubscriptionStorage;
import com.fitbit.api.client.FitbitApiSubscriptionStorageInMemoryImpl;
import com.fitbit.api.client.LocalUserDetail;
import com.fitbit.api.client.http.AccessToken;
import com.fitbit.api.client.http.TempCredentials;
import com.fitbit.api.client.service.FitbitAPIClientService;
import com.fitbit.api.common.model.user.UserInfo;
import com.fitbit.api.model.APIResourceCredentials;
import com.dallerex.fititwear.R;
import com.dallerex.fititwear.preferences.FitItProPreference;
import com.dallerex.fititwear.utils.FitItErrorLog;

/**
 *	Setup screen that logs in to FitBit and stores the OAuth credentials.
 */

public class FitItProSetupActivity extends Activity  implements View.OnClickListener
{

	private String						TAG					=	FitItProSetupActivity.class.getSimpleName();

	/* Call back API Variables */
	private static FitItProPreference 	mPref				=	null;

	/**
	 * These static client objects are filled by GetAuthorizationURLTask and read by the later
	 * tasks, so they stay null until the authorization URL has been requested.
	 */
	private static FitbitAPIClientService<FitbitApiClientAgent> apiClientService = null;
	private static FitbitApiClientAgent mApiClientAgent 	= 	null;	
	private static TempCredentials		mCredentials		=	null;
	private static APIResourceCredentials resourceCredentials = null;
	/**
	 * Set once the access token arrives; GetUserInfoTask queries on behalf of this user.
	 */
	private static LocalUserDetail 		user 				= 	null;

	private static FitbitAPIEntityCache entityCache 		= 	null;
	private static FitbitApiCredentialsCache credentialsCache= 	null;
	private static FitbitApiSubscriptionStorage subscriptionStore = null;

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID. Every
	 * result intent echoes this value back.
	 */
	private int							mAppWidgetId		=	AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/* Setup UI widgets */
	private Context 					mContext			= 	null;
	private Activity 					mActivity			= 	null;
	private Intent						mIntent				= 	null;
	private String						mAuthorizationURL	=	"";
	/**
	 * These views are looked up only when Login is clicked, and the WebView client and URL task
	 * use them afterwards, so they are null before that click.
	 */
	private ProgressBar 				setupProgressBarView = 	null;
	private TextView 					setupProgressBarStatusView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setup);
		
		mContext = getApplicationContext();
		mActivity = this;
		mIntent = getIntent();
		// Created before the token check, because that check reads the stored token through it.
		mPref = new FitItProPreference(getApplicationContext());

		
		/**
		 * The token exists, we are done. Let's close up the shop.
		 */

		if (!mPref.token(this).isEmpty()) {
			// Get the appWidgetId & return it
			Intent resultValue = getIntent();
			
			// Reached only when the stored token is non-empty: the widget id from the extras is
			// returned with RESULT_OK. finish() does not end onCreate, so the listener setup below
			// still runs before the activity closes.
			Bundle extras = resultValue.getExtras();
			
			if(extras != null){
				FitItErrorLog.Log_d(TAG, "extras is not null.");
				mAppWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			
			resultValue.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}

		
		
		/* Setup the Login button click listener */
		
		final Button setupLogIn = (Button)findViewById(R.id.setup_login);  
		// Clicking Login swaps the intro text and button for the progress bar, WebView and PIN
		// controls, then starts fetching the authorization URL.
		setupLogIn.setOnClickListener(
			new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				/* Hide buttons and label */
				setupLogIn.setVisibility(View.GONE);
				TextView myTextView = (TextView)findViewById(R.id.setup_description);
				myTextView.setVisibility(View.GONE);
				
				setupProgressBarView = (ProgressBar) findViewById(R.id.setup_progressBar);
				setupProgressBarView.setVisibility(View.VISIBLE);
				
				setupProgressBarStatusView = (TextView) findViewById(R.id.setup_progressBar_status);
				setupProgressBarStatusView.setVisibility(View.VISIBLE);
				
				/* Initialize the web view and show it */
				WebView setupWebView = (WebView) findViewById(R.id.setup_webview);  
				setupWebView.setVisibility(View.VISIBLE);
				// Installed before any page loads, so redirects stay inside this WebView and drive
				// the progress bar.
				setupWebView.setWebViewClient(new SetupWebViewClient());

				/* Show the PIN title and entry field */
				TextView setupPinTitle = (TextView) findViewById(R.id.setup_pin_title);  
				setupPinTitle.setVisibility(View.VISIBLE);
				
				final EditText setupPinEdit = (EditText) findViewById(R.id.setup_pin_edit);  
				setupPinEdit.setVisibility(View.VISIBLE);
				
				/* Show the PIN OK button and add the click listener */
				Button setupPinOK = (Button) findViewById(R.id.setup_pin_ok);  
				setupPinOK.setVisibility(View.VISIBLE);
				// The token exchange uses the client agent and temporary credentials set by
				// GetAuthorizationURLTask, which is started right after this listener is attached.
				setupPinOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						/* Check if the length of the string is > 10 */
						if (setupPinEdit.getText().toString().length() <= 10) {
							// A PIN of 10 characters or fewer is refused with a toast. For
							// example, a 10-character entry is rejected and an 11-character one
							// starts the exchange.
							CharSequence errPINInfo = mContext.getString(R.string.setup_pin_too_short);
							Toast.makeText(mContext, errPINInfo, Toast.LENGTH_LONG).show();
						} else {
							new GetOAuthAccessTokenTask().execute();
						}
					}
				});
				
				/* Get the authorization URL from FitBit */
				new GetAuthorizationURLTask().execute();
			}
		});
		
		// Find the widget id from the intent.
		Intent intent = getIntent();
		// Runs on every create, including the already-logged-in path, and sets the widget id used
		// by the cancel menu and the final result.
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_config_setup, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Cancel returns RESULT_CANCELED with the widget id even when that id is invalid; the invalid
	 * case is only logged. Other menu items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.action_cancel:
			FitItErrorLog.Log_d(TAG, "Cancel is clicked");
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				Log.e(TAG, "Cancel is clicked; but the widgetID is invalid.");
			}
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_CANCELED, resultValue);
			finish();
			ret = true;
			break;
		default: 
			ret =  super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}


	@Override
	public void onClick(View v) {
	}
	
	/*================================================== TASKS in onCreate() ===========================================================*/	
	/**
	 *  Exchange the entered PIN for a FitBit access token
	 */
	private class GetOAuthAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
		/**
		 * Reads the PIN text and exchanges it, together with the temporary credentials from the
		 * URL task, for an access token. A FitbitAPIException is printed and becomes a null
		 * result, which onPostExecute reports as an error.
		 */
		@Override
		protected AccessToken doInBackground(Void... params) {
			AccessToken accessToken = null;
			EditText setupPinEdit = (EditText) findViewById(R.id.setup_pin_edit);

			try {
				FitItErrorLog.Log_d(TAG, "GetOAuthAccessTokenTask: setupPinEdit =" + setupPinEdit.getText().toString());
				accessToken = mApiClientAgent.getOAuthAccessToken(mCredentials, setupPinEdit.getText().toString());
			} catch (FitbitAPIException e) {
				e.printStackTrace();
			}
			return accessToken;
		}

		/**
		 * On success, saves the credentials both in the API client service and in preferences. The
		 * token in preferences is what the early check in onCreate looks for on the next launch.
		 */
		@Override
		protected void onPostExecute(AccessToken accessToken) {
			if (accessToken != null) {
				String userID = accessToken.getEncodedUserId();
				String token = accessToken.getToken();
				String tokenSecret = accessToken.getTokenSecret();
				FitItErrorLog.Log_d(TAG, "userID = " + userID + " token and tokenSecret received");

				/* Do the saving and initialization here */

				resourceCredentials = new APIResourceCredentials(
						userID, token, tokenSecret);
				resourceCredentials.setResourceId(userID);
				resourceCredentials.setAccessToken(token);
				resourceCredentials.setAccessTokenSecret(tokenSecret);

				// Kept in the static field so that GetUserInfoTask can request this user's info.
				user = new LocalUserDetail(userID);
				
				apiClientService.saveResourceCredentials(user, resourceCredentials);	

				mPref.userId(mContext, userID);
				mPref.token(mContext, token);
				mPref.tokenSecret(mContext, tokenSecret);
				
				// Started last, after the static user and credentials are set, because it reads
				// the user field.
				new GetUserInfoTask().execute();
			} else {
				// On failure the screen stays open with the PIN field still shown, so another PIN
				// can be entered.
				CharSequence errGetOAuthAccessToken = getString(R.string.error_getOAuthAccessToken);
				Toast.makeText(getApplicationContext(), errGetOAuthAccessToken, Toast.LENGTH_LONG).show();
				FitItErrorLog.Log_d(TAG, "doInBackground: accessToken is null");
			}
		}
	}

	
	/**
	 *  Get the FitBit URL that holds the pin and get load the page to get it
	 */
	private class GetAuthorizationURLTask extends AsyncTask<Void, Void, String> {
		/**
		 * Creates fresh in-memory caches, agent and service on each run, replacing any from an
		 * earlier attempt, then requests temporary credentials. The base URLs and consumer key
		 * pair come from preferences. Returns null when the request fails.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			String authURL = null;

			entityCache = new FitbitApiEntityCacheMapImpl();
			credentialsCache = new FitbitApiCredentialsCacheMapImpl();
			subscriptionStore = new FitbitApiSubscriptionStorageInMemoryImpl();

			mApiClientAgent = new FitbitApiClientAgent(mPref.apiBaseUrl(),
					mPref.webBaseUrl(), credentialsCache);

			apiClientService = new FitbitAPIClientService<FitbitApiClientAgent>(
					mApiClientAgent, mPref.consumerKey(),
					mPref.consumerSecret(), credentialsCache, entityCache,
					subscriptionStore);

			try {
				mCredentials = mApiClientAgent.getOAuthTempToken();
				authURL = mCredentials.getAuthorizationURL();
			} catch (FitbitAPIException e) {
				e.printStackTrace();
			}
			return authURL;
		}

		@Override
		protected void onPostExecute(String result) {
			// No URL means the token request failed: say so, load nothing and offer Login again.
			if (result == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_getOAuthAccessToken), Toast.LENGTH_LONG).show();
				setupProgressBarView.setVisibility(View.GONE);
				setupProgressBarStatusView.setVisibility(View.GONE);
				findViewById(R.id.setup_login).setVisibility(View.VISIBLE);
				return;
			}
			// Appends a query parameter, so the returned URL is expected to already carry a query
			// string: a URL ending in "?a=b" becomes "?a=b&display=touch".
			mAuthorizationURL = result + "&display=touch";
			FitItErrorLog.Log_d(TAG, "onPostExecute: mAuthorizationURL =" + mAuthorizationURL);

			WebView setupWebView = (WebView) findViewById(R.id.setup_webview);	
			WebSettings setupWebViewSettings = setupWebView.getSettings();
			// Stops the WebView from offering to store the password typed on the login page.
			setupWebViewSettings.setSavePassword(false);
			setupWebView.loadUrl(mAuthorizationURL);
		}
	}
	

	/**
	 * Get the user info
	 */
	private class GetUserInfoTask extends AsyncTask<Void, Void, UserInfo> {
		
		@Override
		protected UserInfo doInBackground(Void... param) {
			UserInfo userInfo = null;

			try {
				// Uses the static user set by the token task; a FitbitAPIException yields null.
				userInfo = apiClientService.getClient().getUserInfo(user);
			} catch (FitbitAPIException e) {
				e.printStackTrace();
				FitItErrorLog.Log_d(TAG, "GetUserInfoTask doInBackground: exception in getUserInfo()");
			}
			return userInfo;
		}

        /**
         * Both outcomes return the widget id and close the activity; only a received user info
         * counts as RESULT_OK.
         */
        @Override
        protected void onPostExecute(UserInfo userInfo) {
        	
    		Intent resultValue = new Intent();
    		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    		
            if (userInfo != null) {
				// Saves the user info to preferences; the avatar is read back from there for the
				// log.
				mPref.userInfo(mContext, userInfo);
				
				FitItErrorLog.Log_d(TAG, "avator =" + mPref.avatar(mContext));
				setResult(RESULT_OK, resultValue);
			} else {
				setResult(RESULT_CANCELED, resultValue);
				FitItErrorLog.Log_d(TAG, "doInBackground: accessToken is null");
			}          
            finish();
        }	
	}

	/**
	 * Keeps every link inside the WebView and shows the progress bar while each page loads.
	 */
	@SuppressWarnings("deprecation")
	private class SetupWebViewClient extends WebViewClient {
	    /**
	     * Loading the URL here and returning true keeps navigation in this WebView instead of
	     * handing it to another app.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url)
        {
        	setupProgressBarView.setVisibility(View.GONE);
			setupProgressBarStatusView.setVisibility(View.GONE);
			setupProgressBarView.setProgress(100);

			super.onPageFinished(view, url);
        }
	    
	    /**
	     * Shows the bar again and resets it to 0 for each new page, after onPageFinished left it
	     * at 100.
	     */
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
			setupProgressBarView.setVisibility(View.VISIBLE);
			setupProgressBarView.setProgress(0);
			super.onPageStarted(view, url, favicon);
        }
	}    
}
