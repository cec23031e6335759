package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the rules database. NumberDatabaseUpdater replaces a new or outdated file with the bundled
 * asset of the same name, whose user_version is DATABASE_VERSION.
 */
public class NumberDbHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "number.db";
    static final int DATABASE_VERSION = 1;

    public NumberDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // No -wal file, so the asset copied over the closed file is what the next open reads.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE number (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                + " answer INTEGER DEFAULT 0, recall INTEGER DEFAULT 0, endcall INTEGER DEFAULT 0,"
                + " delayInCall INTEGER DEFAULT 0, bMute INTEGER DEFAULT 0, bSpeaker INTEGER DEFAULT 0,"
                + " location INTEGER DEFAULT 0, image_answer INTEGER DEFAULT 0, image_mute INTEGER DEFAULT 0,"
                + " image_speaker INTEGER DEFAULT 0, app_start TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE meta (field TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // One version only: nothing to migrate.
    }
}
