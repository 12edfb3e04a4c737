package com.ea.eadp.pushnotification.listeners;

/**
 * Implemented by the push client's caller to hear how its requests ended: the HTTP status with the
 * response body on success, or the status (0 when no request was made or none answered) with a
 * message on error.
 */
public interface IPushListener {
    void onRegistrationSuccess(int code, String body);

    void onTrackingSuccess(int code, String body);

    void onGetInAppSuccess(int code, String body);

    void onConnectionError(int code, String message);
}
