// The shared part of the test stand-ins for Android's contacts, call log and SMS providers: each
// keeps its rows in an in-memory SQLite database made from its schema, and serves query, insert,
// update and delete on the table (or, for queries, view) its URI names, with the URI's own
// condition ANDed before the caller's selection (and its parameters before the caller's). Selection, selectionArgs and sortOrder reach
// SQLite verbatim, so a limit appended to the sort order ("date DESC limit 0,50") pages the result.
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SqliteStubProvider extends ContentProvider {
    // Robolectric never calls shutdown(), so a new instance closes the database of the one it
    // replaces (one per test); otherwise each leaked database logs a CloseGuard warning. Keyed by
    // schema, so that each kind of provider (a test's subclass too) replaces only its own kind.
    private static final Map<String, SQLiteDatabase> OPEN = new HashMap<>();

    private final String table;
    private final String[] schema;
    protected SQLiteDatabase db;

    /** table: the one every URI names unless table(Uri) says otherwise; schema: the SQL making the database. */
    protected SqliteStubProvider(String table, String... schema) {
        this.table = table;
        this.schema = schema;
    }

    /** The table a URI reads and writes. */
    protected String table(Uri uri) {
        return table;
    }

    /** What a query of the URI reads: its table unless a view stands in for it. */
    protected String view(Uri uri) {
        return table(uri);
    }

    /** The condition the URI itself puts on the rows, or null. */
    protected String where(Uri uri) {
        return null;
    }

    /** The values of where(uri)'s "?" parameters, taken from the URI. */
    protected String[] whereArgs(Uri uri) {
        return new String[0];
    }

    @Override
    public boolean onCreate() {
        synchronized (OPEN) {
            SQLiteDatabase previous = OPEN.put(schema[0], db = SQLiteDatabase.create(null));
            if (previous != null) previous.close();
        }
        for (String sql : schema) db.execSQL(sql);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(view(uri), projection, selection(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private String selection(Uri uri, String selection) {
        String own = where(uri);
        return own == null ? selection : TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        String[] own = whereArgs(uri);
        if (own.length == 0) return selectionArgs;
        List<String> all = new ArrayList<>(Arrays.asList(own));
        if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }
}
