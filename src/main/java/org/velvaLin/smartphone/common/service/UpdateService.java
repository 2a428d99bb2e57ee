/*
 * Asks a REST endpoint for the minimum app version and tells a delegate whether the installed
 * version is below it. checkIfUpdateNeeded sends the request with this object as the WSRest
 * delegate. The start and finish callbacks hop to the UI thread through the service's context,
 * which must therefore be an Activity for the cast to succeed. The finish callback parses
 * minRequiredVersion and message from the JSON body and hands them to handleMinVersion, which
 * compares the versions and makes the final delegate call.
 */
package org.velvaLin.smartphone.common.service;

import android.app.Activity;
import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.velvaLin.smartphone.common.controller.SettingsController;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;

public class UpdateService extends BaseService implements WSRestDelegate {
    private UpdateServiceDelegate mDelegate;
    /**
     * Tag passed to execute; the finish callback parses only responses whose payload equals it,
     * ignoring case.
     */
    private static final String kTagPayload_versioncheck = "kTagPayload_versioncheck";
    
    private WSRest mClient;

    //----------------------------------------------------------------------------------------------
    
    
	public UpdateService(Context context, UpdateServiceDelegate delegate){
		super(context);
		mDelegate = delegate;
	}
    
    //----------------------------------------------------------------------------------------------
    // Private
    //----------------------------------------------------------------------------------------------
	
	private String version()
	{
		String vers = SettingsController.getVersion();

		// A leading "v" is dropped so "v2.3.1" becomes "2.3.1", leaving only dot-separated numbers
		// for handleMinVersion to compare.
		if (vers.startsWith("v"))
		{
			vers = vers.substring(1);
		}
		
		return vers;
	}

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------
	
	public void checkIfUpdateNeeded()
	{
        // A fresh client is built on every call, replacing any earlier one held in mClient.
        mClient = new WSRest();

        String urlPath = Settings.API_UPDATE_CHECK;
        
        mClient
            .withURL(urlPath)
                .withDefaultHeaders()
                    .withDelegate(this)
                        .withBearerAuthentication()
        			.execute(kTagPayload_versioncheck);
	}

    //----------------------------------------------------------------------------------------------
    
    public void handleMinVersion(String minRequiredVersion, String message)
	{
		if(mDelegate == null)
		{
			return;
		}
		
		String currentVersion = version();
		
		// Versions are compared number by number, each part a number and a missing one counting as
		// 0: "1.9" is below "1.10" and "1.0" equals "1.0.0". An empty or missing minimum, or an
		// empty current version, always reports no update needed.
		int order = 0;
		if(!StrUtils.isNullOrEmpty(minRequiredVersion) && !StrUtils.isNullOrEmpty(currentVersion))
		{
			String[] current = currentVersion.split("\\.");
			String[] minimum = minRequiredVersion.split("\\.");
			// The loop stops at the first differing part: with current "2.0.1" and minimum "2.0",
			// parts 0 and 1 tie, and part 2 compares 1 with 0, giving 1 and so no update.
			for(int i = 0; order == 0 && i < Math.max(current.length, minimum.length); i++)
			{
				// A part that is not a plain integer makes parseInt throw NumberFormatException;
				// when this runs from the finish callback, the catch there logs it and no result
				// is reported.
				order = Integer.compare(i < current.length ? Integer.parseInt(current[i]) : 0,
						i < minimum.length ? Integer.parseInt(minimum[i]) : 0);
			}
		}
		// Only a current version strictly below the minimum reports true; an equal or higher one
		// reports false, and the server message is passed on either way.
		if(order < 0)
		{
			mDelegate.onUpdateServiceFinished(true, message);
		}
		else 
		{
		    mDelegate.onUpdateServiceFinished(false, message);
		}
	}

    //----------------------------------------------------------------------------------------------
    // WSREST Delegate implementation
    //----------------------------------------------------------------------------------------------
    
    @Override
    public void WSRESTRequestDidStart(final String payload) {
    
        ((Activity) mContext).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(mDelegate != null) {
                    mDelegate.onUpdateServiceRequestStarted();
                }
            }});
    }

    //----------------------------------------------------------------------------------------------
    
    @Override
    public void WSRESTRequestDidFinish(final int code, 
                          			   final Object body, 
                          			   final String payload) {
    
        // Logged on the calling thread, before the work is posted to the UI thread.
        Logger.log("----------------> body: %s", body);
    
        ((Activity) mContext).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                
                try 
                {
                    if(mDelegate != null)
                    {
                        // This runs before the status or body is examined, so it fires for non-200
                        // responses too, and always before onUpdateServiceFinished.
                        mDelegate.onUpdateServiceRequestFinished();
                    }
    
                    if(payload.equalsIgnoreCase(kTagPayload_versioncheck))
                    {
                        // A non-200 status stops here, so the delegate gets only the finished
                        // notification and no verdict.
                        if (code != HttpURLConnection.HTTP_OK)
                        {
                            Logger.log("Unable to process the request");
                        }
                        else 
                        {
                            // The body must be a String holding JSON; anything else throws and
                            // lands in the catch below.
                            JSONObject json = new JSONObject((String)body);
                            
                            // optString gives an empty string for a missing key, which
                            // handleMinVersion treats as no update needed.
                            String minRequiredVersion = json.optString("minRequiredVersion");
                            String message = json.optString("message");
                            
                            handleMinVersion(minRequiredVersion, message);
                        }
                    }
                }
                catch(Exception e)
                {
                    Logger.log("Unable to process update verification request: %s", e.getMessage());
                }
            }
        });
    }
}
