/*
 * Stand-in for the maker's SDK device id module (com.ea.eadp.deviceid cannot be had here): a random
 * id made once for this install and kept in SharedPreferences.
 */
package com.ea.eadp.deviceid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIdService {
    private static final String PREFS = "DeviceIdService";
    private static final String DEVICE_ID_KEY = "deviceId";

    private final Context mContext;

    public DeviceIdService(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized String getDeviceId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }
}
