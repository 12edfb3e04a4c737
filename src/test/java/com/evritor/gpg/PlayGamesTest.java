/*
 * Drives ClientManager's Play Games connection against a launched ZindagiActivity. Device
 * accounts, the Play services package and the main looper are set up by hand. Results are read
 * from isConnected, from activities started for a result, and from the messages that reach the
 * game. ClientManager keeps a static instance and a static started flag, so launch resets both by
 * reflection before each test. Sign-in connects only after initPlayServices, with Play services
 * installed and an account present. Otherwise the failure is either reported to the game or handed
 * to a resolution activity.
 */
package com.evritor.gpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evritor.UnityMessages;
import com.evritor.ZindagiActivity;
import com.evritor.gpg.core.ClientManager;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/** Play Games sign-in, account sync, leaderboards and achievements through ClientManager. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * A com.google account. Adding it to AccountManager is what lets sign-in connect.
     */
    private static final Account PLAYER = new Account("player@example.com", "com.google");

    private ZindagiActivity activity;
    private ClientManager client;

    @Before
    public void launch() throws Exception {
        // The instance is set to null and the started flag to false, so GetInstance builds a fresh
        // client for this test.
        for (String name : new String[] {"instance", "ms_bIsStarted"}) {
            Field field = ClientManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : false);
        }
        activity = Robolectric.buildActivity(ZindagiActivity.class).setup().get();
        client = ClientManager.GetInstance();
    }

    @Test
    public void signInConnectsWithTheDevicesGoogleAccount() {
        installPlayServices();
        shadowOf(AccountManager.get(activity)).addAccount(PLAYER);
        // signIn before initPlayServices leaves the client disconnected even with Play services
        // and an account present.
        client.signIn();
        idle();
        assertFalse(client.isConnected());

        client.initPlayServices();
        client.signIn();
        idle();
        // Connecting sends exactly one ServiceConnected message and makes the account name
        // available.
        assertTrue(client.isConnected());
        assertEquals("player@example.com", client.GetClientAccountName());
        assertEquals(Collections.singletonList("ZGooglePlayGamesClient.ServiceConnected()"), UnityMessages.all());

        // disconnectService drops the connection at once. reconnectService connects again once the
        // looper runs and sends a second ServiceConnected.
        client.disconnectService();
        assertFalse(client.isConnected());
        client.reconnectService();
        idle();
        assertTrue(client.isConnected());
        assertEquals(2, UnityMessages.all().size());
    }

    @Test
    public void signInWithoutPlayServicesFails() {
        // With an account but no Play services package, the single message reports the failure
        // with SERVICE_MISSING in its text.
        shadowOf(AccountManager.get(activity)).addAccount(PLAYER);
        client.initPlayServices();
        client.signIn();
        idle();
        assertFalse(client.isConnected());
        assertEquals(1, UnityMessages.all().size());
        assertTrue(UnityMessages.all().get(0).startsWith("ZGooglePlayGamesClient.ServiceConnectionFailed(")
                && UnityMessages.all().get(0).contains("SERVICE_MISSING"));
    }

    @Test
    public void withoutAnAccountTheResolutionIsStartedAndItsResultHandled() {
        installPlayServices();
        client.initPlayServices();
        client.signIn();
        idle();
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        // With no account, a resolution activity is started for a result with request code 200,
        // and nothing is sent to the game yet.
        assertEquals(200, resolution.requestCode);
        assertTrue(UnityMessages.all().isEmpty());

        // A cancelled resolution reports ServiceConnectionResolutionFailed(true) to the game.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("ZGooglePlayGamesClient.ServiceConnectionResolutionFailed(true)"),
                UnityMessages.all());

        client.signIn();
        idle();
        resolution = shadowOf(activity).getNextStartedActivityForResult();
        // The account is added before the OK result, so the connection that follows finds it. Its
        // message comes second, after the earlier failure.
        shadowOf(AccountManager.get(activity)).addAccount(PLAYER);
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(client.isConnected());
        assertEquals("ZGooglePlayGamesClient.ServiceConnected()", UnityMessages.all().get(1));
    }

    @Test
    public void aServiceUpdateWaitsForItsResolutionBeforeReconnecting() {
        installPlayServices();
        client.initPlayServices();
        // SERVICE_VERSION_UPDATE_REQUIRED with a resolution intent starts that intent for a
        // result. Only one activity is started and no message is sent.
        client.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, new Intent("update")));
        idle();
        assertEquals("update", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(UnityMessages.all().isEmpty());
    }

    @Test
    public void removingTheSignedInAccountDisconnects() {
        signedIn();
        AccountManager accounts = AccountManager.get(activity);
        Account other = new Account("friend@example.com", "com.google");
        shadowOf(accounts).addAccount(other);
        // Removing an account other than the signed-in one leaves the connection up. Removing the
        // signed-in account disconnects once the looper delivers the change.
        accounts.removeAccountExplicitly(other);
        idle();
        assertTrue(client.isConnected());

        accounts.removeAccountExplicitly(PLAYER);
        idle();
        assertFalse(client.isConnected());
    }

    @Test
    public void leaderboardsShowAndTakeScores() {
        signedIn();
        client.showLeaderboardsUI();
        // Both the all-leaderboards screen and a single board use request code 101. The single
        // board is named in the leaderboardId extra.
        assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        client.showLeaderboardUI("weekly");
        ShadowActivity.IntentForResult one = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, one.requestCode);
        assertEquals("weekly", one.intent.getStringExtra("leaderboardId"));

        // A score of 0 is not submitted, so no submitScore entry is logged under Leaderboards.
        client.submitLeaderboardScore("weekly", 0);
        idle();
        assertTrue(UnityMessages.ofTag("Leaderboards").stream().noneMatch(m -> m.startsWith("submitScore")));

        client.submitLeaderboardScore("weekly", 500);
        idle();
        assertEquals("ZGooglePlayGamesClient.OnScoreSubmitted()", UnityMessages.all().get(1));
        // A score of 500 is submitted and reported to the game, and the all-time score logged
        // under AndroidNative is that same value.
        assertTrue(UnityMessages.ofTag("AndroidNative").contains("New Score TIME_SPAN_ALL_TIME: 500"));

        // Even after disconnecting, a submission still ends in OnScoreSubmitted, the third message
        // to the game.
        client.disconnectService();
        client.submitLeaderboardScore("weekly", 600);
        idle();
        assertEquals("ZGooglePlayGamesClient.OnScoreSubmitted()", UnityMessages.all().get(2));
    }

    @Test
    public void achievementsShowAndChange() {
        signedIn();
        client.showAchievementsUI();
        // The achievements screen uses request code 100, apart from the leaderboards' 101.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        client.unlockAchievement("first_pet");
        client.incrementAchievement("feed_100", 3);
        // A zero increment and negative steps are dropped. Only the valid calls are logged, in
        // call order, after the entry for the achievements intent.
        client.incrementAchievement("feed_100", 0);
        client.revealAchievement("secret");
        client.setAchievementSteps("walk_50", 5);
        client.setAchievementSteps("walk_50", -1);
        assertEquals(Arrays.asList("getAchievementsIntent", "unlock first_pet", "increment feed_100 by 3",
                "reveal secret", "setSteps walk_50 to 5"), UnityMessages.ofTag("Achievements"));
    }

    /**
     * Reaches a connected client: Play services and an account first, then init, sign-in and idle,
     * in that order.
     */
    private void signedIn() {
        installPlayServices();
        shadowOf(AccountManager.get(activity)).addAccount(PLAYER);
        client.initPlayServices();
        client.signIn();
        idle();
        assertTrue(client.isConnected());
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing a package named com.google.android.gms is what makes Play services count as
        // available.
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    private static void idle() {
        // Connection callbacks and broadcasts wait on the main looper; idling runs them so their
        // results can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
