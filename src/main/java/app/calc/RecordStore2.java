/*
 * Keeps a second SQLite table through one writable database, opened from DatabaseHelper when the
 * object is built and then shared by every method. Records go in with two required strings, up to
 * three optional ones and a fixed zero; clashing inserts are ignored and only logged. takeValue
 * reads a row for a key, runs a further statement built from one of its columns, and returns
 * another column. The other methods read or set an integer per key or page text rows for it,
 * binding the key directly rather than wrapping it as ItemStore does.
 */
package app.calc;

import app.core.StringDecoder;
import app.util2.SignatureChecker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrovia.md5.APP;

import app.parse.model.SearchEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RecordStore2 {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public final String tableName = StringDecoder.decode(new byte[]{}, new byte[]{});
    public SQLiteDatabase database;
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
    public Context context;

    public RecordStore2() {
        this.context = APP.context;
        // The database handle is fetched once here and reused, so APP.context must be set before
        // construction.
        this.database = DatabaseHelper.getInstance(this.context).getWritableDatabase();
    }

    public void insertRecord(String first, String second, String third, String fourth, String fifth) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), first);
        contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), second);
        // TextUtils.isEmpty treats null and "" alike, so those optional columns are simply omitted
        // and take the table's default.
        if (!TextUtils.isEmpty(third)) {
            contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), third);
        }
        if (!TextUtils.isEmpty(fourth)) {
            contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), fourth);
        }
        if (!TextUtils.isEmpty(fifth)) {
            contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), fifth);
        }
        // Every new record starts with 0 in this column.
        contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        // Mode 4 is SQLiteDatabase.CONFLICT_IGNORE: a clashing row keeps the existing one and the
        // call returns -1, which is only logged.
        long rowId = this.database.insertWithOnConflict(this.tableName, StringDecoder.decode(new byte[]{}, new byte[]{}), contentValues, 4);
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + rowId);
    }

    public void clear() {
        this.database.delete(this.tableName, "", new String[0]);
    }

    public void deleteByKey(String key) {
        this.database.delete(this.tableName, StringDecoder.decode(new byte[]{}, new byte[]{}), new String[]{key});
    }

    public String takeValue(String key) {
        String sql = StringDecoder.decode(new byte[]{}, new byte[]{});
        Cursor cursor = this.database.rawQuery(sql, new String[]{key});
        // Returns null when the key matches no row.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        String columnValue = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
        SQLiteDatabase db = this.database;
        // The statement text is a decoded prefix with the column value appended directly, and it
        // runs before the result is read.
        db.execSQL(StringDecoder.decode(new byte[]{}, new byte[]{}) + columnValue);
        // The returned value comes from the row fetched by the first query.
        String value = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
        cursor.close();
        return value;
    }

    public int queryCount(String key) {
        String sql = StringDecoder.decode(new byte[]{}, new byte[]{});
        Cursor cursor = this.database.rawQuery(sql, new String[]{key});
        // A key with no row counts as 0.
        if (!cursor.moveToNext()) {
            cursor.close();
            return 0;
        }
        int count = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
        cursor.close();
        return count;
    }

    public List<SearchEntry> queryList(String key, int position, int size) {
        // size and position are appended as numbers; unlike ItemStore.queryPage no page arithmetic
        // is done, so the caller passes the exact value placed after size.
        String sql = StringDecoder.decode(new byte[]{}, new byte[]{})
                + size + StringDecoder.decode(new byte[]{}, new byte[]{}) + position;
        Cursor cursor = this.database.rawQuery(sql, new String[]{key});
        List<SearchEntry> arrayList = new ArrayList<>();
        while (cursor.moveToNext()) {
            SearchEntry searchEntry = new SearchEntry();
            searchEntry.text = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            // Each entry carries the query key and requested size alongside its text.
            searchEntry.key = key;
            searchEntry.size = size;
            arrayList.add(searchEntry);
        }
        cursor.close();
        return arrayList;
    }

    public boolean updateCount(String key, int count) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), Integer.valueOf(count));
        // True when at least one row was updated; an unknown key gives false.
        return this.database.update(this.tableName, contentValues, StringDecoder.decode(new byte[]{}, new byte[]{}), new String[]{key}) > 0;
    }
}
