/*
 * Parses the localization table with a pull parser into a list of rows indexed by string number.
 * Each row is an array with one slot per language tag. Only one row is open at a time: a <string>
 * start opens it, a start tag inside it begins collecting text for that language, and the matching
 * end tag stores the text. The </string> end fills every unset language with the row's en_us text.
 * After the document, gaps left by skipped numbers become rows of "". Any failure clears the list,
 * so callers see either a full table or an empty one.
 */
package com.norbera.common.Manifest;

import android.util.Xml;

import com.norbera.common.Utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of the localization table (asset localization/local_0.xml) used by AtivLocal:
 *
 * <pre>
 * &lt;strings&gt;
 *   &lt;string id="0"&gt;&lt;en_us&gt;Cancel&lt;/en_us&gt;&lt;fr&gt;Annuler&lt;/fr&gt;...&lt;/string&gt;
 *   &lt;string id="1"/&gt;
 * </pre>
 *
 * Each &lt;string&gt; is one row; its id (or, without an id, its position) is the string number.
 * Every row has one column per AtivLocal language (EN_US .. SV, in that order), named by the
 * lower-case language tags in LANGUAGE_TAGS. A language the row does not give takes the row's
 * en_us text. Numbers missing from the file become empty rows, so GetStrings() holds one row for
 * every number up to the highest one.
 */
public class LocalizeXml {
    private static final String TAG = "LocalizeXml";

    /** Column order matches AtivLocal.EN_US (0) .. AtivLocal.SV (17). */
    public static final String[] LANGUAGE_TAGS = {
            "en_us", "pt_br", "nl", "en_au", "en_ca", "en_gb", "fr", "fr_ca", "de",
            "it", "ja", "ko", "pt", "ru", "zh_cn", "es", "es_mx", "sv"
    };

    private static final String ROW_TAG = "string";

    private final String mFilePath;
    private final String mRootName;
    /**
     * GetStrings hands out this same list, and each parse clears and refills it in place.
     */
    private final List<String[]> mStrings = new ArrayList<String[]>();

    /**
     * @param filePath the file name the table was read from (kept for log messages)
     * @param rootName the name of the root element, "strings"
     */
    public LocalizeXml(String filePath, String rootName) {
        mFilePath = filePath;
        mRootName = rootName;
    }

    /**
     * Case-insensitive lookup of a tag's column; returns -1 for a tag not in LANGUAGE_TAGS.
     */
    private static int languageIndex(String tag) {
        for (int i = 0; i < LANGUAGE_TAGS.length; i++) {
            if (LANGUAGE_TAGS[i].equalsIgnoreCase(tag)) {
                return i;
            }
        }
        return -1;
    }

    private static String[] emptyRow() {
        String[] row = new String[LANGUAGE_TAGS.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = "";
        }
        return row;
    }

    /**
     * Parses the table from the stream, replacing any earlier result. Returns false when the
     * stream is not a well-formed table with the expected root element.
     *
     * @param closeStream close the stream when done
     */
    public boolean parseXmlFile(InputStream is, boolean closeStream) {
        mStrings.clear();
        boolean result = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so getName returns element names exactly as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, "UTF-8");

            boolean inRoot = false;
            String[] row = null;
            int rowLang = -1;
            StringBuilder text = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (!inRoot) {
                        if (!name.equals(mRootName)) {
                            LogUtil.e(TAG, mFilePath + ": root element is <" + name + ">, expected <" + mRootName + ">");
                            // Returning here still runs the finally block, so the stream is closed
                            // when asked. mStrings is already empty at this point, because the
                            // root is the first start tag.
                            return false;
                        }
                        inRoot = true;
                    } else if (row == null && name.equals(ROW_TAG)) {
                        String id = parser.getAttributeValue(null, "id");
                        // Without an id, the row goes after the highest number seen so far: ids 0
                        // and 5 followed by a row with no id place it at 6. A repeated id replaces
                        // the earlier row. A non-numeric id throws NumberFormatException and fails
                        // the whole parse.
                        int index = (id != null) ? Integer.parseInt(id.trim()) : mStrings.size();
                        // Pads with nulls up to the index; the loop after the document turns the
                        // untouched slots into empty rows.
                        while (mStrings.size() <= index) {
                            mStrings.add(null);
                        }
                        row = new String[LANGUAGE_TAGS.length];
                        mStrings.set(index, row);
                    } else if (row != null) {
                        // An unknown tag still collects text, but that text is dropped at its end
                        // tag because rowLang is -1.
                        rowLang = languageIndex(name);
                        text = new StringBuilder();
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (text != null) {
                        text.append(parser.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (row != null && name.equals(ROW_TAG)) {
                        // Column 0 is en_us. A row giving en_us "Cancel" and fr "Annuler" holds
                        // "Annuler" in column 6 and "Cancel" in the other 17. With no en_us at
                        // all, the missing languages become "".
                        String english = (row[0] != null) ? row[0] : "";
                        for (int i = 0; i < row.length; i++) {
                            if (row[i] == null) {
                                row[i] = english;
                            }
                        }
                        row = null;
                    } else if (row != null && text != null) {
                        if (rowLang >= 0) {
                            row[rowLang] = text.toString();
                        }
                        text = null;
                        rowLang = -1;
                    }
                }
                eventType = parser.next();
            }

            for (int i = 0; i < mStrings.size(); i++) {
                if (mStrings.get(i) == null) {
                    mStrings.set(i, emptyRow());
                }
            }
            // True only if the root element was started; otherwise the parse counts as a failure.
            result = inRoot;

        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, mFilePath + ": " + e.getMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, mFilePath + ": " + e.getMessage());
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, mFilePath + ": bad string id " + e.getMessage());
        } finally {
            // Closes the stream on success, on failure and on the early return alike.
            if (closeStream) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
        if (!result) {
            mStrings.clear();
        }
        return result;
    }

    /**
     * One row per string number; each row has one column per language.
     */
    public List<String[]> GetStrings() {
        return mStrings;
    }
}
