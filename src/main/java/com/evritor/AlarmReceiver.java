/*
 * Posts one notification from a series carried entirely in the broadcast's extras, then re-arms
 * itself for the next entry, so the series advances one alarm at a time. Parallel arrays (titles,
 * subtitles, ticker text, data, fire times) travel with a one-based count of how many entries have
 * come due, and entries already overdue are folded into the same notification. The notification
 * and the re-armed alarm reuse one request code, so each new one replaces the last.
 */
package com.evritor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

	public static final String TITLES_KEY = "titles";
	public static final String SUBTITLES_KEY = "subtitles";
	public static final String TICKER_TEXT_KEY = "tickerText";
	public static final String DATA_KEY = "data";
	public static final String FIRE_TIME_KEY = "fireTimes";
	public static final String SMALL_ICON_KEY = "smallIcon";
	public static final String LARGE_ICON_KEY = "largeIcon";
	public static final String REQUEST_CODE_KEY = "requestCode";
	public static final String SECONDS_FROM_NOW_KEY = "secondsFromNow";
	public static final String LAUNCH_CLASS_KEY = "launchClass";
	public static final String COUNT_KEY = "count";

	@Override
	public void onReceive(Context context, Intent intent) {
        try {
			// Any failure below, such as a null array or an index past its end, lands in the catch
			// and is only logged, so a broken series simply stops.
			int requestCode = intent.getIntExtra(REQUEST_CODE_KEY, -1);
			String[] titles = intent.getStringArrayExtra(TITLES_KEY);
			String[] subtitles = intent.getStringArrayExtra(SUBTITLES_KEY);
			String[] tickerText = intent.getStringArrayExtra(TICKER_TEXT_KEY);
			String[] data = intent.getStringArrayExtra(DATA_KEY);
			long[] fireTimes = intent.getLongArrayExtra(FIRE_TIME_KEY);
			String smallIcon = intent.getStringExtra(SMALL_ICON_KEY);
			String largeIcon = intent.getStringExtra(LARGE_ICON_KEY);
			String launchClass = intent.getStringExtra(LAUNCH_CLASS_KEY);
			int count = intent.getIntExtra(COUNT_KEY, -1);

			// A missing or non-positive count means nothing is shown and no alarm is re-armed.
			if (count > 0) {
				long timeNow = System.currentTimeMillis();

				// Skips past entries whose fire time has already passed, so alarms missed while
				// asleep collapse into one notification; e.g. with three entries, count 1 and the
				// second and third times both past, count ends at 3 and no further alarm is set.
				while (count < titles.length) {
					if (fireTimes[count] < timeNow) {
						count++;
					} else
						break;
				}

				// create the notification
				Intent notificationIntent = new Intent();
	            notificationIntent.setComponent(new ComponentName(context.getPackageName(), launchClass));

				// count is one-based, so entry count - 1 is the newest due entry, and its data
				// rides on the launch intent.
				if (data != null && data.length > (count - 1)) {
					notificationIntent.putExtra(Notifications.NOTIFICATION_DATA_KEY, data[count - 1]);
				}

				// FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of any
				// earlier pending intent, so a tap carries the latest entry's data.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context,
						requestCode,
						notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

				builder.setContentTitle(titles[count - 1]);

				if (tickerText != null && tickerText.length > (count - 1))
					builder.setTicker(tickerText[count - 1]);

				// getIdentifier returns 0 for an unknown name and the helper returns -1 on
				// failure, so only a positive ID is a real drawable.
				int smallIconID = getDrawableAssetID(context, smallIcon);
				if (smallIconID > 0)
					builder.setSmallIcon(smallIconID);

				Bitmap largeIconBitmap = getLargeIcon(context, largeIcon);
				if (largeIconBitmap != null)
					builder.setLargeIcon(largeIconBitmap);

				builder.setAutoCancel(true);

				builder.setContentIntent(pendingIntent);

				builder.setWhen(System.currentTimeMillis());
				
				//set small text
				if (count == 1) {
					// A single due entry shows its subtitle as plain text; otherwise the inbox
					// lists every subtitle from the first through the newest, e.g. count 3 shows
					// subtitles 0, 1 and 2.
					builder.setContentText(subtitles[0]);
				} else {
					NotificationCompat.InboxStyle inBox = new NotificationCompat.InboxStyle();

					for (int i = 0; i < count; i++)
						inBox.addLine(subtitles[i]);

					builder.setStyle(inBox);
				}

				Notification notification = builder.build();
				 
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting under the request code replaces this series' previous notification
				// instead of adding another.
				notificationManager.notify(requestCode, notification);

				// Schedule the next alarm if more scheduled notification
				if (count < titles.length) {
					// fireTimes[count] is the time of the next entry not yet due, and passing
					// count + 1 makes that entry the newest one shown when the alarm fires.
					Intent newIntent = new Intent(context, AlarmReceiver.class);
					newIntent.putExtra(TITLES_KEY, titles);
					newIntent.putExtra(SUBTITLES_KEY, subtitles);
					newIntent.putExtra(TICKER_TEXT_KEY, tickerText);
					newIntent.putExtra(DATA_KEY, data);
					newIntent.putExtra(FIRE_TIME_KEY, fireTimes);
					newIntent.putExtra(SMALL_ICON_KEY, smallIcon);
					newIntent.putExtra(LARGE_ICON_KEY, largeIcon);
					newIntent.putExtra(REQUEST_CODE_KEY, requestCode);
					newIntent.putExtra(LAUNCH_CLASS_KEY, launchClass);
					newIntent.putExtra(COUNT_KEY, count + 1);

					PendingIntent newPendingIntent = PendingIntent.getBroadcast(context, requestCode, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC, fireTimes[count],
							newPendingIntent);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Failed to show or schedule the notification", e);
		}
      
	}

	// Helper to dynamically lookup icon resources and get their IDs
	private static int getDrawableAssetID(Context context, String icon) {
		// Stays -1 when the lookup throws; getIdentifier itself yields 0 when no drawable of that
		// name exists.
		int iconID = -1;
		try {
			iconID = context.getResources().getIdentifier(icon, "drawable",
					context.getPackageName());
		} catch (Exception e) {
		}
		return iconID;
	}
	
	private static Bitmap getLargeIcon(Context context, String assetPath) {
		// Null when the name resolves to no drawable or decoding fails, and the caller then leaves
		// the large icon unset.
		try {
			int iconID = getDrawableAssetID(context, assetPath);
			if (iconID > 0)
				return BitmapFactory.decodeResource(context.getResources(),iconID);
		} catch (Exception e) {
		}
		return null;
	}
}
