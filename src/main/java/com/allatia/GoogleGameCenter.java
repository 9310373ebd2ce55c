package com.allatia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;

public class GoogleGameCenter implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, LifecycleListener 
{
	// Declare a var to hold a context reference so our dialog can reference it
	JNexusInterface jni;
	
	String yesValue = "YES";
	String okValue = "OK";
	String noValue = "NO";
	
	// This is the main helper that is used to communicate with the Google Play
	// services API
	GoogleApiClient client = null;

	// This is used to determine if the user has authorized this application to use
	// Play Games services.   
	boolean authenticated = false;
	
	// Calls that need a connection first are stored here,
	// so they can be retried once we are connected
	String pendingCall = "";
	
	// Keep track of if the user has denied permition to log into their account.
	boolean dontShowLoginAgain = false;

	// Xml reader objects that map nexus leaderboard and
	// achievement ids to play games ids
	XmlReader leaderboardData = null;
	XmlReader achievementData = null;
	
	// Logs with the class prefix
	public void log(String message)
	{
		JNexusInterface.logDebug("GoogleGameCenter: " + message);
	}
	
	public GoogleGameCenter()
	{	
	}
	
	final String PREFS_NAME = "google_game_center";
	final String KEY_USER_AUTHORIZED = "user_authorized";
	final String KEY_AUTO_CONNECT = "auto_connect";
	final String KEY_DONT_SHOW_LOGIN_AGAIN = "dont_show_login_again";
	
	private boolean getPrefBoolean(String value) {
		SharedPreferences settings = jni.getSharedPreferences(PREFS_NAME, 0);		
		return settings.getBoolean(value, false);
	}
	
	@Override
	public void onCreate(JNexusInterface in)
	{
		log("onCreate");
		jni = in;
		
		// Create the Google Api Client with access to Plus and Games
		client = new GoogleApiClient.Builder(jni)
		        .addApi(Plus.API)
		        .addApi(Games.API)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .addScope(Plus.SCOPE_PLUS_LOGIN)
		        .build();
		
		// See if we should show the login screen again or not
		dontShowLoginAgain = getPrefBoolean(KEY_DONT_SHOW_LOGIN_AGAIN);
		
		// The stored flag decides whether startup connects on its own; any later LogIn or screen
		// request connects anyway.
		if (dontShowLoginAgain == false) {
			connect();
		}
	}
	
	@Override
	public void onStart(JNexusInterface jni)
	{
		log("onStart");
		// Registers again after onStop, so connection callbacks (and the pending-call replay)
		// reach this instance once more.
		client.registerConnectionCallbacks(this);
		client.registerConnectionFailedListener(this);
	}
	
	@Override
	public void onResume(JNexusInterface jni)
	{
	}
	@Override
	public void onPause(JNexusInterface jni)
	{
	}
	@Override
	public void onStop(JNexusInterface jni)
	{
		log("onStop");
		// After disconnecting, this instance is unregistered, so no connection callbacks (and no
		// pending-call replay) reach it until onStart registers it again.
		client.disconnect();
		client.unregisterConnectionFailedListener(this);
		client.unregisterConnectionCallbacks(this);
	}
	
	@Override
	public void onDestroy(JNexusInterface jni)
	{
	}
	
	/**
	 * Marks the login as asked before connecting. The result arrives asynchronously in onConnected
	 * or onConnectionFailed, and a null client simply skips the connect.
	 */
	public void connect() {
		
		// Remember that we've asked for the login, so we don't spawn it too often
		setShowLogin(true);
		
		if (client != null) {
			client.connect();
		}
	}

	/**
	 * Reports only the current connection state and does not try to connect.
	 */
	public boolean isGameCenterConnected() {

		boolean result = false;
		if (client == null)
		{
			log("ga_client == null");
		}
		else if (client.isConnected())
		{
			log("ga_client.isConnected()");
			result = true;
		}
		else
		{
			log("ga_client.isConnected() == false");
		}
		
		return result;
	}
	
	@Override
	public String CallExtension(Object caller, String methodName, String arg1)
	{
		// arg1 is "requestCode,resultCode", for example "9000,-1" for a successful sign-in
		// resolution. A malformed string only logs the exception.
		if (methodName.compareTo("onActivityResult") == 0)
		{
			try {
				
				// arg1 has the @params as a comma delimited string.  
				// Split them up so we can pass them into the correct Google Play services calls
				String[] results = arg1.split(",");
				
				// Read request and result codes
				int request = Integer.parseInt( results[0] );
				int result = Integer.parseInt( results[1] );

				// This is from a call to try and reconnect, remember to try and reconnect again
				if ((request == RESOLVE_REQUEST_CODE) && (result == Activity.RESULT_OK)) {
					connect();
				}
				// This is from a user signing out in the Play Games screens
				if (result == 10001)
				{
					// Log out
					client.disconnect();
					// Flag it so we don't ask again
					setShowLogin(false);
				}
			}
			catch (Exception e) {
				log("onActivityResult, exception: " + e.getMessage());
			}
		}
		
		// This is a Google game center call
		else if (methodName.compareTo("GameCenter") == 0)
		{
			// Load the map from nexus leaderboard ids to play games ids
			if (leaderboardData == null) {
				leaderboardData = new XmlReader(jni);
				leaderboardData.parsePakFile("leaderboards/leaderboards.xml");
			}

			// Load the map from nexus achievement ids to play games ids
			if (achievementData == null) {
				achievementData = new XmlReader(jni);
				achievementData.parsePakFile("achievements/achievements.xml");
			}
			
			// arg1 has the @params as a comma delimited string.  
			// Split them up so we can pass them into the correct Google Play services calls
			String[] results;
			String methodFromString;
			// The first comma field names the operation. With no comma there are no arguments and
			// results stays null, so branches that read results[1] need arguments from the caller.
			if (arg1.contains(",")) {
				results = arg1.split(",");
				methodFromString = results[0];
			}
			else {
				methodFromString = arg1;
				results = null;
			}
			
			
			// Ignore calls to log stats to Google Play services
			if (methodFromString.compareTo("GetStatisticsInt") == 0) {
				return "NOTPROCESSED";
			}
			else if (methodFromString.compareTo("SetStatisticsInt") == 0) {
				return "NOTPROCESSED";
			}
			
			// Log out all the little bits some of the calls that have them
			if (results != null) {
				if (results.length > 0)
					log("  args[0]: " + results[0]);
				if (results.length > 1)
					log("  args[1]: " + results[1]);
				if (results.length > 2)
					log("  args[2]: " + results[2]);
				if (results.length > 3)
					log("  args[3]: " + results[3]);
			}
			
			if (methodFromString.compareTo("GOOGLE_GAME_CENTER_VIEW_FOR_POPUPS") == 0)
			{
			}
			else if (methodFromString.compareTo("USER_ACTIVATES") == 0)
			{
				log("USER_ACTIVATES");
				return yesValue;
			}
			else if (methodFromString.compareTo("USER_DECLINES") == 0)
			{
				log("USER_DECLINES");
				return yesValue;
			}
			else if (methodFromString.compareTo("ShowDashboard") == 0)
			{
				log("ShowDashboard");

				// Make sure we log in before we try to show the dashboard
				if (isGameCenterConnected() == false) {
					// Take note of what we want to do
					pendingCall = arg1;
					
					// Connect, then we'll call this through again
					jni.runOnUiThread(new Runnable() {
						public void run() {
							GoogleGameCenter.this.connect();
						}
					});
					
					return noValue;
				}
				
				// Show the settings screen
				Intent a_intent = Games.getSettingsIntent(client);
				if (null != a_intent) 
				{
					jni.startActivityForResult(a_intent, 15);
				}
				
				return yesValue;
			}
			else if (methodFromString.compareTo("IsAvailable") == 0)
			{
				return yesValue;
			}
			else if (methodFromString.compareTo("LogIn") == 0)
			{
				log("LogIn");
				
				// Remember that we've asked for the login, so we don't spawn it too often
				setShowLogin(true);
				
		    	// Connect to gpg
				if (! client.isConnected())
				{	
					jni.runOnUiThread(new Runnable() {
						public void run() {
							GoogleGameCenter.this.connect();
						}
					});
				}
				else {
					authenticated = true;
				}
			}
			else if (methodFromString.compareTo("IsAuthenticated") == 0)
			{
				// YES needs both the authenticated flag, set by a LogIn or a connection, and a live
				// connection.
				if (authenticated && client.isConnected())
				{
					return yesValue;
				}
				else
				{
					return noValue;
				}
			}
			else if (methodFromString.compareTo("Authenticate") == 0)
			{				
				log("Authenticate");

				// If we're not connected but we should be, spawn a request to
				// log in again
				if (! client.isConnected()) {
					// Reconnects only for a user who authenticated earlier in this session;
					// otherwise it does nothing and still answers YES.
					if (authenticated) {
						// Show the login again.
				    	// GPS will keep track of if this should pop up again if the
						// player has said no
						jni.runOnUiThread(new Runnable() {
							public void run() {
								GoogleGameCenter.this.connect();
							}
						});
					}
				}
				
				return yesValue;
			}
			else if (methodFromString.compareTo("ShowAchievements") == 0)
			{
				log("ShowAchievements");
				
				// Make sure we log in before we try to show the achievements
				if (isGameCenterConnected() == false)
				{
					// Take note of what we want to do
					pendingCall = arg1;
					
					// Connect, then we'll call this through again
					jni.runOnUiThread(new Runnable() {
						public void run() {
							GoogleGameCenter.this.connect();
						}
					});
					
					return noValue;
				}
				
				// Show the achievements screen
				final Intent a_intent = Games.Achievements.getAchievementsIntent(client);
				if (null != a_intent) 
				{
					jni.runOnUiThread(new Runnable() {
						public void run() {
							jni.startActivityForResult(a_intent, 14);
						}
					});
				}
				return okValue;
			}
			else if (methodFromString.compareTo("SubmitScore") == 0) {
				
				if (results.length == 3) {
					log("SubmitScore(" + results[1] + ", " + results[2] + ")");
				}
				else {
					log("SubmitScore(" + results[1] + ")");
				}
				
				// Scores submitted while disconnected are dropped rather than queued as a pending
				// call.
				if (isGameCenterConnected() == false)
				{					
					// Just ignores the request to submit the score
					return noValue;
				}

				// Translate over score leaderboard id
				final String leaderboardId = this.nexusToPlayGamesId(results[1], leaderboardData);
				
				// Parse the score value
				final long score = Long.parseLong(results[2]);
				
				// Make sure we have meta data
				final String tag;
				if (results.length > 3) {
					tag = results[3];
				}
				else {
					tag = "";
				}
				
				// Update the score
				jni.runOnUiThread(new Runnable() {
					public void run() {
						Games.Leaderboards.submitScoreImmediate(client, leaderboardId, score, tag).setResultCallback(new ResultCallback() {

							@Override
							public void onResult(Result result) {
							     handleSubmitScoreResult((Leaderboards.SubmitScoreResult) result);
							}

							public void handleSubmitScoreResult(Leaderboards.SubmitScoreResult result) {
								
								// Keep track of what happend...
								log("submitScoreResult " + result.toString());
							}
							
						});
					}
				});
				
				// The score submission has been queued
				return yesValue;
			}
			else if (methodFromString.compareTo("ShowLeaderboards") == 0) {
				
				// Log with info about the call
				if ((results != null) && (results.length >= 3)) {
					log("ShowLeaderboards(" + results[1] + ", " + results[2] + ")");
				}
				else if (results != null) {
					log("ShowLeaderboards(" + results[1] + ")");
				}
				
				// Make sure we log in before we try to show the leaderboards
				if (isGameCenterConnected() == false) {
					
					// Take note of what we want to do
					pendingCall = arg1;
					
					// Connect, then we'll call this through again
					jni.runOnUiThread(new Runnable() {
						public void run() {
							GoogleGameCenter.this.connect();
						}
					});
					
					return noValue;
				}					
				
				// If we should show all leaderboards, do that
				if ((results == null) || ("(null)".compareToIgnoreCase(results[1]) == 0) || ((null == results[1])) || (results[1].isEmpty())) {
					
					log("Show all leaderboards");
					
					// Have all wrapped up in a fancy way
					jni.runOnUiThread(new Runnable() {
						public void run() {
							log("startActivityForResult");
							
							Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(client);
							jni.startActivityForResult(intent, 15);							
						}
					});
				}
				else {
					
					// Translate the leaderboard id sent from Nexus to one that Play Games knows
					final String leaderboardId = nexusToPlayGamesId(results[1], leaderboardData);
					
					log("Show one leaderboard (" + leaderboardId + ")");
					
					// Show the single leaderboard screen
					jni.runOnUiThread(new Runnable() {
						public void run() {
							log("startActivityForResult");
							
							Intent intent = Games.Leaderboards.getLeaderboardIntent(client, leaderboardId);
							jni.startActivityForResult(intent, 15);
						}
					});
				}
				
				return yesValue;
			}
			else if (methodFromString.compareTo("UnlockAchievement") == 0) {
				
				log("UnlockAchievement(" + results[1] + ")");

				// Like scores, unlocks made while disconnected are dropped.
				if (isGameCenterConnected() == false) {					
					// Just ignores the request to unlock the achievement
					return noValue;
				}
				
				// Translate over achievement id
				final String achievementId = nexusToPlayGamesId(results[1], achievementData);
				
				// Shows a toast popup and unlocks the achievement
				jni.runOnUiThread(new Runnable() {
					public void run() {
						Games.Achievements.unlock(client, achievementId);
					}
				});
				
				return yesValue;
			}
		}

		// Any method name not handled above, or an unmatched GameCenter operation, ends here.
		return "NOTPROCESSED";
	}
	
	/**
	 * Maps an id to the play_games_id attribute of the matching node in the XML. An id with no
	 * entry is returned unchanged, so "best" with no node stays "best". The id goes into the XPath
	 * literal unescaped, so it must not contain a single quote.
	 */
	String nexusToPlayGamesId(String fromNexus, XmlReader xmlMap) {
		
		log("GetGoogleID(" + fromNexus + ")");
		
		// Build the xpath to use to get the name
		String xpathName = "/root/array/node[@id='" + fromNexus + "']/@play_games_id";
				
		String idToUse = null;
		
		// See if we can find this node in the given xmlMap
		idToUse = xmlMap.queryString(xpathName);
		
		// Default to what was passed in
		if ((idToUse == null) || (idToUse.isEmpty())) {
			idToUse = fromNexus;
		}

		log("returning " + idToUse);
		
		return idToUse;
	}

	/**
	 * Reverse lookup of nexusToPlayGamesId, matching on play_games_id and returning the id
	 * attribute, with the same fallback to the input.
	 */
	String playGamesToNexusId(String fromGoogle, XmlReader xmlMap) {
		
		log("GetNexusID(" + fromGoogle + ")");
		
		// Build the xpath to use to get the name
		String xpathName = "/root/array/node[@play_games_id='" + fromGoogle + "']/@id";
				
		String idToUse = null;
		
		// See if we can find this node in the given xmlMap
		idToUse = xmlMap.queryString(xpathName);
		
		// Default to what was passed in
		if ((idToUse == null) || (idToUse.isEmpty())) {
			idToUse = fromGoogle;
		}

		log("returning " + idToUse);
		
		return idToUse;
	}
	
	// Helper that changes if we should show the login
	// This is needed because if the user denies our request to login, we shouldn't
	// ask again until the next time they start the game or they hit a button that 
	// ask for their login
	void setShowLogin(boolean showLogin) {
		
		// Flip it
		dontShowLoginAgain = !showLogin;
		
		// Store this so the user isn't asked for every if they denied it before
		final SharedPreferences settings = jni.getSharedPreferences(PREFS_NAME, 0);
		final SharedPreferences.Editor editor = settings.edit();
		
		// Save on a new thread
		Thread saveThread = new Thread(new Runnable() {
			public void run() {
				
				// Remember that they've asked for the account once
				if (editor != null) {
			    	editor.putBoolean(KEY_DONT_SHOW_LOGIN_AGAIN, !showLogin);
			    	editor.commit();
				}
			}
		});
		saveThread.start();
	}

	///////////////////////////////////////////////////////////////////////////////
	// Connection Code
	private static final int RESOLVE_REQUEST_CODE = 9000;
	
	@Override
	public void onConnected(Bundle arg0) {
		
		log("onConnected "  + arg0);
		
		// A connection means the user has authorized Play Games
		authenticated = true;
		
		// Have we got a pending call to redo?
		if (pendingCall.isEmpty() == false) {
			// If so, do it
			CallExtension(null, "GameCenter", pendingCall);
		}
		
		// Cleared only after the replay, so a call is replayed at most once per connection.
		pendingCall = "";
	}

	@Override
	public void onConnectionSuspended(int cause) {
		log("onConnectionSuspended ("  + cause + ")");
		pendingCall = "";
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
		log("onConnectionFailed (" + result.toString() + ")");

		// Is the service wanting us to ask the user to log into their account?
		if (result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED && result.hasResolution()) {
			try {
				result.startResolutionForResult(jni, RESOLVE_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				log("onConnectionFailed error " + e.getMessage());
			}
		}
		// No, so handle the error
		else {
			// See if we should spawn a dialog...
			String message = "";
			boolean isError = true;
			
			// Clear any pending calls
			if (result.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED) {
				pendingCall = "";
			}
			
			if (result.getErrorCode() == ConnectionResult.CANCELED) {
				setShowLogin(false);
			}

			int errorCode = 0;
			switch (result.getErrorCode()) {
	
			case ConnectionResult.SERVICE_MISSING:
				errorCode = result.getErrorCode();
				break;
				
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: 
				errorCode = result.getErrorCode(); 
				break;
				
			case ConnectionResult.SERVICE_DISABLED: 
				errorCode = result.getErrorCode(); 
				break;
				
			case ConnectionResult.SIGN_IN_REQUIRED:
				isError = false;
				message = "Sign-in failed"; 
				break;
	
			case ConnectionResult.INVALID_ACCOUNT: 
				message = "Invalid account name"; 
				break;
	
			case ConnectionResult.SERVICE_INVALID: 
				message = "Google Play services error"; 
				break;
	
			case ConnectionResult.NETWORK_ERROR: 
				message = "A network error occurred"; 
				break;
	
			case ConnectionResult.INTERNAL_ERROR: 
				message = "An internal error occurred"; 
				break;
	
			case ConnectionResult.API_UNAVAILABLE: 
				message = "Service unavailable on this device";
				break;
	
			case ConnectionResult.LICENSE_CHECK_FAILED: 
				message = "The application is not licensed to the user";
				break;
	
			case ConnectionResult.DEVELOPER_ERROR: 
				message = "Service Configuration Error";
				break;
	
			case ConnectionResult.TIMEOUT: 
				message = "Timeout";
				break;
	
			case ConnectionResult.INTERRUPTED: 
				message = "An interrupt occurred while waiting for the connection complete";
				break;
	
			default:
				isError = false;
				message = "Generic Error";
			}
			
			// Create try and display the dialog
			Dialog dialog = null;
			
			// errorCode is non-zero only for SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and
			// SERVICE_DISABLED, which get the stock Play services dialog; every other code stays 0
			// and falls through to the custom dialog or the resolution below.
			if (errorCode != 0) {

				dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, jni, 0);
			}
			else if (isError || result.hasResolution() == false) {
				dialog = new Dialog(jni);
				dialog.setTitle("Google Play Games");

				LinearLayout layout = new LinearLayout(jni);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				
				TextView tvError = new TextView(jni);
				tvError.setText(message);
				tvError.setPadding(8, 0, 8, 10);
				layout.addView(tvError);
				
				Button button = new Button(jni);
				// The dialog travels in the button tag so the click handler can dismiss it without
				// holding its own reference.
				button.setTag(dialog);
				button.setText("Ok");
				
				// Close the dialog and don't ask for the login again
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setShowLogin(false);

						Dialog dialog = (Dialog)v.getTag();
						dialog.dismiss();
					}
				});
				
				layout.addView(button);
				dialog.setContentView(layout);
			}
			else {
				try {
					result.startResolutionForResult(jni, RESOLVE_REQUEST_CODE);
				} catch (IntentSender.SendIntentException e) {
				}
				return;
			}

			// Show the dialog
			if (dialog != null) {
				dialog.show();
			}
		}
	}
}
