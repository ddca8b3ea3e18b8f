/*
 * Gives indexed, string-valued access to the rows of the app's "layout" table, loading every row
 * at construction and registering itself with App.data(). Most accessors read one named attribute
 * of a row and return an empty string when the table is missing or the index is out of range. The
 * range bound is the count cached by GetNumLayoutItems, so that method must run before index
 * lookups return anything.
 */
package com.norbera.common.Defines;

import com.norbera.common.App;
import com.norbera.common.Data.LayoutData;
import com.norbera.common.Table.LayoutTable;
import com.norbera.common.Utils.EPLocal;

import org.w3c.dom.Element;

public class DefinesLayout {
    private static final String TAG = "DefinesLayout";

    private LayoutTable layoutTable = null;
    /**
     * Cached row count; it stays 0 until GetNumLayoutItems runs, so until then GetLayout returns
     * null and GetLayoutAttr returns "" for every index.
     */
    private int numItems;

    public DefinesLayout() {

        layoutTable = (LayoutTable) App.data().getTable("layout");
        if (layoutTable != null) layoutTable.LoadAllItems();

        // Registration happens even when the table is absent, in which case lookups yield zero,
        // false or "".
        App.data().SetDefinesLayout(this);
    }

    public int GetNumLayoutItems() {
        if (layoutTable != null) numItems = layoutTable.GetNumItems();
        else numItems = 0;
        return numItems;
    }

    public boolean InsertTestItem() {
        if (layoutTable != null) {
            layoutTable.InsertTestItem();
            return true;
        }
        return false;
    }

    /**
     * Unlike the attribute getters, this skips the cached-count check and asks the table directly.
     */
    public boolean ItemMatchesUserType(int nLayout, String userType) {
        if (layoutTable != null) {
            LayoutData elem = (LayoutData) layoutTable.GetItem(nLayout);
            if (elem != null) return elem.MatchesUserType(userType);
        }
        return false;
    }

    private LayoutData GetLayout(int nLayout) {
        if (layoutTable != null && nLayout < numItems) {
            return (LayoutData) layoutTable.GetItem(nLayout);
        }
        return null;
    }

    private String GetLayoutAttr(int nLayout, String attr) {
        if (layoutTable != null && nLayout < numItems) {
            LayoutData elem = (LayoutData) layoutTable.GetItem(nLayout);
            if (elem != null) return elem.Get(attr);
        }
        return "";
    }

    public String GetLayoutId(int nLayout) {
        return GetLayoutAttr(nLayout, "layoutid");
    }

    public String GetLayoutName(int nLayout) {
        return GetLayoutAttr(nLayout, "label");
    }

    public String GetLayoutTitle(int nLayout) {
        // Scans indexes 0 to 592 and returns EPLocal.getString(i) for the first i whose
        // getString(i, 0) equals the label; with no match the stored label comes back unchanged.
        String label = GetLayoutAttr(nLayout, "label");

        // Look the label up among the localized strings to get its translation
        for (int i = 0; i < 593; ++i) {
            String locLabel = EPLocal.getString(i, 0);
            if ((locLabel != null) && locLabel.equals(label))
                return EPLocal.getString(i);
        }

        return label;
    }

    public String GetLayoutTitleFromActivityName(String name) {
        // Refreshing the count here lets the scan work without an earlier GetNumLayoutItems call.
        // name must not be null; the first row whose activity matches wins, otherwise the result
        // is "".
        int n = GetNumLayoutItems();
        for (int i = 0; i < n; i++) {
            if (name.equals(GetLayoutActivity(i))) {
                return GetLayoutTitle(i);
            }
        }

        return "";
    }

    public String GetLayoutImg(int nLayout) {
        return GetLayoutAttr(nLayout, "image");
    }

    public String GetLayoutURL(int nLayout) {
        return GetLayoutAttr(nLayout, "url");
    }

    public String GetLayoutActivity(int nLayout) {
        return GetLayoutAttr(nLayout, "activity");
    }

    private Element GetSubLayout(int nLayout, int nSublayout) {
        return null;
    }

    private String GetSubLayoutAttr(int nLayout, int nSublayout, String attr) {
        Element el = GetSubLayout(nLayout, nSublayout);
        return el.getAttribute(attr);
    }

    /**
     * Reports zero sublayouts for every layout.
     */
    public int GetNumSubLayout(int nLayout) {
        int n = 0;
        return n;
    }

    public String GetSubLayoutType(int nLayout, int nSublayout) {
        Element el = GetSubLayout(nLayout, nSublayout);
        return el.getNodeName();
    }

    public String GetSubLayoutName(int nLayout, int nSublayout) {
        return GetSubLayoutAttr(nLayout, nSublayout, "label");
    }

    public String GetSubLayoutTitle(int nLayout, int nSublayout) {
        return GetSubLayoutAttr(nLayout, nSublayout, "label");
    }

    public String GetSubLayoutImg(int nLayout, int nSublayout) {
        return GetSubLayoutAttr(nLayout, nSublayout, "image");
    }

    public String GetSubLayoutActivity(int nLayout, int nSublayout) {
        return GetSubLayoutAttr(nLayout, nSublayout, "activity");
    }

}
