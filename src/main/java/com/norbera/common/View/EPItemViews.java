/*
 * getViewEnum maps a table name to a row kind. For the media table it takes the media type from
 * the MediaData passed in, or loads the row by id from the app's media table, and maps that type
 * with getMediaEnum. Unlisted names fall to OTHER or MEDIA_STANDARD, so no input ever fails.
 */
package com.norbera.common.View;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Table.EPTable;

/**
 * The row kinds of the expandable lists and the mapping from a table row to its kind.
 */
public class EPItemViews {

    /**
     * getViewEnum and getMediaEnum return only the table and media kinds; SESSION_PARENT,
     * SEARCH_MORE and the banner, detail and comment kinds are never produced by them.
     */
    public enum TYPE {
        OTHER, SESSION, SESSION_PARENT, SPEAKER, ATTENDEE, NETWORK, EXHIBITOR, CUSTOM, MEDIAEXT,
        MEDIA_AD, MEDIA_ALERT, MEDIA_CACHE_HTML, MEDIA_EXT_HTML, MEDIA_SSO_HTML, MEDIA_HTML, MEDIA_INT_HTML,
        MEDIA_PDF, MEDIA_STANDARD, MEDIA_VIDEO, MEDIA_XPUB, MEDIA_YOUTUBE, SEARCH_MORE,
        SESSION_BANNER_SUBSESSION, SESSION_BANNER_TRACK, SESSION_DETAIL_BUTTONS, SESSION_DETAIL_DESCRIPTION,
        SESSION_DETAIL_HANDOUT, SESSION_DETAIL_TIME_LOC, SESSION_DETAIL_TITLE, DETAIL_AD, DETAIL_COMMENT, COMMENT_NEW
    }

    /**
     * The row kind of one row of a table. Media rows are told apart by their media type; when no
     * MediaData is given it is read from the media table by id.
     */
    public static TYPE getViewEnum(String table, String id, MediaData md) {
        if (table == null)
            return TYPE.OTHER;
        // Comparisons are exact and case-sensitive, so "Agenda" gives OTHER.
        if (table.equals("agenda"))
            return TYPE.SESSION;
        if (table.equals("speakers"))
            return TYPE.SPEAKER;
        if (table.equals("members"))
            return TYPE.ATTENDEE;
        if (table.equals("user"))
            return TYPE.NETWORK;
        if (table.equals("exhibitors"))
            return TYPE.EXHIBITOR;
        if (table.equals("mediaext"))
            return TYPE.MEDIAEXT;
        if (table.equals("custom"))
            return TYPE.CUSTOM;
        if (table.equals("media")) {
            // With neither MediaData nor an id there is nothing to look up, so the plain media
            // kind is used.
            if (md == null) {
                if (id == null)
                    return TYPE.MEDIA_STANDARD;
                md = new MediaData();
                EPTable mediaTable = App.data().getTable("media");
                // A missing media table and an id that is not found both give MEDIA_STANDARD
                // rather than failing.
                if (mediaTable == null || !mediaTable.GetTableData(id, md))
                    return TYPE.MEDIA_STANDARD;
            }
            return getMediaEnum(md.GetType());
        }
        return TYPE.OTHER;
    }

    /**
     * Matches the type string exactly; null, empty or unknown types give MEDIA_STANDARD. Some
     * kinds accept two spellings, e.g. "pdf" and "int/pdf" both give MEDIA_PDF.
     */
    public static TYPE getMediaEnum(String type) {
        if (type == null)
            return TYPE.MEDIA_STANDARD;
        if (type.equals("ad"))
            return TYPE.MEDIA_AD;
        if (type.equals("youtube"))
            return TYPE.MEDIA_YOUTUBE;
        if (type.equals("alert") || type.equals("message"))
            return TYPE.MEDIA_ALERT;
        if (type.equals("xpub") || type.equals("int/xpub"))
            return TYPE.MEDIA_XPUB;
        if (type.equals("pdf") || type.equals("int/pdf"))
            return TYPE.MEDIA_PDF;
        if (type.equals("video"))
            return TYPE.MEDIA_VIDEO;
        if (type.equals("html"))
            return TYPE.MEDIA_HTML;
        if (type.equals("cache/html"))
            return TYPE.MEDIA_CACHE_HTML;
        if (type.equals("ext/html"))
            return TYPE.MEDIA_EXT_HTML;
        if (type.equals("sso/html"))
            return TYPE.MEDIA_SSO_HTML;
        if (type.equals("int/html"))
            return TYPE.MEDIA_INT_HTML;
        return TYPE.MEDIA_STANDARD;
    }
}
