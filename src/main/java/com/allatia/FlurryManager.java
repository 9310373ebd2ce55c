package com.allatia;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>A wrapper class to access Flurry functions.</p>
 */
public class FlurryManager implements LifecycleListener {
	
	/** Stores the Flurry App Id */
	String appId;
	
	public void log(String s) { 
		if (JNexusInterface.debugMode) System.out.println(s); 
	}
	
	/**
	 * Callback from application onCreate method. This handles start up for the app.
	 */
	@Override
	public void onCreate(JNexusInterface activity) {
		// The app ID is read here, so onStart can restart the session after onStop ends it.
		appId = activity.readConfigString("flurry.appid");

		// Start up
		if (!sessionStarted) {             
			FlurryAgent.onStartSession(activity, appId);
		}             

		sessionStarted = true;         
	}
	

	/**
	 * Callback from application onResume method.
	 */
	@Override
	public void onResume(JNexusInterface activity) {
	}


	@Override
	public void onDestroy(JNexusInterface activity) {
	}


	@Override
	public void onPause(JNexusInterface activity) {
	}


	/** Keeps track of whether the session is started. */
	public static boolean sessionStarted = false;  

	/**
	* Handles the "LogEvent" call, whose arguments are an event name optionally
	* followed by key/value pairs, separated by commas.
	*
	* @return "NOTPROCESSED", or "0" if handling the call failed.
	*/
    @Override
	public String CallExtension(Object sender, String method, String body) {
		String result = "0";

        try {

            if (method.compareTo("LogEvent") == 0) {
                // The input "name,k1,v1,k2,v2" logs the event "name" with two parameters. An even
                // number of parts of at least 4 reads past the end of the array; that exception is
                // caught and "0" is returned.
                String[] parts = body.split(",");
                if (parts.length >= 3) {
                    Map<String, String> values = new HashMap<String, String>();
                    log( "Flurry logging event: " + parts[0] + " where " );
                    for (int i = 1; i < parts.length; i+=2) {
                        values.put(parts[i], parts[i + 1]);
                        log("   key='"+parts[i] + "' and value='"+parts[i+1]+"'");
                    }
                    FlurryAgent.logEvent(parts[0], values);
                } else if (parts.length == 1) {
                    FlurryAgent.logEvent(parts[0]);
                }
            }

            // Reached for every method once no exception occurs, so callers treat the call as not
            // handled here.
            result = "NOTPROCESSED";
        } catch (Exception ex) {
        }

		return result;
	}


	@Override
	public void onStop(JNexusInterface activity) {        
		// Shut down

        try {
            if (sessionStarted) {
                FlurryAgent.onEndSession(activity);
            }
            sessionStarted = false;
        } catch (Exception ex) {
        }
	}


	@Override
	public void onStart(JNexusInterface activity) {
		// Start up
		if (!sessionStarted) {             
			FlurryAgent.onStartSession(activity, appId);
		}             
		sessionStarted = true;
	}


}
