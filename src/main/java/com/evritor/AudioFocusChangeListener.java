/*
 * Turns system audio focus changes into Unity messages for the game object named by
 * GAMEOBJECT_NAME: "Duck" when another app may play over us at lower volume, "Gain" when focus
 * returns and "Mute" on a transient or permanent loss.
 */
package com.evritor;

import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
	
    //--------------------------------
    //  OnAudioFocusChangeListener Implementations
    //--------------------------------
    @Override
    public void onAudioFocusChange( int nFocusLevel )
    {
        // Focus values not matched by these three branches send no message.
        if (nFocusLevel == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK )
        {
            Log.d("EvriTor", "Sending Duck Message");
            UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, "Duck", "");
        }
        else if( nFocusLevel == AudioManager.AUDIOFOCUS_GAIN )
        {
            Log.d("EvriTor", "Sending Gain Message");
            UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, "Gain", "");
        }
        else if( nFocusLevel == AudioManager.AUDIOFOCUS_LOSS || nFocusLevel == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT )
        {
            Log.d("EvriTor", "Sending Mute Message");
            UnityPlayer.UnitySendMessage( GAMEOBJECT_NAME, "Mute", "" );
        }
    }

    private static final String GAMEOBJECT_NAME = "EvriTor_AudioFocus";
}
