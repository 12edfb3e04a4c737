/*
 * Handles a forwarded push payload: it first records an "opened" tracking event when the ensEvents
 * flag allows it, then opens the payload's deep link or a target activity with the push extras
 * attached. Subclasses can change the target through handleNewPushNotification,
 * getPushTargetActivity or getHttpService, while onReceive itself is final.
 */
package com.ea.eadp.pushnotification.forwarding;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.forwarding.GcmIntentService.PushIntentExtraKeys;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Log;

public class PushBroadcastForwarder extends BroadcastReceiver {

    private final String LOG_TAG = PushBroadcastForwarder.class.getSimpleName();
    /**
     * Created lazily on the first tracked event and then reused for the rest of this receiver
     * instance's life.
     */
    private IPushService pushManager;

    @Override
    public final void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        // A missing or unparseable ensEvents value leaves tracking fully enabled (value 3).
        int ensEventsFlag = GcmIntentService.EnsEventFlags.ALL_ENABLED;
        final String ensEventsFlagStr = extras.getString(PushIntentExtraKeys.ENS_EVENTS);
        if (ensEventsFlagStr != null) {
            try {
                ensEventsFlag = Integer.parseInt(ensEventsFlagStr);
            } catch (NumberFormatException e) {
                Log.Helper.LOGWS(LOG_TAG, "ensEvents flag found but not parseable as integer");
            }
        }
        
        // If click (opened) event tracking is enabled
        // do it
        if (extras.containsKey(PushIntentExtraKeys.PUSH_ID)
                && ((ensEventsFlag >= GcmIntentService.EnsEventFlags.ALL_ENABLED)
                        || (ensEventsFlag == GcmIntentService.EnsEventFlags.CLICK_ENABLED)
                        || (ensEventsFlag < 0))) {
            if (pushManager == null) {
                pushManager = new AndroidPushService(context.getApplicationContext(), getHttpService());
            }
            
            // If the main application is running, the event is sent at once. Otherwise it is
            // persisted through persistTrackingEvent.
            if (ApplicationEnvironment.isMainApplicationRunning()) {
                pushManager.sendTrackingEvent(
                        extras.getString(PushIntentExtraKeys.PUSH_ID),
                        extras.getString(PushIntentExtraKeys.PN_TYPE),
                        IPushService.NOTIFICATION_TYPE_OPENED);
            } else {
                pushManager.persistTrackingEvent(
                        extras.getString(PushIntentExtraKeys.PUSH_ID),
                        extras.getString(PushIntentExtraKeys.PN_TYPE),
                        IPushService.NOTIFICATION_TYPE_OPENED);
            }
        }
        
        // The launch happens whether or not tracking ran.
        handleNewPushNotification(context, extras);
    }
    
    protected void handleNewPushNotification(Context context, Bundle extras) {
        final String url = extras.getString(PushIntentExtraKeys.DEEP_LINK_URL);
        Intent launchIntent;

        // if deepLinkUrl format defined return it as an ACTION_VIEW intent 
        // with URI for that to be picked up by the app's activity
        if (url != null) {
            // A deep link wins over the target activity and is launched as an implicit ACTION_VIEW
            // intent, so the activity that handles the URI receives it.
            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Log.Helper.LOGIS(LOG_TAG, "Push notification clicked with URL: " + url);
        } else {
            // Otherwise launch the push target activity (by default the
            // app's launch activity) with the push extras.
            final String notificationTargetActivity = getPushTargetActivity(context);
            Log.Helper.LOGIS(LOG_TAG, "Push notification clicked with target activity: " + notificationTargetActivity);
            try {
                launchIntent = new Intent(context, Class.forName(notificationTargetActivity));
            } catch (ClassNotFoundException exception) {
                Log.Helper.LOGES(LOG_TAG, String.format("Could not launch target activity: %s, exception: %s"
                        , notificationTargetActivity, exception.toString()));
                // The activity name could not be loaded as a class, so nothing is launched.
                return;
            }
        }
        launchIntent.putExtras(extras);
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP removes
        // activities above an existing instance of the target.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every push. FLAG_ONE_SHOT lets this PendingIntent be sent
        // only once.
        PendingIntent pendingLaunchIntent = PendingIntent
                .getActivity(context, 0, 
                        launchIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pendingLaunchIntent.send();

        } catch (PendingIntent.CanceledException e) {
            Log.Helper.LOGE(LOG_TAG, String.format("Could not launch PendingIntent for PN %s", e.toString()));
        }
    }
    
    protected String getPushTargetActivity(Context context) {
        final Context appContext = context.getApplicationContext();
        // Resolves the class name of the package's launcher activity through the PackageManager.
        return appContext.getPackageManager().
                getLaunchIntentForPackage(appContext.getPackageName()).
                resolveActivity(appContext.getPackageManager()).getClassName();
    }
    
    /**
     * Subclasses override this to supply the HttpService given to AndroidPushService; the default
     * is a plain HttpService.
     */
    protected HttpService getHttpService() {
        return new HttpService();
    }
    
}
