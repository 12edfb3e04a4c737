/*
 * Stand-in for FMOD's Android audio output (FMOD cannot be had here): start plays an AudioTrack of
 * silence on the music stream and stop stops it, each logged under the tag "FMOD".
 */
package org.fmod;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class FMODAudioDevice {
    private static final int SAMPLE_RATE = 44100;

    private AudioTrack mTrack;

    public synchronized void start() {
        Log.d("FMOD", "start");
        if (mTrack == null) {
            int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);
        }
        mTrack.play();
    }

    public synchronized void stop() {
        Log.d("FMOD", "stop");
        if (mTrack != null) {
            mTrack.stop();
        }
    }
}
