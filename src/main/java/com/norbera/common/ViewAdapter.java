/*
 * Supplies the default header and row views for a sectioned list, taking the title from the
 * section or row data.
 */
package com.norbera.common;

import android.content.Context;
import android.view.View;

import com.norbera.common.Data.TableData;

/**
 * Builds the views of an EPListView: one header per section and one view per row. The default
 * header is the standard group header with the section's title, and the default row a plain
 * title cell; subclasses draw their own rows.
 */
public class ViewAdapter {

    /**
     * The header of one section; convertView is a header built earlier that may be reused.
     */
    public View GetSectionView(Context context, TableData section, int sectionIndex, View convertView) {
        // A null section still gets a header, with an empty title.
        String title = (section != null) ? section.GetTitle() : "";
        View v = convertView;
        // A header passed back for reuse is refilled rather than rebuilt, and the result of
        // FillGroupView is what is returned.
        if (v == null)
            v = NorbeRaViewFactory.CreateGroupView(context);
        return NorbeRaViewFactory.FillGroupView(context, v, title, "");
    }

    /**
     * The view of one row; rowType is the data source's row type, convertView a row of the same
     * type built earlier (or null).
     */
    public View GetRowView(Context context, TableData data, int rowType, View convertView) {
        String title = (data != null) ? data.GetTitle() : "";
        // The default row ignores rowType and convertView and builds a new title cell on every
        // call.
        return NorbeRaViewFactory.CreateIconTitleCellView(context, null, title, true);
    }
}
