/*
 * Gives positional access to alert items through the MediaXml lookups; every getter takes an
 * item's position, counted from 0 up to GetNumItems() minus one.
 */
package com.norbera.common.Manifest;

/**
 * The alert list (alert.xml), parsed from a stream:
 * <pre>
 * &lt;alert&gt;
 *   &lt;Item id="a1"&gt;&lt;Name s="..."/&gt;&lt;Type s="alert"/&gt;&lt;Desc&gt;...&lt;/Desc&gt;&lt;URL s="..."/&gt;
 *     &lt;Icon s="..."/&gt;&lt;Start s="yyyy-MM-dd HH:mm:ss"/&gt;&lt;Stop s="yyyy-MM-dd HH:mm:ss"/&gt;&lt;/Item&gt;
 * &lt;/alert&gt;
 * </pre>
 */
public class AlertXml extends MediaXml {

    public AlertXml(final String filePath, final String rootName) {
        super(filePath, rootName);
    }

    @Override
    protected boolean UsesIndex() {
        return false;
    }

    public int GetNumItems() {
        return getNumSubItems(0);
    }

    public String GetId(int index) {
        Element ele = GetElement(0, index);
        // When GetElement finds no element for the position, the id comes back as "" rather than
        // null.
        return ele != null ? ele.GetAttribute("id") : "";
    }

    public String GetName(int index) {
        // The text getters read the named child's value through GetEntryValue; Start and Stop come
        // back as raw date strings and are not parsed here.
        return GetEntryValue(index, "Name");
    }

    public String GetIcon(int index) {
        return GetEntryValue(index, "Icon");
    }

    public String GetURL(int index) {
        return GetEntryValue(index, "URL");
    }

    public String GetStart(int index) {
        return GetEntryValue(index, "Start");
    }

    public String GetStop(int index) {
        return GetEntryValue(index, "Stop");
    }
}
