package com.ea.eadp.pushnotification.forwarding;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Service that handles the Intents delivered by GCM. It parses the given
 * Intent, generates an appropriate Notification to display and tracks the
 * "received" event. Subclasses can override onHandleMessage,
 * customizeNotification or displayNotification to customize the behaviour.
 */
public class GcmIntentService extends IntentService {

    /**
     * Read only Interface to expose intent action data keys.
     */
    public interface PushIntentExtraKeys {
        /**
         * Alert message text
         */
        public static final String ALERT = "alert";

        /**
         * PushId
         */
        public static final String PUSH_ID = "pushId";

        /**
         * PnType
         */
        public static final String PN_TYPE = "pnType";

        /**
         * Static integer to describe when PN tracking is enabled/disabled.  If
         * this parameter does not exist, it will be interpreted to be the same
         * as "all ens tracking enabled".
         */
        public static final String ENS_EVENTS = "ensEvents";

        /**
         * CollapseKey
         */
        public static final String COLLAPSE_KEY = "collapse_key";

        /**
         * Deep link URL
         */
        public static final String DEEP_LINK_URL = "deepLinkUrl";

    }
    
    /**
     * The values are CLICK_ENABLED 1, RECEIVED_ENABLED 2 and ALL_ENABLED 3. The handlers compare
     * the parsed number by range rather than testing bits. For example, the received check accepts
     * 2, 3, any larger value or any negative value, and rejects 0 and 1.
     */
    public interface EnsEventFlags {
        /**
         * Flag bit for received events.
         */
        public final static int RECEIVED_ENABLED = 1 << 1;

        /**
         * Flag bit for click events.
         */
        public final static int CLICK_ENABLED = 1 << 0;
        
        /**
         * If the ensEvents field does not exist, it should be interpreted to be
         * this - which enables all ENS tracking.
         */
        public final static int ALL_ENABLED = RECEIVED_ENABLED | CLICK_ENABLED;
        
        /**
         * If the ensEvents field DOES exist but it is 0, then all ENS tracking 
         * should be disabled.
         */
        public final static int ALL_DISABLED = 0;
    }

    /**
     * Constructor
     */
    public GcmIntentService() {
        // use the name of the class to auto configure the service log name
        super(GcmIntentService.class.getSimpleName());
    }

    /**
     * The logging tag for this application.
     */
    private static final String LOG_TAG = GcmIntentService.class.getSimpleName();
    
    /**
     * This is created on the first tracked message and reused for later intents handled by the
     * same service instance.
     */
    private IPushService pushManager;

    /**
     * This is final so the wake lock release below always runs. Subclasses customise behaviour
     * through onHandleMessage and the other hooks instead.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.getApplicationContext());
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted messages are only logged, and unrecognised types are ignored.
        // None of them posts a notification or tracks an event.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.Helper.LOGIS(LOG_TAG, "Error received: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.Helper.LOGIS(LOG_TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                onHandleMessage(intent);
            }
        }
        
        /**
         * Release the wake lock provided by the WakefulBroadcastReceiver.
         */
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posting comes before tracking. A subclass that returns false from displayNotification
     * therefore suppresses only the notification, and the received event is still tracked.
     */
    protected void onHandleMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.Helper.LOGIS(LOG_TAG, "Message received: " + extras.toString());
        if (this.displayNotification(extras)) {
            postNotification(getApplicationContext(), extras);
        }
        // A missing ensEvents means all tracking is on. An unparseable value is logged and also
        // falls back to ALL_ENABLED, while "0" turns tracking off.
        int ensEventsFlag = EnsEventFlags.ALL_ENABLED;
        final String ensEventsFlagStr = extras.getString(PushIntentExtraKeys.ENS_EVENTS);
        if (ensEventsFlagStr != null) {
            try {
                ensEventsFlag = Integer.parseInt(ensEventsFlagStr);
            } catch (NumberFormatException e) {
                Log.Helper.LOGWS(LOG_TAG, "ensEvents flag found but not parseable as integer");
            }
        }
        
        // If ensPushNotificationReceived event tracking is enabled
        // do it
        if (extras.containsKey(PushIntentExtraKeys.PUSH_ID)
                && ((ensEventsFlag >= EnsEventFlags.RECEIVED_ENABLED) || (ensEventsFlag < 0))) {
            // Received tracking also needs a pushId, so a message without one is never tracked.
            if (pushManager == null) {
                pushManager = new AndroidPushService(this.getApplicationContext(), getHttpService());
            }
            
            // If the main application is running, the event is sent now; otherwise it is persisted
            // instead of sent.
            if (ApplicationEnvironment.isMainApplicationRunning()) {
                pushManager.sendTrackingEvent(
                        extras.getString(PushIntentExtraKeys.PUSH_ID), 
                        extras.getString(PushIntentExtraKeys.PN_TYPE), 
                        IPushService.NOTIFICATION_TYPE_RECEIVED);
            } else {
                pushManager.persistTrackingEvent(
                        extras.getString(PushIntentExtraKeys.PUSH_ID), 
                        extras.getString(PushIntentExtraKeys.PN_TYPE), 
                        IPushService.NOTIFICATION_TYPE_RECEIVED);
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void postNotification(Context context, Bundle extras) {
        // setPackage limits the broadcast to receivers inside this app.
        final Intent launchIntent = new Intent("com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST");
        launchIntent.setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // FLAG_INCLUDE_STOPPED_PACKAGES was added in API Level 12
            launchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        // All push extras travel with the broadcast, so the receiver sees pushId, pnType,
        // ensEvents and deepLinkUrl.
        launchIntent.putExtras(extras);

        // In the foreground no notification is shown, and the forwarding broadcast is sent
        // straight away.
        if (isInForeground()) {
            sendBroadcast(launchIntent);
        } else {
            // Derive the request code from the push id so that distinct
            // pushes get distinct PendingIntents.
            final String pushId = extras.getString(PushIntentExtraKeys.PUSH_ID);
            // A missing pushId maps to 0, so all such pushes share one PendingIntent, and
            // FLAG_UPDATE_CURRENT makes the latest extras replace earlier ones. Two pushIds with
            // equal hash codes share one as well.
            final int requestCode = pushId != null ? pushId.hashCode() : 0;
            PendingIntent contentIntent = PendingIntent
                    .getBroadcast(context, requestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
            notification.setContentIntent(contentIntent);

            customizeNotification(notification, extras);
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);
            // Without a collapse key, or with "do_not_collapse" in any letter case, the
            // notification id is the request code, so each pushId gets its own notification.
            // Otherwise the collapse key is the tag and the id is 0, so pushes sharing a key
            // replace each other.
            if ((collapseKey == null) || (collapseKey.equalsIgnoreCase("do_not_collapse"))) {
                manager.notify(requestCode, notification.build());
            } else {
                manager.notify(collapseKey, 0, notification.build());
            }

        }
    }

    /**
     * Determine if the app is currently in the foreground, as tracked by
     * PushLifecycleCallbacks.
     */
    protected boolean isInForeground() {
        return PushLifecycleCallbacks.inForeground;
    }

    /**
     * Fills in the icon, title, text and defaults of the notification.
     * 
     * @param notification The builder of the notification to post
     * @param extras The extras received from the push intent
     */
    protected void customizeNotification(NotificationCompat.Builder notification, Bundle extras) {
        String msg = extras.getString(PushIntentExtraKeys.ALERT);

        Resources appR = getApplicationContext().getResources();
        String pkgName = getApplicationContext().getPackageName();
        // The app must define a string resource named "app_name", because the title is looked up
        // by that name.
        CharSequence appName = getApplicationContext().getResources().getString(
                appR.getIdentifier("app_name", "string", pkgName));

        try {
            // The icon is also looked up by name, so the app must ship a drawable called
            // "pn_icon".
            notification.setSmallIcon(appR.getIdentifier("pn_icon", "drawable", pkgName));
        } catch (Exception e) {
            Log.Helper.LOGE(LOG_TAG, "PN NOT DISPLAYED: Unable to set application icon due to exception: " + e.toString());
        }

        int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        // Vibration is requested only when the app holds the VIBRATE permission.
        if (getApplicationContext().checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        notification.setContentTitle(appName).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg).setAutoCancel(true).setDefaults(defaults);
    }

    /**
     * This will be called after an Intent is received from GCM and before we
     * post a notification. Use this to validate the intent -- return false if
     * the message cannot be processed. By default always display the
     * notification.
     * 
     * @param extras The extras received from the push intent onHandleIntent
     * @return whether the notification should be posted
     */
    protected boolean displayNotification(Bundle extras) {
        return true;
    }

    /**
     * Subclasses override this to supply the HttpService given to AndroidPushService; the default
     * is a plain HttpService.
     */
    protected HttpService getHttpService() {
        return new HttpService();
    }
}
