/*
 * Stores id and password pairs in one SQLite table. The helper's constructor opens nothing; the
 * first getWritableDatabase creates the file and runs onCreate. saveAccount is a single
 * insert-or-replace on the id.
 */
package telvezo.app.usbcamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the camera login accounts. The database is opened on first use, so the helper may be
 * created before its context is ready.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "account.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ACCOUNT = "account";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PASSWORD = "password";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, which is what lets a second save of the same id replace the row.
        db.execSQL("CREATE TABLE " + TABLE_ACCOUNT + " (" + COLUMN_ID + " TEXT PRIMARY KEY, "
                + COLUMN_PASSWORD + " TEXT)");
    }

    /**
     * Only version 1 exists, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the account, replacing the password of an id already stored.
     */
    public void saveAccount(String id, String password) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_PASSWORD, password);
        // May throw if the database cannot be opened.
        getWritableDatabase().insertWithOnConflict(TABLE_ACCOUNT, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
