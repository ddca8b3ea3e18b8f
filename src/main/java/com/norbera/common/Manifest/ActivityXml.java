/*
 * Loads the activity manifest XML into a DefinesActivityList. OpenFile opens the stream, parses it
 * and adds each child element of the root as an activity, and only then swaps the new list in, so
 * a failed open or parse leaves the list from the last successful read in place. Both methods are
 * synchronized, so a reader never sees a half-built list.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Defines.DefinesActivityList;
import com.norbera.common.Utils.LogUtil;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The manifest item "activity" (activity_N.xml): the activities the layout can launch, each an
 * element with a "name" and its attributes ("activity" names a base activity, "url" a page):
 * <pre>
 * &lt;activities&gt;
 *   &lt;activity name="About" /&gt;
 *   &lt;activity name="Program" activity="AgendaCategories" /&gt;
 * &lt;/activities&gt;
 * </pre>
 */
public class ActivityXml extends ManifestItem {
    private static final String TAG = "ActivityXml";

    /**
     * Starts empty, so GetActivityList returns an empty list before the first successful read.
     */
    private DefinesActivityList mActivityList = new DefinesActivityList();

    ActivityXml(String confid, String name, int version) {
        super(confid, name, version, ManifestType_t.ManifestTypeXml);
    }

    /**
     * Reads the event's local file, else the bundled one.
     */
    public synchronized boolean OpenFile() {
        InputStream is = OpenInputStream();
        if (is == null) {
            LogUtil.e(TAG, "Unable to open " + GetFileName());
            return false;
        }
        Document doc = NorbeRaElement.ParseDocument(is, true);
        if (doc == null) {
            return false;
        }
        DefinesActivityList list = new DefinesActivityList();
        ArrayList<NorbeRaElement> entries = new NorbeRaElement(doc.getDocumentElement()).GetSubElements();
        for (int i = 0; i < entries.size(); i++) {
            // Every direct child of the root is handed to AddActivity in document order, whatever
            // its tag.
            list.AddActivity(entries.get(i));
        }
        mActivityList = list;
        return true;
    }

    /**
     * Never null; empty when the file could not be read.
     */
    public synchronized DefinesActivityList GetActivityList() {
        return mActivityList;
    }
}
