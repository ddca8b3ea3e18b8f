/*
 * Supplies the agenda-specific parts of the template data that BaseDataMgr assembles. The
 * constructor loads the session identified by tid into agendaData, and the description and summary
 * hooks return that session's text. It also provides the filter wrapper and builds a localized
 * filter heading from a selector URN.
 */
package com.norbera.common.Data;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.CategoriesTable;
import com.norbera.common.Utils.EPLocal;

public class AgendaDataMgr extends BaseDataMgr {
 
    AgendaData agendaData = new AgendaData();

    AgendaDataMgr(String table, String tid) {
        super(table, tid);

        // The cast assumes the given table name maps to an AgendaTable. agendaData is filled for
        // tid here, before any hook reads it.
        AgendaTable agendaTable = (AgendaTable)App.data().getTable(table);
        agendaTable.GetTableDataWithPrimaryAndCategory(tid, agendaData);
    }

    boolean EP_DATA_CATEGORIES(String holder[]) {
        CategoriesTable categoriesTable = (CategoriesTable)App.data().getTable("categories");
        categoriesTable.GetNumCategories();

        return true;
    }

    @Override
    boolean EP_DATA_FILTER(String holder[]) {
        // Starts holder[0] fresh so that EP_DATA_METADATA can append its filter blocks inside the
        // wrapper div.
        holder[0] = "<div class='filters'>";

        //get the list of filters...
        EP_DATA_METADATA(holder);

        holder[0] += "</div>";

        return true;
    }

    @Override
    boolean EP_DATA_DESCRIPTION(String[] holder) {
        holder[0] = agendaData.GetDesc();
        return true;
    }

    @Override
    public boolean EP_DATA_SUMMARY(String[] holder) {
        holder[0] = agendaData.GetSummary();
        return true;
    }

    /**
     * Puts a localized label, then ": ", then the selector's values joined into one string, into
     * filterTitle[0]. Returns false without touching filterTitle when the URN cannot be parsed.
     */
    public boolean GetFilterTitle(String srcUrn, String filterTitle[]) {

        AgendaSelectorSet agendaSelectorSet = new AgendaSelectorSet();
        if (agendaSelectorSet.initWithURN(srcUrn, null) == false) {
            return false;
        }

        String filterValue;

        filterTitle[0] = EPLocal.getString(540) + ": ";

        filterValue = agendaSelectorSet.GetValueListAsString();

        filterTitle[0] += filterValue;

        return true;
    }
}
