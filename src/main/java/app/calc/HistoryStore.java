package app.calc;

import app.core.StringDecoder;
import app.history.model.VideoRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrovia.md5.APP;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryStore {


    public final String tableName;
    public final SimpleDateFormat dateFormat;
    public Context context;

    public HistoryStore() {
        tableName = StringDecoder.decode(new byte[]{}, new byte[]{});
        dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
        context = APP.context;
    }

    public void insert(VideoRecord record) {
        SQLiteDatabase database = DatabaseHelper
                .getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), record.getPath());
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), record.getThumbnail());
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), record.getName());
        values.put(StringDecoder.decode(new byte[]{}, new byte[]{}), System.currentTimeMillis());
        database.insertWithOnConflict(tableName, StringDecoder.decode(new byte[]{}, new byte[]{}), values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteByIds(List<Integer> ids) {
        if (ids == null || ids.size() == 0) return;
        SQLiteDatabase database = DatabaseHelper
                .getInstance(context).getWritableDatabase();
        String idStr = ids.toString()
                .replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        database.delete(tableName, StringDecoder.decode(new byte[]{}, new byte[]{}) + idStr, null);
    }

    public List<VideoRecord> loadRecords(int limit) {
        Cursor cursor = DatabaseHelper
                .getInstance(context).getReadableDatabase()
                .rawQuery(StringDecoder.decode(new byte[]{}, new byte[]{}) + limit, new String[]{});
        List<VideoRecord> list = new ArrayList<>();
        List<Integer> deleteIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            VideoRecord record = new VideoRecord();
            int id = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String path = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            // entries whose file no longer exists are removed after the scan
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                deleteIds.add(id);
                continue;
            }
            String thumbnail = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String date = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String name = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            record.setId(id);
            record.setPath(path);
            record.setThumbnail(thumbnail);
            record.setName(name);
            if (!TextUtils.isEmpty(date)) {
                if (date.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    date = dateFormat.format(new Date(Long.valueOf(date)));
                }
            }
            record.setDate(date);
            list.add(record);
        }
        deleteByIds(deleteIds);
        return list;
    }
}
