/*
 * Pull-parses one reply stream into the three public fields, resetting them first so a failed
 * parse never leaves values from an earlier reply. Only direct children of the root are read,
 * tracked with a depth counter. Their text is gathered across text and CDATA events and stored
 * when the child closes. A root other than Response, malformed XML or an I/O error returns false.
 */
package com.norbera.common;

import com.norbera.common.Utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reply envelope of the event server's web API (web/api.php and the user-profile webapi):
 *
 *   <Response>
 *     <err>false</err>          "false" on success, otherwise an error code
 *     <log>message</log>        text for the log or the user
 *     <data>...</data>          payload, e.g. a JSON array for web/api.php
 *   </Response>
 *
 * Parse succeeds for any well-formed document whose root element is Response.
 */
public class ResponseXml {
    private static final String TAG = "ResponseXml";

    /**
     * Each field stays empty when its element is absent; err is trimmed, while log and data keep
     * their whitespace.
     */
    public String err = "";
    public String log = "";
    public String data = "";

    public boolean Parse(InputStream in) {
        err = "";
        log = "";
        data = "";
        if (in == null) {
            return false;
        }
        boolean bRoot = false;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            // Depth 1 is the root and 2 its children; deeper elements still move the counter, but
            // their text is ignored.
            int depth = 0;
            String tag = null;
            StringBuilder text = new StringBuilder();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    depth++;
                    if (depth == 1) {
                        if (!parser.getName().equals("Response")) {
                            LogUtil.e(TAG, "Unexpected root element: " + parser.getName());
                            return false;
                        }
                        bRoot = true;
                    } else if (depth == 2) {
                        tag = parser.getName();
                        // Reset at each child's start so text from the previous child cannot carry
                        // over.
                        text.setLength(0);
                    }
                } else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
                    if (depth == 2) {
                        // Text and CDATA pieces are appended, so a payload split over several
                        // events is stored whole.
                        text.append(parser.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Unknown children are ignored, and a repeated child overwrites the earlier
                    // value: two log elements leave the second.
                    if (depth == 2 && tag != null) {
                        if (tag.equals("err")) {
                            err = text.toString().trim();
                        } else if (tag.equals("log")) {
                            log = text.toString();
                        } else if (tag.equals("data")) {
                            data = text.toString();
                        }
                        tag = null;
                    }
                    depth--;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, "XmlPullParserException: " + e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
            return false;
        }
        // bRoot is set only once a Response root has been opened.
        return bRoot;
    }
}
