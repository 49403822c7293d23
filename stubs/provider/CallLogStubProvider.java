// A test stand-in for Android's call log provider (authority "call_log"), which Robolectric lacks.
// It keeps calls in an in-memory SQLite table (_id, number, name, type, date, duration, new) and
// serves content://call_log/calls. Register in a Robolectric test with
//     Robolectric.setupContentProvider(CallLogStubProvider.class, CallLog.AUTHORITY);
package provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog.Calls;

public class CallLogStubProvider extends SqliteStubProvider {
    public CallLogStubProvider() {
        super("calls", "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                + " type INTEGER, date INTEGER, duration INTEGER, new INTEGER)");
    }

    /** Test helper: adds one call through the ContentResolver; returns its _id. */
    public static long addCall(ContentResolver cr, String number, String cachedName, int type,
                               long date, long durationSeconds, boolean isNew) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.CACHED_NAME, cachedName);
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, date);
        v.put(Calls.DURATION, durationSeconds);
        v.put(Calls.NEW, isNew ? 1 : 0);
        return ContentUris.parseId(cr.insert(Calls.CONTENT_URI, v));
    }
}
