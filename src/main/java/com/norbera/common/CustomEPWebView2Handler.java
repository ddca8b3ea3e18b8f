/*
 * Tries to take the template from the given media table first. It only falls back to the base
 * handler's search when that is not possible. The table name is fixed at construction, and
 * GetTable exposes it.
 */
package com.norbera.common;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Table.MediaTable;

/**
 * Handler of the custom HTML screens (custom pages, the QR decoder page): the page template is the
 * description of the item named template_name in the given media table ("custom" when none is
 * given), and otherwise the newest fitting "templates" item, as for every EPWebView2 page. The
 * ##codes## are then filled as BaseEPWebView2Handler does, with the screen as listener.
 */
public class CustomEPWebView2Handler extends BaseEPWebView2Handler
{
    protected String table;

    public CustomEPWebView2Handler(String template_name, String table, BaseEPWebView2Interface listener, InterfaceMgr interfaceMgr)
    {
        super(template_name, listener, interfaceMgr);
        // A null or empty table name becomes "custom", so table is never null.
        this.table = (table == null || table.isEmpty()) ? "custom" : table;
    }

    public String GetTable()
    {
        return table;
    }

    @Override
    boolean FetchTemplateHTML(String[] html, String[] errorOut)
    {
        // The "custom" table and an empty template_name skip the media lookup and use the base
        // template.
        if (!table.equals("custom") && template_name != null && template_name.length() > 0) {
            MediaTable mediaTable = (MediaTable) App.data().getTable(table);
            MediaData item = new MediaData();
            // The table is cast to MediaTable. A missing table, a missing item or an empty
            // description falls through to the base handler.
            if (mediaTable != null && mediaTable.GetTableDataMainOnly(template_name, item)
                    && item.GetDesc() != null && !item.GetDesc().isEmpty()) {
                // html is an out array, and its first slot receives the page.
                html[0] = item.GetDesc();
                return true;
            }
        }
        return super.FetchTemplateHTML(html, errorOut);
    }
}
