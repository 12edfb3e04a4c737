package com.evritor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the headset state from ACTION_HEADSET_PLUG broadcasts: 0 unplugged, 1 plugged.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver {
    public int m_nCurrentState = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        m_nCurrentState = intent.getIntExtra("state", 0);
    }
}
