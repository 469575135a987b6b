/*
 * Stores RecordInfo entries in one table of the shared DatabaseHelper database and reads them back
 * by type. insert copies the title, date and path, plus a millisecond timestamp. findByType
 * rebuilds RecordInfo objects and rewrites any date that matches a decoded pattern into text
 * formatted by dateFormat. The delete methods remove one row by a bound id, a list of ids through
 * a where clause built from the list's string form, or every row.
 */
package app.calc;

import app.core.StringDecoder;
import app.history.model.RecordInfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrovia.md5.APP;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordStore {
    public final String tableName = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Used only by findByType to turn stored millisecond dates into text.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
    public Context context;

    public RecordStore() {
        this.context = APP.context;
    }

    public void insert(RecordInfo info) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
		values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), info.getTitle());
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), info.getDate());
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), info.getPath());
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), System.currentTimeMillis());
        // With CONFLICT_REPLACE, a colliding row is replaced rather than the insert failing.
        database.insertWithOnConflict(tableName, StringDecoder.decode(new byte[]{}, new byte[]{}), values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteById(int id) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // The id is passed as a string selection argument.
        database.delete(tableName, StringDecoder.decode(new byte[]{}, new byte[]{}), new String[]{"" + id});
    }

    public void deleteByIds(List<Integer> ids) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // For a List of 3 and 5, toString gives "[3, 5]", and an empty list gives "[]"; the two
        // replace calls rewrite characters of that text before it is appended to the where clause.
        String idsString = ids.toString().replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        database.delete(tableName, StringDecoder.decode(new byte[]{}, new byte[]{}) + idsString, null);
    }

    public void deleteAll() {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // With an empty where clause, SQLiteDatabase.delete removes every row in the table.
        database.delete(tableName, "", new String[]{});
    }

    public List<RecordInfo> findByType(int type) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        // The int type is appended directly to the decoded query text.
        Cursor rawQuery = database.rawQuery(StringDecoder.decode(new byte[]{}, new byte[]{}) + type, new String[]{});
        List<RecordInfo> infoList = new ArrayList<RecordInfo>();
        while (rawQuery.moveToNext()) {
            RecordInfo info = new RecordInfo();
            int id = rawQuery.getInt(rawQuery.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String title = rawQuery.getString(rawQuery.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String thumbnail = rawQuery.getString(rawQuery.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String date = rawQuery.getString(rawQuery.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));

            String thumb2 = rawQuery.getString(rawQuery.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            info.setId(id);
            info.setTitle(title);
            info.setThumbnail(thumbnail);
            // The path is set only when the column is non-null; otherwise RecordInfo keeps its own
            // default.
            if(thumb2 != null){
                info.setPath(thumb2);
            }
            // Matching text is parsed as milliseconds since the epoch, and Long.valueOf throws
            // NumberFormatException if it is not a valid long; empty or non-matching dates are
            // kept exactly as stored.
            if (!TextUtils.isEmpty(date)&&date.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                date = dateFormat.format(new Date(Long.valueOf(date)));
            }
            info.setDate(date);
            infoList.add(info);
        }
        return infoList;
    }
}
