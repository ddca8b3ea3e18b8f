/*
 * Receives calls from page script, looks up the requested value, and answers by running a script
 * call back in the page. Each request carries a callId, which is echoed back unchanged with the
 * answer.
 */
package com.norbera.common;

import android.webkit.JavascriptInterface;

import com.norbera.common.Table.DefinesTable;
import com.norbera.common.Utils.EPLocal;

import org.json.JSONObject;

/**
 * Script bridge for the event's settings (epDefinesListener, used by the page's epDefines object):
 * the value of a define from the defines table and a localized string. Answers go back as
 * epDefines.GetDefineResponse and epDefines.GetStringResponse calls.
 */
public class EPDefinesListener extends EPScriptListener
{
    public EPDefinesListener(EPWebView2 epWebView2, LaunchInterface launchInterface)
    {
        super(epWebView2, launchInterface);
    }

    /**
     * epDefines.GetDefineResponse(callId, name, value, found); an unknown define answers "" and
     * false.
     */
    @JavascriptInterface
    public void GetDefine(String callId, String name)
    {
        // A one-element array lets GetDefine fill in the value as an out parameter.
        String[] value = new String[1];
        value[0] = "";
        boolean found = false;
        // A missing defines table or a null name skips the lookup, leaving found false.
        DefinesTable definesTable = (DefinesTable) App.data().getTable("defines");
        if (definesTable != null && name != null) {
            found = definesTable.GetDefine(name, value);
        }
        // A null value is also replaced with "", so a string is always passed on to quote.
        if (!found || value[0] == null) {
            value[0] = "";
        }
        // JSONObject.quote turns each string into a quoted, escaped script literal, while found is
        // written as a bare true or false.
        RunJavascript("epDefines.GetDefineResponse(" + JSONObject.quote(callId) + ", " + JSONObject.quote(name) + ", "
                + JSONObject.quote(value[0]) + ", " + found + ");");
    }

    /**
     * epDefines.GetStringResponse(callId, id, text) with the localized string of that number.
     */
    @JavascriptInterface
    public void GetString(String callId, int id)
    {
        // The id is written as a plain number; only callId and the text are quoted.
        RunJavascript("epDefines.GetStringResponse(" + JSONObject.quote(callId) + ", " + id + ", "
                + JSONObject.quote(EPLocal.getString(id)) + ");");
    }
}
