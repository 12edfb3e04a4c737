/*
 * Stand-in for the maker's SDK HTTP module (com.ea.eadp.http cannot be had here): hands out
 * requests for a URL, carried out with HttpURLConnection.
 */
package com.ea.eadp.http.services;

import com.ea.eadp.http.models.HttpRequest;

public class HttpService {
    public HttpRequest getResource(String url) {
        return new HttpRequest(url);
    }
}
