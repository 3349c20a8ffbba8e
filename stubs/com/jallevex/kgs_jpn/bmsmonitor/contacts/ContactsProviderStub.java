package com.jallevex.kgs_jpn.bmsmonitor.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's contacts provider (authority ContactsContract.AUTHORITY), which Robolectric
 * lacks; tests register it with Robolectric.setupContentProvider. An in-memory SQLite store of raw
 * contacts and their data rows (names, phone numbers, e-mail addresses). Each raw contact is its own
 * contact, whose display name is the DISPLAY_NAME of its name row. Only the URIs, columns and
 * operations that ContactNoteUtil uses are served.
 */
public class ContactsProviderStub extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int RAW_CONTACT_DATA = 3;
    private static final int DATA = 4;
    private static final int DATA_ID = 5;
    private static final int PHONES = 6;
    private static final int EMAILS = 7;
    private static final int EMAIL_LOOKUP = 8;
    private static final int PHONE_LOOKUP = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACT_DATA);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/lookup/*", EMAIL_LOOKUP);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** Data rows with the contact id and the contact's display name; its one parameter is the name MIME type. */
    private static final String DATA_VIEW = "(SELECT d.*, d.raw_contact_id AS contact_id, n.data1 AS display_name"
            + " FROM data d LEFT JOIN data n ON n.raw_contact_id = d.raw_contact_id AND n.mimetype = ?)";
    /**
     * The display name is only the DISPLAY_NAME of the name row, and null without one. The real
     * provider falls back to other data, such as a nickname, e-mail address or phone number.
     */
    private static final String CONTACTS_VIEW = "(SELECT r._id AS _id, r._id AS name_raw_contact_id, n.data1 AS display_name"
            + " FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = ?)";

    private SQLiteDatabase m_db;

    @Override
    public boolean onCreate() {
        m_db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_super_primary INTEGER DEFAULT 0,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data7 TEXT, data9 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String from = DATA_VIEW;
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        args.add(StructuredName.CONTENT_ITEM_TYPE);
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                from = CONTACTS_VIEW;
                break;
            case DATA:
                break;
            case DATA_ID:
                where.add("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case PHONES:
                where.add("mimetype = ?");
                args.add(Phone.CONTENT_ITEM_TYPE);
                break;
            case EMAILS:
                where.add("mimetype = ?");
                args.add(Email.CONTENT_ITEM_TYPE);
                break;
            case EMAIL_LOOKUP:
                where.add("mimetype = ? AND data1 = ?");
                args.add(Email.CONTENT_ITEM_TYPE);
                args.add(uri.getLastPathSegment());
                break;
            case PHONE_LOOKUP:
                // The contacts with this number, one row each.
                from = CONTACTS_VIEW;
                where.add("_id IN (SELECT raw_contact_id FROM data WHERE mimetype = ? AND data1 = ?)");
                // The number must equal data1 exactly, whereas the real phone lookup matches
                // numbers regardless of formatting.
                args.add(Phone.CONTENT_ITEM_TYPE);
                args.add(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + from
                + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                + " ORDER BY " + (sortOrder == null ? "_id" : sortOrder);
        return m_db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, m_db.insert("raw_contacts", "_id", values));
            case RAW_CONTACT_DATA:
                values = new ContentValues(values);
                values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(1)));
                // fall through
            case DATA:
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, m_db.insertOrThrow("data", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return m_db.update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case DATA:
                return m_db.delete("data", selection, selectionArgs);
            case RAW_CONTACTS:
                // A raw contact takes its data rows with it.
                String rawSelection = selection == null ? "1" : selection;
                m_db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + rawSelection + ")", selectionArgs);
                return m_db.delete("raw_contacts", selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The real provider returns the MIME type of each URI; this stub returns null for all.
        return null;
    }
}
