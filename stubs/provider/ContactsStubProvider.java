// A test stand-in for Android's contacts provider (authority "com.android.contacts"), which
// Robolectric lacks. It keeps raw contacts (each its own contact), data rows and groups in an
// in-memory SQLite database and serves, under content://com.android.contacts:
//   raw_contacts       query, insert, delete (deleting removes the contact's data rows)
//   data               insert, delete; query reads every data row joined with its contact
//                      (contact_id, display_name, sort_key, photo_id: its first photo row)
//   data/phones        query: the data rows of mimetype phone_v2
//   groups             query, insert (_id, title)
//   contacts/#/photo   query: the contact's photo row (data15 = Photo.PHOTO), as read by
//                      Contacts.openContactPhotoInputStream
// Register in a Robolectric test with
//     Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
package provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

public class ContactsStubProvider extends SqliteStubProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY; // "com.android.contacts"

    public ContactsStubProvider() {
        super("data", "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT, data1 TEXT, data15 BLOB,"
                        + " raw_contact_id INTEGER REFERENCES raw_contacts ON DELETE CASCADE)",
                "PRAGMA foreign_keys = ON",
                "CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)",
                "CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, display_name,"
                        + " display_name AS sort_key, (SELECT MIN(_id) FROM data p WHERE mimetype = '"
                        + Photo.CONTENT_ITEM_TYPE + "' AND p.raw_contact_id = data.raw_contact_id) AS photo_id"
                        + " FROM data JOIN raw_contacts r ON raw_contact_id = r._id");
    }

    @Override
    protected String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        return first.equals("raw_contacts") ? first : first.equals("groups") ? "contact_groups" : super.table(uri);
    }

    @Override
    protected String view(Uri uri) {
        String table = table(uri);
        return table.equals("data") ? "view_data" : table;
    }

    @Override
    protected String where(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("contacts")) return "contact_id = ? AND _id = photo_id";
        return path.size() > 1 ? "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" : null; // data/phones
    }

    @Override
    protected String[] whereArgs(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.get(0).equals("contacts") ? new String[]{path.get(1)} : super.whereArgs(uri);
    }

    // ---- helpers for tests: each goes through the ContentResolver, so the provider must be set up.

    /** Adds a contact with a name and one phone row per number; returns the raw contact id. */
    public static long addContact(ContentResolver cr, String name, String... numbers) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        addData(cr, raw, StructuredName.CONTENT_ITEM_TYPE, name, null);
        for (String number : numbers) addData(cr, raw, Phone.CONTENT_ITEM_TYPE, number, null);
        return raw;
    }

    /** Adds a group with the given title; returns its _id. */
    public static long addGroup(ContentResolver cr, String title) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Groups.TITLE, title);
        return ContentUris.parseId(cr.insert(ContactsContract.Groups.CONTENT_URI, v));
    }

    /** Makes a raw contact a member of a group; returns the membership data row id. */
    public static long addToGroup(ContentResolver cr, long rawContactId, long groupId) {
        return addData(cr, rawContactId, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId), null);
    }

    /** Stores a photo (e.g. PNG/JPEG bytes) for a raw contact; returns the photo data row id. */
    public static long setPhoto(ContentResolver cr, long rawContactId, byte[] photo) {
        return addData(cr, rawContactId, Photo.CONTENT_ITEM_TYPE, null, photo);
    }

    /** Adds a data row; data1 is the name, number or group id, data15 the photo. */
    private static long addData(ContentResolver cr, long rawContactId, String mimetype, String data1, byte[] data15) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        v.put(Data.MIMETYPE, mimetype);
        v.put("data1", data1);
        v.put("data15", data15);
        return ContentUris.parseId(cr.insert(Data.CONTENT_URI, v));
    }
}
