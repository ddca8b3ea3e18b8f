/*
 * Limits which named JavaScript interfaces a map page may receive and supplies script snippets
 * that build the page-side objects. IsOkToAdd accepts exactly four listener names.
 * GetReplacementStrings adds three template keys, each of which loads an interface script from the
 * app assets and calls Init with the matching listener.
 */
package com.norbera.common;

import java.util.ArrayList;

public class MapsInterfaceMgr extends InterfaceMgr
{
    public MapsInterfaceMgr(LaunchInterface launchInterface)
    {
        super(launchInterface);
    }

    @Override
    public boolean IsOkToAdd(String name)
    {
        if(name.equals("epMapsListener"))
        {
            return true;
        }
        if(name.equals("epViewListener"))
        {
            return true;
        }

        if(name.equals("epSearchListener"))
        {
            return true;
        }

        if(name.equals("epConnectListener"))
        {
            return true;
        }

        return false;
    }

    @Override
    public void GetReplacementStrings(ArrayList<String> keys, ArrayList<String> values)
    {
        keys.add("##CREATEEPMAP##");
        values.add("<script src=\"file:///android_asset/jquery/EPMapsInterface.js\"></script>\n" +
                "<script>var epMap = new EPMapsInterface();\n" +
                "epMap.Init(epMapsListener);</script>");

        keys.add("##CREATEEPVIEW##");
        values.add("<script src=\"file:///android_asset/jquery/EPViewInterface.js\"></script>\n" +
                "<script>var epView = new EPViewInterface();\n" +
                "epView.Init(epViewListener);</script>");

        keys.add("##CREATEEPSEARCH##");
        values.add("<script src=\"file:///android_asset/jquery/EPSearchInterface.js\"></script>\n" +
                "<script>var epSearch = new EPSearchInterface();\n" +
                "epSearch.Init(epSearchListener);</script>");



    }
}
