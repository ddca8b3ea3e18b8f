/*
 * Posts agenda reminders through the base notification manager, building a per-item tag from the
 * item id and passing the agenda icon, title, description and URN.
 */
package com.norbera.common.Manager;

/**
 * Shows the reminder for a scheduled agenda item when its alarm fires (set up by
 * EPConnectDataMgr). A tap opens the item's URN.
 */
public class AgendaNotificationMgr extends EPNotificationManager {
    private static final String TAG = "AgendaNotifMgr";

    private final String AGENDA_ICON = "ic_notification_event";

    public AgendaNotificationMgr(){
    }

    /**
     * Each agenda item gets its own notification (keyed by its id), so reminders for sessions
     * starting together stay apart.
     */
    public void AgendaNotification(String id, String title, String desc, String urn){
        // Without a title nothing is posted; a null description is sent as "".
        if (title == null || title.isEmpty()) return;

        String tag = AGENDA_CLICK_UNIQUE_ID;
        if (id != null && !id.isEmpty())
            tag = AGENDA_CLICK_UNIQUE_ID + ":" + id;

        BasicNotification(tag, null, AGENDA_ICON, title, desc == null ? "" : desc, urn);
    }

    @Override
    public void MarkAsViewed(String tag) {

    }
}
