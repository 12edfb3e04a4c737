/*
 * Schedules local notifications through Notifications.scheduleNotifications and plays the alarm
 * chain by hand. Each alarm is taken from the AlarmManager shadow, cancelled, and its saved intent
 * given to AlarmReceiver, which posts the notification and may set the next alarm. Entries already
 * due are folded into one inbox notification, and arrays of unequal length are refused with -1.
 * Each notification's content intent carries the entry's data back to ZindagiActivity, and
 * Notifications hands that data out once.
 */
package com.evritor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications scheduled by the game, and the data that a notification launch carries. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Parallel arrays: entry i uses TITLES[i], SUBTITLES[i] and DATA[i], and each must be as long
     * as the delay array.
     */
    private static final String[] TITLES = {"Feed", "Play", "Sleep"};
    private static final String[] SUBTITLES = {"Your pet is hungry", "Your pet is bored", "Your pet is tired"};
    private static final String[] DATA = {"feed", "play", "sleep"};

    private ZindagiActivity activity;
    private ShadowAlarmManager alarms;
    /**
     * Fetched once per test so that alarms can be popped and posted notifications looked up by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(ZindagiActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void scheduledNotificationsShowAndChainUntilTheLast() {
        // Delays are seconds added to the current wall-clock time, so the entry at 60 must trigger
        // between before + 60000 ms and now + 60000 ms.
        long before = System.currentTimeMillis();
        // The call returns the id given last, 7, which is also the id that the notifications are
        // posted under.
        assertEquals(7, Notifications.scheduleNotifications(new long[] {60, 120, 180}, TITLES, SUBTITLES, null, DATA,
                "pn_icon", "pn_icon", 7));
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        // RTC runs on wall-clock time and does not wake the device.
        assertEquals(AlarmManager.RTC, first.type);
        assertTrue(first.triggerAtTime >= before + 60000 && first.triggerAtTime <= System.currentTimeMillis() + 60000);

        Notification shown = fire(first);
        assertEquals("Feed", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your pet is hungry", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("feed", launchData(shown));

        ShadowAlarmManager.ScheduledAlarm second = alarms.getNextScheduledAlarm();
        assertTrue(second.triggerAtTime >= before + 120000);
        // COUNT_KEY is the one-based position of the entry the alarm will show: with three
        // entries, the alarm after the first carries 2.
        assertEquals(2, shadowOf(second.operation).getSavedIntent().getIntExtra(AlarmReceiver.COUNT_KEY, -1));

        fire(second);
        Notification last = fire(alarms.getNextScheduledAlarm());
        assertEquals("Sleep", last.extras.getString(Notification.EXTRA_TITLE));
        // After the last entry no alarm is set, which ends the chain.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void entriesAlreadyDueAreFoldedIntoAnInbox() {
        // Delays of -20 and -10 are already due, so the first notification shows both. Its title
        // and data come from the later of the two, Play, and its lines are both subtitles. The
        // 60-second entry is chained as position 3. A null second icon is accepted.
        Notifications.scheduleNotifications(new long[] {-20, -10, 60}, TITLES, SUBTITLES, null, DATA, "pn_icon", null, 3);
        Notification shown = fire(alarms.getNextScheduledAlarm());
        assertEquals("Play", shown.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The extras hold CharSequences, so the lines are turned into strings before comparing.
        assertArrayEquals(new String[] {"Your pet is hungry", "Your pet is bored"},
                new String[] {lines[0].toString(), lines[1].toString()});
        assertEquals("play", launchData(shown));
        assertEquals(3, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()
                .getIntExtra(AlarmReceiver.COUNT_KEY, -1));
    }

    @Test
    public void mismatchedArraysScheduleNothing() {
        // Two delays against three titles, and a one-element third array against three delays, are
        // both refused with -1. A null third or fifth array is allowed.
        assertEquals(-1, Notifications.scheduleNotifications(new long[] {60, 120}, TITLES, SUBTITLES, null, null,
                "pn_icon", null, 7));
        assertEquals(-1, Notifications.scheduleNotifications(new long[] {60, 120, 180}, TITLES, SUBTITLES,
                new String[] {"one"}, null, "pn_icon", null, 7));
        // A refused call leaves no alarm behind.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void cancelRemovesTheNotificationAndTheAlarm() {
        Notifications.scheduleNotifications(new long[] {60, 120, 180}, TITLES, SUBTITLES, null, DATA, "pn_icon", null, 9);
        // Firing once leaves both a posted notification and a chained alarm under id 9.
        fire(alarms.getNextScheduledAlarm());
        assertNotNull(notifications.getNotification(9));
        assertNotNull(alarms.getNextScheduledAlarm());

        // cancelNotification removes both the posted notification and the pending alarm, so the
        // chain stops.
        Notifications.cancelNotification(9);
        assertNull(notifications.getNotification(9));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void launchDataIsReadOnce() {
        // This is the data a tapped notification's launch intent carries. The activity keeps it
        // for Notifications to hand out.
        Intent launch = new Intent(activity, ZindagiActivity.class).putExtra(Notifications.NOTIFICATION_DATA_KEY, "gift:42");
        ActivityController<ZindagiActivity> controller = Robolectric.buildActivity(ZindagiActivity.class, launch).setup();
        assertEquals("gift:42", Notifications.getAndClearNotificationData());
        // Reading clears it, so a second read is null.
        assertNull(Notifications.getAndClearNotificationData());

        controller.newIntent(new Intent(activity, ZindagiActivity.class).putExtra(Notifications.NOTIFICATION_DATA_KEY, "feed"));
        // A later intent without the key replaces the unread "feed" value, so nothing is left to
        // read.
        controller.newIntent(new Intent(activity, ZindagiActivity.class));
        assertNull(Notifications.getAndClearNotificationData());
        controller.newIntent(new Intent(activity, ZindagiActivity.class).putExtra(Notifications.NOTIFICATION_DATA_KEY, "play"));
        // A new intent with data replaces whatever was pending.
        assertEquals("play", Notifications.getAndClearNotificationData());
    }

    /** Delivers the alarm to AlarmReceiver, as AlarmManager would, and returns what it posted. */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // The fired alarm is cancelled first, so the only alarm left for getNextScheduledAlarm is
        // the one the receiver chains.
        new AlarmReceiver().onReceive(activity, intent);
        // The notification is posted under the id in REQUEST_CODE_KEY. If the key is missing, -1
        // finds nothing.
        return notifications.getNotification(intent.getIntExtra(AlarmReceiver.REQUEST_CODE_KEY, -1));
    }

    private static String launchData(Notification notification) {
        // The content intent must target ZindagiActivity, and it carries the entry's data under
        // NOTIFICATION_DATA_KEY.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ZindagiActivity.class.getName(), launch.getComponent().getClassName());
        return launch.getStringExtra(Notifications.NOTIFICATION_DATA_KEY);
    }
}
