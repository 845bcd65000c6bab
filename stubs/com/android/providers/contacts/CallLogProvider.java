package com.android.providers.contacts;

import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for Android's call log provider (authority call_log): holds the calls put in with
 * insert() and answers queries with their projection, selection and sort order.
 */
public class CallLogProvider extends TableProvider {

    public CallLogProvider() {
        super("calls", "_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, name TEXT, numbertype INTEGER");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // This stub ignores the uri. Android's call log provider filters by it.
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }
}
