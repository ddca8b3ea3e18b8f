/*
 * Builds the HTML for a web view from a named template by replacing ##NAME## placeholders with app
 * values and with nested draw and widget fragments. GetHTML drives the flow: FetchTemplateHTML
 * picks the template, then CreateStandardReplacementArrays and the listener supply value pairs.
 * GetHashCodesFromHTML finds the placeholders, and each EP_DRAW_ or EP_WIDGET_ placeholder is
 * replaced by its own fetched and substituted fragment. Every scan also records names in the
 * shared hashcodes map that HasHashCode reads, and LoadPage hands the result to a WebView.
 */
package com.norbera.common;

import android.webkit.WebView;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Table.DefinesTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BaseEPWebView2Handler {

    /**
     * FetchTemplateHTML calls equals and length on this, so it must be non-null; only the
     * three-argument constructor sets it.
     */
    String template_name;
    /**
     * Most calls on the listener have no null check, so it must be set before GetHTML or
     * DoStringReplacements run.
     */
    BaseEPWebView2Interface listener;
    InterfaceMgr interfaceMgr;

    /**
     * Leaves template_name, listener and interfaceMgr null, so they must be supplied another way
     * before a page is built.
     */
    public BaseEPWebView2Handler() {

    }

    public BaseEPWebView2Handler(String template_name, BaseEPWebView2Interface listener, InterfaceMgr interfaceMgr) {
        this.template_name = template_name;
        this.listener = listener;
        this.interfaceMgr = interfaceMgr;
    }

    /**
     * Appends index-aligned pairs: the value for to_replace.get(i) is with.get(i). Every add to
     * one list is followed by exactly one add to the other. A mismatch would give
     * StringUtils.replaceEach arrays of different lengths, which it rejects. Connectivity and
     * login state are read on each call, so they reflect the moment the page or fragment is built.
     */
    void CreateStandardReplacementArrays(ArrayList<String> to_replace, ArrayList<String> with) {
        String root_domain_name = App.data().getDefine("ROOT_DOMAIN");
        String server_name = root_domain_name.replace("https://",  "");
        String has_connection = ConnectivityUtil.isOnline() ? "true" : "false";
        String color = App.data().getDefine("BANNER_COLOR");
        // ##PRIMARY_COLOR## gets this define without its leading '#'. ##BANNER_COLOR## below is
        // formatted from the numeric define instead and keeps the '#'.
        if (color.startsWith("#"))
            color = color.substring(1);
        UserProfile profile = App.data().getUserProfile();
        UserData user = new UserData();
        String type = "";
        // The user type is filled only when the profile resolves user data for its own id and the
        // user is logged in; otherwise ##USERTYPE## becomes an empty string.
        if (profile.GetUserDataFromId(profile.GetMyId(), user) && profile.IsLoggedIn()) {
            UserProfileItem item = profile.GetItem("user", "profile", "type");
            if (item != null)
                type = item.GetVal();
        }
        String authParam1 = EPUtility.genAuthParam1();
        String authParam2 = EPUtility.genAuthParam2();

        to_replace.add("##CONFID##");
        with.add(App.data().getCurrentConfid());
        to_replace.add("##LOGGEDIN##");
        with.add(profile.IsLoggedIn() ? "true" : "false");
        to_replace.add("##DEVICE_WIDTH##");
        with.add("device-width");
        to_replace.add("##EP_USERPROFILE_POWERED_BY##");
        with.add(App.data().getDefine("EP_USERPROFILE_POWERED_BY"));
        to_replace.add("##JQUERY_PATH##");
        with.add("file:///android_asset/jquery/");
        to_replace.add("##JQUERY_SCRIPTBLOCK##");
        String jquery_script_block = "<script src=\"file:///android_asset/jquery/jquery-3.6.1.min.js\"></script>";
        with.add(jquery_script_block);
        to_replace.add("##JQM_PATH##");
        with.add("file:///android_asset/jquery/");
        to_replace.add("##IMAGES_PATH##");
        with.add("file:///android_asset/images/");
        to_replace.add("##WWW_PATH##");
        with.add("file:///android_asset/html/");
        to_replace.add("##RES_IMG_PATH##");
        with.add("file:///android_asset/images");
        to_replace.add("##ROOT_DOMAIN##");
        with.add(root_domain_name);
        to_replace.add("##ROOT_PATH##");
        with.add("file:///android_asset/");
        to_replace.add("##SERVER_NAME##");
        with.add(server_name);
        to_replace.add("##MODAL##");
        with.add("false");

        // Masks off the top byte and prints six upper-case hex digits. A BANNER_COLOR of
        // 0xFF3366CC gives "#3366CC", and 0x00000A gives "#00000A".
        String color_str = String.format("#%06X", (0xFFFFFF & App.data().defines().BANNER_COLOR));
        to_replace.add("##BANNER_COLOR##");
        with.add(color_str);
        to_replace.add("##CREATEEPSYSTEM##");
        // The replacement is whole script elements that call Init with the global epSystemListener
        // (epConnectListener in the next block), so the page must define those names before these
        // scripts execute.
        String strCreateEPSystem = "<script src=\"file:///android_asset/jquery/EPSystemInterface.js\"></script>\n";
        strCreateEPSystem += "<script>var epSystem = new EPSystemInterface();\n";
        strCreateEPSystem += "epSystem.Init(epSystemListener);</script>";
        with.add(strCreateEPSystem);
        to_replace.add("##CREATEEPCONNECT##");
        String strCreateEPConnect = "<script src=\"file:///android_asset/jquery/EPConnectInterface.js\"></script>\n";
        strCreateEPConnect += "<script>var epConnect = new EPConnectInterface();\n";
        strCreateEPConnect += "epConnect.Init(epConnectListener);</script>";
        with.add(strCreateEPConnect);
        to_replace.add("##HAS_INTERNET##");
        with.add(has_connection);
        to_replace.add("##PRIMARY_COLOR##");
        with.add(color);

        to_replace.add("##USERNAME##");
        with.add(App.data().getUsername("urn:norbera:udent:oso"));
        to_replace.add("##PASSWORD##");
        with.add(App.data().getPassword("urn:norbera:udent:oso"));
        to_replace.add("##USERTYPE##");
        with.add(type);

        to_replace.add("##APP_AUTH_1##");
        with.add(authParam1);
        to_replace.add("##APP_AUTH_2##");
        with.add(authParam2);

        to_replace.add("##933_JQUERY_PATH##");
        with.add("file:///android_asset/common/jquery/");
        to_replace.add("##933_JQUERY_FILEPATH##");
        with.add("file:///android_asset/common/jquery/jquery-3.6.1.min.js");
        to_replace.add("##933_COMMON_PATH##");
        with.add("file:///android_asset/common/");

        to_replace.add("##EP_933_PANZOOM_FILEPATH##");
        with.add("file:///android_asset/common/jquery/panzoom-4.5.1/panzoom.js");

        // interfaceMgr appends last, so its pairs follow all the standard ones.
        interfaceMgr.GetReplacementStrings(to_replace, with);
    }

    /**
     * Applies the standard pairs plus any the listener adds through HashCodeStandardReplace in a
     * single StringUtils.replaceEach pass. Text produced by a replacement is not searched again,
     * so a value that itself contains a ##NAME## placeholder stays as it is. GetHTML runs this on
     * each draw and widget fragment before splicing it into the template.
     */
    protected String DoStringReplacements(String html, boolean do_hash_codes) {
        ArrayList<String> to_replace = new ArrayList<String>();
        ArrayList<String> with = new ArrayList<String>();
        CreateStandardReplacementArrays(to_replace, with);
        listener.HashCodeStandardReplace(to_replace, with);
        html = StringUtils.replaceEach(html, to_replace.toArray(new String[]{}), with.toArray(new String[]{}));

        return html;
    }

    /**
     * Maps every placeholder name found by any GetHashCodesFromHTML call on this handler to
     * itself. It is never cleared, so it grows across the template, draws and widgets, and backs
     * HasHashCode.
     */
    HashMap<String, String> hashcodes = new HashMap<>();

    /**
     * Scans html[0] for ##…## placeholders, optionally only names starting with prefix, and
     * records each name in both map and hashcodes. The pattern is non-greedy and '.' does not
     * cross line breaks, so "##A## text ##B##" yields A and B, and a placeholder split over lines
     * is not found. html[0] must be non-null or the matcher throws.
     */
    boolean GetHashCodesFromHTML(String[] html, HashMap<String, String> map, String prefix) {
        String regex;

        if (prefix != null) {
            regex = "##" + prefix + "(.*?)##";
        } else
            regex = "##(.*?)##";

        String s = html[0];
        List<String> results = new ArrayList<String>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(s);
        while (matcher.find()) {
            results.add(matcher.group());
        }
        for (int i = 0; i < results.size(); i++) {
            String match = results.get(i);
            // Keeps matches of 5 to 49 characters, counting the four '#'. "##CONFID##" (10) stores
            // CONFID, while "####" (4) or a long stretch of text caught between two unrelated ##
            // markers is only logged.
            if (match.length() < 50 && match.length() > 4) {
                String key = match.substring(2, match.length() - 2);
                map.put(key, key);
                hashcodes.put(key, key);
            } else {
                String key = match.substring(2, match.length() - 2);
                LogUtil.i("BaseEPWebView2Handler", "Invalid match: " + key);
                LogUtil.i("BaseEPWebView2Handler", "Invalid match: " + key);
                continue;
            }
        }

        return true;
    }

    /**
     * Picks HTML from the descriptions of the rows GetTableDataLikeName returns for id. A row id
     * without '-' is the unversioned fallback and is written straight to html[0]; if several
     * exist, the last one seen wins. A row id such as name-9_0_0 carries version 9.0.0 once '_'
     * becomes '.'. Returns true only when rows were found and html[0] ends non-empty.
     */
    boolean FetchVersionedHTML(String table, String id, String[] html, String[] errorOut) {
        ArrayList<MediaData> views_list = new ArrayList<>();
        MediaTable media_table = (MediaTable) App.data().getTable(table);
        int numFound = media_table.GetTableDataLikeName(id, views_list, errorOut);
        // With no rows, html[0] is left as the caller passed it and false is returned.
        if (numFound > 0) {
            // Pick the newest versioned item that is not newer than the app version;
            // an item without a version suffix is used as the fallback
            String html_string = "";
            String largest = "0.0.0";
            // Versions above this value are ignored. With rows x-9_0_0, x-9_2_0 and x-9_4_0, 9.4.0
            // is skipped as newer, 9.0.0 beats the starting 0.0.0, and 9.2.0 then beats 9.0.0, so
            // the 9.2.0 description is used.
            String currentAppVersion = "9.3.8";
            int[] resultArr = new int[1];
            for (int i = 0; i < views_list.size(); i++) {
                MediaData item = views_list.get(i);
                // Only the segment after the first '-' is read as the version; later segments are
                // ignored.
                String[] id_split = item.GetId().split("-");
                if (id_split.length > 1) {
                    String prefix = id_split[1].replace('_', '.');
                    // A true return with resultArr[0] >= 0 is read as the app version being at
                    // least prefix. On the next line, resultArr[0] > 0 is read as prefix being
                    // strictly newer than the best so far, so an equal version keeps the earlier
                    // pick.
                    if (EPUtility.CompareAppVersions(currentAppVersion, prefix, resultArr) && resultArr[0] >= 0) {
                        if (EPUtility.CompareAppVersions(prefix, largest, resultArr) && resultArr[0] > 0) {
                            largest = prefix;
                            html_string = item.GetDesc();
                        }
                    }
                } else
                    html[0] = item.GetDesc();
            }
            // A chosen versioned row overrides any unversioned fallback.
            if (!html_string.isEmpty()) {
                html[0] = html_string;
            }
            if( html[0] != null && !html[0].isEmpty() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the template in order: two names served from bundled assets, then the main row of
     * the custom table, then the best versioned row in templates. A non-empty name that none of
     * these supply fails with a message in errorOut[0]. An empty name gets the built-in default
     * page, whose placeholders, including ##EP_DATA_DESCRIPTION##, are filled later by GetHTML.
     */
    boolean FetchTemplateHTML(String[] html, String[] errorOut) {
        if (template_name.equals("map_view")) {
            String email_html = EPUtility.GetStringFromAssets("map_view.html");
            // A missing or empty asset falls through to the table lookups below.
            if (email_html != null && !email_html.isEmpty()) {
                html[0] = email_html;
                return true;
            }
        }
        if (template_name.equals("rating_description")) {
            String email_html = EPUtility.GetStringFromAssets("templates/rating_description.html");
            if (email_html != null && !email_html.isEmpty()) {
                html[0] = email_html;
                return true;
            }
        }

        if (template_name.length() > 0) {
            MediaData item = new MediaData();
            MediaTable mediaTable = (MediaTable) App.data().getTable("custom");
            if (mediaTable.GetTableDataMainOnly(template_name, item)) {
                String main_html = item.GetDesc();
                html[0] = main_html;
                return true;
            }
            else {
                if( FetchVersionedHTML("templates", template_name, html, errorOut) ) {
                    return true;
                }
            }

            errorOut[0] = "No views item w/ id ";
            errorOut[0] += template_name;
            return false;
        }

        html[0] = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "                    <html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "                    <head>\n" +
                "            <meta name=\"viewport\" content=\"width=##DEVICE_WIDTH##, initial-scale=1\">\n" +
                "                    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                "                    <meta name='HandheldFriendly' content='TRUE' />\n" +
                "            <title>Agenda</title>\n" +
                "            <style>body, html {}</style>\n" +
                "            <!-- Uncomment and comment below to debug in web browser\n" +
                "            <script src=\\\"jquery-1.7.2.min.js\\\" type=\\\"text/javascript\\\"></script>\n" +
                "                    -->\n" +
                "            <link rel=\"stylesheet\" href=\"##WWW_PATH##custom_styles.css\" />\n" +
                "                    <script src=\"##933_JQUERY_FILEPATH##\"></script>\n" +
                "                    </head>\n" +
                "            <body>\n" +
                "            <div id='content' style='height:100%;'>\n" +
                "            ##EP_DATA_DESCRIPTION##\n" +
                "            <div style='font-size:0.4em;opacity:0.2;'>default</div>\n" +
                "                </div>\n" +
                "                </body>\n" +
                "                </html>";

        return true;
    }

    /**
     * Fetches the best versioned draw row from templates and scans it, which records its
     * placeholder names in hashcodes. The replacement lists here stay empty, so the text is
     * returned as fetched, and GetHTML later substitutes it through DoStringReplacements.
     */
    boolean FetchDrawHTML(String drawName, String[] html, String[] errorOut) {
        if (FetchVersionedHTML("templates", drawName, html, errorOut)) {
            ArrayList<String> to_replace = new ArrayList<String>();
            ArrayList<String> with = new ArrayList<String>();
            HashMap<String, String> draw_hash_codes = new HashMap<>();
            if (GetHashCodesFromHTML(html, draw_hash_codes, null)) {
                html[0] = StringUtils.replaceEach(html[0], to_replace.toArray(new String[]{}), with.toArray(new String[]{}));
            } else
                return false;
        } else {
            errorOut[0] = "GetTableDataFromPrimaryTableOnly failed";
            return false;
        }
        return true;
    }

    /**
     * Reads from the widgets table instead of templates, and lets the listener supply replacements
     * for the widget's own placeholders before returning.
     */
    boolean FetchWidgetHTML(String widgetName, String[] html, String[] errorOut) {
        if (FetchVersionedHTML("widgets", widgetName, html, errorOut)) {
            ArrayList<String> to_replace = new ArrayList<String>();
            ArrayList<String> with = new ArrayList<String>();
            HashMap<String, String> widget_hash_codes = new HashMap<>();
            if (GetHashCodesFromHTML(html, widget_hash_codes, null)) {
                // this is a widget
                listener.HashCodeReplace(widget_hash_codes, to_replace, with);

                html[0] = StringUtils.replaceEach(html[0], to_replace.toArray(new String[]{}), with.toArray(new String[]{}));
            } else
                return false;
        } else {
            errorOut[0] = "GetTableDataFromPrimaryTableOnly failed";
            return false;
        }
        return true;
    }

    /**
     * Does nothing here; a subclass can override it to act when the web view finishes loading.
     */
    public void onContentLoadFinished(WebView view, String url) {
    }

    /**
     * Loads the result as UTF-8 text/html with no base URL. On failure nothing is loaded, and
     * errorOut[0] holds the reason set by the failing step.
     */
    boolean LoadPage(WebView view, String[] errorOut) {
        LogUtil.i("BaseEPWebView2Handler", "LoadPage");
        String html[] = new String[1];
        if (GetHTML(html, errorOut)) {
            view.loadDataWithBaseURL(null, html[0], "text/html", "UTF-8", null);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Produces the final page in html[0]. Template pairs are collected first: standard values,
     * then the listener's answers for the template's own placeholders. Draw and widget pairs are
     * appended after them, and all are applied in one DoHtmlReplacements call at the end. Any
     * failure returns false with errorOut[0] describing it.
     */
    public boolean GetHTML(String[] html, String[] errorOut) {
        ArrayList<String> to_replace = new ArrayList<String>();
        ArrayList<String> with = new ArrayList<String>();

        if (FetchTemplateHTML(html, errorOut)) {
            CreateStandardReplacementArrays(to_replace, with);

            HashMap<String, String> template_hash_codes = new HashMap<>();
            if (GetHashCodesFromHTML(html, template_hash_codes, null)) {
                // The listener sees every template placeholder, including the EP_DRAW_ and
                // EP_WIDGET_ ones expanded below.
                this.listener.HashCodeReplace(template_hash_codes, to_replace, with);


                HashMap<String, String> draw_hash_codes = new HashMap<>();
                String prefix = "EP_DRAW_";
                draw_hash_codes = EPUtility.FindPrefix(template_hash_codes, prefix);
                for (Map.Entry<String, String> entry : draw_hash_codes.entrySet()) {
                    String stringKey = entry.getKey();
                    String value = entry.getValue();

                    String draw_html[] = new String[1];
                    // The table row must exist even for the three names overridden from assets
                    // below, because the override only runs after FetchDrawHTML succeeds. A single
                    // draw failure aborts the whole page.
                    if (FetchDrawHTML(value, draw_html, errorOut)) {
                        if (value.equals("EP_DRAW_CONTEXTMENU")) {
                            String draw_html_stored = EPUtility.GetStringFromAssets("templates/EP_DRAW_CONTEXTMENU.html");
                            if (draw_html_stored != null && !draw_html_stored.isEmpty()) {
                                draw_html[0] = draw_html_stored;
                            }
                        }
                        if (value.equals("EP_DRAW_UI")) {
                            String draw_html_stored = EPUtility.GetStringFromAssets("templates/EP_DRAW_UI.html");
                            if (draw_html_stored != null && !draw_html_stored.isEmpty()) {
                                draw_html[0] = draw_html_stored;
                            }
                        }
                        if (value.equals("EP_DRAW_CHAT")) {
                            String draw_html_stored = EPUtility.GetStringFromAssets("templates/EP_DRAW_CHAT.html");
                            if (draw_html_stored != null && !draw_html_stored.isEmpty()) {
                                draw_html[0] = draw_html_stored;
                            }
                        }

                        // potential string replacements within the assets that need to occur
                        draw_html[0] = DoStringReplacements(draw_html[0], true);

                        // The substituted fragment becomes the value of its ##EP_DRAW_…##
                        // placeholder in the template.
                        to_replace.add("##" + value + "##");
                        with.add(draw_html[0]);
                    } else {
                        errorOut[0] = "FetchWidgetHTML failed: " + value;
                        return false;
                    }
                }

                // For each hash code in the html that begins with EP_WIDGET, fetch the widget html
                // or replace it with an empty string when the widget is turned off
                HashMap<String, String> widget_hash_codes = new HashMap<>();
                prefix = "EP_WIDGET_";
                widget_hash_codes = EPUtility.FindPrefix(template_hash_codes, prefix);

                // The on/off state of each widget is read from this table, so a missing table
                // fails the page even when the template has no widgets.
                DefinesTable definesTable = (DefinesTable) App.data().getTable("defines");
                if (definesTable != null) {

                    for (Map.Entry<String, String> entry : widget_hash_codes.entrySet()) {
                        String stringKey = entry.getKey();
                        String value = entry.getValue();

                        // When no listener is set, the widget is allowed.
                        boolean useWidget = true;
                        if (listener != null)
                            useWidget = listener.UseWidget(value);

                        // if the user turns the widget on or off draw the webview
                        String status[] = new String[1];
                        // A widget is drawn only when the defines table has an entry for its name
                        // whose value is exactly "true" and the listener allows it. A missing
                        // entry, another value such as "TRUE", or a listener refusal blanks the
                        // placeholder instead.
                        if (definesTable.GetDefine(value, status) && status[0].equals("true") && useWidget) {
                            String widget_html[] = new String[1];
                            // As with draws, the widgets table row must exist before an asset
                            // override below can apply, and a failed fetch aborts the page.
                            if (FetchWidgetHTML(value, widget_html, errorOut)) {
                                if (value.equals("EP_WIDGET_SESSION_STATUS")) {
                                    String widget_html_stored = EPUtility.GetStringFromAssets("widgets/EP_WIDGET_SESSION_STATUS-9_2_0.html");
                                    if (widget_html_stored != null && !widget_html_stored.isEmpty()) {
                                        widget_html[0] = widget_html_stored;
                                    }
                                }
                                if (value.equals("EP_WIDGET_EVENT_DOWNLOAD")) {
                                    String widget_html_stored = EPUtility.GetStringFromAssets("EP_WIDGET_EVENT_DOWNLOAD.html");
                                    if (widget_html_stored != null && !widget_html_stored.isEmpty()) {
                                        widget_html[0] = widget_html_stored;
                                    }
                                }
                                if (value.equals("EP_WIDGET_AGENDA_FEED_RATING")) {
                                    String widget_html_stored = EPUtility.GetStringFromAssets("widgets/EP_WIDGET_AGENDA_FEED_RATING-9_0_0.html");
                                    if (widget_html_stored != null && !widget_html_stored.isEmpty()) {
                                        widget_html[0] = widget_html_stored;
                                    }
                                }
                                if (value.equals("EP_WIDGET_RATING")) {
                                    String widget_html_stored = EPUtility.GetStringFromAssets("widgets/EP_WIDGET_RATING-9_0_0.html");
                                    if (widget_html_stored != null && !widget_html_stored.isEmpty()) {
                                        widget_html[0] = widget_html_stored;
                                    }
                                }
                                if (value.equals("EP_WIDGET_CHAT")) {
                                    String widget_html_stored = EPUtility.GetStringFromAssets("widgets/EP_WIDGET_CHAT.html");
                                    if (widget_html_stored != null && !widget_html_stored.isEmpty()) {
                                        widget_html[0] = widget_html_stored;
                                    }
                                }
                                // potential string replacements within the assets that need to occur
                                widget_html[0] = DoStringReplacements(widget_html[0], true);

                                to_replace.add("##" + value + "##");
                                with.add(widget_html[0]);
                            } else {
                                errorOut[0] = "FetchWidgetHTML failed: " + value;
                                return false;
                            }
                        } else {
                            // allow widgets to not show by adding an empty replacement if the user has turned the widget off
                            to_replace.add("##" + value + "##");
                            with.add("");
                        }
                    }

                    // Applies every pair collected above to the template. The fragments were
                    // substituted individually beforehand, so they arrive ready to insert.
                    html[0] = EPUtility.DoHtmlReplacements(html[0], to_replace, with);

                } else {
                    errorOut[0] = "definesTable NULL ";
                    return false;
                }
            } else {
                errorOut[0] = "GetHashCodesFromHTML failed: " + errorOut[0];
                return false;
            }
        } else
            return false;

        return true;
    }

    /**
     * True when any scan by this handler has recorded the name, from the template, a draw or a
     * widget; pass the name without the surrounding ##.
     */
    boolean HasHashCode(String hashCode) {
        return (hashcodes.get(hashCode) != null);
    }

    /**
     * The listener alone decides which pairs are appended.
     */
    boolean HashCodeReplace(HashMap<String, String> hash_codes, ArrayList<String> to_replace, ArrayList<String> with) {
        LogUtil.i("BaseEPWebView2Handler", "HashCodeReplace");
        return listener.HashCodeReplace(hash_codes, to_replace, with);
    }

    boolean UseWidget(String widget_name) {
        return listener.UseWidget(widget_name);
    }

    /**
     * Passes the new content height to the listener after logging.
     */
    void HeightUpdated(int newHeight) {
        LogUtil.i("BaseEPWebView2Handler", "HeightUpdated");
        listener.HeightUpdated(newHeight);
    }

    /**
     * Returns whatever the listener's Launch reports for url.
     */
    boolean Launch(String url) {
        return listener.Launch(url);
    }

    /**
     * Returns true for every call without using callName or callData.
     */
    boolean CallToNative(String callName, String callData) {
        return true;
    }
}
