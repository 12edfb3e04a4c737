package com.evritor;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.util.Log;

import com.evritor.gpg.core.ClientManager;

/**
 * Keeps the Play Games session in step with the device's accounts: it disconnects when the
 * signed-in account is no longer among the Google accounts on the device.
 */
public class AccountsUpdateListener implements OnAccountsUpdateListener {
    public static final String GOOGLE_ACCOUNT_TYPE_NAME = "com.google";

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Log.d("ZindagiActivity","onAccountsUpdated");

        // If we're not started, or we're not connected to GPG, then we don't need to do anything
        if(ClientManager.isStarted() && ClientManager.GetInstance().isConnected()) {
            String pPlayGamesAccountName = ClientManager.GetInstance().GetClientAccountName();
            if (pPlayGamesAccountName != null) {
                Log.d("ZindagiActivity","Checking if GPG Account name exists: " + pPlayGamesAccountName + " of type: " + GOOGLE_ACCOUNT_TYPE_NAME);
                boolean bFound = false;
                for (final Account pAccount : accounts) {
                    // Type and name are matched case-insensitively. Null entries or null fields
                    // never count as a match.
                    if ((pAccount != null) && (pAccount.name != null) && (pAccount.type != null) && pAccount.type.equalsIgnoreCase(GOOGLE_ACCOUNT_TYPE_NAME) && pAccount.name.equalsIgnoreCase(pPlayGamesAccountName)) {
                        bFound = true;
                    }
                }

                // If we didn't find the account in the list, log off of GPG to stay in sync with system
                if (!bFound) {
                    Log.d("ZindagiActivity","GPG Account name not found! Forcing GPG disconnect to stay in sync");
                    ClientManager.GetInstance().disconnectService();
                }
            }
        }
    }
}
