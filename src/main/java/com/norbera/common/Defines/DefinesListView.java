/*
 * Wraps an Android ListView and hands everything about rows to one DefinesListViewHandler: the
 * adapter comes from GetListViewAdapter, and taps and long presses are passed on with their
 * position. Handler, separator and clickable may be set before or after BuildView. Before
 * BuildView they are stored and applied when BuildView creates lv. After it they go straight onto
 * lv.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A ListView whose rows, row count, adapter and clicks all come from its handler.
 */
public class DefinesListView extends DefinesView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public interface DefinesListViewHandler {
        View DefinesListViewItemView(View convertView, ViewGroup parent, int position);

        boolean DefinesListViewOnItemLongClick(View view, int position);

        void DefinesListViewOnItemClick(View view, int position);

        BaseAdapter GetListViewAdapter();

        int NumDefinesListViewItems();
    }

    /**
     * Null until SetHandler is called; while it is null, taps are dropped and no adapter is set.
     */
    private DefinesListViewHandler handler = null;
    private boolean separator = true;
    private boolean clickable = true;
    /**
     * Null until BuildView runs, so every setter checks it before touching the list.
     */
    private ListView lv = null;

    public DefinesListView() {
        super();
        bgColor = Color.WHITE;
    }

    public void SetHandler(DefinesListViewHandler handler) {
        // The adapter is read only here and in BuildView, so if the handler later returns a
        // different adapter, SetHandler must be called again.
        this.handler = handler;
        if (lv != null && handler != null)
            lv.setAdapter(handler.GetListViewAdapter());
    }

    public void SetSeparator(boolean separator) {
        this.separator = separator;
        if (lv != null)
            ApplySeparator();
    }

    /**
     * Unclickable rows draw no press highlight; taps still reach the handler.
     */
    public void SetClickable(boolean clickable) {
        this.clickable = clickable;
        if (lv != null && !clickable)
            lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    public ListView GetLv() {
        return lv;
    }

    /**
     * Must run only after lv exists. With no separator, both the divider and its height are
     * cleared, so no gap is left between rows.
     */
    private void ApplySeparator() {
        if (separator) {
            lv.setDivider(new ColorDrawable(Color.parseColor("#CCCCCC")));
            lv.setDividerHeight(1);
        } else {
            lv.setDivider(null);
            lv.setDividerHeight(0);
        }
    }

    @Override
    public View BuildView(Context context) {
        lv = new ListView(context);
        lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        // A transparent cache hint stops the list from painting a solid colour behind the rows
        // while it scrolls.
        lv.setCacheColorHint(Color.TRANSPARENT);
        ApplySeparator();
        if (!clickable)
            lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        if (handler != null)
            lv.setAdapter(handler.GetListViewAdapter());
        view = lv;
        ApplyCommon();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (handler != null)
            handler.DefinesListViewOnItemClick(v, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // With no handler, a long press is reported as not handled.
        if (handler != null)
            return handler.DefinesListViewOnItemLongClick(v, position);
        return false;
    }
}
