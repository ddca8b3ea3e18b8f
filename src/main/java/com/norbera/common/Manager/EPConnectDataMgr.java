/*
 * EPConnectDataMgr turns user-profile sync results into alerts for the user. runOnce starts two
 * profile syncs, and the profile reports each changed item back through UserProfileUpdate. For
 * message items, that method posts at most one notification per message and records that the
 * message was notified. For agenda schedule items, it sets or cancels an alarm keyed by the agenda
 * id. When an alarm's broadcast arrives, onReceiveBroadcast shows the agenda notification from the
 * extras that agendaAlarm stored, and AddRemoveScheduleAlerts does the same scheduling in bulk on
 * a new thread.
 */
package com.norbera.common.Manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CLASS: EPConnectDataMgr
 * This class is used for updating & processing connect data
 */

public class EPConnectDataMgr extends EPDataManager implements UserProfile.UserProfileHandler {
    private static final String TAG = "EPConnectDataMgr";

    /**
     * Agenda ids to schedule and ids to cancel, read by mUpdateScheduleAlerts;
     * AddRemoveScheduleAlerts replaces both references with the caller's lists.
     */
    private ArrayList<String> mIdsStored;
    private ArrayList<String> mIdsRemoved;
    /**
     * Schedules an alarm for each stored id whose row the agenda table can fill, skipping ids it
     * cannot find, then cancels each removed id. One AgendaData is reused and refilled by each
     * GetTableData call.
     */
    private Runnable mUpdateScheduleAlerts = new Runnable() {
        @Override
        public void run() {
            AgendaTable agenda_table = (AgendaTable)App.data().getTable("agenda");
            AgendaData item = new AgendaData();

            for(int i=0; i < mIdsStored.size(); i++) {
                if (agenda_table.GetTableData(mIdsStored.get(i), item) == true) {
                    incrementDebugCount(activeAlarms, item.GetId(), item.GetTitleLocation(), item.GetDate() + " " + item.GetStart());
                    agendaAlarm(item.GetId(), item.GetDate(), item.GetStart(), item.GetTitleLocation(), item.GetDesc());
                }
            }
            for(int i=0; i<mIdsRemoved.size(); i++) {
                removeAlarm(mIdsRemoved.get(i));
            }
        }
    };

    /**
     * Maps an agenda id to [title, "date start"] for each alarm scheduled; a later schedule of the
     * same id overwrites the entry.
     */
    private HashMap<String, ArrayList<String>> activeAlarms = new HashMap<>();

    /**
     * Registering here routes UserProfileUpdate and the sync success or failure callbacks to this
     * instance.
     */
    public EPConnectDataMgr() {
        App.data().getUserProfile().Register(this);
        mIdsStored = new ArrayList<>();
        mIdsRemoved = new ArrayList<>();
    }

    @Override
    public void runOnce() {
        LogUtil.i(TAG, "Initiating EPConnect Sync...");
        UserProfile userProfile = App.data().getUserProfile();
        // Two syncs are started with the modes "normal" and "disc"; their outcomes arrive through
        // UserProfileSyncSuccess and UserProfileSyncFailure.
        userProfile.Sync("normal");
        userProfile.Sync("disc");
    }

    /**
     * Schedules an alert for an agenda item a number of minutes before its start time
     * @param id
     * @param date
     * @param start
     * @param title
     * @param desc
     */
    public void agendaAlarm(String id, String date, String start, String title,  String desc) {
        // An empty define falls back to a 15-minute lead; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String value = App.data().getDefine("EP_SCHEDULE_ITEM_ALERT_MINUTES_BEFORE");
        int minutes_before=0;
        if (value.equals("")) minutes_before = 15;
        else minutes_before = Integer.valueOf(value);
        // If start converts to 550 and the lead is 15, the alarm minute is 535. A start earlier
        // than the lead clamps to 0 on the same date instead of moving to the previous day.
        int timeInMinutes = EPUtility.GetTimeInMinutesFromTime(start);
        timeInMinutes -= minutes_before;
        if (timeInMinutes < 0) timeInMinutes = 0;

        String alarmTime = EPUtility.TsiTo24HourTime(timeInMinutes);
        alarmTime = date + " " + alarmTime; // format is needed to pass to GetTimeMs()

        // Alarm times already past are dropped, so an item that is about to start or is underway
        // gets no alert.
        if (EPUtility.InFuture(alarmTime))
        {
            String urn = "urn:norbera:all:agenda:id:"+id;
            long when = EPUtility.GetTimeMs(alarmTime);
            // A non-positive result from GetTimeMs is treated as an unusable time, and no alarm is
            // set.
            if (when > 0)
            {
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("desc", desc);
                bundle.putString("urn", urn);

                // Make our id used for pending intent unique to the message
                bundle.putString("id", id);
                // The id also keys the alarm, so storing the same agenda id again replaces its
                // alarm, and removeAlarm with that id cancels it.
                createAlarm(id, bundle, when);

                LogUtil.i(TAG, "CreateAlarm " + title + " " + start);
            }
        }
    }



    /**
     * Shows the agenda notification carried by a fired alarm
     * @param context
     * @param var
     */
    @Override
    public void onReceiveBroadcast(Context context, Bundle var) {
        // These keys match the extras that agendaAlarm put in the bundle; a missing key yields
        // null.
        String id = var.getString("id");
        String title = var.getString("title");
        String desc = var.getString("desc");
        String urn = var.getString("urn");

        App.data().getBackgroundMgr().getAgendaNotificationMgr().AgendaNotification(id, title, desc, urn);
    }

    /**
     * Handles user profile changes: notifies about new private messages and
     * creates or removes alerts for scheduled agenda items.
     * @param item
     */
    @Override
    public void UserProfileUpdate(UserProfileItem item) {

        if(item.GetTable().equals("message") && item.GetOper().equals("store")) {
            UserProfile userProfile = App.data().getUserProfile();
            // The "notified" entry written after a notification keeps repeated syncs of the same
            // message from notifying twice.
            boolean alreadyNotified = userProfile.ItemExistsWithPerm("priv", "message", "notified", item.GetTid(), item.GetIdx());

            if (item.GetPerm().equals("nfrom") && !alreadyNotified) {
                UserData userData = new UserData();
                boolean success = userProfile.GetUserDataFromId(item.GetTid(), userData);

                // The user lookup must succeed, and messages from the current user are skipped.
                if (success && !userProfile.IsMyId(userData.GetId())) {


                    boolean blocked = UserProfileHelper.isUserBlocked(userProfile, userData.GetId());
                    if(!blocked) {

                        String name = userData.GetName();

                        // A blank or single-space name means no notification and no notified mark,
                        // so a later update of the same message is checked again.
                        if (!name.equals("") && !name.equals(" ")) {
                            String reply = item.GetVal();
                            // The value may be JSON holding a "reply" field. If it does not parse,
                            // the raw value is used as the notification text.
                            try {
                                JSONObject smsJson = new JSONObject(reply);
                                reply = smsJson.getString("reply");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.e(TAG, "Not a json object");
                            }
                            String urn = NorbeRaLaunchFactory.CreatePrivateMessagingURN(userData.GetId(), userData.GetFirst(), userData.GetLast());
                            Bitmap icon = getUserIcon(userData.GetImage());

                            // The notification is shown only while the activity is in the
                            // background. The message is still marked notified below, so a message
                            // that arrived in the foreground is not notified later.
                            if (NorbeRaActivity.IsInBackground())
                                App.data().getBackgroundMgr().getMessageNotificationMgr().MessageNotification(name, reply, icon, urn);

                            userProfile.AddWithPerm("priv", "message", "notified", item.GetTid(), item.GetIdx(), "store", "true");
                        }
                    }
                }
            }
        }
        else if(item.GetTable().equals("agenda") && item.GetType().equals("schedule")) {
            AgendaTable agenda_table = (AgendaTable)App.data().getTable("agenda");
            AgendaData agenda_item = new AgendaData();
            // Both store and remove require the row to be readable from the agenda table;
            // otherwise the update is ignored.
            if(agenda_table != null && agenda_table.GetTableData(item.GetTid(), agenda_item)) {
                if(item.GetOper().equals("store")) {
                    if(agenda_table.GetTableData(item.GetTid(), agenda_item)) {
                        incrementDebugCount(activeAlarms, agenda_item.GetId(), agenda_item.GetTitleLocation(), agenda_item.GetDate() + " " + agenda_item.GetStart());
                        agendaAlarm(agenda_item.GetId(), agenda_item.GetDate(), agenda_item.GetStart(), agenda_item.GetTitleLocation(), agenda_item.GetDesc());
                    }
                } else if(item.GetOper().equals("remove")) {
                    removeAlarm(item.GetTid());
                }
            }
        }
    }


    /**
     * Returns at once; the scheduling and cancelling run on a new thread.
     */
    public void AddRemoveScheduleAlerts(ArrayList<String> ids, ArrayList<String> removed) {
        mIdsStored = ids;
        mIdsRemoved = removed;
        Thread thread = new Thread(mUpdateScheduleAlerts);
        thread.start();
    }


    @Override
    public void UserProfileSyncSuccess() {
        LogUtil.i(TAG, "An EPConnectMgr background update completed");
    }

    @Override
    public void UserProfileSyncFailure(int err, String detail) {
        LogUtil.e(TAG, "An EPConnectMgr background update failed");
    }

    /**
     * Retrieves the image associated with a user from the image library, to display in
     * the notification bar
     * @param urn
     * @return
     */
    public Bitmap getUserIcon(String urn) {

        // Import image using urn
        Bitmap bitmap = null;
        // Returns a bitmap only when the library item is stored locally as a file that exists.
        // Otherwise it returns null and, for a non-local item, starts a download, so a later call
        // may find the image.
        DownloadLibraryItem image = App.data().getDownloadLibraryManager().getImageLibrary().GetItem(urn);
        if(image != null) {
            if (image.GetLocal()) {
                File file = new File(image.GetFilePath());
                if (file.exists() && !file.isDirectory()) {
                    bitmap = BitmapFactory.decodeFile(image.GetFilePath());
                }
            } else {
                image.Download();
            }
        }

        return bitmap;
    }

    /**
     * Stores title and date under the id, replacing any earlier entry for it.
     */
    private void incrementDebugCount(HashMap<String, ArrayList<String>> activeAlarms, String id, String title, String date) {
        ArrayList<String> values = new ArrayList<>();
        values.add(title);
        values.add(date);
        activeAlarms.put(id, values);
    }

}
