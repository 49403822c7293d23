// A stand-in for Android's call log provider (authority "call_log"), for tests.
// Robolectric has no call log provider; this one keeps calls in an in-memory SQLite table
// (_id, number, name, type, date, duration, new, is_read) and serves content://call_log/calls
// and content://call_log/calls/# for query, insert, update and delete.
//
// Register in a Robolectric test with
//     Robolectric.setupContentProvider(CallLogStubProvider.class, CallLog.AUTHORITY);
//
// Selection, selectionArgs and sortOrder reach SQLite verbatim. The sortOrder becomes the
// ORDER BY text, so a limit appended to it, as the app does ("date DESC limit 0,50"), pages the
// result as on a device. A null sortOrder means CallLog.Calls.DEFAULT_SORT_ORDER ("date DESC").
// Columns not in the table are dropped from inserted or updated values.
package provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallLogStubProvider extends ContentProvider {
    public static final String AUTHORITY = CallLog.AUTHORITY; // "call_log"

    private static final int CALLS = 1, CALL_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calls", CALLS);
        MATCHER.addURI(AUTHORITY, "calls/#", CALL_ID);
    }

    private static final Set<String> COLUMNS = new HashSet<>(Arrays.asList(
            "_id", "number", "name", "type", "date", "duration", "new", "is_read"));

    private SQLiteDatabase db;
    // Robolectric never calls shutdown(), so a new instance closes the database of the one it
    // replaces (one per test); otherwise each leaked database logs a CloseGuard warning.
    private static SQLiteDatabase previousDb;

    @Override
    public boolean onCreate() {
        synchronized (CallLogStubProvider.class) {
            if (previousDb != null && previousDb.isOpen()) previousDb.close();
            previousDb = db = SQLiteDatabase.create(null); // in-memory, one per provider instance
        }
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " name TEXT, type INTEGER, date INTEGER, duration INTEGER,"
                + " new INTEGER NOT NULL DEFAULT 1, is_read INTEGER)");
        return true;
    }

    @Override
    public void shutdown() {
        if (db != null) db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        selection = selection(uri, selection);
        if (TextUtils.isEmpty(sortOrder)) sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
        Cursor c = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) throw new IllegalArgumentException("Unsupported URI for insert: " + uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        keep(v);
        if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
        long id = db.insertOrThrow("calls", null, v);
        notifyChange(uri);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("calls", selection(uri, selection), selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = new ContentValues(values);
        keep(v);
        int count = db.update("calls", v, selection(uri, selection), selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALLS: return CallLog.Calls.CONTENT_TYPE;
            case CALL_ID: return CallLog.Calls.CONTENT_ITEM_TYPE;
            default: return null;
        }
    }

    /** Test helper: adds one call through the ContentResolver; returns its _id. */
    public static long addCall(ContentResolver cr, String number, String cachedName, int type,
                               long date, long durationSeconds, boolean isNew) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.CACHED_NAME, cachedName);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, durationSeconds);
        v.put(CallLog.Calls.NEW, isNew ? 1 : 0);
        return ContentUris.parseId(cr.insert(CallLog.Calls.CONTENT_URI, v));
    }

    private static String selection(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case CALLS: return selection;
            case CALL_ID:
                String id = "_id = " + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static void keep(ContentValues v) {
        List<String> drop = new ArrayList<>();
        for (String key : v.keySet()) if (!COLUMNS.contains(key)) drop.add(key);
        for (String key : drop) v.remove(key);
    }
}
