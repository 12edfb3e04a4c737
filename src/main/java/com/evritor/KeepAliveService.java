/*
 * Runs a foreground service that shows a notification built from the title, text and icon names in
 * its start intent, then keeps its worker thread busy indefinitely. onHandleIntent reads the four
 * extras and passes them to createNotification, which builds the notification against the Unity
 * activity. The two icon helpers turn drawable names into resource ids and bitmaps, and an icon is
 * left unset when its name does not resolve. startForeground ties the service to that notification
 * for as long as the loop runs.
 */
package com.evritor;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class KeepAliveService extends IntentService {
    
    /**
     * Extra keys that a caller puts into the start intent and onHandleIntent reads back, so both
     * sides must use these same strings.
     */
    static public String NOTIFICATION_TITLE_KEY = "NOTIFICATION_TITLE_KEY";
    static public String NOTIFICATION_TEXT_KEY = "NOTIFICATION_TEXT_KEY";
    static public String NOTIFICATION_SMALL_ICON_KEY = "NOTIFICATION_SMALL_ICON_KEY";
    static public String NOTIFICATION_LARGE_ICON_KEY = "NOTIFICATION_LARGE_ICON_KEY";

    public KeepAliveService(){
        super("KeepAliveService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        // Gets data from the incoming Intent
        String title = workIntent.getStringExtra(NOTIFICATION_TITLE_KEY);
        // A missing extra comes back as null and is passed on unchanged.
        String text = workIntent.getStringExtra(NOTIFICATION_TEXT_KEY);
        String smallIcon = workIntent.getStringExtra(NOTIFICATION_SMALL_ICON_KEY);
        String largeIcon = workIntent.getStringExtra(NOTIFICATION_LARGE_ICON_KEY);
        
        //create the notification
        Notification note = createNotification(title, text, smallIcon, largeIcon);
        
        //launch the notification
        startForeground(8657, note);
        
        //keep the service alive forever
        while(true) {
            // The loop has no exit and swallows InterruptedException, so onHandleIntent never
            // returns. The IntentService's single worker thread stays occupied, and any later
            // start intents queue behind it.
            try {
                Thread.sleep( 300 );
            } catch( InterruptedException e ) {
            }
        }

    }
    
    
    /**
     * Uses UnityPlayer.currentActivity as the context for the builder, the content intent and the
     * icon lookups, so the Unity activity must be set when the service runs. Each icon is applied
     * only when its name resolves to a positive drawable id.
     */
    @SuppressWarnings("deprecation")
	private Notification createNotification(
      String contentTitle, String contentText, String smallIcon, String largeIcon)
    {
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(UnityPlayer.currentActivity);

        PendingIntent contentIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        int smallIconID = getDrawableAssetID(UnityPlayer.currentActivity, smallIcon);
        if(smallIconID > 0)
        {
            builder.setSmallIcon(smallIconID);
        }

        Bitmap largeIconBitmap = getLargeIcon(UnityPlayer.currentActivity, largeIcon);
        if(largeIconBitmap != null)
        {
            builder.setLargeIcon(largeIconBitmap);
        }

        builder.setAutoCancel(true); //the notification will be canceled when the user presses the item in the notification bar
        builder.setWhen(System.currentTimeMillis());

        @SuppressWarnings("deprecation")
        Notification notification = builder.build();
        // FLAG_NO_CLEAR is OR-ed in after build, which keeps whatever flags the builder set
        // (including auto-cancel) and stops the notification being removed by clearing all
        // notifications.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }
    
    
    /**
     * Looks the name up among the drawables of the app's own package.
     */
    private static int getDrawableAssetID(Context context, String assetName)
    {
        // -1 is kept only when the lookup throws, and a name that does not resolve gives 0. Callers
        // test for a positive id before using it.
        int id = -1;

        try
        {
            id = context.getResources().getIdentifier(assetName, "drawable", context.getPackageName());
        }
        catch(Exception e)
        {
        }

        return id;
    }

    /**
     * Returns null when the name does not resolve to a positive id or when decoding throws.
     */
    private static Bitmap getLargeIcon(Context context, String iconName)
    {
        Bitmap bitmap = null;
        try
        {
            int iconID = getDrawableAssetID(context, iconName);
            if(iconID > 0)
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), iconID);
            }
        }
        catch(Exception e)
        {
        }
        return bitmap;
    }

}
