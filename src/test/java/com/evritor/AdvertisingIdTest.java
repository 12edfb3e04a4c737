/*
 * Requests the advertising id and checks the JSON that reaches the game. With Play Services
 * installed, the JSON carries availability, the id and the limit-tracking flag. Without it, the
 * only key is "error". The answer comes asynchronously, so the helper polls the recorded messages.
 */
package com.evritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The advertising id reaches the game as JSON through OnGetAdvertisingId. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    private ZindagiActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(ZindagiActivity.class).setup().get();
    }

    @Test
    public void theIdReachesTheGame() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        JSONObject json = advertisingId();
        assertTrue(json.getBoolean("GooglePlayServicesAvailable"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), json.getString("AdvertisingId"));
        assertFalse(json.getBoolean("IsLimitAdTrackingEnabled"));
    }

    @Test
    public void withoutPlayServicesTheGameGetsTheError() throws Exception {
        JSONObject json = advertisingId();
        assertEquals("SERVICE_MISSING", json.getString("error"));
        // One key means the error is the only thing sent.
        assertEquals(1, json.length());
    }

    /**
     * Polls UnityMessages.all() up to 200 times, 50 ms apart (about 10 seconds). It returns the
     * first message with the prefix, parsing the JSON between the opening parenthesis and the
     * final character.
     */
    private static JSONObject advertisingId() throws Exception {
        String prefix = "ZGooglePlayAdvertisingIdClient.OnGetAdvertisingId(";
        GooglePlayAdvertisingIdClient.GetAdvertisingId();
        for (int i = 0; i < 200; i++) {
            for (String message : UnityMessages.all()) {
                if (message.startsWith(prefix)) {
                    return new JSONObject(message.substring(prefix.length(), message.length() - 1));
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("OnGetAdvertisingId never reached the game");
    }
}
