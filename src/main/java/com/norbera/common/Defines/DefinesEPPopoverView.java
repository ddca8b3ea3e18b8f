/*
 * Wraps an EPPopoverView created once in the constructor so it can be placed like other defines
 * views; the filter methods delegate straight to it. The popover gets this object as its handler,
 * and each PopoverButtonPress is passed on to the handler given at construction, so button events
 * travel from the popover through this wrapper to the caller.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;

import com.norbera.common.EPPopoverView;
import com.norbera.common.PopoverView;

import java.util.ArrayList;

public class DefinesEPPopoverView extends DefinesView implements PopoverView.PopoverViewHandler
{
    // Element variables
    protected EPPopoverView popoverView = null;

    protected PopoverView.PopoverViewHandler handler;
     
    public DefinesEPPopoverView(Context context, ArrayList<String> buttonNames, ArrayList<String> buttonIcons, ArrayList<String> modes, ArrayList<Boolean> multiset, int attachedViewWidth, int buttonHeight, int maxHeight, String dataKey, boolean storeSettings, PopoverView.PopoverViewHandler _handler)
    {
        handler = _handler;

        popoverView = new EPPopoverView(context, buttonNames, buttonIcons, modes, multiset, attachedViewWidth, buttonHeight, maxHeight, dataKey, this);
        // Whether the popover stores its filter settings is decided by the storeSettings
        // flag.
        popoverView.SetStoreSettings(storeSettings);
    }

    //
    // DefinesEPPopoverView elements
    //

    // This method will return the popover element
    public EPPopoverView GetPopover()
    {
        return popoverView;
    }

    //
    // DefinesView Overrides
    //

    @Override
    public View BuildView(Context context)
    {
        // Returns the same view instance on every call, and Android allows a view only one parent,
        // so it must be removed from one layout before being added to another.
        return popoverView;
    }

    //
    // EPPopoverView methods wrapper
    //

    public boolean IsPrimaryFilter(String pressedButton)
    {
        return popoverView.IsPrimaryFilter(pressedButton);
    }

    public String GetCurrentFilterString(String defaultMode)
    {
        return popoverView.GetCurrentFilterString(defaultMode);
    }

    public String GetCurrentMetafilterString()
    {
        return popoverView.GetCurrentMetafilterString();
    }

    public void ClearAllFilters()
    {
        popoverView.ClearAllFilters();
    }

    public void UpdateFilterState()
    {
        popoverView.UpdateFilterState();
    }

    //
    // PopoverViewHandler methods wrapper
    //

    @Override
    public boolean PopoverButtonPress(String mode, boolean allDisabled )
    {
        // handler is used without a null check, so button presses need a non-null handler from the
        // constructor.
        return handler.PopoverButtonPress(mode, allDisabled);
    }
}
