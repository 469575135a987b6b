/*
 * Reads and writes rows of one table in the shared DatabaseHelper database and turns them into
 * JSONObjects. Each method gets its database handle from the singleton; title lookups bind the
 * title as a query argument, while status and id are appended to the SQL text. toJsonList and
 * findJson build the same set of keys and add a video field only when a row's status equals 1.
 * isFeatureEnabled is a separate static check on a constant and two SharedPreferences flags.
 */
package app.calc;

import app.core.StringDecoder;
import app.util2.Constants;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrovia.md5.APP;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRecordStore {
    /**
     * Used by insert and updateStatus; the query methods carry their own decoded SQL text instead.
     */
    public final String tableName = StringDecoder.decode(new byte[]{}, new byte[]{});
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
    public Context context;

    public JsonRecordStore() {
        // Takes the application-wide context from APP, so callers do not pass one.
        this.context = APP.context;
    }

    /**
     * Returns true only when Constants.emptyText is non-empty and both boolean preferences are
     * true; a preference that was never written counts as false.
     */
    public static boolean isFeatureEnabled() {
        // Returning here skips the SharedPreferences read entirely when the constant is empty.
        if (TextUtils.isEmpty(Constants.emptyText)) return false;
        SharedPreferences sp = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE);
        boolean canDownload = sp.getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        if (!canDownload) return false;
        boolean used = sp.getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        if(!used)return false;
        return true;
    }

    public void insert(ContentValues values) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Adds a current-time-in-milliseconds value to the caller's ContentValues, so the object
        // passed in is modified.
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), System.currentTimeMillis());
        // With CONFLICT_REPLACE, a row that breaks a unique or primary-key constraint replaces the
        // existing row instead of making the insert fail.
        database.insertWithOnConflict(tableName, StringDecoder.decode(new byte[]{}, new byte[]{}), values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Boolean exists(String title) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        String sql = StringDecoder.decode(new byte[]{}, new byte[]{});
        // The title is bound as a selection argument, so quotes in it need no escaping; any
        // matching row makes the result true.
        Cursor cursor = database.rawQuery(sql, new String[]{title});
        if (cursor.moveToNext()) {
            return true;
        }
        return false;
    }

    public List<JSONObject> toJsonList(int status) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        // The int status is appended to the SQL text as digits, with a minus sign if it is
        // negative.
        String sql = StringDecoder.decode(new byte[]{}, new byte[]{}) + status;
        Cursor cursor = database.rawQuery(sql, new String[]{});
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        while (cursor.moveToNext()) {
            JSONObject json = new JSONObject();
            // Each column read here must be in the query's result, because getColumnIndex returns
            // -1 for a missing column.
            int id = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String title = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String image = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String video = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String time = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            int currentStatus = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            try {
                // putOpt returns the same object, so the calls chain; it skips null values, so a
                // null title or image leaves that key out.
                json.putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), id).putOpt(StringDecoder.decode(new byte[]{42, -83, 46, -92}, new byte[]{}), title).putOpt(StringDecoder.decode(new byte[]{}, new byte[]{41, 46}), image).putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), time).putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), currentStatus);
                // Example: a status 0 row gives at most five keys, and a status 1 row with a
                // non-null video gives six.
                if (currentStatus == 1) {
                    json.putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), video);
                }
            } catch (JSONException e) {
                // The exception is only printed, and the partly filled object is still added to
                // the list.
                e.printStackTrace();
            }
            jsonList.add(json);
        }
        return jsonList;
    }

    public JSONObject findJson(String title) {
        // Stays null when no row matches, so callers must check for null.
        JSONObject json = null;
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        String sql = StringDecoder.decode(new byte[]{}, new byte[]{});
        Cursor cursor = database.rawQuery(sql, new String[]{title});
        // Only the first matching row is used, even if the query returns more.
        if (cursor.moveToNext()) {
            json = new JSONObject();
            int id = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String image = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String video = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String time = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            int status = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            try {
                // The title put here comes from the argument, not from the row.
                json.putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), id).putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), title).putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), image).putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), time).putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), status);
                if (status == 1) {
                    json.putOpt(StringDecoder.decode(new byte[]{}, new byte[]{}), video);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * The id is appended to the where text; the result is true when at least one row changed.
     */
    public boolean updateStatus(int id) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Both columns are set to an empty string.
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        return database.update(tableName, values, StringDecoder.decode(new byte[]{}, new byte[]{}) + id, new String[]{}) > 0;
    }
}
