package com.norbera.common.Defines;

import android.app.Activity;

import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.NorbeRaXmlIndexer;

import java.util.ArrayList;

/**
 * The manifest's list of activity entries, looked up by name. Entries are either added one by
 * one or read on demand from an indexed activity XML file whose index key is the entry name.
 */
public class DefinesActivityList {
    private final ArrayList<DefinesActivity> activities = new ArrayList<DefinesActivity>();
    private NorbeRaXmlIndexer indexer = null;

    public DefinesActivityList() {
    }

    public DefinesActivityList(NorbeRaXmlIndexer indexer) {
        this.indexer = indexer;
    }

    public void AddActivity(DefinesActivity definesActivity) {
        if (definesActivity != null)
            activities.add(definesActivity);
    }

    public void AddActivity(NorbeRaElement element) {
        if (element != null)
            activities.add(new DefinesActivity(element));
    }

    public int GetNumActivities() {
        return activities.size();
    }

    /**
     * The entry with the given name, tied to the calling activity, or null when the list has no
     * such entry.
     */
    public DefinesActivity GetActivity(String name, Activity activity) {
        if (name == null)
            return null;
        for (int i = 0; i < activities.size(); i++) {
            DefinesActivity da = activities.get(i);
            if (name.equals(da.GetName()))
                return da.ForActivity(activity);
        }
        if (indexer != null) {
            NorbeRaElement element = indexer.GetElement(name);
            if (element != null) {
                DefinesActivity da = new DefinesActivity(element);
                if (da.GetName().length() == 0)
                    da.SetName(name);
                activities.add(da);
                return da.ForActivity(activity);
            }
        }
        return null;
    }
}
