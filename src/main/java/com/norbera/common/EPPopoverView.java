/*
 * Keeps one selected flag per button, changes it on each tap according to whether the button is a
 * primary or a meta filter, and repaints every button with Redraw. After each change, Store writes
 * the modes of all selected buttons, joined with ";", to the main settings under "popover:" plus
 * the data key. UpdateFilterState reads that string back and matches it against the modes. Callers
 * read the result as one primary mode through GetCurrentFilterString and as the list of meta modes
 * through GetCurrentMetafilterString. The static FILTERING_ENABLED and FILTER_URN helpers read a
 * table's filter setup from the app's defines.
 */
package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;

/**
 * A filter popover: one toggle button per filter mode. Buttons whose multiset flag is false are
 * primary filters and exclude each other; the others (meta filters) can be combined. The selection
 * can be stored under the data key and read back with UpdateFilterState.
 */
public class EPPopoverView extends PopoverView implements View.OnClickListener {

    private final ArrayList<String> names;
    private final ArrayList<String> icons;
    private final ArrayList<String> modes;
    private final ArrayList<Boolean> multiset;
    private final String dataKey;
    private final boolean[] selected;
    private final ArrayList<TextView> buttons = new ArrayList<TextView>();
    private final int buttonHeight;
    private boolean storeSettings = true;

    public EPPopoverView(Context context, ArrayList<String> buttonNames, ArrayList<String> buttonIcons,
                         ArrayList<String> modes, ArrayList<Boolean> multiset, int attachedViewWidth,
                         int buttonHeight, int maxHeight, String dataKey, PopoverViewHandler handler) {
        super(context, attachedViewWidth, maxHeight, handler);
        // Null lists become empty ones, so every later size check holds. The names list sets the
        // number of buttons, and the other lists may be shorter than it.
        this.names = (buttonNames != null) ? buttonNames : new ArrayList<String>();
        this.icons = (buttonIcons != null) ? buttonIcons : new ArrayList<String>();
        this.modes = (modes != null) ? modes : new ArrayList<String>();
        this.multiset = (multiset != null) ? multiset : new ArrayList<Boolean>();
        this.dataKey = (dataKey != null) ? dataKey : "";
        this.buttonHeight = buttonHeight;
        this.selected = new boolean[this.names.size()];
        for (int i = 0; i < this.names.size(); i++)
            AddButton(context, i);
        // The stored selection is loaded in the constructor, while storeSettings is still true, so
        // calling SetStoreSettings(false) afterwards does not undo this first load.
        UpdateFilterState();
    }

    // Filter settings of the tables

    private static String TableKey(String table) {
        // Example: "agenda" gives "SESSION", and "speakers" gives "SPEAKERS".
        return table.equals("agenda") ? "SESSION" : table.toUpperCase();
    }

    /**
     * True when filtering is switched on for the table (define EP_ENABLE_<TABLE>_FILTERING).
     */
    public static boolean FILTERING_ENABLED(String table) {
        if (table == null || table.equals(""))
            return false;
        // Filtering counts as on only when the define is exactly the string "true".
        return "true".equals(App.data().getDefine("EP_ENABLE_" + TableKey(table) + "_FILTERING"));
    }

    /**
     * The table's filter URN in filterUrn[0]; false when filtering is off or no URN is set.
     */
    public static boolean FILTER_URN(String table, String[] filterUrn) {
        if (table == null || table.equals("")) {
            filterUrn[0] = "";
            return false;
        }
        return App.data().defines().tableHasFilterUrn(table, filterUrn);
    }

    // Buttons

    private void AddButton(Context context, int i) {
        TextView tv = new TextView(context);
        tv.setText(names.get(i));
        // The tag holds the button's index, which onClick uses to find its slot in selected.
        tv.setTag(i);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // setPaddingRelative takes pixels, so this padding does not scale with screen density.
        tv.setPaddingRelative(16, 0, 16, 0);
        if (i < icons.size()) {
            int res = NorbeRaViewFactory.DrawableId(icons.get(i));
            if (res != 0)
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0);
        }
        tv.setOnClickListener(this);
        addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                buttonHeight > 0 ? buttonHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
        buttons.add(tv);
    }

    private String Mode(int i) {
        // A button without a mode entry uses its name as its mode.
        return i < modes.size() ? modes.get(i) : names.get(i);
    }

    private boolean IsMulti(int i) {
        // A missing or null multiset entry makes the button a primary filter.
        return i < multiset.size() && multiset.get(i) != null && multiset.get(i);
    }

    private int IndexOfMode(String mode) {
        for (int i = 0; i < names.size(); i++) {
            // The match is made on either the mode or the name, and the first button that matches
            // wins.
            if (Mode(i).equals(mode) || names.get(i).equals(mode))
                return i;
        }
        return -1;
    }

    private void Redraw() {
        // Selected buttons are drawn with white text on the banner color, and the others with
        // black text on no background.
        int on = App.data().defines().BANNER_COLOR;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setTextColor(selected[i] ? Color.WHITE : Color.BLACK);
            buttons.get(i).setBackgroundColor(selected[i] ? on : Color.TRANSPARENT);
        }
    }

    private boolean AllDisabled() {
        for (boolean b : selected)
            if (b)
                return false;
        return true;
    }

    // State

    public void SetStoreSettings(boolean store) {
        storeSettings = store;
    }

    /**
     * True when the named button or mode is a primary (single-choice) filter.
     */
    public boolean IsPrimaryFilter(String pressedButton) {
        int i = IndexOfMode(pressedButton);
        return i >= 0 && !IsMulti(i);
    }

    /**
     * The mode of the selected primary filter, or defaultMode when none is selected.
     */
    public String GetCurrentFilterString(String defaultMode) {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] && !IsMulti(i))
                return Mode(i);
        }
        return defaultMode;
    }

    /**
     * The selected meta filters' modes, separated by ";".
     */
    public String GetCurrentMetafilterString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] && IsMulti(i)) {
                if (sb.length() > 0)
                    sb.append(";");
                sb.append(Mode(i));
            }
        }
        return sb.toString();
    }

    public void ClearAllFilters() {
        for (int i = 0; i < selected.length; i++)
            selected[i] = false;
        Store();
        Redraw();
    }

    /**
     * Reads the stored selection back (when settings are stored) and redraws the buttons.
     */
    public void UpdateFilterState() {
        if (storeSettings && !dataKey.equals("")) {
            String stored = SettingsHelper.getMainSettingString("popover:" + dataKey);
            // Nothing stored leaves the current selection as it is. For a stored string like
            // "A;B", the buttons whose mode is A or B are selected and all others are cleared.
            if (stored != null) {
                String[] parts = stored.split(";");
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = false;
                    for (String p : parts)
                        if (p.equals(Mode(i)))
                            selected[i] = true;
                }
            }
        }
        Redraw();
    }

    private void Store() {
        // Without storage or a data key, the selection lives only as long as this view does.
        if (!storeSettings || dataKey.equals(""))
            return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                if (sb.length() > 0)
                    sb.append(";");
                sb.append(Mode(i));
            }
        }
        SettingsHelper.setMainSettingString("popover:" + dataKey, sb.toString());
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without an integer tag are ignored.
        if (!(tag instanceof Integer))
            return;
        int i = (Integer) tag;
        if (IsMulti(i)) {
            selected[i] = !selected[i];
        } else {
            // A primary button clears every primary selection and then flips its own. Tapping the
            // selected primary again therefore leaves no primary selected. Meta selections are
            // never touched by this.
            boolean was = selected[i];
            for (int j = 0; j < selected.length; j++)
                if (!IsMulti(j))
                    selected[j] = false;
            selected[i] = !was;
        }
        Store();
        Redraw();
        if (handler != null)
            handler.PopoverButtonPress(Mode(i), AllDisabled());
    }
}
