/*
 * Stand-in for Unity's player activity (the Unity engine cannot be had here): it creates the
 * UnityPlayer stand-in in onCreate and keeps it in a declared field, as the game's activity does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }
}
