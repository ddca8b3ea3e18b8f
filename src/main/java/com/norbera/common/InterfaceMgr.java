/*
 * Builds the pairs of placeholder keys and script blocks that set up the JavaScript bridge objects
 * in a page. GetReplacementStrings adds one pair per bridge through AddScript. AddScript asks
 * IsOkToAdd with the bridge's listener name, so a subclass changes the allowed set by overriding
 * only that method.
 */
package com.norbera.common;

import java.util.ArrayList;

/**
 * Decides which JavaScript bridges a web view gets and supplies the ##CREATEEP…## codes that load
 * each bridge's script on the page and bind it to its listener. The base class allows every
 * bridge; subclasses (MapsInterfaceMgr) restrict the set.
 */
public class InterfaceMgr
{
    protected LaunchInterface launchInterface;

    public InterfaceMgr(LaunchInterface launchInterface)
    {
        this.launchInterface = launchInterface;
    }

    public LaunchInterface GetLaunchInterface()
    {
        return launchInterface;
    }

    /**
     * name is the JavaScript name of the bridge, e.g. "epViewListener".
     */
    public boolean IsOkToAdd(String name)
    {
        // The base manager refuses nothing; every bridge gets its script.
        return true;
    }

    /**
     * Adds, in step, a key and its script block for each bridge this manager allows. The script
     * creates the page object (epView, epMap, ...) and calls its Init with the bridge.
     */
    public void GetReplacementStrings(ArrayList<String> keys, ArrayList<String> values)
    {
        AddScript(keys, values, "##CREATEEPVIEW##", "epViewListener", "EPViewInterface", "epView");
        AddScript(keys, values, "##CREATEEPTABLE##", "epTableListener", "EPTableInterface", "epTable");
        AddScript(keys, values, "##CREATEEPDEFINES##", "epDefinesListener", "EPDefinesInterface", "epDefines");
        AddScript(keys, values, "##CREATEEPMAP##", "epMapsListener", "EPMapsInterface", "epMap");
        AddScript(keys, values, "##CREATEEPSEARCH##", "epSearchListener", "EPSearchInterface", "epSearch");
        AddScript(keys, values, "##CREATEEPWEBAUTH##", "epWebAuthListener", "EPWebAuthInterface", "epWebAuth");
        AddScript(keys, values, "##CREATEEPEVENT##", "epEventListener", "EPEventInterface", "epEvent");
        AddScript(keys, values, "##CREATEEPFEED##", "epFeedListener", "EPFeedInterface", "epFeed");
    }

    /**
     * The key is always added, and a refused bridge gets an empty value. This keeps both lists the
     * same length, and that placeholder is replaced with nothing. For example, "##CREATEEPVIEW##"
     * becomes a script tag for jquery/EPViewInterface.js plus "var epView = new EPViewInterface();
     * epView.Init(epViewListener);".
     */
    protected void AddScript(ArrayList<String> keys, ArrayList<String> values, String key, String listener, String jsClass, String jsObject)
    {
        keys.add(key);
        if (IsOkToAdd(listener))
        {
            values.add("<script src=\"file:///android_asset/jquery/" + jsClass + ".js\"></script>\n" +
                    "<script>var " + jsObject + " = new " + jsClass + "();\n" +
                    jsObject + ".Init(" + listener + ");</script>");
        }
        else
        {
            values.add("");
        }
    }
}
