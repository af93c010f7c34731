package com.cysavik.util.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's address book (the contacts provider, which Robolectric lacks): people
 * with phone numbers, and the rows a sync adapter inserts. Selections of the form
 * "column > ?" or "column = ?" are honoured.
 */
public final class AddressBook extends ContentProvider {

    private final List<Map<String, Object>> contacts = new ArrayList<>();
    private final List<Map<String, Object>> phones = new ArrayList<>();
    /** Inserted rows per table (last path segment), in order. */
    public final Map<String, List<ContentValues>> inserted = new LinkedHashMap<>();

    /** Installs an empty address book as the device's contacts provider. */
    public static AddressBook install() {
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person last edited at the given time (ms), with the numbers as typed. */
    public AddressBook add(long id, String name, long updated, String... numbers) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put(ContactsContract.Contacts._ID, id);
        c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        c.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        c.put(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, updated);
        contacts.add(c);
        for (String n : numbers) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, n);
            phones.add(p);
        }
        return this;
    }

    public List<ContentValues> rows(String table) {
        List<ContentValues> rows = inserted.get(table);
        return rows == null ? new ArrayList<>() : rows;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Map<String, Object>> table;
        if (uri.getPath().startsWith("/contacts")) {
            table = contacts;
        } else if (uri.getPath().startsWith("/data/phones")) {
            table = phones;
        } else if (uri.getPath().startsWith("/data")) {
            table = new ArrayList<>();
            for (ContentValues v : rows("data")) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String key : v.keySet()) row.put(key, v.get(key));
                table.add(row);
            }
        } else {
            return null;
        }
        String[] columns = projection;
        if (columns == null) {
            columns = table.isEmpty() ? new String[]{"_id"} : table.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : table) {
            if (!matches(row, selection, args)) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null) return true;
        String[] parts = selection.trim().split("\\s+");
        Object value = row.get(parts[0]);
        if (value == null) return false;
        if (parts[1].equals(">")) return Long.parseLong(value.toString()) > Long.parseLong(args[0]);
        return value.toString().equals(args[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = inserted.get(uri.getLastPathSegment());
        if (rows == null) inserted.put(uri.getLastPathSegment(), rows = new ArrayList<>());
        rows.add(values);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
