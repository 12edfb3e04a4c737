/*
 * Fetches the advertising ID on a background thread and reports the outcome to Unity as one JSON
 * string sent to the OnGetAdvertisingId method of the ZGooglePlayAdvertisingIdClient object. On
 * success the JSON holds GooglePlayServicesAvailable and, when an ID came back, AdvertisingId and
 * IsLimitAdTrackingEnabled; when Play services is unavailable or a step throws, it holds only an
 * error string.
 */
package com.evritor;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GooglePlayAdvertisingIdClient {
	private static final String UNITY_MESSAGE_LISTENER_NAME = "ZGooglePlayAdvertisingIdClient";
	private static final String ON_GET_ADVERTISING_ID_CALLBACK = "OnGetAdvertisingId";
	private static final String ERROR_KEY = "error";
	private static final String GOOGLE_PLAY_SERVICES_AVAILABLE_KEY = "GooglePlayServicesAvailable";
	private static final String ADVERTISING_ID_KEY = "AdvertisingId";
	private static final String IS_LIMIT_AD_TRACKING_ENABLED_KEY = "IsLimitAdTrackingEnabled";
	
	public static void GetAdvertisingId(){
		// getAdvertisingIdInfo blocks and must not run on the main thread, so each request gets
		// its own thread and returns at once; the result arrives only through the Unity callback.
		new Thread(new GetAdvertisingIdThread()).start();		
	}
	
	/**
	 * Gathers results across the try so the finally block can serialize whatever was reached.
	 */
	private static class AdvertisingIdData{
		public boolean m_GooglePlayServicesAvailable;
		public String m_AdvertisingId = null;
		public boolean m_IsLimitAdTrackingEnabled = false;
		public String m_Error = null;
	}
	
	private static class GetAdvertisingIdThread implements Runnable{
		@Override
		public void run() {
			AdvertisingIdData advertisingIdData = new AdvertisingIdData();
			try{
				// Check that google play services is installed. 
				int gpsError = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
				if (gpsError == ConnectionResult.SUCCESS){
					advertisingIdData.m_GooglePlayServicesAvailable = true;
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
					advertisingIdData.m_AdvertisingId = adInfo.getId();
					advertisingIdData.m_IsLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
				}
				else{
					advertisingIdData.m_GooglePlayServicesAvailable = false;
					// Unavailability is reported as an error, so the JSON then carries only the
					// error text, with no availability flag.
					advertisingIdData.m_Error = GooglePlayServicesUtil.getErrorString(gpsError);
				}
			}
			catch(Exception e){
				advertisingIdData.m_Error = e.toString();
			}
			finally{
			    // Running in finally means the callback is sent once per request even when the
			    // lookup throws.
			    String jsonMessage = null;
			    try{
			    	JSONObject advertisingIdJsonObj = new JSONObject();
			    	if (advertisingIdData.m_Error == null){
			    		// Success
			    		advertisingIdJsonObj.put(GOOGLE_PLAY_SERVICES_AVAILABLE_KEY, advertisingIdData.m_GooglePlayServicesAvailable);
			    		if (advertisingIdData.m_AdvertisingId != null){
			    			advertisingIdJsonObj.put(ADVERTISING_ID_KEY, advertisingIdData.m_AdvertisingId);
			    			advertisingIdJsonObj.put(IS_LIMIT_AD_TRACKING_ENABLED_KEY, advertisingIdData.m_IsLimitAdTrackingEnabled);
			    		}
			    	}
			    	else{
			    		advertisingIdJsonObj.put(ERROR_KEY, advertisingIdData.m_Error);
			    	}
					jsonMessage = advertisingIdJsonObj.toString();
			    }
			    catch(Exception e){
			    	// This hand-written fallback keeps the payload valid JSON if building the
			    	// object fails.
			    	jsonMessage = "{\"error\":\"Unknown Error\"}"; 
			    }
				UnityPlayer.UnitySendMessage(UNITY_MESSAGE_LISTENER_NAME, ON_GET_ADVERTISING_ID_CALLBACK, jsonMessage);
			}
		}
	}
}
