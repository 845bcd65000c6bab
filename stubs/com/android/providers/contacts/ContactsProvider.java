package com.android.providers.contacts;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts): holds contacts put
 * in with insert() (_id, display_name, number, photo bytes as data15) and answers the phone lookup
 * of a number (phone_lookup/NUMBER) and a contact's photo (contacts/ID/photo).
 */
public class ContactsProvider extends TableProvider {

    public ContactsProvider() {
        super("contacts", "_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT, data15 BLOB");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Matches the number exactly, unlike Android's phone lookup, which compares numbers
        // loosely.
        if (path.size() == 2 && path.get(0).equals("phone_lookup"))
            return db.query(table, projection, "number = ?", new String[] {path.get(1)}, null,
                    null, sortOrder);
        if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("photo"))
            return db.query(table, projection, "_id = ?", new String[] {path.get(1)}, null, null,
                    sortOrder);
        return null;
    }
}
