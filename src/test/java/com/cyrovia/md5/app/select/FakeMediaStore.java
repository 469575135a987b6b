package com.cyrovia.md5.app.select;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** MediaStore for tests: rows inserted per collection Uri, read back by collection or item Uri
 *  (all columns for a null or empty projection, as MediaProvider's SQL does). */
public class FakeMediaStore extends ContentProvider {
    private static final Map<String, List<ContentValues>> ROWS = new HashMap<>();

    public static void install() {
        ROWS.clear();
        Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = ROWS.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, rows.size() + 1L);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        long id = -1;
        if (!ROWS.containsKey(path) && uri.getLastPathSegment().matches("\\d+")) {
            id = ContentUris.parseId(uri);
            path = path.substring(0, path.lastIndexOf('/'));
        }
        List<ContentValues> rows = ROWS.getOrDefault(path, new ArrayList<>());
        String[] columns = projection != null && projection.length > 0 ? projection
                : rows.isEmpty() ? new String[]{BaseColumns._ID} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            if (id >= 0 && row.getAsLong(BaseColumns._ID) != id) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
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
