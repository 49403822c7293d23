// A stand-in for Android's contacts provider (authority "com.android.contacts"), for tests.
// Robolectric has no contacts provider; this one keeps raw contacts, data rows and groups in an
// in-memory SQLite database and serves only the URIs the app uses, plus inserts so tests can
// add contacts, phone numbers, groups, group memberships and photos through the ContentResolver.
//
// Register in a Robolectric test with
//     Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
//
// URIs (all under content://com.android.contacts):
//   raw_contacts, raw_contacts/#   query, insert, update, delete (deleting removes the data rows)
//   data, data/#                   query, insert, update, delete; view of every data row joined
//                                  with its raw contact (contact_id, display_name, sort_key,
//                                  photo_id added)
//   data/phones, data/phones/#     query, insert, update, delete; the data view limited to
//                                  mimetype phone_v2, with "number" as an alias of data1
//   groups, groups/#               query, insert, update, delete (_id, title, ...)
//   contacts/#/photo               query: the contact's photo row (data15 = Photo.PHOTO blob),
//                                  as read by Contacts.openContactPhotoInputStream
// Selection, selectionArgs and sortOrder are passed to SQLite verbatim, so raw column names and
// SQL functions in a selection (REPLACE(data1,' ','') LIKE ?) work as on a device.
// Columns not in a table are dropped from inserted or updated values.
package provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsStubProvider extends ContentProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY; // "com.android.contacts"

    private static final int RAW_CONTACTS = 1, RAW_CONTACT_ID = 2, DATA = 3, DATA_ID = 4,
            PHONES = 5, PHONES_ID = 6, GROUPS = 7, GROUP_ID = 8, CONTACT_PHOTO = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUP_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
    }

    private static final Set<String> RAW_CONTACT_COLUMNS = new HashSet<>(Arrays.asList(
            "_id", "contact_id", "display_name", "sort_key", "account_name", "account_type",
            "starred", "deleted"));
    private static final Set<String> DATA_COLUMNS = new HashSet<>(Arrays.asList(
            "_id", "raw_contact_id", "mimetype", "is_primary", "is_super_primary",
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9",
            "data10", "data11", "data12", "data13", "data14", "data15"));
    private static final Set<String> GROUP_COLUMNS = new HashSet<>(Arrays.asList(
            "_id", "title", "notes", "account_name", "account_type", "group_visible", "deleted"));

    private SQLiteDatabase db;
    // Robolectric never calls shutdown(), so a new instance closes the database of the one it
    // replaces (one per test); otherwise each leaked database logs a CloseGuard warning.
    private static SQLiteDatabase previousDb;

    @Override
    public boolean onCreate() {
        synchronized (ContactsStubProvider.class) {
            if (previousDb != null && previousDb.isOpen()) previousDb.close();
            previousDb = db = SQLiteDatabase.create(null); // in-memory, one per provider instance
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, display_name TEXT, sort_key TEXT,"
                + " account_name TEXT, account_type TEXT,"
                + " starred INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
        data.append(", data15 BLOB)");
        db.execSQL(data.toString());
        db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT, notes TEXT, account_name TEXT, account_type TEXT,"
                + " group_visible INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
        // Every data row with its contact: photo_id is the contact's first photo data row that
        // holds a blob (null when the contact has none), as Phone.PHOTO_ID on a device.
        StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT d._id AS _id,"
                + " d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
                + " r.display_name AS display_name, r.sort_key AS sort_key,"
                + " (SELECT MIN(p._id) FROM data p JOIN raw_contacts pr ON p.raw_contact_id = pr._id"
                + " WHERE pr.contact_id = r.contact_id AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "'"
                + " AND p.data15 IS NOT NULL) AS photo_id,"
                + " r.starred AS starred, d.mimetype AS mimetype,"
                + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary");
        for (int i = 1; i <= 15; i++) view.append(", d.data").append(i).append(" AS data").append(i);
        view.append(" FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0");
        db.execSQL(view.toString());
        db.execSQL("CREATE VIEW view_phone AS SELECT *, data1 AS number FROM view_data"
                + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public void shutdown() {
        if (db != null) db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String source;
        switch (match(uri)) {
            case RAW_CONTACTS: source = "raw_contacts"; break;
            case RAW_CONTACT_ID: source = "raw_contacts"; selection = withId(uri, selection); break;
            case DATA: source = "view_data"; break;
            case DATA_ID: source = "view_data"; selection = withId(uri, selection); break;
            case PHONES: source = "view_phone"; break;
            case PHONES_ID: source = "view_phone"; selection = withId(uri, selection); break;
            case GROUPS: source = "contact_groups"; break;
            case GROUP_ID: source = "contact_groups"; selection = withId(uri, selection); break;
            case CONTACT_PHOTO:
                source = "view_data";
                long contactId = Long.parseLong(uri.getPathSegments().get(1));
                selection = and("contact_id = " + contactId + " AND _id = photo_id", selection);
                break;
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        Cursor c = db.query(source, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        Uri base;
        switch (match(uri)) {
            case RAW_CONTACTS:
                base = ContactsContract.RawContacts.CONTENT_URI;
                keep(v, RAW_CONTACT_COLUMNS);
                if (!v.containsKey("sort_key") && v.getAsString("display_name") != null)
                    v.put("sort_key", v.getAsString("display_name"));
                id = db.insertOrThrow("raw_contacts", null, v);
                // Without an explicit contact_id each raw contact is its own contact.
                if (v.getAsLong("contact_id") == null)
                    db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
                break;
            case PHONES:
                v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                // fall through
            case DATA:
                base = uri;
                if (v.containsKey("number") && !v.containsKey("data1"))
                    v.put("data1", v.getAsString("number"));
                keep(v, DATA_COLUMNS);
                Long raw = v.getAsLong("raw_contact_id");
                if (raw == null || v.getAsString("mimetype") == null)
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                id = db.insertOrThrow("data", null, v);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype")))
                    applyName(raw, v);
                break;
            case GROUPS:
                base = ContactsContract.Groups.CONTENT_URI;
                keep(v, GROUP_COLUMNS);
                id = db.insertOrThrow("contact_groups", null, v);
                break;
            default: throw new IllegalArgumentException("Unsupported URI for insert: " + uri);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        db.beginTransaction();
        try {
            switch (match(uri)) {
                case RAW_CONTACT_ID:
                    selection = withId(uri, selection);
                    // fall through
                case RAW_CONTACTS:
                    db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
                            + where(selection) + ")", args(selectionArgs));
                    count = db.delete("raw_contacts", selection, selectionArgs);
                    break;
                case DATA_ID:
                    selection = withId(uri, selection);
                    // fall through
                case DATA:
                    count = deleteDataRows("view_data", selection, selectionArgs);
                    break;
                case PHONES_ID:
                    selection = withId(uri, selection);
                    // fall through
                case PHONES:
                    count = deleteDataRows("view_phone", selection, selectionArgs);
                    break;
                case GROUP_ID:
                    selection = withId(uri, selection);
                    // fall through
                case GROUPS:
                    db.execSQL("DELETE FROM data WHERE mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE
                            + "' AND data1 IN (SELECT _id FROM contact_groups" + where(selection) + ")",
                            args(selectionArgs));
                    count = db.delete("contact_groups", selection, selectionArgs);
                    break;
                default: throw new IllegalArgumentException("Unsupported URI for delete: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = new ContentValues(values);
        int count;
        switch (match(uri)) {
            case RAW_CONTACT_ID:
                selection = withId(uri, selection);
                // fall through
            case RAW_CONTACTS:
                keep(v, RAW_CONTACT_COLUMNS);
                count = db.update("raw_contacts", v, selection, selectionArgs);
                break;
            case DATA_ID: case PHONES_ID:
                selection = withId(uri, selection);
                // fall through
            case DATA: case PHONES:
                keep(v, DATA_COLUMNS);
                String view = match(uri) == PHONES || match(uri) == PHONES_ID ? "view_phone" : "view_data";
                count = db.update("data", v, "_id IN (SELECT _id FROM " + view + where(selection) + ")",
                        selectionArgs);
                break;
            case GROUP_ID:
                selection = withId(uri, selection);
                // fall through
            case GROUPS:
                keep(v, GROUP_COLUMNS);
                count = db.update("contact_groups", v, selection, selectionArgs);
                break;
            default: throw new IllegalArgumentException("Unsupported URI for update: " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case RAW_CONTACTS: return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACT_ID: return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case DATA: return ContactsContract.Data.CONTENT_TYPE;
            case PHONES: return Phone.CONTENT_TYPE;
            case PHONES_ID: return Phone.CONTENT_ITEM_TYPE;
            case GROUPS: return ContactsContract.Groups.CONTENT_TYPE;
            case GROUP_ID: return ContactsContract.Groups.CONTENT_ITEM_TYPE;
            case CONTACT_PHOTO: return "image/jpeg";
            default: return null;
        }
    }

    // ---- helpers for tests: each goes through the ContentResolver, so the provider must be set up.

    /** Adds a contact with a name and one phone row per number; returns the raw contact id. */
    public static long addContact(ContentResolver cr, String name, String... numbers) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
        v.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        for (String number : numbers) addPhone(cr, raw, number);
        return raw;
    }

    /** Adds a phone data row to a raw contact; returns the data row id (Phone._ID). */
    public static long addPhone(ContentResolver cr, long rawContactId, String number) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        return ContentUris.parseId(cr.insert(ContactsContract.Data.CONTENT_URI, v));
    }

    /** Adds a group with the given title; returns its _id. */
    public static long addGroup(ContentResolver cr, String title) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Groups.TITLE, title);
        return ContentUris.parseId(cr.insert(ContactsContract.Groups.CONTENT_URI, v));
    }

    /** Makes a raw contact a member of a group; returns the membership data row id. */
    public static long addToGroup(ContentResolver cr, long rawContactId, long groupId) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        v.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        v.put(GroupMembership.GROUP_ROW_ID, groupId);
        return ContentUris.parseId(cr.insert(ContactsContract.Data.CONTENT_URI, v));
    }

    /** Stores a photo (e.g. PNG/JPEG bytes) for a raw contact; returns the photo data row id. */
    public static long setPhoto(ContentResolver cr, long rawContactId, byte[] photo) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        v.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        v.put(Photo.PHOTO, photo);
        return ContentUris.parseId(cr.insert(ContactsContract.Data.CONTENT_URI, v));
    }

    // ---- internals

    private static int match(Uri uri) {
        return MATCHER.match(uri);
    }

    /** Sets the raw contact's display_name from a StructuredName row; sort_key follows it unless set apart. */
    private void applyName(long raw, ContentValues v) {
        String name = v.getAsString(StructuredName.DISPLAY_NAME);
        if (name == null) {
            String given = v.getAsString(StructuredName.GIVEN_NAME);
            String family = v.getAsString(StructuredName.FAMILY_NAME);
            name = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
        }
        db.execSQL("UPDATE raw_contacts SET sort_key = CASE WHEN sort_key IS NULL"
                        + " OR sort_key = display_name THEN ? ELSE sort_key END, display_name = ? WHERE _id = ?",
                new Object[]{name, name, raw});
    }

    private int deleteDataRows(String view, String selection, String[] selectionArgs) {
        return db.delete("data", "_id IN (SELECT _id FROM " + view + where(selection) + ")", selectionArgs);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static void keep(ContentValues v, Set<String> columns) {
        List<String> drop = new ArrayList<>();
        for (String key : v.keySet()) if (!columns.contains(key)) drop.add(key);
        for (String key : drop) v.remove(key);
    }

    private static String withId(Uri uri, String selection) {
        return and("_id = " + ContentUris.parseId(uri), selection);
    }

    private static String and(String clause, String selection) {
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
    }

    private static String where(String selection) {
        return TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
    }

    private static Object[] args(String[] selectionArgs) {
        return selectionArgs == null ? new Object[0] : selectionArgs;
    }
}
