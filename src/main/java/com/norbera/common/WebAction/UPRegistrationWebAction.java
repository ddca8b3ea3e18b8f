/*
 * Handles the registration form sent from the web view. ActionSubmitDict saves the JSON and the
 * URN, then posts mRunInUI on the activity's UI thread. mRunInUI reads six form fields into static
 * strings and checks that the username matches its confirmation (case-sensitive or not, per a
 * define) and that the passwords match exactly. It then calls UserProfileRegister.Register with
 * this object as the handler. On success the status is recorded and the confirmation page loads;
 * on failure the error code becomes a localized message and the registration page reloads.
 * ReplaceInPage fills the form using the saved names and localized labels.
 */
package com.norbera.common.WebAction;

import com.norbera.common.App;
import com.norbera.common.EPWebView;
import com.norbera.common.UserProfileRegister;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UPRegistrationWebAction extends EPWebActionHandler implements UserProfileRegister.UserProfileRegisterHandler {
	private static final String TAG = "UPRegistrationWebAction";
	
	/**
	 * These fields are static, so every instance shares them and they outlive a single submission.
	 * ReplaceInPage uses them to refill the form after a failure.
	 */
	private static String user = "";
	private static String user2 = "";
	private static String pass1 = "";
	private static String pass2 = "";
	private static String first = "";
	private static String last = "";
    String urn = null;
    JSONObject jsonObj = null;
	
	protected UserProfileRegister upRegister = null;

	UPRegistrationWebAction(String WebAction) {
		super(WebAction);
	}

	/**
	 * Returns the same text whatever the URN.
	 */
	public String GetRunningMessage(String urn) {
		return EPLocal.getString(384) +" ...";
	}
	
	/**
	 * Clears error so that ReplaceInPage adds no show script. The username is passed as the page
	 * argument.
	 */
	public void UserProfileRegisterSuccess() {
		error = "";

		LogUtil.i(TAG, "UserProfileRegisterSuccess");
		App.data().getUserProfile().Add("priv", "system", "upregister", "status", "", "store", "registered");
		epWebView.StopActivityIndicator();
		epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_regconfirm.html", user);
	}
	
	public void UserProfileRegisterFailure(int errcode, String errmsg) {
		LogUtil.i(TAG, "UserProfileRegisterFailure: "+ errcode +", "+ errmsg);
		epWebView.StopActivityIndicator();

	    // Maps the error code to a localized string id. Codes 5005 and 5008 keep 493, and unknown
	    // codes get 494. For example, 5002 gives string 492, followed by " (5002)".
	    int locid = 493;
	    switch (errcode) {
        case 5001:
	    	locid = 495;
	        break;
        case 5002:
        	locid = 492;
	        break;
        case 5003:
        	locid = 425;
	        break;
        case 5004:
        	locid = 446;
	        break;
        case 5005:
        case 5008:
	        break;
        case 5006:
        	locid = 418;
		    break;
        default:
        	locid = 494;
        	break;
	    }
	    
	    String errStr = EPLocal.getString(locid) +" (";
	    errStr += errcode;
	    errStr += ")";
	    
	    // A reset-password link is appended to every failure message.
	    String reset_link = "<br/><br/><a onclick=\"return SendResetEmail();\">Reset Password</a>";
	    errStr += reset_link;
    	
	    epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_registration.html", errStr);
	}

	/**
	 * The three name fields are HTML-escaped before insertion. error is inserted as it is.
	 */
	public String ReplaceInPage(EPWebView epw, String htmlPage) {
		List<String> vals = new ArrayList<String>();
		List<String> reps = new ArrayList<String>();
		
		vals.add("##USERNAME##");
		reps.add(StringEscapeUtils.escapeHtml4(user));
		
		vals.add("##FIRSTNAME##");
		reps.add(StringEscapeUtils.escapeHtml4(first));
		
		vals.add("##LASTNAME##");
		reps.add(StringEscapeUtils.escapeHtml4(last));
		
		vals.add("##ERROR##");
		reps.add(this.error);
		
		vals.add("##ONREADY##");
		if (this.error.length() == 0) {
			reps.add("");
		} else {
			reps.add("$('." + this.error + "').show()");
		}
		
		vals.add("##REGISTER##");
		reps.add(EPLocal.getString(401));
		
		vals.add("##YOUMUSTAGREE##");
		reps.add(EPLocal.getString(413));
		
		vals.add("##PLEASEREGISTERSYNC##");
		reps.add("");

		vals.add("##PLEASEREGISTERSYNC2##");

		String instr = "<div>Note:</div>"
		 + " An activation email will be sent to the email address given"
		 + " below. If you don't receive the email, check your spam folder"
		 + " and add the email address <strong>alerts@notify.example</strong> to your contacts"
		 + " or address book.";
		reps.add(instr);
		
		vals.add("##ENTEREMAIL##");
		reps.add(EPLocal.getString(440));
		
		vals.add("##ENTERFIRST##");
		reps.add(EPLocal.getString(441));
		
		vals.add("##ENTERLAST##");
		reps.add(EPLocal.getString(442));
		
		vals.add("##CREATEPASS##");
		reps.add(EPLocal.getString(443));
		
		vals.add("##ENTERVALIDPASS##");
		reps.add(EPLocal.getString(444));
		
		vals.add("##PASS##");
		reps.add(EPLocal.getString(85));
		
		vals.add("##CONFIRMPASS##");
		reps.add(EPLocal.getString(445));
		
		vals.add("##EMAIL##");
		reps.add(EPLocal.getString(35));
		
		vals.add("##LFIRSTNAME##");
		reps.add(EPLocal.getString(138));
		
		vals.add("##LLASTNAME##");
		reps.add(EPLocal.getString(139));
		
		vals.add("##PASSNOMATCH##");
		reps.add(EPLocal.getString(446));
		
		vals.add("##CONFIRMEMAIL##");
		reps.add(EPLocal.getString(488));
		
		vals.add("##EMAILNOMATCH##");
		reps.add(EPLocal.getString(489));
		
		vals.add("##IACCEPT##");
		reps.add(EPLocal.getString(432));
	
		vals.add("##SVCAGREEMENT##");
		reps.add(EPLocal.getString(433));
		
		vals.add("##AND##");
		reps.add(EPLocal.getString(370));
		
		vals.add("##PRIVACYPOLICY##");
		reps.add(EPLocal.getString(434));
		
		vals.add("##CANCEL##");
		reps.add(EPLocal.getString(13));
		
		vals.add("##SUBMIT##");
		reps.add(EPLocal.getString(116));
		
		vals.add("##CLOSE##");
		reps.add(EPLocal.getString(412));
		
		// Three tokens are added before their three replacements; replaceEach still pairs them by
		// position. They map, in order, to the input style, the boolean flag and the same_as rule.
		vals.add("##CASE_SENSITIVE##");
		vals.add("##CASE_SENSITIVE_BOOLEAN##");
		vals.add("##SAMEAS##");
		if (App.data().getDefine("EP_CONNECT_LOGIN_CASE_SENSITIVE").equals("true")) {
			// Case sensitive login
			reps.add("");
			reps.add("false");
			reps.add(":same_as");
		} else {
			// Case Insensitive login
			reps.add("style=\"text-transform:lowercase\"");
			reps.add("true");
			reps.add(":same_as_nc");
		}
		
		return StringUtils.replaceEach(htmlPage, vals.toArray(new String[] {}), reps.toArray(new String[] {}));
	}
	
	@Override
	public boolean ActionSubmitDict(JSONObject jsonObj, EPWebView epWebView) {
		this.epWebView = epWebView;
        this.jsonObj = jsonObj;

        try {
            this.urn = jsonObj.getString("urn");
        } catch (JSONException e) {
            LogUtil.e("UPRegistrationWebAction", "JSONException: " + e.getLocalizedMessage());
        }

        // runOnUiThread runs mRunInUI at once if already on the UI thread, and otherwise posts it
        // there.
        epWebView.activity.runOnUiThread(mRunInUI);

		return false;
	}

    final Runnable mRunInUI = new Runnable() {
        public void run() {
            upRegister = new UserProfileRegister();

            // The kickoff value "registration" is written before the URN is checked, so it is set
            // even when the URN is invalid.
            App.data().getUserProfile().AddWithPerm("priv", "system", "uplogin", "kickoff", "0", "store", "registration");

            if ((UPRegistrationWebAction.this.urn != null) && UPRegistrationWebAction.this.urn.equals("urn:norbera:all:webview:action:ep_up_registration")) {

                // If getString throws partway, the fields not yet read keep the values from the
                // previous submission, because they are static.
                try {
                    user = UPRegistrationWebAction.this.jsonObj.getString("username");
                    user2 = UPRegistrationWebAction.this.jsonObj.getString("username_confirm");
                    pass1 = UPRegistrationWebAction.this.jsonObj.getString("password");
                    pass2 = UPRegistrationWebAction.this.jsonObj.getString("password_confirm");
                    first = UPRegistrationWebAction.this.jsonObj.getString("name_first");
                    last = UPRegistrationWebAction.this.jsonObj.getString("name_last");
                } catch (JSONException e) {
                    LogUtil.e("UPLoginWebAction", "JSONException: " + e.getLocalizedMessage());
                }

                // Any null field ends the attempt with code 5008.
                if ((user == null) || (user2 == null) || (pass1 == null) || (pass2 == null)
                        || (first == null) || (last == null)) {
                    UPRegistrationWebAction.this.UserProfileRegisterFailure(5008, "Invalid input parameters");
                    return;
                }

                boolean case_sensitive = (App.data().getDefine("EP_CONNECT_LOGIN_CASE_SENSITIVE").equals("true"));
                if (user.length() != user2.length()) {
                    LogUtil.e("UPLoginWebAction", "user names length mismatch");
                    UPRegistrationWebAction.this.UserProfileRegisterFailure(5006, EPLocal.getString(418));
                    return;
                } else if (case_sensitive) {
                    if (user.compareTo(user2) != 0) {
                        LogUtil.e("UPLoginWebAction", "user names don't match (1) " + user + " " + user2);
                        UPRegistrationWebAction.this.UserProfileRegisterFailure(5006, EPLocal.getString(418));
                        return;
                    }
                } else {
                    if (user.compareToIgnoreCase(user2) != 0) {
                        LogUtil.e("UPLoginWebAction", "user names don't match (2) " + user + " " + user2);
                        UPRegistrationWebAction.this.UserProfileRegisterFailure(5006, EPLocal.getString(418));
                        return;
                    }
                }

                // The passwords are always compared exactly. A mismatch reports 5004.
                if (pass1.length() != pass2.length()) {
                    UPRegistrationWebAction.this.UserProfileRegisterFailure(5004, "Passwords do not match");
                    return;
                } else if (pass1.compareTo(pass2) != 0) {
                    UPRegistrationWebAction.this.UserProfileRegisterFailure(5004, "Passwords do not match");
                    return;
                }

                upRegister = new UserProfileRegister();

                // On true, the static password copies are blanked and the outcome is left to the
                // callbacks on this object, which was passed as the handler.
                boolean ret = upRegister.Register(user, pass1, pass2, first, last, UPRegistrationWebAction.this);

                if (ret) {
                    // Cleanup any passwords when we are done with them.
                    UPRegistrationWebAction.pass1 = "";
                    UPRegistrationWebAction.pass2 = "";
                    return;
                }

                // A false return from Register reports 5008.
                UPRegistrationWebAction.this.UserProfileRegisterFailure(5008, "Register call failed");
            } else {
                // Any other URN is reported as a 5008 failure that names the URN.
                String errMsg = "Invalid URN: "+ UPRegistrationWebAction.this.urn;
                UPRegistrationWebAction.this.UserProfileRegisterFailure(5008, errMsg);
            }
        }
    };
}
