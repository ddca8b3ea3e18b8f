/*
 * A two-call contract: startActivityIndicator takes the text to show, and stopActivityIndicator
 * takes nothing and ends what the start call began.
 */
package com.norbera.common;

/**
 * Shows and hides a busy indicator with an optional message while a page loads or an action runs.
 */
public interface ActivityIndicatorInterface {
    void startActivityIndicator(String message);

    void stopActivityIndicator();
}
