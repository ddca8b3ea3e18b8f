package com.norbera.common.Manager;

import android.graphics.Bitmap;

import com.norbera.common.NorbeRaLaunchFactory;

/**
 * Collects chat messages into one inbox-style notification under MESSAGE_CLICK_UNIQUE_ID.
 */
public class MessageNotificationMgr extends EPNotificationManager {
    private static final String TAG = "MessageNotifMgr";

    private final String SINGLE_ITEM_TITLE = "New message";
    private final String MULTI_ITEM_TITLE = "new messages";

    private final String MESSAGE_ICON = "ic_notification_chat";

    public MessageNotificationMgr(){
        // constructor, nothing special
    }

    public void MessageNotification(String notificationTitle,String notificationText, Bitmap largeIcon,String urn){
        /*
         * Builds and sends notifications for messages. Multiple messages are collected into one inbox style notification.
         */

        String name;
        String finalTitle; // the notification title

        // with several messages from different senders, open the chat dashboard instead
        if (mNotificationCount > 1) {
            name = mNotificationCount + " " + MULTI_ITEM_TITLE;
            // A different sender from the last one, or a mix of senders seen earlier, sends the
            // tap to the chat dashboard instead of a single chat. notificationTitle must not be
            // null here.
            if (!notificationTitle.equals(lastItemTitle) || !bSingleSource) {
                urn = NorbeRaLaunchFactory.CreateChatDashboardURN();
            }
        }
        else{
            name = SINGLE_ITEM_TITLE;
        }

        // blank arguments are the content text and the summary
        InboxStyleNotification(MESSAGE_CLICK_UNIQUE_ID,MESSAGE_DELETE_UNIQUE_ID, MESSAGE_ICON, name, "", "",
                notificationTitle, notificationText, largeIcon, urn);
    }

    public void updateNotification(String notificationText){
        // ignore empty text
        if (notificationText == null || notificationText.isEmpty()) return;

        updateNotificationText(MESSAGE_CLICK_UNIQUE_ID, notificationText);
    }

    @Override
    public void MarkAsViewed(String tag) {

    }
}
