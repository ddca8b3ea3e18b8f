/*
 * Copies switches, texts and a banner color from a DefinesXml into public fields once, in the
 * constructor, and keeps the DefinesXml so later queries read their defines directly. Those
 * queries cover edition checks, screen captions with localized fallbacks, login and app-password
 * rules, the domain and manifest URL, and per-table filter URNs. EP_DEBUG and EP_SQL_DEBUG are
 * static, so constructing any instance can switch them on for all code. getDomain caches its
 * answer in mCurDomain, and invalidConfid writes to App data and the settings store.
 */
package com.norbera.common.Manifest;

import android.graphics.Color;

import com.norbera.common.App;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

public class Defines {
    private final static String TAG = "Defines";

    /**
     * Boolean variables
     */
    public static boolean EP_DEBUG = false;
    public static boolean EP_SQL_DEBUG = false;
    public boolean EP_ALL_HANDOUTS_HIDE_WHEN_NOT_AVAILABLE = false;
    public boolean EP_HIDE_ALL_LIKE_HANDOUTS = false;
    public boolean EP_HIDE_ALL_NOTE_HANDOUTS = false;
    public boolean EP_SHOW_SCHEDULE_EMPTY_ON_NOW = true;
    public boolean EP_HIDE_MORE_FEED_ON_NOW = false;
    public boolean EP_HIDE_TWEET_FEED_ON_NOW = false;
    public boolean EP_HIDE_ALL_TWITTER = false;
    public boolean EP_HIDE_NEAR_ME = true;
    public boolean EP_HIDE_SCHEDULE_BUTTON = false;
    public boolean EP_HIDE_NOW_BANNERS = false;

    /**
     * Integer variables
     */
    public int BANNER_COLOR = 0xFF888888;

    public static String HEADER_COLOR = "#F7F7F7";
    /**
     * String variables
     */
    public String EP_FOREGROUND_COLOR = "#000000";  //has # prefix
    public String EP_BACKGROUND_COLOR = "#FFFFFF";  //has # prefix

    public boolean EP_ENABLE_SESSION_FILTERING = false;
    public boolean EP_ENABLE_SPEAKERS_FILTERING = false;
    public boolean EP_ENABLE_EXHIBITORS_FILTERING = false;
    public boolean EP_ENABLE_MEMBERS_FILTERING = false;
    public boolean EP_ENABLE_MEDIA_FILTERING = false;

    /**
     * Field defaults only; the constructor always overwrites each URN with its define or with a
     * table-specific fallback.
     */
    public String EP_SESSION_FILTER_URN = "urn:norbera:all:selections:agenda:Subject|metaid1|icon_url";
    public String EP_SPEAKERS_FILTER_URN = "urn:norbera:all:selections:agenda:Subject|metaid1|icon_url";
    public String EP_EXHIBITORS_FILTER_URN = "urn:norbera:all:selections:agenda:Subject|metaid1|icon_url";
    public String EP_MEMBERS_FILTER_URN = "urn:norbera:all:selections:agenda:Subject|metaid1|icon_url";
    public String EP_MEDIA_FILTER_URN = "urn:norbera:all:selections:agenda:Subject|metaid1|icon_url";
    /**
     * The constructor always assigns this, using its built-in default when the define is null or
     * empty.
     */
    public String EP_APP_PASSWORD_TOKEN_URL = "";
    public String EP_SUBSESSION_TITLE = "SubSession";

    public boolean EP_APP_TESTMODE = false;
    public boolean EP_HIDE_DID_YOU_KNOW = false;
    public boolean EP_ENABLE_DOWNLOADABLE_APP = false;
    public boolean EP_ENABLE_PERSONALIZED_SCHEDULE = false;
    public boolean EP_DISABLE_PROMPT_RATE_APP = false;

    /**
     * Instance-level mirror of EP_DEBUG, set together with it from WARNING_MESSAGES_ENABLED.
     */
    public boolean bWarningMessagesEnabled = false;

    public static final String APP_USERNAME_PASSWORD_IDENTIFIER = "urn:norbera:udent:app";
    public static final String APP_AUTHENTICATED_IDENTIFIER = "urn:norbera:udent:app_auth";
    public static final String ONE_SIGN_ON_USERNAME_PASSWORD_IDENTIFIER = "urn:norbera:udent:oso";
    public static final String USERPROFILE_USERNAME_PASSWORD_IDENTIFIER = "urn:norbera:udent:userprofile";
    public static final String ICS_USERNAME_PASSWORD_IDENTIFIER = "urn:norbera:udent:ics";
    public static final String PDF_USERNAME_PASSWORD_IDENTIFIER = "urn:norbera:udent:pdf";
    public static final String XPUB_USERNAME_PASSWORD_IDENTIFIER = "urn:norbera:udent:xpub";
    public static final String TWITTER_USERNAME_PASSWORD_IDENTIFIER = "urn:norbera:udent:twitter";
    public static final String APP_EVENT_CODE_IDENTIFIER = "urn:norbera:udent:eventcode";
    
    /**
     * Chooses ROOT_DOMAIN over BACKUP_DOMAIN in getDomain.
     */
    private boolean bUsePrimaryDomain = true;
    /**
     * Cache for getDomain; null or empty means the define is read again on the next call.
     */
    private String mCurDomain;

    private DefinesXml mDefinesXml;

    /**
     * Package-private, so instances are built from an opened DefinesXml within this package; the
     * two debug defines are null-checked and only turn their flags on.
     */
    Defines( DefinesXml definesXml ) {
    	this.mDefinesXml = definesXml;
        String devString = definesXml.getDefine("WARNING_MESSAGES_ENABLED");
        if( devString!= null && devString.equals("true") ) {
            EP_DEBUG = true;
            bWarningMessagesEnabled = true;
        }
        devString = definesXml.getDefine("SQL_WARNING_MESSAGES_ENABLED");
        if( devString!= null && devString.equals("true") ) {
            EP_SQL_DEBUG = true;
        }

        // Each flag becomes true only for the exact, case-sensitive value "true"; any other
        // string, such as "True" or "1", makes it false and overrides the field initializer, so
        // EP_SHOW_SCHEDULE_EMPTY_ON_NOW and EP_HIDE_NEAR_ME lose their true defaults.
        devString = definesXml.getDefine("EP_ALL_HANDOUTS_HIDE_WHEN_NOT_AVAILABLE");
        EP_ALL_HANDOUTS_HIDE_WHEN_NOT_AVAILABLE = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_ALL_LIKE_HANDOUTS");
        EP_HIDE_ALL_LIKE_HANDOUTS = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_ALL_NOTE_HANDOUTS");
        EP_HIDE_ALL_NOTE_HANDOUTS = devString.equals("true");
        devString = definesXml.getDefine("EP_SHOW_SCHEDULE_EMPTY_ON_NOW");
        EP_SHOW_SCHEDULE_EMPTY_ON_NOW = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_MORE_FEED_ON_NOW");
        EP_HIDE_MORE_FEED_ON_NOW = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_TWEET_FEED_ON_NOW");
        EP_HIDE_TWEET_FEED_ON_NOW = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_ALL_TWITTER");
        EP_HIDE_ALL_TWITTER = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_NEAR_ME");
        EP_HIDE_NEAR_ME = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_SCHEDULE_BUTTON");
        EP_HIDE_SCHEDULE_BUTTON = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_NOW_BANNERS");
        EP_HIDE_NOW_BANNERS = devString.equals("true");
        devString = definesXml.getDefine("EP_ENABLE_SESSION_FILTERING");
        EP_ENABLE_SESSION_FILTERING = devString.equals("true");
        devString = definesXml.getDefine("EP_ENABLE_SPEAKERS_FILTERING");
        EP_ENABLE_SPEAKERS_FILTERING = devString.equals("true");
        devString = definesXml.getDefine("EP_ENABLE_EXHIBITORS_FILTERING");
        EP_ENABLE_EXHIBITORS_FILTERING = devString.equals("true");
        devString = definesXml.getDefine("EP_ENABLE_MEMBERS_FILTERING");
        EP_ENABLE_MEMBERS_FILTERING = devString.equals("true");
        devString = definesXml.getDefine("EP_ENABLE_MEDIA_FILTERING");
        EP_ENABLE_MEDIA_FILTERING = devString.equals("true");
        devString = definesXml.getDefine("EP_APP_TESTMODE");
        EP_APP_TESTMODE = devString.equals("true");
        devString = definesXml.getDefine("EP_HIDE_DID_YOU_KNOW");
        // The field is true only when the define is "true".
        EP_HIDE_DID_YOU_KNOW = devString.equals("true");
        devString = definesXml.getDefine("EP_ENABLE_DOWNLOADABLE_APP");
        EP_ENABLE_DOWNLOADABLE_APP = devString.equals("true");
        devString = definesXml.getDefine("EP_ENABLE_PERSONALIZED_SCHEDULE");
        EP_ENABLE_PERSONALIZED_SCHEDULE = devString.equals("true");
        devString = definesXml.getDefine("EP_DISABLE_PROMPT_RATE_APP");
        EP_DISABLE_PROMPT_RATE_APP = devString.equals("true");

        // A null or empty define falls back to the built-in value, so the field is never left
        // empty by this step.
        devString = definesXml.getDefine("EP_APP_PASSWORD_TOKEN_URL");
        if( devString != null && !devString.equals("") ) {
            EP_APP_PASSWORD_TOKEN_URL = devString;
        }else{
            EP_APP_PASSWORD_TOKEN_URL = "http://stage.eventpilotadmin.com/secure/token.txt";
        }
        devString = definesXml.getDefine("EP_SUBSESSION_TITLE");
        if( devString != null && !devString.equals("") ) {
            EP_SUBSESSION_TITLE = devString;
        }else{
            EP_SUBSESSION_TITLE = "SubSession";
        }

        // Missing URNs are logged as errors and replaced with a fallback whose selection segment
        // matches the table, for example speakers for EP_SPEAKERS_FILTER_URN.
        devString = definesXml.getDefine("EP_SESSION_FILTER_URN");
        if( devString != null && !devString.equals("") ) {
            EP_SESSION_FILTER_URN = devString;
        }else{
            LogUtil.e(TAG, "Unable to retrieve: EP_SESSION_FILTER_URN");
            EP_SESSION_FILTER_URN = "urn:norbera:all:selections:agenda:Subject|metaid1|icon_url";
        }
        devString = definesXml.getDefine("EP_SPEAKERS_FILTER_URN");
        if( devString != null && !devString.equals("") ) {
            EP_SPEAKERS_FILTER_URN = devString;
        }else{
            LogUtil.e(TAG, "Unable to retrieve: EP_SPEAKERS_FILTER_URN");
            EP_SPEAKERS_FILTER_URN = "urn:norbera:all:selections:speakers:Subject|metaid1|icon_url";
        }
        devString = definesXml.getDefine("EP_EXHIBITORS_FILTER_URN");
        if( devString != null && !devString.equals("") ) {
            EP_EXHIBITORS_FILTER_URN = devString;
        }else{
            LogUtil.e("ApplicationData", "Unable to retrieve: EP_EXHIBITORS_FILTER_URN");
            EP_EXHIBITORS_FILTER_URN = "urn:norbera:all:selections:exhibitors:Subject|metaid1|icon_url";
        }
        devString = definesXml.getDefine("EP_MEMBERS_FILTER_URN");
        if( devString != null && !devString.equals("") ) {
            EP_MEMBERS_FILTER_URN = devString;
        }else{
            LogUtil.e(TAG, "Unable to retrieve: EP_MEMBERS_FILTER_URN");
            EP_MEMBERS_FILTER_URN = "urn:norbera:all:selections:members:Subject|metaid1|icon_url";
        }
        devString = definesXml.getDefine("EP_MEDIA_FILTER_URN");
        if( devString != null && !devString.equals("") ) {
            EP_MEDIA_FILTER_URN = devString;
        }else{
            LogUtil.e(TAG, "Unable to retrieve: EP_MEDIA_FILTER_URN");
            EP_MEDIA_FILTER_URN = "urn:norbera:all:selections:media:Subject|metaid1|icon_url";
        }
        devString = definesXml.getDefine("BANNER_COLOR");
        // Needs at least six characters; a null, empty or shorter value is only logged and
        // BANNER_COLOR keeps its current value.
        if( devString != null && !devString.equals("") && devString.length()>=6 ) {  //at least contains the hex color
            String color = devString;
            // Only a bare six-digit hex gets the # prefix: "88AA33" becomes "#88AA33", while
            // "#88AA33" passes unchanged and "FF88AA33" is passed without a prefix.
            if( !devString.startsWith("#") && (devString.length()==6) ) {
                color = "#" + devString;
            }

            try {
                BANNER_COLOR = Color.parseColor(color);
            }catch(IllegalArgumentException e) {
                LogUtil.e(TAG, "IllegalArgumentException: " + e.getLocalizedMessage());
                BANNER_COLOR = 0xFF888888;
            }

        }else{
            LogUtil.e(TAG, "Unable to retrieve: BANNER_COLOR: color: " + devString );
        }
        devString = definesXml.getDefine("BANNER_COLOR");
        if( devString != null && !devString.equals("") && devString.length()>=6 ) {  //at least contains the hex color
            String color = devString;
            if( !devString.startsWith("#") && (devString.length()==6) ) {
                color = "#" + devString;
            }

            try {
                BANNER_COLOR = Color.parseColor(color);
            }catch(IllegalArgumentException e) {
                LogUtil.e(TAG, "IllegalArgumentException: " + e.getLocalizedMessage());
                BANNER_COLOR = 0xFF444444;
            }

        }else{
            LogUtil.e(TAG, "Unable to retrieve: BANNER_COLOR");
        }
    }
    
    /**
     * True only for the editions Express and Enterprise; matching is exact and case-sensitive.
     */
    public boolean isEvent() {
    	String edition = mDefinesXml.getDefine("EP_EDITION");
    	return edition.equals("Express") || edition.equals("Enterprise");
    }

    /**
     * Reads the caption define for the type, with both Expo and Exhibitors mapping to the
     * exhibitor caption; unknown types leave retVal as "".
     */
    public String getActivityTitle(String type) {
        String retVal = "";
        if( type.equals("Expo") || type.equals("Exhibitors") ) {
            retVal = mDefinesXml.getDefine("EP_CAPTION_EXHIBITOR");
        }
        else if( type.equals("Speakers") ) {
            retVal = mDefinesXml.getDefine("EP_CAPTION_SPEAKER");
        }
        else if( type.equals("Members") ) {
            retVal = mDefinesXml.getDefine("EP_CAPTION_MEMBER");
        }
        else if( type.equals("Media") ) {
            retVal = mDefinesXml.getDefine("EP_CAPTION_MEDIA");
        }
        else if( type.equals("Custom") ) {
            retVal = mDefinesXml.getDefine("EP_CUSTOM_SEARCH_TITLE");
        }

        // A null or empty caption falls through to the localized default string chosen by type.
        if( retVal != null && retVal.length() > 0 )
            return retVal;
        // Fall back to the localized default title
        if( type.equals("Expo") )
            return EPLocal.getString(45);
        if( type.equals("Speakers") )
            return EPLocal.getString(115);
        if( type.equals("Members") )
            return EPLocal.getString(60);
        if( type.equals("Media") )
            return EPLocal.getString(59);
        if( type.equals("Custom") )
            return EPLocal.getString(147);
        return "";
    }
    
    /**
     * Requires user profiles and single sign-on both enabled, no logged-in user, and an app
     * password setting other than Disabled; any one failing makes it false.
     */
    public boolean userMustLogin() {
    	String userProfileEnabled = mDefinesXml.getDefine("EP_USERPROFILE_ENABLED");
    	String oneSignOnEnabled = mDefinesXml.getDefine("EP_ONE_SIGN_ON_ENABLED");
    	String appPwSetting = mDefinesXml.getDefine("EP_APP_PW_SETTING");
    	return ( userProfileEnabled.equals("true") &&
		    	oneSignOnEnabled.equals("true") &&
		    	( !App.data().getUserProfile().IsLoggedIn() ) &&
		    	!appPwSetting.equals("Disabled") );
    }

    public boolean userMustAuthenticate() {
    	String userProfileEnabled = mDefinesXml.getDefine("EP_USERPROFILE_ENABLED");
    	String oneSignOnEnabled = mDefinesXml.getDefine("EP_ONE_SIGN_ON_ENABLED");
    	String appPwSetting = mDefinesXml.getDefine("EP_APP_PW_SETTING");
    	// When both SSO defines are "true", login is handled by userMustLogin and this always
    	// answers false.
    	if( userProfileEnabled.equals("true") && oneSignOnEnabled.equals("true") ) {
    		// The above items are specific to norbera SSO
    		return false;
    	}
    	// Validate password
    	boolean validatedApp = SettingsHelper.getAppAuthenticatedBool( SettingsHelper.getConfid() );
    	// Authentication is needed only when the app password has not been validated for the
    	// current confid and the setting is not Disabled.
    	return ( !validatedApp &&
		    	!appPwSetting.equals("Disabled") );
    }
    
    /**
     * Decides from the manifest location alone: it is a proof build when the location contains
     * data/data_proof.
     */
    public boolean isProof() {
    	String manifest_url = mDefinesXml.getDefine("MANIFEST_URL_LOCATION");
        // The emulator reaches the host machine through 10.0.2.2
        if (manifest_url.equals("http://localhost:8888/") || manifest_url.contains("local:8888"))
            manifest_url = "http://" + com.norbera.common.HttpConnection.EmulatorHost() + "/";
    	if( manifest_url.contains("data/data_proof") )
    		return true;
    	return false;
    }

    /**
     * The first call with an empty cache reads the chosen domain define; later calls return the
     * cached value unchanged.
     */
    public String getDomain() {
        if (mCurDomain == null || mCurDomain.equals("")) {
            if (bUsePrimaryDomain) {
                mCurDomain = mDefinesXml.getDefine("ROOT_DOMAIN");
            } else {
                mCurDomain = mDefinesXml.getDefine("BACKUP_DOMAIN");
            }
        }
        return mCurDomain;
    }

    /**
     * Concatenates without a separator, so the domain is expected to end with / and the location
     * to be relative: domain D/ with location m.xml gives D/m.xml; without a DefinesXml the result
     * is "".
     */
    public String getManifestUrl() {
        if (mDefinesXml != null) {
            String manifest_url = mDefinesXml.getDefine("MANIFEST_URL_LOCATION");
            String domain = getDomain();
            // The emulator reaches the host machine through 10.0.2.2
            if (domain.equals("http://localhost:8888/") || domain.contains("local:8888"))
                domain = "http://" + com.norbera.common.HttpConnection.EmulatorHost() + "/";

            return domain + manifest_url;
        }
        return "";
    }

    /**
     * Builds both define names from the table: agenda maps to EP_ENABLE_SESSION_FILTERING and
     * EP_SESSION_FILTER_URN, while speakers maps to EP_ENABLE_SPEAKERS_FILTERING and
     * EP_SPEAKERS_FILTER_URN. filterUrn is an out-parameter of at least one element.
     */
    public boolean tableHasFilterUrn(String table, String[] filterUrn) {
        //create the define name
        String defineVar = "";

        if (table.equals("agenda")) {
            defineVar = "EP_ENABLE_SESSION";
        } else {
            defineVar = "EP_ENABLE_" + table.toUpperCase();
        }

        //create full define name
        String fullDefineName = defineVar + "_FILTERING";
        String retVal = mDefinesXml.getDefine(fullDefineName);
        if( retVal != null && retVal.equals("true") ) {
            //retrieve urn
            if (table.equals("agenda")) {
                defineVar = "EP_SESSION";
            } else {
                defineVar = "EP_" + table.toUpperCase();
            }
            String fullDefineUrn = defineVar + "_FILTER_URN";
            String filterUrnRetVal = mDefinesXml.getDefine(fullDefineUrn);
            if (filterUrnRetVal != null && !filterUrnRetVal.equals("")) {
                // Reports true only when filtering is "true" and a non-empty URN exists, handing
                // the URN back through filterUrn[0].
                filterUrn[0] = filterUrnRetVal;
                return true;
            }
        }
        // Every false result clears the out-parameter, so callers never see a stale URN.
        filterUrn[0] = "";
        return false;
    }

    /**
     * Both must match exactly: project type App and edition Express.
     */
    public boolean expressApp() {
        String projectType = mDefinesXml.getDefine("EP_PROJECT_TYPE");
        String edition = mDefinesXml.getDefine("EP_EDITION");
        return projectType.equals("App") && edition.equals("Express");
    }

    /**
     * Returns false on every path; its effect is the reset below.
     */
    public boolean invalidConfid() {
        String currentConfid = App.data().getCurrentConfid();
        String edition = mDefinesXml.getDefine("EP_EDITION");
        if (edition.equals("Express") || edition.equals("Enterprise")) {
            // An empty confid, or one equal to EP_PROJECT_NAME, is accepted as is for Express and
            // Enterprise editions.
            if (currentConfid.equals("") || currentConfid.equals(mDefinesXml.getDefine("EP_PROJECT_NAME"))) {
                return false;
            } else {
                // Clears the confid both in App data and in the stored main setting, so the
                // mismatch is not read back on the next start.
                App.data().setCurrentConfid("");
                SettingsHelper.setMainSettingString( "confid", "" );
                LogUtil.e("Defines", "Resetting confid (current confid=" + currentConfid + " does not match " + mDefinesXml.getDefine("EP_PROJECT_NAME") + ")");
                return false;
            }
        }

        return false;
    }
}
