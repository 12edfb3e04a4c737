/*
 * Holds one device registration. The push service fills it in and posts it as JSON, one key per
 * field: the tests read userAlias, deviceIdentifier, registrationIdentifier, appId, disabled,
 * disabledReason and timeZone back from the posted body.
 */
package com.ea.eadp.pushnotification.models;

import java.util.TimeZone;

/**
 * The device record that registerDevice posts as JSON to the push backend.
 */
public class PushNotificationConfig {
    private String userAlias;
    private String deviceIdentifier;
    private String registrationIdentifier;
    private String appId;
    /**
     * False unless set. The service test expects true with a disabledReason of
     * client_register_failure when Play Services is absent.
     */
    private boolean disabled;
    private String disabledReason;
    /**
     * Read once, when the object is built, so a config keeps the zone that was the default at that
     * moment. The tests expect this zone's id under "timeZone".
     */
    private TimeZone timeZone = TimeZone.getDefault();

    public String getUserAlias() {
        return userAlias;
    }

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getRegistrationIdentifier() {
        return registrationIdentifier;
    }

    public void setRegistrationIdentifier(String registrationIdentifier) {
        this.registrationIdentifier = registrationIdentifier;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setDisabledReason(String disabledReason) {
        this.disabledReason = disabledReason;
    }
}
