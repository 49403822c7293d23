// A test stand-in for Android's SMS provider (authority "sms"), which Robolectric lacks.
// It keeps messages in an in-memory SQLite table (_id, thread_id, address, person, date, read,
// body, type) and serves content://sms (every message) and content://sms/inbox (type 1 only).
// An inserted message joins the thread of an earlier message from its address, else a new one.
// Register in a Robolectric test with
//     Robolectric.setupContentProvider(SmsStubProvider.class, "sms");
package provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;

public class SmsStubProvider extends SqliteStubProvider {
    public SmsStubProvider() {
        super("sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, read INTEGER, body TEXT, type INTEGER)");
    }

    @Override
    protected String where(Uri uri) {
        return "inbox".equals(uri.getLastPathSegment()) ? "type = 1" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("thread_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT thread_id FROM sms"
                + " WHERE address = ? ORDER BY _id LIMIT 1), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
                new String[]{values.getAsString("address")}));
        return super.insert(uri, values);
    }

    /** Test helper: adds an inbox message through the ContentResolver; returns its _id. */
    public static long addInboxSms(ContentResolver cr, String address, String body, long date, boolean read) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", read ? 1 : 0);
        v.put("type", 1);
        return ContentUris.parseId(cr.insert(Uri.parse("content://sms/inbox"), v));
    }
}
