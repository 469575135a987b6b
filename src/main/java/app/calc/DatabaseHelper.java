/*
 * Opens a SQLite database under the app's external files directory and builds its schema from six
 * SQL statements produced by StringDecoder. getInstance hands out one shared helper, and
 * JsonRecordStore and RecordStore both take readable or writable databases from it. onCreate runs
 * all six statements on a fresh install, while onUpgrade runs only the statements added after the
 * version stored on the device.
 */
package app.calc;

import app.core.StringDecoder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set on the first getInstance call and reused after that, so it keeps the Context passed at
     * that time.
     */
    public static DatabaseHelper instance;
    /**
     * Passed to SQLiteOpenHelper; raising it makes Android call onUpgrade with the version already
     * stored on the device.
     */
    public static int DB_VERSION = 11;
    public String createTableSql1 = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String createTableSql2 = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String createTableSql3 = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String createTableSql4 = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String createTableSql5 = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String createTableSql6 = StringDecoder.decode(new byte[]{}, new byte[]{});
    public DatabaseHelper(Context context) {
        // External storage must be available: getExternalFilesDir returns null otherwise, and
        // getAbsolutePath would then throw NullPointerException.
        super(context, context.getExternalFilesDir((String)null).getAbsolutePath() + StringDecoder.decode(new byte[]{}, new byte[]{}), null, DB_VERSION);
    }
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
                // Later calls ignore their context argument and return this first helper.
                instance = new DatabaseHelper(context);
        }
        return instance;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install is created directly at DB_VERSION, so onUpgrade is not called for it and
        // these six steps must match the full schema.
        db.execSQL(createTableSql1);
        db.execSQL(createTableSql2);
        db.execSQL(createTableSql3);
        db.execSQL(createTableSql4);
        db.execSQL(createTableSql5);
        db.execSQL(createTableSql6);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion){
            // cases fall through so every later schema step is applied
            switch (oldVersion){
                // Example: a device at version 8 enters at case 8 and runs statements 3, 4, 5 and
                // 6, while one at version 10 runs only statement 6; versions below 7 fall to
                // default and run nothing.
                case 7:
                    db.execSQL(createTableSql2);
                case 8:
                    db.execSQL(createTableSql3);
                    db.execSQL(createTableSql4);
                case 9:
                    db.execSQL(createTableSql5);
                case 10:
                    db.execSQL(createTableSql6);
                default:
                    break;
            }
        }
    }
}
