/*
 * Bridges page script to the user profile store: each method reads or writes profile data through
 * App.data().getUserProfile(), then builds a call to the matching epConnect.*Response function and
 * hands it to launchInterface to run on the UI thread, since a WebView only evaluates script there
 * while these interface methods are called off it. Calls return nothing to the page directly;
 * results arrive only through those response callbacks, most of which echo the callId and
 * identifying keys. Values are spliced between single quotes, and the final boolean in each
 * response tells the page whether a value was found or stored.
 */
package com.norbera.common;

import android.webkit.JavascriptInterface;

import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Utils.EPTime;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class should be used to contain the JavascriptInterface functions for
 * the epConnect object.
 */
public class EPConnectListener {
	
	/**
	 * WebView in which every generated response script is evaluated.
	 */
	protected EPWebView2 epWebView2;
	/**
	 * Runs the generated script on the UI thread and, for Login, launches the login target.
	 */
	protected LaunchInterface	launchInterface;
	
	public EPConnectListener(EPWebView2 _epWebView2, LaunchInterface _launchInterface) {
		epWebView2 = _epWebView2;
		launchInterface = _launchInterface;
	}
	
	/**
	 * Stores one item and reports the outcome with SetResponse; the echoed val is the rewritten
	 * one, so "it's" comes back to the page as "it`s", and only the result of Add decides whether
	 * the final flag is true or false.
	 */
	@JavascriptInterface
	public void Set(String callId, String tid, String name, String group, String idx, String ts, String val) {
		// Single quotes would break the generated javascript string
		val = val.replace("'", "`");
		if (App.data().getUserProfile().Add(tid, name, group, idx, ts, val)) {
			String js = "epConnect.SetResponse('" + callId + "', '" + tid + "', '" + name + "', '" + group + "', '" + idx + "', '" + val + "', true);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		} else {
			String js = "epConnect.SetResponse('" + callId + "', '" + tid + "', '" + name + "', '" + group + "', '" + idx + "', '" + val + "', false);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		}
	}

	@JavascriptInterface
	public void Get(String callId, String tid, String name, String group, String idx) {
		// A non-empty idx asks for that exact item; null or empty idx falls through to the latest
		// item for tid/name/group, whose own idx is then reported back.
		if (idx != null && !idx.isEmpty()) {
			UserProfileItem item = App.data().getUserProfile().GetItem(tid, name, group, idx);
			if (item != null) {
				String js = "epConnect.GetResponse('" + callId + "', '" + tid + "', '" + name + "', '" + group + "', '" + idx + "', '" + item.GetVal() + "', true);";
				launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
			} else {
				// Missing item still gets a response, with an empty value and false.
				String js = "epConnect.GetResponse('" + callId + "', '" + tid + "', '" + name + "', '" + group + "', '" + idx + "', '', false);";
				launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
			}
		} else {
			UserProfileItem item = App.data().getUserProfile().GetLastItem(tid, name, group, true);
			if (item != null) {
				String val = item.GetVal();
				// Unlike the exact lookup, this reply carries the idx of the item found rather
				// than the caller's.
				String js = "epConnect.GetResponse('" + callId + "', '" + tid + "', '" + name + "', '" + group + "', '" + item.GetIdx() + "', '" + val + "', true);";
				launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
			} else {
				String js = "epConnect.GetResponse('" + callId + "', '" + tid + "', '" + name + "', '" + group + "', '', '', false);";
				launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
			}
		}
	}
	
	@JavascriptInterface
	public void GetUserId(String callid) {
		String myid = App.data().getUserProfile().GetMyId();
		// An empty id is still sent, flagged false, so the page can tell "no user" from a real id.
		if (!"".equals(myid)) {
			String js = "epConnect.GetUserIdResponse('" + myid + "', true);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		} else {
			String js = "epConnect.GetUserIdResponse('" + myid + "', false);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		}
	}
	
	@JavascriptInterface
	public void GetUserName(String callid) {
		// Looked up by a fixed key; an empty name is sent with false.
		String myname = App.data().getUsername("urn:norbera:udent:userprofile");
		if (!"".equals(myname)) {
			String js = "epConnect.GetUserNameResponse('" + myname + "', true);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		} else {
			String js = "epConnect.GetUserNameResponse('" + myname + "', false);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		}
	}
	
	@JavascriptInterface
	public void GetUserType() {
		String myUserType = App.data().getUserProfile().GetUserType();
		// The failure reply sends an explicit empty string rather than the looked-up value.
		if (!"".equals(myUserType)) {
			String js = "epConnect.GetUserTypeResponse('" + myUserType + "', true);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		} else {
			String js = "epConnect.GetUserTypeResponse('', false);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		}
	}

	@JavascriptInterface
	public void GetLastItem(String callid, String tid, String name) {
		// Filled by GetLastItem as an out-parameter; only its first row is read.
		ArrayList<Map<String, String>> row = new ArrayList<Map<String, String>>();
		
		int success = App.data().getUserProfile().GetLastItem(tid, name, row);
		
		// Only a return code of exactly 1 counts as success; then the first row's tid, idx, ts and
		// val are sent, otherwise four empty strings and false.
		if (success == 1) {
			String js = "epConnect.GetLastItemResponse('" + callid + "', '" + tid + "', '" + name + "', '" + row.get(0).get("tid") + "', '" + row.get(0).get("idx") + "', '" + row.get(0).get("ts") + "', '" + row.get(0).get("val") + "', true);"; 
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		}
		else  {
			String js = "epConnect.GetLastItemResponse('" + callid + "', '" + tid + "', '" + name + "', '', '', '', '', false);";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		}
	}

	@JavascriptInterface
	public void GetTime(String callid) {
		String time = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);
		// If formatting yields null no response is sent at all, so the page's callback never
		// fires; otherwise both the formatted local time and UserProfile.GetTime() are passed.
		if (time != null) {
			String js = "epConnect.GetTimeResponse('" + callid + "', '" + time + "', '" + UserProfile.GetTime() + "');";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		}
	}
	
	@JavascriptInterface
	public void Login() {
		// Fire-and-forget: the page gets no response from this call.
		launchInterface.Launch("urn:norbera:all:login::");
	}
	
	@JavascriptInterface
	public void GetLoggedIn(String callid) {
		
		String loggedInStr;
		String useridStr = "";
		
		// Always answers; the flag is sent as the quoted string 'true' or 'false', and the user id
		// is empty whenever not logged in.
		if (App.data().getUserProfile().IsLoggedIn()) {
			useridStr = App.data().getUserProfile().GetMyId();
			loggedInStr = "true";
		} else {
			loggedInStr = "false";
			useridStr = "";
		}
		
		String js = "epConnect.GetLoggedInResponse('" + callid + "', '" + loggedInStr + "', '" + useridStr + "');";
		launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		
	}
	
	@JavascriptInterface
	public void IsUserBlocked(String callid) {
		// Let the javascript know if the user has been blocked by sending a js call
		
		UserProfile userProfile = App.data().getUserProfile();
		// Reports 'true' only when this status item exists, its value is "loggedin" and
		// IsUserBlocked() agrees; every other case sends 'false', and the trailing success flag is
		// always true.
		UserProfileItem userItem = userProfile.GetItem("system", "uplogin", "status");
		
		String isBlockedStr = "false";
		
		// Check if the login status indicates we are logged in
		if (userItem != null) {
			if (userItem.GetVal().equals("loggedin")) {
				// Check if the user is blocked
				if (userProfile.IsUserBlocked()) {
					isBlockedStr = "true";
				}
			}
		}
		
		String js = "epConnect.IsUserBlockedResponse('" + isBlockedStr + "', true);";
		launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		
	}

}
