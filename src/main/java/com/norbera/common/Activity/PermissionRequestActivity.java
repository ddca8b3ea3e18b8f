/*
 * Shows an explanatory dialog and then the Android permission request for one or more permissions
 * passed in intent extras. onCreate reads the extras and maps each permission string to a prompt
 * category. It then drops permissions that were already requested and for which the system no
 * longer offers a rationale, using flags that saveRequest stores in this activity's
 * SharedPreferences. If any permission is still askable, the Continue button calls
 * requestPermissions, and onRequestPermissionsResult records the request and then either finishes
 * or shows a denial dialog. Both dialogs are held in niceAlert, which onDestroy dismisses.
 */
package com.norbera.common.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.App;
import com.norbera.common.R;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

public class PermissionRequestActivity extends Activity
{
    private static final String TAG = "PermissionReqAct";

    /**
     * CAMERA through NOTIFY are prompt categories that choose the dialog title and text, while
     * RETURN_RESULT and JUST_REQUEST are values for the HANDLING extra, which becomes the request
     * code; the two groups are read in different places, so a value may repeat across them.
     */
    public static final int CAMERA = 0;
    public static final int LOCATION = 1;
    public static final int VIRTUAL = 2;
    public static final int AUDIO = 3;
    public static final int RETURN_RESULT = 4;
    public static final int JUST_REQUEST = 5;
    public static final int NOTIFY = 4;

    /**
     * REQUEST carries one permission string and REQUEST_ARRAY a string array; when REQUEST_ARRAY
     * is present it is used and REQUEST is ignored.
     */
    public static final String REQUEST = "request";
    public static final String REQUESTPROMPT = "request_prompt";
    public static final String REQUEST_ARRAY = "request_array";
    public static final String HANDLING = "handling";

    /**
     * Echoed back as requestCode in onRequestPermissionsResult; only RETURN_RESULT leads to
     * RESULT_OK when everything is granted.
     */
    private int handling;
    private String[] requestArray;
    /**
     * Holds one category per permission in the intent's order, with -1 for unrecognised strings;
     * it keeps its original length even after requestArray is compacted.
     */
    private int[] permissionIntArray;
    private int requestPrompt;
    private boolean subsequentRequest;
    private AlertDialog niceAlert;
    /**
     * Reassigned on every loop pass in onCreate, so it reflects only the last permission: it is
     * true when that one is CAMERA and a rationale would be shown.
     */
    private boolean showCameraRationale = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate()");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            // A missing HANDLING extra reads as 0, which is not RETURN_RESULT, so such a request
            // can never finish with RESULT_OK.
            handling = extras.getInt(HANDLING);
            if (intent.hasExtra(REQUEST_ARRAY))
            {
                requestArray = extras.getStringArray(REQUEST_ARRAY);
                permissionIntArray = permissionIntArrayFromStringArray(requestArray);
                // In the array form a missing prompt extra reads as 0, which selects the CAMERA
                // texts.
                requestPrompt = extras.getInt(REQUESTPROMPT);
            }
            else
            {
                requestArray = new String[1];
                requestArray[0] = extras.getString(REQUEST);
                permissionIntArray = new int[1];
                permissionIntArray[0] = permissionIntFromString(requestArray[0]);
                // In the single form the prompt defaults to the permission's own category, e.g.
                // RECORD_AUDIO gives the AUDIO title and message.
                requestPrompt = extras.getInt(REQUESTPROMPT, permissionIntArray[0]);
            }
        }
        else
        {
            // With no extras the arrays stay null, so the activity must finish before the loop
            // below dereferences them.
            finish();
            return;
        }

        // This per-activity preferences file is the same one saveRequest writes to.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

        // check each permission for a previous denial
        boolean needPromptArrayPopulated = false;
        int alreadyDenied = 0;

        for (int i = 0; i < permissionIntArray.length; i++)
        {
            // The flag becomes true once a result for this permission has arrived, so false means
            // it has never been asked.
            subsequentRequest = sharedPrefs.getBoolean("permission_requested_" + requestArray[i], false);
            boolean b = shouldShowRequestPermissionRationale(requestArray[i]);
            // A permission stays askable if the system offers a rationale (denied before but still
            // promptable) or it was never requested; asked before with no rationale, e.g. denied
            // with "don't ask again", it is dropped.
            if (b || !subsequentRequest)
            {
                needPromptArrayPopulated = true;
            }
            else
            {
                // has been denied before ... clear and count
                requestArray[i] = null;
                alreadyDenied++;
            }
            showCameraRationale = (permissionIntArray[i] == CAMERA && b);
        }


        // Compacts out the nulled entries while keeping order: with three permissions and the
        // middle one dropped, the new array has length 2 holding the first and third.
        if (alreadyDenied > 0)
        {
            // clear denied entries
            String[] modifiedRequestArray = new String[permissionIntArray.length - alreadyDenied];
            for (int i = 0, j=0; i < permissionIntArray.length; i++)
            {
                if (null != requestArray[i])
                {
                    modifiedRequestArray[j++] = requestArray[i];
                }
            }
            requestArray = modifiedRequestArray;
        }

        // Any permission still askable takes priority over the camera rationale dialog. When
        // nothing is left to ask, the permission stays denied: finish with RESULT_CANCELED.
        if (needPromptArrayPopulated)
        {
            LogUtil.d(TAG, "Prompting user");
            ourNiceDialog();
        }
        else if(showCameraRationale )
        {
            permissionNotGrantedDialog();
        }
        else
        {
            setResult(RESULT_CANCELED);
            finishThis();
        }
    }

    /**
     * Returns an array of the same length and order as the input.
     */
    private int[] permissionIntArrayFromStringArray(String[] requestArray)
    {
        int[] arr = new int[requestArray.length];
        for (int i = 0; i < requestArray.length; i++)
        {
            arr[i] = permissionIntFromString(requestArray[i]);
        }
        return arr;
    }

    private int permissionIntFromString(String s)
    {
        // Switching on a String throws NullPointerException for null, so a missing REQUEST extra
        // fails here.
        switch (s)
        {
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
                return LOCATION;
            case "android.permission.CAMERA":
                return PermissionRequestActivity.CAMERA;
            case "android.permission.RECORD_AUDIO":
                return PermissionRequestActivity.AUDIO;
            case "android.permission.POST_NOTIFICATIONS":
                return NOTIFY;
        }
        LogUtil.d(TAG, "ERROR ERROR ERROR - permissionInt not found");
        // -1 matches no prompt case, so the dialog falls through to the default title and message.
        return -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing here keeps the dialog from staying attached to the destroyed activity's
        // window.
        if (niceAlert != null)
        {
            niceAlert.dismiss();
            niceAlert = null;
        }
    }

    private void ourNiceDialog()
    {
        // The dialog is not cancelable, so the only way on is Continue, which dismisses it before
        // the system prompt.
        niceAlert = new AlertDialog.Builder(this, App.data().GetDialogTheme())
                .setTitle(buildNiceTitle(requestPrompt))
                .setMessage(buildNicePrompt(requestPrompt))
                .setPositiveButton("Continue", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        promptSystemRequest();
                    }
                }).setCancelable(false).create();
        niceAlert.show();

    }

    /**
     * VIRTUAL is reachable only through the REQUESTPROMPT extra, because no permission string maps
     * to it.
     */
    private String buildNiceTitle(int val)
    {
        switch (val)
        {
            case CAMERA:
                return "Camera Permission";
            case LOCATION:
                return "Location Permission";
            case VIRTUAL:
                return "Virtual Meeting Permissions";
            case AUDIO:
                return "Audio Permission";
            case NOTIFY:
                return "Notification Permissions";
            default:
                return "ERROR: Permission not Defined!!!";
        }
    }
    private String buildNicePrompt(int val)
    {
        // The app name from resources is prefixed to every category's message.
        String appName = getResources().getString(R.string.app_name);

        switch (val)
        {
            case CAMERA:
                return appName + " would like to access the camera for reading QR codes and taking feed or profile photos. " +
                        "Select \u201CContinue\u201D then \u201CAllow\u201D to utilize your device\u2019s camera.";
            case LOCATION:
                return appName + " wants to send you alerts based on your location. " +
                        "Select \u201CContinue\u201D then \u201CAllow\u201D to receive location-based alerts.";
            case VIRTUAL:
                return appName + " wants to use your device's camera and audio for the best virtual meeting experience possible. " +
                        "Select \u201CContinue\u201D then \u201CAllow\u201D.";
            case AUDIO:
                return appName + " wants to use your device's audio. " +
                        "Select \u201CContinue\u201D then \u201CAllow\u201D.";
            case NOTIFY:
                return appName + " wants to display notifications for alerts, scheduled sessions, etc. " +
                        "Select \u201CContinue\u201D then \u201CAllow\u201D.";
            default:
                return "An error has a occurred. Please notify Example Labs.";
        }
    }

    private void promptSystemRequest()
    {
        LogUtil.d(TAG, "prompting system to request permissions");
        // Requests only the compacted array, using the handling value as the request code.
        requestPermissions(requestArray, handling);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        LogUtil.d(TAG,"permission results received...");

        // When the request is interrupted the result arrays are empty; the method returns without
        // finishing, so the activity stays open.
        if ((permissions.length == 0) || (grantResults.length == 0))
        {
            return;
        }

        // Flags every permission that was asked so that the next onCreate can tell a first request
        // from a repeat.
        for (String s : permissions)
        {
            saveRequest(s);
        }

        boolean allGranted = true;
        // A single non-granted entry is enough to make allGranted false.
        for (int grantResult : grantResults)
        {
            if (PackageManager.PERMISSION_GRANTED != grantResult)
            {
                allGranted = false;
            }
        }

        if (allGranted)
        {
            // Other request codes finish without calling setResult, leaving the activity's default
            // RESULT_CANCELED.
            if (requestCode == RETURN_RESULT)
            {
                setResult(RESULT_OK);
                finishThis();
            }
            else
            {
                finishThis();
            }
        }
        else
        {
            // remember the denial
            if (permissions[0].equals("android.permission.ACCESS_COARSE_LOCATION") || permissions[0].equals("android.permission.ACCESS_FINE_LOCATION"))
                SettingsHelper.setLocationPermissionDenied();
            // Only permissions[0] decides which denial is recorded in SettingsHelper.
            if (permissions[0].equals("android.permission.POST_NOTIFICATIONS"))
                SettingsHelper.setNotifyPermissionDenied();
            permissionNotGrantedDialog();
        }
    }

    private void permissionNotGrantedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());

        // The Settings button opens this app's system details page; otherwise a single acknowledge
        // button is shown.
        if(showCameraRationale)
        {
            // the app will not function correctly without the requested device permission(s), redirect to settings if customer desires
            builder.setMessage(EPLocal.getString(583))
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // set result, send to settings
                            setResult(RESULT_CANCELED);
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package:" URI built from this app's package name points the
                            // settings screen at this app.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            // RESULT_CANCELED is already set, so the caller sees a cancel even
                            // though the user went to settings.
                            finishThis();
                        }})
                    .setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setResult(RESULT_CANCELED);
                            dialog.dismiss();
                            finishThis();
                        }});
        }
        else{
            builder.setMessage("Without permission, this feature of the app will not function.")
                    .setPositiveButton(
                            EPLocal.getString(82),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    setResult(RESULT_CANCELED);
                                    dialog.dismiss();
                                    finishThis();
                                }
                            }
                    );
        }
        // Not cancelable, so every exit goes through a button that sets RESULT_CANCELED.
        builder.setCancelable(false);
        niceAlert = builder.create();
        niceAlert.show();
    }

    private void saveRequest(String permission)
    {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean("permission_requested_" + permission, true);
        // apply writes to disk in the background, but the new value is readable at once from the
        // same preferences.
        ed.apply();
    }

    private void finishThis()
    {
        finish();
        // Replaces the default close animation with a fade; it has to follow finish to take
        // effect.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
