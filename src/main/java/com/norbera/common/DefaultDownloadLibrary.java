package com.norbera.common;

/**
 * A plain event library (images, downloads, event images): files are stored by name, unencrypted,
 * in a folder named after the library ("Images.lib" keeps its files in "Images",
 * "event_image" in "event_images").
 */
public class DefaultDownloadLibrary extends DownloadLibrary {

    public DefaultDownloadLibrary(String libName, String confid) {
        super("", false, libName, FolderName(libName), false, null, confid);
    }

    private static String FolderName(String libName) {
        if (libName.endsWith(".lib")) {
            return libName.substring(0, libName.length() - 4);
        }
        // the index file itself carries the bare name
        return libName + "s";
    }
}
