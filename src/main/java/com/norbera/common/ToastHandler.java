/*
 * Callback that shows a short message for a given view.
 */
package com.norbera.common;

import android.view.View;

/**
 * Shows a short message for a view (typically an EPWebView2 page).
 */
public interface ToastHandler {
    void displayToast(String message, View view);
}
