/*
 * Schedules a batch of notifications through AlarmManager and keeps the data string from the
 * intent that launched the app. scheduleNotifications checks that the arrays line up, turns second
 * offsets into absolute fire times, and packs everything into one broadcast intent for
 * AlarmReceiver under a single alarm keyed by the request code. cancelNotification rebuilds a
 * matching PendingIntent from that code to cancel the alarm, and also removes any posted
 * notification with the same id. checkNotificationLaunch stores the launch data in shared static
 * state, and getAndClearNotificationData hands it out once.
 */
package com.evritor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class Notifications {
	
    private static final String TAG = "Notifications" ;
    public static final String NOTIFICATION_DATA_KEY = "NOTIFICATION_DATA_KEY";
    /**
     * Holds launch data between checkNotificationLaunch and getAndClearNotificationData; being
     * static, it is shared by all callers.
     */
    private static String notificationData = null;

    /**
     * Returns requestCode on success, and -1 when validation fails or any step throws.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int scheduleNotifications(long[] secondsFromNow, String[] titles, String[] subtitles, String[] tickerText, String[] data, final String smallIcon, final String largeIcon, int requestCode)
	{
		try
		{
			if(AreParametersValid(secondsFromNow, titles, subtitles, tickerText, data))
			{				
				// Example: secondsFromNow {60, 3600} with currentTime 1,000,000 ms gives fire
				// times {1,060,000, 4,600,000}.
				long[] pFireTimes = new long[secondsFromNow.length];
				long currentTime = System.currentTimeMillis();
				for(int i = 0; i < pFireTimes.length; i++)
					pFireTimes[i] = currentTime + secondsFromNow[i] * 1000;

                Intent intent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
                intent.putExtra(AlarmReceiver.TITLES_KEY, titles);
                intent.putExtra(AlarmReceiver.SUBTITLES_KEY, subtitles);
                intent.putExtra(AlarmReceiver.TICKER_TEXT_KEY, tickerText);
                intent.putExtra(AlarmReceiver.DATA_KEY, data);
                intent.putExtra(AlarmReceiver.FIRE_TIME_KEY, pFireTimes);
                intent.putExtra(AlarmReceiver.SMALL_ICON_KEY, smallIcon);
                intent.putExtra(AlarmReceiver.LARGE_ICON_KEY, largeIcon);
                intent.putExtra(AlarmReceiver.REQUEST_CODE_KEY, requestCode);
                intent.putExtra(AlarmReceiver.LAUNCH_CLASS_KEY, UnityPlayer.currentActivity.getClass().getName());
                intent.putExtra(AlarmReceiver.COUNT_KEY, 1);

                // With FLAG_UPDATE_CURRENT and the same requestCode, an existing pending broadcast
                // to AlarmReceiver gets these new extras. Scheduling again under one code
                // therefore replaces the earlier batch.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                // Only the first offset sets the alarm time. The clock is read again here, so the
                // time can differ by a few milliseconds from pFireTimes[0]; later entries travel
                // only in FIRE_TIME_KEY.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + secondsFromNow[0] * 1000, pendingIntent);

				return requestCode;
			}
		}
		catch(Exception e)
		{
		}

		// Couldn't schedule the notifications, return -1
		return -1;
	}

    /**
     * titles and subtitles must be non-null and as long as secondsFromNow; tickerText and data may
     * be null but otherwise must match too. An empty secondsFromNow with empty titles and
     * subtitles passes here, then scheduleNotifications throws on secondsFromNow[0] and returns
     * -1.
     */
    private static boolean AreParametersValid(long[] secondsFromNow, String[] titles, String[] subtitles, String[] tickerText, String[] data)
	{
		if(secondsFromNow != null)
		{
			int count = secondsFromNow.length;
		if(titles != null && titles.length == count)
			{
				if(subtitles != null && subtitles.length == count)
				{
					if(tickerText == null || tickerText.length == count)
					{
						if(data == null || data.length == count)
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Each step has its own try, so a failure in the first does not stop the alarm cancel. The
	 * alarm matches because the PendingIntent has the same target class and request code; extras
	 * play no part in the match.
	 */
	public static void cancelNotification(int requestCode)
    {
        // Cancel immediate notification
        try
        {
            NotificationManager mgr = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.cancel(requestCode);
        }
        catch(Exception e)
        {
        }

        // Cancel schedule notification
        try
        {
            Intent intent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        catch(Exception e)
        {
        }
    }
	
    public static void checkNotificationLaunch(Intent intent)
    {
        // Reset first, so a launch with no data leaves null instead of an older value.
        notificationData = null;
        
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                notificationData = extras.getString(Notifications.NOTIFICATION_DATA_KEY);
            }
        }
    }
    
    @SuppressLint("NewApi")
    public static String getAndClearNotificationData()
    {
        // Data is handed out once; later calls return null until checkNotificationLaunch stores
        // new data.
        String ret = notificationData;
        notificationData = null;
        return ret;
    }
}
