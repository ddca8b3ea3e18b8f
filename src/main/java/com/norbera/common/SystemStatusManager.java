/*
 * Keeps one status message per source, works out which one to show, and posts the result on each
 * change. addMessage, clearMessageFromSource and clearAllMessages change the list under its lock,
 * then post on the EventBus after releasing it. getStatus picks from the same list, so a
 * subscriber can read the status again at any time.
 */
package com.norbera.common;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Holds the current system status messages (network, manifest download, storage or memory
 * warnings), at most one per source. The status is the JSON of the highest-priority message (the
 * most recently added one among equal priorities), or SystemStatusMessage.EMPTY_JSON_STRING when
 * there is none. Every change posts a SystemStatusBroadcastEvent carrying the new status on the
 * default EventBus, which the epSystem and epEvent page bridges forward to their pages.
 */
public class SystemStatusManager {

    private static final String TAG = "SystemStatusManager";

    private static SystemStatusManager sManager = null;

    /** Messages in the order they were added; a source appears at most once. */
    private final ArrayList<SystemStatusMessage> mMessages = new ArrayList<SystemStatusMessage>();

    /**
     * Posted on the default EventBus after each change; message is the status JSON string.
     */
    public static class SystemStatusBroadcastEvent {
        public final String message;

        public SystemStatusBroadcastEvent(String message) {
            this.message = message;
        }
    }

    private SystemStatusManager() {}

    /**
     * Created lazily on first use; synchronized so that concurrent first calls still get a single
     * instance.
     */
    public static synchronized SystemStatusManager getManager() {
        if (sManager == null) {
            sManager = new SystemStatusManager();
        }
        return sManager;
    }

    /**
     * Adds the message, replacing any earlier message from the same source.
     */
    public void addMessage(SystemStatusMessage message) {
        if (message == null) {
            return;
        }
        synchronized (mMessages) {
            // Removing and then appending puts the replacement last, so it wins ties in getStatus.
            removeSource(message.getSource());
            mMessages.add(message);
        }
        broadcastStatus();
    }

    public void clearMessageFromSource(String source) {
        boolean removed;
        synchronized (mMessages) {
            removed = removeSource(source);
        }
        // No event is posted when nothing was removed, so clearing an absent source stays silent.
        if (removed) {
            broadcastStatus();
        }
    }

    public void clearAllMessages() {
        boolean removed;
        synchronized (mMessages) {
            removed = !mMessages.isEmpty();
            mMessages.clear();
        }
        if (removed) {
            broadcastStatus();
        }
    }

    /**
     * JSON array string (one object with message, icon, color, urn, event_code[, event_data]) of
     * the message to show now.
     */
    public String getStatus() {
        synchronized (mMessages) {
            SystemStatusMessage top = null;
            for (SystemStatusMessage msg : mMessages) {
                // The >= test lets later messages win ties: with priorities 2, 5, 5 the second 5,
                // the one added last, is picked.
                if (top == null || msg.getPriority() >= top.getPriority()) {
                    top = msg;
                }
            }
            if (top == null) {
                return SystemStatusMessage.EMPTY_JSON_STRING;
            }
            return top.getJSONString();
        }
    }

    private boolean removeSource(String source) {
        boolean removed = false;
        // Runs backwards so that removing an entry does not shift the entries still to be checked;
        // a null source matches messages whose source is null.
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            String msgSource = mMessages.get(i).getSource();
            if ((msgSource == null && source == null) || (msgSource != null && msgSource.equals(source))) {
                mMessages.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private void broadcastStatus() {
        // getStatus takes the lock again, so the event carries the status as it is at posting
        // time.
        EventBus.getDefault().post(new SystemStatusBroadcastEvent(getStatus()));
    }
}
