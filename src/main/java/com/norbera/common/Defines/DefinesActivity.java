package com.norbera.common.Defines;

import android.app.Activity;

import com.norbera.common.Manifest.NorbeRaElement;

import java.util.HashMap;

/**
 * One activity entry of the manifest's activity list: its name (the "name" attribute, which is
 * the layout label or activity type such as "Web") and its other attributes ("activity" names a
 * base activity, "url" the page a web activity shows, ...).
 */
public class DefinesActivity extends DefinesView {
    private String name = "";
    private final HashMap<String, String> attrs = new HashMap<String, String>();

    public DefinesActivity(NorbeRaElement element) {
        super(element);
        if (element != null) {
            String n = element.getAttribute("name");
            if (n != null)
                name = n;
        }
    }

    /**
     * An entry given by name and attributes rather than by an element.
     */
    public DefinesActivity(String name, HashMap<String, String> attributes) {
        super();
        this.name = (name == null) ? "" : name;
        if (attributes != null)
            attrs.putAll(attributes);
    }

    @Override
    public String GetName() {
        return name;
    }

    @Override
    public String GetAttr(String attrName) {
        String val = attrs.get(attrName);
        if (val != null)
            return val;
        if (attrName.equals("name"))
            return name;
        return super.GetAttr(attrName);
    }

    public void SetAttr(String attrName, String value) {
        attrs.put(attrName, value);
    }

    void SetName(String name) {
        this.name = name;
    }

    DefinesActivity ForActivity(Activity activity) {
        SetActivity(activity);
        return this;
    }
}
