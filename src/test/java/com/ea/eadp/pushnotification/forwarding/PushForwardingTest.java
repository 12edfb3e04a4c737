/*
 * Runs the push path end to end under Robolectric. A device is registered against a PushServer,
 * GCM's receive broadcast goes to the app, and the GcmIntentService it starts is run by hand. The
 * test then checks the notification it posted or the broadcast it forwarded. Background and
 * foreground are set both by pausing the game's activity and by faking the process importance that
 * ActivityManager reports. Tracking is seen on the backend: events kept for later go out only
 * through sendPendingTrackingRequests on an AndroidPushService built from the context alone, while
 * immediate events arrive at once.
 */
package com.ea.eadp.pushnotification.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.PushServer;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.evritor.ZindagiActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

/** A push arriving through GcmBroadcastReceiver and GcmIntentService, then opened through PushBroadcastForwarder. */
@RunWith(RobolectricTestRunner.class)
public class PushForwardingTest {
    /**
     * The action of the forwarded ordered broadcast. It is checked in the foreground test and sent
     * directly in the deep-link test.
     */
    private static final String FORWARD = "com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST";

    private Application app;
    private PushServer server;
    private ActivityController<ZindagiActivity> game;

    @Before
    public void registered() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so the callbacks see the game resume and set
        // the flag.
        app.registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
        game = Robolectric.buildActivity(ZindagiActivity.class).setup();
        server = new PushServer();
        // A null listener, so no answers are recorded here. The registration saves the
        // configuration that the later context-only AndroidPushService instances use.
        new AndroidPushService(GoogleCloudMessaging.getInstance(app), new HttpService(), new DeviceIdService(app), app,
                null, "sender-1", server.url(), "game7", "app3", "key", "secret", 0).registerDevice(new PushNotificationConfig());
        // Takes the registration request off the queue, so each test's first nextRequest returns
        // its own request.
        server.nextRequest();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void aPushInTheBackgroundIsShownAndItsReceiptKept() throws Exception {
        inBackground();
        Notification shown = receive(push("push-9", null));
        assertEquals("Pets", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your pet misses you", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f020051, shown.getSmallIcon().getResId());
        // Nothing reaches the backend within 300 ms, which shows that a push received in the
        // background is only stored.
        assertTrue(server.hasNoRequestWithin(300));

        // A service built from the context alone sends the stored receipt.
        new AndroidPushService(app, new HttpService()).sendPendingTrackingRequests();
        JSONObject event = new JSONObject(server.nextRequest().body);
        assertEquals("push-9", event.getString("pushId"));
        assertEquals("NOTIFICATION_RECEIVED", event.getString("state"));
    }

    @Test
    public void ensEventsZeroTracksNothing() throws Exception {
        inBackground();
        // With ensEvents "0" the notification is still posted, but no event is kept.
        assertNotNull(receive(push("push-9", null).putExtra("ensEvents", "0")));
        new AndroidPushService(app, new HttpService()).sendPendingTrackingRequests();
        assertTrue(server.hasNoRequestWithin(500));
    }

    @Test
    public void aPushInTheForegroundIsForwardedAndTrackedAtOnce() throws Exception {
        running(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Null means no notification was posted in the foreground.
        assertNull(receive(push("push-9", null)));
        // The forward is the latest broadcast, because the GCM broadcast was sent before the
        // service ran.
        Intent forwarded = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(FORWARD, forwarded.getAction());
        assertEquals("push-9", forwarded.getStringExtra("pushId"));
        assertEquals("NOTIFICATION_RECEIVED", new JSONObject(server.nextRequest().body).getString("state"));
    }

    @Test
    public void anOpenedPushIsTrackedAndLaunchesTheGame() throws Exception {
        inBackground();
        Notification shown = receive(push("push-9", null));
        running(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        shown.contentIntent.send();
        // Runs the main looper, so the PendingIntent's broadcast is delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject event = new JSONObject(server.nextRequest().body);
        assertEquals("push-9", event.getString("pushId"));
        assertEquals("NOTIFICATION_OPENED", event.getString("state"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(ZindagiActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("push-9", launch.getStringExtra("pushId"));
        // Compares the flags exactly, so any extra flag on the launch fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.getFlags());
    }

    @Test
    public void aDeepLinkOpensItsUrlAndReceivedOnlyTrackingSkipsTheOpen() throws Exception {
        inBackground();
        // Sends the forward action straight to the app, bypassing the GCM receiver. With ensEvents
        // "2" the open is not tracked, so no request follows at 448.
        app.sendBroadcast(push("push-9", "pets://shop/food").setAction(FORWARD).setPackage(app.getPackageName())
                .putExtra("ensEvents", "2"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals(Uri.parse("pets://shop/food"), launch.getData());
        new AndroidPushService(app, new HttpService()).sendPendingTrackingRequests();
        assertTrue(server.hasNoRequestWithin(500));
    }

    /**
     * Builds the extras GCM would deliver. deepLinkUrl is added only when one is given.
     */
    private static Intent push(String pushId, String deepLink) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alert", "Your pet misses you").putExtra("pushId", pushId).putExtra("pnType", "promo");
        return deepLink == null ? push : push.putExtra("deepLinkUrl", deepLink);
    }

    /** GCM's broadcast through the manifest's receiver to the service it starts; returns what was posted. */
    private Notification receive(Intent push) {
        // The package makes the broadcast explicit to the app's own receivers.
        app.sendBroadcast(push.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The wake lock is held from startWakefulService until the service finishes.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        // Building the service does not run it. Calling onHandleIntent directly on the test thread
        // finishes its work before the next line.
        service.onHandleIntent(started);
        // Released shows the service completed the wakeful intent.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Looks the notification up by the id pushId.hashCode(), which is why every test uses
        // "push-9". Returns null if nothing was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("push-9".hashCode());
    }

    private void inBackground() {
        // Pausing clears the lifecycle flag. The cached importance below makes the process look
        // backgrounded too.
        game.pause().stop();
        running(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /**
     * Replaces the reported process list with a single entry for this process at the given
     * importance.
     */
    private void running(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
