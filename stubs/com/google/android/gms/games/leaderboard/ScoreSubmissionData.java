/*
 * Stand-in for Google Play services' ScoreSubmissionData (Play Games cannot be had here): the
 * leaderboard and the best score it holds, the same for every time span.
 */
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {
    public static final class Result {
        public final long rawScore;

        Result(long rawScore) {
            this.rawScore = rawScore;
        }
    }

    private final String mLeaderboardId;
    private final long mBestScore;

    ScoreSubmissionData(String leaderboardId, long bestScore) {
        mLeaderboardId = leaderboardId;
        mBestScore = bestScore;
    }

    public String getLeaderboardId() {
        return mLeaderboardId;
    }

    public Result getScoreResult(int timeSpan) {
        return new Result(mBestScore);
    }
}
