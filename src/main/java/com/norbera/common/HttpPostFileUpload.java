/*
 * Uploads one text file as a multipart file part, with either caller-supplied fields or the stored
 * credentials.
 */
package com.norbera.common;

import java.util.ArrayList;

/**
 * Uploads one text file (the user-profile XML, the iCal schedule) to the event server as the
 * multipart file part named by fileName, together with form fields.
 */
public class HttpPostFileUpload extends HttpPostFile {
    /**
     * data is sent as the body of the file part; fileName is used both as that part's field name
     * and as its filename.
     */
    private final String data;
    private final String fileName;

    public HttpPostFileUpload(String url, String realm, String data, String fileName, HttpPostFileHandler handler) {
        super(url, realm, handler);
        this.data = data;
        this.fileName = fileName;
    }

    /** Sends the file with the given form fields. */
    public boolean Request(String url, ArrayList<String> names, ArrayList<String> values) {
        return Post(url, names, values, fileName, data);
    }

    /** Sends the file with the username and password stored for the realm. */
    public boolean Request(String url, String realm) {
        // Stored so that Post's username lookup and any later request use this realm; the
        // credentials come from the argument.
        this.realm = realm;
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        AddCredentials(realm, names, values);
        return Post(url, names, values, fileName, data);
    }
}
