package com.ea.eadp.pushnotification.services;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;

/**
 * Contract for the push client: device registration, tracking events with local queuing for later
 * resend, and in-app notification polling tied to the app's foreground and background transitions.
 */
public interface IPushService {
    
    /**
     * Notification type strings shared by implementations. The backend and clients must agree on
     * these exact values, so changing them changes the data sent or compared.
     */
    public static final String NOTIFICATION_TYPE_RECEIVED    = "NOTIFICATION_RECEIVED";
    public static final String NOTIFICATION_TYPE_OPENED      = "NOTIFICATION_OPENED";
    
	/*
	 * Method to retrieve the listener set up by the implementer to listen for
	 * PN events
	 */
	IPushListener getPushListener();
	
	/**
     * Sets a listener for handling push events
     * @param pushListener Listener to handle push state changes
     */
    void setPushListener(IPushListener pushListener);
    
    /**
     * Clients call this method, instead of registerDevice, when they have some
     * data that needs to be set for this method call only, rather than setting
     * as context data
     * @param config Extra data we should include with the /devices POST call
     * @param clientToken The client token to access the inapp api
     */
    void startWithConfig(PushNotificationConfig config, String clientToken);
	
	/**
	 * Registers the device with the push notification service.
	 * @param config The struct representing client context to be posted to the
	 *            push service
	 */
	void registerDevice(PushNotificationConfig config);
	
	/**
     * Sends a pn tracking event to server
     * It is the client's responsibility to persistTrackingEvent when this call fails and retry later
     * @param pushId Push ID of the tracked notification
     * @param pnType Push Notification Type
     * @param state Push Notification State
     */
	void sendTrackingEvent(String pushId, String pnType, String state);
	
	/**
	 * Persist the unsent tracking events for retry later
	 * Note: this method doesn't handle retries and doesn't check for duplicates
	 * @param pushId Push ID of the tracked notification
	 * @param pnType Push Notification Type
	 * @param state Push Notification State
	 */
	void persistTrackingEvent(String pushId, String pnType, String state);
	
	/**
	 * Send all persisted pending requests
	 */
	void sendPendingTrackingRequests();
	

    /**
     * Get In App Notifications
     * 
     * @param userAlias The user whose in-app notifications are requested
     * @param clientToken The client token to access the inapp api
     */
    void getInAppNotifications(String userAlias, String clientToken);
    
    /**
     * Method to trigger new in-app notification request. This should be called
     * when the app/game returns from background state.
     * 
     */
    void onRestart();

    /**
     * Method to trigger stopping in-app notification request. This should be
     * called when the app/game returns from foreground state.
     * 
     */
    void onStop();
}
