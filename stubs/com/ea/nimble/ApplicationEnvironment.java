/*
 * Stand-in for the maker's SDK application environment (com.ea.nimble cannot be had here): the main
 * application counts as running while this process is in the foreground or visible.
 */
package com.ea.nimble;

import android.app.ActivityManager;

public final class ApplicationEnvironment {
    public static boolean isMainApplicationRunning() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
