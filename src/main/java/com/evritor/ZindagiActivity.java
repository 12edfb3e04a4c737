/*
 * The Unity activity adds three hooks. Each launch intent, and each later one, goes to
 * Notifications.checkNotificationLaunch. An accounts listener is registered for the life of the
 * activity. The request and result codes of each activity result are passed on to the
 * ClientManager singleton.
 */
package com.evritor;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.evritor.gpg.core.ClientManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: keeps the launch intent's notification data, keeps the Play Games session
 * in step with the device's accounts, and passes activity results to ClientManager.
 */
public class ZindagiActivity extends UnityPlayerActivity {
    private final AccountsUpdateListener mAccountsUpdateListener = new AccountsUpdateListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Notifications.checkNotificationLaunch(getIntent());
        // A null handler makes AccountManager deliver callbacks on the main thread. False means it
        // does not call the listener at once with the current accounts.
        AccountManager.get(this).addOnAccountsUpdatedListener(mAccountsUpdateListener, null, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent first, so later getIntent calls return the notification launch and
        // not the intent that created the activity.
        setIntent(intent);
        Notifications.checkNotificationLaunch(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ClientManager.GetInstance().onActivityResult(requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the add in onCreate. Without it, AccountManager keeps calling a listener of
        // an activity that no longer exists.
        AccountManager.get(this).removeOnAccountsUpdatedListener(mAccountsUpdateListener);
        super.onDestroy();
    }
}
