/*
 * Declares two callbacks with no results: startup takes nothing, and UpdateDiscoverableData
 * receives a Context to work with.
 */
package com.norbera.common;

import android.content.Context;

/**
 * What the concrete application supplies on top of the common base: a hook run once the
 * background start-up has loaded the event data, and the refresh of the data made discoverable
 * to the system.
 */
public interface EPBaseInfoInterface {
    void startup();

    void UpdateDiscoverableData(Context context);
}
