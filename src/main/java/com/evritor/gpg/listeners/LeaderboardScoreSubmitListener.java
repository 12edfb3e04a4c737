/*
 * Handles the result of a leaderboard score submission by logging its status code and, when score
 * data is present, the leaderboard id and raw scores for three time spans. It then notifies a
 * Unity object named by ClientManager.CONNECTION_LISTENER_NAME through its OnScoreSubmitted
 * method.
 */
package com.evritor.gpg.listeners;

import android.util.Log;

import com.evritor.gpg.core.ClientManager;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.unity3d.player.UnityPlayer;

public class LeaderboardScoreSubmitListener implements ResultCallback<Leaderboards.SubmitScoreResult> {

    @Override
    public void onResult(Leaderboards.SubmitScoreResult result) {
        int status = result.getStatus().getStatusCode();

        // A failed submission, e.g. when not signed in, carries no score data.
        if (result.getScoreData() != null) {
            Log.d("AndroidNative", "Status: " + status + " leaderboardId: " + result.getScoreData().getLeaderboardId());
            // The hex arguments select the time span whose raw score is read, matching each log
            // label.
            Log.d("AndroidNative", "New Score TIME_SPAN_ALL_TIME: " + result.getScoreData().getScoreResult(0x2).rawScore);
            Log.d("AndroidNative", "New Score TIME_SPAN_WEEKLY: " + result.getScoreData().getScoreResult(0x1).rawScore);
            Log.d("AndroidNative", "New Score TIME_SPAN_DAILY: " + result.getScoreData().getScoreResult(0x0).rawScore);
        } else {
            Log.d("AndroidNative", "Status: " + status);
        }
        // Sent on both branches with an empty payload, so the Unity side learns only that
        // submission finished.
        UnityPlayer.UnitySendMessage(ClientManager.CONNECTION_LISTENER_NAME, "OnScoreSubmitted", "");
    }
}
