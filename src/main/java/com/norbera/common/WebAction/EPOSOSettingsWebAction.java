/*
 * Drives a settings web page: ReplaceInPage fills the page's ## placeholders with localized text,
 * login status and settings values, and ActionSubmitDict routes page actions by urn to a UI-thread
 * runnable. That runnable opens login pages, system settings or the calendar credential dialog, or
 * changes the cellular-data preference. While resumed and logged in, the handler is registered for
 * user profile callbacks and starts a sync. A sync result reloads the page at most once per Resume
 * through bReloadedOnSync, except the missing-user case, which logs out and reloads. epWebView is
 * shared state set by ReplaceInPage or ActionSubmitDict before the dialog or runnable can use it,
 * and ShowScheduleSettings sets the fields and identifier that onClick later reads to store
 * credentials.
 */
package com.norbera.common.WebAction;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.App;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.EPWebView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page hooks come from EPWebActionHandler; the dialog buttons call onClick, and UserProfile
 * delivers sync results through the UserProfileHandler callbacks while registered.
 */
public class EPOSOSettingsWebAction extends EPWebActionHandler
    implements View.OnClickListener, UserProfile.UserProfileHandler {
  private static final boolean INTENSE_DEBUG = false;
  private static final String TAG = "EPOSOSettingsWebAction";
  /**
   * Any of these may be null: ShowScheduleSettings creates only the fields the configured login
   * type asks for.
   */
  protected EditText badgeEdit, userEdit, passEdit;
  protected AlertDialog.Builder builder;
  protected AlertDialog alertDialog;
  /**
   * Credential key that onClick stores the username and password under; set by
   * ShowScheduleSettings.
   */
  protected String identifier;

  // Add this to fire a single page load per userprofile sync call
  protected boolean bReloadedOnSync = false;

  /**
   * The base constructor splits name on ':' into errorList and keeps the first part as error.
   */
  EPOSOSettingsWebAction(String name) {
    super(name);
  }

  // Display a running message
  @Override
  public String GetRunningMessage(String identifier) {
    // Uses the same localized string 108 that labels the settings link.
    return EPLocal.getString(108) + " ...";
  }

  /**
   * Single item updates are ignored; only whole sync results can reload the page.
   */
  @Override
  public void UserProfileUpdate(UserProfileItem item) {

  }

  @Override
  public void UserProfileSyncSuccess() {
    UserProfile userProfile;

    userProfile = App.data().getUserProfile();

    // Checked with IsLoggedIn, while ReplaceInPage checks the system/uplogin/status item instead.
    if (userProfile.IsLoggedIn()) {
      // Flag prevents the reload from occurring more than once.
      if (!bReloadedOnSync) {
        bReloadedOnSync = true;
        if (epWebView != null) {
          // Posted to the view's queue, so the reload runs on the UI thread.
          epWebView.post(new Runnable() {
            @Override
            public void run() {
              epWebView.LoadPage();

            }
          });
        }
      }
    }
  }

  @Override
  public void UserProfileSyncFailure(int errCode, String errMsg) {
    if (App.data().getUserProfile().IsLoggedIn()) {
      // Error 1001 alone causes no reload unless its message says the user is missing. Every other
      // error code reloads the page once per Resume so the status line can show the new error.
      if (errCode != UserProfile.UP_ERRCODE_NO_USER_EXISTS) {
        // Shares the once-per-Resume flag with the success path.
        if (!bReloadedOnSync && epWebView != null) {
          bReloadedOnSync = true;
          epWebView.LoadPage();
        }
      }
      else {
        // Both the error code and this message text must match before the local login is cleared;
        // this reload ignores bReloadedOnSync.
        if (errMsg.contains("No User Exists")) {
          // The stored user no longer exists, so clear the local login.
          UserProfileHelper.LogOutFromUserProfile();
          if (epWebView != null) {
            epWebView.LoadPage();
          }
        }
      }
    }
  }

  @Override
  public String ReplaceInPage(EPWebView webview, String html) {
    LogUtil.d(TAG, "ReplaceInPage, htmlPage length: " + html.length());
    // Kept so the sync callbacks and action runnable can reload this view later.
    epWebView = webview;

    final UserProfile profile = App.data().getUserProfile();
    UserProfileItem upItem = profile.GetItem("system", "uplogin", "status");
    if (null != upItem && upItem.GetVal().equals("loggedin")) {
      if (ConnectivityUtil.isOnline()) {
        // After 5000 ms a sync starts on the main thread; ReplaceInPage schedules one on every
        // logged-in online render, so bReloadedOnSync is what keeps sync results from reloading
        // endlessly if a reload renders again.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            profile.Sync("");
          }
        }, 5000);
      }

      // First remove the OneSignOn description. Then replace the button label
      String newhtml =
          html.replace("##EP_ONE_SIGN_ON_DESCRIPTION##", "")
              .replace("##EP_ONE_SIGN_ON_BUTTON_LABEL##", EPLocal.getString(346));

      // Add in the EP_PERSONAL_SETTINGS_BUTTON (if so defined) and EP_PERSONAL_SETTINGS_BUTTON2
      // at ##EP_PERSONAL_SETTINGS_BUTTON## and ##EP_PERSONAL_SETTINGS_BUTTON2##
      ArrayList<String> noValues = new ArrayList<String>();
      String settingsUrn = "";
      // Both URNs are built with an empty value list, so only the two name parts differ.
      String userProfileUrn = EPUtility.CreateURN("user", "profile", noValues);
      settingsUrn = EPUtility.CreateURN("user", "settings", noValues);

      String personalURN = "";
      // When the define is not "true", personalURN stays empty and the profile button placeholder
      // is simply removed.
      if (App.data().getDefine("EP_USER_PROFILE_EDIT").equals("true")) {
        personalURN =
            "<p align=\"center\"><a href=\""
                + userProfileUrn
                + "\" class=\"ep_button_confirm settings_btn\" "
                + "onclick=\"javascript: return retrieve('false');\">";

        personalURN +=
            "<img style='height:20px; width:20px;' src=\"file:///android_asset/images/tab_person_sta_w.png\" >";

        personalURN += EPLocal.getString(294) + "</a></p>";
      }

      String personalURN2 =
          "<p align=\"center\"><a href=\""
              + settingsUrn
              + "\" class=\"ep_button_confirm settings_btn\" "
              + "onclick=\"javascript: return retrieve('false');\">";

      personalURN2 += "<img src=\"file:///android_asset/html/nav_settings.png\" />";
      personalURN2 += EPLocal.getString(108) + "</a></p>";

      newhtml = newhtml.replace("##EP_PERSONAL_SETTINGS_BUTTON##", personalURN);
      newhtml = newhtml.replace("##EP_PERSONAL_SETTINGS_BUTTON2##", personalURN2);

      UserData item = new UserData();
      // Fills item from the current user's id and reports whether that lookup worked.
      if (profile.GetUserDataFromId(profile.GetMyId(), item)) {
        // Create the user profile message
        {
          String statusColor, statusMsg;
          String username = App.data().getUsername("urn:norbera:udent:userprofile");

          String loginInfo = "";
          // The login suffix comes from the username prefix, e.g. "google…" gives " (Google
          // Login)"; other prefixes give none.
          if (username.startsWith("linkedin")) loginInfo = " (LinkedIn Login)";
          else if (username.startsWith("google")) loginInfo = " (Google Login)";
          else if (username.startsWith("apple")) loginInfo = " (Apple Login)";

          // Status colour: online with last error code 0 is green, online with any other code
          // shows the raw error message in orange, offline is red.
          if (ConnectivityUtil.isOnline()) {
            if (profile.GetLastErrCode() == 0) {
              statusMsg = EPLocal.getString(455);
              statusColor = "green";
            } else {
              statusMsg = profile.GetLastErrMsg();
              statusColor = "orange";
            }
          } else {
            statusMsg = EPLocal.getString(148);
            statusColor = "red";
          }

          String userMessage;
          // A blank or whitespace-only name gets the red heading and shows the raw username,
          // without the login suffix.
          if (item.GetName().trim().length() == 0) {
            userMessage =
                "<h1 align='center' style=\"text-align:center;color:red;font-weight:normal;border-bottom:thin #CCC solid;padding-bottom:0.8em;\">";
            userMessage += EPLocal.getString(451) + "</h1>";
            userMessage += EPLocal.getString(453);
            userMessage += " <b>" + username + "</b>.<p> ";
            userMessage += EPLocal.getString(454);
            userMessage += "<span style=\"color:" + statusColor + "\"> " + statusMsg + "</span>.";
            userMessage += "</p>";
          } else {
            userMessage =
                "<h1 align='center' style=\"text-align:center;color:green;font-weight:normal;border-bottom:thin #CCC solid;padding-bottom:0.8em;\">";
            userMessage += EPLocal.getString(452) + "</h1>";
            userMessage += EPLocal.getString(453);
            userMessage += "<b> " + item.GetName() + "</b>" + loginInfo + ".<p> ";
            userMessage += EPLocal.getString(454);
            userMessage += "<span style=\"color:" + statusColor + "\"> " + statusMsg + "</span>.";
            userMessage += "</p>";
          }

          newhtml = newhtml.replace("##LOGGEDIN_USER_MESSAGE##", userMessage);
        }

      } else {
        {
          // Loading the user data failed
          LogUtil.e(TAG, "Could not load user profile for " + profile.GetMyId());
          // Fallback when the profile lookup fails: a neutral heading with no status line.
          String userMessage;
          userMessage =
              "<h2 align='center' style=\"text-align:center;color:black;font-weight:normal;border-bottom:thin #CCC solid;padding-bottom:0.8em;\">";
          userMessage += EPLocal.getString(152) + " ";
          userMessage += EPLocal.getString(465) + "</h2>";
          newhtml = newhtml.replace("##LOGGEDIN_USER_MESSAGE##", userMessage);
        }
      }
      html = newhtml;

    } else {
      // Get rid of logged in user label
      String newhtml =
          html.replace("##EP_ONE_SIGN_ON_DESCRIPTION##", App.data().getDefine("EP_ONE_SIGN_ON_DESCRIPTION"))
              .replace("##EP_ONE_SIGN_ON_BUTTON_LABEL##", EPLocal.getString(394))
              .replace("##LOGGEDIN_USER_MESSAGE##", "")
              .replace("##EP_PERSONAL_SETTINGS_BUTTON##", "")
              .replace("##EP_PERSONAL_SETTINGS_BUTTON2##", "");
      // Logged-out pages get the configured description and sign-in label, and every logged-in
      // placeholder is replaced with nothing.
      html = newhtml;
    }

    // From here the replacements apply to both login states.
    html = html.replace("##APP_SETTINGS##", EPLocal.getString(532).toUpperCase());
    html = html.replace("##NOTIFICATIONS##", EPLocal.getString(533));
    html = html.replace("##OPEN_SETTINGS##", EPLocal.getString(537));
    html =
        html.replace(
            "##NOTIFICATIONS_DESCRIPTION##", EPLocal.getString(534));
    html = html.replace("##CELLULAR_DATA_USE##", EPLocal.getString(535));
    html =
        html.replace(
            "##CELLULAR_DATA_USE_DESCRIPTION##",
            EPLocal.getString(536));
    // Inverted: when updates over cellular data are off, the page's minimize flag is "true", and
    // the reverse.
    html =
        html.replace(
            "##MINIMIZE_DATE_USE_BOOLEAN##", SettingsHelper.getUpdateOverCellData() ? "false" : "true");
    // Wrap the settings placeholder in a link, then fill in the localized label
    String replaceable =
        "<a href='urn:norbera:all:webview:action:launch_data_settings'                   "
            + "onclick=\"javascript: settype('launch_data_settings'); return retrieve(false);\">##SETTINGS##</a>";
    // Order matters: String.replace changes every match, so the link wrapping must come first,
    // leaving its inner ##SETTINGS## for the next line to turn into the label.
    html = html.replace("##SETTINGS##", replaceable);
    html = html.replace("##SETTINGS##", EPLocal.getString(108));
    // Location placeholders are blanked and map tracking is always reported as off.
    html = html.replace("##LOC_SEND_INDOOR_POS_DATA##", "");
    html = html.replace("##LOC_POS_DATA##", "");
    html = html.replace("##MAP_TRACKING_BOOLEAN##", "false");
    html = html.replace("##PLATFORM##", "Android");
    return html;
  }

  /*Action button listeners pressed*/
  @Override
  public void onClick(View v) {
    if (v.getTag().equals("user:ok")) {
      // A filled ID field with no password makes the ID the username; with a password the username
      // field wins, e.g. ID "123" and password "x" store userEdit's text.
      if (badgeEdit != null && badgeEdit.getText().toString().length() > 0) {
        if (passEdit == null || passEdit.getText().toString().length() == 0) {
          // No password given, so use the ID field as the username
          App.data().setUsername(identifier, badgeEdit.getText().toString());
        } else {
          // both ID and password are set. Then, use username field to login
          App.data().setUsername(identifier, userEdit.getText().toString());
        }
      } else {
        // Nothing in the ID field, so use the username field
        App.data().setUsername(identifier, userEdit != null ? userEdit.getText().toString() : "");
      }
      // The password is always written, as empty text when there is no password field.
      if (passEdit != null) {
        App.data().setPassword(identifier, passEdit.getText().toString());
      } else {
        App.data().setPassword(identifier, "");
      }
      // alertDialog is the dialog created by ShowScheduleSettings, which must run before any
      // button tap.
      alertDialog.dismiss();
    } else if (v.getTag().equals("user:cancel")) alertDialog.dismiss();
    else LogUtil.e("TAG", "Invalid tag");
  }

  /**
   * Create the ics calendar subscription modal.
   */
  public void ShowScheduleSettings() {
    // Create the calendar subscription password modal
    identifier = "urn:norbera:udent:ics";
    String username = App.data().getUsername(identifier);
    String password = App.data().getPassword(identifier);

    // Needs epWebView already set, as the activity hosts the dialog and its fields.
    builder = new AlertDialog.Builder(epWebView.activity, App.data().GetDialogTheme());
    String hint = App.data().getDefine("EP_ICS_USER_DLG_ID_HINT");
    String label = App.data().getDefine("EP_ICS_USER_DLG_SUBTITLE");
    String loginType = App.data().getDefine("EP_ICS_LOGIN_TYPE");

    // Some login types have separate User/Pass in them.
    if (loginType.contains("Username")) {
      userEdit = new EditText(epWebView.activity);
      if (username.length() > 0) userEdit.setText(username);

      // Create the password edit dialog
      passEdit = new EditText(epWebView.activity);
      passEdit.setText(password);
    } else {
      userEdit = null;
      passEdit = null;
    }

    // Some login types have separate Badge field in them.
    if (loginType.contains("ID")) {
      badgeEdit = new EditText(epWebView.activity);
      // The ID field is prefilled only when no password is stored, matching the ID-only case
      // onClick saves with an empty password.
      if (password.length() == 0) badgeEdit.setText(username);
    } else badgeEdit = null;

    String msg = App.data().getDefine("EP_ICS_USER_DLG_MSG");

    // The view factory gets this handler as the click listener, so the dialog buttons reach
    // onClick.
    View dlg =
        NorbeRaViewFactory.CreateUsernameDialogView(
            epWebView.activity,
            this,
            "ep_addtoschedule",
            msg,
            label,
            hint,
            badgeEdit,
            userEdit,
            passEdit);
    builder.setView(dlg);
    alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Logged in opens the logout page; logged out and online opens the login page; otherwise the
   * offline page.
   */
  void upButtonPressed(EPWebView wv) {
    // See if the user is logged in
    UserProfileItem item = App.data().getUserProfile().GetItem("system", "uplogin", "status");
    if (null != item && item.GetVal().equals("loggedin")) {
      String urn = "urn:norbera:all:webview:link:login_logout.html";
      NorbeRaLaunchFactory.LaunchEPWebActivity(wv.activity, urn, "");
    } else if (ConnectivityUtil.isOnline()) {
      String urn = "urn:norbera:all:webview:link:login_login.html";
      NorbeRaLaunchFactory.LaunchEPWebActivity(wv.activity, urn, "");
    } else {
      // Not logged in and offline
      String urn = "urn:norbera:all:webview:link:page_nointernet.html";
      NorbeRaLaunchFactory.LaunchEPWebActivity(wv.activity, urn, "");
    }
  }

  /**
   * Written by ActionSubmitDict and read by mRunInUI when it runs, not when posted, so the value
   * current at run time decides the action.
   */
  String urn = null;
  final Runnable mRunInUI =
      new Runnable() {
        @Override
        public void run() {
          // Each case is an exact urn match; any other urn does nothing except stop the activity
          // indicator.
          if (urn != null && urn.equals("urn:norbera:all:webview:action:ep_up_logout")) {
            epWebView.LoadURN("urn:norbera:all:webview:link:login_login.html", "display_loggedout");
          } else if (urn != null && urn.equals("urn:norbera:all:webview:action:ep_oso_settings")) {
            // With user profiles enabled the settings action goes to the login flow; otherwise it
            // opens the calendar credential dialog.
            if (App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) upButtonPressed(epWebView);
            else ShowScheduleSettings();
          } else if (urn != null
              && urn.equals("urn:norbera:all:webview:action:launch_notification_settings")) {
            if (!NorbeRaLaunchFactory.LaunchAndroidNotificationSettings(epWebView.activity)) {
              EPUtility.SimpleDialog(
                  epWebView.activity,
                  "Note",
                  "Unable to launch the settings view on this device.");
            }
          } else if (urn != null
              && urn.equals("urn:norbera:all:webview:action:launch_data_settings")) {
            if (!NorbeRaLaunchFactory.LaunchAndroidDataSettings(epWebView.activity)) {
              EPUtility.SimpleDialog(
                  epWebView.activity,
                  "Note",
                  "Unable to launch the settings view on this device.");
            }
          } else if (urn != null
              && urn.equals("urn:norbera:all:webview:action:setting_data_use_low")) {
            // Both data-use choices also mark that the cellular-data prompt has been shown.
            SettingsHelper.setUpdateOverCellData(false);
            SettingsHelper.setPromptedForCellData();
          } else if (urn != null
              && urn.equals("urn:norbera:all:webview:action:setting_data_use_high")) {
            SettingsHelper.setUpdateOverCellData(true);
            SettingsHelper.setPromptedForCellData();
          }
          // Runs after every case, so the indicator stops even when no action matched.
          epWebView.StopActivityIndicator();
        }
      };

  @Override
  public boolean ActionSubmitDict(JSONObject json, EPWebView epWebView) {
    this.epWebView = epWebView;
    try {
      urn = json.getString("urn");
    } catch (JSONException e) {
      LogUtil.e(TAG, "JSONException: " + e.getLocalizedMessage());
    }
    // The action runs later on the UI thread through the runnable.
    this.epWebView.runOnUIThreadDelayed(mRunInUI);
    // Unlike the base version, returns false whatever the urn.
    return false;
  }

  @Override
  public void Pause() {
    super.Pause();
    // Unregister if this view goes away
    UserProfile userProfile = App.data().getUserProfile();
    // Stops sync callbacks from reloading this page while it is not visible.
    userProfile.UnRegister(this);
  }

  @Override
  public void Resume() {
    super.Resume();
    UserProfile userProfile;

    // Check the logged in status before hooking into callbacks
    bReloadedOnSync = false; // allow for ONE page reload per sync
    userProfile = App.data().getUserProfile();
    // Logged-out users are never registered, so no sync callback reaches this handler.
    if (userProfile.IsLoggedIn()) {
      userProfile.Register(this);
      userProfile.Sync("");
    }

    // Reloads whenever a view is attached, logged in or not, so the page reflects current
    // settings.
    if (epWebView != null) epWebView.LoadPage();
  }
}
