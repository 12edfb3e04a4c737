/*
 * Stand-in for Unity's player (the Unity engine cannot be had here). It keeps the current activity,
 * starts FMOD's audio device as the player does, and writes every message meant for the game's
 * scripts to the Android log under the tag "Unity": that log line is what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import org.fmod.FMODAudioDevice;

public class UnityPlayer {
    public static Activity currentActivity;

    private final FMODAudioDevice mAudioDevice;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        mAudioDevice = new FMODAudioDevice();
        mAudioDevice.start();
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
