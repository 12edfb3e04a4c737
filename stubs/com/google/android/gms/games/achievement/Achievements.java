/*
 * Stand-in for Google Play services' Achievements API (Play Games cannot be had here): each call is
 * logged under the tag "Achievements"; the UI is an intent that names the action.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Achievements {
    private static final String TAG = "Achievements";
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public Intent getAchievementsIntent(GoogleApiClient client) {
        Log.d(TAG, "getAchievementsIntent");
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public void unlock(GoogleApiClient client, String id) {
        Log.d(TAG, "unlock " + id);
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        Log.d(TAG, "increment " + id + " by " + numSteps);
    }

    public void reveal(GoogleApiClient client, String id) {
        Log.d(TAG, "reveal " + id);
    }

    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        Log.d(TAG, "setSteps " + id + " to " + numSteps);
    }
}
