/*
 * Opens a PDF for a media item or link by handing a locally stored copy to an external viewer,
 * downloading it first through the shared download library when needed. Extras give the target,
 * and a non-HTTP media reference is swapped for the remote URL from the media table. Each resume
 * registers this activity with the library and calls InitiateDownload, which reports a cached file
 * at once or starts a download. The library's callbacks then launch the viewer, report failures,
 * or ask for credentials. Pausing cancels the library and unregisters, so only a visible activity
 * handles callbacks.
 */
package com.norbera.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PdfActivity extends BaseDetailActivity implements DownloadLibraryItem.DownloadLibraryHandler, View.OnClickListener, DialogInterface.OnCancelListener, NetworkFile.NetworkFileHandler {

    /**
     * Log tag shared by every LogUtil call in this activity.
     */
    private static String TAG = "PdfActivity";

    protected ProgressBar progressBar;
    protected String url = "";
    protected DownloadLibrary downloadLibrary = null;
    /**
     * Set once the login page has been launched after an authentication error; a second such error
     * while still logged out closes the activity instead of opening the login page again.
     */
    protected boolean bEPConnectLogin = false;
    protected boolean bPost = false;
    protected boolean bEncrypt = false;
    /**
     * Keeps DownloadLibraryPermissionError to a single dialog per activity instance, however many
     * permission callbacks arrive.
     */
    protected boolean b403Error = false;
    /**
     * The credential fields are kept as fields because onClick reads them after the dialog built
     * in DownloadLibraryAuthenticationError is shown.
     */
    private EditText userEdit = null;
    private EditText passEdit = null;
    private String mediaId = "";
    /**
     * MarkViewed is called from DownloadLibraryUpdate only while this is false.
     */
    private boolean bMarkedViewed = false;
    private Dialog alertDialog;
    /**
     * Filled by ParseURNForTypeAndActivity with the values that follow the type and activity in a
     * non-HTTP reference.
     */
    private ArrayList<String> valueArray = new ArrayList<String>();

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
        // A missing extras bundle throws inside this try and is only logged, so url, bPost and
        // mediaId keep their initial values.
        try {
            Bundle extras = getIntent().getExtras();
            url = extras.getString("url");
            bPost = extras.getBoolean("bPost");
            mediaId = extras.getString("uid");
        } catch (Exception ex) {
            LogUtil.e(TAG, "BeforeActivityCreated: " + ex.getLocalizedMessage());
        }

        // if the web URL isn't remote, check our MediaTable...
        if (!EPUtility.IsHTTP(url)) {
            // One-element arrays act as out parameters that the parser fills with the reference's
            // type and activity.
            String[] type = new String[1];
            String[] activity = new String[1];
            if (EPUtility.ParseURNForTypeAndActivity(url, type, activity, valueArray)) {
                // Only a media-by-id reference with exactly one value is resolved. mediaId takes
                // that value even when the table lookup fails, and in that case url keeps the
                // unresolved reference.
                if (type[0].equals("media") && activity[0].equals("id") && valueArray.size() == 1) {
                    MediaData outObj = new MediaData();
                    MediaTable mediaTable = (MediaTable) App.data().getTable("media");
                    mediaId = valueArray.get(0);
                    if (mediaTable.GetTableData(mediaId, outObj)) {
                        url = outObj.GetURL(); // get the remote url
                    }
                }
            }
        }

        // Creation goes ahead even if the extras could not be read or the reference did not
        // resolve.
        return true;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated() {
        return true;
    }

    @Override
    protected String GetTable() {
        return "media";
    }

    @Override
    protected String GetUid() {
        return mediaId;
    }

    @Override
    protected boolean HasHandler() {
        // No view handler is used here, so SetHandler returns null and CallDidYouKnow does
        // nothing.
        return false;
    }

    @Override
    protected DefinesView SetHandler(DefinesView defines) {
        return null;
    }

    @Override
    public void CallDidYouKnow(Context context, int didYouKnow) {
        return;
    }

    /**
     * Progress percentages are ignored; the progress bar is only hidden, and only by the failure
     * and permission handlers.
     */
    @Override
    public void DownloadLibraryUpdatePercent(String filePath, int percent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_activity_layout);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Finish the activity and fall back to the parent
    protected void CloseActivity() {
        finish();
    }

    protected void InitiateDownload() {
        // InitiateDownload runs from onResume and again after an authentication error for a
        // logged-in user. Fetching the library again and registering makes sure this activity
        // receives callbacks from the current library instance.
        downloadLibrary = App.data().getDownloadLibraryManager().getDownloadLibrary();
        downloadLibrary.Register(this);
        DownloadLibraryItem item = downloadLibrary.GetItem(url);

        // Secured PDFs on our own root domain are downloaded with the generated auth params
        boolean bEncryptSetting = App.data().getDefine("EP_SECURE_PDF_FILES_SETTING").equals("Enabled");
        String user = "";
        String pass = "";

        if (bEncryptSetting) {
            try {
                URL myUrl = new URL(url);
                String compare = myUrl.getAuthority();
                myUrl = new URL(App.data().getDefine("ROOT_DOMAIN"));
                if (myUrl.getAuthority().equals(compare)) {
                    user = EPUtility.genAuthParam1();
                    pass = EPUtility.genAuthParam2();
                }
            } catch (MalformedURLException e) {
                // A malformed url or ROOT_DOMAIN is only logged, and the download proceeds without
                // credentials.
                LogUtil.i(TAG, e.getMessage());
            }
        }

        // If item doesn't exist, or it has not been downloaded...
        if (item == null) {
            if (ConnectivityUtil.isOnline()) {
                if (user.length() > 0) // use this for private download
                {
                    // The handler is set before AddItem. The credentialed path then fetches the
                    // new item back to set its post and encrypt flags, while the anonymous path
                    // passes only the encrypt flag.
                    downloadLibrary.SetNetworkFileHandler(this);
                    downloadLibrary.AddItem(url, user, pass, bPost, bEncrypt);
                    item = downloadLibrary.GetItem(url);
                    item.SetPost(bPost);
                    item.SetEncrypt(bEncrypt);
                } else {
                    downloadLibrary.SetNetworkFileHandler(this);
                    downloadLibrary.AddItem(url, bEncrypt);
                }
            }
            // else data not available locally but we're not connected
            else {
                // There is no entry for this file and no connection, so nothing can be shown.
                Toast.makeText(this, EPLocal.getString(74), Toast.LENGTH_SHORT).show();
                CloseActivity();
            }
        } else {
            if (user.length() > 0) {
                LogUtil.i(TAG, "InitiateDownload: " + url);
                LogUtil.i(TAG, "InitiateDownload: user = " + user);

                // An existing entry receives the generated credentials again before it is reused
                // or downloaded again.
                item.SetUsernamePassword(user, pass);
                item.SetPost(bPost);
                item.SetEncrypt(bEncrypt);
            }

            // pdf exists locally
            if (item.Local()) {
                // A file that is already stored goes straight through the completion callback,
                // which opens the viewer and finishes.
                DownloadLibraryUpdate(url);
            }
            // pdf does not exist locally but we can download it
            else if (ConnectivityUtil.isOnline()) {
                item.SetNetworkFileHandler(this);
                item.Download();
            }
            // else nothing downloaded but we're not connected
            else {
                Toast.makeText(this, EPLocal.getString(74), Toast.LENGTH_SHORT).show();
                CloseActivity();
            }
        }

    }

    @Override
    public void NetworkFileProgressUpdate(String filePath, int percentCompleted) {
        return;
    }

    @Override
    public void DownloadLibraryUpdate(String filePath) {
        // Callbacks for any path other than this activity's url are ignored.
        if (url.equals(filePath)) {
            DownloadLibraryItem item = downloadLibrary.GetItem(filePath);
            if (item != null && item.Local()) {
                Intent intent;

                LogUtil.i(TAG, "Launching PDF Viewer: " + filePath);

                File pdfFile = new File(item.GetFilePath());
                // The authority is the package name plus ".fileprovider". It must match a
                // FileProvider declared for the app, or getUriForFile throws
                // IllegalArgumentException.
                Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", pdfFile);
                // ShareCompat adds the stream extra. The action is then switched to VIEW with
                // explicit data and type, and the read grant lets the external viewer open the
                // content URI.
                intent = ShareCompat.IntentBuilder.from(this).setStream(path).setType("application/pdf").getIntent()
                        .setAction(Intent.ACTION_VIEW).setDataAndType(path, "application/pdf")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // record the view
                if (!bMarkedViewed)
                    MarkViewed();

                // launch an external PDF viewer
                try {
                    // The activity closes whether or not a viewer was found, so the toast is the
                    // only sign of a missing viewer.
                    startActivity(intent);
                } catch (ActivityNotFoundException err) {
                    Toast.makeText(this, EPLocal.getString(204), Toast.LENGTH_LONG).show();
                }

                CloseActivity();
            }
        }
    }

    @Override
    public void DownloadLibraryUpdateFailed(String filePath, boolean bFileSizeErr) {
        // There are three outcomes: a file-size error shows a combined message, and any other
        // failure shows one message when online and another when offline. Each of them ends the
        // activity.
        if (url.equals(filePath)) {
            // remove error message, show fail message
            progressBar.setVisibility(View.GONE);
            if (bFileSizeErr) {
                Toast.makeText(this, EPLocal.getString(205) + " - " + EPLocal.getString(363), Toast.LENGTH_LONG).show();
            } else {
                if (ConnectivityUtil.isOnline()) {
                    Toast.makeText(this, EPLocal.getString(514), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, EPLocal.getString(205), Toast.LENGTH_LONG).show();
                }
            }

            CloseActivity();
        }
    }

    @Override
    public void DownloadLibraryPermissionError(String filePath) {
        // This callback does not compare filePath with url, so the first permission error for any
        // file shows the dialog.
        if (!b403Error) {
            b403Error = true;
            progressBar.setVisibility(View.GONE);
            // The dialog cannot be cancelled, so its button, which sets result code 12 and
            // finishes, is the only way out.
            AlertDialog alertDialog = new AlertDialog.Builder(this, App.data().GetDialogTheme())
                    .setMessage(App.data().getDefine("EP_INVALID_PERMISSION_MSG")).setCancelable(false)
                    .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(12);
                            finish();
                        }
                    }).create();
            // show() throws BadTokenException if the activity's window is already gone, which can
            // happen when the callback arrives late; the error is only logged.
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException ex) {
                LogUtil.e(getLocalClassName(), ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void DownloadLibraryAuthenticationError(String filePath) {
        if (url.equals(filePath)) {
            if (!ConnectivityUtil.isOnline()) {
                Toast.makeText(this, EPLocal.getString(74), Toast.LENGTH_SHORT).show();
                CloseActivity();
            } else {
                // only handle authentication error if we haven't
                // already downloaded this file
                DownloadLibraryItem item = downloadLibrary.GetItem(filePath);
                // Files that are already stored are left alone, so an authentication error for
                // them changes nothing.
                if (item != null && !item.Local()) {
                    // These credentials were saved by onClick under the PDF key. When they exist
                    // they are applied to the item before a login or dialog is offered.
                    String user = App.data().getUsername("urn:norbera:udent:pdf");
                    String pass = App.data().getPassword("urn:norbera:udent:pdf");

                    if (user.length() > 0) // use this for private download
                    {
                        LogUtil.i(TAG, "DownloadLibraryAuthenticationError: " + filePath);
                        LogUtil.i(TAG, "DownloadLibraryAuthenticationError: user = " + user);

                        item.SetUsernamePassword(user, pass);
                        item.SetPost(bPost);
                    }

                    // depending on how the user profile and single sign-on are
                    // configured, either launch the login page or present
                    // the username/password dialog
                    String userProfileRequired = App.data().getDefine("EP_USERPROFILE_ENABLED");
                    String onesignonEnabled = App.data().getDefine("EP_ONE_SIGN_ON_ENABLED");
                    // Both defines must be exactly "true" for single sign-on handling; otherwise
                    // the code falls to the credential dialog branch.
                    if (userProfileRequired.equals("true") && onesignonEnabled.equals("true")) {
                        UserProfile userProfile = App.data().getUserProfile();
                        if (!userProfile.IsLoggedIn()) {
                            // Login with UserProfile
                            if (!bEPConnectLogin) {
                                // Opening the login page pauses this activity. When it resumes,
                                // onResume calls InitiateDownload again, and a repeated
                                // authentication error then reaches CloseActivity through
                                // bEPConnectLogin.
                                NorbeRaLaunchFactory.LaunchEPWebActivity(this,
                                        "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
                                bEPConnectLogin = true;
                            } else
                                CloseActivity();
                        } else {
                            // A logged-in user gets a fresh download attempt with the credentials
                            // computed in InitiateDownload.
                            InitiateDownload();
                        }
                    } else {
                        final String szSettingEnc = App.data().getDefine("EP_SECURE_PDF_FILES_SETTING");
                        // This local flag comes only from the setting. Secured files use generated
                        // credentials, so they get a message instead of the dialog.
                        final boolean bEncrypt = szSettingEnc.equals("Enabled");
                        // the credentials dialog is only shown for files that are not secured
                        if (!bEncrypt) {
                            userEdit = new EditText(this);
                            userEdit.setText("");
                            userEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // Each field asks for the soft keyboard whenever it gains
                                        // focus, so switching between the two fields keeps the
                                        // keyboard up.
                                        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                                    }
                                }
                            });

                            passEdit = new EditText(this);
                            passEdit.setText("");
                            passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                                    }
                                }
                            });

                            // This activity is passed in as the click listener. onClick handles
                            // the tags "user:ok" and "user:cancel" and reads userEdit and passEdit
                            // from these fields.
                            View usernameView = NorbeRaViewFactory.CreateUsernameDialogView(this, this, "icon_paper",
                                    EPLocal.getString(450), "", null, null, userEdit, passEdit);

                            alertDialog = new Dialog(this);
                            alertDialog.setTitle(EPLocal.getString(218));
                            alertDialog.setContentView(usernameView);
                            alertDialog.show();
                            // The window exists only after show(), so the soft input mode is set
                            // after it.
                            alertDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                            // Cancelling the dialog, for example with back, goes to onCancel and
                            // closes the activity.
                            alertDialog.setOnCancelListener(this);
                            userEdit.requestFocus();
                        } else {
                            Toast.makeText(this, EPLocal.getString(243), Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            }
        }
    }

    @Override
    public void DownloadLibraryFileNotFoundError(String filePath) {
        // A missing file that is not stored locally is removed from the library, so a later open
        // starts with a fresh entry.
        if (filePath.equals(url)) {
            DownloadLibraryItem item = downloadLibrary.GetItem(url);
            if (item != null && !item.Local()) {
                // remove item
                downloadLibrary.DeleteItem(url);

                Toast.makeText(this, "File Not Found", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views without a tag, and tags other than the two dialog ones, go to the base class.
        if (v.getTag() != null) {
            String tag = (String) v.getTag();

            if (tag.equals("user:ok")) {
                // An empty username is refused and focus returns to the field; an empty password
                // is accepted.
                if (userEdit.getText().toString().equals("")) {
                    userEdit.requestFocus();
                    Toast.makeText(this, EPLocal.getString(418), Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(userEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                    // The values are saved so that the next authentication error for a PDF can
                    // apply them without asking again.
                    App.data().setUsername("urn:norbera:udent:pdf", userEdit.getText().toString());
                    App.data().setPassword("urn:norbera:udent:pdf", passEdit.getText().toString());

                    // Update our item with the username and password and
                    // re-initiate a download
                    DownloadLibraryItem item = downloadLibrary.GetItem(url);
                    // The dialog is dismissed only when Download returns true; otherwise it stays
                    // open for another try.
                    if (item != null) {
                        item.SetUsernamePassword(userEdit.getText().toString(), passEdit.getText().toString());
                        item.SetPost(bPost);

                        // Download
                        if (item.Download())
                            alertDialog.dismiss();
                    }

                }
            } else if (tag.equals("user:cancel")) {
                // Cancel hides the keyboard from both fields before dismissing the dialog and
                // closing the activity.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(userEdit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                alertDialog.dismiss();
                CloseActivity();
            } else
                super.onClick(v);
        } else
            super.onClick(v);
    }

    @Override
    public void onResume() {
        // Every resume starts a new attempt, including the return from the login page opened by
        // DownloadLibraryAuthenticationError.
        super.onResume();

        // Refresh our Download Library in case it was reset
        downloadLibrary = App.data().getDownloadLibraryManager().getDownloadLibrary();
        downloadLibrary.Register(this);

        // Try to download the corresponding file
        InitiateDownload();
        // onPause cancelled the shared library; queue its other pending items again.
        downloadLibrary.AddNextToDownload();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The library is fetched again so that the current shared instance is the one cancelled.
        // Unregistering means callbacks that arrive while paused do not reach this activity.
        downloadLibrary = App.data().getDownloadLibraryManager().getDownloadLibrary();
        downloadLibrary.cancel();
        downloadLibrary.UnRegister(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Closing here makes dismissing the credential dialog equal to giving up on the PDF.
        CloseActivity();
    }
}
