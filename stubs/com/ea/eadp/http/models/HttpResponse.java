/*
 * Stand-in for the maker's SDK HTTP module (com.ea.eadp.http cannot be had here): a status code
 * (0 when the request failed before any status), the body and the status or error message.
 */
package com.ea.eadp.http.models;

public class HttpResponse {
    private final int mCode;
    private final String mBody;
    private final String mMessage;

    public HttpResponse(int code, String body, String message) {
        mCode = code;
        mBody = body;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getBody() {
        return mBody;
    }

    public String getMessage() {
        return mMessage;
    }
}
