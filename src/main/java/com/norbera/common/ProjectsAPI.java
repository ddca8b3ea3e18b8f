/*
 * Answers project and event queries from a web API and turns the results into event summaries for
 * a caller-supplied handler. Each public query stores its action and search term in fields and
 * calls getAndReturnData, which uses a cached store result when one exists and otherwise POSTs
 * form parameters. The response arrives in ProjectPostHandler, and the JSON array carried in the
 * parsed XML goes to returnResults. returnResults builds icon URLs, formatted dates, a date range,
 * a downloaded flag and a manifest path for each event. Because the current action, term and data
 * are instance fields, one instance serves one request at a time.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norbera.common.Manifest.BaseManifest;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsAPI {
    private static final String TAG = "ProjectsAPI";
    /**
     * Sent with every request as appversion, and compared with an event's appversion in Express
     * editions.
     */
    private static final String EP_APP_VERSION = "9.3.8";
    /**
     * On success data holds a JSON array string. On failure data holds the error code and err
     * holds the readable message, except in the app-update case, where data is empty and err is
     * "updateapp".
     */
    public interface ProjectsAPIResponseHandler {
        void projectsApiResponse(boolean success, String data, String err);
    }
    /**
     * Overwritten by each query and read later by the asynchronous response path, so overlapping
     * queries on one instance would mix results.
     */
    private String currentSearchterm, currentAction, currentData;
    private ProjectsAPIResponseHandler mHandler;
    private ProjectsAPIStore mStore;
    public ProjectsAPI(ProjectsAPIResponseHandler handler) {
        mHandler = handler;
        mStore = ProjectsAPIStore.getStore();
    }
    public void getEventsByOrgid(String orgid) {
        currentAction = "get_events_by_orgid";
        currentSearchterm = orgid;
        getAndReturnData();
    }
    public void getEventsByParentConfid(String confid) {
        currentAction = "get_events_by_parent_confid";
        currentSearchterm = confid;
        getAndReturnData();
    }
    public void getEventByConfid(String confid) {
        currentAction = "get_event_by_confid";
        currentSearchterm = confid;
        getAndReturnData();
    }
    public void getEventByCode(String code) {
        currentAction = "get_event_by_code";
        currentSearchterm = code;
        getAndReturnData();
    }
    /**
     * The manifest-version query skips the cache in getAndReturnData and always goes to the
     * network.
     */
    public void getManifestVersion(String confid) {
        currentAction = "get_manifest_data_version";
        currentSearchterm = confid;
        getAndReturnData();
    }
    private void getAndReturnData() {
        String sResult = null;
        if (! currentAction.equals("get_manifest_data_version")) {
            sResult = mStore.getSearchData(currentAction, currentSearchterm);
        }
        // A cache hit calls the handler synchronously on the caller's thread; a miss answers later
        // through ProjectPostHandler.
        if (sResult != null) {
            currentData = sResult;
            returnResults();
        } else {
            ProjectsAPI.this.postRequest();
        }
    }
    public void postRequest() {
        // With no connection the handler gets the "not_connected" failure at once, and no request
        // is made.
        if (! ConnectivityUtil.isOnline()) {
            returnFailure("not_connected", "Not connected to internet. Check your connection and try again.");
            return;
        }

        String webApiUrl = GetWebApiUrl();
        String confid = App.data().getCurrentConfid();
        String alphabetical = App.data().getDefine("EP_EVENT_DOWNLOAD_ALPHABETICAL");
        String domain = App.data().getDefine("PROJECT_DOMAIN");
        if (domain.length() == 0) {
            domain = App.data().getDefine("ROOT_DOMAIN")
                    .replace("https://", "")
                    .replace("http://", "")
                    .replace("/", "");
        }

        // The no-argument Handler constructor binds to the calling thread's Looper, so postRequest
        // must run on a thread that has one, and responses are handled on that thread.
        HttpConnection conn = new HttpConnection(new ProjectsAPI.ProjectPostHandler());
        conn.SetTimeout(5000);
        String proof = App.data().defines().isProof() ? "true" : "false";

        // Parallel lists: the name at index i pairs with the value at index i, so each add must be
        // made in matching pairs.
        ArrayList<String> param_names = new ArrayList<String>();
        ArrayList<String> param_values = new ArrayList<String>();

        param_names.add("interface");
        param_values.add("project");

        param_names.add("action");
        param_values.add(currentAction);

        param_names.add("confid");
        param_values.add(confid);

        param_names.add("domain");
        param_values.add(domain);

        // Generated credentials are sent as form fields.
        param_names.add("username");
        param_values.add(EPUtility.genAuthParam1());

        param_names.add("password");
        param_values.add(EPUtility.genAuthParam2());

        param_names.add("searchterm");
        param_values.add(currentSearchterm);

        param_names.add("alphabetical");
        param_values.add(alphabetical);

        param_names.add("proof");
        param_values.add(proof);

        param_names.add("appversion");
        param_values.add(EP_APP_VERSION);

        Log.d("ProjectsAPI", "|_|_|" + " POSTing " + webApiUrl);
        conn.post(webApiUrl, param_names, param_values, "", "ProjectsAPI " + currentSearchterm);
    }

    private String GetWebApiUrl() {
        String rootDomain = App.data().getDefine("ROOT_DOMAIN");
        return rootDomain + "web/api.php";
    }

    private void returnResults() {
        JSONArray data = null;
        try {
            // The data must be a JSON array; an object or any other text ends in the
            // "json_invalid" failure.
            data = new JSONArray(currentData);
        } catch (JSONException e) {
            e.printStackTrace();
            returnFailure("json_invalid", "JSON parse error");
            return;
        }

        // An empty array counts as success and is passed through unchanged.
        if(data.length() == 0){
            mHandler.projectsApiResponse(true, currentData, "");
        }
        else
        {
            boolean isProof = App.data().defines().isProof();
            JSONArray finalData = new JSONArray();
            try {
                // The handler is called once after each event is appended, with the whole list
                // built so far. A caller therefore receives a growing array, and the last call
                // holds every accepted event.
                for (int i = 0; i < data.length(); i ++) {
                    JSONObject obj = (JSONObject) data.get(i);

                    // A data_version object is the manifest-version answer. It is returned alone
                    // and stops the loop.
                    if (obj.has("data_version")) {
                        finalData.put(obj);
                        mHandler.projectsApiResponse(true, finalData.toString(), "");
                        break;
                    }
                    // An object lacking confid or appname stops the loop. Its err and msg are
                    // forwarded when present, otherwise a generic failure is sent, and events
                    // already reported stay with the caller.
                    if (!obj.has("confid") || !obj.has("appname")) {
                        if (obj.has("err") && obj.has("msg")) {
                            returnFailure(obj.get("err").toString(), obj.get("msg").toString());
                            break;
                        }

                        returnFailure("exception", "JSON object parse error");
                        break;
                    }

                    String confid = obj.get("confid").toString();
                    String title = obj.get("appname").toString();

                    // Express editions ask for an app update when the event needs a newer app version
                    if (App.data().getDefine("EP_EDITION").equals("Express")) {
                        if (obj.has("appversion")) {
                            String appversion = obj.get("appversion").toString();
                            final int[] result = new int[1];
                            // CompareAppVersions fills result[0]. If the comparison fails, that is
                            // only logged and the event is processed; a negative result stops the
                            // loop with "updateapp".
                            if (!EPUtility.CompareAppVersions(EP_APP_VERSION, appversion, result, false)) {
                                LogUtil.e(TAG, "Unable to compare app versions: local=" + EP_APP_VERSION + ", remote="
                                        + appversion);
                            } else {
                                if (result[0] < 0) {
                                    mHandler.projectsApiResponse(false, "", "updateapp");
                                    break;
                                }
                            }
                        }
                    }

                    // The org-name branch builds the icon from the app's own domain with an empty
                    // protocol. Otherwise the event's orgid and domain are used with https, or
                    // http for local hosts on port 8888, and the event data is stored through
                    // setEventData.
                    String orgName = "";
                    String icon = "";
                    String domain = App.data().defines().getDomain();
                    String protocol = "";

                    if (obj.has("orgname")) {
                        // Build path from the org name
                        orgName = obj.get("orgname").toString();

                        icon = protocol
                                + domain
                                + "/doc/clients/"
                                + orgName + "/"
                                + confid
                                + (EPUtility.useHighDensity() ? "/event_static_images/icon@2x.png" : "/event_static_images/icon.png");
                    } else {
                        // Build path from the org id and the event's domain
                        orgName = obj.get("orgid").toString();
                        // This branch needs the orgid, domain, projectid and appversion keys. A
                        // missing key throws JSONException, which ends the loop with the generic
                        // failure.
                        domain = obj.get("domain").toString();
                        String projectid = obj.get("projectid").toString();

                        String appversion = obj.get("appversion").toString();
                        App.data().setEventData(confid, confid, domain, appversion);

                        protocol = "https://";
                        if (domain.contains("localhost:8888") || domain.contains("local:8888")) {
                            protocol = "http://";
                        }

                        icon = protocol
                                + domain
                                + "/doc/clients/"
                                + orgName + "/"
                                + confid
                                + (EPUtility.useHighDensity() ? "/event_static_images/icon@2x.png" : "/event_static_images/icon.png");
                    }

                    // startdate and enddate are required. A "/" in the start date selects the
                    // MM/dd/yyyy input format, otherwise yyyy-MM-dd is used, and the output reads
                    // "MMM dd - MMM dd, yyyy".
                    String sDateStart = obj.get("startdate").toString();
                    String sDateEnd = obj.get("enddate").toString();

                    String dates = "";
                    if (sDateStart.contains("/")) {
                        dates = EPUtility.DateStrToDateStr(sDateStart, "MM/dd/yyyy", "MMM dd")
                                + " - " + EPUtility.DateStrToDateStr(sDateEnd, "MM/dd/yyyy", "MMM dd, yyyy");
                    } else {
                        dates = EPUtility.DateStrToDateStr(sDateStart, "yyyy-MM-dd", "MMM dd")
                                + " - " + EPUtility.DateStrToDateStr(sDateEnd, "yyyy-MM-dd", "MMM dd, yyyy");
                    }

                    String dateRange = getDateRange(sDateStart, sDateEnd);
                    String downloaded = "false";
                    // downloaded is the string "true" only when a manifest for this confid already
                    // exists locally.
                    BaseManifest mf = new BaseManifest(confid);
                    if (mf.manifestExists()) {
                        downloaded = "true";
                    }

                    // Proof builds point at data/data_proof/manifest.xml, and other builds at
                    // data/manifest.xml, under the same client path as the icon.
                    String eventPath = protocol
                            + domain
                            + "/doc/clients/"
                            + orgName
                            + "/"
                            + confid
                            + (App.data().defines().isProof() ? "/data/data_proof/" : "/data/")
                            + "manifest.xml";

                    // This check runs after setEventData, so a skipped proof event has already had
                    // its data stored. Express editions fail the whole response, while other
                    // editions just skip the event.
                    if (obj.has("master_state")) {
                        String master_state = obj.get("master_state").toString();
                        if (!isProof && master_state.equals("proof")) {
                            if (App.data().getDefine("EP_EDITION").equals("Express")) {
                                returnFailure("Proof error", "Proof events cannot be loaded");
                                break;
                            } else {
                                continue;
                            }
                        }
                    }

                    // Each returned event has seven string keys: confid, icon, title, dates,
                    // dateRange, downloaded and eventPath.
                    JSONObject finalObj = new JSONObject();
                    finalObj.put("confid", confid)
                            .put("icon", icon)
                            .put("title", title)
                            .put("dates", dates)
                            .put("dateRange", dateRange)
                            .put("downloaded", downloaded)
                            .put("eventPath", eventPath);

                    finalData.put(finalObj);
                    LogUtil.d(TAG, "Returning: " + finalData.toString());
                    mHandler.projectsApiResponse(true, finalData.toString(), "");
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                returnFailure("exception", "JSON object parse error");
            }
        }
    }

    private void returnFailure(String err, String msg) {
        LogUtil.e(TAG, "returnFailure: " + msg);
        mHandler.projectsApiResponse(false, err, msg);
    }

    private String getDateRange(String sDateStart, String sDateEnd) {
        // Check to see which date format we are using, MM/dd/yyyy or yyyy-MM-dd
        int result1 = 0;
        int result2 = 0;
        String today = "";
        String sDateRange = "";

        // A null date gives an empty range instead of a classification.
        if (sDateStart == null || sDateEnd == null) {
            return sDateRange;
        }

        // Today is formatted in the same pattern as the event dates, so the matching comparison
        // helper can compare like with like.
        if (sDateStart.contains("/")) {
            today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
            result1 = EPUtility.CompareDate(sDateStart, today);
            result2 = EPUtility.CompareDate(today, sDateEnd);
        } else {
            today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            result1 = EPUtility.CompareDate2(sDateStart, today);
            result2 = EPUtility.CompareDate2(today, sDateEnd);
        }

        // Only a return of exactly 1 counts. The start check wins over the end check, and any
        // other pair of results is classed as ongoing.
        if (result1 == 1) {
            sDateRange = "upcoming";
        } else if (result2 == 1) {
            sDateRange = "past";
        } else {
            sDateRange = "ongoing";
        }

        return sDateRange;
    }

    private class ProjectPostHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // what 1 is an HTTP error and what 2 is a finished connection; other codes reach only
            // the base handler.
            switch (msg.what) {
                case 1: // HTTP error
                    LogUtil.e(TAG, "HttpConnection error: " + msg);
                    returnFailure("http_err", "HttpConnection error: " + msg);
                    break;
                case 2: // connection complete
                    @SuppressWarnings("unchecked")
                    Map<String,List<String>> headconn = (Map<String, List<String>>) msg.obj;
                    // The response body is the first entry of the "connData" list in the header
                    // map.
                    List<String> sc = headconn.get("connData");
                    String temp = sc.get(0);
                    if( temp != null ) {
                        try {
                            InputStream ins = new ByteArrayInputStream(temp.getBytes("UTF-8"));
                            ResponseXml xml = new ResponseXml();

                            // ResponseXml unwraps the body, and its data field holds the JSON text
                            // that returnResults parses again.
                            if( xml.Parse( ins ) ) {
                                JSONArray json = null;
                                try {
                                    json = new JSONArray(xml.data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    returnFailure("json_data_invalid", "ResponseXml parse failure");
                                }

                                if (json != null) {
                                    int count = json.length();
                                }

                                currentData = xml.data;
                                returnResults();
                            }
                            else
                            {
                                returnFailure("xml_invalid", "ResponseXml parse failure");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            returnFailure("encoding_unsupported", "UnsupportedEncodingException: " + e.getLocalizedMessage());

                        }
                    }
                    break;
            }

            // The base Handler is called for every message after the switch.
            super.handleMessage(msg);
        }
    }
}
