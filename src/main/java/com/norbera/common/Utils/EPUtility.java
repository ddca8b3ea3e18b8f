/*
 * Static helpers with no instance state apart from a cached snapshot of the display metrics and
 * the last first credential. The URN helpers build and split colon-separated strings and escape
 * the separators inside values, so values survive a round trip. The hash-code helpers fill URL
 * placeholders from stored credentials and the current event. The date helpers parse fixed
 * patterns with the US locale and format results for the device locale. The remaining helpers wrap
 * assets, files, hashes, dialogs and server calls; those calls go through HttpConnection and
 * report back on the main thread.
 */
package com.norbera.common.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.HttpConnection;
import com.norbera.common.IcsManager;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.RemoteScheduleManager;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.UserProfileHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

/**
 * Shared helpers of the app:
 * <ul>
 * <li>URNs, of the form urn:norbera:&lt;all|eventid&gt;:&lt;type&gt;:&lt;command&gt;:&lt;value&gt;:&lt;value&gt;...
 * Values are separated by ':'; a value may be key=value (CreateURNValue/ParseURNValue) and a
 * value may hold several sub-values separated by '|' (CreateURNSubValue/ParseURNSubValue). The
 * characters ':', '|' and '=' inside a value are written as %3A, %7C and %3D, and
 * ParseURNSubValue turns them back.</li>
 * <li>Dates and times as the data stores them: dates "yyyy-MM-dd" (the *2 helpers; the plain ones
 * take "MM/dd/yyyy"), times "HH:mm:ss", date-times "yyyy-MM-dd HH:mm:ss" in the event's time zone
 * (define TIMEZONE), times of day as minutes since midnight ("tsi").</li>
 * <li>Screen metrics and dp, colours, assets and files, strings, hashing.</li>
 * </ul>
 */
public class EPUtility {
    private static final String TAG = "EPUtility";

    private static final String URN_PREFIX = "urn:norbera:";
    private static final String URN_ALL = "all";

    /**
     * Sent as appversion in the install notice; it is fixed here and is not read from the package.
     */
    private static final String APP_VERSION = "9.3.8";

    /** Set in the main settings once the server was told about this install. */
    private static final String APP_DOWNLOAD_NOTIFIED = "APP_DOWNLOAD_NOTIFIED";
    /**
     * Main setting that is set to true when the user chooses Rate now in the rating dialog.
     */
    private static final String RATE_KEY_RATED = "RatingAgreed";

    /**
     * Display metrics snapshot: filled on first use by metrics(), replaced only by
     * updateResolutionSetting, and guarded by the class lock.
     */
    private static DisplayMetrics sMetrics = null;

    private EPUtility() {}

    // *****************************************************************
    //  URNs
    // *****************************************************************

    public static boolean IsURN(String str) {
        // The input is trimmed and lower-cased first, so the prefix check ignores case and leading
        // spaces.
        return str != null && str.trim().toLowerCase(Locale.US).startsWith(URN_PREFIX);
    }

    public static boolean IsHTTP(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim().toLowerCase(Locale.US);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * An http(s) link that carries a URN in its "urn" query parameter, e.g.
     * https://host/app?urn=urn%3Anorbera%3Aall%3Aagenda%3Aid%3A12.
     */
    public static boolean IsURNEmbeddedURL(String str) {
        if (!IsHTTP(str)) {
            return false;
        }
        try {
            // getQueryParameter decodes the parameter, so %3A is back to ':' before IsURN sees it.
            // A non-hierarchical URI throws UnsupportedOperationException and counts as not
            // embedded.
            return IsURN(Uri.parse(str.trim()).getQueryParameter("urn"));
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * True when the URN addresses every event ("all"), the current event or the app's primary
     * event.
     */
    public static boolean isUrnIdValid(String urn) {
        if (!IsURN(urn)) {
            return false;
        }
        // Split at every ':': parts[2] is the event id and parts[3] the type. Fewer than four
        // parts means there is no type.
        String[] parts = urn.trim().split(":");
        if (parts.length < 4) {
            return false;
        }
        String id = parts[2];
        if (id.equalsIgnoreCase(URN_ALL)) {
            return true;
        }
        String confid = App.data().getCurrentConfid();
        // Comparisons ignore case: with current event "abc", an id of "ABC" passes.
        if (confid != null && confid.length() > 0 && id.equalsIgnoreCase(confid)) {
            return true;
        }
        String primary = App.data().getDefine("EP_PROJECT_NAME");
        return primary != null && primary.length() > 0 && id.equalsIgnoreCase(primary);
    }

    /**
     * Splits a URN into its type, its command ("" when absent) and its values (trailing empty
     * values are dropped). A value starting with http:// or https:// is a plain link and takes
     * the rest of the URN. values is cleared first. False when str is not a URN with a type.
     */
    public static boolean ParseURNForTypeAndActivity(String urn, String[] type, String[] command, ArrayList<String> values) {
        if (!IsURN(urn)) {
            return false;
        }
        String str = urn.trim();
        // The limit 6 keeps everything after the fifth colon in parts[5], so the values can be
        // split by hand below, where an http link must keep its own colons.
        String[] parts = str.split(":", 6);
        if (parts.length < 4) {
            return false;
        }
        type[0] = parts[3];
        command[0] = (parts.length > 4) ? parts[4] : "";
        values.clear();
        if (parts.length > 5) {
            String rest = parts[5];
            while (rest.length() > 0) {
                if (IsHTTP(rest)) {
                    // A plain link takes the rest of the URN, colons included.
                    values.add(rest);
                    break;
                }
                int colon = rest.indexOf(':');
                if (colon < 0) {
                    values.add(rest);
                    break;
                }
                values.add(rest.substring(0, colon));
                rest = rest.substring(colon + 1);
            }
            // Trailing empty values are dropped, as String.split does.
            while (values.size() > 0 && values.get(values.size() - 1).length() == 0) {
                values.remove(values.size() - 1);
            }
        }
        return true;
    }

    /**
     * True when the URN has this type and command; values then holds its values.
     */
    public static boolean ParseURN(String urn, String type, String command, ArrayList<String> values) {
        // One-element arrays serve as out parameters for ParseURNForTypeAndActivity.
        String[] t = new String[1];
        String[] c = new String[1];
        ArrayList<String> parsed = new ArrayList<String>();
        if (!ParseURNForTypeAndActivity(urn, t, c, parsed)) {
            return false;
        }
        // Type and command are compared case-sensitively, unlike the prefix.
        if (!t[0].equals(type) || !c[0].equals(command)) {
            return false;
        }
        // values changes only on a match; on false the caller's list keeps its content.
        values.clear();
        values.addAll(parsed);
        return true;
    }

    public static String CreateURN(String type, String command, ArrayList<String> values) {
        StringBuilder sb = new StringBuilder(URN_PREFIX);
        // The URN is always addressed to "all", and the ':' after the command is written even with
        // no values. An empty list gives "...:agenda:id:", whose empty value the parser drops.
        sb.append(URN_ALL).append(':').append(type).append(':').append(command).append(':');
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(values.get(i));
            }
        }
        return sb.toString();
    }

    public static String CreateURN(String type, String command, String value) {
        ArrayList<String> values = new ArrayList<String>();
        values.add(value);
        return CreateURN(type, command, values);
    }

    /**
     * The URN URL-encoded as a whole, to be carried inside a URL.
     */
    public static String CreateURNAsURL(String type, String command, ArrayList<String> values) {
        // Encoding the whole string turns every ':' into %3A, as in the IsURNEmbeddedURL example.
        return URLEncodeStr(CreateURN(type, command, values));
    }

    /**
     * "key=value", with ':' and '=' in the value escaped so the value stays one URN value.
     */
    public static String CreateURNValue(String key, String value) {
        String v = (value == null) ? "" : value;
        // Only ':' and '=' are escaped: ("title", "a:b") gives "title=a%3Ab". A '|' in the value
        // stays and marks a sub-value boundary for ParseURNSubValue.
        return key + "=" + v.replace(":", "%3A").replace("=", "%3D");
    }

    /**
     * Splits "key=value" at its first '='. The value is returned as stored (still escaped); pass
     * it to ParseURNSubValue for its plain items. False when there is no '='.
     */
    public static boolean ParseURNValue(String str, String[] key, String[] value) {
        if (str == null) {
            return false;
        }
        // Splitting at the first '=' keeps any later '=' as part of the value.
        int eq = str.indexOf('=');
        if (eq < 0) {
            return false;
        }
        key[0] = str.substring(0, eq);
        value[0] = str.substring(eq + 1);
        return true;
    }

    /**
     * Joins the items with '|', each item escaped.
     */
    public static String CreateURNSubValue(ArrayList<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(escapeURNItem(items.get(i)));
        }
        return sb.toString();
    }

    /**
     * Splits a value at '|' into its plain items (appended to list). False for an empty value.
     */
    public static boolean ParseURNSubValue(String value, ArrayList<String> list) {
        if (value == null || value.length() == 0) {
            return false;
        }
        // The limit -1 keeps empty items, so "a||b" gives "a", "" and "b".
        String[] items = value.split("\\|", -1);
        for (String item : items) {
            list.add(unescapeURNItem(item));
        }
        // For a non-empty value the split always yields at least one item, so this is true
        // whenever the list ends up non-empty.
        return list.size() > 0;
    }

    private static String escapeURNItem(String s) {
        // A null item becomes an empty item, which keeps the item count.
        if (s == null) {
            return "";
        }
        return s.replace("|", "%7C").replace(":", "%3A").replace("=", "%3D");
    }

    private static String unescapeURNItem(String s) {
        // Upper- and lower-case hex escapes both decode, so "%3a" and "%3A" each give ':'.
        return s.replace("%3A", ":").replace("%3a", ":")
                .replace("%3D", "=").replace("%3d", "=")
                .replace("%7C", "|").replace("%7c", "|");
    }

    /**
     * The title a URN carries: the value of a "title" command or of a title=... value; without
     * one, the first value (an id), or the type when there are no values. False when urn is not
     * a URN.
     */
    public static boolean GeTitleFromURN(String urn, String[] title) {
        String[] type = new String[1];
        String[] command = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        if (!ParseURNForTypeAndActivity(urn, type, command, values)) {
            return false;
        }
        // A title command whose value is "Talk%3A One|x" gives the title "Talk: One".
        if (command[0].equals("title") && values.size() > 0) {
            ArrayList<String> items = new ArrayList<String>();
            ParseURNSubValue(values.get(0), items);
            title[0] = items.size() > 0 ? items.get(0) : values.get(0);
            return true;
        }
        for (String v : values) {
            String[] k = new String[1];
            String[] val = new String[1];
            if (ParseURNValue(v, k, val) && k[0].equals("title")) {
                ArrayList<String> items = new ArrayList<String>();
                ParseURNSubValue(val[0], items);
                title[0] = items.size() > 0 ? items.get(0) : "";
                return true;
            }
        }
        // Fallback: a URN with type agenda, command id and value 12 gives "12"; a URN with no
        // values gives its type.
        title[0] = values.size() > 0 ? values.get(0) : type[0];
        return true;
    }

    // *****************************************************************
    //  Hash codes in URLs
    // *****************************************************************

    public static boolean ContainsUsernameHashCode(String url) {
        return url != null && (url.contains("++USERNAME++") || url.contains("##USERNAME##"));
    }

    /**
     * Fills the URL's hash codes: ++USERNAME++/##USERNAME## and ++PASSWORD++/##PASSWORD## with the
     * stored user-profile credentials, ++CONFID++/##CONFID## with the current event and ++OS++
     * with "android". With bEncode the credentials are URL-encoded.
     */
    public static String ModifyURLWithHashCodes(String url, boolean bEncode) {
        if (url == null) {
            return null;
        }
        String realm = "urn:norbera:udent:userprofile";
        String user = App.data().getUsername(realm);
        String pass = App.data().getPassword(realm);
        if (user == null) user = "";
        if (pass == null) pass = "";
        // Only the credentials are encoded; the event id and the os value are substituted as they
        // are.
        if (bEncode) {
            user = URLEncodeStr(user);
            pass = URLEncodeStr(pass);
        }
        String confid = App.data().getCurrentConfid();
        if (confid == null) confid = "";
        String out = url;
        out = out.replace("++USERNAME++", user).replace("##USERNAME##", user);
        out = out.replace("++PASSWORD++", pass).replace("##PASSWORD##", pass);
        out = out.replace("++CONFID++", confid).replace("##CONFID##", confid);
        out = out.replace("++OS++", "android");
        return out;
    }

    /**
     * As ModifyURLWithHashCodes, also filling ++CURRENTID++/##CURRENTID## with id.
     */
    public static String ModifyURLWithHashCodesPlusID(String url, boolean bEncode, String id) {
        if (url == null) {
            return null;
        }
        String cid = (id == null) ? "" : id;
        // CURRENTID is filled first and is never URL-encoded, even when bEncode is set.
        String out = url.replace("++CURRENTID++", cid).replace("##CURRENTID##", cid);
        return ModifyURLWithHashCodes(out, bEncode);
    }

    /**
     * Replaces the ##RES_IMG_PATH## hash code with the bundled images folder.
     */
    public static String StringByReplacingResourceImgPathHashCode(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("##RES_IMG_PATH##", "file:///android_asset/images");
    }

    /**
     * Replaces each to_replace[i] with with[i], in order.
     */
    public static String DoHtmlReplacements(String html, ArrayList<String> toReplace, ArrayList<String> with) {
        if (html == null) {
            return null;
        }
        String out = html;
        // When the lists differ in length, the extra entries are ignored. Empty search strings are
        // skipped, because replacing "" would insert text between every character.
        int n = Math.min(toReplace.size(), with.size());
        for (int i = 0; i < n; i++) {
            String from = toReplace.get(i);
            if (from == null || from.length() == 0) {
                continue;
            }
            String to = with.get(i);
            // Each pair runs on the output so far, so a later pair can match text that an earlier
            // one inserted.
            out = out.replace(from, to == null ? "" : to);
        }
        return out;
    }

    /**
     * The entries whose key starts with prefix.
     */
    public static HashMap<String, String> FindPrefix(HashMap<String, String> map, String prefix) {
        HashMap<String, String> found = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getKey().startsWith(prefix)) {
                found.put(entry.getKey(), entry.getValue());
            }
        }
        return found;
    }

    // *****************************************************************
    //  Strings
    // *****************************************************************

    public static String URLEncodeStr(String str) {
        if (str == null) {
            return "";
        }
        try {
            // URLEncoder writes spaces as '+'; swapping them for %20 makes "a b" become "a%20b".
            return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static String URLUnencodeStr(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return str;
        }
    }

    /**
     * The define's text when it is set, else the default caption.
     */
    public static String CaptionOverride(String define, String defaultCaption) {
        String caption = App.data().getDefine(define);
        // A define made only of spaces counts as unset.
        if (caption != null && caption.trim().length() > 0) {
            return caption;
        }
        return defaultCaption;
    }

    /**
     * Makes a search term safe inside a single-quoted SQL literal.
     */
    public static String ConditionSearchTermForQuery(String term) {
        if (term == null) {
            return "";
        }
        // Each quote is doubled: "it's" becomes "it''s".
        return term.replace("'", "''");
    }

    /**
     * Joins the items with separator; with bQuote each item is written as a quoted SQL literal.
     */
    public static String CreateSeparatedString(Collection<String> items, String separator, boolean bQuote) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String it : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            String item = it;
            // A null item is written as empty. ["a", "b'c"] with ", " and bQuote gives "'a',
            // 'b''c'".
            if (item == null) item = "";
            if (bQuote) {
                sb.append('\'').append(item.replace("'", "''")).append('\'');
            } else {
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static boolean IsNumber(String str) {
        if (str == null) {
            return false;
        }
        // Accepts an optional minus and one decimal part: "-3" and "2.50" pass; "1e5", ".5" and
        // "+1" do not.
        return str.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * At most max characters; a cut string ends with "..." when bEllipsis.
     */
    public static String TruncateString(String str, int max, boolean bEllipsis) {
        if (str == null || str.length() <= max) {
            return str;
        }
        // The "..." is added after max characters, so the result can be max + 3 long.
        return str.substring(0, max) + (bEllipsis ? "..." : "");
    }

    /**
     * The longest prefix of str whose UTF-8 form has at most maxBytes bytes, never splitting a
     * character.
     */
    public static String truncateWhenUTF8(String str, int maxBytes) {
        if (str == null) {
            return null;
        }
        int bytes = 0;
        int i = 0;
        while (i < str.length()) {
            int cp = str.codePointAt(i);
            int len;
            // UTF-8 byte lengths per code point: "é" takes 2, "€" 3 and an emoji 4. "aé€" with
            // maxBytes 4 stops after "aé" (3 bytes), because "€" would make 6.
            if (cp <= 0x7F) len = 1;
            else if (cp <= 0x7FF) len = 2;
            else if (cp <= 0xFFFF) len = 3;
            else len = 4;
            if (bytes + len > maxBytes) {
                break;
            }
            bytes += len;
            // charCount steps past both halves of a surrogate pair, so a pair is never split.
            i += Character.charCount(cp);
        }
        return str.substring(0, i);
    }

    /**
     * The text after the last '/', e.g. the file name of a URL.
     */
    public static String GetLastPathItemFromString(String str) {
        if (str == null) {
            return "";
        }
        int slash = str.lastIndexOf('/');
        // Without a slash the whole string is returned; a trailing slash gives "".
        return (slash >= 0) ? str.substring(slash + 1) : str;
    }

    /**
     * Makes a JSON text safe inside a single-quoted JavaScript string literal.
     */
    public static String PrepareJsonStringForJavascriptCommand(String json) {
        if (json == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(json.length() + 16);
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // Only the backslash, the single quote, line breaks and U+2028/U+2029 are escaped;
            // double quotes pass through. The last two are valid inside JSON text but end a line
            // in a JavaScript literal.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A JSON object with the map's entries (null values as ""). Throws for a null key.
     */
    public static JSONObject MapToJSONObject(Map<String, String> map) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // JSONObject.put throws JSONException for a null key.
            obj.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return obj;
    }

    /**
     * The items of a JSON array as strings.
     */
    public static ArrayList<String> ParseJSONToArrayList(String json) throws JSONException {
        JSONArray arr = new JSONArray(json);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            // Nested arrays and objects become their JSON text: [1, null, "x"] gives "1", "" and
            // "x".
            list.add(arr.isNull(i) ? "" : arr.get(i).toString());
        }
        return list;
    }

    // *****************************************************************
    //  Versions
    // *****************************************************************

    public static boolean CompareAppVersions(String v1, String v2, int[] result) {
        return CompareAppVersions(v1, v2, result, false);
    }

    /**
     * Compares dotted versions part by part ("9.3" equals "9.3.0"); result[0] is 1 when v1 is
     * later, -1 when v2 is later, 0 when equal. False when a version is empty or has a
     * non-numeric part; with bLenient a part's leading digits are used ("2b" as 2, "" as 0).
     */
    public static boolean CompareAppVersions(String v1, String v2, int[] result, boolean bLenient) {
        if (v1 == null || v2 == null) {
            return false;
        }
        int[] a = parseVersion(v1.trim(), bLenient);
        int[] b = parseVersion(v2.trim(), bLenient);
        if (a == null || b == null) {
            return false;
        }
        int n = Math.max(a.length, b.length);
        result[0] = 0;
        for (int i = 0; i < n; i++) {
            // The shorter version is padded with zeros: "9.3" against "9.3.1" compares 0 with 1,
            // so result[0] is -1.
            int x = (i < a.length) ? a[i] : 0;
            int y = (i < b.length) ? b[i] : 0;
            if (x != y) {
                // The first differing part decides, compared as numbers: "10.0" is later than
                // "9.9".
                result[0] = (x > y) ? 1 : -1;
                break;
            }
        }
        return true;
    }

    private static int[] parseVersion(String v, boolean bLenient) {
        // In lenient mode "" splits into one empty part, read as 0.
        if (v.length() == 0 && !bLenient) {
            return null;
        }
        String[] parts = v.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (bLenient) {
                int end = 0;
                while (end < p.length() && Character.isDigit(p.charAt(end))) end++;
                p = p.substring(0, end);
                out[i] = (p.length() == 0) ? 0 : Integer.parseInt(p);
            } else {
                // In strict mode every part must consist of digits only, so "9..3" or "9.3b" is
                // rejected.
                if (!p.matches("\\d+")) {
                    return null;
                }
                out[i] = Integer.parseInt(p);
            }
        }
        return out;
    }

    // *****************************************************************
    //  Dates and times
    // *****************************************************************

    private static TimeZone eventTimeZone() {
        String tz = App.data().getDefine("TIMEZONE");
        if (tz == null || tz.length() == 0) {
            return TimeZone.getDefault();
        }
        // An id that TimeZone does not recognise yields GMT.
        return TimeZone.getTimeZone(tz);
    }

    private static int compareDates(String d1, String d2, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // Strict parsing rejects impossible dates. Both dates are read in UTC, so daylight saving
        // shifts cannot change the order.
        sdf.setLenient(false);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date a = sdf.parse(d1.trim());
            Date b = sdf.parse(d2.trim());
            return Integer.signum(a.compareTo(b));
        } catch (ParseException | NullPointerException e) {
            LogUtil.e(TAG, "compareDates: cannot compare '" + d1 + "' and '" + d2 + "'");
            return 0;
        }
    }

    /**
     * Compares two "MM/dd/yyyy" dates: 1 when d1 is later, -1 when earlier, 0 when the same (or
     * unparseable).
     */
    public static int CompareDate(String d1, String d2) {
        return compareDates(d1, d2, "MM/dd/yyyy");
    }

    /**
     * As CompareDate for "yyyy-MM-dd" dates.
     */
    public static int CompareDate2(String d1, String d2) {
        return compareDates(d1, d2, "yyyy-MM-dd");
    }

    /**
     * Re-formats a date; the input is returned unchanged when it does not parse.
     */
    public static String DateStrToDateStr(String date, String inFormat, String outFormat) {
        if (date == null) {
            return "";
        }
        try {
            SimpleDateFormat in = new SimpleDateFormat(inFormat, Locale.US);
            Date d = in.parse(date.trim());
            // The input is parsed with US month names and the output uses the device locale.
            return new SimpleDateFormat(outFormat, Locale.getDefault()).format(d);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * "yyyy-MM-dd" of a "yyyy-MM-dd HH:mm:ss" date-time.
     */
    public static String GetDateFromDateTime(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        String s = dateTime.trim();
        int sp = s.indexOf(' ');
        // Without a space the whole string is returned, so a plain date passes through.
        return (sp >= 0) ? s.substring(0, sp) : s;
    }

    /**
     * Minutes since midnight of a "HH:mm[:ss]" time; 0 when it does not parse.
     */
    public static int GetTimeInMinutesFromTime(String time) {
        if (time == null) {
            return 0;
        }
        String[] hm = time.trim().split(":");
        if (hm.length < 2) {
            return 0;
        }
        try {
            // "09:30:00" gives 9 * 60 + 30 = 570. Seconds are ignored and hours are not
            // range-checked, so "25:00" gives 1500.
            return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Minutes since midnight of the time part of a "yyyy-MM-dd HH:mm:ss" date-time.
     */
    public static int GetTimeInMinutesFromDateTime(String dateTime) {
        if (dateTime == null) {
            return 0;
        }
        String s = dateTime.trim();
        int sp = s.indexOf(' ');
        // The time is the part after the first space; a string without a space is treated as a
        // time.
        return GetTimeInMinutesFromTime((sp >= 0) ? s.substring(sp + 1) : s);
    }

    /**
     * "HH:mm:00" for minutes since midnight (wrapping past 24:00).
     */
    public static String TsiTo24HourTime(int minutes) {
        // The double modulo maps any value into 0..1439: 1500 becomes 60 ("01:00:00") and -30
        // becomes 1410 ("23:30:00").
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d:00", m / 60, m % 60);
    }

    public static String TsiTo24HourTime(String minutes) {
        try {
            return TsiTo24HourTime(Integer.parseInt(minutes.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            // A null or non-numeric value gives "00:00:00".
            return TsiTo24HourTime(0);
        }
    }

    /**
     * "HH:mm" for minutes since midnight.
     */
    public static String TsiTo24HourTimeNoSec(int minutes) {
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    /**
     * Epoch milliseconds of an event-local "yyyy-MM-dd HH:mm[:ss]" date-time; -1 when it does not
     * parse.
     */
    public static long GetTimeMs(String dateTime) {
        if (dateTime == null) {
            return -1;
        }
        String s = dateTime.trim();
        // The longest pattern goes first because parse ignores trailing text: the minutes pattern
        // would accept a string with seconds and drop them. A date-only input gives event-local
        // midnight.
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String f : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
            sdf.setLenient(false);
            // Parsed in the event's zone, so the same string gives different instants under
            // different TIMEZONE defines.
            sdf.setTimeZone(eventTimeZone());
            try {
                return sdf.parse(s).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        LogUtil.e(TAG, "GetTimeMs: cannot parse '" + dateTime + "'");
        return -1;
    }

    /**
     * True when the event-local date-time is later than now.
     */
    public static boolean InFuture(String dateTime) {
        long ms = GetTimeMs(dateTime);
        // An unparseable value (-1) never counts as future.
        return ms > 0 && ms > System.currentTimeMillis();
    }

    /**
     * iCalendar UTC form ("yyyyMMdd'T'HHmmss'Z'") of an event-local "yyyy-MM-dd H:mm[:ss]"
     * date-time; "" when it does not parse.
     */
    public static String GetUTCFromDateTime2(String dateTime) {
        long ms = GetTimeMs(dateTime);
        if (ms < 0) {
            return "";
        }
        // With an event zone two hours ahead of UTC, a time of 09:30:00 comes out as 073000Z.
        SimpleDateFormat out = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        return out.format(new Date(ms));
    }

    private static Date parseDate2(String date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // Only the date part is parsed, with a lenient parser in the device zone, so a
            // date-time input works too.
            return sdf.parse(GetDateFromDateTime(date));
        } catch (ParseException e) {
            return null;
        }
    }

    private static String localizedPattern(String skeleton) {
        // The locale decides the field order: month before day in English, day before month in
        // German.
        return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
    }

    /**
     * Day of week and short date of a "yyyy-MM-dd" date in the device language, e.g.
     * "Wednesday, May 1"; the input when it does not parse.
     */
    public static String ConvertDateToDayOfWeekPlusShortDate(String date) {
        Date d = parseDate2(date);
        if (d == null) {
            return (date == null) ? "" : date;
        }
        return new SimpleDateFormat(localizedPattern("EEEEMMMd"), Locale.getDefault()).format(d);
    }

    /**
     * Short date of a "yyyy-MM-dd" date in the device language, e.g. "May 1"; the input when it
     * does not parse.
     */
    public static String GetLocalizedShortDate2(String date) {
        Date d = parseDate2(date);
        if (d == null) {
            return (date == null) ? "" : date;
        }
        return new SimpleDateFormat(localizedPattern("MMMd"), Locale.getDefault()).format(d);
    }

    /**
     * A "HH:mm:ss" time in the device's 12 or 24 hour form, e.g. "9:30 AM" or "09:30"; the input
     * when it does not parse.
     */
    public static String GetLocalizedTime2(String time) {
        if (time == null || time.trim().length() == 0) {
            return "";
        }
        String[] hm = time.trim().split(":");
        if (hm.length < 2) {
            return time;
        }
        try {
            Calendar cal = Calendar.getInstance();
            // clear() zeroes every other field, so only the hour and minute reach the formatted
            // text.
            cal.clear();
            // The Calendar is lenient, so an hour of 25 rolls over to 1 and is shown as 1 a.m. or
            // 01:00.
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
            cal.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
            DateFormat fmt = android.text.format.DateFormat.getTimeFormat(App.getAppContext());
            return fmt.format(cal.getTime());
        } catch (NumberFormatException e) {
            return time;
        }
    }

    // *****************************************************************
    //  Locale
    // *****************************************************************

    /**
     * The AtivLocal language column for the device locale.
     */
    public static int GetLocalForAtivLocal() {
        Locale locale = Locale.getDefault();
        String lang;
        String country;
        try {
            // A locale without a three-letter code throws MissingResourceException; the language
            // then falls back to "eng" and the country to "".
            lang = locale.getISO3Language();
        } catch (MissingResourceException e) {
            lang = "eng";
        }
        try {
            country = locale.getISO3Country();
        } catch (MissingResourceException e) {
            country = "";
        }
        return AtivLocal.GetLocale(lang, country);
    }

    // *****************************************************************
    //  Screen
    // *****************************************************************

    private static synchronized DisplayMetrics metrics() {
        // Filled lazily under the class lock. The snapshot then stays until
        // updateResolutionSetting runs again, so callers must refresh it after a configuration
        // change.
        if (sMetrics == null) {
            updateResolutionSetting();
        }
        return sMetrics;
    }

    /**
     * Re-reads the display metrics (after a configuration change).
     */
    public static synchronized void updateResolutionSetting() {
        DisplayMetrics dm = new DisplayMetrics();
        // setTo copies the values, so later changes to the resources' metrics object do not reach
        // the snapshot.
        dm.setTo(App.getAppContext().getResources().getDisplayMetrics());
        sMetrics = dm;
    }

    public static int DP(int dp) {
        // Rounded to the nearest pixel: DP(10) at density 2.625 is 26.25, giving 26.
        return Math.round(dp * metrics().density);
    }

    public static int DP(float dp) {
        return Math.round(dp * metrics().density);
    }

    public static int getDensity() {
        return metrics().densityDpi;
    }

    /**
     * True above mdpi (160 dpi), where the @2x images are used.
     */
    public static boolean useHighDensity() {
        // Exactly 160 dpi does not count; 240 dpi and above do.
        return getDensity() > DisplayMetrics.DENSITY_MEDIUM;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * Height in pixels of the status bar above the activity's content. A root (tab) activity is
     * laid out inside MainTabsActivity's window, which holds the same status bar.
     */
    public static int getStatusBarHeight(Activity activity, boolean isRoot) {
        Rect r = new Rect();
        if (activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            decor.getWindowVisibleDisplayFrame(r);
        }
        // The top of the visible frame is the status bar height when the window is laid out below
        // it. A 0 (before layout or in full screen) falls back to the system status_bar_height
        // dimension, or 0 when that resource is missing.
        if (r.top > 0) {
            return r.top;
        }
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resId > 0) ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Puts view where the placeholder with id placeholderId is, with the view's own layout
     * parameters, or the placeholder's when it has none.
     */
    public static void replaceView(Activity activity, int placeholderId, View view) {
        View placeholder = activity.findViewById(placeholderId);
        if (placeholder == null || view == null) {
            LogUtil.e(TAG, "replaceView: no placeholder " + placeholderId);
            return;
        }
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(placeholder);
        // a view that sizes itself (a separator line) keeps its own layout params
        ViewGroup.LayoutParams lp = (view.getLayoutParams() != null) ? view.getLayoutParams() : placeholder.getLayoutParams();
        parent.removeViewAt(index);
        // addView throws for a view that already has a parent, so a view still attached elsewhere
        // is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (lp != null) {
            parent.addView(view, index, lp);
        } else {
            parent.addView(view, index);
        }
    }

    /**
     * Shows the event's banner image (static event image "banner", "banner@2x" on high density
     * screens) across the screen width, keeping its aspect ratio. The image view's minimum height
     * is the banner height, 0 when the event has no banner (the layout is then hidden).
     */
    public static void adjustAndSetBannerImage(Activity activity, ImageView imageView, LinearLayout layout, WindowManager wm) {
        Bitmap banner = null;
        // High-density screens try banner@2x first and fall back to the plain banner.
        if (useHighDensity()) {
            banner = FilesUtil.getStaticEventBitmap("banner@2x");
        }
        if (banner == null) {
            banner = FilesUtil.getStaticEventBitmap("banner");
        }
        if (banner == null || banner.getWidth() <= 0) {
            imageView.setImageBitmap(null);
            imageView.setMinimumHeight(0);
            layout.setVisibility(View.GONE);
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Computed in long to avoid int overflow. A 640x100 banner on a 1080 px screen gets 1080 *
        // 100 / 640 = 168 px (168.75 truncated).
        int height = (int) ((long) width * banner.getHeight() / banner.getWidth());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(banner);
        imageView.setMinimumHeight(height);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        layout.setVisibility(View.VISIBLE);
    }

    // *****************************************************************
    //  Colours and images
    // *****************************************************************

    public static int GetPrimaryColor() {
        return App.data().defines().BANNER_COLOR;
    }

    /**
     * "#rrggbb" colour of the category (track) named, or given by id; null when the category or
     * its colour is unknown.
     */
    public static String getTrackColor(String category) {
        if (category == null || category.length() == 0) {
            return null;
        }
        NorbeRaDatabase db = App.getManifest().getDatabase();
        if (db == null) {
            return null;
        }
        String color = null;
        // The same value is matched against the name or the id; LIMIT 1 keeps one row when both
        // match different categories.
        Cursor c = db.GetCursor("SELECT color FROM categories WHERE name=? OR categoryid=? LIMIT 1", category, category);
        if (c != null) {
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    color = c.getString(0).trim();
                }
            } finally {
                c.close();
            }
        }
        if (color == null || color.length() == 0) {
            return null;
        }
        // Stored colours may lack the '#': "ff8800" becomes "#ff8800".
        return color.startsWith("#") ? color : "#" + color;
    }

    /**
     * A bitmap from an asset path such as "images/ic_arrow_back.png"; null when missing.
     */
    public static Bitmap CreateBitmapFromAssets(String path) {
        InputStream is = null;
        try {
            is = App.getAppContext().getAssets().open(path);
            // decodeStream returns null for undecodable data, so null can also mean a broken
            // image, not only a missing asset.
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            LogUtil.w(TAG, "Asset not found: " + path);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    public static Drawable getRoundedCornerBitmap(Bitmap bitmap) {
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(App.getAppContext().getResources(), bitmap);
        // The corner radius is 8 dp, converted to pixels at the current density.
        d.setCornerRadius(DP(8));
        return d;
    }

    // *****************************************************************
    //  Assets and files
    // *****************************************************************

    /**
     * Everything left in the stream, read to its end; the stream is not closed.
     */
    public static byte[] ReadAllBytes(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The caller owns the stream and must close it.
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * The asset's text (UTF-8); "" when it cannot be read.
     */
    public static String GetStringFromAssets(String path) {
        InputStream is = null;
        try {
            is = App.getAppContext().getAssets().open(path);
            // Decoded as UTF-8 whatever the device's default charset is.
            return new String(ReadAllBytes(is), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to read asset " + path);
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    public static boolean copyAssetToFile(String assetPath, String filePath) {
        AssetManager am = App.getAppContext().getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = am.open(assetPath);
            File target = new File(filePath);
            File parent = target.getParentFile();
            // Missing parent directories are created; if that fails, the FileOutputStream below
            // throws, which returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(target);
            FilesUtil.copyStream(in, out);
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "copyAssetToFile " + assetPath + " -> " + filePath + ": " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    public static boolean DeleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are deleted first because File.delete fails on a non-empty
                    // directory. Their results are not checked, so the final delete returns false
                    // if anything remained.
                    DeleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * True when the app's data storage (the files directory) can be written.
     */
    public static boolean externalDriveAvailable() {
        File dir = new File(FilesUtil.getDir(""));
        if (!dir.exists()) {
            // Created first, so a directory that does not exist yet is not reported as unwritable.
            dir.mkdirs();
        }
        return dir.isDirectory() && dir.canWrite();
    }

    // *****************************************************************
    //  Hashes and app authentication
    // *****************************************************************

    private static String hexDigest(String algorithm, String str) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff avoids sign extension, so each byte gives exactly two hex digits: -1
                // becomes "ff".
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unavailable algorithm gives "" instead of a hash.
            LogUtil.e(TAG, algorithm + " unavailable");
            return "";
        }
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String SHA1(String str) {
        // null is hashed as the empty string.
        return hexDigest("SHA-1", str == null ? "" : str);
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String str) {
        return hexDigest("MD5", str == null ? "" : str);
    }

    /** The first credential handed out last; the second one is computed from it. */
    private static String sLastAuthParam1 = null;

    /**
     * First app credential sent to the event server (web/api.php, secure PDFs, pages): the
     * current UTC time in seconds. Callers ask for it before genAuthParam2.
     */
    public static synchronized String genAuthParam1() {
        // Each call replaces the stored value. Another genAuthParam1 call between the two requests
        // would pair genAuthParam2 with the newer value.
        sLastAuthParam1 = String.valueOf(System.currentTimeMillis() / 1000L);
        return sLastAuthParam1;
    }

    /**
     * Second app credential, paired with the last first credential: SHA-1 of the app package,
     * that credential and the organisation (define EP_ORG_NAME), which the server recomputes to
     * accept the request.
     */
    public static synchronized String genAuthParam2() {
        // When no first credential was handed out yet, one is made here. The digest input is
        // package:seconds:organisation, joined with ':'.
        String ts = (sLastAuthParam1 != null) ? sLastAuthParam1 : genAuthParam1();
        return SHA1(App.data().getPackageName() + ":" + ts + ":" + App.data().getDefine("EP_ORG_NAME"));
    }

    // *****************************************************************
    //  Device
    // *****************************************************************

    public static boolean isEmulator() {
        // A device counts as an emulator when any of these build property patterns matches.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("robolectric")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * True when the package is installed and enabled.
     */
    public static boolean isApplicationEnabled(String packageName) {
        try {
            ApplicationInfo ai = App.getAppContext().getPackageManager().getApplicationInfo(packageName, 0);
            // A package that is installed but disabled also gives false.
            return ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // *****************************************************************
    //  App actions
    // *****************************************************************

    public static void SimpleDialog(Activity activity, String title, String message) {
        // A dialog cannot be shown for a finishing activity, so nothing is shown then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity, App.data().GetDialogTheme())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens the app's store page (define ANDROID_DL_LINK).
     */
    public static void PromptToDownloadLatest(Activity activity) {
        String link = App.data().getDefine("ANDROID_DL_LINK");
        if (activity == null || link == null || link.length() == 0) {
            return;
        }
        try {
            // When no app can open the link, ActivityNotFoundException is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (android.content.ActivityNotFoundException e) {
            LogUtil.e(TAG, "No activity to open " + link);
        }
    }

    /**
     * Asks the user to rate the app when SettingsHelper.promptForRating says so (after 5 and after
     * 10 starts, until rated). Rating opens the store page.
     */
    public static void PromptToRateApp(final Activity activity) {
        if (!SettingsHelper.promptForRating()) {
            return;
        }
        // Recorded before the dialog is built, so a dismissed dialog still counts as a prompt.
        SettingsHelper.promptedForRating();
        String appName = App.data().getDefine("EP_APP_NAME");
        if (appName == null || appName.length() == 0) {
            appName = "this app";
        }
        new AlertDialog.Builder(activity, App.data().GetDialogTheme())
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Rate now sets the rated flag; Later sets nothing, so the prompt can
                        // return whenever promptForRating allows it.
                        SettingsHelper.setMainSettingBool(RATE_KEY_RATED, true);
                        dialog.dismiss();
                        PromptToDownloadLatest(activity);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Tells the event server once per install that the app was installed and started: a POST to
     * ROOT_DOMAIN web/api.php (interface=project, action=app_download). The flag is stored only
     * after the server answered.
     */
    public static void notifyServerOfAppDownload() {
        if (SettingsHelper.getMainSettingBool(APP_DOWNLOAD_NOTIFIED)) {
            return;
        }
        String root = App.data().getDefine("ROOT_DOMAIN");
        if (root == null || root.length() == 0) {
            return;
        }
        // The path is appended directly, so ROOT_DOMAIN must end with '/'.
        String url = root + "web/api.php";
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        names.add("interface");
        values.add("project");
        names.add("action");
        values.add("app_download");
        names.add("confid");
        values.add(App.data().getPrimaryConfid());
        names.add("os");
        values.add("android");
        names.add("appversion");
        values.add(APP_VERSION);
        names.add("device");
        values.add(Build.MANUFACTURER + " " + Build.MODEL);
        names.add("username");
        // The first credential must be made before the second, which is derived from it.
        values.add(genAuthParam1());
        names.add("password");
        values.add(genAuthParam2());

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The flag is set only on success, so an error or a timeout leaves it unset and a
                // later call posts again.
                if (msg.what == HttpConnection.DID_SUCCEED) {
                    SettingsHelper.setMainSettingBool(APP_DOWNLOAD_NOTIFIED, true);
                } else {
                    LogUtil.w(TAG, "notifyServerOfAppDownload failed: " + msg.obj);
                }
            }
        };
        HttpConnection conn = new HttpConnection(handler);
        conn.SetTimeout(5000);
        conn.post(url, names, values, "", "app_download");
    }

    /**
     * Counts a use of the filter drawer of the table.
     */
    public static void TrackFilter(String tableName) {
        // Counted under type "filter" with an empty tid, giving one counter per table.
        UserProfileHelper.increment(App.data().getUserProfile(), "filter", "privt", tableName, "");
    }

    // *****************************************************************
    //  Agenda
    // *****************************************************************

    /**
     * Sets the reminder alarm of the scheduled session (see EPConnectDataMgr.agendaAlarm).
     */
    public static void AddAgendaAlarm(String id) {
        ArrayList<String> add = new ArrayList<String>();
        add.add(id);
        // A one-element add list and an empty remove list.
        App.data().getBackgroundMgr().getEPConnectDataManager().AddRemoveScheduleAlerts(add, new ArrayList<String>());
    }

    public static void RemoveAgendaAlarm(String id) {
        ArrayList<String> remove = new ArrayList<String>();
        remove.add(id);
        App.data().getBackgroundMgr().getEPConnectDataManager().AddRemoveScheduleAlerts(new ArrayList<String>(), remove);
    }

    /**
     * The schedule manager that syncs My Schedule with the calendar server (ICS).
     */
    public static RemoteScheduleManager getRemoteScheduleManager(IcsManager.IcsManagerHandler handler, boolean upload) {
        // Always an IcsManager.
        return new IcsManager(handler, upload);
    }

    private static final int NEAR_ME_MAX_SESSIONS = 200;

    /**
     * Sessions running at the same time as session in the locations near its location. For each
     * near location with such sessions, urns gets one list of their URNs
     * (urn:norbera:all:agenda:id:&lt;id&gt;) and data gets the sessions. Returns the number of
     * sessions found.
     */
    public static int getNearMeList(AgendaData session, ArrayList<TableData> data, ArrayList<ArrayList<String>> urns) {
        // A session without a location has no neighbours, so the result is 0.
        if (session == null || session.GetLocation() == null || session.GetLocation().length() == 0) {
            return 0;
        }
        MapsTable maps = (MapsTable) App.data().getTable("maps");
        AgendaTable agenda = (AgendaTable) App.data().getTable("agenda");
        if (maps == null || agenda == null) {
            return 0;
        }
        ArrayList<String> nearLocations = new ArrayList<String>();
        if (maps.GetLocationsNearLoc(session.GetLocation(), nearLocations) <= 0) {
            return 0;
        }
        ArrayList<TableData> concurrent = new ArrayList<TableData>();
        // The list is prefilled with 200 empty AgendaData objects, and only the first n entries
        // are read after the search.
        for (int i = 0; i < NEAR_ME_MAX_SESSIONS; i++) {
            concurrent.add(new AgendaData());
        }
        int n = agenda.SearchConcurrentTime(session.GetDate(), session.GetStart(), session.GetStop(), concurrent, false);
        int found = 0;
        for (String loc : nearLocations) {
            ArrayList<String> locUrns = new ArrayList<String>();
            for (int i = 0; i < n && i < concurrent.size(); i++) {
                AgendaData ad = (AgendaData) concurrent.get(i);
                // Near locations A and B with concurrent sessions s1 at A, s2 at B and s3 at A
                // give urns [[s1, s3], [s2]], data s1, s3, s2, and a return of 3. The session
                // itself is skipped by id.
                if (loc.equals(ad.GetLocation()) && !ad.GetId().equals(session.GetId())) {
                    locUrns.add(CreateURN("agenda", "id", ad.GetId()));
                    data.add(ad);
                    found++;
                }
            }
            if (locUrns.size() > 0) {
                urns.add(locUrns);
            }
        }
        return found;
    }
}
