package com.evritor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evritor.gpg.core.ClientManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): launches the game's activity under Robolectric and does what the game's
 * scripts do, printing what the calls return and what reaches the game through UnitySendMessage.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    @Test
    public void run() throws Exception {
        ZindagiActivity activity = Robolectric.buildActivity(ZindagiActivity.class).setup().get();
        System.out.println("launched " + activity.getComponentName().flattenToShortString());
        System.out.println("GetBundleVersion -> " + Bridge.GetBundleVersion());
        System.out.println("GetVersionNumberCode -> " + Bridge.GetVersionNumberCode());
        System.out.println("getLanguage -> " + Bridge.getLanguage());
        System.out.println("isTablet -> " + Bridge.isTablet());
        System.out.println("GetGooglePlayServicesAvailableStatus -> " + Bridge.GetGooglePlayServicesAvailableStatus());
        System.out.println("RequestAudioFocus -> " + Bridge.RequestAudioFocus(true));
        System.out.println("scheduleNotifications -> " + Notifications.scheduleNotifications(new long[] {3600},
                new String[] {"Your pet"}, new String[] {"is hungry"}, null, null, "pn_icon", "pn_icon", 1));

        GooglePlayAdvertisingIdClient.GetAdvertisingId();
        ClientManager.GetInstance().initPlayServices();
        ClientManager.GetInstance().signIn();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && UnityMessages.all().size() < 2; i++) {
            Thread.sleep(50);
        }
        for (String message : UnityMessages.all()) {
            System.out.println("to the game: " + message);
        }
    }
}
