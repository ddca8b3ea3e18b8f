/*
 * Shows suggestion words in a ListView inside a vertical layout, which its owner places over the
 * screen. The owner feeds words with UpdateData, places the view with SetPosition and gets taps
 * back through AutoCompleteViewHandler. The handler must be set with SetHandler before any
 * callback can fire. The adapter is backed directly by the words list, so the list and the adapter
 * stay in step, and the list's height is recomputed from the row count on every update.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

import java.util.ArrayList;

/**
 * The autocomplete dropdown under a search field: a list of suggested words. A tap on a word
 * reports its position, a tap on the dropdown outside the words reports a plain tap.
 */
public class AutoCompleteView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * The owner implements this: GetMinWidth sets the narrowest width SetPosition will use, and
     * the other two methods report taps.
     */
    public interface AutoCompleteViewHandler {
        void AutoCompleteWordPress(int selectedPos);

        void AutoCompleteViewTap();

        int GetMinWidth();
    }

    /**
     * The list grows to this many rows and then scrolls; with 48dp rows that makes it at most
     * 288dp tall.
     */
    private static final int MAX_ROWS = 6;

    private AutoCompleteViewHandler handler = null;
    /**
     * This is the adapter's backing list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final ArrayList<String> words = new ArrayList<String>();
    private final ListView listView;
    private final ArrayAdapter<String> adapter;

    public AutoCompleteView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        // A zero id means no drawable of that name was found, so the view falls back to plain
        // white.
        int res = FilesUtil.getDrawableResource("autocomplete");
        if (res != 0)
            setBackgroundResource(res);
        else
            setBackgroundColor(Color.WHITE);
        setOnClickListener(this);

        listView = new ListView(context);
        // Forces black 16sp text on each row, whatever colours the platform row layout would give.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, words) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(Color.BLACK);
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
                return v;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void SetHandler(AutoCompleteViewHandler handler) {
        this.handler = handler;
    }

    public void UpdateData(ArrayList<String> list) {
        words.clear();
        if (list != null)
            words.addAll(list);
        adapter.notifyDataSetChanged();
        // The list height follows the row count: 3 words give 3 × 48dp, and 10 words are capped at
        // 6 × 48dp = 288dp. An empty or null list gives height 0, which hides the list.
        int rows = Math.min(words.size(), MAX_ROWS);
        // These layout params are never null here, because addView in the constructor set them.
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = rows * EPUtility.DP(48);
        listView.setLayoutParams(lp);
    }

    public ArrayList<String> GetData() {
        // Returns a copy, so callers cannot change the adapter's list.
        return new ArrayList<String>(words);
    }

    /**
     * Places the dropdown at x,y (pixels, in the parent) with width w, but no narrower than the
     * handler's minimum width.
     */
    public void SetPosition(int x, int y, int w) {
        // For example, w 200 with a handler minimum of 300 gives width 300. A result of 0 or less
        // falls back to WRAP_CONTENT.
        int width = w;
        if (handler != null)
            width = Math.max(width, handler.GetMinWidth());
        if (width <= 0)
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Inside a RelativeLayout the position is set through margins; in any other parent it is
        // set through translation with setX and setY.
        if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
            rlp.width = width;
            rlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rlp.leftMargin = x;
            rlp.topMargin = y;
            setLayoutParams(rlp);
        } else {
            if (lp == null)
                lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            else
                lp.width = width;
            setLayoutParams(lp);
            setX(x);
            setY(y);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (handler != null)
            handler.AutoCompleteWordPress(position);
    }

    @Override
    public void onClick(View v) {
        if (handler != null)
            handler.AutoCompleteViewTap();
    }
}
