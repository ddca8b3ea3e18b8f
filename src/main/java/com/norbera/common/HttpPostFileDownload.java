/*
 * Downloads a file by POSTing only the username and password stored for the given realm.
 */
package com.norbera.common;

import java.util.ArrayList;

/**
 * Fetches a file (the iCal schedule) from the event server by POSTing the username and password
 * stored for the realm; multipart/form-data unless SetUseMultipart(false) selects URL encoding.
 * The file text arrives as "connData" in HttpPostFileReceived.
 */
public class HttpPostFileDownload extends HttpPostFile {

    public HttpPostFileDownload(String url, String realm, HttpPostFileHandler handler) {
        super(url, realm, handler);
    }

    /**
     * Sets realm before posting so the 401 login check and the login dialog use this realm; the
     * url argument is posted to, not the url given to the constructor.
     */
    public boolean Request(String url, String realm) {
        this.realm = realm;
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        AddCredentials(realm, names, values);
        return Post(url, names, values, null, null);
    }
}
