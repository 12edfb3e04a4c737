/*
 * Calls AndroidPushService against a PushServer that is both its backend and its listener. Each
 * test checks the requests the backend recorded (method, path, headers, JSON body) and the answers
 * the listener heard in order. Play Services is made present by installing its package in
 * Robolectric's package manager. Without it, registration goes through as disabled. Some tests
 * rebuild the service from the context alone to show that the saved configuration is reused.
 */
package com.ea.eadp.pushnotification.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.PushServer;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** Device registration, tracking and in-app notifications against a local push backend. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPushServiceTest {
    // "key:secret??" encodes with a '/', which only the standard alphabet keeps.
    private static final String BASIC = "Basic a2V5OnNlY3JldD8/";

    private Application app;
    private PushServer server;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PushServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The listener is the server itself. The last argument is 1 only in the polling test; the
     * others pass 0.
     */
    private AndroidPushService service(int inAppSeconds) {
        return new AndroidPushService(GoogleCloudMessaging.getInstance(app), new HttpService(), new DeviceIdService(app),
                app, server, "sender-1", server.url(), "game7", "app3", "key", "secret??", inAppSeconds);
    }

    private static PushNotificationConfig config(String alias) {
        PushNotificationConfig config = new PushNotificationConfig();
        config.setUserAlias(alias);
        return config;
    }

    @Test
    public void startWithConfigRegistersTheDevice() throws Exception {
        // A package with this name makes Play Services appear installed. Without it, the next test
        // registers as disabled.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // A status other than 200 shows the listener gets the backend's real code.
        server.status = 201;
        service(0).startWithConfig(config("player1"), null);

        PushServer.Request request = server.nextRequest();
        assertEquals("POST", request.method);
        assertEquals("/games/game7/devices", request.path);
        assertEquals(BASIC, request.authorization);
        assertEquals("application/json", request.contentType);
        JSONObject body = new JSONObject(request.body);
        assertEquals("player1", body.getString("userAlias"));
        // Expects the id GCM returns for the same sender.
        assertEquals(GoogleCloudMessaging.getInstance(app).register("sender-1"), body.getString("registrationIdentifier"));
        assertEquals(new DeviceIdService(app).getDeviceId(), body.getString("deviceIdentifier"));
        assertEquals("app3", body.getString("appId"));
        assertFalse(body.getBoolean("disabled"));
        assertEquals(TimeZone.getDefault().getID(), body.getString("timeZone"));
        assertEquals("registered 201 {\"ok\":true}", server.nextAnswer());
    }

    @Test
    public void withoutPlayServicesTheDeviceRegistersAsDisabled() throws Exception {
        service(0).startWithConfig(config("player1"), null);
        JSONObject body = new JSONObject(server.nextRequest().body);
        assertTrue(body.getBoolean("disabled"));
        assertEquals("client_register_failure", body.getString("disabledReason"));
        assertFalse(body.has("registrationIdentifier"));
    }

    @Test
    public void failedAndMissingRegistrationsReachTheListener() throws Exception {
        server.status = 503;
        service(0).registerDevice(config("player1"));
        server.nextRequest();
        // startsWith, because the message may go on after the status.
        assertTrue(server.nextAnswer().startsWith("error 503 Registration request failed! Status: 503"));

        // A null config sends no request and reports code 0. The same holds for startWithConfig.
        service(0).registerDevice(null);
        assertEquals("error 0 Config data is null", server.nextAnswer());
        service(0).startWithConfig(null, null);
        assertEquals("error 0 Config data is null", server.nextAnswer());
    }

    @Test
    public void aRestoredServiceRegistersAndTracksWithTheSavedConfiguration() throws Exception {
        service(0).registerDevice(config("player1"));
        String deviceId = new JSONObject(server.nextRequest().body).getString("deviceIdentifier");
        server.nextAnswer();

        // Built without any configuration. The path, Authorization and deviceId it sends below all
        // match the earlier registration.
        AndroidPushService restored = new AndroidPushService(app, new HttpService());
        // Set so the tracking answer is recorded.
        restored.setPushListener(server);
        restored.sendTrackingEvent("push-1", "promo", IPushService.NOTIFICATION_TYPE_OPENED);
        PushServer.Request request = server.nextRequest();
        assertEquals("/games/game7/events", request.path);
        assertEquals(BASIC, request.authorization);
        JSONObject body = new JSONObject(request.body);
        assertEquals("push-1", body.getString("pushId"));
        assertEquals("promo", body.getString("pnType"));
        assertEquals("NOTIFICATION_OPENED", body.getString("state"));
        assertEquals(deviceId, body.getString("deviceId"));
        assertTrue(server.nextAnswer().startsWith("tracked 200"));

        // Registering again keeps the saved appId and device identifier.
        restored.registerDevice(config("player1"));
        body = new JSONObject(server.nextRequest().body);
        assertEquals("app3", body.getString("appId"));
        assertEquals(deviceId, body.getString("deviceIdentifier"));
    }

    @Test
    public void persistedEventsAreSentOnceThenCleared() throws Exception {
        AndroidPushService service = service(0);
        service.persistTrackingEvent("push-1", "promo", IPushService.NOTIFICATION_TYPE_RECEIVED);
        service.persistTrackingEvent("push-2", "promo", IPushService.NOTIFICATION_TYPE_OPENED);
        service.sendPendingTrackingRequests();

        String first = new JSONObject(server.nextRequest().body).getString("pushId");
        String second = new JSONObject(server.nextRequest().body).getString("pushId");
        // Puts the two ids in sorted order, so the test passes whichever event arrives first.
        // "push-1" sorts before "push-2".
        assertEquals("push-1 push-2", first.compareTo(second) < 0 ? first + " " + second : second + " " + first);
        // A second send posts nothing, which shows the first send cleared the stored events.
        service.sendPendingTrackingRequests();
        assertTrue(server.hasNoRequestWithin(500));
    }

    @Test
    public void inAppNotificationsAreFetchedForTheUser() throws Exception {
        AndroidPushService service = service(0);
        service.getInAppNotifications("player1", "token-9");
        PushServer.Request request = server.nextRequest();
        assertEquals("GET", request.method);
        assertEquals("/games/game7/users/player1/inapp", request.path);
        assertEquals("Bearer token-9", request.authorization);
        assertEquals("inapp 200 {\"ok\":true}", server.nextAnswer());

        server.status = 404;
        service.getInAppNotifications("player1", null);
        // A null token sends no Authorization header at all. A null alias at 643 sends no request
        // and reports code 0.
        assertNull(server.nextRequest().authorization);
        assertTrue(server.nextAnswer().startsWith("error 404"));

        service.getInAppNotifications(null, "token-9");
        assertEquals("error 0 UserAlias is null", server.nextAnswer());
    }

    @Test
    public void inAppPollingStopsOnStopAndResumesOnRestart() throws Exception {
        AndroidPushService service = service(1);
        PushNotificationConfig config = config("player1");
        // A disabled config still registers and then fetches in-app notifications.
        config.setDisabled(true);
        service.startWithConfig(config, "token-9");
        assertEquals("/games/game7/devices", server.nextRequest().path);
        assertEquals("/games/game7/users/player1/inapp", server.nextRequest().path);

        service.onStop();
        // With the setting of 1 passed above, a live poll would have fetched again within 1500 ms.
        assertTrue(server.hasNoRequestWithin(1500));
        service.onRestart();
        assertEquals("/games/game7/users/player1/inapp", server.nextRequest().path);
        // Stops again, so no polling outlives the test.
        service.onStop();
    }
}
