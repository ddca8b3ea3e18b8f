/*
 * Looks up the proof or release version of an event image by its name, in the image table of the
 * course database.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.ImageData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

/**
 * Versions of the event's static images, keyed by image name.
 */
public class ImageTable extends EPTable {

    protected ImageTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "name";
        tableSearchField = "name";
        tableOrderField = "name";
        maxRowsToStore = 50;

        // The table name is fixed as "image", whatever name the factory passes in.
        AddTable("image");

        tablePrimaryDataFieldList.add("name");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        for (int i = 0; i < maxRowsToStore; i++)
            tableDataList.add(new ImageData());
        for (int i = 0; i < searchMaxRowsToStore; i++)
            searchTableDataList.add(new ImageData());
    }

    @Override
    public TableData createDataObject() {
        return new ImageData();
    }

    /**
     * The proof or release version of the named image; "0" when the image has no row or no
     * version, which means it is not to be fetched from the server.
     */
    public String GetImageVersion(String name, boolean isProof)
    {
        String sql;
        // isProof picks which version column is read. Only these two fixed strings are possible,
        // so the column is never built from input.
        if (isProof)
            sql = "SELECT proof_version FROM image WHERE name=?";
        else
            sql = "SELECT version FROM image WHERE name=?";
        // A null name is bound as "" and so finds no row. The result is "0" for a missing row, a
        // NULL version, or an empty version.
        String version = EPTableFactory.queryValue(epDatabase, sql, name == null ? "" : name);
        if (version.equals(""))
            version = "0";
        return version;
    }
}
