/*
 * Exercises the static Bridge calls that the game's scripts make, against a ZindagiActivity that
 * Robolectric has launched, and checks each effect through shadows of the platform pieces
 * involved: services and activities started by the activity, package manager data, audio manager
 * requests, broadcasts and log entries. Each test starts from a fresh launch in launch(). Tests
 * that clear UnityPlayer.currentActivity see the fallback results instead. Messages to the game
 * are read back in send order through UnityMessages. Tablet detection is cached in a static field,
 * so forgetTablet resets it before each screen-size check.
 */
package com.evritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The jobs that the game's scripts call on Bridge, with the main activity launched. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Used for its shadow, which records started and stopped services and activities, and for its
     * package manager and system services.
     */
    private ZindagiActivity activity;

    @Before
    public void launch() {
        // setup() drives create, start and resume, so the activity is fully up before any Bridge
        // call. The no-activity tests clear UnityPlayer.currentActivity after this to reach the
        // fallbacks.
        activity = Robolectric.buildActivity(ZindagiActivity.class).setup().get();
    }

    @Test
    public void keepAliveServiceShowsItsNotificationUntilStopped() throws Exception {
        // Robolectric records the start request instead of running the service, so the intent is
        // fetched and the service is built by hand below.
        Bridge.StartKeepAliveService("Still here", "Tap to return", "pn_icon", "pn_icon");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());

        // create() and then startCommand(0, 1) run onStartCommand with flags 0 and start id 1, as
        // for a first start.
        ServiceController<KeepAliveService> service =
                Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        Notification notification = null;
        // Polls up to 200 times at 50 ms, about ten seconds, because the foreground notification
        // is not yet there right after startCommand. If it never appears, the null fails the check
        // below.
        for (int i = 0; i < 200 && notification == null; i++) {
            Thread.sleep(50);
            notification = shadowOf(service.get()).getLastForegroundNotification();
        }
        assertNotNull(notification);
        assertEquals("Still here", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to return", notification.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_NO_CLEAR keeps the notification from being swiped away. The title and text are the
        // first two arguments given to StartKeepAliveService.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);

        Bridge.StopKeepAliveService();
        // Only the components are compared, so the stop is matched to the service that was
        // started.
        assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
    }

    @Test
    public void appInfoComesFromTheManifest() throws Exception {
        // Robolectric's default manifest gives version code 1 and name 1.0. Both the
        // version-number and the bundle-version-code calls report the code.
        assertEquals("1", Bridge.GetVersionNumberCode());
        assertEquals("1", Bridge.GetBundleVersionCode());
        assertEquals("1.0", Bridge.GetBundleVersion());

        // The package manager hands back this same mutable PackageInfo, so metadata put on its
        // applicationInfo is seen by GetAppMetaDataString without reinstalling.
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("store", "google");
        assertEquals("google", Bridge.GetAppMetaDataString("store"));
        // A key that is not present gives null, not an empty string.
        assertNull(Bridge.GetAppMetaDataString("absent"));
    }

    @Test
    public void appInfoWithoutAnActivityIsNoVersion() {
        // With no current activity each call returns a fallback value instead of throwing.
        UnityPlayer.currentActivity = null;
        assertEquals("noversion", Bridge.GetVersionNumberCode());
        assertEquals("noversion", Bridge.GetBundleVersion());
        assertNull(Bridge.GetAppMetaDataString("store"));
    }

    @Test
    public void logWritesToTheChannel() {
        Bridge.Log("GameChannel", "level loaded");
        // The first argument becomes the log tag and the entry is written at DEBUG level, so
        // exactly one item appears under that tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GameChannel");
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("level loaded", logs.get(0).msg);
    }

    @Test
    public void mediaScanIsBroadcastForTheFile() {
        // The call returns null. Its only visible effect is the broadcast, which Robolectric
        // records on the application.
        assertNull(Bridge.RunDummyMediaScannerIntent("/sdcard/Pictures/pet.png"));
        List<Intent> broadcasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/Pictures/pet.png"), scan.getData());
    }

    @Test
    public void playServicesStatusFollowsTheInstalledPackage() {
        // The status is 1 with no Play services package and 0 once one is installed. These match
        // ConnectionResult SERVICE_MISSING (1) and SUCCESS (0).
        assertEquals(1, Bridge.GetGooglePlayServicesAvailableStatus());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertEquals(0, Bridge.GetGooglePlayServicesAvailableStatus());
    }

    @Test
    public void headsetStateFollowsPlugBroadcastsWhileListening() {
        // The HEADSET_PLUG broadcast's "state" extra, 1 when plugged and 0 when unplugged, becomes
        // GetCurrentAudioState while the listener runs.
        Bridge.StartAudioListener();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Broadcasts are delivered on the main looper, so it must be idled before reading the
        // state, or the old value is seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Bridge.GetCurrentAudioState());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Bridge.GetCurrentAudioState());

        // After StopAudioListener a plug broadcast no longer changes the state, which stays at 0.
        Bridge.StopAudioListener();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Bridge.GetCurrentAudioState());
    }

    @Test
    public void audioFocusIsGrantedAndItsChangesReachTheGame() {
        // The shadow grants focus by default, so the call returns true. The listener it registered
        // is taken from the shadow to drive focus changes by hand.
        assertTrue(Bridge.RequestAudioFocus(false));
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);

        // Each change becomes one EvriTor_AudioFocus call, in order: a loss that can duck gives
        // Duck, a gain gives Gain, and both a full and a transient loss give Mute.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Arrays.asList("EvriTor_AudioFocus.Duck()", "EvriTor_AudioFocus.Gain()",
                "EvriTor_AudioFocus.Mute()", "EvriTor_AudioFocus.Mute()"), UnityMessages.all());

        Bridge.AbandonAudioFocus();
        // Abandoning hands back the same listener that the request registered.
        assertEquals(listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void activeMusicDeniesFocusWithFmodStoppedAndRestartedAroundTheCheck() {
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // While music is active, RequestAudioFocus(true) declines without asking the audio
        // manager, so no request is recorded.
        audio.setIsMusicActive(true);
        // The log is cleared so that the FMOD tag holds only what this call writes.
        ShadowLog.clear();
        assertFalse(Bridge.RequestAudioFocus(true));
        assertNull(audio.getLastAudioFocusRequest());
        // The stop is logged before the start, bracketing the music check.
        assertEquals(Arrays.asList("stop", "start"), UnityMessages.ofTag("FMOD"));

        audio.setIsMusicActive(false);
        // Once music stops, the same call is granted.
        assertTrue(Bridge.RequestAudioFocus(true));
    }

    @Test
    public void requestedFocusThatIsNotGrantedIsFalse() {
        // A failed response from the audio manager comes back as false.
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(Bridge.RequestAudioFocus(false));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void languageAndCountryComeFromTheLocale() {
        // The language is language_COUNTRY of the configured locale, so fr-rFR gives fr_FR. The
        // country alone is FR.
        assertEquals("fr_FR", Bridge.getLanguage());
        assertEquals("FR", Bridge.getCountryCode());
    }

    @Test
    public void languageWithoutAnActivityIsNone() {
        UnityPlayer.currentActivity = null;
        // Without an activity, both calls fall back to the literal NONE.
        assertEquals("NONE", Bridge.getLanguage());
        assertEquals("NONE", Bridge.getCountryCode());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreensAreTablets() throws Exception {
        // The answer is kept in the static bIsTablet after the first call, so it is reset here so
        // that this test's screen-size qualifier decides it.
        forgetTablet();
        // The result is the string true or false, not a boolean.
        assertEquals("true", Bridge.isTablet());
    }

    @Test
    @Config(qualifiers = "normal")
    public void normalScreensArePhones() throws Exception {
        forgetTablet();
        assertEquals("false", Bridge.isTablet());
    }

    @Test
    public void emailInviteOpensAnEmailAppWhenOneExists() throws Exception {
        // checkActivities(true) makes a start fail when nothing resolves the intent, so with no
        // mail app the call returns false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(Bridge.ShowEmailInvite("Join me", "<b>Play</b> with me"));

        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        // A component with an ACTION_SEND filter in the default category for message/rfc822 gives
        // the invite a target, so the second call succeeds.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.example.mail", "com.example.mail.Compose"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName("com.example.mail", "com.example.mail.Compose"), filter);
        assertTrue(Bridge.ShowEmailInvite("Join me", "<b>Play</b> with me"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Join me", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is HTML and arrives with its tags stripped: <b>Play</b> with me becomes Play
        // with me. It is read as a CharSequence and compared as a string.
        assertEquals("Play with me", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void smsInviteTargetsTheDefaultSmsApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(Bridge.ShowSMSInvite("Play with me"));

        // The default SMS package is set as the intent's package, so the invite goes straight to
        // that app. The text/plain filter is what lets it resolve.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        android.content.ComponentName sms = new android.content.ComponentName("com.example.sms", "com.example.sms.Send");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(sms, filter);
        assertTrue(Bridge.ShowSMSInvite("Play with me"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.sms", sent.getPackage());
        assertEquals("Play with me", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Clears the cached tablet answer by reflection. The field is static, so null is passed as the
     * instance.
     */
    private static void forgetTablet() throws Exception {
        Field cached = Bridge.class.getDeclaredField("bIsTablet");
        cached.setAccessible(true);
        cached.set(null, null);
    }
}
