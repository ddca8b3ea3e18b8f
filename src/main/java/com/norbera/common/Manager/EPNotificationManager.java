package com.norbera.common.Manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

/**
 * Base for notification managers: builds NotificationCompat notifications, posts them under an id
 * taken from the tag's hashCode, and keeps the running list of inbox-style message items until
 * ClearInboxNotifications resets it.
 */
public abstract class EPNotificationManager extends EPManager {
    private static final String TAG = "EPNotificationManager";

    /**
     * These strings are used as notification tags, and their hashCode becomes both the
     * notification id and the PendingIntent request code, so a changed string gives a different id
     * and orphans any notification already posted under the old one.
     */
    protected final String AGENDA_CLICK_UNIQUE_ID = "id:agenda_click";
    protected final String AGENDA_DELETE_UNIQUE_ID = "id:agenda_delete";
    protected final String MESSAGE_CLICK_UNIQUE_ID = "id:message_click";
    protected final String MESSAGE_DELETE_UNIQUE_ID = "id_message_delete";
    protected final String MANIFEST_CLICK_UNIQUE_ID = "id:manifest_click";
    protected final String MANIFEST_DELETE_UNIQUE_ID = "id:manifest_delete";


    // get variables for inboxStyle notifications
    protected ArrayList<String> itemTitleList;
    protected ArrayList<String> itemTextList;
    protected ArrayList<String> itemIdList;


    /**
     * Starts at 1 and goes up once per posted inbox notification; ClearInboxNotifications puts it
     * back to 1.
     */
    protected int mNotificationCount = 1;
    private boolean bSuppress = false;
    /**
     * Keeps the last built builder so updateNotificationText can re-post it with new text; it is
     * overwritten by every Basic, Inbox and BigPicture call.
     */
    private NotificationCompat.Builder builder;
    private ArrayList<String> suppressUrnList;
    protected String lastItemTitle;
    protected boolean bSingleSource; // keeps track of whether or not there are notifications from multiple people


    public EPNotificationManager(){
        itemTitleList = new ArrayList<>();
        itemTextList = new ArrayList<>();
        itemIdList = new ArrayList<>();
        suppressUrnList = new ArrayList<>();
        bSingleSource = true;

    }


    /**
     *
     * @param notificationTag The tag of the notification (MANIFEST, MESSAGES, AGENDA)
     * @param DeleteTag       The tag for the notification that tells it to do something if it's deleted (DeleteIntent)
     * @param smallIcon       The icon that appears
     * @param contentTitle    Shown as the notification text (the title is always the app name)
     * @param contentText     Unused
     * @param urn             Used to launch the page (ex: itinerary for agenda items, inbox for inbox messages, etc.)
     */


    protected void BasicNotification(String notificationTag, String DeleteTag, String smallIcon, String contentTitle
            , String contentText, String urn){
        // A count of 0 makes buildBasicNotification show the text without a badge number.
        builder = buildBasicNotification(smallIcon,contentTitle,contentText,0);
        notify(notificationTag,DeleteTag,builder,false,urn);
    }


    /**
     * Builds and sends notifications for message purposes. It supports multiple messages in the notification.
     * @param notificationTag Tag for the specific notification
     * @param dismissedTag    Tag for when the notification is dismissed
     * @param smallIcon       Filename for small icon
     * @param summary         Stored in the item id list
     * @param largeIcon       A Bitmap to use as the large icon for the notification
     */


       protected void InboxStyleNotification(String notificationTag, String dismissedTag, String smallIcon, String contentTitle
            , String contentText, String summary,String multiContentItemTitle,String multiContentItemText, Bitmap largeIcon,String urn){
           // The three lists grow together, one entry per call, so index i always refers to the
           // same item in each; they are only emptied by ClearInboxNotifications.
           itemTitleList.add(multiContentItemTitle);
           itemTextList.add(multiContentItemText);
           itemIdList.add(summary);

           int nItemTitleList = itemTitleList.size();

           // Once bSingleSource is false it stays false until ClearInboxNotifications runs. The
           // first item can never clear it, because the list size is then 1.
           if (lastItemTitle != null && multiContentItemTitle != null) {
               if (!multiContentItemTitle.equals(lastItemTitle) && nItemTitleList != 1) {
                   bSingleSource = false;
               }
           }

           lastItemTitle = multiContentItemTitle;
           // The builder already carries the app name as title, and a number badge once
           // mNotificationCount is 2 or more.
           builder = buildBasicNotification(smallIcon,contentTitle, contentText,mNotificationCount);


           String name; // name of the app


           // a single content item should have a large icon picture
           if (bSingleSource) {
               // picture


               Bitmap b = AdjustBitmap(largeIcon);      // pad the picture to a square and scale it
               builder.setLargeIcon(b);

               name = App.data().getDefine("EP_APP_NAME");
               builder.setContentTitle(name);       // make the title the app name
           }



           // Always true inside this branch, since the list has at least the item added above; the
           // size check is only a guard.
           if (nItemTitleList == 1) {
               if (itemTitleList.size() > 0) {
                   // Html.fromHtml is called once for the check and again for the text, so the
                   // title is parsed twice.
                   if (itemTitleList.get(0) != null && Html.fromHtml(itemTitleList.get(0)) != null) {
                       Spanned message = Html.fromHtml(itemTitleList.get(0));
                       builder.setContentText(message);
                   } else {
                       LogUtil.e(TAG, "Title does not exist in list or is not string");
                   }
               } else {
                   LogUtil.e(TAG, "Title does not exist in list");
               }


           } else { // more than one item in the list
               NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();


               // Stays false if every title is null; the method then returns before notify, so
               // nothing is posted and mNotificationCount does not grow.
               boolean setStyle = false; // set back to false when null object
               // loop through the content items
               for (int i = 0; i < nItemTitleList;i++){

                   if (itemTitleList.get(i) != null && Html.fromHtml(itemTitleList.get(i)) != null) {

                       // If only one sender, then don't show the message twice (as title and msg body)
                       if (bSingleSource && i > 1) {
                           inboxStyle.addLine(Html.fromHtml(itemTextList.get(i)));
                           setStyle = true;
                       }
                       else {
                           // chat title is black
                           inboxStyle.addLine(Html.fromHtml("<font color='#000000'>" + Html.fromHtml(itemTitleList.get(i)) + "</font>" + " " + Html.fromHtml(itemTextList.get(i))));
                           setStyle = true;
                       }
                   } else {
                       LogUtil.e(TAG, "Null item in multi InboxStyle notifications");

                   }
               }

               // we have created an inboxStyle
               if (setStyle) {
                   builder.setStyle(inboxStyle);
               } else {
                   // Returning here also skips MarkAsViewed and the count increment, while the new
                   // item stays in the lists.
                   return;
               }

           }
           // the method that actually places the notification
           notify(notificationTag,dismissedTag,builder,false,urn);

           // Only counted after a post, so the next call shows this number as its badge.
           mNotificationCount++;

    }


    /**
     * Notification method that supports displaying pictures when the notification is expanded
     * @param notificationTag String tag for the specific notification when it's clicked
     * @param dismissedTag    String tag for the notification when it's swiped away
     * @param smallIcon       Filename of the small icon that is in the status bar
     * @param contentTitle    Shown as the notification text (the title is always the app name)
     * @param summaryText     Unused
     * @param large_icon      Bitmap, to show a large icon
     * @param urn             Used to launch the page when the notification is clicked
     */

    protected void BigPictureStyleNotification(String notificationTag, String dismissedTag, String smallIcon,String contentTitle
            , String summaryText, Bitmap large_icon,String urn){
        // Builds upon the builder class for notifications


        NotificationCompat.BigPictureStyle bigPicture_Style = new NotificationCompat.BigPictureStyle();

        // The big picture style is set without a bitmap, so only the large icon comes from
        // large_icon; if that is null the notification is posted as a plain one.
        builder = buildBasicNotification(smallIcon, contentTitle, summaryText, 0);
        if(large_icon != null){

            builder.setStyle(bigPicture_Style);
            builder.setLargeIcon(AdjustBitmap(large_icon));
        }

        // setDefaults(DEFAULT_ALL) is applied here and again in notify, because bRemoveSaveData is
        // false.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);


        notify(notificationTag,dismissedTag,builder,false,urn);
    }


    /**
     *
     * @param notificationTag Tag indicating the specific notification when it's clicked
     * @param smallIcon       Short icon drawable filename
     */



    protected void updateProgressStyleNotification(String notificationTag,String smallIcon,int progressValue,String Title, String Text){
        // This local builder hides the field, so updateNotificationText cannot re-post a progress
        // notification.
        NotificationCompat.Builder builder = buildBasicNotification(smallIcon,Title,Text, 0);

        // update the progress values
        builder = updateProgressBuilder(builder,progressValue,Title,Text);

        // Passing true as bRemoveSaveData to notify keeps the default sound and vibration from
        // being added, so each progress update stays silent.
        builder.setOngoing(true); // Make the notification ongoing
        builder.setSound(null);
        builder.setVibrate(null);

        notify(notificationTag,null,builder,true,null);

    }

    /**
     *
     * @param notificationTag Tag indicating the specific notification when it's clicked
     * @param smallIcon       Filename of small icon in small icon drawable
     * @param contentText     Text for the general message
     * @param bigContentTitle Unused
     * @param urn             Uniform Resource Number to launch the page (inbox, itinerary, etc.)
     */

    protected void completeProgressStyleNotification(String notificationTag,String smallIcon,String contentText, String bigContentTitle,String urn){
        // contentText goes in the title slot, which buildBasicNotification turns into the body
        // text; bigContentTitle lands in the unused slot.
        NotificationCompat.Builder builder = buildBasicNotification(smallIcon,contentText,bigContentTitle,0);

        // setProgress(0,0,false) takes the progress bar away on completion.
        builder.setProgress(0,0,false);
        builder.setOngoing(true);


        notify(notificationTag,null,builder,false,urn);

    }


    /**
     * Updates progress Value
     * @param builder          NotificationCompat builder
     * @param progressValue    Progress Value to display, only applied if between 0 and 100
     * @param contentTitle     The new content title (optional)
     * @param bigContentTitle  The new content text (optional)
     * @return the updated builder
     */
    private NotificationCompat.Builder updateProgressBuilder(NotificationCompat.Builder builder, int progressValue, String contentTitle, String bigContentTitle){
        // Values outside 0 to 100 leave any earlier progress unchanged, so -1 updates only the
        // texts.
        if(progressValue >= 0 && progressValue <= 100){
            builder.setProgress(100, progressValue, false);
        }

        if(contentTitle != null && !contentTitle.equals("")) builder.setContentTitle(contentTitle);
        if(bigContentTitle != null && !bigContentTitle.equals("")) builder.setContentText(Html.fromHtml(bigContentTitle).toString());

        return builder;
    }


    /**
     * Build a notification without alert
     * @param smallIcon        String name of resource file that contains the small icon to display in statusbar
     * @param contentTitle     Shown as the content text; the title is always the app name
     * @param contentText      Unused
     * @return the new builder
     */
    private NotificationCompat.Builder buildBasicNotification(String smallIcon, String contentTitle,String contentText, int NumberOfNotifications){

        String name = App.data().getDefine("EP_APP_NAME");
        String contentTitleText = name;

        // The channel id is the current conference id, so a channel with that id has to exist for
        // the notification to appear on Android 8 and later.
        NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(App.getAppContext(), App.data().getCurrentConfid())

                .setSmallIcon(FilesUtil.getDrawableResource(smallIcon))

                .setContentTitle(contentTitleText);

        // if only one notification, then use the message
        if (NumberOfNotifications < 2){
            // For a single notification the HTML is stripped to plain text; for several, the
            // styled Spanned is kept and the count appears as the badge number.
            notification_builder.setContentText(Html.fromHtml(contentTitle).toString());
        }
        else { // make it the number of notifications if necessary
            notification_builder.setContentText(Html.fromHtml(contentTitle)).setNumber(NumberOfNotifications);
        }

        return notification_builder;
    }


    /**
     * Broadcasts and sends notifications
     * @param notificationTag Tag indicating the specific notification when it's clicked (send null if you don't want any response)
     * @param dismissedTag    Tag indicating the specific notification when it's swiped away (send null if you don't want any response)
     * @param notification_builder Builder for the notification(previously created)
     * @param bRemoveSaveData     If true, the notification is posted without default sound, vibration and lights
     * @param urn Uniform Resource Locater number (used to launch the page when the notification is clicked)
     */
    private void notify(String notificationTag, String dismissedTag, NotificationCompat.Builder notification_builder, boolean bRemoveSaveData, String urn){

        // if they are not logged in or authenticated, then show no notifications
        if(App.data().defines().userMustLogin() || App.data().defines().userMustAuthenticate()){
            LogUtil.i(TAG, "Notifications cannot be created until user is logged in/authenticated");
            return;
        }
        else if(bSuppress || suppressUrnList.contains(urn)) {
           // suppressed urns get no notification
        }
        else{
            Intent intent = null;

            // Create an intent for the click action
            if(urn != null && !urn.equals("")) {

                LogUtil.i(TAG, "Creating Notification: urn: " + urn);
                // This action urn is posted as a bare action intent and carries no extras.
                if(urn.equals("ativ.software.custom.intent.action.MANIFEST_UPDATE") == true){
                    intent = new Intent("ativ.software.custom.intent.action.MANIFEST_UPDATE");
                }else {
                    String packagename = App.data().getPackageName();
                    intent = new Intent();
                    intent.setClassName(packagename, packagename + ".NorbeRaMain");

                    // CLEAR_TOP with SINGLE_TOP sends the tap to a running NorbeRaMain through
                    // onNewIntent instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // add extras to let the other side know that the notification has been clicked
                    // Add notification id and tag to extra
                    intent.putExtra("event", "NotificationPressed");
                    intent.putExtra("urn", urn);
                    intent.putExtra("alertId", notificationTag);
                }
                // The request code equals the notification id, so one tag has one content
                // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the latest urn.
                // notificationTag must not be null here.
                PendingIntent replyActionPendingIntent = PendingIntent.getActivity(App.getAppContext(),
                        notificationTag.hashCode(),
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                notification_builder.setContentIntent(replyActionPendingIntent);
            }



            // dismissing the notification broadcasts a request to clear the inbox notifications
            if(dismissedTag != null && dismissedTag != ""){
                // The broadcast goes to this manager's own class with action ClearNotifications,
                // which onReceiveBroadcast answers by emptying the inbox lists.
                intent = new Intent(App.getAppContext(), this.getClass());
                Bundle intentBundle = new Bundle();
                intentBundle.putString("action", "ClearNotifications");
                intent.putExtras(intentBundle);
                PendingIntent DeletionPendingIntent = PendingIntent.getBroadcast(App.getAppContext(), dismissedTag.hashCode(),
                        intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);
                notification_builder.setDeleteIntent(DeletionPendingIntent);
            }



            // if the notification is not a progress_style, then display it when you make it
            if(!bRemoveSaveData){
                notification_builder.setDefaults(NotificationCompat.DEFAULT_ALL);      // DEFAULT ALL is sound, vibrate, lights
            }

            // Auto-cancel applies to progress notifications too, so tapping one removes it even
            // while ongoing.
            notification_builder.setAutoCancel(true);



            NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // Posting under the same tag replaces the earlier notification, and that is how
                // inbox items collapse into one.
                notificationManager.notify(notificationTag.hashCode(), notification_builder.build());
            }
            else{
                LogUtil.e(TAG, "Null NotificationManager!!!!!!!!!!!!!! This is a problem, grandma...");
            }

        }

        // Runs for shown and suppressed notifications alike, but not when login is required.
        MarkAsViewed(notificationTag);



    }


    public abstract void MarkAsViewed(String tag);


    /**
     * Deletes a notification based on its tag/notification token
     * @param context Context used to get the NotificationManager
     */
    public void deleteNotification(Context context,String tag){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Must hash the same tag string that was used in notify, or a different id is
            // cancelled.
            notificationManager.cancel(tag.hashCode());
        }
        else{
            LogUtil.e(TAG, "Null NotificationManager!!!!!!!!!!!!!! This is a problem, grandma...");
        }
    }


    /**
     * Suppresses notifications for a urn (good if you're actively reading messages)
     * @param biSuppress The urn whose notifications should be suppressed
     */
    public void SuppressUrn(String biSuppress){
        // Each call appends, and remove takes out only one copy, so suppressing the same urn twice
        // needs two UnSuppressUrn calls.
        suppressUrnList.add(biSuppress);
    }
    /**
     * Allows notifications for a urn again
     * @param biUnSuppress The urn whose notifications should no longer be suppressed
     */
    public void UnSuppressUrn(String biUnSuppress){
        suppressUrnList.remove(biUnSuppress);
    }


    public void ClearInboxNotifications(){
        itemTitleList.clear();
        itemTextList.clear();
        itemIdList.clear();
        mNotificationCount = 1;
        bSingleSource = true;

        deleteNotification(App.getAppContext(), MESSAGE_CLICK_UNIQUE_ID);
    }


    /**
     * Pads a non-square bitmap onto a transparent square and scales the result to 72 dp. For
     * example, 100x50 becomes 100x100 with the image at y 25 to 75, then 72 dp on each side.
     */
    private Bitmap AdjustBitmap(Bitmap b) {

        if (b == null) {
            return null;
        }

        if (b.getHeight() != b.getWidth())
        {
            // If not square, then center the image on a transparent square.
            Bitmap sb = Bitmap.createBitmap(Math.max(b.getHeight(), b.getWidth()), Math.max(b.getHeight(), b.getWidth()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sb);

            canvas.drawColor(Color.TRANSPARENT);

            Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
            Rect dstRect = null;

            // Square the transparent area
            if (b.getWidth() < b.getHeight())
            {
                int aLeft = (sb.getWidth() - b.getWidth()) / 2;
                int aRight = aLeft + b.getWidth();
                dstRect = new Rect(aLeft, 0, aRight, sb.getHeight());
            }
            else
            {
                int aTop = (sb.getHeight() - b.getHeight()) / 2;
                int aBottom = aTop + b.getHeight();
                dstRect = new Rect(0, aTop, sb.getWidth(), aBottom);
            }

            canvas.drawBitmap(b, srcRect, dstRect, null);

            b = sb;
        }

        int targetWidth = EPUtility.DP(72.0F);
        int targetHeight = targetWidth;

        // filter=false gives nearest-neighbour scaling, which is faster but can look jagged.
        return Bitmap.createScaledBitmap(b, targetWidth, targetHeight, false);
    }

    //****************************************************//
    @Override
    public void run() {
    }

    //****************************************************//
    @Override
    protected void onReceiveBroadcast(Context context, Bundle bundle) {
        // Handle the broadcast
        String urn = bundle.getString("urn");
        String action = bundle.getString("action");

        // Switch the page to the one represented by the URN
        if(urn != null && !urn.equals("")){
            // A tap on a urn opens its page and also resets the inbox, so later messages start a
            // fresh count; if no intent is created, the lists are kept.
            Intent intent = NorbeRaLaunchFactory.CreateIntent(context, urn, null);
            if(intent != null) {
                // NEW_TASK is required because the context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("resultCode", 11);
                context.startActivity(intent);

                ClearInboxNotifications();
            }
        }else if(action != null && action.equals("ClearNotifications") ){
            ClearInboxNotifications();

        }


    }


    // for dynamically changing notification text
    protected void updateNotificationText(String tag, String text) {
        // Re-posts whatever was built last, which can be a non-message notification, under the
        // given tag.
        if (builder == null) return;

        builder.setContentText(text);

        // update the notification
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(tag.hashCode(), builder.build());
        }
        else{
            LogUtil.e(TAG, "Null NotificationManager!!!!!!!!!!!!!! This is a problem, grandma...");
        }
    }

}
