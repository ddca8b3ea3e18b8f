/*
 * Decides whether a media asset may be shown now by comparing a secure clock time with its start
 * and stop strings, and shows an explanatory dialog when it may not. getEmbargoState gets one of
 * four status strings from getEmbargoStatus, and only AVAILABLE returns false without a dialog.
 * For future or expired assets, embargoText fills the ##DATE## and ##TIME## placeholders of a
 * localized message from the start or stop value.
 */
package com.norbera.common.Manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.format.DateFormat;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EmbargoMgr {
    /**
     * Single shared instance, created on the first get call.
     */
    private static EmbargoMgr mEmbargoMgr;
    private Activity mCaller;

    public static EmbargoMgr get() {
        if(mEmbargoMgr == null) {
            mEmbargoMgr = new EmbargoMgr();
        }

        return mEmbargoMgr;
    }

    public boolean getEmbargoState(MediaData mediaData, Activity caller) {
        String status = getEmbargoStatus(mediaData);
        if(status.equals("AVAILABLE"))
            return false;

        // Stored before embargoText runs, because that method takes its date and time formats from
        // this activity.
        mCaller = caller;
        String message = "";

        if(status == "CANNOT_DETERMINE_TIME") {
            message = EPLocal.getString(524);
        }
        else if (status.equals("AVAILABLE_IN_FUTURE")) {
            // asset not available yet.
            message = embargoText(EPLocal.getString(522), mediaData.GetStart());
        } else if (status.equals("NO_LONGER_AVAILABLE")) {
            // asset is no longer available
            message = embargoText(EPLocal.getString(523), mediaData.GetStop());
        }

        AlertDialog.Builder alert_builder = new AlertDialog.Builder(mCaller, App.data().GetDialogTheme());
        alert_builder.setMessage(message)
                .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK button
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = alert_builder.create();
        alert.show();

        return true;
    }

    private String getEmbargoStatus(MediaData mediaData) {
        // determine if this asset is outside its start and stop times.
        String embargoStatus = "AVAILABLE";
        long currentTime = -1;

        // A secure time of zero or less counts as unknown, which leaves -1, so any set start or
        // stop yields CANNOT_DETERMINE_TIME.
        if(App.data().getSecureTimeMs() > 0) {
            currentTime = App.data().getSecureTimeMs();
        }

        // Is the asset available now?
        if(mediaData.GetStart() != null && !mediaData.GetStart().equals("")) {
            if(currentTime == -1)
                embargoStatus = "CANNOT_DETERMINE_TIME";
            else if (currentTime < EPTime.GetUtcMs(mediaData.GetStart())) {
                // Returns at once without checking the stop time; for example, start 1000 ms and
                // now 500 ms gives AVAILABLE_IN_FUTURE.
                return "AVAILABLE_IN_FUTURE";
            }
        }

        // Is the asset no longer available?
        if(mediaData.GetStop() != null && !mediaData.GetStop().equals("")) {
            if(currentTime == -1)
                embargoStatus = "CANNOT_DETERMINE_TIME";
            else if (currentTime > EPTime.GetUtcMs(mediaData.GetStop())) {
                // For example, stop 2000 ms and now 2500 ms gives NO_LONGER_AVAILABLE.
                embargoStatus = "NO_LONGER_AVAILABLE";
            }
        }

        return embargoStatus;
    }

    private String embargoText(String message, String time) {
        String formattedDate = "";
        String formattedTime = "";
        // The time string must match this pattern and is read in the device's default zone. If
        // parsing fails, both parts stay empty, so the placeholders are removed rather than
        // filled.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(time);
            java.text.DateFormat df = DateFormat.getLongDateFormat(mCaller);
            formattedDate = df.format(date);
            df = DateFormat.getTimeFormat(mCaller);

            String timezone = App.data().getDefine("TIMEZONE");
            String tzDsp = "";
            // Four US zone IDs get fixed names. Any other ID uses its short display name, chosen
            // for daylight or standard time at the parsed date.
            if(timezone.equals("America/Chicago")) tzDsp = "Central";
            else if(timezone.equals("America/Denver")) tzDsp = "Mountain";
            else if(timezone.equals("America/Los_Angeles")) tzDsp = "Pacific";
            else if(timezone.equals("America/New_York")) tzDsp = "Eastern";
            else {
                TimeZone tz = TimeZone.getTimeZone(timezone);
                tzDsp = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);
            }

            formattedTime = df.format(date) + " " + tzDsp;
        } catch (ParseException e) {
            LogUtil.d("EmbargoMgr", e.getLocalizedMessage());
        }

        // Replace ##DATE## and ##TIME## in the message
        return message.replace("##DATE##", formattedDate).replace("##TIME##", formattedTime);
    }
}
