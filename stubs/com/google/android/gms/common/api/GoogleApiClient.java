/*
 * Stand-in for Google Play services' GoogleApiClient (Play services and Google sign-in cannot be had
 * here). connect() fails with SERVICE_MISSING when the availability check does; with
 * SIGN_IN_REQUIRED and an account-choosing intent as resolution when no account was set and the
 * device has no "com.google" account; else it connects with that account. Outcomes reach the
 * callbacks on the main thread.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<String> mApis = new ArrayList<String>();
        private String mAccountName;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api.toString());
            return this;
        }

        public Builder addScope(Scope scope) {
            mApis.add(scope.toString());
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            Log.d(TAG, "build " + mApis + ", account " + mAccountName);
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final String mAccountName;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mConnectedAccount;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mAccountName = builder.mAccountName;
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    /**
     * Each call repeats the whole check and posts onConnected again, even when the client is
     * already connected, unlike Play services, whose connect() does nothing while the client is
     * connected or connecting.
     */
    public void connect() {
        Log.d(TAG, "connect");
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (available != ConnectionResult.SUCCESS) {
            fail(new ConnectionResult(available, null));
            return;
        }
        String account = mAccountName;
        if (account == null) {
            Account[] accounts = AccountManager.get(mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if (accounts.length > 0) {
                account = accounts[0].name;
            }
        }
        if (account == null) {
            // The resolution is a plain account-choosing activity intent, unlike Play services,
            // where a ConnectionResult's resolution is a PendingIntent started through
            // startIntentSenderForResult.
            Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                    new String[] {GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null);
            fail(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser));
            return;
        }
        mConnectedAccount = account;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        mConnectedAccount = null;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mConnectedAccount != null;
    }

    /** The account this client is connected with, or null when it is not connected. */
    public String getConnectedAccountName() {
        return mConnectedAccount;
    }

    private void fail(final ConnectionResult result) {
        mConnectedAccount = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectionFailedListener listener : mFailedListeners) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }
}
