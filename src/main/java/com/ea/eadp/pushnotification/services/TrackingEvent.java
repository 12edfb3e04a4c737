package com.ea.eadp.pushnotification.services;

/**
 * The body of a tracking request that sendTrackingEvent posts as JSON.
 */
class TrackingEvent {
    private final String pushId;
    private final String pnType;
    private final String state;
    private final String deviceId;

    TrackingEvent(String pushId, String pnType, String state, String deviceId) {
        this.pushId = pushId;
        this.pnType = pnType;
        this.state = state;
        this.deviceId = deviceId;
    }
}
