/*
 * Contract that lets a screen refresh a child view either from the data it already holds or from
 * scratch.
 */
package com.norbera.common;

/**
 * A web view that can be redrawn from its current data or reloaded from scratch, as used by the
 * tabbed screens (ExhibitorsViewActivity) for their child views.
 */
public interface EPViewInterface {
    void Redraw();

    void Reload();
}
