/*
 * Stand-in for Google Play services' Plus API (Play services cannot be had here): the account name
 * is the one the client connected with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api("Plus.API");

    public static final AccountApi AccountApi = new AccountApi();

    public static final class AccountApi {
        public String getAccountName(GoogleApiClient client) {
            return client.getConnectedAccountName();
        }
    }
}
