/*
 * Stores a user note as a JSON object whose "ativnote" array holds its versions newest first, each
 * with a timestamp in seconds and a text, and reads the current text back. Parse decides what
 * counts as a stored note; anything it rejects is treated as plain text. ReadNote takes the text
 * of the first version. WriteNote puts a new version in front of the versions parsed from the old
 * value, or keeps plain old text as an earlier version with an empty timestamp.
 */
package com.norbera.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage format of user notes. A stored note keeps its edit history, newest first:
 * {"ativnote":[{"ts":"1718000000","text":"latest"},{"ts":"1717990000","text":"earlier"}]}.
 * Older notes stored as plain text are still read as they are.
 */
public class ATIVNoteFormat
{
    private static final String KEY_NOTE = "ativnote";
    private static final String KEY_TS = "ts";
    private static final String KEY_TEXT = "text";

    public static boolean IsATIVNote(String val)
    {
        // A JSON object that has no "ativnote" array also gets null from Parse, so it counts as
        // plain text.
        return Parse(val) != null;
    }

    /**
     * The current text of a stored note; a plain-text note is returned unchanged, null gives "".
     */
    public static String ReadNote(String val)
    {
        if (val == null)
            return "";
        JSONArray versions = Parse(val);
        if (versions == null)
            return val;
        // A stored note with an empty version list has no current text, so it reads as "".
        if (versions.length() == 0)
            return "";
        JSONObject latest = versions.optJSONObject(0);
        return (latest == null) ? "" : latest.optString(KEY_TEXT, "");
    }

    /**
     * Builds the stored form of text, putting it in front of the versions already in oldVal (a
     * stored note or plain text). Text that is already a stored note is kept as it is, and text
     * equal to the current version adds nothing.
     */
    public static String WriteNote(String text, String oldVal)
    {
        if (text == null)
            text = "";
        // Text that already parses as a stored note is returned verbatim, and oldVal is ignored
        // rather than merged into it.
        if (IsATIVNote(text))
            return text;

        JSONArray versions = new JSONArray();
        try {
            JSONObject entry = new JSONObject();
            // Whole seconds since the epoch, as a string; for example, 1718000000123 ms is stored
            // as "1718000000".
            entry.put(KEY_TS, String.valueOf(System.currentTimeMillis() / 1000));
            entry.put(KEY_TEXT, text);

            JSONArray old = Parse(oldVal);
            if (old != null) {
                // Saving the same text as the current version returns oldVal untouched, so
                // repeated saves add no duplicate versions. An empty version list skips this check
                // and receives the new entry.
                if (old.length() > 0 && text.equals(ReadNote(oldVal)))
                    return oldVal;
                versions.put(entry);
                for (int i = 0; i < old.length(); i++)
                    versions.put(old.get(i));
            } else {
                versions.put(entry);
                // Plain old text that differs from the new text is kept as the second version,
                // with an empty ts. For example, oldVal "a" and text "b" give
                // [{"ts":"<now>","text":"b"},{"ts":"","text":"a"}].
                if (oldVal != null && oldVal.length() > 0 && !oldVal.equals(text)) {
                    JSONObject prev = new JSONObject();
                    prev.put(KEY_TS, "");
                    prev.put(KEY_TEXT, oldVal);
                    versions.put(prev);
                }
            }

            JSONObject note = new JSONObject();
            note.put(KEY_NOTE, versions);
            return note.toString();
        } catch (JSONException e) {
            // If the JSON cannot be built, the bare text is stored instead; ReadNote later returns
            // it unchanged as plain text.
            return text;
        }
    }

    /**
     * The version list of a stored note, or null when val is not one.
     */
    private static JSONArray Parse(String val)
    {
        if (val == null)
            return null;
        String s = val.trim();
        // This is a quick filter before parsing. The key may appear anywhere in the string, so the
        // JSON parse and optJSONArray make the final decision.
        if (!s.startsWith("{") || !s.contains(KEY_NOTE))
            return null;
        try {
            JSONObject obj = new JSONObject(s);
            return obj.optJSONArray(KEY_NOTE);
        } catch (JSONException e) {
            return null;
        }
    }
}
