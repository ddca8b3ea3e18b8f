/*
 * Picks a BaseDataMgr subclass by table name. The generic TableDataMgr looks the table up through
 * App.data() and fills a fresh data object for the given id once. It then answers the description
 * and summary placeholders from that object.
 */
package com.norbera.common.Data;

import com.norbera.common.App;
import com.norbera.common.Table.EPTable;

/**
 * Creates the data manager that fills the ##EP_DATA_...## template values for one record.
 */
public class DataMgrFactory
{
    /**
     * "agenda" gives an AgendaDataMgr; any other table gives a manager that reads the record's
     * description from that table.
     */
    public static BaseDataMgr getMgr(String table, String tid)
    {
        // A null table skips the agenda check and falls through to TableDataMgr.
        if (table != null && table.equals("agenda"))
            return new AgendaDataMgr(table, tid);
        return new TableDataMgr(table, tid);
    }

    /**
     * Generic manager for speakers, members, exhibitors, media and the other tables: the record
     * is read once at construction.
     */
    static class TableDataMgr extends BaseDataMgr
    {
        /**
         * Stays null when the table is unknown, tid is null or empty, or the lookup fails;
         * EP_DATA_DESCRIPTION then reports false.
         */
        private TableData tableData = null;

        TableDataMgr(String table, String tid)
        {
            super(table, tid);

            EPTable epTable = App.data().getTable(table);
            if (epTable != null && tid != null && tid.length() > 0) {
                TableData data = epTable.createDataObject();
                // The object is kept only when GetTableData reports the record found, so a partly
                // filled object is never used.
                if (data != null && epTable.GetTableData(tid, data))
                    tableData = data;
            }
        }

        @Override
        boolean EP_DATA_DESCRIPTION(String[] holder)
        {
            if (tableData == null) {
                // holder[0] is written even on failure, so it never keeps an earlier value.
                holder[0] = "";
                return false;
            }
            String desc = tableData.GetDesc();
            holder[0] = (desc == null) ? "" : desc;
            return true;
        }

        /**
         * These tables have no summary.
         */
        @Override
        public boolean EP_DATA_SUMMARY(String[] holder)
        {
            holder[0] = "";
            return true;
        }
    }
}
