/*
 * Wraps one SQLiteDatabase handle per object, with its file found either through the manifest-item
 * rule or by name in an event or app directory. OpenFile must succeed before any query. Until then
 * db() returns null and every method returns its failure value. Every read goes through query(),
 * and the list helpers walk the cursor, convert cells with text() or TableData.Init, and always
 * close the cursor. withOrder appends an ORDER BY only where it is safe. Writes build
 * ContentValues and "field=?" clauses with bound arguments. Disk-full and disk-IO failures set a
 * shared static flag and post a one-time EventBus event.
 */
package com.norbera.common.Manifest;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import com.norbera.common.Data.TableData;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A SQLite database file of the app: the event's course database (manifest item "course", file
 * "course_N.jet"), userprofile.db or alert.jet. Queries never throw: a failed statement is logged
 * and reported through the return value ("" / 0 / false / an empty list).
 */
public class NorbeRaDatabase extends ManifestItem {
    private static final String TAG = "NorbeRaDatabase";

    /**
     * Set once an open or a write failed because the device ran out of space.
     */
    public static boolean bDatabaseError_LowDiskSpace = false;

    /**
     * The bare file name for a database opened by name, or the GetFileName() result for a manifest
     * item.
     */
    private String mFileName = "";
    private boolean bReadOnly = false;
    /**
     * Chooses the path rule in GetFilePath and forbids creating the file on open.
     */
    private boolean bManifestItem = false;
    /**
     * Null while closed and after a failed open, which db() treats as not open.
     */
    private SQLiteDatabase mDatabase = null;

    /**
     * A database file by name in the event directory of confid (the current event when confid is
     * null), e.g. new NorbeRaDatabase(null, "userprofile.db", false). The file is created on open
     * unless it is opened read-only.
     */
    public NorbeRaDatabase(String confid, String fileName, boolean readOnly) {
        // Sets the inherited fields directly, and no version is assigned for a database opened by
        // name.
        super();
        mConfid = confid;
        mName = fileName;
        mFileName = fileName;
        mType = ManifestType_t.ManifestTypeDb;
        bReadOnly = readOnly;
    }

    /**
     * The manifest item name at version: the file "name_version.jet" of the event confid. It must
     * exist to be opened (the manifest installs it).
     */
    NorbeRaDatabase(String confid, String name, int version) {
        super(confid, name, version, ManifestType_t.ManifestTypeDb);
        bManifestItem = true;
        // Computed after super() has set the name and version, since GetFileName derives the file
        // name from them.
        mFileName = GetFileName();
    }

    @Override
    public String GetFilePath() {
        if (bManifestItem) {
            return super.GetFilePath();
        }
        // With no event id, the file sits directly in the app's files directory.
        if (mConfid == null) {
            return new File(FilesUtil.getDir(), mFileName).getAbsolutePath();
        }
        return FilesUtil.getFile(mConfid, mFileName);
    }

    public boolean DatabaseFileExists() {
        return new File(GetFilePath()).exists();
    }

    public synchronized boolean OpenFile() {
        return OpenFile(GetFilePath());
    }

    /**
     * Opens the database at path (closing one already open). Manifest databases and read-only
     * ones must already exist; the others are created when missing.
     */
    public synchronized boolean OpenFile(String path) {
        // Closing first means a reopen never leaks the previous handle, and a failed open leaves
        // this object closed.
        close();
        File file = new File(path);
        // Example: new NorbeRaDatabase(null, "userprofile.db", false) may create its file, while a
        // manifest "course" item or any read-only database may not.
        boolean mayCreate = !bManifestItem && !bReadOnly;
        if (!file.exists() && !mayCreate) {
            LogUtil.e(TAG, "Database file does not exist: " + path);
            return false;
        }
        File parent = file.getParentFile();
        // CREATE_IF_NECESSARY creates the file but not its folders, so a missing event directory
        // is made first.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        int flags = bReadOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE;
        if (mayCreate) {
            flags |= SQLiteDatabase.CREATE_IF_NECESSARY;
        }
        try {
            mDatabase = SQLiteDatabase.openDatabase(path, null, flags);
            return true;
        } catch (SQLiteException e) {
            // noteError runs before the log, so running out of space during an open also triggers
            // the dialog event.
            noteError(e);
            LogUtil.e(TAG, "Unable to open database " + path + ": " + e.getLocalizedMessage());
            mDatabase = null;
            return false;
        }
    }

    public synchronized boolean isOpen() {
        return mDatabase != null && mDatabase.isOpen();
    }

    public synchronized void close() {
        if (mDatabase != null) {
            // A failing close is only logged, and the handle is dropped either way.
            try {
                mDatabase.close();
            } catch (SQLiteException e) {
                LogUtil.e(TAG, "close: " + e.getLocalizedMessage());
            }
            mDatabase = null;
        }
    }

    /**
     * Whether path is a SQLite database that opens and reads (its schema and an integrity check).
     */
    public static boolean checkDatabaseWithPath(String path) {
        // A missing file returns false without attempting an open, because this open has no create
        // flag.
        if (path == null || !new File(path).exists()) {
            return false;
        }
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            // read-write: SQLite's check of an FTS4 table's index fails on a read-only connection
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            c = db.rawQuery("PRAGMA quick_check", null);
            // quick_check returns a single row "ok" when it finds nothing wrong, and rows
            // describing problems otherwise.
            return c.moveToFirst() && "ok".equalsIgnoreCase(c.getString(0));
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "checkDatabaseWithPath(" + path + "): " + e.getLocalizedMessage());
            return false;
        } finally {
            // The cursor is closed before its database on every path.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Posted on the EventBus when a database first runs out of space; screens show the
     * insufficient-space dialog.
     */
    public static class DisplayInsufficientSpaceDialogEvent {
        public DisplayInsufficientSpaceDialogEvent() {
        }
    }

    /**
     * Only the full-disk and disk-IO exceptions count. The flag is set before posting, so later
     * failures post nothing.
     */
    private static void noteError(Exception e) {
        if (e instanceof SQLiteFullException || e instanceof SQLiteDiskIOException) {
            if (!bDatabaseError_LowDiskSpace) {
                bDatabaseError_LowDiskSpace = true;
                EventBus.getDefault().post(new DisplayInsufficientSpaceDialogEvent());
            }
        }
    }

    private SQLiteDatabase db() {
        // Logs and returns null when the database is closed, and each caller turns that into its
        // own failure value.
        if (mDatabase == null || !mDatabase.isOpen()) {
            LogUtil.e(TAG, "Database not open: " + mFileName);
            return null;
        }
        return mDatabase;
    }

    /**
     * Runs one statement that returns no rows (BEGIN/COMMIT included); false when it fails.
     */
    public boolean Execute(String sql) {
        SQLiteDatabase db = db();
        if (db == null) {
            return false;
        }
        try {
            db.execSQL(sql);
            return true;
        } catch (SQLiteException e) {
            noteError(e);
            LogUtil.sql(TAG, "Execute failed: " + e.getLocalizedMessage() + " : " + sql);
            return false;
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "Execute failed: " + e.getLocalizedMessage() + " : " + sql);
            return false;
        }
    }

    /**
     * The query's cursor (the caller closes it), or null when the query fails.
     */
    public Cursor GetCursor(String sql) {
        return query(sql, null);
    }

    /**
     * The query's cursor with each '?' bound to the matching arg (the caller closes it), or null
     * when the query fails.
     */
    public Cursor GetCursor(String sql, String... args) {
        // An empty vararg array is passed as null, so rawQuery binds nothing.
        return query(sql, args != null && args.length > 0 ? args : null);
    }

    private Cursor query(String sql, String[] args) {
        SQLiteDatabase db = db();
        if (db == null) {
            return null;
        }
        try {
            // The statement is logged before it runs, and a failure also logs it with the error.
            LogUtil.sql(TAG, sql);
            return db.rawQuery(sql, args);
        } catch (SQLiteException e) {
            noteError(e);
            LogUtil.e(TAG, "Query failed: " + e.getLocalizedMessage() + " : " + sql);
            return null;
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "Query failed: " + e.getLocalizedMessage() + " : " + sql);
            return null;
        }
    }

    /**
     * The first column of the first row as text; "" when there is no row, the value is NULL or
     * the query fails.
     */
    public String GetValue(String sql) {
        Cursor c = query(sql, null);
        if (c == null) {
            return "";
        }
        try {
            // A row whose first cell is NULL yields "", the same as no row at all.
            if (c.moveToFirst() && c.getColumnCount() > 0 && !c.isNull(0)) {
                String val = c.getString(0);
                return val != null ? val : "";
            }
            return "";
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "GetValue failed: " + e.getLocalizedMessage());
            return "";
        } finally {
            c.close();
        }
    }

    /**
     * The number a count query returns; 0 when it returns nothing usable.
     */
    public int GetNumItems(String sql) {
        // Example: "12" gives 12 and "12.7" fails integer parsing but gives 12 through the double
        // fallback. "abc" or an empty result gives 0.
        String val = GetValue(sql);
        if (val.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(val.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    /**
     * Appends "ORDER BY" with the non-empty fields unless the query already orders or limits its
     * rows.
     */
    private static String withOrder(String sql, String... fields) {
        // Null or blank fields are skipped. Example: withOrder("SELECT id FROM t", "start", "",
        // "title") gives "SELECT id FROM t ORDER BY start, title".
        StringBuilder order = new StringBuilder();
        for (String f : fields) {
            if (f != null && f.trim().length() > 0) {
                if (order.length() > 0) {
                    order.append(", ");
                }
                order.append(f.trim());
            }
        }
        if (order.length() == 0) {
            return sql;
        }
        // An existing top-level ORDER BY or LIMIT leaves sql unchanged, because appending ORDER BY
        // after a LIMIT would not be valid SQL. An ORDER BY inside a subquery does not count.
        if (hasTopLevel(sql, "ORDER BY") || hasTopLevel(sql, "LIMIT")) {
            return sql;
        }
        return sql + " ORDER BY " + order;
    }

    /**
     * Whether keyword appears in sql outside parentheses and quoted text.
     */
    private static boolean hasTopLevel(String sql, String keyword) {
        // Upper-cased with Locale.US, so a default locale such as Turkish cannot change the
        // letters matched against the keyword.
        String upper = sql.toUpperCase(Locale.US);
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < upper.length(); i++) {
            char ch = upper.charAt(i);
            // Inside a quoted run, only the matching closing quote is looked at, so parentheses
            // and keywords in string literals are ignored.
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (depth == 0 && upper.startsWith(keyword, i)
                    && (i == 0 || !Character.isLetterOrDigit(upper.charAt(i - 1)))
                    && (i + keyword.length() >= upper.length() || !Character.isLetterOrDigit(upper.charAt(i + keyword.length())))) {
                return true;
            }
        }
        return false;
    }

    private static String text(Cursor c, int i) {
        // A column index past the row's width, or a NULL cell, yields "".
        if (i >= c.getColumnCount() || c.isNull(i)) {
            return "";
        }
        String s = c.getString(i);
        return s != null ? s : "";
    }

    /**
     * Fills data from the first row; false when there is no row or the row is not accepted.
     */
    public boolean GetItem(String sql, TableData data) {
        // With an empty order field withOrder leaves sql unchanged, and the first row is read.
        return GetItem(sql, "", 0, data);
    }

    /**
     * Fills data from the row at position start of the query ordered by orderField.
     */
    public boolean GetItem(String sql, String orderField, int start, TableData data) {
        Cursor c = query(withOrder(sql, orderField), null);
        if (c == null) {
            return false;
        }
        try {
            // start is a cursor position. A negative or too-large position makes moveToPosition
            // fail, and the result is false.
            if (c.moveToPosition(start)) {
                return data.Init(c);
            }
            return false;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "GetItem failed: " + e.getLocalizedMessage());
            return false;
        } finally {
            c.close();
        }
    }

    /**
     * Each row as a map of column name to text.
     */
    public int GetItemList(String sql, ArrayList<Map<String, String>> list) {
        Cursor c = query(sql, null);
        if (c == null) {
            return 0;
        }
        int count = 0;
        try {
            // Names are read once, and each row map is keyed by them. Two columns with the same
            // name collapse to the later one.
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], text(c, i));
                }
                // Rows are appended to whatever the list already holds, and the count covers only
                // this call's rows.
                list.add(row);
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Fills the objects already in list, in order, from the rows starting at position start of
     * the query ordered by orderField; at most max rows (and no more than list holds). Returns how
     * many objects were filled.
     */
    public int GetItemList(String sql, String orderField, int start, int max, List<? extends TableData> list) {
        return fillList(withOrder(sql, orderField), start, max, list);
    }

    /**
     * As above, ordered by up to three fields.
     */
    public int GetItemList(String sql, String orderField1, String orderField2, String orderField3, int start, int max, List<? extends TableData> list) {
        return fillList(withOrder(sql, orderField1, orderField2, orderField3), start, max, list);
    }

    private int fillList(String sql, int start, int max, List<? extends TableData> list) {
        // Example: max 20 with a list of 10 objects gives a limit of 10. A limit of 0 or less
        // returns before any query runs.
        int limit = Math.min(max, list.size());
        if (limit <= 0) {
            return 0;
        }
        Cursor c = query(sql, null);
        if (c == null) {
            return 0;
        }
        int count = 0;
        try {
            // A negative start is treated as 0, and a start beyond the last row fills nothing.
            if (!c.moveToPosition(Math.max(start, 0))) {
                return 0;
            }
            do {
                // count advances only when Init accepts the row, so a rejected row leaves the same
                // object to be filled by the next one. The loop stops at the limit or when the
                // rows run out.
                if (list.get(count).Init(c)) {
                    count++;
                }
            } while (count < limit && c.moveToNext());
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "GetItemList failed: " + e.getLocalizedMessage());
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Adds a new object of prototype's class for each accepted row. errMsg[0] receives the error
     * when the query fails.
     */
    @SuppressWarnings("unchecked")
    public <T extends TableData> int GetItemList2(String sql, ArrayList<T> list, T prototype, String[] errMsg) {
        Cursor c = query(sql, null);
        if (c == null) {
            if (errMsg != null && errMsg.length > 0) {
                errMsg[0] = "Query failed: " + sql;
            }
            return 0;
        }
        int count = 0;
        try {
            while (c.moveToNext()) {
                // Each object comes from the prototype class's no-argument constructor by
                // reflection. If that fails, the catch below stops the loop, records the error in
                // errMsg and returns the rows added so far.
                T item = (T) prototype.getClass().newInstance();
                if (item.Init(c)) {
                    list.add(item);
                    count++;
                }
            }
        } catch (Exception e) {
            if (errMsg != null && errMsg.length > 0) {
                errMsg[0] = "GetItemList2: " + e.getLocalizedMessage();
            }
            LogUtil.e(TAG, "GetItemList2 failed: " + e.getLocalizedMessage());
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * The first column of each row, added to list (cleared first). True when the query ran.
     */
    public boolean GetList(String sql, List<String> list) {
        return GetList(sql, list, true);
    }

    /**
     * The first column of each row added to list; bClear empties the list first, otherwise the
     * rows are appended to what it holds. True when the query ran.
     */
    public boolean GetList(String sql, List<String> list, boolean bClear) {
        // The list is cleared before the failure check, so a failed query with bClear set leaves
        // the list empty.
        Cursor c = query(sql, null);
        if (bClear) {
            list.clear();
        }
        if (c == null) {
            return false;
        }
        try {
            while (c.moveToNext()) {
                list.add(text(c, 0));
            }
            return true;
        } finally {
            c.close();
        }
    }

    public boolean GetList(String sql, String orderField, ArrayList<String> list, boolean bClear) {
        return GetList(withOrder(sql, orderField), list, bClear);
    }

    /**
     * Ordered by orderField, then by the next two fields (AgendaTable.SearchTimeIds/SearchInTimeIds
     * get "start", sessnum/title, title/sessnum from the session data sources).
     */
    public boolean GetList(String sql, String orderField, String startLimit, String maxItems, ArrayList<String> list, boolean bClear) {
        return GetList(withOrder(sql, orderField, startLimit, maxItems), list, bClear);
    }

    /**
     * The first four columns of each row, one list per column (appended). True when the query ran.
     */
    public boolean GetList(String sql, ArrayList<String> l1, ArrayList<String> l2, ArrayList<String> l3, ArrayList<String> l4) {
        // True whenever the query ran, even if it returned no rows.
        return getColumns(sql, l1, l2, l3, l4) >= 0;
    }

    /**
     * Appends column i of every row to lists[i]; returns the number of rows, -1 when the query
     * fails.
     */
    @SafeVarargs
    private final int getColumns(String sql, List<String>... lists) {
        Cursor c = query(sql, null);
        if (c == null) {
            return -1;
        }
        int count = 0;
        try {
            while (c.moveToNext()) {
                for (int i = 0; i < lists.length; i++) {
                    // A list beyond the row's column count receives "" for every row through
                    // text().
                    lists[i].add(text(c, i));
                }
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    public int GetTwoLists(String sql, List<String> l1, List<String> l2) {
        // The -1 failure value becomes 0, so these helpers cannot tell a failed query from an
        // empty result.
        return Math.max(getColumns(sql, l1, l2), 0);
    }

    public int GetThreeLists(String sql, ArrayList<String> l1, ArrayList<String> l2, ArrayList<String> l3) {
        return Math.max(getColumns(sql, l1, l2, l3), 0);
    }

    public int GetFourLists(String sql, ArrayList<String> l1, ArrayList<String> l2, ArrayList<String> l3, ArrayList<String> l4) {
        return Math.max(getColumns(sql, l1, l2, l3, l4), 0);
    }

    public int GetFiveLists(String sql, ArrayList<String> l1, ArrayList<String> l2, ArrayList<String> l3, ArrayList<String> l4, ArrayList<String> l5) {
        return Math.max(getColumns(sql, l1, l2, l3, l4, l5), 0);
    }

    public int GetSixLists(String sql, ArrayList<String> l1, ArrayList<String> l2, ArrayList<String> l3, ArrayList<String> l4, ArrayList<String> l5, ArrayList<String> l6) {
        return Math.max(getColumns(sql, l1, l2, l3, l4, l5, l6), 0);
    }

    /**
     * Puts the first column of each row as key and the second (or, for a one-column query, the
     * first again) as value. Returns the number of rows.
     */
    public int GetMap(String sql, Map<String, String> map) {
        Cursor c = query(sql, null);
        if (c == null) {
            return 0;
        }
        int count = 0;
        try {
            while (c.moveToNext()) {
                String key = text(c, 0);
                // A repeated key overwrites the earlier value, but every row is still counted.
                // Example: rows (a,1) and (a,2) leave {a=2} and return 2.
                map.put(key, c.getColumnCount() > 1 ? text(c, 1) : key);
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    private static ContentValues values(List<String> fields, List<String> vals, ContentValues cv) {
        // Pairs beyond the shorter list are ignored, and every value is stored as a string.
        int n = Math.min(fields.size(), vals.size());
        for (int i = 0; i < n; i++) {
            cv.put(fields.get(i), vals.get(i));
        }
        return cv;
    }

    private boolean insert(String table, ContentValues cv) {
        SQLiteDatabase db = db();
        if (db == null) {
            return false;
        }
        try {
            // insertOrThrow makes constraint failures throw, so they reach noteError and the log
            // instead of only returning -1.
            return db.insertOrThrow(table, null, cv) != -1;
        } catch (SQLiteException e) {
            noteError(e);
            LogUtil.sql(TAG, "Insert into " + table + " failed: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Inserts one row; false when it fails (for example on a duplicate key).
     */
    public boolean InsertItem(String table, ArrayList<String> fields, ArrayList<String> vals) {
        return insert(table, values(fields, vals, new ContentValues()));
    }

    /**
     * Inserts one row made of both field/value lists.
     */
    public boolean InsertItem(String table, ArrayList<String> fields1, ArrayList<String> vals1, ArrayList<String> fields2, ArrayList<String> vals2) {
        // Both pairs fill the same ContentValues, so a field named in both lists takes its value
        // from the second pair.
        ContentValues cv = values(fields1, vals1, new ContentValues());
        return insert(table, values(fields2, vals2, cv));
    }

    /**
     * Inserts the row item describes (its GetFieldList/GetValList).
     */
    public boolean InsertItem(String table, TableData item) {
        ArrayList<String> fields = item.GetFieldList();
        ArrayList<String> vals = item.GetValList();
        // Null lists from the item return false before the database is touched.
        if (fields == null || vals == null) {
            return false;
        }
        return insert(table, values(fields, vals, new ContentValues()));
    }

    /**
     * args is filled in place and must have whereFields.size() slots. A missing value binds as "".
     * Example: fields [id, day] with values [7] give "id=? AND day=?" and args ["7", ""].
     */
    private static String where(List<String> whereFields, String[] args, List<String> whereVals) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < whereFields.size(); i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append(whereFields.get(i)).append("=?");
            args[i] = i < whereVals.size() ? whereVals.get(i) : "";
        }
        return sb.toString();
    }

    /**
     * Sets the update fields on the rows matching every where field; true when a row changed.
     */
    public boolean UpdateItem(String table, ArrayList<String> updateFields, ArrayList<String> updateVals, ArrayList<String> whereFields, ArrayList<String> whereVals) {
        SQLiteDatabase db = db();
        if (db == null) {
            return false;
        }
        String[] args = new String[whereFields.size()];
        String clause = where(whereFields, args, whereVals);
        try {
            // An empty where list passes a null clause, which updates every row of the table.
            return db.update(table, values(updateFields, updateVals, new ContentValues()),
                    clause.length() > 0 ? clause : null, args.length > 0 ? args : null) > 0;
        } catch (SQLiteException e) {
            noteError(e);
            LogUtil.sql(TAG, "Update of " + table + " failed: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Deletes the rows matching every where field; true when a row was deleted.
     */
    public boolean DeleteItem(String table, ArrayList<String> whereFields, ArrayList<String> whereVals) {
        SQLiteDatabase db = db();
        if (db == null) {
            return false;
        }
        String[] args = new String[whereFields.size()];
        String clause = where(whereFields, args, whereVals);
        try {
            // An empty where list passes a null clause, which deletes every row of the table.
            return db.delete(table, clause.length() > 0 ? clause : null, args.length > 0 ? args : null) > 0;
        } catch (SQLiteException e) {
            noteError(e);
            LogUtil.sql(TAG, "Delete from " + table + " failed: " + e.getLocalizedMessage());
            return false;
        }
    }
}
