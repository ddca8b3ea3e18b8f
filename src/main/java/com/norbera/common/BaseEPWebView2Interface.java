/*
 * Six callbacks: one getter for the EPWebView2, four calls that return a boolean, and one notice
 * carrying the new content height as an int.
 */
package com.norbera.common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listener of a BaseEPWebView2Handler: supplies the web view, fills in the ##code## replacements
 * of a template, decides which widgets a page uses, reacts to content height changes and launches
 * URNs from the page.
 */
public interface BaseEPWebView2Interface {
    EPWebView2 GetWebView();

    boolean HashCodeReplace(HashMap<String, String> hash, ArrayList<String> keys, ArrayList<String> values);

    boolean HashCodeStandardReplace(ArrayList<String> keys, ArrayList<String> values);

    void HeightUpdated(int height);

    boolean Launch(String urn);

    boolean UseWidget(String widget);
}
