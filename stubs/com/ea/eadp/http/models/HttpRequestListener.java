/* Stand-in for the maker's SDK HTTP module (com.ea.eadp.http cannot be had here). */
package com.ea.eadp.http.models;

public interface HttpRequestListener {
    void onComplete(HttpResponse response);
}
