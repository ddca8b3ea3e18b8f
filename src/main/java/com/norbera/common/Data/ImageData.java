/*
 * Minimal row type whose Init ignores the Cursor and always succeeds, and whose id, title and
 * description are all "".
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class ImageData extends TableData {

    public String GetId() { return ""; }

    public String GetTitle() { return GetId(); }

    public String GetDesc() { return ""; }

    public boolean Init(Cursor data) {
       return true;
    }

}
