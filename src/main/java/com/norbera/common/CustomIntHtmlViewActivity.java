/*
 * Shows one table entry's HTML in a full-screen web view, after replacing its ##TOKEN##
 * placeholders, and links that page to native feed data, scan results and lifecycle events.
 * onCreate reads the entry id and options from the launching intent and splits off an optional "#"
 * subsection suffix. It then fetches the HTML through a CustomEPWebView2Handler and loads it after
 * DoStringReplacements fills in device, app and event values. Page scripts call the nested
 * EPFeedListener, which queries the feed table and answers by evaluating epFeed.GetResponse on the
 * UI thread through EvaluateJavascriptRunnable. While the screen is in front it observes
 * FeedDbData and runs its timer, so every feed update pushes epFeed.Update into the page, and
 * pause and resume reach scripts as epView.OnPause and epView.OnResume.
 */
package com.norbera.common;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.FeedTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.WebUtil;
import com.norbera.common.XmlData.FeedDbData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own web view handler, launch interface and UI-thread executor, so most callbacks
 * below either forward to the web view or return a fixed answer.
 */
public class CustomIntHtmlViewActivity extends NorbeRaActivity implements ActivityIndicatorInterface, ToastHandler, LaunchInterface,
        DefinesWebView.DefinesWebViewHandler, BaseEPWebView2Interface, Observer {

    private final String TAG = "CustomIntHtmlViewAct";

    /**
     * Raw "data" extra; DoStringReplacements parses it as a URN, and each value after the first
     * becomes an extra ##KEY## token.
     */
    protected String        mData;
    protected String        mDesc;
    /**
     * May arrive as "id#subsection"; onCreate keeps only the id part here.
     */
    protected String        uid;
    protected String        title;
    /**
     * Element id that is clicked once, after the page first finishes loading; subsectionOpened
     * records the click so later reloads don't repeat it.
     */
    protected String        subsectionId;
    protected ArrayList<String> mIdList;
    /**
     * Parallel lists: the token at index i in mOrigStrings is replaced by the value at the same
     * index in mReplStrings, so every append must add to both.
     */
    protected ArrayList<String>  mOrigStrings = new ArrayList<>();
    protected ArrayList<String>  mReplStrings = new ArrayList<>();
    protected boolean       bPost, subsectionOpened = false;
    /**
     * Table name; "custom" when the intent has none, and part of the preference key and the
     * ##EPTABLE## value.
     */
    protected String        mTable;
    /**
     * When non-empty, these terms are highlighted after each page load.
     */
    protected String        searchTerm = "";

    protected MediaData     mMediaData;
    protected MediaTable    mMediaTable;
    protected EPWebView2 mWebView;
    protected BaseEPWebView2Handler baseEPWebView2Handler;

    private HomeCustomJsInterface jsInterface;

    /**
     * Synchronized so concurrent callers share one instance; the preference key only matters on
     * the first call, and later keys are ignored.
     */
    protected synchronized HomeCustomJsInterface getJsInterface(String preferenceKey) {
        if (jsInterface == null) {
            jsInterface = new HomeCustomJsInterface(this, preferenceKey);
        }
        return jsInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // An exception while reading extras is logged and swallowed, and any field not yet
            // assigned keeps its earlier value.
            Bundle bundle = getIntent().getExtras();
            uid = bundle.getString("uid");

            if (bundle.getString("table") != null)
                mTable = bundle.getString("table");
            else
                mTable = "custom";

            if ( bundle.getString("data") != null)
                mData = bundle.getString("data");

            mIdList = bundle.getStringArrayList("idList");
            bPost = bundle.getBoolean("bPost");

            title = bundle.getString("title");
            mDesc = bundle.getString("desc");
            searchTerm = bundle.getString("searchTerm");
        }
        catch(Exception exp) {
            LogUtil.e(TAG, "onCreate: " + exp.getLocalizedMessage());
        }

        // Example: "map#floor2" becomes uid "map" and subsection "floor2"; "a#b#c" splits into
        // three parts, is rejected, and finish() is called.
        if (uid.contains("#")) {
            String[] errorMsg = new String[1];
            String[] uidOut = new String[1];
            String[] subsecOut = new String[1];
            if (ParseUidForSubSection(uid, uidOut, subsecOut, errorMsg)) {
                uid = uidOut[0];
                subsectionId = subsecOut[0];
                subsectionOpened = false;
            }
            else {
                LogUtil.d(TAG, "Error parsing custom view subsection: " + errorMsg[0]);
                finish();
            }
        }

        // The table named by mTable is cast to MediaTable, so a table of another type throws
        // ClassCastException here.
        mMediaTable = (MediaTable)App.data().getTable(mTable);
        mMediaTable.GetTableData(uid, mMediaData);

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        InterfaceMgr mInterfaceMgr = new InterfaceMgr(this);
        // The web view gets this activity for its handler, launch and interface roles;
        // "epFeedListener" is the name page scripts use to reach the feed methods below.
        mWebView = new EPWebView2( this, null, this, this, this, mInterfaceMgr);
        mWebView.addJavascriptInterface(new EPFeedListener(), "epFeedListener");
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Table "custom" and uid "map" give the key "PREF_custom_map", so each entry keeps its own
        // stored values; the page reaches the object as "Android".
        HomeCustomJsInterface jsInterface = getJsInterface("PREF_" + mTable + "_" + uid);
        if (jsInterface != null) {
            mWebView.addJavascriptInterface(jsInterface, "Android");
        }

        mWebView.SetHandler(this);
        baseEPWebView2Handler = new CustomEPWebView2Handler(uid, "", this, mInterfaceMgr);
        String[] html = new String[1];
        String[] errorMsg = new String[1];

        // Try and retrieve/load the HTML
        if (baseEPWebView2Handler.GetHTML(html, errorMsg)) {

            // Set the description on the App
            App.data().setDesc(mTable + ":" + uid, html[0]);
            // The description stored on App is the raw HTML, while the page that loads is the copy
            // with its tokens replaced.
            mWebView.LoadHTMLPage(DoStringReplacements(html[0], true));

        } else {
            // When fetching fails, the error text itself becomes the page and still goes through
            // token replacement.
            html[0] = "Unable to load content " + errorMsg[0];
            mWebView.LoadHTMLPage(DoStringReplacements(html[0], true));
        }

        layout.addView(mWebView);
        setContentView(layout);

        // Counts one view of this entry in the user profile each time the activity is created.
        UserProfileHelper.incrementViewed(App.data().getUserProfile(), "privt", "custom", uid);
    }

    /**
     * Appends every token and value pair to the shared lists, then, only when bCustom is true,
     * replaces all tokens in a single StringUtils.replaceEach pass. That pass does not rescan
     * inserted text, and it skips any pair whose value is null, such as an empty lookup result,
     * which leaves that token in the page. With bCustom false the HTML comes back unchanged.
     */
    protected String DoStringReplacements(String html, boolean bCustom) {
        // Load the common js/css files
        mOrigStrings.add("##JQUERY_PATH##");
        mReplStrings.add("file:///android_asset/jquery/");
        mOrigStrings.add("##JQUERY_SCRIPTBLOCK##");
        mReplStrings.add("<script src=\"file:///android_asset/jquery/jquery-3.6.1.min.js\"></script>");

        // Add root paths for common (shared) assets
        mOrigStrings.add("##933_JQUERY_PATH##");
        mReplStrings.add("file:///android_asset/common/jquery/");
        mOrigStrings.add("##933_JQUERY_FILEPATH##");
        mReplStrings.add("file:///android_asset/common/jquery/jquery-3.6.1.min.js");
        mOrigStrings.add("##933_COMMON_PATH##");
        mReplStrings.add("file:///android_asset/common/");

        mOrigStrings.add("##JQM_PATH##");
        mReplStrings.add("file:///android_asset/jquery/");
        // The value for ##PLATFORM## is the "Android" added just below, which keeps the two lists
        // aligned.
        mOrigStrings.add("##PLATFORM##");

        mReplStrings.add("Android");
        mOrigStrings.add("##OS_VERSION##");
        // The numeric API level, such as "33", not a release name.
        mReplStrings.add(String.valueOf(Build.VERSION.SDK_INT));
        mOrigStrings.add("##MODEL##");
        mReplStrings.add(Build.MODEL);

        // String Replacements from Defines
        mOrigStrings.add("##ORGID##");
        mReplStrings.add(App.data().getDefine("EP_ORG_NAME"));
        mOrigStrings.add("##EPTABLE##");
        mReplStrings.add(mTable);
        mOrigStrings.add("##CURRENTID##");
        mReplStrings.add(uid);

        mOrigStrings.add("##APP_ICON##");
        mReplStrings.add(App.data().getDownloadLibraryManager().getEventStaticImagePath("icon.png"));
        mOrigStrings.add("##APP_NAME##");
        mReplStrings.add(App.data().getDefine("CONFERENCE_NAME"));
        mOrigStrings.add("##APP_DATES##");
        // The ##APP_DATES## value has the form "<start>-<stop>, <year>". The year is the first
        // four characters of the start value, so the date strings must begin with the year. If
        // either define is empty, the first and last agenda days are used instead, and with no
        // agenda days the token becomes an empty string.
        String strDates = "";
        String startDate = App.data().getDefine("EP_START_DATE");
        String stopDate = App.data().getDefine("EP_STOP_DATE");
        if ( (startDate.length() > 0) && (stopDate.length() > 0) ) {
            strDates = EPUtility.GetLocalizedShortDate2(startDate) + "-";
            strDates += EPUtility.GetLocalizedShortDate2(stopDate) + ", ";
            strDates += startDate.substring(0,4);
        }
        else {
            AgendaTable agendaTable = (AgendaTable)App.data().getTable("agenda");
            int numDays = agendaTable.GetNumDays2();
            if (numDays > 0) {
                String firstDate = agendaTable.GetDayDate2(0);
                // numDays - 1 is the index of the last day, so a one-day agenda uses the same date
                // for both ends.
                String lastDate = agendaTable.GetDayDate2(numDays-1);
                strDates = EPUtility.GetLocalizedShortDate2(firstDate) + "-";
                strDates += EPUtility.GetLocalizedShortDate2(lastDate) + ", ";
                strDates += firstDate.substring(0,4);
            }
        }
        mReplStrings.add(strDates);

        // Add any "?data" custom values
        if(mData!= null && !mData.isEmpty()) {
            ArrayList<String> vals = new ArrayList<>();
            if(EPUtility.ParseURN(mData, "custom", "data-id", vals)) {
                for( int i = 1 ; i < vals.size() ; i++ ) {
                    String[] key = new String[1];
                    String[] val = new String[1];
                    if( EPUtility.ParseURNValue(vals.get(i), key, val)) {
                        mOrigStrings.add("##" + key[0].toUpperCase() + "##");
                        mReplStrings.add(val[0]);
                    }
                }
            }
        }

        if (bCustom)
            html = StringUtils.replaceEach(html, mOrigStrings.toArray(new String[0]), mReplStrings.toArray(new String[0]));

        return html;
    }

    @Override
    public void onBackPressed() {
        // While the event-inactive screen is showing, back is swallowed so the user can't leave
        // it; onKeyDown applies the same rule because the back key can arrive by either route.
        if (App.data().isEventInactive() && App.data().showingEventInactive()) {
            return;
        }

        super.onBackPressed();

        // Zero resource ids turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK && App.data().isEventInactive() && App.data().showingEventInactive() ) {
            //do nothing
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Results come back through one-element out arrays. String.split drops trailing empty strings,
     * so "abc#" yields one part and is rejected, while "#abc" yields two parts and gives an empty
     * id with subsection "abc".
     */
    public boolean ParseUidForSubSection(String curId, String[] outCurId, String[] outSubsecId, String[] errorMsg) {
        if (curId.contains("#")) {
            String[] vals = curId.split("#");
            if (vals.length == 2) {
                outCurId[0] = vals[0];
                outSubsecId[0] = vals[1];
                return true;
            }
            else {
                errorMsg[0] = "Invalid subsection id structure";
                return false;
            }
        }
        else {
            errorMsg[0] = "Nonexistent subsection id";
            return false;
        }
    }

    /**
     * Can return null; every feed method then replies to the page with a failure.
     */
    public FeedTable GetFeedTable() {
        return FeedDbData.Get().GetFeedTable();
    }

    /**
     * Page scripts call these methods off the UI thread, so each reply is posted through the web
     * view's launch interface instead of being evaluated directly.
     */
    public class EPFeedListener {
        public EPFeedListener() {
        }

        /** Gets a Feed822 from the GetFeedTable manager */
        @JavascriptInterface
        public void Get(String data, String reqType, String ts, String epTable, String refType, String refTypeId, String idx, String start, String stop, String rank, String limit) {
            // When refType is the JavaScript string "undefined", the page used the short form, and
            // ts and epTable are parsed as the ts and limit of the four-argument Get. A
            // non-numeric value throws NumberFormatException.
            if (refType != null && refType.equals("undefined")) {
                Get(data, reqType, Integer.parseInt(ts), Integer.parseInt(epTable));
            } else {
                ArrayList<Map<String, String>> outResp = new ArrayList<>();
                FeedTable feedTable = GetFeedTable();
                if (feedTable != null) {
                    String[] feedLatest = new String[1];
                    // On success outResp holds one map per row, and each row becomes one JSON
                    // object in the "val" array.
                    if (feedTable.GetFeed822(outResp, data, reqType, ts, epTable, refType, refTypeId, idx, start, stop, rank, limit, feedLatest)) {
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < outResp.size(); i++) {
                            JSONObject jsonObject = new JSONObject(outResp.get(i));
                            jsonArray.put(jsonObject);
                        }

                        // The reply echoes every request parameter next to the rows, so the page
                        // can match it to its request.
                        Map<String, Object> tempMap = new HashMap<>();
                        tempMap.put("feedtype", reqType);
                        tempMap.put("ts", ts);
                        tempMap.put("eptable", epTable);
                        tempMap.put("type", refType);
                        tempMap.put("typeid", refTypeId);
                        tempMap.put("idx", idx);
                        tempMap.put("start", start);
                        tempMap.put("stop", stop);
                        tempMap.put("rank", rank);
                        tempMap.put("limit", limit);
                        tempMap.put("val", jsonArray);

                        // These substitutions come after the map is built, so they only change the
                        // arguments of the format call below; otherwise String.format would print
                        // "null".
                        if (reqType == null) {
                            reqType = "";
                        }
                        if (ts == null) {
                            ts = "";
                        }
                        if (epTable == null) {
                            epTable = "";
                        }
                        if (refType == null) {
                            refType = "";
                        }
                        if (refTypeId == null) {
                            refTypeId = "";
                        }
                        if (idx == null) {
                            idx = "";
                        }
                        if (start == null) {
                            start = "";
                        }
                        if (stop == null) {
                            stop = "";
                        }
                        if (rank == null) {
                            rank = "";
                        }
                        if (limit == null) {
                            limit = "";
                        }

                        // The JSON is prepared by EPUtility before it is placed inside a
                        // single-quoted script argument.
                        String jsonStr = new JSONObject(tempMap).toString();
                        jsonStr = EPUtility.PrepareJsonStringForJavascriptCommand(jsonStr);
                        // The final true or false tells the page whether the query succeeded;
                        // failure replies carry an empty payload.
                        String js = String.format("epFeed.GetResponse('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', true);", data, reqType, ts, epTable, refType, refTypeId, idx, start, stop, rank, limit, limit, jsonStr);
                        mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(js));
                    } else
                        mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(String.format("epFeed.GetResponse('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', false);", data, reqType, ts, epTable, refType, refTypeId, idx, start, stop, rank, limit, limit, "")));
                }
                else
                    mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(String.format("epFeed.GetResponse('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', false);", data, reqType, ts, epTable, refType, refTypeId, idx, start, stop, rank, limit, limit, "")));
            }
        }

        /** Gets a Feed from the GetFeedTable manager */
        @JavascriptInterface
        public void Get(String callbackId, String type, int ts, int limit) {
            // Short form: reads up to limit rows of type newer than ts through FeedTable.GetFeed
            // and answers through the same epFeed.GetResponse callback.
            ArrayList<Map<String, String>> outResp = new ArrayList<>();

            FeedTable feedTable = GetFeedTable();
            if (feedTable != null) {
                if (feedTable.GetFeed(type, outResp, ts, limit)) {

                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < outResp.size(); i++) {
                        JSONObject jsonObject = new JSONObject(outResp.get(i));
                        jsonArray.put(jsonObject);
                    }
                    Map<String, Object> tempMap = new HashMap<>();
                    tempMap.put("feedtype", type);
                    tempMap.put("ts", String.valueOf(ts));
                    tempMap.put("limit", String.valueOf(limit));
                    tempMap.put("val", jsonArray);
                    // escape string
                    String jsonStr = new JSONObject(tempMap).toString();
                    jsonStr = EPUtility.PrepareJsonStringForJavascriptCommand(jsonStr);

                    // Here ts and limit are ints, so they are formatted with %d but still passed
                    // as quoted strings.
                    String js = String.format("epFeed.GetResponse('%s', '%s', '%d', '%d', '%s', true);", callbackId, type, ts, limit, jsonStr);
                    mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(js));
                }
                else {
                    String js = "epFeed.GetResponse('" + callbackId + "', '" + type + "', '" + ts + "', '" + limit + "', '', false);";
                    mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(js));
                }
            } else {
                String js = "epFeed.GetResponse('" + callbackId + "', '" + type + "', '" + ts + "', '" + limit + "', '', false);";
                mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(js));
            }
        }
    }

    /**
     * Holds one script so it can be posted to the UI thread; evaluateJavascript is given a null
     * callback, so any result is discarded.
     */
    public class EvaluateJavascriptRunnable implements Runnable {

        String code;

        public EvaluateJavascriptRunnable(String code) {
            this.code = code;
        }

        @Override
        public void run() {
            mWebView.evaluateJavascript(code, null);
        }
    }

    void NotifyOnPause() {
        // Sent only when the handler reports the CREATEEPVIEW hash code, so pages that never set
        // up epView get no epView calls.
        if (baseEPWebView2Handler.HasHashCode("CREATEEPVIEW")) {
            String strEvent = String.format("epView.OnPause();");
            mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(strEvent));
        }
    }

    void NotifyOnResume() {
        if (baseEPWebView2Handler.HasHashCode("CREATEEPVIEW")) {
            String strEvent = String.format("epView.OnResume();");
            mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(strEvent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        onResumeActions();

        // For "scanhunt", a scan result stored on App is replayed as an activity result;
        // onActivityResult clears it first, so a resume delivers it only once.
        if (uid.equals("scanhunt")) {
            Intent data = App.data().GetQRViewResult(EPViewListener.EP_VIEW_DATA_REQUEST);
            if (data != null) {
                onActivityResult(EPViewListener.EP_VIEW_DATA_REQUEST, RESULT_OK, new Intent(data));
            }
        }
    }

    @Override
    protected void onTabResume() {
        // Runs the same resume work when the activity is shown as a tab.
        super.onTabResume();

        onResumeActions();
    }

    /**
     * FeedDbData.Get() is shared, so each registration here must be matched by deleteObserver in
     * onPauseActions, or a paused screen would keep getting updates. Observable.addObserver
     * ignores an observer already present, so a repeated resume adds no duplicate.
     */
    private void onResumeActions() {
        NotifyOnResume();

        FeedDbData feedDbData = FeedDbData.Get();
        feedDbData.addObserver(this);
        feedDbData.StartTimer();

        LogUtil.i("CustomIntHtmlViewActivity", "Observer added to FeedDbData count:" + feedDbData.countObservers());
    }

    @Override
    protected void onPause() {
        super.onPause();

        onPauseActions();
    }

    @Override
    protected void onTabPause() {
        super.onTabPause();

        onPauseActions();
    }

    private void onPauseActions() {
        NotifyOnPause();

        // Checked first so that pausing does not call Get() when no FeedDbData exists.
        if (!FeedDbData.isNull()) {
            FeedDbData feedDbData = FeedDbData.Get();
            feedDbData.deleteObserver(this);
            feedDbData.StopTimer();

            LogUtil.i("CustomIntHtmlViewActivity", "Observer removed from FeedDbData count:" + feedDbData.countObservers());
        }
    }

    /**
     * Lets outside code run the resume or pause work without an Activity lifecycle event.
     */
    public void PublicResume() {
        onResumeActions();
    }

    public void PublicPause() {
        onPauseActions();
    }

    public void PageFinished(WebView view, String url) {
        // Highlighting waits 1000 ms after load. The Handler binds to the calling thread's looper,
        // which here is the thread that reports page completion.
        if (searchTerm != null && searchTerm.length() > 0) {
            // highlight the search terms after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String searchJs = WebUtil.SplitSearchTermsAndHighlightJs(searchTerm, "true");
                    if (searchJs.length() > 0) {
                        runOnUiThread(new EvaluateJavascriptRunnableWebView(mWebView, searchJs));
                    }
                }
            }, 1000);
        }
    }

    /**
     * WebLoad and WebLink accept every URL.
     */
    public boolean WebLoad(String url) {
        return true;
    }

    public boolean WebLink(String url) {
        return true;
    }

    /**
     * Hands the URN to NorbeRaLaunchFactory and returns its result.
     */
    public boolean Launch(String eptable) {
        return NorbeRaLaunchFactory.LaunchURN(this, eptable);
    }

    public void WebViewCreated(WebView view) {

    }

    public void WebError() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stored result is cleared first so onResume cannot replay it. The payload is
        // {"rawdata": scanned text}, and the "err" extra goes through toJsStringLiteral, so a
        // missing error arrives in the page as the string 'null'.
        if (requestCode == EPViewListener.EP_VIEW_DATA_REQUEST) {
            App.data().SetQRViewResult(null, EPViewListener.EP_VIEW_DATA_REQUEST);

            if (resultCode == RESULT_OK && data != null) {

                HashMap<String, String> data_json = new HashMap<>();
                data_json.put("rawdata", data.getStringExtra("data"));

                String dataJsonStr;
                try {
                    dataJsonStr = EPUtility.MapToJSONObject(data_json).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                dataJsonStr = EPUtility.PrepareJsonStringForJavascriptCommand(dataJsonStr);
                String js = String.format("epView.OnResult(true, '%s', %s);", dataJsonStr, toJsStringLiteral(data.getStringExtra("err")));
                Log.d(TAG, "qrqrqr Calling execute: " + js);

                mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(js));
            } else {
                // A cancelled or empty result still calls epView.OnResult, with false and a fixed
                // message.
                mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(String.format("epView.OnResult(false, 'no results', 'Error: no result returned from activity');")));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void PostMessage(String message) {

    }

    @Override
    public void Close() {
        // Lets the page close the screen.
        finish();
    }

    @Override
    public void startActivityIndicator(String text) {

    }

    @Override
    public void stopActivityIndicator() {

    }

    @Override
    public void Redraw(String id) {
        // The id is ignored and the whole web view redraws.
        mWebView.Redraw();
    }

    @Override
    public void onContentLoadFinished(WebView view, String url) {

    }

    @Override
    public boolean HashCodeReplace(HashMap<String, String> hashData,
                                   ArrayList<String> orig_strings,
                                   ArrayList<String> repl_strings) {

        // Accepts the hash data without adding any replacement pairs.
        return true;
    }

    @Override
    public boolean LoadURN(String urn) {
        return true;
    }

    @Override
    public void HeightUpdated(int height) {

    }

    @Override
    public boolean UseWidget(String urn) {
        return true;
    }

    @Override
    public boolean LoadURN(String urn, String cmdid) {
        return true;
    }

    @Override
    public void executeOnUIThread(Runnable runnable) {
        // Every script evaluation in this class is routed through runOnUiThread.
        runOnUiThread(runnable);
    }

    @Override
    protected boolean blockManifestUpdatePrompt() {
        return false;
    }

    @Override
    public EPWebView2 GetWebView() {
        return mWebView;
    }

    @Override
    public void OnCancel() {

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        PageFinished(view, url);

        // Clicks the subsection element once, on the first load only; subsectionOpened stops
        // reloads from clicking it again.
        if ((subsectionId != null && !subsectionId.equals("")) && !subsectionOpened) {
            // Open the specific subsection for this uid...
            String javascript = "document.getElementById(" + toJsStringLiteral(subsectionId) + ").click();";
            mWebView.RunJavascript(javascript);
            subsectionOpened = true;
        }
    }

    @Override
    public boolean HashCodeStandardReplace(ArrayList<String> orig_strings, ArrayList<String> repl_strings) {
        return true;
    }

    /**
     * JSONObject.quote escapes backslashes, double quotes and control characters and wraps the
     * text in double quotes. Those outer quotes are removed, single quotes and the U+2028/U+2029
     * line separators are escaped, and the body is wrapped in single quotes. Example: it's becomes
     * 'it\'s', and null becomes 'null'.
     */
    private static String toJsStringLiteral(String value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        String body = quoted.substring(1, quoted.length() - 1)
                .replace("'", "\\'")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        return "'" + body + "'";
    }

    void UpdateFeed() {
        // Pushed only to pages whose handler reports CREATEEPFEED, which prompts the page to fetch
        // fresh feed data through epFeedListener.
        if (baseEPWebView2Handler.HasHashCode("CREATEEPFEED")) {
            LogUtil.i(TAG, "update: FeedDbData");
            String strEvent = String.format("epFeed.Update();");
            mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(strEvent));
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications from any other Observable are ignored.
        if (observable instanceof FeedDbData) {
            UpdateFeed();
        }
    }

    @Override
    public void displayToast(String message, View toastView) {
        // The activity doesn't handle showing the toast
        return;
    }
}
