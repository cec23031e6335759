/*
 * Serves an in-memory SQLite database through the ContentProvider interface so tests can seed and
 * read call-log and contact rows. onCreate builds the calls, contacts and phones tables. query and
 * insert choose the table from the uri's last path segment and ignore the authority. delete and
 * update change nothing and report zero rows.
 */
package mag.com.tel.autoanswer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The phone's call log or contacts for a run: tables named by the uri's last segment (calls, contacts, phones). */
public class PhoneDataProvider extends ContentProvider {
    /**
     * Created with a null path, so the database lives only in memory and each provider instance
     * starts with empty tables.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        db.insert(uri.getLastPathSegment(), null, values);
        return uri;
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
