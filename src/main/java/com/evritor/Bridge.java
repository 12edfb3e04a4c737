/*
 * Static entry points called from the Unity side; most of them act through
 * UnityPlayer.currentActivity and so need a live current activity. They cover a keep-alive
 * service, package version and manifest metadata, locale and screen size, share and invite
 * intents, and audio focus. Because the game's own FMOD output would also count as active music, a
 * focus request can first reach by reflection into Unity's player for its FMOD device, stop it
 * briefly, ask the system whether music is playing, then restart it. The focus listener, headset
 * receiver, cached player and device, and the tablet flag are static state shared by every caller.
 */
package com.evritor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.fmod.FMODAudioDevice;

public class Bridge {

	// The KeepAlive service
	static Intent mKeepAliveServiceIntent = null;
	
	public static void StartKeepAliveService(String sNotificationTitle, String sNotificationText, String sNotificationSmallIcon, String sNotificationLargeIcon){
		Activity pActivity = UnityPlayer.currentActivity;
		// The intent is built only on the first start and then reused, so notification strings
		// passed to later calls are not applied, and StopKeepAliveService stops this same intent.
		if (mKeepAliveServiceIntent == null) {
			mKeepAliveServiceIntent = new Intent(pActivity,KeepAliveService.class);
			mKeepAliveServiceIntent.putExtra(KeepAliveService.NOTIFICATION_TITLE_KEY, sNotificationTitle);
			mKeepAliveServiceIntent.putExtra(KeepAliveService.NOTIFICATION_TEXT_KEY, sNotificationText);
			mKeepAliveServiceIntent.putExtra(KeepAliveService.NOTIFICATION_SMALL_ICON_KEY, sNotificationSmallIcon);
			mKeepAliveServiceIntent.putExtra(KeepAliveService.NOTIFICATION_LARGE_ICON_KEY, sNotificationLargeIcon);
		}
        pActivity.startService(mKeepAliveServiceIntent);
	}
	
	/**
	 * Returns versionCode as a decimal string, e.g. "42", or "noversion" if anything in the lookup
	 * throws, including a missing current activity.
	 */
	public static String GetVersionNumberCode() {
		String result = "noversion";

		try {
			Activity pActivity = UnityPlayer.currentActivity;
			String sPackageName = pActivity.getPackageName();
			PackageInfo pInfo = pActivity.getPackageManager().getPackageInfo(
					sPackageName, 0);
			int nVersionCode = pInfo.versionCode;
			result = Integer.toString(nVersionCode);

		} catch (Exception e) {
		}

		return result;
	}
	
	/**
	 * Same result as GetVersionNumberCode: the versionCode, not the version name.
	 */
	public static String GetBundleVersionCode() {
		String result = "noversion";
 
		try {
			Activity pActivity = UnityPlayer.currentActivity;
			String sPackageName = pActivity.getPackageName();
			PackageInfo pInfo = pActivity.getPackageManager().getPackageInfo(
					sPackageName, 0);
			int nVersionCode = pInfo.versionCode;
			result = Integer.toString(nVersionCode);

		} catch (Exception e) {
		}

		return result;
	}
	
	/**
	 * The manifest versionName; "noversion" only when the lookup throws.
	 */
	public static String GetBundleVersion() {
		String result = "noversion";

		try {
			Activity pActivity = UnityPlayer.currentActivity;
			String sPackageName = pActivity.getPackageName();
			PackageInfo pInfo = pActivity.getPackageManager().getPackageInfo(
					sPackageName, 0);
			result = pInfo.versionName;

		} catch (Exception e) {
		}

		return result;
	}

	public static void Log(String pChannel, String sMsg){
		Log.d(pChannel, sMsg);
	}
	
	public static void StopKeepAliveService() {
		Activity pActivity = UnityPlayer.currentActivity;
        // Does nothing unless StartKeepAliveService has run, since only it creates the intent.
        if (null != pActivity && null != mKeepAliveServiceIntent) {
        	pActivity.stopService(mKeepAliveServiceIntent);
        } 
	}
	
	public static String GetAppMetaDataString(String pKey){
		String sVal = null;
		// Yields null when the key is missing or not a string, and also when the app has no
		// metadata, because that exception is swallowed.
		try {
		    Activity pActivity = UnityPlayer.currentActivity;
		    ApplicationInfo pApplicationInfo = pActivity.getPackageManager().getApplicationInfo(pActivity.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle pMetaData = pApplicationInfo.metaData;
		    sVal = pMetaData.getString(pKey);
		}
		catch (Exception e) {
		}
		return sVal;
	}
	
	// This function pokes the media scanner with the given file so it becomes visible in the gallery
	public static String RunDummyMediaScannerIntent(String sPhotoPath){
		Activity pActivity = UnityPlayer.currentActivity;
		if(pActivity !=null){
			Log("EvriTor", "Running dummy media scanner intent on: " + sPhotoPath);
			
			// Add the file to the gallery
			Intent pIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        // The scan request is a fire-and-forget broadcast with a file URI; no result comes
	        // back, and the method returns null in every case.
	        File f = new File(sPhotoPath);
	        Uri contentUri = Uri.fromFile(f);
	        pIntent.setData(contentUri);
	        pActivity.sendBroadcast(pIntent);
		}
		return null;
	}
	
	public static int GetGooglePlayServicesAvailableStatus(){
		// The raw status code, where ConnectionResult.SUCCESS (0) means usable.
		int nAvailableStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		Log("EvriTor", "GooglePlayServices available status: " + nAvailableStatus);
		return nAvailableStatus;
	}

	// Audio focus functions
	public static int GetCurrentAudioState(){
		// Whatever state the shared headset receiver last stored, whether or not it is currently
		// registered.
		return oReceiver.m_nCurrentState;
	}
	
	public static void StartAudioListener(){
		Activity activity = UnityPlayer.currentActivity;
        // Registration runs on the UI thread, with intentFilter limiting the receiver to
        // ACTION_HEADSET_PLUG.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	UnityPlayer.currentActivity.registerReceiver(oReceiver, intentFilter);
            }
        });
	}
	
	public static void StopAudioListener(){
		Activity activity = UnityPlayer.currentActivity;
        // Must follow StartAudioListener, because Android throws when unregistering a receiver
        // that is not registered, and here that throw would happen on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	UnityPlayer.currentActivity.unregisterReceiver(oReceiver);
            }
        });
	    
	}
	
	public static boolean RequestAudioFocus(boolean checkForActiveMusic) {
		Log("EvriTor", "RequestAudioFocus");
		// Exclusive audio focus for the stream type
        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        // FMOD is stopped first so only other apps' music counts; if it cannot be stopped the
        // check is treated as no music, and FMOD is restarted either way.
        if (checkForActiveMusic) {
        	boolean isActive = false; // assume it isn't
        	if (StopFMOD()) {
        		isActive = audioManager.isMusicActive();
        	}
        	RestartFMOD();
        	if (isActive) {
        		Log("EvriTor", "Music is active, denying audio focus request");
        		return false;
        	}
        }
        // Requests lasting focus on the music stream; true only when granted.
        int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	public static void AbandonAudioFocus() {
		AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        // abandonAudioFocus matches by listener, so it needs the same static instance used in
        // RequestAudioFocus.
        audioManager.abandonAudioFocus(audioFocusChangeListener);
	}
	
	// Locale helper functions
	public static String getLanguage() {
		Log("EvriTor", "getLanguage");
		String sLanguage = "NONE";
		Activity pActivity = UnityPlayer.currentActivity;
		if (pActivity != null) {
			Context pContext = pActivity.getApplicationContext();
			if (pContext != null) {
				// locale.toString joins language and country with an underscore, e.g. "en_US";
				// "NONE" only when there is no activity or context.
				sLanguage = pContext.getResources()
						.getConfiguration().locale.toString();
			}
		}
		Log("EvriTor", sLanguage);
		return sLanguage;
	}

	public static String getCountryCode() {
		Log("EvriTor", "getCountryCode");
		String sCountryCode = "NONE";
		Activity pActivity = UnityPlayer.currentActivity;
		if (pActivity != null) {
			Context pContext = pActivity.getApplicationContext();
			if (pContext != null) {
				// Country part only, e.g. "US"; an empty string when the locale has no country.
				sCountryCode = pContext.getResources()
						.getConfiguration().locale.getCountry();
			}
		}
		Log("EvriTor", sCountryCode);
		return sCountryCode;
	}
	
	public static String isTablet() {
		Log("EvriTor", "GetUserAgent");
		// Computed once and cached, so a later configuration change does not refresh it.
		if (bIsTablet == null) {
			Activity pActivity = UnityPlayer.currentActivity;
			Context pContext = pActivity.getApplicationContext();
			// The large and xlarge screen-size buckets count as tablets; small and normal count as
			// phones.
			bIsTablet = (pContext.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
		}

		if (bIsTablet) {
			Log("EvriTor", "Detected a TABLET");
		} else {
			Log("EvriTor", "Detected a PHONE");
		}
		// Returned as the string "true" or "false" rather than a boolean.
		return bIsTablet ? "true" : "false";
	}
	
	public static boolean ShowEmailInvite(String subject, String message) {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the targets to email apps, and the body is parsed as
		// HTML.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		try {
			UnityPlayer.currentActivity.startActivity(emailIntent);
			return true;	
		}
		catch (ActivityNotFoundException ex) {
			// Only a missing handler returns false; any other exception propagates to the caller.
			return false;
		}
	}
	
	public static boolean ShowSMSInvite(String message) {
		// From KitKat on, the text goes straight to the default SMS app when one is set, otherwise
		// to any app accepting plain text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			String smsPackage = Telephony.Sms.getDefaultSmsPackage(UnityPlayer.currentActivity);
			Intent mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("text/plain");
			mIntent.putExtra(Intent.EXTRA_TEXT, message);
			if (smsPackage != null) {
				mIntent.setPackage(smsPackage);
			}

			try {
				UnityPlayer.currentActivity.startActivity(mIntent);
				return true;
			}
			catch (ActivityNotFoundException ex) {
				return false;
			}
		}
		else
		{
			// Older versions open an sms: URI with the text in the sms_body extra.
			final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("sms:"));			
			smsIntent.putExtra("sms_body",message);

			try {
				UnityPlayer.currentActivity.startActivity( smsIntent );
				return true;
			}
			catch (ActivityNotFoundException ex) {
				return false;
			}
		}
	}
	
	// Audio focus listener and headset plug receiver
	private static final AudioFocusChangeListener audioFocusChangeListener = new AudioFocusChangeListener();
	/**
	 * Shared by StartAudioListener and StopAudioListener so the receiver removed is the one
	 * registered.
	 */
	private static IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private static NoisyAudioStreamReceiver oReceiver = new NoisyAudioStreamReceiver();

    /**
     * Null until isTablet first runs.
     */
    private static Boolean bIsTablet = null;
    
    // Functionality to mute fmod when we start active music (used for checking if music is active)
    private static FMODAudioDevice audioDevice;
    /**
     * Like audioDevice, cached after a successful reflective lookup and left null on failure, so
     * the next call retries.
     */
    private static UnityPlayer unityPlayer;

    
    private static Field getFieldOfType(Class<?> objectClass, Class<?> fieldType) {
        // getDeclaredFields covers only fields declared directly on the class, not inherited ones;
        // the first field assignable to fieldType is returned.
        Field[] declaredFields = objectClass.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i++) {
            Field f = declaredFields[i];
            if (fieldType.isAssignableFrom(f.getType())) {
                return f;
            }
        }

        return null;
    }

    private static UnityPlayer getUnityPlayer() {
        if (unityPlayer == null) {
            Field unityPlayerField = getFieldOfType(
                    UnityPlayerActivity.class, UnityPlayer.class);
            if (unityPlayerField == null) {
                Log("EvriTor", "Cannot get UnityPlayer field from UnityPlayerActivity");
                return null;
            }
            unityPlayerField.setAccessible(true);
            try {
                // If the current activity is not a UnityPlayerActivity, get throws
                // IllegalArgumentException, which is logged and leaves the result null.
                unityPlayer = (UnityPlayer) unityPlayerField.get(UnityPlayer.currentActivity);
            } catch (IllegalAccessException e1) {
                Log("EvriTor", "Failure accessing unity player");
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                Log("EvriTor", "Failure accessing unity player, illegal argument");
                e1.printStackTrace();
            }
        }

        return unityPlayer;
    }

    private static FMODAudioDevice GetFMODAudioDevice() {

        // Once found, the device is reused; a failed lookup is repeated on every call.
        if (audioDevice != null) {
            return audioDevice;
        }

        UnityPlayer player = getUnityPlayer();

        Field audioDeviceField = getFieldOfType(UnityPlayer.class, FMODAudioDevice.class);


        if (player != null) {
            if (audioDeviceField == null) {
                Log("EvriTor", "Cannot get audio device field from UnityPlayer class");
            } else {
                audioDeviceField.setAccessible(true);
                try {
                    audioDevice = (FMODAudioDevice)audioDeviceField.get(player);
                } catch (IllegalAccessException e1) {
                    Log("EvriTor", "Cannot access audio device from field");
                    e1.printStackTrace();
                }
                if (audioDevice == null) {
                    Log("EvriTor", "Cannot get FMOD audio device. We will be unable to detect if music is actually playing");
                }
                return audioDevice;
            }
        }

        return null;
    }

    /**
     * True only once the device has been stopped; false, leaving it running, when the device or
     * its AudioTrack field cannot be found or read.
     */
    private static boolean StopFMOD() {
        FMODAudioDevice audioDevice = GetFMODAudioDevice();
        if (audioDevice != null) {
            Log("EvriTor", "Stopping fmod now");
            Field audioTrackField = getFieldOfType(FMODAudioDevice.class, AudioTrack.class);
            if (audioTrackField == null) {
                Log("EvriTor", "Cannot get AudioTrack field from FMODAudioDevice");
                return false;
            } else {
                audioTrackField.setAccessible(true);
                AudioTrack audioTrack = null;
                try {
                    audioTrack = (AudioTrack)audioTrackField.get(audioDevice);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    Log("EvriTor", "Cannot get AudioTrack instance from FMODAudioDevice, illegal access");
                    return false;
                }
                audioDevice.stop();
                try {
                    // Blocks the caller for 200 ms so the stop can take effect before
                    // isMusicActive is read; an interrupt is only printed and true is still
                    // returned.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        return false;
    }

    private static void RestartFMOD() {
        FMODAudioDevice audioDevice = GetFMODAudioDevice();
        if (audioDevice != null) {
            Log("EvriTor", "Starting fmod now");
            // Runs after every check in RequestAudioFocus, even when StopFMOD stopped nothing.
            audioDevice.start();
        }
    }
}
