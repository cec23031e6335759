/*
 * Replaces the number database with a copy bundled in the assets when the installed copy is
 * outdated. updateDatabase opens the database through NumberDbHelper to learn its file path and
 * read the date in the meta table. It closes the database and only then streams the asset over
 * that path. All three methods are static, and errors inside them are swallowed.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class NumberDatabaseUpdater {

	// The database counts as outdated when its stored date is older than the bundled one or cannot be read.
	private static boolean isDatabaseOutdated(Context context, SQLiteDatabase db) {
		boolean result = true;

		Cursor c = null;
		try {
			c = db.rawQuery("SELECT value FROM meta WHERE field = 'date'", null);
			c.moveToFirst();
			String date = c.getString(c.getColumnIndex("value"));

			// The stored value is parsed with the same dotted day.month.year pattern as the fixed
			// reference date. A value that does not fit the pattern throws, and result stays true.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyy");
			Date curDate = dateFormat.parse(date);
			Date dbDate = dateFormat.parse("02.02.2017");
			result = curDate.before(dbDate);
			c.close();
		} catch (Exception e) {
			if (c != null)
				c.close();
		}

		return result;
	}

	private static void copyAssetToFile(Context context, String assetName, String outputName) {
		Log.d(context.getPackageName(), "DB start update");
		try (InputStream myInput = context.getAssets().open(assetName);
				OutputStream myOutput = new FileOutputStream(outputName)) {
			// Copies in 8 KB chunks until read returns -1 at end of stream. try-with-resources
			// closes both streams even when a read or write fails.
			byte[] buffer = new byte[8192];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when the database is outdated, and also when opening it throws before the check
	 * runs. Copy errors are not reported, so true does not show that the file was replaced.
	 */
	public static boolean updateDatabase(Context context, String assetDBName) {
		boolean result = true;

		try {
			NumberDbHelper DBHelper = new NumberDbHelper(context);
			SQLiteDatabase db = DBHelper.getReadableDatabase();
			// The asset is written over the same file this helper opened, once it is closed.
			String dest = db.getPath();

			result = isDatabaseOutdated(context, db);
			db.close();
			if (result) {
				copyAssetToFile(context, assetDBName, dest);
			}
		} catch (Exception e) {
		}

		return result;
	}
}
