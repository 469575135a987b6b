/*
 * Wraps one SQLite table reached through the DatabaseHelper singleton, with the table name, column
 * names and SQL text all decoded at run time by StringDecoder. Rows go in as three strings plus a
 * timestamp. They can be removed all at once or by a wrapped key, and are read back as a key list
 * or as RankedEntry lists. queryPage runs two queries in turn: a tally query whose per-status
 * counts choose which text column becomes each entry's title, then a paged query that builds the
 * entries. Each method asks the helper for a database on every call, so only the context and table
 * name persist between calls.
 */
package app.calc;

import app.core.StringDecoder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrovia.md5.APP;

import app.parse.model.RankedEntry;

import java.util.ArrayList;
import java.util.List;

public class ItemStore {
    public final String tableName;
    public Context context;

    public ItemStore() {
        // Decoded once here and used as the table for every operation in this class.
        this.tableName = StringDecoder.decode(new byte[]{}, new byte[]{});
        // APP.context must already be set when this object is built, since every database call
        // passes this context to DatabaseHelper.
        this.context = APP.context;
    }

    public boolean insertEntry(String first, String second, String third) {
        SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(this.context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), first);
        contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), second);
        contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), third);
        // Stamps each row with the insert time in epoch milliseconds.
        contentValues.put(StringDecoder.decode(new byte[]{}, new byte[]{}), Long.valueOf(System.currentTimeMillis()));
        // Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row clashing on a unique
        // constraint replaces the old one; the result is true only for a positive row id, and a
        // failed insert (-1) gives false.
        return writableDatabase.insertWithOnConflict(this.tableName, StringDecoder.decode(new byte[]{}, new byte[]{}), contentValues, 5) > 0;
    }

    public void clear() {
        // An empty where clause with no arguments deletes every row in the table.
        DatabaseHelper.getInstance(this.context).getWritableDatabase().delete(this.tableName, "", new String[0]);
    }

    public void deleteByKey(String key) {
        // The key is wrapped between two decoded strings before binding, so the match uses the
        // wrapped form rather than the raw key.
        DatabaseHelper.getInstance(this.context).getWritableDatabase().delete(this.tableName, StringDecoder.decode(new byte[]{}, new byte[]{}), new String[]{StringDecoder.decode(new byte[]{}, new byte[]{}) + key + StringDecoder.decode(new byte[]{}, new byte[]{})});
    }

    public List<String> listKeys() {
        Cursor cursor = DatabaseHelper.getInstance(this.context).getReadableDatabase().rawQuery(StringDecoder.decode(new byte[]{}, new byte[]{}), new String[0]);
        List<String> arrayList = new ArrayList<>();
        // One key per returned row, in query order; an empty table gives an empty list.
        while (cursor.moveToNext()) {
            arrayList.add(cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{}))));
        }
        return arrayList;
    }

    /**
     * pageIndex is 1-based: it is turned into a row offset below.
     */
    public List<RankedEntry> queryPage(String key, int pageIndex, int pageSize) {
        // status selects which text column fills each entry; -1 when no count dominates
        int status = -1;
        SQLiteDatabase databaseReadable = DatabaseHelper.getInstance(context).getReadableDatabase();
        String countSql = StringDecoder.decode(new byte[]{}, new byte[]{});
        // The key is wrapped the same way as in deleteByKey before it is bound to the tally query.
        Cursor cursor = databaseReadable.rawQuery(countSql, new String[]{StringDecoder.decode(new byte[]{}, new byte[]{}).concat(key)
                .concat(StringDecoder.decode(new byte[]{}, new byte[]{}))});
        // If the tally query returns no row, status stays -1 and titles come from the status-0
        // column.
        if (cursor.moveToNext()) {
            int total = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            int status0Count = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            int status1Count = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            int status3Count = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            int status2Count = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            // With a total of 0 or 1 no column can dominate, so status is forced to -1.
            if (total > 1) {
                // A count must strictly exceed 80% of the total; for a total of 10 the threshold
                // is 8.0, so 9 qualifies but 8 does not.
                float threshold = total * 0.8f;
                if (status0Count > threshold && status0Count > 1) {
                    status = 0;
                } else {
                    status = -1;
                }
                // The checks run in order and each later pass overwrites the earlier one, so
                // status 2 beats 1 and 1 beats 0 when several pass.
                if (status1Count > 1 && status1Count > threshold) {
                    status = 1;
                }
                if (status2Count > 1 && status2Count > threshold) {
                    status = 2;
                }
                // Status 3 is tried only when none of 0, 1 or 2 won, and it has no count-above-1
                // rule; for example total 5 gives a threshold of 4.0, and a status3Count of 5
                // selects 3.
                if (status == -1 && status3Count > threshold) {
                    status = 3;
                }
            } else {
                status = -1;
            }
        }
        cursor.close();
        // The offset is (pageIndex - 1) * pageSize, so page 1 starts at 0 and page 3 with size 20
        // starts at 40; both numbers are appended into the SQL text.
        String sql2 = StringDecoder.decode(new byte[]{}, new byte[]{}) + pageSize
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + (pageIndex - 1) * pageSize;
        Cursor cursor2 = databaseReadable.rawQuery(sql2, new String[]{StringDecoder.decode(new byte[]{}, new byte[]{}).concat(key)
                .concat(StringDecoder.decode(new byte[]{}, new byte[]{}))});
        List<RankedEntry> rankedList = new ArrayList<>();
        while (cursor2.moveToNext()) {
            RankedEntry rankedEntry = new RankedEntry();
            String labelText = cursor2.getString(cursor2.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String detailText = cursor2.getString(cursor2.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String extraText = cursor2.getString(cursor2.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String status0Text = cursor2.getString(cursor2.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String status1Text = cursor2.getString(cursor2.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String status3Text = cursor2.getString(cursor2.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String status2Text = cursor2.getString(cursor2.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            // Status -1 falls back to the same column as status 0.
            if (status == -1 || status == 0) {
                rankedEntry.title = status0Text;
            } else if (status == 1) {
                rankedEntry.title = status1Text;
            } else if (status == 2) {
                rankedEntry.title = status2Text;
            } else if (status == 3) {
                rankedEntry.title = status3Text;
            }
            // These three fields are filled identically whatever status was chosen.
            rankedEntry.url = labelText;
            rankedEntry.pageUrl = detailText;
            rankedEntry.extra = extraText;
            rankedList.add(rankedEntry);
        }
        return rankedList;
    }

    /**
     * Binds arg as the only argument of a decoded statement; nothing is returned, and SQL errors
     * propagate.
     */
    public void runSql(String arg) {
        DatabaseHelper.getInstance(this.context).getWritableDatabase().execSQL(StringDecoder.decode(new byte[]{},
                new byte[]{}), new String[]{arg});
    }

    /**
     * Both strings are wrapped like the key in queryPage and bound in order; titles are read from
     * a single column, with no status selection.
     */
    public List<RankedEntry> queryByPair(String first, String second) {
        SQLiteDatabase readableDatabase = DatabaseHelper.getInstance(this.context).getReadableDatabase();
        String sql = StringDecoder.decode(new byte[]{}, new byte[]{});
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{StringDecoder.decode(new byte[]{}, new byte[]{}).concat(first)
                .concat(StringDecoder.decode(new byte[]{}, new byte[]{})),
                StringDecoder.decode(new byte[]{}, new byte[]{}) + second + StringDecoder.decode(new byte[]{}, new byte[]{})});
        List<RankedEntry> arrayList = new ArrayList<>();
        while (cursor.moveToNext()) {
            RankedEntry rankedEntry = new RankedEntry();
            String label = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String text = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String detail = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String extra = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            rankedEntry.url = label;
            rankedEntry.title = text;
            rankedEntry.pageUrl = detail;
            rankedEntry.extra = extra;
            arrayList.add(rankedEntry);
        }
        return arrayList;
    }
}
