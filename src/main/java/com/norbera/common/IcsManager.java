/*
 * Keeps the user's agenda schedule in step with a server through iCalendar text. It downloads an
 * ICS file and merges it into the profile's "agenda"/"schedule" fields, and outside slave mode it
 * then uploads the merged schedule. Run picks one step: show a one-time warning, ask for
 * credentials, download, or upload. The HTTP callbacks below drive the next step. The static flags
 * are shared by every instance, so a successful non-slave download switches later Run calls on any
 * instance from download to upload.
 */
package com.norbera.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IcsManager extends RemoteScheduleManager implements HttpPostFile.HttpPostFileHandler, LoginDialog.LoginDialogHandler {

    public interface IcsManagerHandler {
        void IcsManagerUpdated(boolean isOk);
    }

    private static final String TAG = "IcsManager";
    LoginDialog icsLoginDialog = null;
    ProgressDialog progressBar = null;
    IcsManagerHandler icsMgrhandler = null;
    private HttpPostFileDownload icsPostDownload = null;
    private HttpPostFileUpload icsPostUpload = null;

    /**
     * Starts true and is cleared after a successful non-slave download. onCreate sets it back to
     * true only on instances built with upload false.
     */
    private static boolean downloadSchedule = true;
    /**
     * Static, so the warning is shown at most once while the class stays loaded, whichever
     * instance runs it.
     */
    private static boolean warningMsgDisplayed = false;

    private iCal ical = null;
    private boolean upload = false;
    private boolean slave = false;

    public IcsManager(IcsManagerHandler handler, boolean upload) {
        this.icsMgrhandler = handler;
        String mode = App.data().getDefine("EP_ICS_MODE");
        // Fixed when the object is built; ReadICS and HttpPostFileReceived read EP_ICS_MODE again
        // rather than using this field.
        if(mode.equals("Slave")) slave = true;
        this.upload = upload;

        String realm = "urn:norbera:udent:ics";
        String title = App.data().getDefine("EP_ICS_USER_DLG_MSG");
        String automaticLogin = "ep_addtoschedule";

        // This object is passed as the dialog's handler, so LoginOk and LoginCancel come back
        // here.
        icsLoginDialog = new LoginDialog(this, realm, title, automaticLogin);
    }

    @Override
    public void Run() {

        String icsMode = App.data().getDefine("EP_ICS_ENABLED");
        if (icsMode.equals("Disabled"))
            return;

        String realm = "urn:norbera:udent:ics";

        String username = App.data().getUsername(realm);

        // The warning appears only in "Remote" mode, when no username is stored for the ICS realm
        // and it has not been shown yet. That call then does nothing else, so no download starts
        // on it.
        if (!warningMsgDisplayed && App.data().getDefine("EP_ICS_ENABLED").equals("Remote")
                && username.length() == 0
                && !username.equals("not set")) {
            //display this one time
            String msg = "Would you like to download your schedule? Schedule login is intended for use on a single mobile device and, once synchronized, will overwrite changes made through the website and other devices.";
            Warning(msg);
            warningMsgDisplayed = true;

        } else if (downloadSchedule || slave) {
            // Reached while downloadSchedule is set, or on every call in slave mode. Stored
            // credentials start a download; missing ones open the dialog, whose LoginOk calls Run
            // again.
            if (icsLoginDialog.CancelledCredentials())
                return;

            if (icsLoginDialog.NoCredentials()) {
                icsLoginDialog.Show();
            } else {
                //credentials already entered
                DownloadICS();
            }
        } else if (upload)
            UploadICS();
    }

    /**
     * Returns false on every path, and Run ignores the result. This object is passed to the
     * request as its handler, so the outcome comes back through the HttpPostFile callbacks below.
     */
    private boolean DownloadICS() {
        if (progressBar != null)
            progressBar.dismiss();

        if (App.data().getDefine("EP_ICS_ENABLED").equals("Disabled"))
            return false;

        if(!ConnectivityUtil.isOnline()) {
            return false;
        }

        if (icsLoginDialog.CancelledCredentials())
            return false;

        if (progressBar != null)
            progressBar.dismiss();

        String icsUrl = App.data().getDefine("EP_ICS_DOWNLOAD_URL");
        String realm = "urn:norbera:udent:ics";

        icsPostDownload = new HttpPostFileDownload(icsUrl, realm, this);

        // Multipart is turned off only when the define is exactly "true"; any other value leaves
        // the request's default.
        if (App.data().getDefine("EP_ANDROID_URL_ENCODE").equals("true")) {
            icsPostDownload.SetUseMultipart(false);
        }

        if (icsPostDownload.Request(icsUrl, realm)) {
            LogUtil.i(TAG, "Schedule Updating");
        } else
            LogUtil.i(TAG, "Unable to update Schedule");

        return false;
    }

    /**
     * Returns true on every path, including disabled, an empty ICS and a bad URL, so the result
     * does not report success. Outcomes are only logged or arrive through HttpPostFileSent and
     * HttpPostFileSentError.
     */
    public boolean UploadICS() {
        if (progressBar != null)
            progressBar.dismiss();

        if (App.data().getDefine("EP_ICS_ENABLED").equals("Disabled"))
            return true;

        if (progressBar != null)
            progressBar.dismiss();

        AgendaTable aT = (AgendaTable) App.data().getTable("agenda");
        if (ical == null) ical = new iCal();

        String organizerName = App.data().getDefine("EP_ORG_NAME");
        String eventName = App.data().getDefine("EP_PROJECT_NAME");

        // Builds the ICS text from the user profile and the agenda table, using the username
        // stored for the ICS realm. A null or empty result skips the upload and only logs an
        // error.
        String icsEvent = ical.CreateICS_FromSchedule(
                App.data().getUserProfile(),
                aT,
                App.data().getUsername("urn:norbera:udent:ics"),
                organizerName, eventName, false);

        if (icsEvent != null && !icsEvent.equals("")) {
            String icsUrl = App.data().getDefine("EP_ICS_UPLOAD_URL");
            if (icsUrl == null || icsUrl.equals("")) {
                LogUtil.e(TAG, "Invalid ICS Upload URL");
                return true;
            }

            String realm = "urn:norbera:udent:ics";
            String filename = "ics";
            icsPostUpload = new HttpPostFileUpload(icsUrl, realm, icsEvent,
                    filename, this);
            Toast.makeText(App.getAppContext(), "Updating Schedule on Server ...",
                    Toast.LENGTH_SHORT).show();
            if (icsPostUpload.Request(icsUrl, realm)) {
                LogUtil.i(TAG, "Schedule Updating: \n" + icsEvent);
            } else
                LogUtil.i(TAG, "Unable to update Schedule");
        } else
            LogUtil.e(TAG, "CreateICS_FromSchedule data invalid");

        return true;
    }

    /**
     * Only download-mode instances re-arm the shared flag, so creating an upload instance does not
     * force another download.
     */
    @Override
    public void onCreate() {
        if (!upload)
            downloadSchedule = true;
    }

    /**
     * Merges downloaded ICS text into the profile and returns whether ical.ReadICS succeeded. In
     * slave mode the map starts with every scheduled session id mapped to itself. Any id still in
     * the map after ReadICS is removed from the profile. Example: the profile schedules A, B and
     * C, and only B is left in the map, so B is removed.
     */
    public boolean ReadICS(String data) {
        AgendaTable aT = (AgendaTable) App.data().getTable("agenda");
        if (ical == null) ical = new iCal();

        boolean rc = false;
        Map<String, String> ical_items = new HashMap<>();

        if(App.data().getDefine("EP_ICS_MODE").equals("Slave")) {
            //in slave mode, collect the scheduled session ids so those not on the server can be removed
            ArrayList<String> session_ids = new ArrayList<String>();
            App.data().getUserProfile().GetFieldArrayFromType("agenda", "schedule", session_ids);
            for (int i = 0; i < session_ids.size(); i++)
                ical_items.put(session_ids.get(i), session_ids.get(i));
        }

        rc = ical.ReadICS(data, App.data().getUserProfile(), aT, ical_items);
        // The count is the map size after ReadICS, not a count of added sessions.
        LogUtil.i(TAG, "Added "+ical_items.size()+" session items from ICS");

        if (rc) {
            // In non-slave mode the map starts empty, so its size here only decides whether the
            // empty-file message is logged.
            if(ical_items.size() > 0) {
                if(App.data().getDefine("EP_ICS_MODE").equals("Slave")) {
                    LogUtil.i(TAG, "ICS Slave Mode: removing sessions that are not on server");
                    Iterator<Map.Entry<String, String>> iter = ical_items.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        App.data().getUserProfile().Remove("agenda", "schedule", entry.getKey().toString());
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the map is walked.
                        iter.remove();
                    }
                }
            }
            else
                LogUtil.i(TAG, "Empty ICS file received: "+data);
        }

        return rc;
    }

    /**
     * dispatchMessage is called directly rather than sending the message. handleMessage therefore
     * runs at once on the caller's thread, before HttpPostFileReceived returns.
     */
    final Handler downloadSuccessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            icsMgrhandler.IcsManagerUpdated(true);

            // Code 10 is the value HttpPostFileReceived sets, so a non-slave download is always
            // followed by an upload.
            if (msg.what == 10)
                IcsManager.this.UploadICS();
        }
    };

    /**
     * Only dismisses the progress dialog; the IcsManagerHandler is not told about the cancel.
     */
    @Override
    public void HttpPostFileUsernameCancel() {
        if (progressBar != null)
            progressBar.dismiss();
    }

    @Override
    public void HttpPostFileReceived(Map<String, List<String>> result) {

        // Reads the first entry of the "connData" list as the ICS text. If ReadICS fails, the
        // owner is not notified and only a log line is written.
        if (ReadICS(result.get("connData").get(0))) {

            Toast.makeText(App.getAppContext(), "Schedule Received ...",
                    Toast.LENGTH_SHORT).show();

            if(App.data().getDefine("EP_ICS_MODE").equals("Slave")) {
                LogUtil.i(TAG, "Read ICS Successfully, not sending new ICS (Slave Mode)");
                icsMgrhandler.IcsManagerUpdated(true);
            }
            else {
                // Cleared before the upload is dispatched, so later Run calls upload instead of
                // downloading again.
                downloadSchedule = false;
                Message msg = new Message();
                msg.what = 10;
                downloadSuccessHandler.dispatchMessage(msg);
                LogUtil.i(TAG, "Read ICS Successfully, sending msg to send new ICS");
            }
        } else
            LogUtil.i(TAG, "Unable to read downloaded ICS: ");

        if (progressBar != null)
            progressBar.dismiss();

    }

    /**
     * Every error code is treated as a bad login. The owner is told the update failed and the
     * login dialog opens again.
     */
    @Override
    public void HttpPostFileReceivedError(int arg0) {
        Toast.makeText(App.getAppContext(), "Invalid login!",
                Toast.LENGTH_SHORT).show();

        LogUtil.e(TAG, "Schedule error downloading");
        if (progressBar != null)
            progressBar.dismiss();

        icsMgrhandler.IcsManagerUpdated(false);

        icsLoginDialog.Show();

    }

    @Override
    public void HttpPostFileSent() {
        LogUtil.i(TAG, "Schedule successfully sent");
        if (progressBar != null)
            progressBar.dismiss();
    }

    @Override
    public void HttpPostFileSentError(int arg0) {
        LogUtil.e(TAG, "Schedule error sending");

        if (progressBar != null)
            progressBar.dismiss();
    }

    @Override
    public void HttpPostFileDisplayLogin(String realm) {
        icsLoginDialog.Show();
    }



    /**
     * The user and password arguments are not used. Run checks the dialog's credential state again
     * and proceeds from there.
     */
    @Override
    public void LoginOk(Context context, String user, String password) {
        Run();
    }

    /**
     * Does nothing, so the owner gets no update callback when login is cancelled.
     */
    @Override
    public void LoginCancel() {
    }

}
