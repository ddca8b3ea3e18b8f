package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
Class: QRTrackActivity
1. This class handles the displaying of the current item's
Qr tracking session, and processes scans, recording them
for that item.
**/
public class QRTrackActivity extends QRActivity implements ToastHandler, BaseEPWebView2Interface, LaunchInterface, View.OnApplyWindowInsetsListener {

    private static final String TAG = "QRTrackActivity";
    private ConstraintLayout mLayout;

    // the tracking URN - its activity part names the table and id being tracked.
    private String urn;

    // represents table name
    private String table;

    // represents the table id
    private String tableID;

    // represents sessionTitle
    private String sessionTitle;
    private TextView sessionTitleView;

    // numbers involved in tracking data
    private int syncedCount = 0;
    private int uploadedCount = 0;
    private int scannedCount = 0;
    private int uniqueScanCount = 0;

    // text views in the scan status bar
    private TextView syncView;
    private TextView uploadedView;
    private TextView scannedView;

    private FrameLayout cameraSurfaceLayout;

    // Used to display either a success notification, invalid notification or failure
    // notification in the UI for a few seconds.
    private TextView successFailView;
    private ProgressBar activityIndicator;

    // currently supported values for vibrations...
    private static final long[] SUCCESS_VIBRATION = new long[] {0, 200};
    private static final long[] FAILURE_VIBRATION = new long[] {0, 300, 100, 300, 100, 1000};
    private Vibrator vibrator;

    // display text when a scan occurs.
    private static String SYNCED_COUNT_OF = "%d of %d";
    /**
     * Built from localized strings when the class loads, so these texts reflect the language
     * active at that time.
     */
    private static String SCANNED_COUNT_UNIQUE = "%d (%d " + EPLocal.getString(579) + ")";
    private static String SCANS_LOCAL = " - " + EPLocal.getString(580);
    private static String SUCCESS_STRING = EPLocal.getString(573);
    private static String FAIL_STRING = EPLocal.getString(574);
    private static String INVALID_STRING = "Invalid QR Code";

    // UI states, set from the responses sent back by the decoder page.
    private static final int SUCCESS = 1;
    private static final int FAIL = -1;
    private static final int FAIL_INVALID = -2;
    private static final int FAIL_DUPLICATE = -22;
    private static final int PROCESSING = 2;
    private static final int SCANNING = 0;

    // holds the current decoded qr string/scanned value
    private String qr_string;
    // used to invoke content when a related "help" button is clicked.
    private static final String HELP_PAGE_URN = "urn:norbera:all:custom:id:staffhelp";
    final Handler handler = new Handler();

    // some interfaces used in the decoding process to support invoking a WebView instance.
    private EPWebView2 invisibleWebview;
    private InterfaceMgr    interfaceMgr;
    protected BaseEPWebView2Handler baseEPWebView2Handler;

    private String last_qr_string;
    private String userId;

    // reads the tracking URN and looks up the session title;
    // an invalid URN ends the activity after a short delay.
    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)  {
        super.BeforeActivityCreated(savedInstanceState);
        try {
            // getExtras() can be null when the intent carries no extras; the catch leaves urn
            // null, which then takes the invalid-URN path.
            urn = getIntent().getExtras().getString("urn");
        } catch(Exception e) {
            LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
        }

        if (urn != null && !(urn.equals(""))) {
            String[] typeName = new String[1];
            String[] typeID = new String[1];
            ArrayList<String> urnData = new ArrayList<String>();

            // this function fills the parts of the URN appropriately...
            // we only care about table + tableID from urnData...
            boolean isParsed = EPUtility.ParseURNForTypeAndActivity(urn, typeName, typeID, urnData);

            // parse the table element data from the urn...
            // the table being tracked is taken from this "activity" part of the URN...
            if (isParsed) {
                // If several activity parts parse, the last valid one decides the table and id.
                for (String data : urnData) {
                    String[] type = new String[1];
                    String[] id = new String[1];
                    boolean isValidURN = EPUtility.ParseURNValue(data, type, id);

                    if (isValidURN) {
                        table = type[0];
                        tableID = id[0];
                    }
                }
            }

            // Any missing table or id, whether from a failed parse or an empty value, ends the
            // activity.
            if (table == null || table.equals("") || tableID == null || tableID.equals("")) {
                // delay a couple seconds, and then finish this activity...
                cantScanEndActivity();
            } else {
                // use these values to get a localized title representing this qr tracking session...
                EPTable epTable = App.data().getTable(table);
                switch (table) {
                    case "agenda":
                        AgendaData agendaData = new AgendaData();
                        // If the item is not found, sessionTitle stays null and the title view is
                        // left empty.
                        if (epTable.GetItemFromId(tableID, agendaData)) {
                            sessionTitle = agendaData.GetTitle();
                        }
                        break;
                    case "exhibitors":
                        ExhibitorData exhibitorData = new ExhibitorData();
                        if (epTable.GetItemFromId(tableID, exhibitorData)) {
                            sessionTitle = exhibitorData.GetTitle();
                        }
                        break;
                    case "speakers":
                        SpeakerData speakerData = new SpeakerData();
                        if (epTable.GetItemFromId(tableID, speakerData)) {
                            sessionTitle = speakerData.GetTitle();
                        }
                        break;
                    case "custom":
                        MediaData customData = new MediaData();
                        if (epTable.GetItemFromId(tableID, customData)) {
                            sessionTitle = customData.GetTitle();
                        }
                        break;
                    case "media":
                        MediaData mediaData = new MediaData();
                        if (epTable.GetItemFromId(tableID, mediaData)) {
                            sessionTitle = mediaData.GetTitle();
                        }
                        break;
                    case "members":
                        SpeakerData memberData = new SpeakerData();
                        if (epTable.GetItemFromId(tableID, memberData)) {
                            sessionTitle = memberData.GetTitle();
                        }
                        break;
                    // Only the six listed tables are trackable; any other table shows the error
                    // toast and closes the activity.
                    default:
                        // any other table can't be tracked
                        LogUtil.d(TAG, "Table doesn't exist - can't track scans...");
                        cantScanEndActivity();
                        break;
                }
            }
        } else {
            cantScanEndActivity();
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Returns true even for an invalid URN, so onCreate still runs and the UI stays visible
        // until the delayed finish() runs.
        return true;
    }

    private void cantScanEndActivity() {
        // the link provided to view this tab was in some way invalid.
        Toast.makeText(this, "Invalid URN: Scanning not possible!", Toast.LENGTH_SHORT).show();

        // delay a couple seconds and then finish the activity...
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 2500 ms delay keeps the toast readable before the activity closes.
                finish();
            }
        }, 2500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrtrack);

        mLayout = findViewById(R.id.qrtrack_layout);
        mLayout.setOnApplyWindowInsetsListener(this);

        // interact with other UI-elements here...
        sessionTitleView = findViewById(R.id.session_title);
        sessionTitleView.setText(sessionTitle);
        syncView = findViewById(R.id.sync);
        uploadedView = findViewById(R.id.uploaded_count);
        scannedView = findViewById(R.id.scanned_count);

        // sets up the camera UI and its necessary dependencies & variables...
        cameraSurfaceLayout = findViewById(R.id.camera_surface_layout);
        setUpCamera(cameraSurfaceLayout);

        // initially hidden text, until something is scanned...
        successFailView = findViewById(R.id.notification_text);
        // successFailView must be assigned before this call, since SCANNING hides it.
        stateChangeUIHandling(SCANNING);

        // the activity indicator stays hidden until a scan is processed...
        activityIndicator = findViewById(R.id.activity_indicator);
        // The indicator is hidden only after the SCANNING call above, which does not touch it;
        // calling a result state before this assignment would fail.
        activityIndicator.setVisibility(View.INVISIBLE);

        localizeTextViews();
        // Passing true forces the count views to render even when no tracked items exist yet,
        // showing the zero counts.
        updateScanCounts(true);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // Pads the layout top and bottom by the system bar insets so the content is not drawn
        // under the status or navigation bar.
        int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        v.setPadding(v.getPaddingLeft(), statusBarHeight, v.getPaddingRight(), bottomInset);
        return insets;
    }

    private void localizeTextViews() {
        // title of page...
        TextView titleView = findViewById(R.id.title_label);
        titleView.setText(EPLocal.getString(577) + ":");

        // display texts...
        TextView syncLabel = findViewById(R.id.sync_label);
        syncLabel.setText(EPLocal.getString(578) + ":");
        TextView uploadedLabel = findViewById(R.id.uploaded_label);
        uploadedLabel.setText(EPLocal.getString(575) + ":");
        TextView scannedLabel = findViewById(R.id.scanned_label);
        scannedLabel.setText(EPLocal.getString(576) + ":");
    }

    private void updateScanCounts(boolean initialize) {
        // this will end up being significant to the UI... by updating the sync state, both the
        // # scans synced, and whether or not syncing is active can be determined.
        if (updateValuesFromEPConnect() || initialize) {
            updateScanCountViews();
        }
    }

    private void updateScanCounts() { updateScanCounts(false); }

    private boolean updateValuesFromEPConnect() {
        UserProfile userProfile = App.data().getUserProfile();
        ArrayList<UserProfileItem> userProfileItems = new ArrayList<UserProfileItem>();

        // have we synced since the time this given was scanned? Quick obtain a last sync time from EP CONNECT...
        String[] tableIDOut = new String[1];
        boolean populated = userProfile.GetItemsOrderByIdx(table, "qrtrack", tableID, userProfileItems, tableIDOut);
        // When no items are returned the counts keep their previous values, and the views are
        // refreshed only on the initial call.
        if (populated) {
            // if a user tracks the same code twice, only unique codes are counted here.
            Set<String> uniqueScansSet = new HashSet<String>();
            scannedCount = userProfileItems.size();
            syncedCount = 0;

            String lastSync = userProfile.GetLastTs();
            // A scan counts as synced only when its timestamp sorts before the last sync time. The
            // comparison is on the strings themselves, so both must share one fixed-width format
            // for it to match time order. If lastSync is null, compareTo throws.
            for (int i = 0; i < scannedCount; i++) {
                UserProfileItem userProfileItem = userProfileItems.get(i);
                String itemTimeStamp = userProfileItem.GetTS();
                // Items without a timestamp are counted as scanned but never as synced.
                if (itemTimeStamp != null && itemTimeStamp.compareTo(lastSync) < 0) {
                    // this qr code was scanned before the last sync...
                    syncedCount += 1;
                }

                // just counting here - not parsing
                uniqueScansSet.add(userProfileItem.GetVal());
            }
            uniqueScanCount = uniqueScansSet.size();
            return true;
        }
        return false;
    }

    private void updateScanCountViews() {
        uploadedView.setText(String.format(SYNCED_COUNT_OF, syncedCount, scannedCount));
        int color;
        // The uploaded count is green only when every scan is synced, e.g. "5 of 5"; "3 of 5" is
        // orange.
        if (syncedCount == scannedCount) {
            color = R.color.css_green;
        } else {
            color = R.color.css_orange;
        }
        uploadedView.setTextColor(ContextCompat.getColor(this, color));

        scannedView.setText(String.format(SCANNED_COUNT_UNIQUE, scannedCount, uniqueScanCount));

        if (ConnectivityUtil.isOnline()) {
            syncView.setText(EPLocal.getString(455));
            syncView.setTextColor(ContextCompat.getColor(this, R.color.css_green));
        } else {
            // color the offline text orange, and keep the rest black...
            String epConnectString = EPLocal.getString(148);
            int epConnectStringLength = epConnectString.length();

            Spannable span = new SpannableString(epConnectString + SCANS_LOCAL);

            // sets the orange section of the string's color
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.css_orange)),
                    0, epConnectStringLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // sets the black section of the string's color, starting immediately after the orange text above
            int accumulatedLength = epConnectStringLength + SCANS_LOCAL.length();
            span.setSpan(new ForegroundColorSpan(Color.BLACK),
                    epConnectStringLength, accumulatedLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            syncView.setText(span);
        }
    }

    private void stateChangeUIHandling(int state) {
        String statusText = "";
        switch(state) {
            case SUCCESS:
                vibrate(SUCCESS_VIBRATION);
                updateSuccessFailText(SUCCESS_STRING, Typeface.BOLD, Color.GREEN);
                updateScanCounts();
                break;
            case FAIL:
                updateSuccessFailText(FAIL_STRING, Typeface.BOLD, Color.RED);
                break;
            // A duplicate shows the same text as a general failure and triggers no vibration; only
            // SUCCESS vibrates and refreshes the counts.
            case FAIL_DUPLICATE:
                updateSuccessFailText(FAIL_STRING, Typeface.BOLD, Color.RED);
                break;
            case FAIL_INVALID:
                updateSuccessFailText(INVALID_STRING, Typeface.BOLD, Color.RED);
                break;
            case SCANNING:
                updateSuccessFailText(statusText, Typeface.ITALIC, Color.DKGRAY);
                // SCANNING and PROCESSING return early, so they neither hide the indicator nor
                // schedule another reset; this also stops the reset runnable from rescheduling
                // itself.
                return;
            case PROCESSING:
                activityIndicator.setVisibility(View.VISIBLE);
                return;

        }
        // Reached only by the result states, which hide the spinner that PROCESSING made visible.
        activityIndicator.setVisibility(View.INVISIBLE);

        // clear up the message after two seconds, and reset to waiting state...
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // set from scanning state
                stateChangeUIHandling(SCANNING);
            }
        }, 2000);
    }

    private void updateSuccessFailText(String text, int style, int color) {
        if (!text.equals("")) {
            successFailView.setText(text);
            successFailView.setTypeface(successFailView.getTypeface(), style);
            successFailView.setTextColor(color);
            successFailView.setVisibility(View.VISIBLE);
        } else {
            successFailView.setVisibility(View.GONE);
        }
    }

    /*
    This method creates the camera preview surface and inserts it
    programmatically, after setting up the camera manager with the
    sensor orientation of the first camera.
    */
    private void setUpCamera(FrameLayout cameraLayout) {
        SurfaceView cameraPreview = new SurfaceView(this);
        mHolder = cameraPreview.getHolder();

        CameraManager.init(getApplication());
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) getSystemService(Context.CAMERA_SERVICE);
        int rotation = 0;
        try {
            // Uses the first camera id's sensor orientation and assumes at least one camera
            // exists; an empty list would throw here.
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(manager.getCameraIdList()[0]);
            // On CameraAccessException the rotation stays 0.
            rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // The orientation must be set on the scanner's camera manager before the preview surface
        // is added and the camera is opened.
        CameraManager.get().setOrientation(rotation);

        mQrActivityHandler = new QRActivityHandler(this);

        cameraLayout.addView(cameraPreview);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onDecode(Result rawResult) {
        qr_string = rawResult.getText();
        stateChangeUIHandling(PROCESSING);

        // qr_string must be set before this call: HashCodeReplace reads it while the decoder
        // page's HTML is built, and a null value there would throw.
        CreateDecoder();
        // Queues a decoder restart 4000 ms after each decode, so the camera resumes scanning
        // whether or not the decoder page ever answers through PostMessage.
        mHandler.postDelayed(restartDecoderRunnable, 4000);
    }

    private void vibrate(long[] pattern) {
        // A repeat index of -1 plays the pattern once. Each array starts with a 0 ms delay, so
        // success is one 200 ms pulse and failure is two 300 ms pulses and then a 1000 ms pulse,
        // separated by 100 ms gaps.
        VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
        vibrator.vibrate(effect);
    }

    @Override
    public boolean HashCodeReplace(HashMap<String, String> map, ArrayList<String> hash, ArrayList<String> replace) {
        hash.add("##QRDATA##");
        // The scanned text is Base64-encoded before substitution so quotes, markup or other
        // special characters in the code cannot break the decoder page's HTML or script.
        replace.add(new String(Base64.encodeBase64(qr_string.getBytes())));

        // function
        hash.add("##EPFUNCTION##");
        replace.add("qrtrack");

        // table
        hash.add("##TABLE##");
        replace.add(table);

        // tableID
        hash.add("##TABLEID##");
        replace.add(tableID);

        return true;
    }

    @Override
    public void executeOnUIThread(Runnable rn) {
        this.runOnUiThread(rn);
    }

    // decoder page response method...
    /* example response
     * {"success": "true", "msg": "qrtrack", "data": "Set in EPConnect"}
     */
    @Override
    public void PostMessage(String msg) {
        LogUtil.d(TAG, "POST MESSAGE RECEIVED: " + msg);

        try {
            JSONObject json = new JSONObject(msg);
            // getString throws JSONException when any of the three keys is missing, and that
            // message is then treated as malformed.
            String success = json.getString("success");
            String function = json.getString("msg");
            String data = json.getString("data");

            // make sure we're reading the correct function, in case we get other
            // messages to register here...
            if (!function.equals("qrtrack")) {
                return;
            }

            // Only the exact pair success "true" with data "Set in EPConnect" counts as a recorded
            // scan; any other data value on success changes no UI, and the spinner stays visible.
            if (success.equals("true")) {
                if (data.equals("Set in EPConnect")) {
                    // we updated the epconnect table successfully, with a scanned qr code
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stateChangeUIHandling(SUCCESS);
                        }
                    });
                }
            } else {
                // Failure data values other than the three listed fall through with no UI change,
                // so the activity indicator shown for PROCESSING is not hidden.
                if (data.equals("Failed to decode")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stateChangeUIHandling(FAIL_INVALID);
                        }
                    });
                } else if (data.equals("Duplicate")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stateChangeUIHandling(FAIL_DUPLICATE);
                        }
                    });
                } else if (data.equals("Failed to set in EPConnect")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stateChangeUIHandling(FAIL);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            LogUtil.d(TAG, "malformed json string received...");
            // not a valid action string...
        }
    }


    //**************************************************************
    //*
    //*  some HTML Loading and WebView object instantiation logic...
    //*
    //*************************************************************/

    /*
    Loads the qr decoder page into an invisible web view,
    which reports its result back through PostMessage.
     */
    public void CreateDecoder() {
        LogUtil.d(TAG, "!!! Decode: " + qr_string);

        interfaceMgr = new InterfaceMgr(this);

        // A fresh web view and interface manager are created for every decode, and each replaces
        // the one from the previous scan.
        invisibleWebview = new EPWebView2(this, null, null, this, this, interfaceMgr);
        baseEPWebView2Handler = new CustomEPWebView2Handler("qrdecoder", "", this, interfaceMgr);

        String[] newHTML = new String[1];
        String[] cleanFullDescriptionHint = new String[1];

        if (baseEPWebView2Handler.GetHTML(newHTML, cleanFullDescriptionHint))
        {
            // Stores the generated decoder HTML under the "<table>:qrdecoder" key, so each tracked
            // table keeps its own copy.
            App.data().setDesc(table + ":qrdecoder", newHTML[0]);
            invisibleWebview.LoadHTMLPage(newHTML[0]);
        } else {
            // When the decoder HTML cannot be built, a plain message is loaded instead. It never
            // calls PostMessage, so the spinner stays visible.
            newHTML[0] = "Unable to load content";
            invisibleWebview.LoadHTMLPage(newHTML[0]);
        }

        invisibleWebview.activity = this;

    }

    // shows a short toast...
    @Override
    public void displayToast(String toast, View view) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    public void helpButtonClicked(View view) {
        NorbeRaLaunchFactory.LaunchURN(this, HELP_PAGE_URN);
    }


    //*****************************************************************
    //*
    //*  The subsequent methods are interface methods/callback methods,
    //*  which get invoked from the invisible web view.
    //*
    //****************************************************************/

    @Override
    public void onContentLoadFinished(WebView view, String url) {

    }

    @Override
    public View DefinesBasicViewItemView() {
        return null;
    }

    @Override
    public EPWebView2 GetWebView() {
        return null;
    }

    @Override
    public void Close() {
    }

    @Override
    public boolean UseWidget(String item) {
        return true;
    }

    @Override
    public boolean HashCodeStandardReplace(ArrayList<String> data, ArrayList<String> hash) {
        return true;
    }
    @Override
    public void Redraw(String item) {
    }

    @Override
    public boolean Launch(String urn) {
        return false;
    }

    @Override
    public void HeightUpdated(int height) {
    }
}
