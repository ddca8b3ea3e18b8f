/*
 * Serves table records to page script in an EPWebView2. Get and GetTableData look up a named table
 * through App data and load one record by dataId. They answer by evaluating an epTable callback on
 * the UI thread, passing the record's fields as a JSON string with a success flag. Loaded records
 * are cached per table name and id behind weak references, so a repeat request reuses a record
 * while something else still holds it and reloads it otherwise.
 */
package com.norbera.common;

import android.webkit.JavascriptInterface;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Table.EPTable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EPTableListener {

    protected EPWebView2 epWebView2;
    protected LaunchInterface launchInterface;
    /**
     * Keyed by the table name concatenated with the data id, e.g. "agenda" and "42" give
     * "agenda42"; the values are weak, so the cache alone never keeps a record alive.
     */
    protected Map<String, WeakReference<TableData>> mTableIdDataMap;

    public EPTableListener(EPWebView2 epWebView, LaunchInterface launchInterface)
    {
        this.mTableIdDataMap = new HashMap<>();
        this.epWebView2 = epWebView;
        this.launchInterface = launchInterface;
    }

    //-------------------------- Get -----------------------------

    @JavascriptInterface
    public void Get(String callbackId, String tableName, String dataId)
    {
        EPTable table = App.data().getTable(tableName);
        TableData tableData;

        // An entry whose reference has been cleared falls through and is reloaded, and the fresh
        // record overwrites the stale entry.
        if (mTableIdDataMap.containsKey(tableName+dataId) && mTableIdDataMap.get(tableName+dataId).get() != null) {
            tableData = mTableIdDataMap.get(tableName+dataId).get();
        }
        else if (table != null) {
            tableData = table.createDataObject();
            //  Initialize the data class from the id
            table.GetTableData(dataId, tableData);
            mTableIdDataMap.put(tableName+dataId, new WeakReference<>(tableData));
        }
        else {
            tableData = null;
        }
        // A cached record is still answered with failure if the table itself can no longer be
        // found.
        if (table != null && tableData != null) {
            Map<String, String> tableDataMap = tableData.GetTableMap();
            JSONObject jsonTableData = new JSONObject(tableDataMap);
            String tableDataJSonString = jsonTableData.toString();

            // The record's JSON is quoted again as a string literal, so the page receives text it
            // must parse, along with the echoed callbackId, table name and id.
            String javascript = "epTable.GetResponse(" + JSONObject.quote(callbackId) + ", " +
                    JSONObject.quote(tableName) + ", " + JSONObject.quote(dataId) + ", " + JSONObject.quote(tableDataJSonString) + ", true);";

            this.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(this.epWebView2, javascript));
        }
        else {
            // The failure reply sends an empty string for the data and false, with the same
            // identifying arguments so the page can still match it.
            String javascript = "epTable.GetResponse(" + JSONObject.quote(callbackId) + ", " +
                    JSONObject.quote(tableName) + ", " + JSONObject.quote(dataId) + ", '', false);";

            this.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(this.epWebView2, javascript));
        }
    }

    //-------------------------- GetTableData -----------------------------

    @JavascriptInterface
    public void GetTableData(String callbackId, String tableName, String dataId, String id)
            throws JSONException
    {
        EPTable table = App.data().getTable(tableName);
        TableData tableData;

        // Same cache lookup and load as Get, so both methods share cached records for the same
        // table and id.
        if (mTableIdDataMap.containsKey(tableName+dataId) && mTableIdDataMap.get(tableName+dataId).get() != null) {
            tableData = mTableIdDataMap.get(tableName+dataId).get();
        }
        else if (table != null) {
            tableData = table.createDataObject();
            //  Initialize the data class from the id
            table.GetTableData(dataId, tableData);
            mTableIdDataMap.put(tableName+dataId, new WeakReference<>(tableData));
        }
        else {
            tableData = null;
        }
        if (table != null && tableData != null) {
            Map<String, String> tableDataMap = tableData.GetTableMap();
            JSONObject jsonTableData = new JSONObject(tableDataMap);
            // For the agenda table the record is cast to AgendaData and GetSpeaker(0) is added as
            // personid; a JSONException from put propagates out of the method.
            if (tableName.equals("agenda")) {
                jsonTableData.put("personid", ((AgendaData) tableData).GetSpeaker(0));
            }
            String tableDataJSonString = jsonTableData.toString();

            String javascript = "epTable.GetTableDataResponse(" + JSONObject.quote(callbackId) + ", " +
                JSONObject.quote(tableName) + ", " + JSONObject.quote(dataId) + ", " + JSONObject.quote(tableDataJSonString) + ", " + JSONObject.quote(id) + ", true);";

            this.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(this.epWebView2, javascript));
        }
        else {
            // Unlike Get, both replies here also echo id, the extra caller-supplied value.
            String javascript = "epTable.GetTableDataResponse(" + JSONObject.quote(callbackId) + ", " +
                JSONObject.quote(tableName) + ", " + JSONObject.quote(dataId) + ", '', " + JSONObject.quote(id) + ", false);";

            this.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(this.epWebView2, javascript));
        }
    }
}
