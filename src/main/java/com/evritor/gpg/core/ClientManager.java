/*
 * Wraps one GoogleApiClient for Play Games and Plus behind a lazily created singleton, and reports
 * connection events to a Unity object named by CONNECTION_LISTENER_NAME. Calls must come in order:
 * initPlayServices builds the client, signIn connects it, and the leaderboard and achievement
 * methods use it after that. onConnectionFailed either launches a resolution under
 * RESOLUTION_REQUEST_CODE, reconnects, or reports the failure to Unity. The host activity forwards
 * results to onActivityResult, so a successful resolution signs in again. The started flag is
 * static, while the client belongs to the instance.
 */
package com.evritor.gpg.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.evritor.gpg.listeners.LeaderboardScoreSubmitListener;
import com.unity3d.player.UnityPlayer;

/**
 * Singleton class, it manages the connection with Google Play Services and handles leaderboards, achievements, etc
 */
@SuppressLint("NewApi")
public class ClientManager implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    // Singleton instance
    private static ClientManager instance = null;

    // Fields
    private static boolean ms_bIsStarted = false;

    // Google Api Client reference
    private GoogleApiClient m_pGoogleApiClient;

    /**
     * Constants definitions
     */
    public static final int ACHIEVEMENTS_UI_REQUEST_CODE = 100;
    public static final int LEADERBOARDS_UI_REQUEST_CODE = 101;
    /**
     * The request code given to startResolutionForResult; onActivityResult acts only on results
     * carrying this code.
     */
    protected static final int RESOLUTION_REQUEST_CODE = 200;
    public static final String TAG = "ZGPG";
    /**
     * Name of the Unity GameObject that every UnitySendMessage call here targets.
     */
    public static final String CONNECTION_LISTENER_NAME = "ZGooglePlayGamesClient";

    /**
     * Not synchronized; the instance is created on the first call.
     */
    public static ClientManager GetInstance() {
        if (instance == null)
            instance = new ClientManager();

        return instance;
    }

    /**
     * Returns null until initPlayServices has built the client.
     */
    public String GetClientAccountName() {
        String sAccountName = null;
        if (m_pGoogleApiClient != null)
            sAccountName = Plus.AccountApi.getAccountName(m_pGoogleApiClient);

        return sAccountName;
    }

    public void initPlayServices()
    {
        initPlayServices(null);
    }

    /**
     * Runs only once: the static flag makes later calls return early, so an account name passed on
     * a later call is ignored. The client is built against the Unity activity but not connected;
     * signIn does that.
     */
    public void initPlayServices(String sAccountName) {
        Log.d(ClientManager.TAG, "Initializing Google Play Services");

        if (ms_bIsStarted)
            return;

        ms_bIsStarted = true;

        if (m_pGoogleApiClient == null)
        {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(GetLauncherActivity());

            // register API
            builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
            builder.addApi(Plus.API);

            if(sAccountName != null)
                builder.setAccountName(sAccountName);
            
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);

            m_pGoogleApiClient = builder.build();
        }
    }

    /**
     * Does nothing before initPlayServices. The outcome arrives later through onConnected or
     * onConnectionFailed.
     */
    public void signIn()
    {
        // Connect to Google Play Services
        if (ms_bIsStarted && m_pGoogleApiClient != null)
        {
            Log.d(ClientManager.TAG, "connecting to Google Play Services");
            m_pGoogleApiClient.connect();
        }
    }

    public void disconnectService() {
        if (m_pGoogleApiClient != null) {
            m_pGoogleApiClient.disconnect();
        }
    }

    public void reconnectService() {
        if (m_pGoogleApiClient != null) {
            m_pGoogleApiClient.reconnect();
        }
    }

    public boolean isConnected() {
        boolean isConnected = false;
        if (m_pGoogleApiClient != null) {
            isConnected = m_pGoogleApiClient.isConnected();
        }

        return isConnected;
    }

    /**
     * Null before initPlayServices.
     */
    public GoogleApiClient API() {
        return m_pGoogleApiClient;
    }

    public static Activity GetLauncherActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * The two UI request codes are not handled by onActivityResult, which acts only on
     * RESOLUTION_REQUEST_CODE.
     */
    public void showLeaderboardsUI() {
        Log.d(ClientManager.TAG, "showLeaderboardsUI received");
        GetLauncherActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(m_pGoogleApiClient), LEADERBOARDS_UI_REQUEST_CODE);
    }

    public void showLeaderboardUI(String leaderboardId) {
        Log.d(ClientManager.TAG, "showLeaderboardsUI received");
        GetLauncherActivity().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(m_pGoogleApiClient, leaderboardId), LEADERBOARDS_UI_REQUEST_CODE);
    }

    public void submitLeaderboardScore(String leaderboardId, long score) {
        Log.d(ClientManager.TAG, "submitLeaderboardScore received. LeaderboardID: " + leaderboardId
                + ", Score: " + score);
        // Scores of zero or less are dropped; the outcome of a submission goes to
        // LeaderboardScoreSubmitListener.
        if (score > 0) {
            Games.Leaderboards.submitScoreImmediate(m_pGoogleApiClient, leaderboardId, score).setResultCallback(new LeaderboardScoreSubmitListener());
        }
    }

    public void showAchievementsUI() {
        Log.d(ClientManager.TAG, "showAchievementsUI received");
        GetLauncherActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(m_pGoogleApiClient),
                ACHIEVEMENTS_UI_REQUEST_CODE);
    }

    public void unlockAchievement(String id) {
        Log.d(ClientManager.TAG, "unlockAchievement received. AchievementID: " + id);
        Games.Achievements.unlock(m_pGoogleApiClient, id);
    }

    public void incrementAchievement(String id, int numSteps) {
        Log.d(ClientManager.TAG, "incrementAchievement received. AchievementID: " + id + ", NumSteps: "
                + numSteps);
        // Step counts of zero or less are ignored, here and in setAchievementSteps.
        if (numSteps > 0) {
            Games.Achievements.increment(m_pGoogleApiClient, id, numSteps);
        }
    }

    public void revealAchievement(String id) {
        Log.d(ClientManager.TAG, "revealAchievement received. AchievementID: " + id);
        Games.Achievements.reveal(m_pGoogleApiClient, id);
    }

    public void setAchievementSteps(String id, int numSteps) {
        Log.d(ClientManager.TAG, "setAchievementSteps received. AchievementID: " + id + ", NumSteps: "
                + numSteps);
        if (numSteps > 0) {
            Games.Achievements.setSteps(m_pGoogleApiClient, id, numSteps);
        }
    }

    public void onConnected(Bundle connectionHint) {
        Log.d(ClientManager.TAG, "onConnected");

        // Tells the Unity listener that the client connected, with an empty message argument.
        UnityPlayer.UnitySendMessage(ClientManager.CONNECTION_LISTENER_NAME, "ServiceConnected", "");
    }

    public void onConnectionSuspended(int cause) {
        Log.d(ClientManager.TAG, "onConnectionSuspended. Cause: " + Integer.toString(cause));
    }

    /**
     * Called from the Unity activity's onActivityResult. A resolution that ended with RESULT_OK
     * signs in again; any other result reaches Unity as ServiceConnectionResolutionFailed.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == RESOLUTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK)
                signIn();
            else
                connectionResolutionFailed(resultCode);
        }
    }

    /**
     * The argument string is "false" when resultCode is 10002 and "true" for any other code. For
     * example, RESULT_CANCELED (0) sends "true".
     */
    private void connectionResolutionFailed(int resultCode)
    {
    	Log.d(ClientManager.TAG, "connectionResolutionFailed. resultCode: " + Integer.toString(resultCode));
    	
        boolean bManuallyDeclined = true;
        if(resultCode == 10002)
            bManuallyDeclined = false;

        UnityPlayer.UnitySendMessage(ClientManager.CONNECTION_LISTENER_NAME, "ServiceConnectionResolutionFailed", Boolean.toString(bManuallyDeclined));
    }

    private void attemptResolveConnection(ConnectionResult result)
    {
        // The connection has a resolution, try to resolve it.
        try {
            // Launch the resolution provided by Google Play Services.
            result.startResolutionForResult(GetLauncherActivity(), RESOLUTION_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            // There was an error with the resolution intent.
            e.printStackTrace();
            // If the resolution cannot be launched, Unity gets ServiceConnectionFailed with the
            // result's text, as in the no-resolution case.
            UnityPlayer.UnitySendMessage(ClientManager.CONNECTION_LISTENER_NAME, "ServiceConnectionFailed", result.toString());
        }
    }

    /**
     * Unity hears of a failure when there is no resolution and no service update is required, or
     * when the resolution cannot be launched. With a resolution, signing in again waits for its
     * result (onActivityResult).
     */
    public void onConnectionFailed(ConnectionResult result) {
        boolean bHasResolution = result.hasResolution();
        Log.d(ClientManager.TAG, "onConnectionFailed. Error code: " + Integer.toString(result.getErrorCode()) + ", hasResolution: " + bHasResolution);

        boolean bReportFailure = true;
       
        // A resolution takes precedence even when the error is SERVICE_VERSION_UPDATE_REQUIRED, so
        // reconnectService runs only when no resolution is available.
        if(bHasResolution)
        {
            bReportFailure = false;
            attemptResolveConnection(result);
        }
        else if(result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
        {
            bReportFailure = false;
            reconnectService();
        }

        if(bReportFailure)
        {
            UnityPlayer.UnitySendMessage(ClientManager.CONNECTION_LISTENER_NAME, "ServiceConnectionFailed", result.toString());
        }
    }

	/**
	 * True once initPlayServices has run. Nothing here resets it, so it stays true after
	 * disconnectService.
	 */
	public static boolean isStarted() {
		return ms_bIsStarted;
	}
}
