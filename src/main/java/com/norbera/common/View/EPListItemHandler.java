/*
 * Callback contract between list rows and their owner: rows call it and the owner acts.
 * EPBaseItemView forwards finished image downloads through onListItemImageUpdate.
 */
package com.norbera.common.View;

import android.app.Activity;

/**
 * Owner of list item views (usually the list adapter): told about clicks on a row or its image
 * and about row images that finished (or failed) downloading.
 */
public interface EPListItemHandler {
    void onListItemImageClick();

    void onListItemClick(Activity activity, String url);

    void onListItemImageUpdate(String fname);

    void onListItemImageUpdateFailed(String fname);
}
