/*
 * Keeps a local SQLite store of per-conference profile rows (userprofile), comments (messaging)
 * and people (user), and exchanges changes with a server as XML sent by HTTP POST. A sync gathers
 * rows stamped at or after the last local timestamp into a reusable list of 30 items, writes them
 * under a header into XML and posts it. The reply comes back through the HttpPostFile callbacks,
 * is parsed on a background task, merged through a scratch table into the three tables, and
 * reported to registered handlers on the main thread. After each reply or error the timer is
 * rearmed for serverQueryRate seconds, and the next tick alternates between the disc queue and the
 * normal queue. Sync progress marks live in settings keyed by the current conference id, while
 * myid, uid and bSync are static and shared by every instance.
 */
package com.norbera.common;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Manifest.UserProfileXml;
import com.norbera.common.Table.UserTable;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * User profile data synchronization manager.
 * 
 * Manages:
 * - Synchronization with the server (uploads local changes, processes server updates)
 * - User profile data storage in SQLite database
 * - Permission-based data entries with timestamp-based delta sync
 * - Messages, comments, contacts and user data
 * 
 * Sync process: Collect local UserProfileItem changes → Upload via HTTP POST to server → 
 * Process server response in the background → Store in SQLite database → Notify handlers
 */
public class UserProfile implements HttpPostFile.HttpPostFileHandler {
    private static final String TAG = "UserProfile";

    /**
     * Values written to the perm column. Rows with PERM_SYSTEM ("priv") are never gathered by
     * GetUserProfileItems and survive DeleteAllUserData. MarkMessagesAsRead turns PERM_FROM_NEW
     * rows into PERM_FROM_OLD. PERM_DISC and PERM_NORMAL also name the two queues a sync can ask
     * for, and the merge in ProcessResponse keeps disc rows out of userprofile.
     */
    public static final String PERM_PRIVATE = "privt";
    public static final String PERM_PUBLIC = "pub";
    public static final String PERM_UNPUBLIC = "unpub";
    public static final String PERM_DISC = "disc";
    public static final String PERM_SYSTEM = "priv";
    public static final String PERM_FROM_NEW = "nfrom";
    public static final String PERM_FROM_OLD = "ofrom";
    public static final String PERM_TO_NEW = "nto";
    public static final String PERM_TO_OLD = "oto";
    public static final String PERM_NORMAL = "normal";

    /**
     * Codes handed to UserProfileSyncFailure and kept in lastErrCode. ProcessResponse parses the
     * server's error text into one of these and falls back on UP_ERRCODE_INVALID_SERVER_RESPONSE
     * when the text is not a number; a send error with HTTP status 404 is reported as
     * UP_ERRCODE_SERVER_ERR.
     */
    public static final int UP_ERRCODE_NO_USER_EXISTS = 1001;
    public static final int UP_ERRCODE_INCORRECT_PASSWORD = 1002;
    public static final int UP_ERRCODE_USER_PASS_NOT_SET = 1003;
    public static final int UP_ERRCODE_INACTIVE_USER = 1004;
    public static final int UP_ERRCODE_UNKNOWN_AUTH_ERR = 1005;
    public static final int UP_ERRCODE_TIMEOUT = 1010;
    public static final int UP_ERRCODE_INVALID_TIME_ERR = 1011;
    public static final int UP_ERRCODE_SERVER_ERR = 1012;
    public static final int UP_ERRCODE_CUSTOM_ERR = 1013;
    public static final int UP_ERRCODE_INVALID_SERVER_RESPONSE = 1035;

    public static final String USERPROFILE_USER_STATE_AVAIL = "avail";
    public static final String USERPROFILE_USER_STATE_HIDE = "hide";

    /**
     * Query rates are in seconds: TimerStart is given 1000 times the rate, so the default of 20
     * rearms the timer after 20000 ms. ProcessResponse clamps the server's rate to the range 20 to
     * 1000 and uses 60 when the rate cannot be parsed.
     */
    public static final int DEFAULT_USERPROFILE_QUERY_RATE = 20;
    public static final int USERPROFILE_MIN_QUERY_RATE = 20;
    public static final int USERPROFILE_MAX_QUERY_RATE = 4000;

    /**
     * Static, so every instance shares it. The constructor loads it from the user/id row, and
     * ProcessResponse replaces it and rewrites that row whenever a reply names a different user.
     * AddItem blanks an item's user when it equals this id.
     */
    private static String myid = "";
    /**
     * Static app identifier, loaded from the app/uid row, or set from the device model by
     * GetModelIdentifier when that row is first written or cannot be read.
     */
    private static String uid = "";

    /**
     * Held only in memory; StoreURLSchemeData and GetURLSchemeData are the only code that touches
     * it.
     */
    private String urlSchemeData = "";

    /**
     * Queue name of the last Login or Sync request. TimerUpdate reads it to pick the other queue
     * on the next tick, and ProcessResponse falls back on it when the reply's queue is neither
     * normal nor disc.
     */
    private String queue = "";
    long ts = 0;

    /**
     * ts of the last item gathered for the outgoing request. It is persisted by SetLastLocalTs
     * only after a valid reply has been processed, so a failed request leaves the stored mark
     * unchanged and the same rows are gathered again on the next sync.
     */
    private String lastLocalTs = "0";

    /**
     * Set by NotifyUserProfileSyncFailure and cleared by NotifyUserProfileSyncSuccess, so
     * GetLastErrCode and GetLastErrMsg describe the most recent outcome.
     */
    private int lastErrCode = 0;
    private String lastErrMsg = "";

    /**
     * Sent to the server in every request header and used to space out timer ticks; a Sync call
     * made while the event is inactive sets it to 1000.
     */
    int serverQueryRate = UserProfile.DEFAULT_USERPROFILE_QUERY_RATE;
    HttpPostFileUpload userProfilePostUpload = null;
    /**
     * Receivers of sync callbacks. Register keeps it free of duplicates by reference identity, and
     * the Notify methods walk it while allowing callbacks to change it.
     */
    LinkedList<UserProfileHandler> handlerList = new LinkedList<UserProfileHandler>();
    /**
     * Thirty pre-made UserProfileItem objects reused for every outgoing batch. GetUserProfileItems
     * fills them from the database and BuildOutputXml casts them back, so every entry must stay a
     * UserProfileItem.
     */
    ArrayList<TableData> itemList = new ArrayList<TableData>();

    NorbeRaDatabase db = null;

    private Handler mHandler = null;

    public static boolean bSync;

    private String packageName = "";

    private UserTable userTable = null;

    /**
     * Reply map handed from ProcessUserProfileXmlResponse to the background task; ProcessResponse
     * reads the field when the task runs, so it sees whichever map was stored last.
     */
    private Map<String, List<String>> valMap;  

    /**
     * Holds the parsed server error code in a field so the Runnable posted to the main thread can
     * read it after ProcessResponse has returned.
     */
    int errCode;

    /**
     * One Runnable instance is reused so removeCallbacks can cancel a pending tick before
     * StartSyncing or TimerStart posts a new one, keeping at most one tick queued.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            TimerUpdate();
        }
    };

    /**
     * False unless the EP_ICS_ENABLED define reads "Disabled". While false, rows of type schedule
     * are left out of outgoing batches and out of the merge of a reply.
     */
    boolean bEnableUserProfileScheduleSync;

    /**
     * Opens or creates userprofile.db, makes sure its tables exist, loads myid and uid from stored
     * rows, and marks the user logged out when no user profile username is stored. It also sets
     * the static bSync flag back to true.
     */
    public UserProfile () {

        int i;

        // Thirty items bound how many rows GetUserProfileItems can place in one outgoing batch.
        for (i=0; i<30; i++){
            itemList.add(new UserProfileItem());
        }

        serverQueryRate = UserProfile.DEFAULT_USERPROFILE_QUERY_RATE;        

        packageName = App.data().getPackageName();

        boolean dbExisted;

        db = new NorbeRaDatabase(null, "userprofile.db", false);

        // Checked before OpenFile, since opening creates the file; the flag only decides whether
        // the creation is logged.
        dbExisted = db.DatabaseFileExists();

        if (db.OpenFile() == true) {

            if (dbExisted == false) {
                LogUtil.i(TAG, "UserProfile db created successfully");
            }

            // create tables
            UserProfile.CreateUserProfileTable(db);
            // Runs on every start. CREATE TABLE is issued without IF NOT EXISTS, so on an existing
            // file these statements fail and are only logged, leaving the stored data as it was.
            UserProfile.CreateUserProfileDefinesTable(db);
            UserProfile.CreateUserTable(db);
            UserProfile.CreateMessagingTable(db);

            if (DatabaseRequiresUpdating()) {
                UserProfile.UpdateUserTable(db);
                UserProfile.InsertUpdateUserProfileVersion(db);
                UserProfile.ModifyUserProfileDatabase(db);
            }

            // Runs on every successful open, trimming any mediaext tid longer than 20 characters.
            UserProfile.FixMediaExtTableData(db);

        } else {
            LogUtil.e(TAG, "UserProfile db failed to open successfully");
        }

        // table wrapper
        userTable = new UserTable(db, "user");

        UserProfileItem item;
        // The user/id row is the one ProcessResponse writes when the server names the user, so
        // myid survives restarts.
        item = GetItem("user", "id", "");
        if (item != null) {
            UserProfile.myid = item.GetVal();
        }

        // The first run stores the model-based identifier as a priv row, which DeleteAllUserData
        // keeps; later runs read it back into the static uid.
        if (!ItemExists("app", "uid", "")) {
            // add uid into user profile database
            AddWithSystem("app", "uid", "", GetModelIdentifier());
        } else {
            item = GetItem("app", "uid", "");
            if (item != null) {
                UserProfile.uid = item.GetVal();
            } else {
                LogUtil.e(TAG, "Unable to retrieve the app UID");

                // Called only for its side effect of setting the static uid from the device model
                // when the stored row cannot be read.
                GetModelIdentifier();
            }
        }
        
        bEnableUserProfileScheduleSync = false;

        // With no stored username the status row is set to "loggedout", so IsLoggedIn returns
        // false and Sync does nothing until a login reply updates the row.
        if (App.data().getUsername("urn:norbera:udent:userprofile").length() == 0) {
            AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedout");
        }

        if (App.data().getDefine("EP_ICS_ENABLED").equals("Disabled"))
            bEnableUserProfileScheduleSync = true;

        bSync = true;


        LogUtil.d(TAG, "Background process (start): UserProfile");
    }

    public int GetQueryRate() { return serverQueryRate; }

    /**
     * Takes Build.MODEL and keeps at most its first ten characters, also storing the result in the
     * static uid. A twelve-character model string "ABCDEFGHIJKL" becomes "ABCDEFGHIJ", while a
     * six-character one is kept whole.
     */
    public static String GetModelIdentifier() {
        UserProfile.uid = Build.MODEL;
        UserProfile.uid = UserProfile.uid.substring(0,UserProfile.uid.length()<10?UserProfile.uid.length():10);
        return UserProfile.uid;
    }

    /**
     * Trims mediaext tids longer than 20 characters in place so they fit the width declared for
     * tid in the userprofile table.
     */
    public static void FixMediaExtTableData(NorbeRaDatabase db)
    {
        try
        {
            // GetValue returns the count as text; if that text is not a number, parseInt throws
            // and the catch below logs it without changing any row.
            if(Integer.parseInt(db.GetValue("SELECT count(a.tid) FROM userprofile a WHERE a.eptable='mediaext' AND length(a.tid) > 20")) > 0)
            {
                // In SQLite, substr with a start of 0 yields one character fewer than the length
                // given, so a 25-character tid becomes its first 20 characters.
                if (db.Execute("UPDATE userprofile SET tid = substr(tid,0,21) WHERE eptable='mediaext' AND length(tid) > 20 "))
                {
                    LogUtil.i(TAG, "UserProfile: resize of mediaext/tid field successfull");
                }
                else
                {
                    LogUtil.e(TAG, "UserProfile: resize of mediaext/tid field failed");
                }
            }
        }
        catch (NumberFormatException e)
        {
            LogUtil.e(TAG, "NumberFormatException: " + e.getMessage());
        }
    }

    /**
     * Main store for every synced item. perm, ts, oper and val are not part of the primary key, so
     * one confid, user, eptable, type, tid and idx combination holds a single row whose permission
     * and operation are overwritten in place. ts holds UTC seconds as text.
     */
    public static void CreateUserProfileTable(NorbeRaDatabase db) {
        String sql;
        sql =  "CREATE TABLE userprofile (";
        sql += "confid   varchar(20)  NOT NULL,";
        sql += "user     varchar(10)  NOT NULL,";
        sql += "perm     varchar(5)   NOT NULL,";
        sql += "eptable  varchar(10)  NOT NULL,";
        sql += "type     varchar(10)  NOT NULL,";
        sql += "tid      varchar(20)  NOT NULL,";
        sql += "idx      varchar(10)  NOT NULL DEFAULT 0,";
        sql += "ts       varchar(10)  NOT NULL,";
        sql += "oper     varchar(10)  NOT NULL,";
        sql += "val      text         NOT NULL,";
        sql += "PRIMARY KEY (confid, user, eptable, type, tid, idx)";
        sql += ")";

        if (db.Execute(sql) == true) {
            LogUtil.i(TAG, "UserProfile userprofile table created successfully");
        } else {
            LogUtil.e(TAG, "UserProfile userprofile table create failed");
        }
    }

    /**
     * Comment store filled by AddComment and by ProcessResponse. ts is part of the key, so one
     * user can hold several comments on the same tid as long as their timestamps differ;
     * ProcessResponse fills ts from the idx of the server's comment rows.
     */
    public static void CreateMessagingTable(NorbeRaDatabase db) {
        String sql;
        sql = "CREATE TABLE messaging (";
        sql += "confid   varchar(20)  NOT NULL,";
        sql += "userid   varchar(20)  NOT NULL,";
        sql += "eptable  varchar(10)  NOT NULL,";
        sql += "tid      varchar(20)  NOT NULL,";
        sql += "ts       varchar(10)  NOT NULL,";
        sql += "val      text  \t\tNOT NULL,";
        sql += "PRIMARY KEY (confid, userid, eptable, tid, ts)";
        sql += ")";

        if (db.Execute(sql) == true) {
            LogUtil.i(TAG, "UserProfile messaging table created successfully");
        } else {
            LogUtil.e(TAG, "UserProfile messaging table create failed");
        }
    }

    /**
     * Each statement runs on its own; a failure is logged at info level and the following
     * statements still run, so one rejected change does not stop the rest.
     */
    public static void ModifyUserProfileDatabase(NorbeRaDatabase db) {
        String sql;

        sql = "ALTER TABLE userprofile CHANGE confid confid   varchar(20);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

        sql = "ALTER TABLE userprofile CHANGE user user       varchar(20);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

        sql = "ALTER TABLE userprofile ADD COLUMN  perm       varchar(5);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

        sql = "ALTER TABLE userprofile CHANGE eptable eptable varchar(10);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

        sql = "ALTER TABLE userprofile CHANGE type type       varchar(10);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

        sql = "ALTER TABLE userprofile CHANGE tid tid         varchar(20);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

        sql = "ALTER TABLE userprofile CHANGE idx idx         varchar(10);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

        sql = "ALTER TABLE userprofile CHANGE ts  ts          varchar(10);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

        sql = "ALTER TABLE userprofile CHANGE oper oper       varchar(10);";
        if (!db.Execute(sql)) LogUtil.i(TAG, " UserProfile table modifications failed");

    }

    /**
     * Key-value table that GetVersion reads for MAJOR_VERSION, MINOR_VERSION and BUILD_VERSION.
     */
    public static void CreateUserProfileDefinesTable(NorbeRaDatabase db) {
        String sql;
        sql =  "CREATE TABLE userprofile_defines (";
        sql += "name    varchar(80)     NOT NULL,";
        sql += "value   varchar(8000)   NOT NULL,";
        sql += "PRIMARY KEY (name)";
        sql += ")";

        if (db.Execute(sql) == true) {
            LogUtil.i(TAG, " userprofile_defines table created successfully");
        } else {
            LogUtil.i(TAG, " userprofile_defines table create failed");
        }
    }

    /**
     * Adds the name and state columns only where columnExists reports them missing, so calling it
     * again does not try to add them twice; a failed ALTER is logged as a warning and the method
     * carries on.
     */
    public static void UpdateUserTable(NorbeRaDatabase db) {
        // New fields to add to the user table
        String sql;

        if (columnExists(db, "name") == false) {
            sql = "ALTER TABLE user ADD COLUMN name varchar(120);";
            if (!db.Execute(sql)) {
                LogUtil.w(TAG, "user table add column name failed: " + sql);
            }
        }
        if (columnExists(db, "state") == false) {
            sql = "ALTER TABLE user ADD COLUMN state varchar(5) DEFAULT '';";
            if (!db.Execute(sql)) {
                LogUtil.w(TAG, "User table add column state failed: " + sql);
            }
        }
    }

    private static boolean columnExists(NorbeRaDatabase db, String columnName) {

        // Cursor shows table info
        Cursor cursor = db.GetCursor("PRAGMA table_info(user)");


        // index of name
        int nameIndex = cursor.getColumnIndex(columnName);

        cursor.close();

        return (nameIndex != -1);
    }


    /**
     * An empty name on a user row is what IsUserBlocked counts as blocked, and GetComments hides
     * comments whose author has an empty or missing name.
     */
    public static void CreateUserTable(NorbeRaDatabase db) {
        String sql;
        sql =  "CREATE TABLE user (";
        sql += "confid   varchar(20)   NOT NULL,";
        sql += "userid   varchar(20)   NOT NULL,";
        sql += "first    varchar(60)   NOT NULL,";
        sql += "last     varchar(60)   NOT NULL,";
        sql += "image    varchar(40)   NOT NULL,";
        sql += "name     varchar(120)  NOT NULL,";
        sql += "state    varchar(5)\t NOT NULL,";
        sql += "PRIMARY KEY (confid, userid)";
        sql += ")";

        if (db.Execute(sql) == true) {
            LogUtil.i(TAG, " user table created successfully");
        } else {
            LogUtil.i(TAG, " user table create failed");
        }
    }

    /**
     * Extra per-user title and company table keyed like the user table by confid and userid.
     */
    public static void CreateUserInfoTable(NorbeRaDatabase db) {
        String sql;
        sql =  "CREATE TABLE user_info_index (";
        sql += "confid   varchar(20)   NOT NULL,";
        sql += "userid   varchar(20)   NOT NULL,";
        sql += "title    varchar(120)  NOT NULL,";
        sql += "company  varchar(120)  NOT NULL,";
        sql += "PRIMARY KEY (confid, userid)";
        sql += ")";

        if (db.Execute(sql) == true) {
            LogUtil.i(TAG, " user table created successfully");
        } else {
            LogUtil.i(TAG, " user table create failed");
        }
    }

    /**
     * Per-user attribute table; the key adds attr, so each user holds at most one value per
     * attribute.
     */
    public static void CreateUserMetaTable(NorbeRaDatabase db) {
        String sql;
        sql =  "CREATE TABLE user_meta_index (";
        sql += "confid   varchar(20)   NOT NULL,";
        sql += "userid   varchar(20)   NOT NULL,";
        sql += "attr     varchar(50)   NOT NULL,";
        sql += "val      text          NOT NULL,";
        sql += "PRIMARY KEY (confid, userid, attr  )";
        sql += ")";

        if (db.Execute(sql) == true) {
            LogUtil.i(TAG, " usermeta table created successfully");
        } else {
            LogUtil.i(TAG, " usermeta table create failed");
        }
    }

    public static void InsertUpdateUserProfileVersion(NorbeRaDatabase db) {
    }

    public boolean DatabaseRequiresUpdating() {
        return false;
    }

    /**
     * Returns the three parts through one-element arrays. The arrays are written only when all
     * three defines hold non-empty text, and a non-numeric value makes parseInt throw to the
     * caller.
     */
    boolean GetVersion(int[] major, int[] minor, int[] build) {
        String majorVal = db.GetValue("SELECT a.value FROM userprofile_defines a WHERE name = 'MAJOR_VERSION'");
        if (majorVal.length() > 0) {
            String minorVal = db.GetValue("SELECT a.value FROM userprofile_defines a WHERE name = 'MINOR_VERSION'");
            if (minorVal.length() > 0) {
                String buildVal = db.GetValue("SELECT a.value FROM userprofile_defines a WHERE name = 'BUILD_VERSION'");
                if (buildVal.length() > 0) {
                    major[0] = Integer.parseInt(majorVal);
                    minor[0] = Integer.parseInt(minorVal);
                    build[0] = Integer.parseInt(buildVal);
                    return true;
                }
            }
        }
        return false;
    }

    public String GetMyId() {
        return UserProfile.myid;
    }

    public String GetUID() {
        return UserProfile.uid;
    }

    /**
     * Creates the wrapper on first use when the constructor did not, so callers always get the
     * same instance afterwards.
     */
    public UserTable GetTable() {
        if (userTable == null) {
            userTable = new UserTable(db, "user");
        }
        return userTable;
    }

    public boolean IsMyId(String id) {
        return UserProfile.myid.equals(id);
    }

    public int GetLastErrCode() {
        return lastErrCode;
    }

    public String GetLastErrMsg() {
        return lastErrMsg;
    }

    /**
     * Reads through App.data().getUserProfile() rather than this object, so it reflects the
     * app-wide instance. The status row holds "loggedin" only after a login; the constructor
     * writes "loggedout" when no username is stored.
     */
    public boolean IsLoggedIn() {
        UserProfileItem item;

        item = App.data().getUserProfile().GetItem("system", "uplogin", "status");
        if ((item != null) && (item.GetVal().equals("loggedin"))) {
            return true;
        }
        return false;
    }

    /**
     * Reads the user/profile/type row that ProcessResponse watches for changes; returns an empty
     * string when the row is missing.
     */
    public String GetUserType() {
        String user_type = "";
        UserProfileItem item = App.data().getUserProfile().GetItem("user","profile","type");
        if(item != null && (user_type = item.GetVal()) != null) {
            return user_type;
        }
        return "";
    }

    /**
     * Setting all three sync marks to "0" makes the next request gather every local row since time
     * zero and ask the server for everything, while the uplogin user, service and kickoff rows are
     * cleared to empty values.
     */
    public void ResetAllUserData() {
        SetLastTs("0");
        SetLastTsDisc("0");
        SetLastLocalTs("0");

        AddWithPerm("priv", "system", "uplogin", "user", "0", "store", "");
        AddWithPerm("priv", "system", "uplogin", "service", "0", "store", "");
        AddWithPerm("priv", "system", "uplogin", "kickoff", "0", "store", "");

        if (App.data().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true"))
            EPUtility.getRemoteScheduleManager(null, false).Reset();
    }

    // used for completely resetting the user profile on target device
    public boolean DeleteAllUserData() {
        String sql;
        // Keeps rows whose perm is PERM_SYSTEM, such as the login status, the app uid and the
        // stored user id, so the device stays identified after the wipe; only the current
        // conference is touched.
        sql =  "DELETE FROM userprofile ";
        sql += "WHERE confid = '";
        sql += App.data().getCurrentConfid();
        sql += "'";
        sql += " AND perm !='";
        sql += UserProfile.PERM_SYSTEM;
        sql += "'";

        return db.Execute(sql);
    }

    /**
     * Deletes outright rather than marking the row removed like Remove does, and only rows with
     * perm PERM_SYSTEM match, so nothing about the deletion is sent in a later sync.
     */
    public boolean DeleteFromSystem(String table, String type, String tid, String idx) {
        String sql;
        sql =  "DELETE FROM userprofile ";
        sql += "WHERE confid = '";
        sql += App.data().getCurrentConfid();
        sql += "'";
        sql += " AND eptable = '";
        sql += table;
        sql += "'";
        sql += " AND type = '";
        sql += type;
        sql += "'";
        sql += " AND tid = '";
        sql += tid;
        sql += "'";
        sql += " AND idx = '";
        sql += idx;
        sql += "'";
        sql += " AND perm ='";
        sql += UserProfile.PERM_SYSTEM;
        sql += "'";

        return db.Execute(sql);
    }

    public void MarkMessagesAsRead(String tid) {
        String sql;
        String confid = App.data().getCurrentConfid();

        // Turns every new incoming message on this tid into an old one and stamps the rows with
        // the current UTC second, so the change falls at or after the local mark and goes out with
        // the next sync. Rows already marked "ofrom" are left untouched.
        sql = "UPDATE userprofile SET perm='";
        sql += UserProfile.PERM_FROM_OLD;
        sql += "', ts='";
        sql += String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
        sql += "' WHERE eptable = 'message' AND tid='";
        sql += tid;
        sql += "' AND confid='";
        sql += confid;
        sql += "' AND perm='";
        sql += UserProfile.PERM_FROM_NEW;
        sql += "'";

        if (db.Execute(sql)) {
            LogUtil.i(TAG, "New messages successfully marked as read.");
        } else {
            LogUtil.e(TAG, "Failed to mark new  messages as read.");
        }
    }

    /**
     * Fills items with maps of userid, ts, val and name in ascending ts order and returns the
     * count. The conference comes from the EP_PROJECT_NAME define rather than the current confid.
     * The name != '' test drops authors whose user row has an empty name, and also authors with no
     * user row at all, since the outer join gives NULL and NULL != '' is not true.
     */
    public int GetComments(String table, String tid, ArrayList<Map<String,String>> items) {
        String sql = "";

        items.clear();

        String project_name = App.data().getDefine("EP_PROJECT_NAME");

        sql = "SELECT a.userid, a.ts, a.val, b.name FROM messaging a ";
        sql += "LEFT OUTER JOIN user b ON a.userid=b.userid AND a.confid=b.confid ";
        sql += "WHERE a.eptable = '";
        sql += table;
        sql += "' AND a.tid='";
        sql += tid;
        sql += "' AND a.confid='";
        sql += project_name;
        sql+= "' AND b.name != ''";
        sql += " ORDER BY a.ts ASC";

        db.GetItemList(sql, items);

        return items.size();
    }

    /**
     * Returns stored message rows for one thread as maps of val, type, ts and perm, ordered by idx
     * and keyed by the EP_PROJECT_NAME define; items is cleared first, so the count is the number
     * of rows found.
     */
    public int GetMessages(String tid, ArrayList<Map<String,String>> items) {
        String sql = "";

        items.clear();

        String project_name = App.data().getDefine("EP_PROJECT_NAME");

        sql = "SELECT val, type, ts, perm FROM userprofile WHERE eptable = 'message' AND tid='";
        sql += tid;
        sql += "' AND confid='";
        sql += project_name;
        sql+= "' AND oper='store'";
        sql += " ORDER BY idx ASC";

        db.GetItemList(sql, items);

        return items.size();
    }

    /**
     * Fills four parallel lists, one entry per row, with only "to" and "from" rows of the thread
     * under the current confid. The count is the size of vals after a successful read, and stays 0
     * when GetList reports failure.
     */
    public int GetMessages(String tid, ArrayList<String> vals,
                           ArrayList<String> types, ArrayList<String> indexes,
                           ArrayList<String> perms) {
        int count = 0;
        String c_confid;
        String sql;

        c_confid = App.data().getCurrentConfid();
        sql = "SELECT val, type, idx, perm FROM userprofile WHERE eptable ='message' AND tid='";
        sql += tid;

        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND (type='to' OR type='from') ";

        sql += " AND oper='store' ORDER BY idx ASC";
        if (db.GetList(sql, vals, types, indexes, perms) == true) {
            count = vals.size();
        }

        return count;
    }

    /**
     * Lists tids of idx 0 rows with the given operation stamped after the stored local mark,
     * newest first, which are the rows the server has not yet acknowledged. The mark is compared
     * without quotes.
     */
    public boolean GetUnSyncedIds(String table, String type, String oper,
                                 List<String> items, boolean bWithOutQuotes) {
        String c_confid = App.data().getCurrentConfid();
        String sql = "SELECT tid FROM userprofile WHERE ts > " + GetLastLocalTs();
        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND eptable = '";
        sql += table;
        sql += "' AND type = '";
        sql += type;
        sql += "' AND idx = '0' AND oper = '";
        sql += oper;
        sql += "' ORDER BY ts DESC";

        return db.GetList(sql, items, bWithOutQuotes);
    }

    /**
     * Counterpart of GetUnSyncedIds for stored rows: tids of idx 0 rows at or before the local
     * mark, newest first.
     */
    public boolean GetSyncedIds(String table, String type,
                                List<String> items, boolean bWithOutQuotes) {
        String c_confid = App.data().getCurrentConfid();
        String sql = "SELECT tid FROM userprofile WHERE ts <= " + GetLastLocalTs();
        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND eptable = '";
        sql += table;
        sql += "' AND type = '";
        sql += type;
        sql += "' AND idx = '0' AND oper = 'store' ORDER BY ts DESC";

        return db.GetList(sql, items, bWithOutQuotes);
    }

    /**
     * items is not cleared here, so the returned count is the list size after GetList, including
     * any entries the caller already had in it.
     */
    public int GetFieldArrayFromType(String table, String type,
                                     ArrayList<String> items)
    {
        int count = 0;
        String sql;

        String c_confid = App.data().getCurrentConfid();
        sql =  "SELECT tid FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";
        if (db.GetList(sql, items) == true) {
            count = items.size();
        }

        return count;
    }

    /**
     * Same as GetFieldArrayFromType but DISTINCT removes repeats, so a tid stored under several
     * idx values appears once.
     */
    public int GetDistinctFieldArrayFromType(String table, String type,
                                             ArrayList<String> items)
    {
        int count = 0;
        String sql;

        String c_confid = App.data().getCurrentConfid();
        sql =  "SELECT DISTINCT tid FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";
        if (db.GetList(sql, items) == true) {
            count = items.size();
        }

        return count;
    }

    /**
     * Narrows GetDistinctFieldArrayFromType to one tid, so the result is either that tid once or
     * nothing added to the list.
     */
    public int GetDistinctFieldArrayFromTypeAndTid(String table, String type, String tid,
                                                   ArrayList<String> items)
    {
        int count = 0;
        String sql;

        String c_confid = App.data().getCurrentConfid();
        sql =  "SELECT DISTINCT tid FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";
        if (db.GetList(sql, items)) {
            count = items.size();
        }

        return count;
    }

    // select all items in table where type is x, order by timestamp from greatest to least
    public int
        GetDistinctFieldArrayFromTypeOrderedByTs(String table, String type,
                                                 List<String> tids, List<String> end_ts) {

        int count=0;
        String sql;
        String c_confid = App.data().getCurrentConfid();
        sql = "SELECT DISTINCT tid, ts FROM userprofile WHERE eptable = '";
        sql += table;

        sql += "' AND type ='";
        sql += type;
        sql += "'";

        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND oper='store' ORDER BY ts DESC";

        // GetTwoLists returns how many rows it read; when that is above zero the size of tids is
        // returned, so pre-existing entries in tids are counted too.
        count = db.GetTwoLists(sql, tids, end_ts);
        if (count > 0) {
            return tids.size();
        }
        return 0;
    }

    public int
        GetDistinctFieldArrayFromTypesOrderedByTs(String table, List<String> types,
                                                  List<String> end_tid, List<String> end_ts) {
        int count=0;
        String sql;
        int i=0;
        String c_confid = App.data().getCurrentConfid();
        sql = "SELECT DISTINCT tid, ts FROM userprofile WHERE eptable = '";
        sql += table;

        sql += "' AND (";
        for (i=0; i<types.size(); i++) {
            if (i != 0) {
                sql += " OR ";
            }
            // Builds an OR list from the types; for ["like","note"] the clause reads "(type='like'
            // OR type='note' )".
            sql += "type=" + "'" + types.get(i) + "' ";
        }
        sql += ") ";

        sql += "AND confid='";
        sql += c_confid;
        // GROUP BY tid keeps one row per tid, so end_tid and end_ts line up one to one.
        sql += "' AND oper='store' GROUP BY tid ORDER BY ts DESC";

        count = db.GetTwoLists(sql, end_tid, end_ts);
        if (count > 0) {
            return end_ts.size();
        }
        return 0;
    }

    /**
     * Leaves out the row whose tid equals the stored user id, so the caller's own entry never
     * appears among the results.
     */
    public int GetDistinctFieldArrayFromTypeAndPerm(String table, String type, String perm,
                                                    ArrayList<String> items)
    {
        int count = 0;
        String sql;

        String c_confid = App.data().getCurrentConfid();
        sql =  "SELECT DISTINCT tid FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "' AND tid !='";
        sql += GetMyId();
        sql += "' AND type='";
        sql += type;
        sql += "' AND perm ='";
        sql += perm;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";
        if (db.GetList(sql, items) == true) {
            count = items.size();
        }

        return count;
    }

    /**
     * Unlike most readers here it has no oper filter, so both stored and removed rows come back,
     * each with its operation, which lets a caller replay changes made after ts in time order.
     * Returns what GetThreeLists returns.
     */
    public int
        GetFieldArrayFromTypeWithOperAndTs(String table, String type, ArrayList<String> idList,
                                           ArrayList<String> opList, ArrayList<String> tsList, 
                                                  String ts) {

        String sql = "";
        String c_confid = App.data().getCurrentConfid();

        sql = "SELECT tid, oper, ts FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "' AND type='";
        sql += type;
        sql += "'";

        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND ts > '";
        sql += ts;
        sql += "' ORDER BY ts ASC";

        return db.GetThreeLists(sql, idList, opList, tsList);

    }

    /**
     * Fills the caller's pre-made TableData items in place with stored rows of one table; the
     * list's current size is passed as the bound, and the returned count is what GetItemList
     * reports.
     */
    public int GetItemArrayFromTable(String table, ArrayList<TableData> items)
    {
        int count = 0;
        String sql = "";

        String c_confid = App.data().getCurrentConfid();
        sql =  "SELECT * FROM userprofile WHERE eptable = '";
        sql +=  table;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";

        count = db.GetItemList(sql, "type", 0, items.size(), items);
        return count;
    }

    /**
     * Shortcut for idx 0 with note decoding on.
     */
    public UserProfileItem GetItem(String table, String type, String tid) {
        return GetItem(table, type, tid, true);
    }

    public UserProfileItem GetItem(String table, String type, String tid, boolean bSearchNote) {
        return GetItem(table, type, tid, 0, bSearchNote);
    }

    /**
     * Returns a new item only for a stored row at this exact idx, or null when none matches. For
     * type "note" with bSearchNote set, the stored value is passed through ATIVNoteFormat.ReadNote
     * before it is returned.
     */
    public UserProfileItem GetItem(String table, String type, String tid, int idx, boolean bSearchNote) {
        UserProfileItem item = null;
        String sql = "";
        String c_confid = App.data().getCurrentConfid();

        sql =  "SELECT * FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "'";

        sql += " AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND idx='";
        sql += idx;
        sql += "'";

        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";

        item = new UserProfileItem();

        if (db.GetItem(sql, item) == true) {
            if (type.equals("note") && bSearchNote) {
                item.SetVal(ATIVNoteFormat.ReadNote(item.GetVal()));
            }
            return item;
        }
        // no item to return
        return null;
    }

    public UserProfileItem GetItem(String table, String type, String tid, String idx) {
        return GetItem(table, type, tid, idx, true);
    }

    /**
     * Unlike the int overload there is no oper filter, so removed rows are returned too, and a
     * null idx drops the idx condition so any index of the tid can match.
     */
    public UserProfileItem GetItem(String table, String type, String tid, String idx, boolean bSearchNote) {
        String sql;
        String c_confid = App.data().getCurrentConfid();

        UserProfileItem item = null;

        sql =  "SELECT * FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "'";

        sql += " AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += tid;

        if (idx != null) {
            sql += "' AND idx='";
            sql += idx;
        }

        sql += "' AND confid='";
        sql += c_confid;
        sql += "'";

        item = new UserProfileItem();

        if (db.GetItem(sql, item) == true) {
            if (type.equals("note") && bSearchNote) {
                item.SetVal(ATIVNoteFormat.ReadNote(item.GetVal()));
            }
            return item;
        }
        // no item to return
        return null;
    }

    /**
     * Reads every row of one tid in ascending idx order into items, removed rows included, and
     * returns true when at least one row was read; errMsg receives whatever GetItemList2 reports.
     */
    boolean GetItemsOrderByIdx(String table, String type, String tid,
                               ArrayList<UserProfileItem> items, String[] errMsg) {
        String sql = "";
        String c_confid = App.data().getCurrentConfid();

        sql =  "SELECT * FROM userprofile WHERE tid ='";
        sql += tid;
        sql += "'";
        sql += " AND eptable='";
        sql += table;
        sql += "'";
        sql += " AND type='";
        sql += type;
        sql += "'";

        sql += " AND confid='";
        sql += c_confid;
        sql += "' ";

        sql += " ORDER BY idx ASC ";

        return (db.GetItemList2(sql, items, new UserProfileItem(), errMsg) > 0) ? true : false;
    }

    /**
     * Returns at most one row, the stored row of this table and type with the largest ts, as a map
     * in itemList; the count is 0 or 1.
     */
    public int GetLastItem(String table, String type, ArrayList<Map<String,String>> itemList){
        itemList.clear();
        String sql;
        String c_confid = App.data().getCurrentConfid();

        sql =  "SELECT * FROM userprofile WHERE eptable = '";
        sql +=  table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store' ";
        sql+=" ORDER BY ts DESC LIMIT 1";

        db.GetItemList(sql,itemList);

        return itemList.size();
    }

    /**
     * Same as the previous overload limited to one tid.
     */
    public int GetLastItem(String table, String type, String tid, ArrayList<Map<String,String>> itemList){
        itemList.clear();
        String sql;
        String c_confid = App.data().getCurrentConfid();

        sql =  "SELECT * FROM userprofile WHERE eptable = '";
        sql +=  table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND oper='store' ";
        sql+=" ORDER BY ts DESC LIMIT 1";

        db.GetItemList(sql,itemList);

        return itemList.size();
    }

    /**
     * Same query as the tid overload but returns the newest stored row as an item, decoding notes
     * when asked, or null when nothing is stored.
     */
    public UserProfileItem GetLastItem(String table, String type, String tid, boolean bSearchNote) {
        String sql;
        UserProfileItem item = null;

        String c_confid = App.data().getCurrentConfid();

        sql =  "SELECT * FROM userprofile WHERE eptable = '";
        sql +=  table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND oper='store' ";

        sql+=" ORDER BY ts DESC LIMIT 1";

        item = new UserProfileItem();

        if (db.GetItem(sql, item)) {
            if (type.equals("note") && bSearchNote) {
                item.SetVal(ATIVNoteFormat.ReadNote(item.GetVal()));
            }
            return item;
        }
        return null;
    }

    /**
     * Matches on perm with no oper or idx filter, so a removed row or any index of the tid can be
     * returned.
     */
    public UserProfileItem GetItemWithPerm(String table, String type, String tid, String perm) {
        String sql = "";
        String c_confid = App.data().getCurrentConfid();

        UserProfileItem item = null;

        sql =  "SELECT * FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "'";

        sql += " AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND perm='";
        sql += perm;
        sql += "'";

        sql += " AND confid='";
        sql += c_confid;
        sql += "'";

        item = new UserProfileItem();

        if (db.GetItem(sql, item) == true) {
            return item;
        }
        // no item to return
        return null;
    }

    /**
     * A user counts as blocked when a user row for this conference exists with an empty name;
     * ProcessResponse clears the name when the server removes it and AddUserState inserts rows
     * with an empty name. Any failure returns false with the reason in errMsg, so a false result
     * means either not blocked or an error, told apart only by errMsg.
     */
    public boolean IsUserBlocked(String user_id, String[] errMsg) {
        // Validate user_id parameter
        if (user_id == null || user_id.trim().isEmpty()) {
            errMsg[0] = "User ID cannot be null or empty";
            return false;
        }

        String sql;
        String confid = App.data().getCurrentConfid();
        
        // Check if confid is valid
        if (confid == null || confid.trim().isEmpty()) {
            errMsg[0] = "Conference ID is not available";
            return false;
        }

        sql = "SELECT count(*) FROM user WHERE userid='" + user_id + 
              "' AND name='' AND confid='" + confid + "'";

        try {
            Cursor c = db.GetCursor(sql);
            if (c != null) {
                int numRecords = 0;

                try {
                    // The count query yields a single row; the loop keeps the last value read,
                    // which is that row.
                    while (c.moveToNext()) {
                        numRecords = c.getInt(0);
                    }
                } finally {
                    c.close(); // Ensure cursor is always closed
                }

                return numRecords > 0;
            } else {
                errMsg[0] = "Database cursor is null";
                return false;
            }
        } catch (Exception e) {
            errMsg[0] = "Database error: " + e.getMessage();
            LogUtil.e(TAG, "IsUserBlocked database error: " + e.getMessage());
            return false;
        }
    }

    /**
     * The overloads without an id check the static myid; those without errMsg pass a scratch array
     * whose message is discarded.
     */
    public boolean IsUserBlocked(String[] errMsg) {
        return IsUserBlocked(myid, errMsg);
    }

    public boolean IsUserBlocked(String user_id) {
        String[] errMsg = new String[1];
        return IsUserBlocked(user_id, errMsg);
    }

    public boolean IsUserBlocked() {
        return IsUserBlocked(myid);
    }

    /**
     * Uses the userTable field directly rather than GetTable.
     */
    public boolean GetUserDataFromId(String id, UserData item){
        return userTable.GetItemFromId(id,item);
    }

    /**
     * Unlike ItemExists there is no oper filter, so a row marked removed still counts. AddItem and
     * Remove rely on this so that storing an item again overwrites its removed row instead of
     * attempting an insert on a key already taken.
     */
    private boolean Exists(String table, String type, String tid) {
        return Exists(table, type, tid, "0");
    }

    /**
     * Reads the single count(*) row and reports whether it is above zero; a null cursor reports
     * false.
     */
    private boolean Exists(String table, String type, String tid, String idx) {
        int numRecords = 0;
        String c_confid = App.data().getCurrentConfid();
        String sql;

        boolean bRes = false;

        sql = "SELECT count(*) FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "'";
        sql += " AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND idx='";
        sql += idx;
        sql += "'";
        sql += " AND confid='";
        sql += c_confid;
        sql += "'";

        Cursor c = db.GetCursor(sql);

        if (c != null) {
            while (c.moveToNext()) {
                numRecords = c.getInt(0);
            }
            c.close();
            if (numRecords > 0) {
                bRes = true;
            }
        }
        return bRes;
    }

    /**
     * Omitting type and idx widens the match to any type and index of the tid under this perm.
     */
    public boolean ItemExistsWithPerm(String perm, String table, String tid) {
        return ItemExistsWithPerm(perm, table, null, tid, null);
    }

    public boolean ItemExistsWithPerm(String perm, String table,
                                      String type, String tid) {
        return ItemExistsWithPerm(perm, table, type, tid, null);
    }

    public boolean ItemExistsWithPerm(String perm, String table,
                                      String type, String tid,
                                      String idx) {
        int numRecords = 0;
        String c_confid = App.data().getCurrentConfid();
        String sql;

        boolean bRes = false;

        sql = "SELECT count(*) FROM userprofile WHERE perm = '";
        sql += perm;
        sql += "' AND eptable ='";
        sql += table;
        // A null type leaves the type test out entirely; the quote that closes the table value is
        // then written by the tid part that follows.
        if (type != null) {
            sql += "' AND type='";
            sql += type;
        }
        sql += "' AND tid='";
        sql += tid;
        sql +=  "'";
        if (idx != null) {
            sql += " AND idx='";
            sql += idx;
            sql += "'";
        }
        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";

        Cursor c = db.GetCursor(sql);
        if (c != null) {
            while (c.moveToNext()) {
                numRecords = c.getInt(0);
            }
            c.close();
            if (numRecords > 0) {
                bRes = true;
            }
        }
        return bRes;
    }

    /**
     * Counts only stored rows. A null idx leaves the idx condition out, so any index of the tid
     * counts; the constructor uses this with an empty tid to test for the app uid row.
     */
    public boolean ItemExists(String table, String type, String tid, String idx) {
        int numRecords = 0;
        String c_confid = App.data().getCurrentConfid();
        String sql;

        boolean bRes = false;

        sql = "SELECT count(*) FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "'";
        sql += " AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += tid;
        if (idx != null) {
            sql += "' AND idx='";
            sql += idx;
        }
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";

        Cursor c = db.GetCursor(sql);
        if (c != null) {
            while (c.moveToNext()) {
                numRecords = c.getInt(0);
            }
            c.close();
            if (numRecords > 0) {
                bRes = true;
            }
        }

        return bRes;
    }

    public boolean ItemExists(String table, String type, String tid) {
        return ItemExists(table, type, tid, null);
    }

    /**
     * An empty ids list returns false before any query is built. Otherwise the ids become an IN
     * list, so ["a","b"] gives "tid IN ('a','b')", and the result is true when any of them has a
     * stored row under the EP_PROJECT_NAME conference.
     */
    public boolean ItemExistsAtLeastOne(String table, String type, ArrayList<String> ids) {
        String c_confid;
        String sql;

        boolean bRes = false;
        if (ids.size() == 0) {
            return bRes;
        }

        c_confid = App.data().getDefine("EP_PROJECT_NAME");
        sql = "SELECT count(*) FROM userprofile WHERE eptable ='";
        sql += table;
        sql += "'";
        sql += " AND type='";
        sql += type;
        sql += "'";
        sql += " AND tid IN (";
        for (int i=0; i<ids.size(); i++) {
            if (i != 0) {
                sql += ",";
            }
            sql += "'";
            sql += ids.get(i);
            sql += "'";
        }

        sql += ") AND confid='";
        sql += c_confid;
        sql += "' AND oper='store' ";

        if (Integer.parseInt(db.GetValue(sql)) > 0) {
            bRes = true;
        }
        return bRes;
    }

    /**
     * Stores a private row at idx 0; single quotes in val become backticks before the row reaches
     * AddItem.
     */
    public boolean AddWithPrivate(String table, String type, String tid, String val) {
        UserProfileItem item = new UserProfileItem();
        item.Init("", "", UserProfile.PERM_PRIVATE, table, type, tid, "0", "", "store", val.replace("'", "`"));
        return AddItem(item);
    }

    public boolean AddWithPrivate(String table, String type, String tid, String idx, String val) {
        UserProfileItem item = new UserProfileItem();
        item.Init("", "", UserProfile.PERM_PRIVATE, table, type, tid, idx, "", "store", val.replace("'", "`"));
        return AddItem(item);
    }

    /**
     * Stores a PERM_SYSTEM row, which outgoing batches skip and DeleteAllUserData keeps.
     */
    public boolean AddWithSystem(String table, String type, String tid, String val) {
        UserProfileItem item = new UserProfileItem();
        item.Init("", "", UserProfile.PERM_SYSTEM, table, type, tid, "0", "", "store", val.replace("'", "`"));
        return AddItem(item);
    }

    public boolean AddWithSystem(String table, String type, String tid, String idx, String val) {
        UserProfileItem item = new UserProfileItem();
        item.Init("", "", UserProfile.PERM_SYSTEM, table, type, tid, idx, "", "store", val.replace("'", "`"));
        return AddItem(item);
    }

    /**
     * Lets the caller choose perm and oper; an empty perm becomes PERM_PRIVATE inside AddItem.
     */
    public boolean AddWithPerm(String perm, String table, String type, String tid, String idx, String oper, String val) {
        UserProfileItem item = new UserProfileItem();
        item.Init("", "", perm, table, type, tid, idx, "", oper, val.replace("'", "`"));
        return AddItem(item);
    }

    /**
     * The user is kept on the row unless it equals myid, in which case AddItem blanks it.
     */
    public boolean AddWithPermForUser(String user, String perm, String table, String type, String tid, String idx, String oper, String val) {
        UserProfileItem item = new UserProfileItem();
        item.Init("", user, perm, table, type, tid, idx, "", oper, val.replace("'", "`"));
        return AddItem(item);
    }

    /**
     * Stores a private row with the given operation; the empty ts is replaced with the current UTC
     * second by AddItem.
     */
    public boolean Add(String table, String type, String tid, String idx, String oper, String val){

        UserProfileItem item = null;

        if (val != null) {
            val = val.replace("'", "`");
        }

        boolean bRes = false;

        item = new UserProfileItem();

        item.Init("", "", UserProfile.PERM_PRIVATE, table, type, tid, idx, "", oper, val);
        bRes = AddItem(item);

        return bRes;
    }

    /**
     * Same as the previous overload but keeps the caller's timestamp, so the row is gathered for
     * sending only if that ts is at or after the local mark.
     */
    public boolean Add(String table, String type, String tid, String idx, String ts, String oper, String val){

        UserProfileItem item = null;

        if (val != null) {
            val = val.replace("'", "`");
        }

        boolean bRes = false;

        item = new UserProfileItem();

        item.Init("", "", UserProfile.PERM_PRIVATE, table, type, tid, idx, ts, oper, val);
        bRes = AddItem(item);

        return bRes;
    }

    public boolean AddItem(UserProfileItem item) {
        boolean bRes = AddItem(item, true);
        return bRes;
    }

    /**
     * Inserts or updates one userprofile row under the current confid, filling in defaults first.
     * With bWriteNote set, a note is run through ATIVNoteFormat.WriteNote, and on update the
     * previous value is passed in as well so the new text is written together with the old.
     * Returns what the database update or insert reports.
     */
    public boolean AddItem(UserProfileItem item, boolean bWriteNote) {
        boolean bRes = true;
        item.SetConfid(App.data().getCurrentConfid());

        // FOR SQLITE
        if (item.GetVal() != null) {
            // Values are kept free of single quotes by turning each into a backtick, so "it's" is
            // stored as "it`s".
            item.SetVal(item.GetVal().replace("'", "`"));
        }

        // Rows that belong to the signed-in user are stored with an empty user, matching how the
        // constructor and GetItem read them without a user filter.
        if (UserProfile.myid.equals(item.GetUser())) {
            item.SetUser("");
        }

        if (item.GetPerm().equals("")) {
            item.SetPerm(PERM_PRIVATE);
        }
        // A fresh timestamp puts the row at or after the local mark, so GetUserProfileItems sends
        // it with the next sync.
        if (item.GetTS().equals("")) {
            item.SetTS(String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC)));
        }

        // Exists also sees rows marked removed, so storing a removed item again turns it back into
        // an update of that row.
        if (Exists(item.GetTable(), item.GetType(), item.GetTid(), item.GetIdx())) {
            // exists -> do update
            if (item.GetType().equals("note") && bWriteNote) {
                // val = append previous value to new value
                String old_val = new String();
                // Read without note decoding so WriteNote receives the stored encoded text.
                UserProfileItem old_item = GetItem(item.GetTable(), item.GetType(), item.GetTid(), item.GetIdx(), false);
                if (old_item != null) {
                    old_val = old_item.GetVal();
                }
                item.SetVal(ATIVNoteFormat.WriteNote(item.GetVal(), old_val));
            }
            ArrayList<String> updateFields = new ArrayList<String>();
            updateFields.add("perm");
            updateFields.add("ts");
            updateFields.add("oper");
            updateFields.add("val");
            ArrayList<String> updateValues = new ArrayList<String>();
            updateValues.add(item.GetPerm());
            updateValues.add(item.GetTS());
            updateValues.add(item.GetOper());
            updateValues.add(item.GetVal().replace("'", "`"));
            ArrayList<String> whereFields = new ArrayList<String>();
            // The user column joins the where clause only when set, so a row stored for the
            // signed-in user, which has an empty user, is matched by the remaining key columns
            // alone.
            if (item.GetUser().length() > 0) {
                whereFields.add("user");
            }
            whereFields.add("confid");
            whereFields.add("eptable");
            whereFields.add("type");
            whereFields.add("tid");
            whereFields.add("idx");
            ArrayList<String> whereValues = new ArrayList<String>();
            if (item.GetUser().length() > 0) {
                whereValues.add(item.GetUser());
            }
            whereValues.add(item.GetConfid());
            whereValues.add(item.GetTable());
            whereValues.add(item.GetType());
            whereValues.add(item.GetTid());
            whereValues.add(item.GetIdx());
            bRes = db.UpdateItem("userprofile", updateFields, updateValues, whereFields, whereValues);
        } else {
            // insert new
            if (item.GetType().equals("note") && bWriteNote) {
                // val = create note format
                item.SetVal(ATIVNoteFormat.WriteNote(item.GetVal(), ""));
            }
            // New notes are encoded with an empty previous value before insertion.
            bRes = db.InsertItem("userprofile", item);
        }
        return bRes;
    }

    /**
     * Writes a comment row keyed by the EP_PROJECT_NAME define, user, table, tid and time:
     * inserted when CommentExists finds none, otherwise its value is overwritten in place. The
     * message text is written as given, without the quote replacement the userprofile writers
     * apply.
     */
    public boolean AddComment(String user, String table, String tid, String time, String message) {

        boolean bRes = false;
        String c_confid = App.data().getDefine("EP_PROJECT_NAME");
        
        if (!CommentExists(user, table, tid, time)) {

            ArrayList<String> whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("userid");

            ArrayList<String> whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(user);

            ArrayList<String> updateFields = new ArrayList<String>();
            updateFields.add("eptable");
            updateFields.add("tid");
            updateFields.add("ts");
            updateFields.add("val");

            ArrayList<String> updateValues = new ArrayList<String>();
            updateValues.add(table);
            updateValues.add(tid);
            updateValues.add(time);
            updateValues.add(message);
            bRes = db.InsertItem("messaging", whereFields, whereValues, updateFields, updateValues);

        } else {
            ArrayList<String> whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("userid");

            ArrayList<String> whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(user);

            ArrayList<String> updateFields = new ArrayList<String>();
            updateFields.add("eptable");
            updateFields.add("tid");
            updateFields.add("ts");
            updateFields.add("val");

            ArrayList<String> updateValues = new ArrayList<String>();
            updateValues.add(table);
            updateValues.add(tid);
            updateValues.add(time);
            updateValues.add(message);
            // The update matches on the full messaging key, so only the comment at this exact time
            // is changed.
            whereFields.add("eptable");
            whereFields.add("tid");
            whereFields.add("ts");
            whereValues.add(table);
            whereValues.add(tid);
            whereValues.add(time);
            bRes = db.UpdateItem("messaging", updateFields, updateValues, whereFields, whereValues);

        }
        return bRes;
    }

    /**
     * Deletes the comment outright; returns false and logs when it does not exist, so nothing is
     * sent to the server about it.
     */
    public boolean RemoveComment(String user, String table, String tid, String time) {

        boolean bRes = false;

        String c_confid = App.data().getDefine("EP_PROJECT_NAME");

        if (CommentExists(user, table, tid, time)) {
            // entry exists, delete it
            ArrayList<String> whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("userid");
            whereFields.add("eptable");
            whereFields.add("tid");
            whereFields.add("ts");

            ArrayList<String> whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(user);
            whereValues.add(table);
            whereValues.add(tid);
            whereValues.add(time);

            bRes = db.DeleteItem("messaging", whereFields, whereValues);

        } else {
            // entry doesn't exist, no need to delete
            LogUtil.e(TAG, "Item did not exist to delete");
            bRes = false;
        }
        return bRes;
    }

    /**
     * Removal is a soft delete: the row stays with oper set to "remove" and a fresh timestamp, so
     * readers that require oper='store' stop seeing it and the next sync sends the removal.
     */
    public boolean Remove(String table, String type, String tid, String idx) {

        boolean bRes = false;
        ArrayList<String> whereFields;
        ArrayList<String> whereValues;
        ArrayList<String> updateFields;
        ArrayList<String> updateValues;

        if (Exists(table, type, tid, idx)) {
            // item exists mark / change removed and date
            String c_confid = App.data().getCurrentConfid();
            updateFields = new ArrayList<String>();
            updateFields.add("ts");
            updateFields.add("oper");
            updateValues = new ArrayList<String>();
            updateValues.add(String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC)));
            updateValues.add("remove");
            whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("eptable");
            whereFields.add("type");
            whereFields.add("tid");
            // The Exists check above still compares idx, while a null idx leaves it out of this
            // update, so every index of the tid would be marked.
            if (idx != null) {
                whereFields.add("idx");
            }
            whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(table);
            whereValues.add(type);
            whereValues.add(tid);
            if (idx != null) {
                whereValues.add(idx);
            }

            bRes = db.UpdateItem("userprofile", updateFields, updateValues, whereFields, whereValues);

        }

        return bRes;
    }

    /**
     * Same soft delete as the previous overload but stamps the row with the caller's timestamp
     * instead of the current second.
     */
    public boolean Remove(String table, String type, String tid, String idx, String timestamp) {

        boolean bRes = false;
        ArrayList<String> whereFields;
        ArrayList<String> whereValues;
        ArrayList<String> updateFields;
        ArrayList<String> updateValues;

        if (Exists(table, type, tid, idx)) {
            // item exists mark / change removed and date
            String c_confid = App.data().getCurrentConfid();
            updateFields = new ArrayList<String>();
            updateFields.add("ts");
            updateFields.add("oper");
            updateValues = new ArrayList<String>();
            updateValues.add(timestamp);
            updateValues.add("remove");
            whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("eptable");
            whereFields.add("type");
            whereFields.add("tid");
            if (idx != null) {
                whereFields.add("idx");
            }
            whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(table);
            whereValues.add(type);
            whereValues.add(tid);
            if (idx != null) {
                whereValues.add(idx);
            }

            bRes = db.UpdateItem("userprofile", updateFields, updateValues, whereFields, whereValues);

        }

        return bRes;
    }

    /**
     * Defaults to idx 0, the index most single-value rows are stored under.
     */
    public boolean Remove(String table, String type, String tid) {
        return Remove(table, type, tid, "0");
    }

    /**
     * Gathers the outgoing batch into the pre-made itemList and returns how many entries were
     * filled. ts >= the local mark includes rows stamped in that exact second;
     * SetLastTimeStampBack later moves those rows back one second so they are not gathered again.
     * PERM_SYSTEM rows are left out, and so are schedule rows unless schedule sync is enabled.
     */
    public int GetUserProfileItems() {
        int count = 0;
        String sql;

        String timeStamp = GetLastLocalTs();
        String c_confid = App.data().getCurrentConfid();

        sql  = "SELECT * FROM userprofile WHERE ts >= '";
        sql += timeStamp;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND perm != '";
        sql += "priv";
        sql += "'";

        if (!bEnableUserProfileScheduleSync)
        {
            sql += " AND type != 'schedule'";
        }

        count = db.GetItemList(sql, "ts", 0, itemList.size(), itemList);
        return count;
    }

    /**
     * The addition runs inside SQLite, so a stored val of "3" with valueToIncrement "2" becomes 5.
     * The new timestamp makes the changed row part of the next outgoing batch.
     */
    public boolean Increment(String table, String type, String tid, String idx, String valueToIncrement) {

        String c_confid = App.data().getCurrentConfid();
        String sql;

        sql  = "UPDATE userprofile SET val = val + " + valueToIncrement;
        sql += ", ts = '";
        sql += String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
        sql += "' WHERE eptable='";
        sql += table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND idx='";
        sql += idx;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "'";

        return db.Execute(sql);
    }

    /**
     * Same as the previous overload without the idx condition, so every index of the tid is
     * incremented.
     */
    public boolean Increment(String table, String type, String tid, String valueToIncrement) {
        String c_confid = App.data().getCurrentConfid();
        String sql;

        sql  = "UPDATE userprofile SET val = val + " + valueToIncrement;
        sql += ", ts = '";
        sql += String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
        sql += "' WHERE eptable='";
        sql += table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "'";

        return db.Execute(sql);
    }


    /**
     * Produces one row per tid of the table that has a stored like or note. curlikes holds "like"
     * or an empty entry per tid, notes holds "note" or an empty entry, and noteIndexes holds the
     * distinct note indexes joined by commas, such as "0,2". With noteIndexes null the query is
     * the same but only three lists are filled.
     */
    public int GetLikesAndNotes(String table,
                                 ArrayList<String> selectlist, ArrayList<String> curlikes,
                                 ArrayList<String> notes, ArrayList<String> noteIndexes) {
        int count = 0;
        String c_confid = App.data().getCurrentConfid();

        String sql  = "SELECT tid, likes, notes, indexes";
        sql += " FROM(";
        // include all id's with a like or note that are not removed
        sql += "SELECT DISTINCT tid FROM userprofile WHERE confid='";
        sql += c_confid;
        sql += "'";
        sql += " AND eptable='";
        sql += table;
        sql += "'";
        sql += " AND (type='note' OR type='like')";
        sql += "AND oper='store' ";
        sql += ") a";

        // join likes
        sql += " LEFT JOIN";
        sql += "(SELECT tid AS 'tid2', type AS 'likes' FROM userprofile ";
        sql += "WHERE type='like'";
        sql += " AND eptable='";
        sql += table;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "'";
        sql += " AND oper='store'";
        sql += " GROUP BY tid2) b ON a.tid = b.tid2";

        // join notes
        sql += " LEFT JOIN";
        sql += "(SELECT tid AS 'tid3', type AS 'notes', GROUP_CONCAT(DISTINCT idx) as 'indexes' FROM userprofile ";

        sql += "WHERE type='note'";
        sql += " AND eptable='";
        sql += table;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "'";
        sql += " AND oper='store'";
        sql += " GROUP BY tid3 ) c ON a.tid = c.tid3 ";

        LogUtil.i(TAG, "Query: " + sql);

        if(noteIndexes!=null){
            count = db.GetFourLists(sql, selectlist, curlikes, notes, noteIndexes);
        }else{
            count = db.GetThreeLists(sql, selectlist, curlikes, notes);
        }

        return count;
    }

    /**
     * fields is placed into the SELECT list as given, so one or more column names can be read for
     * the stored rows of one tid; returns the list size after a successful read.
     */
    public int  FindItemsByTableTypeAndId(String table, String type,
                                         String identifier, String fields,
                                         ArrayList<String> itemList) {
        int count = 0;
        String sql = "";
        String c_confid = App.data().getCurrentConfid();

        sql = "SELECT " + fields;
        sql += " FROM userprofile WHERE eptable='";
        sql += table;
        sql += "' AND type='";
        sql += type;
        sql += "' AND tid='";
        sql += identifier;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";
        if (db.GetList(sql, itemList)) {
            count = itemList.size();
        }
        return count;

    }

    /**
     * The server's sync mark for the normal queue, stored in settings under a key that includes
     * the current confid, so each conference keeps its own mark. Missing or empty reads as "0".
     */
    public String GetLastTs() {
        String val = null;

        val = SettingsHelper.getMainSettingString("urn:norbera:" + 
            App.data().getCurrentConfid() + ":userprofile:ts:val");
        if ((val == null) || (val.length() == 0)) {
            return "0";
        }
        return val;        
    }

    /**
     * Same as GetLastTs for the disc queue; static, since it needs no instance state.
     */
    public static String GetLastTsDisc() {
        String val = null;

        val = SettingsHelper.getMainSettingString("urn:norbera:" +
            App.data().getCurrentConfid() + ":userprofile:ts_disc:val");
        if ((val == null) || (val.length() == 0)) {
            return "0";
        }
        return val;
    }

    /**
     * Local mark separating rows already acknowledged by the server from rows still to be sent;
     * "0" when unset.
     */
    public String GetLastLocalTs() {
        String val = null;

        val = SettingsHelper.getMainSettingString("urn:norbera:" +
            App.data().getCurrentConfid() + ":userprofile:tslocal:val");
        if ((val == null) || (val.length() == 0)) {
            return "0";
        }
        return val;        
    }

    public void SetLastTs(String ts) {
        SettingsHelper.setMainSettingString("urn:norbera:" + 
            App.data().getCurrentConfid() + ":userprofile:ts:val", ts);
    }

    public static void SetLastTsDisc(String ts) {
        SettingsHelper.setMainSettingString("urn:norbera:" +
            App.data().getCurrentConfid() + ":userprofile:ts_disc:val", ts);        
    }

    public void SetLastLocalTs(String ts) {
        SettingsHelper.setMainSettingString("urn:norbera:" +
            App.data().getCurrentConfid() + ":userprofile:tslocal:val", ts);
    }

    /**
     * Moves every row stamped exactly at ts back by one second. Called with the just-saved local
     * mark, so rows stamped 1700 become 1699 and the next GetUserProfileItems query, which uses ts
     * >= 1700, no longer gathers them.
     */
    public boolean SetLastTimeStampBack(String ts) {
        String sql;
        sql  = "UPDATE userprofile SET ts=CAST(ts as integer)-1 ";
        sql += "WHERE ts = '";
        sql += ts;
        sql += "'";
        if (db.Execute(sql)) {
            return true;
        } else {
            LogUtil.e(TAG, "Failed: " + sql);
        }
        return false;
    }

    /**
     * Writes the request to userprofile.xml in the app's files directory and returns it as a
     * string, or an empty string when the file cannot be created. The header carries the confid,
     * the queue, the current UTC second, the server mark for that queue and the query rate. Only
     * the first numSubItems pre-filled entries of itemList are added, so the count must not exceed
     * the 30 entries built by the constructor.
     */
    public String BuildOutputXml(int numSubItems, String queue) {
        String timeStamp;
        String lastTs;
        String data = "";

        UserProfileXml item = new UserProfileXml("/data/data/" + packageName + "/files/userprofile.xml");
        if (item.Create() == true) {
            timeStamp = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
            if (queue.equals(UserProfile.PERM_DISC)) {
                lastTs = GetLastTsDisc();
            } else {
                lastTs = GetLastTs();
            }

            item.SetHeader(App.data().getCurrentConfid(), queue,
                timeStamp,
                lastTs,
                String.valueOf(serverQueryRate));

            UserProfileItem itemAdded;
            for (int i = 0; i < numSubItems; i++) {
                itemAdded = (UserProfileItem) itemList.get(i);

                item.AddItem(itemAdded.GetUser(), itemAdded.GetPerm(),
                        itemAdded.GetTable(), itemAdded.GetType(),
                        itemAdded.GetTid(), itemAdded.GetIdx(), itemAdded.GetTS(),
                        itemAdded.GetOper(), itemAdded.GetVal());

            }

            data = item.GetXmlAsString(); //Gets xml packets to send to HTTP Send

            LogUtil.i(TAG, "UserProfile Data: " + data);

        } else {
            LogUtil.e(TAG, "Unable to create UserProfileXml");
        }

        return data;
    }

    /**
     * Posts the XML to the EP_USERPROFILE_URL define with "?webapi=true" appended, along with the
     * action, confid and the stored user profile credentials. The reply arrives later through
     * HttpPostFileReceived or one of the error callbacks, and the return value only tells whether
     * the request could be started.
     */
    public boolean PostXmlData(String data, String action, String token) {

        boolean bRes = true;
        String url = App.data().getDefine("EP_USERPROFILE_URL");

        // A localhost:8888 address is rewritten to the emulator's host address so the same define
        // works when running in an emulator.
        url = url.replace("http://localhost:8888/","http://" + HttpConnection.EmulatorHost() + "/");

        if (url != null && !url.equals("")) {
            url += "?webapi=true";
            String username = App.data().getUsername("urn:norbera:udent:userprofile");
            String password = App.data().getPassword("urn:norbera:udent:userprofile");

            userProfilePostUpload = new HttpPostFileUpload (url, "urn:norbera:udent:userprofile", data, "userprofile", this);
            userProfilePostUpload.SetTimeout(15000);

            ArrayList<String> requestNames = new ArrayList<String>();
            requestNames.add("action");
            requestNames.add("confid");
            requestNames.add("username");
            requestNames.add("password");

            ArrayList<String> requestValues = new ArrayList<String>();
            requestValues.add(action);
            requestValues.add(App.data().getCurrentConfid());
            requestValues.add(username);
            requestValues.add(password);
            // The token field is added only when a non-empty token is given, so a null or empty
            // token leaves the request with four fields.
            if (token != null) {
                if (token.length() > 0) {
                    requestNames.add("token");
                    requestValues.add(token);
                }
            }

            if (userProfilePostUpload.Request(url, requestNames, requestValues) == false) {
                LogUtil.i(TAG, "Unable to update UserProfile");
                bRes = false;
            }
        } else {
            bRes = false;

            LogUtil.e(TAG, "Invalid UserProfile URL");
        }
        return bRes;
    }

    public boolean Login() {
        return Login(null);
    }

    /**
     * Unlike Sync this does not require IsLoggedIn, since its purpose is the login request itself.
     * It still sends pending local rows, always on the normal queue, and passes scanuser to the
     * server as the token field.
     */
    public boolean Login(String scanuser) {

        boolean bRes = false;

        if (App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true") == false) {
            return bRes;
        }

        int numSubItems;
        numSubItems = GetUserProfileItems();
        if (numSubItems > 0) {
            // The last filled entry's ts becomes the candidate local mark; it is saved only once a
            // valid reply has been processed.
            lastLocalTs = ((UserProfileItem) itemList.get(numSubItems - 1)).GetTS();
        }

        queue = UserProfile.PERM_NORMAL;

        LogUtil.i(TAG, "Login: " + numSubItems + " items");

        String data = BuildOutputXml(numSubItems, queue);

        LogUtil.i(TAG, "Login UserProfile Sent: " + data);
        bRes = PostXmlData(data, "login", scanuser);
        return bRes;
    }

    /**
     * Sends one sync request on the given queue and returns whether the request was started.
     * Nothing is sent unless the user is logged in, user profile sync is enabled, bSync is set and
     * the event is active. An inactive event also raises the query rate to 1000 seconds.
     */
    public boolean Sync(String type) {

        boolean bRes = false;

        if (IsLoggedIn() == false) {
            return bRes;
        }

        if (App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true") == false) {
            return bRes;
        }

        if (bSync == false) {
            return bRes;
        }

        if (App.data().isEventInactive() == true) {
            serverQueryRate = 1000;
            return bRes;
        }

        int numSubItems;

        numSubItems = GetUserProfileItems();

        queue = type;

        if (numSubItems > 0) {

            lastLocalTs = ((UserProfileItem)itemList.get(numSubItems-1)).GetTS();
        }

        LogUtil.i(TAG, "Sync: " + numSubItems + " items");
        LogUtil.i(TAG, "Queue: " + queue);

        String data = BuildOutputXml(numSubItems, queue);
        LogUtil.i(TAG, "Sync UserProfile Sent: " + data);

        bRes = PostXmlData(data, "sync", null);

        return bRes;
    }

    /**
     * Checks for a user row under the current confid; a null or empty id, a missing confid or a
     * database exception returns false with the reason in errMsg.
     */
    boolean UserExists(String userid, String[] errMsg) {
        // Validate userid parameter
        if (userid == null || userid.trim().isEmpty()) {
            errMsg[0] = "User ID cannot be null or empty";
            return false;
        }

        String sql;
        String confid = App.data().getCurrentConfid();

        // Check if confid is valid
        if (confid == null || confid.trim().isEmpty()) {
            errMsg[0] = "Conference ID is not available";
            return false;
        }

        sql = "SELECT count(*) FROM user WHERE userid ='";
        sql += userid;
        sql += "' AND confid = '";
        sql += confid;
        sql += "'";

        try {
            int numRecords = db.GetNumItems(sql);
            return numRecords > 0;
        } catch (Exception e) {
            errMsg[0] = "Database error: " + e.getMessage();
            LogUtil.e(TAG, "UserExists database error: " + e.getMessage());
            return false;
        }
    }

    boolean UserExists(String userid) {
        String[] errMsg = new String[1];
        return UserExists(userid, errMsg);
    }

    /**
     * Every key part must be non-empty, and the conference comes from the EP_PROJECT_NAME define.
     * The count arrives as text from GetValue, so a non-numeric result is caught as
     * NumberFormatException and reported as false with the reason in errMsg.
     */
    public boolean CommentExists(String user, String table, String tid, String time, String[] errMsg) {
        // Validate parameters
        if (user == null || user.trim().isEmpty()) {
            errMsg[0] = "User ID cannot be null or empty";
            return false;
        }
        
        if (table == null || table.trim().isEmpty()) {
            errMsg[0] = "Table name cannot be null or empty";
            return false;
        }
        
        if (tid == null || tid.trim().isEmpty()) {
            errMsg[0] = "Table ID cannot be null or empty";
            return false;
        }
        
        if (time == null || time.trim().isEmpty()) {
            errMsg[0] = "Timestamp cannot be null or empty";
            return false;
        }

        String c_confid = App.data().getDefine("EP_PROJECT_NAME");
        
        // Check if project name is valid
        if (c_confid == null || c_confid.trim().isEmpty()) {
            errMsg[0] = "Project name is not available";
            return false;
        }
        
        String sql = "SELECT count(*) FROM messaging WHERE userid ='";
        sql += user;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND eptable='";
        sql += table;
        sql += "' AND tid='";
        sql += tid;
        sql += "' AND ts='";
        sql += time;
        sql += "'";
        
        try {
            String count_val = db.GetValue(sql);
            return Integer.valueOf(count_val) > 0;
        } catch (NumberFormatException e) {
            errMsg[0] = "Invalid count result: " + e.getMessage();
            LogUtil.e(TAG, "CommentExists number format error: " + e.getMessage());
            return false;
        } catch (Exception e) {
            errMsg[0] = "Database error: " + e.getMessage();
            LogUtil.e(TAG, "CommentExists database error: " + e.getMessage());
            return false;
        }
    }

    public boolean CommentExists(String user, String table, String tid, String time) {
        String[] errMsg = new String[1];
        return CommentExists(user, table, tid, time, errMsg);
    }

    /**
     * Sets the state of an existing user, or inserts a new user row with that state and empty
     * name, first, last and image. The empty name makes IsUserBlocked report the new user as
     * blocked until a name arrives from the server.
     */
    public boolean AddUserState(String userid, String state){

        boolean bRes = false;

        String c_confid = App.data().getDefine("EP_PROJECT_NAME");

        if(UserExists(userid)){

            ArrayList<String> whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("userid");

            ArrayList<String> whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(userid);

            ArrayList<String> updateFields = new ArrayList<String>();
            updateFields.add("state");

            ArrayList<String> updateValues = new ArrayList<String>();
            updateValues.add(state);

            bRes = db.UpdateItem("user", updateFields, updateValues, whereFields, whereValues);
        }
        else{
            ArrayList<String> whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("userid");

            ArrayList<String> whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(userid);

            ArrayList<String> updateFields = new ArrayList<String>();
            updateFields.add("state");

            ArrayList<String> updateValues = new ArrayList<String>();
            updateValues.add(state);
            updateFields.add("name");
            updateValues.add("");
            updateFields.add("first");
            updateValues.add("");
            updateFields.add("last");
            updateValues.add("");
            updateFields.add("image");
            updateValues.add("");

            bRes = db.InsertItem("user", whereFields, whereValues, updateFields, updateValues);
        }

        return bRes;
    }


    /**
     * Sets the image of an existing user, or inserts a row whose other columns are empty, which
     * IsUserBlocked also counts as blocked.
     */
    public boolean AddUserPhoto(String userid, String image_url){

        boolean bRes = false;

        String c_confid = App.data().getCurrentConfid();

        if(UserExists(userid)){

            ArrayList<String> whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("userid");

            ArrayList<String> whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(userid);

            ArrayList<String> updateFields = new ArrayList<String>();
            updateFields.add("image");

            ArrayList<String> updateValues = new ArrayList<String>();
            updateValues.add(image_url);

            bRes = db.UpdateItem("user", updateFields, updateValues, whereFields, whereValues);
        }
        else{

            ArrayList<String> whereFields = new ArrayList<String>();
            whereFields.add("confid");
            whereFields.add("userid");
            whereFields.add("first");
            whereFields.add("last");
            whereFields.add("image");

            ArrayList<String> whereValues = new ArrayList<String>();
            whereValues.add(c_confid);
            whereValues.add(userid);
            whereValues.add("");
            whereValues.add("");
            whereValues.add(image_url);
            whereFields.add("name");
            whereValues.add("");
            whereFields.add("state");
            whereValues.add("");

            bRes = db.InsertItem("user", whereFields, whereValues);
        }

        return bRes;
    }

    /**
     * Current UTC time in whole seconds as text, the format stored in every ts column.
     */
    public static String GetTime() {
        
        return String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
    }

    /**
     * Reads the user's own card, stored at tid "0" and idx "0" by AddMyContactInfo; the count is 0
     * or 1.
     */
    public int GetMyContactInfo(ArrayList<Map<String,String>> items) {
        String sql = "";
        String c_confid;

        items.clear();
        c_confid = App.data().getCurrentConfid();

        sql = "SELECT ts, val FROM userprofile WHERE eptable = 'mcontact' AND type='mecard' AND tid='0' AND idx='0' ";
        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND oper='store' ";
        db.GetItemList(sql, items);

        return items.size();
    }

    public boolean AddMyContactInfo(String vcard){
        boolean bRes = AddWithPrivate("mcontact", "mecard", "0", "0", vcard);
        return bRes;
    }

    /**
     * Contact cards keep the owning user in idx, so this filter selects the cards stored under
     * that user.
     */
    public int GetContact(String user, ArrayList<Map<String,String>> items) {
        String sql = "";
        String c_confid = App.data().getCurrentConfid();

        items.clear();
        sql = "SELECT ts, tid, idx, val FROM userprofile WHERE eptable = 'contact'";
        sql += " AND type='mecard' AND idx='";
        sql += user;
        sql += "' AND confid='";
        sql += c_confid;
        sql += "' AND oper='store'";
        db.GetItemList(sql, items);

        return items.size();
    }

    /**
     * All stored contact cards of the current conference, ordered by tid.
     */
    public int GetContacts(ArrayList<Map<String,String>> items) {
        String sql = "";
        String c_confid = App.data().getCurrentConfid();

        items.clear();
        sql = "SELECT ts, tid, idx, val FROM userprofile WHERE eptable = 'contact'";
        sql += " AND type='mecard' ";
        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND oper='store' ORDER BY tid ASC";
        db.GetItemList(sql, items);

        return items.size();
    }

    /**
     * Scanned rows from every table, newest first.
     */
    public int GetScannedHistory(ArrayList<Map<String,String>> items) {
        String sql = "";
        String c_confid = App.data().getCurrentConfid();

        items.clear();
        sql = "SELECT eptable, tid, idx, ts, val FROM userprofile WHERE type = 'scanned'";
        sql += " AND confid='";
        sql += c_confid;
        sql += "' AND oper='store' ORDER BY ts DESC";
        db.GetItemList(sql, items);
        return items.size();
    }

    public void StoreURLSchemeData(String data) {
        urlSchemeData = data;
    }

    public String GetURLSchemeData() {
        return urlSchemeData;
    }

    /**
     * Callbacks coming from ProcessResponse are posted to the main looper; the HTTP error
     * callbacks call NotifyUserProfileSyncFailure directly on the thread that delivers the error.
     */
    public interface UserProfileHandler {

        /**
         * This is invoked for a single item update received during a sync.
         * Note that this callback may be invoked many times during one sync.
         *
         * @param item - a userprofile item that was received during the sync
         */
        void UserProfileUpdate(UserProfileItem item);

        /**
         * This is invoked when a sync of the userprofile items
         * has completed successfully.
         */
        void UserProfileSyncSuccess();

        /**
         * This is invoked when a sync of the userprofile items has failed.
         *
         * @param err     - error code
         * @param errMsg - message associated with the error
         */
        void UserProfileSyncFailure(int err, String errMsg);

    }


    /**
     * The size check catches handlers added or removed by a callback. Restarting from the head
     * after such a change means handlers earlier in the list receive the same update again.
     */
    protected void NotifyUserProfileSyncUpdate(UserProfileItem item) {

        // Note: the callback may remove itself or others
        // we will need to re-iterate the list if this case occurs.
        int handlerCount = handlerList.size();
        Iterator<UserProfileHandler> it = handlerList.iterator();
        while (it.hasNext()) {
            (it.next()).UserProfileUpdate(item);

            // if the list has changed, we will need to iterate again
            int newCount = handlerList.size();
            if (newCount != handlerCount) {
                it = handlerList.iterator();
                handlerCount = newCount;
            }
        }
    }

    /**
     * Clears the stored error before walking the handlers, so a handler that calls GetLastErrCode
     * sees 0.
     */
    protected void NotifyUserProfileSyncSuccess() {
        lastErrCode = 0;
        lastErrMsg = "";

        // Note: the callback may remove itself or others
        // we will need to re-iterate the list if this case occurs.
        int handlerCount = handlerList.size();
        Iterator<UserProfileHandler> it = handlerList.iterator();
        while (it.hasNext()) {
            UserProfileHandler handler = it.next();
            (handler).UserProfileSyncSuccess();
            LogUtil.d(TAG, "UserProfileHandler " + handler.getClass().getSimpleName() + " notified");

            // if the list has changed, we will need to iterate again
            int newCount = handlerList.size();
            if (newCount != handlerCount) {
                it = handlerList.iterator();
                handlerCount = newCount;
            }
        }
    }

    /**
     * Stores the error before walking the handlers, so each handler can read it back through
     * GetLastErrCode and GetLastErrMsg.
     */
    protected void NotifyUserProfileSyncFailure(int err, String errMsg) {
        lastErrCode = err;
        lastErrMsg = errMsg;

        // Note: the callback may remove itself or others
        // we will need to re-iterate the list if this case occurs.
        int handlerCount = handlerList.size();
        Iterator<UserProfileHandler> it = handlerList.iterator();
        while (it.hasNext()) {
            (it.next()).UserProfileSyncFailure(err, errMsg);

            // if the list has changed, we will need to iterate again
            int newCount = handlerList.size();
            if (newCount != handlerCount) {
                it = handlerList.iterator();
                handlerCount = newCount;
            }
        }
    }

    /**
     * Compares by reference, so registering the same handler twice returns false and leaves the
     * list unchanged.
     */
    public boolean Register(UserProfileHandler handler) {
        boolean bSuccess = true;

        // ensure that the request handler is not already registered
        int handlerCount = handlerList.size();
        for (int i=0; i<handlerCount; i++) {
            UserProfileHandler existingHandler = handlerList.get(i);
            if (existingHandler == handler) {
                bSuccess = false;
                break;
            }
        }

        // register the new request
        if (bSuccess) {
            handlerList.add(handler);
        }
        return bSuccess;
    }

    /**
     * Removes the first entry that is this exact handler and returns true, or false when it was
     * never registered.
     */
    public boolean UnRegister(UserProfileHandler handler) {
        boolean bSuccess = false;

        // search the handler list and remove the request handler
        int handlerCount = handlerList.size();
        for (int i=0; i<handlerCount; i++) {
            UserProfileHandler existingHandler = handlerList.get(i);
            if (existingHandler == handler) {
                handlerList.remove(i);
                bSuccess = true;
                break;
            }
        }

        // return the result
        return bSuccess;
    }
    @Override
    public void
    HttpPostFileDisplayLogin(String message) {
      ;
    }
    @Override
    public void
    HttpPostFileUsernameCancel() {
      ;
    }

    /**
     * Runs ProcessResponse off the main thread; everything it reports to handlers is posted back
     * to the main looper.
     */
    protected class ResponseTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ProcessResponse();
            return null;
        }
    }

    /**
     * Stores the reply map in the shared field before starting the task, since ProcessResponse
     * takes no arguments and reads the field.
     */
    protected void ProcessUserProfileXmlResponse(Map<String, List<String>> valMap) {

        this.valMap = valMap;
        new ResponseTask().execute();
    }

 
    /**
     * Parses the server reply and merges it into the local tables. Order matters: the reply's
     * items are staged in userprofile_cache, then copied into userprofile, messaging and user,
     * then reported to handlers, and only then are the sync marks advanced. A reply that fails to
     * parse changes nothing, so the same local rows are sent again next time.
     */
    protected void   ProcessResponse() {

        String confid = App.data().getCurrentConfid();

        long t1 = System.currentTimeMillis();

        // New credentials sent by the server replace the stored ones, and PostXmlData sends them
        // with the next request.
        if (valMap.containsKey("EPConnectUsername") && valMap.containsKey("EPConnectPassword")) {
            String username = valMap.get("EPConnectUsername").get(0);
            String password = valMap.get("EPConnectPassword").get(0);
            App.data().setUsername("urn:norbera:udent:userprofile", username);
            App.data().setPassword("urn:norbera:udent:userprofile", password);
        }

        ByteArrayInputStream stream;
        String stringData;
        try {
            stringData = valMap.get("connData").get(0);
            stream = new ByteArrayInputStream(stringData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "UnsupportedEncodingException: " + e.getLocalizedMessage());
            stream = null;
        }

        // The parser is pointed at a per-conference userprofile.xml file.
        String cache = FilesUtil.getFile(App.data().getCurrentConfid(), "userprofile.xml");
        UserProfileXml data = new UserProfileXml(cache);

        int numSubItems = 0;
        if(data.parseXmlFileValid(stream)) {

            // An error text of "false" means success. Otherwise the text is parsed as the code, so
            // "1002" reports UP_ERRCODE_INCORRECT_PASSWORD, while text that is not a number leaves
            // UP_ERRCODE_INVALID_SERVER_RESPONSE. Returning here skips the merge and leaves every
            // sync mark unchanged.
            if (!data.GetErr().equals("false")) {
                this.errCode = UP_ERRCODE_INVALID_SERVER_RESPONSE;
                try {
                    this.errCode = Integer.parseInt(data.GetErr().trim());
                } catch (NumberFormatException e) {
                    LogUtil.e(TAG, "Unable to parse error code: " + e.getLocalizedMessage());
                }

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NotifyUserProfileSyncFailure(errCode, data.GetLog());
                    }
                });

                return;
            }

            String queue = data.GetQueue();

            UserProfile up = App.data().getUserProfile();

            // The reply names the signed-in user; a change is written to the user/id row so the
            // constructor can load it after a restart.
            if (myid.length() == 0 || !myid.equals(data.GetUser())) {
                myid = data.GetUser();
                up.AddWithPerm("priv", "user", "id", "", "0", "store", myid);
            }

            LogUtil.i(TAG, "Log: " + data.GetLog());

            UserProfileItem item;

            numSubItems = data.getNumSubItems(0);
            if (numSubItems > 0) {
                // The scratch table is dropped and rebuilt on every reply that has items, so it
                // holds only this reply's rows; the insert loop runs inside one transaction so the
                // rows are written as a single batch.
                db.Execute("DROP TABLE userprofile_cache");

                String sql;
                sql =  "CREATE TABLE userprofile_cache (";
                sql += "confid   varchar(20)  NOT NULL,";
                sql += "user     varchar(20)  NOT NULL,";
                sql += "perm     varchar(5)   NOT NULL,";
                sql += "eptable  varchar(10)  NOT NULL,";
                sql += "type     varchar(10)  NOT NULL,";
                sql += "tid      varchar(20)  NOT NULL,";
                sql += "idx      varchar(10)  NOT NULL DEFAULT 0,";
                sql += "ts       varchar(10)  NOT NULL,";
                sql += "oper     varchar(10)  NOT NULL,";
                sql += "val      text         NOT NULL,";
                sql += "PRIMARY KEY (confid, user, eptable, type, tid, idx)";
                sql += ");";

                db.Execute(sql);
                db.Execute("BEGIN;");

                for (int i = 0; i < numSubItems; i++) {
                    item = data.GetItem(i);

                    if (item != null) {

                        // Checked before the merge below, while the stored user type still holds
                        // its old value; the tab bar is rechecked when the type changes or was not
                        // stored before.
                        if (item.GetType().equals("profile") && item.GetTid().equals("type")) {
                            if (IsLoggedIn()) {
                                UserProfileItem upi = GetItem("user", "profile", "type");
                                if (upi != null) {
                                    if (!upi.GetVal().equals(item.GetVal())) {
                                        App.data().CheckTabBarStatusDelayed();
                                    }
                                } else {
                                    App.data().CheckTabBarStatusDelayed();
                                }
                            }
                        }

                        //Do not add schedule items to cache
                        if (!bEnableUserProfileScheduleSync && item.GetType().equals("schedule"))
                            continue;

                        // The row takes the current confid rather than a value from the reply, and
                        // every field goes through quoteSqlText, so a value such as O'Neil is
                        // written as O''Neil.
                        sql = "INSERT INTO userprofile_cache (confid,user,perm,eptable,type,tid,idx,ts,oper,val) VALUES('";
                        sql += quoteSqlText(confid);
                        sql += "','";
                        sql += quoteSqlText(item.GetUser());
                        sql += "','";
                        sql += quoteSqlText(item.GetPerm());
                        sql += "','";
                        sql += quoteSqlText(item.GetTable());
                        sql += "','";
                        sql += quoteSqlText(item.GetType());
                        sql += "','";
                        sql += quoteSqlText(item.GetTid());
                        sql += "','";
                        sql += quoteSqlText(item.GetIdx());
                        sql += "','";
                        sql += quoteSqlText(item.GetTS());
                        sql += "','";
                        sql += quoteSqlText(item.GetOper());
                        sql += "','";
                        sql += quoteSqlText(item.GetVal());
                        sql += "');";

                        db.Execute(sql);
                    }
                }

                db.Execute("COMMIT;");

                // update matching tid's in userprofile
                sql = "REPLACE INTO userprofile (confid,user,perm,eptable,type,tid,idx,ts,oper,val) ";
                // Rows already stored locally take perm, ts, oper and val from the reply while
                // keeping their own confid, user and key columns, so the REPLACE overwrites the
                // same row. Local rows whose perm is disc are left out.
                sql += "SELECT a.confid, a.user, b.perm, a.eptable, a.type, a.tid, a.idx, b.ts, b.oper, b.val ";
                sql += "FROM userprofile a INNER JOIN userprofile_cache b ON ";
                sql += "a.confid=b.confid ";
                sql += "AND a.eptable=b.eptable ";
                sql += "AND a.type=b.type ";
                sql += "AND a.tid=b.tid ";
                sql += "AND a.idx=b.idx ";
                sql += "WHERE a.perm!='disc'";

                db.Execute(sql);

                // insert missing tid's into userprofile
                // set user to blank, these values are not used
                sql =  "INSERT INTO userprofile ";
                // Disc rows never enter userprofile; comment rows among them go to messaging
                // below.
                sql += "SELECT a.confid, '', a.perm, a.eptable, a.type, a.tid, a.idx, a.ts, ";
                sql += "a.oper, a.val FROM userprofile_cache a ";
                sql += "LEFT JOIN userprofile b ON a.confid=b.confid ";
                sql += "AND a.eptable=b.eptable ";
                sql += "AND a.type=b.type ";
                sql += "AND a.tid=b.tid ";
                sql += "AND a.idx=b.idx ";
                sql += "WHERE ";
                sql += "b.eptable is NULL ";
                sql += "AND a.perm != 'disc';";
                db.Execute(sql);

                // insert new comments into messaging
                sql =  "INSERT INTO messaging ";
                // Each comment's user becomes userid and its idx becomes ts, and only comments not
                // already in messaging are inserted, so repeated replies add no duplicates.
                sql += "SELECT a.confid, a.user, a.eptable, a.tid, a.idx, a.val ";
                sql += "FROM userprofile_cache a ";
                sql += "LEFT JOIN messaging b ON a.confid=b.confid ";
                sql += "AND a.user=b.userid ";
                sql += "AND a.eptable=b.eptable ";
                sql += "AND a.tid=b.tid ";
                sql += "AND a.idx=b.ts ";
                sql += "WHERE ";
                sql += "b.eptable is NULL ";
                sql += "AND a.type = 'comment' ";
                sql += "AND a.perm = 'disc' ";
                sql += "AND a.oper = 'store';";
                db.Execute(sql);

                // delete removed comments from messaging
                ArrayList<Map<String,String>> items = new ArrayList<Map<String,String>>();
                // The left join does not require a match in messaging, so every removed comment in
                // the reply is listed; the per-row DELETE below then simply matches nothing for
                // comments already gone.
                int cnt = db.GetItemList("SELECT a.confid, a.user, a.eptable, a.tid, a.idx"
                        + " FROM userprofile_cache a"
                        + " LEFT JOIN messaging b"
                        + " ON a.confid=b.confid"
                        + " AND a.user=b.userid"
                        + " AND a.eptable=b.eptable"
                        + " AND a.tid=b.tid"
                        + " AND a.idx=b.ts"
                        + " WHERE"
                        + " a.type = 'comment'"
                        + " AND a.perm = 'disc'"
                        + " AND a.oper = 'remove';", items);
                if (cnt > 0 && items.size() > 0) {
                    db.Execute("BEGIN;");
                    for (int z=0; z<items.size(); z++) {
                        sql = "DELETE FROM messaging WHERE confid='"+ quoteSqlText(items.get(z).get("confid")) +"'"
                        + " AND userid='" + quoteSqlText(items.get(z).get("user")) + "'"
                        + " AND eptable='" + quoteSqlText(items.get(z).get("eptable")) + "'"
                        + " AND tid='" + quoteSqlText(items.get(z).get("tid")) + "'"
                        + " AND ts='" + quoteSqlText(items.get(z).get("idx")) +"'";
                        db.Execute(sql);
                    }
                    db.Execute("COMMIT;");
                }


                // insert missing users into user table
                sql =  "INSERT INTO user ";
                // Users first named in this reply get a row holding only their name; first, last,
                // image and state start empty.
                sql += "SELECT a.confid, a.user, '', '', '', a.val, ";
                sql += "'' FROM userprofile_cache a ";
                sql += "LEFT JOIN user b ON a.confid=b.confid ";
                sql += "AND a.user=b.userid ";
                sql += "WHERE ";
                sql += "b.userid is NULL ";
                sql += "AND a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='name';";

                db.Execute(sql);

                // update names of existing users
                sql =  "UPDATE user SET name= ";
                sql += "(SELECT val FROM userprofile_cache a ";
                sql += "WHERE a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='name' ";
                sql += "AND a.oper = 'store' ";
                sql += "AND user.userid=a.user) ";
                sql += "WHERE confid='"+confid+"' AND ";
                sql += "user.userid IN (SELECT a.user FROM userprofile_cache a ";
                sql += "WHERE a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='name' ";
                sql += "AND a.oper = 'store' ";
                sql += "AND user.userid=a.user);";
                db.Execute(sql);

                // update images of existing users
                sql =  "UPDATE user SET image= ";
                sql += "(SELECT val FROM userprofile_cache a ";
                sql += "WHERE a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='photo' ";
                sql += "AND a.oper = 'store' ";
                sql += "AND user.userid=a.user) ";
                sql += "WHERE confid='"+confid + "' AND ";
                sql += "user.userid IN (SELECT a.user FROM userprofile_cache a ";
                sql += "WHERE a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='photo' ";
                sql += "AND a.oper = 'store' ";
                sql += "AND user.userid=a.user);";
                db.Execute(sql);

                // Same pattern again for the state entry.
                sql =  "UPDATE user SET state= ";
                sql += "(SELECT val FROM userprofile_cache a ";
                sql += "WHERE a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='state' ";
                sql += "AND a.oper = 'store' ";
                sql += "AND user.userid=a.user) ";
                sql += "WHERE confid='"+confid + "' AND ";
                sql += "user.userid IN (SELECT a.user FROM userprofile_cache a ";
                sql += "WHERE a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='state' ";
                sql += "AND a.oper = 'store' ";
                sql += "AND user.userid=a.user);";
                db.Execute(sql);

                // Clearing the name makes IsUserBlocked report the user as blocked and hides their
                // comments in GetComments.
                sql = "UPDATE user SET name='' WHERE ";
                sql += "user.userid IN (SELECT a.user FROM userprofile_cache a ";
                sql += "WHERE a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='name' ";
                sql += "AND a.oper = 'remove' ";
                sql += "AND user.userid=a.user);";
                db.Execute(sql);

                sql = "UPDATE user SET image='' WHERE confid='"+confid + "' AND ";
                sql += "user.userid IN (SELECT a.user FROM userprofile_cache a ";
                sql += "WHERE a.eptable='user' ";
                sql += "AND a.type='profile' ";
                sql += "AND a.tid='photo' ";
                sql += "AND a.oper = 'remove' ";
                sql += "AND user.userid=a.user);";
                db.Execute(sql);
            }

            // Runs over every parsed item, including schedule items that were kept out of the
            // cache. Agenda schedule items are collected into alert lists, and every other item is
            // posted to handlers as its own update.
            ArrayList<String> addAlerts = new ArrayList<String>();
            ArrayList<String> removeAlerts = new ArrayList<String>();
            UserProfileItem addedRetain;
            for (int i = 0; i < numSubItems; i++) {
                addedRetain = data.GetItem(i);
                if (addedRetain != null) {
                    if (addedRetain.GetTable().equals("agenda") && addedRetain.GetType().equals("schedule") && addedRetain.GetOper().equals("store")) {
                        addAlerts.add(addedRetain.GetId());
                    } else if (addedRetain.GetTable().equals("agenda") && addedRetain.GetType().equals("schedule") && addedRetain.GetOper().equals("remove")) {
                        removeAlerts.add(addedRetain.GetId());
                    } else {
                        // Each item is posted separately to the main looper; the success notice
                        // posted further down follows on the same looper, so handlers get the
                        // updates before it.
                        final UserProfileItem finalItem = addedRetain;
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                NotifyUserProfileSyncUpdate(finalItem);
                            }
                        });
                    }
                }
            }

            if (addAlerts.size() > 0 || removeAlerts.size() > 0) {
                App.data().getBackgroundMgr().getEPConnectDataManager().AddRemoveScheduleAlerts(addAlerts, removeAlerts);
            }


            // The reply's mark is saved for the queue the reply names; a reply naming another
            // queue is credited to the queue this object last sent.
            if (queue.equals(UserProfile.PERM_NORMAL)) {
                SetLastTs(data.GetLastTS());
            } else
            if (queue.equals(UserProfile.PERM_DISC)) {
                SetLastTsDisc(data.GetLastTS());
            } else {
                if(this.queue.equals(UserProfile.PERM_DISC)){
                    SetLastTsDisc(data.GetLastTS());
                }else {
                    SetLastTs(data.GetLastTS());
                }
            }

            // An empty mark is saved as "0" so GetLastLocalTs and the next batch query always read
            // a number.
            if (lastLocalTs.length() == 0) {
                lastLocalTs = "0";
            }
            SetLastLocalTs(lastLocalTs);
            // Saved first, then the rows stamped in that second are moved back one second so the
            // next batch does not send them again.
            SetLastTimeStampBack(lastLocalTs);

            try {
                serverQueryRate = Integer.parseInt(data.GetRate());
            } catch (NumberFormatException e) {
                serverQueryRate = UserProfile.DEFAULT_USERPROFILE_QUERY_RATE*3;
            }

            // A server rate of 5 becomes 20 and one of 3000 becomes 1000, so timer ticks stay
            // between 20 and 1000 seconds apart.
            if (serverQueryRate > 1000) {
                serverQueryRate = 1000;
            } else if (serverQueryRate < UserProfile.USERPROFILE_MIN_QUERY_RATE) {
                serverQueryRate = UserProfile.USERPROFILE_MIN_QUERY_RATE;
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NotifyUserProfileSyncSuccess();
                }
            });

        } else {
            // An unparsable reply sends no notification and leaves every mark unchanged.
            LogUtil.i(TAG, "UserProfileXml Empty");
        }
        // Timing and row counts of the three tables are logged whether or not the reply parsed.
        long t2 = System.currentTimeMillis();
        LogUtil.i(TAG, "Processing UserProfileXml (new): " + numSubItems + ": " + (t2-t1) +"ms");
        LogUtil.i(TAG, "Checking DB Messaing Cnt: " + db.GetValue("SELECT count(*) FROM messaging"));
        LogUtil.i(TAG, "Checking DB UserProfile Cnt: " + db.GetValue("SELECT count(*) FROM userprofile"));
        LogUtil.i(TAG, "Checking DB User Cnt: " + db.GetValue("SELECT count(*) FROM user"));
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal: "it's" becomes
     * "it''s". String.valueOf turns a null value into the text "null".
     */
    private static String quoteSqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Stages one row per entry of idx in userprofile_cache2, which is dropped and recreated on
     * each call, then copies the staged values over matching userprofile rows and inserts staged
     * rows that have no match. The result is true whatever each statement reports; failures are
     * only logged.
     */
    public boolean
    MergeItems(String table, String type, String tid, String oper,
               String[] idx, String ts, String[] opers, String[] vals) {
        String confid = App.data().getCurrentConfid();

        String sql;
        db.Execute("DROP TABLE userprofile_cache2");
        sql =  "CREATE TABLE userprofile_cache2 (";
        sql += "confid   varchar(20)  NOT NULL,";
        sql += "user     varchar(20)  NOT NULL,";
        sql += "perm     varchar(5)   NOT NULL,";
        sql += "eptable  varchar(10)  NOT NULL,";
        sql += "type     varchar(10)  NOT NULL,";
        sql += "tid      varchar(20)  NOT NULL,";
        sql += "idx      varchar(10)  NOT NULL DEFAULT 0,";
        sql += "ts       varchar(10)  NOT NULL,";
        sql += "oper     varchar(10)  NOT NULL,";
        sql += "val      text         NOT NULL,";
        sql += "PRIMARY KEY (confid, user, eptable, type, tid, idx)";
        sql += ");";

        if (!db.Execute(sql)) {
            LogUtil.e(TAG, "Unable to execute request: " + sql );
        }

        if (!db.Execute("BEGIN;")) {
            LogUtil.e(TAG, "Unable to execute request: " + "BEGIN;" );
        }

        for (int i = 0; i < idx.length; i++) {

            sql = "INSERT INTO userprofile_cache2  ";
            sql += "VALUES('";
            sql += confid;
            sql += "','";
            sql += table;
            sql += "','";
            sql += type;
            sql += "','";
            sql += tid;
            sql += "','";
            sql += oper;
            sql += "','";
            sql += idx[i];
            sql += "','";
            sql += ts;
            sql += "','";
            sql += opers[i];
            sql += "','";
            sql += vals[i];
            sql += "','";
            sql += idx[i];
            sql += "');";

            db.Execute(sql);
        }
        if (!db.Execute("COMMIT;")) {
            LogUtil.e(TAG, "Unable to execute request: " + "COMMIT;" );
        }
        // update matching tid's in userprofile
        sql = "REPLACE INTO userprofile ";
        sql += "(confid,user,perm,eptable,type,tid,idx,ts,oper,val) ";
        sql += "SELECT a.confid, a.user, b.perm, a.eptable, a.type, a.tid, a.idx, b.ts, b.oper, b.val ";
        sql += "FROM userprofile a INNER JOIN userprofile_cache2 b ON ";
        sql += "a.confid=b.confid ";
        sql += "AND a.eptable=b.eptable ";
        sql += "AND a.type=b.type ";
        sql += "AND a.tid=b.tid ";
        sql += "AND a.idx=b.idx";
        if (!db.Execute(sql)) {
            LogUtil.e(TAG, "Unable to execute request: " + sql );
        }

        // insert missing tid's into userprofile
        // set user to blank, these values are not used
        sql =  "INSERT OR IGNORE INTO userprofile ";
        sql += "SELECT a.confid, '', a.perm, a.eptable, a.type, a.tid, a.idx, a.ts, ";
        sql += "a.oper, a.val FROM userprofile_cache2 a ";
        sql += "LEFT JOIN userprofile b ON a.confid=b.confid ";
        sql += "AND a.eptable=b.eptable ";
        sql += "AND a.type=b.type ";
        sql += "AND a.tid=b.tid ";
        sql += "AND a.idx=b.idx;";

        if (!db.Execute(sql)) {
            LogUtil.e(TAG, "Unable to execute request: " + sql );
        }
        return true;
    }

    /**
     * The timer is rearmed as soon as the background task starts rather than when it ends; with a
     * rate of 20 the next tick comes 20000 ms later.
     */
    @Override
    public void HttpPostFileReceived(Map<String, List<String>> val) {
        ProcessUserProfileXmlResponse(val);

        TimerStart(1000 * serverQueryRate * 1);
    }

    /**
     * A failed receive reports UP_ERRCODE_INVALID_SERVER_RESPONSE, whatever code the transport
     * gives, and still rearms the timer so syncing continues.
     */
    @Override
    public void HttpPostFileReceivedError(int errCode) {

       int err = UP_ERRCODE_INVALID_SERVER_RESPONSE;

       NotifyUserProfileSyncFailure(err, "File Receive Error");
       LogUtil.e(TAG, "HttpPostFileReceivedError");
       TimerStart(1000 * serverQueryRate * 1);
    }

    @Override
    public void HttpPostFileSent() {
        LogUtil.i(TAG, "HttpPostFileSent");
    }

    /**
     * A 404 on send is reported as UP_ERRCODE_SERVER_ERR with the message "Deferred"; any other
     * code as UP_ERRCODE_INVALID_SERVER_RESPONSE. Both paths rearm the timer.
     */
    @Override
    public void HttpPostFileSentError(int errCode) {
        LogUtil.e(TAG, "HttpPostFileSentError");

        int err = UP_ERRCODE_INVALID_SERVER_RESPONSE;

        if (errCode == 404) {
            err = UP_ERRCODE_SERVER_ERR;
            NotifyUserProfileSyncFailure(err, "Deferred");
        } else {
            NotifyUserProfileSyncFailure(err, "Invalid Server Response");
        }
        TimerStart(1000 * serverQueryRate * 1);
    }

    /**
     * Must be called before TimerStart has any effect, since it stores the handler the timer posts
     * to; any tick already pending is cancelled first so only one stays queued.
     */
    public void StartSyncing(Handler InHandler, int delay) {
        mHandler = InHandler;
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, delay);
    }

    /**
     * Does nothing until StartSyncing has supplied a handler; otherwise replaces any pending tick
     * with one after delay milliseconds.
     */
    void TimerStart(int delay) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, delay);
        }
    }
    void TimerStop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    /**
     * Only cancels the pending tick; a request already in flight can still rearm the timer when
     * its callback arrives.
     */
    void Shutdown() {
        LogUtil.d(TAG, "Background process (stop): UserProfile");

        TimerStop();
    }

    /**
     * Syncs only when the stored status is "loggedin" and bSync is set. Because Sync records the
     * queue it used, ticks alternate: after a normal sync the next tick asks for the disc queue,
     * and after a disc sync the next asks for the normal queue.
     */
    void TimerUpdate () {
        UserProfileItem item = GetItem("system", "uplogin", "status");

        if (item != null) {
            if (item.GetVal().equals("loggedin") && bSync == true) {
                if (!queue.equals(UserProfile.PERM_DISC)) {
                    Sync(UserProfile.PERM_DISC);
                } else {
                    Sync(UserProfile.PERM_NORMAL);
                }
            }
        }
    }

    /**
     * bSync is static, so halting affects every instance until ResumeSync or a new instance's
     * constructor sets it back to true.
     */
    public static void HaltSync() {
        bSync = false;
    }

    public static void ResumeSync() {
        bSync = true;
    }
}
