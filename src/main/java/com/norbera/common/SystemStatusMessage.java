/*
 * Holds one status-bar message with its source, priority, color, icon, action URN and event
 * payload, and serialises the display fields once, at construction, into a JSON array string
 * holding one element. The shorter constructors chain down to the full one and fill in defaults:
 * priority 5, green, no icon, empty URN, event code 0 and empty event data. There are no setters,
 * so the JSON string always matches the fields. Source and priority stay out of the JSON and are
 * read through getters.
 */
package com.norbera.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemStatusMessage {
    //Condition codes with potential error messages
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOAD_COMPLETE = 1;
    public static final int ERROR_CODE_LOW_STORAGE = -1;
    public static final int ERROR_CODE_INSUFFICIENT_MEMORY = -2;
    public static final int ERROR_CODE_CORRUPT_DOWNLOAD = -3;

    //Status icon strings
    public static final String ICON_EMPTY = "";
    /**
     * Values for the icon field; ICON_EMPTY means no icon.
     */
    public static final String ICON_ALERT = "alert";
    public static final String ICON_NO_WIFI = "nowifi";
    public static final String ICON_WIFI = "wifi";
    public static final String ICON_AIRPLANE = "airplane";
    public static final String ICON_DOWNLOAD = "download";
    public static final String ICON_REBOOT = "reboot";

    /**
     * Source-retention marker for parameters meant to take the ICON_ constants; nothing in this
     * class checks the value passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusIcon {};

    public static final String MESSAGE_LOW_STORAGE = "Insufficient storage - learn more";
    public static final String MESSAGE_LOW_MEMORY = "Insufficient memory - learn more";
    public static final String MESSAGE_NO_NETWORK = "Network unavailable - cannot update";
    public static final String MESSAGE_UPDATE_AVAILABLE = "Data update available - tap here";
    public static final String MESSAGE_DOWNLOAD_FAILED = "Data update failed - bad connection?";
    public static final String MESSAGE_CONNECT_TO_WIFI = "Connect to WiFi for updates";
    public static final String MESSAGE_AIRPLANE_MODE = "Airplane mode - cannot update";
    public static final String MESSAGE_DOWNLOADING = "Downloading data update";

    /**
     * Same shape as the output of getJSONString with every value empty, except that event_code
     * here is an empty string rather than a number.
     */
    public static final String EMPTY_JSON_STRING = "[{\"message\":\"\",\"icon\":\"\",\"color\":\"\",\"urn\":\"\",\"event_code\":\"\",\"event_data\":\"\"}]";
    /**
     * Action URNs; the help-page variants differ from each other only in the fragment after the #.
     */
    public static final String URN_HELP_PAGE = "urn:norbera:all:custom:id:statushelp";
    public static final String URN_HELP_PAGE_DOWNLOAD_FAILED = "urn:norbera:all:custom:id:statushelp#downloadfailed";
    public static final String URN_HELP_PAGE_CONNECT_TO_WIFI = "urn:norbera:all:custom:id:statushelp#connecttowifi";
    public static final String URN_HELP_PAGE_INSUFFICIENT_MEMORY = "urn:norbera:all:custom:id:statushelp#insufficientmemory";
    public static final String URN_HELP_PAGE_INSUFFICIENT_STORAGE = "urn:norbera:all:custom:id:statushelp#insufficientstorage";
    public static final String URN_HELP_PAGE_INTERNET_OFFLINE = "urn:norbera:all:custom:id:statushelp#internetoffline";
    public static final String URN_APPSETTINGS = "urn:norbera:all:system:appsettings:";
    public static final String URN_WIFISETTINGS = "urn:norbera:all:system:wifisettings:";
    public static final String URN_SOFTBOOT = "urn:norbera:all:system:softboot:";

    public static final String COLOR_GREEN = "#0b8e2c";
    public static final String COLOR_RED = "#de1623";

    /**
     * Numeric priority levels, stored as given; this class never compares them.
     */
    public static final int PRIORITY_HIGH = 8;
    public static final int PRIORITY_DEFAULT = 5;
    public static final int PRIORITY_LOW = 2;

    private String mSource;
    private String mMessage;
    private int mPriority;
    private String mColor;
    private String mIcon;
    private String mActionURN;
    private int mEventCode;
    private String mEventData;
    /**
     * Cached result of createJSON, returned by getJSONString.
     */
    private String mJSONString;


    //priority level is default & color is green. No icon, action urn or extra data
    public SystemStatusMessage(String source, String messageString){this(source, messageString, PRIORITY_DEFAULT);}

    //color is green. No icon, action urn or extra data
    public SystemStatusMessage(String source, String messageString, int priority){
        this(source, messageString,priority,COLOR_GREEN);}

    //No icon, action urn or extra data
    public SystemStatusMessage(String source, String messageString, int priority, String color){
        this(source, messageString,priority, color, ICON_EMPTY);}

    //No action urn or extra data
    public SystemStatusMessage(String source, String messageString, int priority, String colorString, @StatusIcon String iconString){
        this(source, messageString, priority, colorString, iconString, "");

    }

    public SystemStatusMessage(String source, String messageString, int priority, String colorString, @StatusIcon String iconString, String actionUrn){
        this(source, messageString, priority, colorString, iconString, actionUrn, 0,"");
    }

    /**
     * Stores every argument as given, without validation, then builds the JSON string once.
     */
    public SystemStatusMessage(String source, String messageString, int priority, String colorString, @StatusIcon String iconString, String actionUrn, int eventCode, String eventData) {
        mSource = source;
        mMessage = messageString;
        mPriority = priority;
        mIcon = iconString;
        mColor = colorString;
        mActionURN = actionUrn;
        mEventCode = eventCode;
        mEventData = eventData;
        createJSON();
    }

    /**
     * Builds an object with message, icon, color, urn, event_code and event_data and wraps it in a
     * JSONArray. event_data is parsed into a nested object, so text that is not a JSON object,
     * such as the default event data from the shorter constructors, throws here. The catch then
     * keeps the keys already added, and event_data is left out.
     */
    private void createJSON(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", mMessage);
            jsonObject.put("icon", mIcon);
            jsonObject.put("color", mColor);
            jsonObject.put("urn", mActionURN);
            jsonObject.put("event_code", mEventCode);
            jsonObject.put("event_data", new JSONObject(mEventData)); //expects eventData to be a valid JSON string
        }catch (JSONException e){

        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        mJSONString = jsonArray.toString();
    }

    public String getSource() {
        return mSource;
    }

    public int getPriority() {
        return mPriority;
    }

    public String getJSONString() {
        return mJSONString;
    }
}
