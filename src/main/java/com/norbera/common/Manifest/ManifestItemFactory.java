/*
 * Maps each manifest entry to the ManifestItem subclass that handles it, and checks whether an
 * event file is on disk. ManifestParser.fillItems calls Create once for every Item element,
 * passing the manifest's data version.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Utils.FilesUtil;

import java.io.File;

/**
 * Builds the manifest item class for each entry: "course" (or any database entry) opens as a
 * NorbeRaDatabase, "defines" as a DefinesXml, "activity" as an ActivityXml; other entries are
 * plain files.
 */
public class ManifestItemFactory {

    private ManifestItemFactory() {
    }

    public static ManifestItem Create(String confid, String name, String type, int version) {
        // The type is tested first, so an entry whose type maps to ManifestTypeDb becomes a
        // database whatever its name. Only the remaining entries are told apart by name, and those
        // that match neither name keep the type t.
        ManifestItem.ManifestType_t t = ManifestItem.TypeFromString(type);
        ManifestItem item;
        if (t == ManifestItem.ManifestType_t.ManifestTypeDb) {
            item = new NorbeRaDatabase(confid, name, version);
        } else if (name.equals("defines")) {
            item = new DefinesXml(confid, name, version);
        } else if (name.equals("activity")) {
            item = new ActivityXml(confid, name, version);
        } else {
            item = new ManifestItem(confid, name, version, t);
        }
        return item;
    }

    /**
     * Whether fileName exists in the event directory of confid.
     */
    public static boolean FileExistsLocal(String fileName, String confid) {
        // The path comes from FilesUtil.getFile for the event, the same rule the parser uses to
        // find that event's local manifest.
        return new File(FilesUtil.getFile(confid, fileName)).exists();
    }
}
