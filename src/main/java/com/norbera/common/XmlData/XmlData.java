/*
 * Base for data that screens observe: an Observable with a helper that opens a file of the current
 * event by name.
 */
package com.norbera.common.XmlData;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;

/**
 * Base of the app's data holders that observers (screens) follow: each keeps a data file of the
 * current event and notifies its observers when the data changes.
 */
public class XmlData extends Observable {

    public XmlData() {
    }

    /**
     * Opens name in the current event's directory; null when it does not exist.
     */
    protected InputStream OpenFileInputStream(String name) {
        // The path comes from the current event id, so the same name opens a different file after
        // the event changes.
        File file = new File(FilesUtil.getFile(App.data().getCurrentConfid(), name));
        if (!file.exists()) {
            return null;
        }
        try {
            // A file that exists but cannot be opened also gives null.
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }
}
