/*
 * Builds the HTML fragments and the token/replacement pairs that a page template needs for one
 * record, identified by table and tid. HashCodeReplace is the entry point: for each key present in
 * hashCode it calls a hook (filter, description or summary), then appends a ##TOKEN## to from and
 * its text to to, keeping the two lists parallel for the caller. Subclasses must supply
 * EP_DATA_DESCRIPTION and may override EP_DATA_SUMMARY. The filter hook calls EP_DATA_METADATA,
 * which appends one block for each selected filter that has values for this record.
 */
package com.norbera.common.Data;

import android.os.Build;

import com.norbera.common.App;
import com.norbera.common.EPPopoverView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseDataMgr {

    protected String table;
    protected String tid;

    BaseDataMgr(String table, String tid) {
        this.table = table;
        this.tid = tid;
    }

    /**
     * Appends to holder[0], so the caller must set it first. Returns false when filtering is off
     * for the table or the filter URN cannot be read, and true otherwise, even if nothing was
     * appended.
     */
    boolean EP_DATA_METADATA(String holder[]) {
        if (EPPopoverView.FILTERING_ENABLED(table)) {
            EPTable eptable = App.data().getTable(table);

            ArrayList<String> filters = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            String [] filterUrn = new String[1];

            if (EPPopoverView.FILTER_URN(table, filterUrn) && EPUtility.ParseURN(filterUrn[0], "selections", table, filters)) {
                // The parsed selections come in triples: element i is the label shown to the user,
                // and element i+1 is the field id passed to GetValueListForId and used in the
                // click URN. If the list size is not a multiple of three, nothing is added.
                if (filters.size() % 3 == 0) {
                    for (int i=0; i < filters.size(); i+=3) {
                        // values is reused for every triple, so it is cleared before each lookup.
                        values.clear();

                        if( eptable.GetValueListForId(filters.get(i+1), tid, values)) {
                            if (values.size() > 0) {
                                String categoryDiv = "<div class='filter' data-name='" + escapeHtml(filters.get(i)) + "'>";

                                categoryDiv += "<div class='filter_name'>" + escapeHtml(filters.get(i)) + "</div>";

                                holder[0] += categoryDiv;

                                for (int j = 0; j < values.size(); j++) {

                                    String encodedValue = values.get(j);

                                    // URL-encodes the value for the URN, so "A & B" becomes
                                    // "A+%26+B". If the encoding failed, the raw value would be
                                    // kept.
                                    try {
                                        encodedValue = URLEncoder.encode(values.get(j), "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    String categoryText = "<div class='filter_value' data-name='" + escapeHtml(values.get(j)) + "'";

                                    // Clicking a value navigates to a filter URN built from the
                                    // table, the field id and the encoded value. The visible text
                                    // and the data-name attribute use the HTML-escaped value
                                    // instead.
                                    categoryText += " onclick=\"window.location.href='urn:norbera:all:" + table + ":filter:" + filters.get(i + 1) + "=" + encodedValue + "'\">" + escapeHtml(values.get(j)) + "</div>";

                                    holder[0] += categoryText;
                                }

                                holder[0] += "</div>";
                            }
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // escapeHtml4 leaves single quotes alone, but the attributes here are single-quoted, so '
        // becomes &#39;.
        return StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
    }

    boolean EP_DATA_FILTER(String holder[]) {
        holder[0] = "<div class='filters'>";

        //get the list of filters...
        EP_DATA_METADATA(holder);

        holder[0] += "</div>";

        return true;
    }

    /**
     * Adds each standard token only when from does not already contain it, and appends to to at
     * the same time so both lists stay index-aligned. Always returns true.
     */
    public boolean HashCodeStandardReplace(ArrayList<String> from, ArrayList<String> to) {
        String username = App.data().getUsername("urn:norbera:udent:userprofile");

        if (!from.contains("##CONFID##")) {
            from.add("##CONFID##");
            to.add(App.data().getCurrentConfid());
        }

        if (!from.contains("##USERNAME##")) {
            from.add("##USERNAME##");
            to.add(username);
        }

        if (!from.contains("##CURRENTID##")) {
            from.add("##CURRENTID##");
            to.add(tid);
        }

        if (!from.contains("##PLATFORM##")) {
            from.add("##PLATFORM##");
            to.add("Android");
        }

        if (!from.contains("##OS_VERSION##")) {
            from.add("##OS_VERSION##");
            to.add(String.valueOf(Build.VERSION.SDK_INT));
        }

        if (!from.contains("##MODEL##")) {
            from.add("##MODEL##");
            to.add(Build.MODEL);
        }

        return true;
    }

    /**
     * The three sections run in a fixed order and each appends to from and to, so later sections
     * see the pairs added earlier. For example, a description containing ##EP_DATA_FILTER##
     * receives the filter HTML, and the summary can embed ##EP_DATA_DESCRIPTION##. A section is
     * skipped when its hashCode key is absent or empty, and a hook that returns false maps its
     * token to "".
     */
    public boolean HashCodeReplace(HashMap<String, String> hashCode, ArrayList<String> from, ArrayList<String> to) {
        String holder[] = new String[1];

        String hash = hashCode.get("EP_DATA_FILTER");
        if( hash != null && hash.length() > 0 ) {
            if (EP_DATA_FILTER(holder)) {
                from.add("##EP_DATA_FILTER##");
                to.add(holder[0]);
            }
            else {
                from.add("##EP_DATA_FILTER##");
                to.add("");
            }
        }

        hash = hashCode.get("EP_DATA_DESCRIPTION");
        if( hash != null && hash.length() > 0) {
            holder = new String[1];
            // The standard tokens are appended before substitution, so the description can use
            // ##CONFID##, ##USERNAME##, ##CURRENTID##, ##PLATFORM##, ##OS_VERSION## and ##MODEL##.
            if( EP_DATA_DESCRIPTION(holder) ) {
                String username = App.data().getUsername("urn:norbera:udent:userprofile");
                String confid = App.data().getCurrentConfid();
                String platform = "Android";
                String os_version = String.valueOf(Build.VERSION.SDK_INT);
                String model = Build.MODEL;

                from.add("##CONFID##");
                to.add(confid);
                from.add("##USERNAME##");
                to.add(username);
                from.add("##CURRENTID##");
                to.add(tid);
                from.add("##PLATFORM##");
                to.add(platform);
                from.add("##OS_VERSION##");
                to.add(os_version);
                from.add("##MODEL##");
                to.add(model);

                // replaceEach needs froms and tos to be the same length, and throws
                // IllegalArgumentException otherwise. It replaces all tokens in one pass, so text
                // inserted for one token is not scanned again for other tokens.
                String froms[] = new String[from.size()];
                froms = from.toArray(froms);
                String tos[] = new String[to.size()];
                tos = to.toArray(tos);
                holder[0] = StringUtils.replaceEach(holder[0], froms, tos);

                from.add("##EP_DATA_DESCRIPTION##");
                to.add(holder[0]);
            }
            else {
                from.add("##EP_DATA_DESCRIPTION##");
                to.add("");
            }
        }

        hash = hashCode.get("EP_DATA_SUMMARY");
        if( hash != null && hash.length() > 0) {
            holder = new String[1];
            // The summary becomes a styled block only when it is non-empty and the
            // EP_SHOW_ABSTRACT_SUMMARY define is exactly "true". In every other case the token
            // maps to "".
            if( EP_DATA_SUMMARY(holder) ) {
                if( !holder[0].isEmpty() ) {
                    if( App.data().getDefine("EP_SHOW_ABSTRACT_SUMMARY").equals("true")) {
                        // The block uses the EP_LABEL_SUMMARY_TITLE define as its heading, then
                        // the summary text, then the EP_LABEL_SUMMARY_FOOTER define as a footer
                        // whose click opens a dialog through epView.
                        String html = String.format("<div style=\"margin-top:30px; margin-bottom:30px;\">\n" +
                                "    <div style=\"font-weight:600; margin-bottom:5px;\">%s</div>\n" +
                                "    <div style=\"\">%s</div>\n" +
                                "    <div style=\"text-align:right; font-size:small; color:#777; margin-top:10px;\" onclick=\"epView.OpenDialog('https://support.example/support/solutions/articles/24000093590');\">%s</div>\n" +
                                "</div>",
                                App.data().getDefine("EP_LABEL_SUMMARY_TITLE"),
                                holder[0],
                                App.data().getDefine("EP_LABEL_SUMMARY_FOOTER"));

                        String froms[] = new String[from.size()];
                        froms = from.toArray(froms);
                        String tos[] = new String[to.size()];
                        tos = to.toArray(tos);
                        // Replacement runs after formatting, so tokens inside the summary text or
                        // inside the label defines are filled in as well.
                        html = StringUtils.replaceEach(html, froms, tos);

                        from.add("##EP_DATA_SUMMARY##");
                        to.add(html);
                    } else {
                        from.add("##EP_DATA_SUMMARY##");
                        to.add("");
                    }
                }
                else {
                    from.add("##EP_DATA_SUMMARY##");
                    to.add("");
                }
            }
            else {
                from.add("##EP_DATA_SUMMARY##");
                to.add("");
            }
        }

        return true;
    }

    abstract boolean EP_DATA_DESCRIPTION(String holder[]);

    /**
     * AgendaDataMgr overrides this to put the session summary into holder[0].
     */
    public boolean EP_DATA_SUMMARY(String[] holder) {
        return true;    // Default implementation, can be overridden in subclasses
    }
}
