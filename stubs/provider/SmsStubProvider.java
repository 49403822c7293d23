// A stand-in for Android's SMS provider (authority "sms"), for tests.
// Robolectric has no SMS provider; this one keeps messages in an in-memory SQLite table
// (_id, thread_id, address, person, date, read, body, type) and serves
//   content://sms, content://sms/#              every message
//   content://sms/inbox, content://sms/inbox/#  only type 1 (inbox); an insert here sets type 1
// for query, insert, update and delete. Selection, selectionArgs and sortOrder reach SQLite
// verbatim (the app deletes with "thread_id=3" or a null selection).
// On insert, a missing thread_id is taken from an earlier message with the same address, or a
// new thread id is given; a missing date is now, read defaults to 0 and type to 1.
//
// Register in a Robolectric test with
//     Robolectric.setupContentProvider(SmsStubProvider.class, "sms");
package provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmsStubProvider extends ContentProvider {
    public static final String AUTHORITY = "sms";
    public static final Uri CONTENT_URI = Uri.parse("content://sms");
    public static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
    public static final int TYPE_INBOX = 1;

    private static final int ALL = 1, ALL_ID = 2, INBOX = 3, INBOX_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, null, ALL);
        MATCHER.addURI(AUTHORITY, "#", ALL_ID);
        MATCHER.addURI(AUTHORITY, "inbox", INBOX);
        MATCHER.addURI(AUTHORITY, "inbox/#", INBOX_ID);
    }

    private static final Set<String> COLUMNS = new HashSet<>(Arrays.asList(
            "_id", "thread_id", "address", "person", "date", "read", "body", "type"));

    private SQLiteDatabase db;
    // Robolectric never calls shutdown(), so a new instance closes the database of the one it
    // replaces (one per test); otherwise each leaked database logs a CloseGuard warning.
    private static SQLiteDatabase previousDb;

    @Override
    public boolean onCreate() {
        synchronized (SmsStubProvider.class) {
            if (previousDb != null && previousDb.isOpen()) previousDb.close();
            previousDb = db = SQLiteDatabase.create(null); // in-memory, one per provider instance
        }
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, read INTEGER NOT NULL DEFAULT 0,"
                + " body TEXT, type INTEGER NOT NULL DEFAULT 1)");
        return true;
    }

    @Override
    public void shutdown() {
        if (db != null) db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c = db.query("sms", projection, selection(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = MATCHER.match(uri);
        if (m != ALL && m != INBOX) throw new IllegalArgumentException("Unsupported URI for insert: " + uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        keep(v);
        if (m == INBOX) v.put("type", TYPE_INBOX);
        if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
        if (v.getAsLong("thread_id") == null) v.put("thread_id", threadFor(v.getAsString("address")));
        long id = db.insertOrThrow("sms", null, v);
        notifyChange(uri);
        return ContentUris.withAppendedId(m == INBOX ? INBOX_URI : CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("sms", selection(uri, selection), selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = new ContentValues(values);
        keep(v);
        int count = db.update("sms", v, selection(uri, selection), selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ALL: case INBOX: return "vnd.android.cursor.dir/sms";
            case ALL_ID: case INBOX_ID: return "vnd.android.cursor.item/sms";
            default: return null;
        }
    }

    /** Test helper: adds an inbox message through the ContentResolver; returns its _id. */
    public static long addInboxSms(ContentResolver cr, String address, String body, long date, boolean read) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", read ? 1 : 0);
        return ContentUris.parseId(cr.insert(INBOX_URI, v));
    }

    /** Thread of an earlier message from the same address, else one past the highest thread id. */
    private long threadFor(String address) {
        if (address != null) {
            try (Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE address = ? AND thread_id IS NOT NULL"
                    + " ORDER BY _id LIMIT 1", new String[]{address})) {
                if (c.moveToFirst()) return c.getLong(0);
            }
        }
        return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null);
    }

    private static String selection(Uri uri, String selection) {
        String clause;
        switch (MATCHER.match(uri)) {
            case ALL: return selection;
            case ALL_ID: clause = "_id = " + ContentUris.parseId(uri); break;
            case INBOX: clause = "type = " + TYPE_INBOX; break;
            case INBOX_ID: clause = "type = " + TYPE_INBOX + " AND _id = " + ContentUris.parseId(uri); break;
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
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
