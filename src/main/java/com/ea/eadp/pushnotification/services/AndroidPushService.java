/*
 * Registers this device for push notifications with a push backend over HTTP, and keeps what it
 * needs in shared preferences. startWithConfig gets a GCM registration id on a worker thread, or
 * skips that for a disabled config, then calls registerDevice. registerDevice posts the config to
 * the devices endpoint and saves the connection settings, which the two-argument constructor
 * reloads. Tracking events are posted to the events endpoint, or queued as a JSON list in a second
 * preferences file and replayed later by sendPendingTrackingRequests. A Timer polls the user's
 * in-app notifications; onStop cancels it and onRestart rebuilds it from the config and token kept
 * by startWithConfig.
 */
package com.ea.eadp.pushnotification.services;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.eadp.http.models.HttpRequest;
import com.ea.eadp.http.models.HttpRequestListener;
import com.ea.eadp.http.models.HttpResponse;
import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.nimble.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public final class AndroidPushService implements IPushService {
    // Log Tag
    private final String LOG_TAG                    = "PushManager";
    
	// Android Shared Prefs Filename
	private final String SHARED_PREFS_FILENAME      = "PushManagerConfigurationData";
	/**
	 * Separate preferences file that holds only the queued tracking events.
	 * sendPendingTrackingRequests clears this whole file, so any other value stored here would be
	 * lost with the queue.
	 */
	private final String TRACKING_PREFS_FILENAME    = "PushManagerTrackingData";
	
	// Shared Prefs Keys
	private final String DEVICE_ID_KEY              = "deviceId";
	private final String PUSH_SERVER_URL_KEY        = "pushNotificationServerUrl";
	private final String GAME_ID_KEY                = "gameId";
	private final String APP_ID_KEY                 = "appId";
	private final String API_KEY_KEY                = "apiKey";
	private final String API_SECRET_KEY             = "apiSecret";
	private final String TRACKING_STATE_KEY         = "state";
	/**
	 * The whole queue is stored under this one key as a single JSON array string, and it is
	 * rewritten in full on each append.
	 */
	private final String EVENT_LIST_KEY             = "eventListKey";
	
	// CONSTANTS
	public static final String AUTHORIZATION        = "Authorization";
	
	// GCM sender id from Google
	private String senderId;
	
    // Class fields
	private String apiKey;
	private String apiSecret;
	private String pushNotificationServerUrl;
	private String gameId;
	private String appId;
	private Context context;
	private HttpService httpService;
	private IPushListener pushListener;
	private GoogleCloudMessaging googleCloudMessaging;
	private DeviceIdService deviceIdService;
	/**
	 * Null until startWithConfig schedules polling. onRestart only rebuilds the timer when this
	 * field is non-null, so a service that never started polling never starts it on restart.
	 */
	private Timer inAppTimer;
	/**
	 * Polling period in milliseconds. A value of zero or less means no timer is ever scheduled.
	 */
	private long inAppNotificationInterval;
	/**
	 * Kept by startWithConfig so that onRestart can schedule the same poll with the same user
	 * alias and token.
	 */
	private PushNotificationConfig startConfig;
	private String startClientToken;
	
	/**
	 * Stores every collaborator as given and converts the interval from seconds to milliseconds.
	 */
	public AndroidPushService(GoogleCloudMessaging googleCloudMessaging, 
	                          HttpService httpService,
	                          DeviceIdService deviceIdService,
	                          Context context,
	                          IPushListener pushListener, 
	                          String senderId,
	                          String pushNotificationServerUrl,
	                          String gameId,
	                          String appId,
                              String apiKey,
                              String apiSecret,
                              int inAppNotificationInterval) {
	    Log.Helper.LOGIS(LOG_TAG, "Instantiating new push mgr");
	    
		this.googleCloudMessaging = googleCloudMessaging;
		this.httpService = httpService;
		this.deviceIdService = deviceIdService;
		this.context = context;
		this.pushListener = pushListener;
		this.senderId = senderId;
        this.pushNotificationServerUrl = pushNotificationServerUrl;
		this.gameId = gameId;
		this.appId = appId;
		this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        // The cast comes before the multiply, so the product is computed in long arithmetic. For
        // example, 30 becomes 30000 ms, and 3,000,000 seconds gives 3,000,000,000 ms without
        // overflowing int.
        this.inAppNotificationInterval = (long) inAppNotificationInterval * 1000L;
		
	}
	
	// Restores the configuration persisted by a previous registration
	public AndroidPushService(Context context, HttpService httpService) {
	    // This constructor leaves the listener, GCM client, sender id and polling interval unset.
	    // Because the interval stays 0, startWithConfig on this instance never schedules the
	    // in-app timer.
	    this.context = context;
	    this.httpService = httpService;
	    // registerDevice uses this service to fill in the device identifier when the config lacks
	    // one.
	    this.deviceIdService = new DeviceIdService(context);
	    
	    // retrieve config
	    pushNotificationServerUrl   = loadConfigData(PUSH_SERVER_URL_KEY);
        // Each value is null if registerDevice never saved it. saveConfigData skips null and empty
        // values.
        gameId                      = loadConfigData(GAME_ID_KEY);
        appId                       = loadConfigData(APP_ID_KEY);
        apiKey                      = loadConfigData(API_KEY_KEY);
        apiSecret                   = loadConfigData(API_SECRET_KEY);
	}
	
    /**
     * Returns the listener for push events
     * @return The listener
     */
    public IPushListener getPushListener(){
        return pushListener;
    }
    
    /**
     * Sets a listener for handling push events
     * @param pushListener Listener to handle push state changes
     */
    public void setPushListener(IPushListener pushListener) {
        // Null is allowed here: every callback site below checks the listener for null before
        // calling it.
        this.pushListener = pushListener;
    }
    
    /**
     * Clients call this method, instead of registerDevice, when they have some
     * data that needs to be set for this method call only, rather than setting
     * as context data
     * @param config Extra data we should include with the /devices POST call
     * @param clientToken The client token to access the inapp api
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void startWithConfig(final PushNotificationConfig config, final String clientToken) {
        
        // A null config only triggers a listener error with code 0. No timer starts and no request
        // is sent.
        if (config == null) {
            Log.Helper.LOGES(LOG_TAG, "Error: Config data is null.");
            
            if (pushListener != null) {
                pushListener.onConnectionError(0, "Config data is null");
            }
        } else {
            
            // remembered for rescheduling in onRestart
            startConfig = config;
            // Saved before any scheduling so that a later onRestart can rebuild the same polling
            // task.
            startClientToken = clientToken;
            
            // start in app scheduling
            if (inAppNotificationInterval > 0) 
            {
                // The first poll runs after one full period, not immediately. With 30000 ms,
                // requests fire at 30 s, 60 s, 90 s and so on, each on its own worker thread from
                // getInAppNotifications.
                inAppTimer = new Timer();
                inAppTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getInAppNotifications(config.getUserAlias(), clientToken);  
                    }
                }, inAppNotificationInterval, inAppNotificationInterval);
            }
            
            // If this was a disabled push, we don't talk with the GCM service
            if (config.isDisabled()) {
                // A disabled config is posted directly from the caller's thread. registerDevice
                // only builds the request and sends it asynchronously, so it does not block here.
                registerDevice(config);
            } else {
                // GCM registration is blocking, so it runs on its own thread
                Thread threadRegisterPush = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The Play services check gates the GCM call. Without it, the config is
                        // still posted, but marked disabled with a failure reason.
                        if (checkPlayServices()) {
                            // Register device with GCM
                            Log.Helper.LOGIS(LOG_TAG, "Attempt to register device with GCM");
                
                            try {
                                // register blocks on network I/O, which is why this runs on its
                                // own thread. On success, the id goes into the config and any
                                // earlier disabled state is cleared.
                                String regId = googleCloudMessaging.register(senderId);
                                config.setRegistrationIdentifier(regId);
                                config.setDisabled(false);
                                config.setDisabledReason(null);
                
                                Log.Helper.LOGIS(LOG_TAG, String.format("Device registered on GCM. Registration id: %s", regId));
                
                                // register activity lifecycle callbacks
                                try {
                                    // registerActivityLifecycleCallbacks only exists from API 14
                                    // on. Any failure here is logged and does not stop the device
                                    // from being posted.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                                        Application application = (Application)context.getApplicationContext();
                                        application.registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
                                    }
                                } catch(Exception ex) {
                                    Log.Helper.LOGES(LOG_TAG, "Failed to register activity lifecycle callbacks: %s", ex.getLocalizedMessage());
                                }
                            }
                            catch (IOException e) {
                                Log.Helper.LOGES(LOG_TAG, "Failed to get registration ID from GCM: %s", e.getLocalizedMessage());
                            
                                // GCM registration failed, register as disabled
                                config.setDisabled(true);
                                // This reason string is what the server receives when GCM
                                // registration throws an IOException.
                                config.setDisabledReason("client_register_failure");
                            }
                        } else {
                            Log.Helper.LOGES(LOG_TAG, "Failed to find appropriate Google Play Service SDK on device. Registering as disabled");
                
                            // client device doesn't have google play services installed, register as disabled
                            config.setDisabled(true);
                            config.setDisabledReason("client_register_failure");
                        }
                    
                        // Reached on every branch, so the server hears about the device even when
                        // GCM fails. In that case the config carries disabled=true and reason
                        // "client_register_failure".
                        registerDevice(config);
                    }
                },"startWithConfig thread");
                
                // startWithConfig returns at once. The listener learns the outcome later, through
                // registerDevice's response callback.
                threadRegisterPush.start();
            }
        }
    }
	
	/**
	 * Registers the device with the push notification service and persists the configuration.
	 * @param config The struct representing client context to be posted to the push service
	 */
	public void registerDevice(final PushNotificationConfig config) {
	    
	    // A null config only reports code 0 to the listener, and nothing is saved.
	    if (config == null) {
	        Log.Helper.LOGES(LOG_TAG, "Error: Config data is null.");
            
            if (pushListener != null) {
                pushListener.onConnectionError(0, "Config data is null");
            }
        } else {
            
            // fill in the device identifier if the client didn't provide one
            if (config.getDeviceIdentifier() == null) {
                // Mutates the caller's config in place. The filled-in identifier is then both
                // posted and saved by saveConfigData.
                config.setDeviceIdentifier(deviceIdService.getDeviceId());
            }
        
            /* Call push backend to save or update this device */
            Log.Helper.LOGIS(LOG_TAG, "Attempt to register device with EADP push notification service");
        
            // The finally block below saves the settings even if building the request throws. It
            // runs right after postAsync returns, so saving does not depend on the server
            // accepting the registration.
            try {
                // With gameId "g1", the target becomes the server URL followed by
                // "/games/g1/devices".
                String resourceString = String.format("%s/games/%s/devices", this.pushNotificationServerUrl, this.gameId);
                HttpRequest request = this.httpService.getResource(resourceString);
                
                // build auth header
                request.setHeader(AUTHORIZATION, createAuthorizationHeader());
                
                // set the app id
                config.setAppId(appId);
            
                // Apply custom serialization and json format
                GsonBuilder gson = new GsonBuilder();
                // Without this adapter Gson would reflect over TimeZone's internal fields. With
                // it, a zone is written as its ID string, such as "America/New_York".
                gson.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
                request.setJsonBody(gson.create().toJson(config));
                
            
                // postAsync returns at once. The listener is called from this completion callback,
                // not from registerDevice.
                request.postAsync(new HttpRequestListener() {
                
                
                    @Override
                    public void onComplete(HttpResponse response) {
                    
                        final int responseCode = response.getCode();
                        final String responseBody = response.getBody();
                    
                        // Any 2xx counts as success: 204 is success, and 300 is reported as a
                        // connection error carrying that code.
                        if (responseCode >= 200 && responseCode < 300) {
                            Log.Helper.LOGIS(LOG_TAG, "Registration request successful!");
                            Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", responseBody));
                            Log.Helper.LOGIS(LOG_TAG, String.format("Device registration with server complete. Registered id: %s", config.getRegistrationIdentifier()));
                        
                            if (pushListener != null)
                                pushListener.onRegistrationSuccess(responseCode, responseBody);
                        } else {
                            final String msg = String.format("Registration request failed! Status: %s, Message: %s", responseCode, response.getMessage());
                            Log.Helper.LOGES(LOG_TAG, msg);
                            Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", responseBody));
                            if (pushListener != null)
                                pushListener.onConnectionError(responseCode, msg);
                        }
                    }
                });
            } catch (Exception e) {
                
                // Exceptions from building or sending the request reach the listener with code 0,
                // because no HTTP status exists.
                final String errMsg = String.format("Failed to register device with Exception: %s", e.getLocalizedMessage());
                Log.Helper.LOGES(LOG_TAG, errMsg);
            
                // let client know an exception handling-worthy error occurred.
                if (pushListener != null)
                    pushListener.onConnectionError(0, errMsg);
            } finally {
                // ensure we persist the context data
                saveConfigData(config);
            }
        }
    }
    
    /**
     * Sends a pn tracking event to server
     * It is the client's responsibility to persistTrackingEvent when this call fails and retry later
     * @param pushId Push ID of the tracked notification
     * @param pnType Push Notification Type
     * @param state Push Notification State
     */
    public void sendTrackingEvent(String pushId, String pnType, String state)
    {
        try {
            // Same base URL and game as registration, but with the events path, for example
            // ".../games/g1/events".
            String resourceString = String.format("%s/games/%s/events", this.pushNotificationServerUrl, this.gameId);
            // The device id in the event comes from preferences, not from a config. It is null
            // until a registerDevice call has saved one.
            HttpRequest request = this.httpService.getResource(resourceString);
            
            // create tracking object
            TrackingEvent trackingObject = new TrackingEvent(pushId, pnType, state, this.loadConfigData(DEVICE_ID_KEY));
            
            // build auth header
            request.setHeader(AUTHORIZATION,createAuthorizationHeader());
            
            // set body
            String json = new Gson().toJson(trackingObject);
        
            request.setJsonBody(json);
        
            // On a non-2xx response, only the listener is told. Nothing is queued, so the caller
            // must call persistTrackingEvent itself to retry.
            request.postAsync(new HttpRequestListener() {
                
                @Override
                public void onComplete(HttpResponse response) {
                
                    int responseCode = response.getCode();
                
                    if (responseCode >= 200 && responseCode < 300) {
                        Log.Helper.LOGIS(LOG_TAG, "Tracking request successful!");
                        Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", response.getBody()));
                        if(pushListener != null)
                            pushListener.onTrackingSuccess(responseCode, response.getBody());
                    } else {
                        final String msg = String.format("Tracking request failed! Status: %s, Message: %s", response.getCode(), response.getMessage());
                        Log.Helper.LOGES(LOG_TAG, msg);
                        Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", response.getBody()));
                        if (pushListener != null)
                            pushListener.onConnectionError(responseCode, msg);
                    }
                }
            });
        } catch(Exception e) {
            // Failures thrown before the request is sent also report code 0, and again nothing is
            // queued.
            final String msg = String.format("Tracking request failed with Exception: %s", e.getMessage());
            Log.Helper.LOGES(LOG_TAG, msg);
            if (pushListener != null)
                pushListener.onConnectionError(0, msg);
        }
    
    }
	
	/**
	 * Persist the unsent tracking events for retry later
     * @param pushId Push ID of the tracked notification
     * @param pnType Push Notification Type
     * @param state Push Notification State
     */
	public void persistTrackingEvent(String pushId, String pnType, String state)
	{
	    // get application shared prefs
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(TRACKING_PREFS_FILENAME, Context.MODE_PRIVATE);
	    
	    // get previous list of tracking events encoded as json hash
	    String previousEvents = prefs.getString(EVENT_LIST_KEY, null);
	    List<Map<String, String>> eventList;
	    // With no saved queue the list starts empty, so the first persisted event produces a
	    // one-element JSON array.
	    if (previousEvents != null)
	    {
	        // parse previous events
	        Gson gson = new Gson();
	        // Parsed with the raw List type, so elements come back as Gson's generic maps. Their
	        // values are strings because only strings were written.
	        eventList = gson.fromJson(previousEvents, List.class);
	    }
	    else
	    {
	        // create new list
	        eventList = new ArrayList<Map<String, String>>();
	    }
	    // create dictionary representing the new tracking event
        Map<String, String> trackingDict = new HashMap<String, String>();
        // These three keys must match the ones read back in sendPendingTrackingRequests. The
        // device id is not stored, because sendTrackingEvent reloads it when the event is
        // replayed.
        trackingDict.put("pushId", pushId);
        trackingDict.put("pnType", pnType);
        trackingDict.put("state", state);
        
        // add event to list
        eventList.add(trackingDict);
        
        // encode dictionary
        SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
        // The whole list is re-encoded and overwrites the previous value. Identical events are
        // appended again, not merged.
        sharedPrefsEditor.putString(EVENT_LIST_KEY, new Gson().toJson(eventList));
        // commit writes synchronously, so the event is on disk before this method returns.
        sharedPrefsEditor.commit();
        
	}
	
	/**
	 * Send all pending tracking events
	 * Note: this method doesn't handle retries
	 */
	public void sendPendingTrackingRequests()
    {
	    Gson gson = new Gson();                                                                                         
        // get previous list of tracking events encoded as json hash                                                                
        SharedPreferences prefs = this.context.getSharedPreferences(TRACKING_PREFS_FILENAME, Context.MODE_PRIVATE);
        
        String previousEvents = prefs.getString(EVENT_LIST_KEY, null);
        
        // When nothing is queued, the loop is skipped, but the file is still cleared below.
        if (previousEvents != null)
        {
            // parse previous events
            List<Map<String, String>> eventList = gson.fromJson(previousEvents, List.class);
            
            // for each event, create request object
            for (Map<String, String> event : eventList)
            {
                // Null or empty entries are skipped instead of being sent with null fields.
                if (event != null && !event.isEmpty())
                {
                    String pushId       = event.get("pushId");
                    String pnType       = event.get("pnType");
                    String currentState = event.get("state");
                    
                    // send tracking request
                    sendTrackingEvent(pushId, pnType, currentState);
                }
            }
            
            
            
        }
        
        // clear all previous tracking events
        SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
        // Clears the entire tracking file right after the requests are dispatched, before any
        // response arrives. Events whose sends fail are gone unless the caller persists them
        // again.
        sharedPrefsEditor.clear();
        sharedPrefsEditor.commit();
    }
	
	/**
	 * Fetches the in-app notifications of the given user on a background thread
	 */
	public void getInAppNotifications(final String userAlias, final String clientToken)
	{
	    // check parameters
	    if ( userAlias == null)
	    {
	        // A null alias fails fast with code 0, without starting a thread.
	        if (pushListener != null) {
                pushListener.onConnectionError(0, "UserAlias is null");
            }
	        return;
	    }
	    
	    // Make request
        Thread threadInAppPush = new Thread(new Runnable() {
            public void run() {
                // Stays 0 if an exception is thrown before a response exists. The catch block then
                // reports 0.
                int responseCode = 0;
                try 
                {
                    // For alias "u1" and game "g1", this requests ".../games/g1/users/u1/inapp".
                    String resourceString = String.format("%s/games/%s/users/%s/inapp", AndroidPushService.this.pushNotificationServerUrl, AndroidPushService.this.gameId, userAlias);
                    HttpRequest request = AndroidPushService.this.httpService.getResource(resourceString);
                    
                    // The Basic API-key header used for the other endpoints is not sent here.
                    // Without a token, the request goes out with no Authorization header.
                    if(clientToken != null)
                    {
                        request.setHeader(AUTHORIZATION, "Bearer " + clientToken);
                    }
                    
                    // get() is synchronous, which is why the whole request runs on its own thread.
                    // Listener callbacks therefore also arrive on that thread.
                    HttpResponse response = request.get();
                    responseCode = response.getCode();
                    
                    if ( responseCode >= 200 && responseCode < 300)
                    {
                        Log.Helper.LOGIS(LOG_TAG, "Get In-App Notification request successful!");
                        Log.Helper.LOGDS(LOG_TAG, "response: " + response.getBody());
                        
                        if( pushListener != null)
                            pushListener.onGetInAppSuccess(responseCode, response.getBody());
                    }
                    else
                    {
                        final String msg = String.format("Get In-App Notification request failed! Status: %s, Message: %s", response.getCode(), response.getMessage());
                        Log.Helper.LOGES(LOG_TAG, msg);
                        Log.Helper.LOGDS(LOG_TAG, String.format("response: %s", response.getBody()));
                        if (pushListener != null)
                            pushListener.onConnectionError(responseCode, msg);
                    }
                }
                catch (Exception e) {
                    final String msg = String.format("In-App Notification request failed with Exception: %s", e.getMessage()); 
                    Log.Helper.LOGES(LOG_TAG, msg);
                    if (pushListener != null) {
                        pushListener.onConnectionError(responseCode, msg);
                    }
                }
            }
        },"getInAppNotifications thread");
        
        threadInAppPush.start();
	}
	
	/**
	 * Only rebuilds polling if startWithConfig once created a timer and the interval is positive.
	 * A cancelled Timer cannot be rescheduled, so a fresh one is created.
	 */
	public void onRestart()
    {
        if (inAppTimer != null )
        {
            if (inAppNotificationInterval > 0) 
            {
                inAppTimer = new Timer();
                inAppTimer.schedule(new TimerTask() 
                {
                    @Override
                    public void run() {
                        // The alias is read from startConfig at each firing. Changes made to that
                        // config object after start are picked up.
                        AndroidPushService.this.getInAppNotifications(AndroidPushService.this.startConfig.getUserAlias(), startClientToken);
                    }
                }, inAppNotificationInterval, inAppNotificationInterval);
            }
        }
    }
	
	/**
	 * cancel stops all future firings of the timer. The field stays non-null so that onRestart
	 * knows polling had been started.
	 */
	public void onStop()
    {
        if (inAppTimer != null)
        {
            inAppTimer.cancel();
        }
    }
	
	// ***** Private Methods. *****
	
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
	    // Any result other than SUCCESS, including update-required or missing, counts as
	    // unavailable.
	    return resultCode == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Only non-null, non-empty values are written, so a blank field never overwrites a value that
	 * was saved earlier.
	 */
	private void saveConfigData(PushNotificationConfig config)
	{
	    // get sharedPrefs object
	    SharedPreferences prefs = this.context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	   
	    // update values
	    SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
	    
	    // The device id is the only value taken from the config. The rest come from this service's
	    // own fields.
	    if(config.getDeviceIdentifier() != null && !config.getDeviceIdentifier().equals(""))
	        sharedPrefsEditor.putString(DEVICE_ID_KEY, config.getDeviceIdentifier());
	    
	    if(this.pushNotificationServerUrl != null && !this.pushNotificationServerUrl.equals(""))
	        sharedPrefsEditor.putString(PUSH_SERVER_URL_KEY, this.pushNotificationServerUrl);
        
        if(this.gameId != null && !this.gameId.equals(""))
            sharedPrefsEditor.putString(GAME_ID_KEY, this.gameId);
        
        if(this.appId != null && !this.appId.equals(""))
            sharedPrefsEditor.putString(APP_ID_KEY, this.appId);
        
        if(this.apiKey != null && !this.apiKey.equals(""))
            sharedPrefsEditor.putString(API_KEY_KEY, this.apiKey);
        
        if(this.apiSecret != null && !this.apiSecret.equals(""))
            sharedPrefsEditor.putString(API_SECRET_KEY, this.apiSecret);
	    
	    // commit is synchronous. It runs inside registerDevice's finally block, on whichever
	    // thread called registerDevice.
	    sharedPrefsEditor.commit();
	}
	
	private String loadConfigData(String keyName)
	{
	    SharedPreferences prefs = this.context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	    // Returns null when the key was never saved, which the constructor and sendTrackingEvent
	    // pass along unchanged.
	    return prefs.getString(keyName, null);
	}
	
	private String createAuthorizationHeader()
	{
        // With key "k" and secret "s", the pair is "k:s" and the header becomes "Basic azpz". Null
        // fields would appear as the text "null".
        String apiKeySecretPair = this.apiKey + ":" + this.apiSecret;
        // Basic auth takes the standard alphabet, with '+' and '/'. NO_WRAP keeps the header on one
        // line with no trailing newline.
        return String.format("Basic %s", Base64.encodeToString(apiKeySecretPair.getBytes(), Base64.NO_WRAP));
	}
	
	/**************************************/
	/*          Private Classes           */
	/**************************************/
	
	// Custom serialized for timezone object
	private class TimeZoneSerializer implements JsonSerializer<TimeZone> {
		/**
		 * Writes the time zone as a plain JSON string of its ID, for example "Europe/Paris",
		 * instead of an object.
		 */
		@Override
		public JsonElement serialize(TimeZone src, Type typeOfSrc, JsonSerializationContext serializationContext) {
			// Save only the ID
			return new JsonPrimitive(src.getID());
		}
	}
}
