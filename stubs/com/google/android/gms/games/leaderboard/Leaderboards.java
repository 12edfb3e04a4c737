/*
 * Stand-in for Google Play services' Leaderboards API (Play Games cannot be had here): it keeps the
 * best score given for each leaderboard while the client is connected, logs each call under the
 * tag "Leaderboards", and answers submissions with that best score, or with no score data when the
 * submission failed.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {
    private static final String TAG = "Leaderboards";
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    public interface SubmitScoreResult extends Result {
        ScoreSubmissionData getScoreData();
    }

    /**
     * Best scores live only in this process's memory and are shared by every client and account,
     * with higher always counted as better, unlike Play Games, which keeps scores per player on
     * its servers and also supports leaderboards where lower is better.
     */
    private final Map<String, Long> mBestScores = new HashMap<String, Long>();

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        Log.d(TAG, "getAllLeaderboardsIntent");
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        Log.d(TAG, "getLeaderboardIntent " + leaderboardId);
        return new Intent(ACTION_SHOW_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, final String leaderboardId, long score) {
        final Status status = new Status(submit(client, leaderboardId, score));
        final ScoreSubmissionData data = status.getStatusCode() == ConnectionResult.SUCCESS
                ? new ScoreSubmissionData(leaderboardId, best(leaderboardId)) : null;
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public ScoreSubmissionData getScoreData() {
                return data;
            }
        });
    }

    private synchronized int submit(GoogleApiClient client, String leaderboardId, long score) {
        Log.d(TAG, "submitScore " + leaderboardId + " " + score);
        if (client == null || !client.isConnected()) {
            return ConnectionResult.SIGN_IN_REQUIRED;
        }
        if (score > best(leaderboardId)) {
            mBestScores.put(leaderboardId, score);
        }
        return ConnectionResult.SUCCESS;
    }

    private synchronized long best(String leaderboardId) {
        Long best = mBestScores.get(leaderboardId);
        return best == null ? 0 : best;
    }
}
