/*
 * Keeps one static flag that says whether an activity of the app is resumed right now. Only the
 * resume and pause callbacks change it; the other callbacks do nothing. It starts false, so
 * register it before the first activity resumes.
 */
package com.ea.eadp.pushnotification.lifecycles;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether an activity of the app is resumed, for GcmIntentService.isInForeground.
 */
public class PushLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so every registered instance writes the same flag. When one activity replaces
     * another, Android pauses the old one before resuming the new one, so the flag ends up true.
     */
    public static boolean inForeground = false;

    @Override
    public void onActivityResumed(Activity activity) {
        inForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        inForeground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
