/*
 * Stores and reads per-number rules in the SQLite table "number". Each row is keyed by the number
 * text, and its flag columns map one to one onto BlockRule fields. Each method builds a fresh
 * NumberDbHelper, runs one statement and closes the database before it returns, so no connection
 * is kept between calls and the methods can be called in any order. getAll and
 * searchByNumberOrName return rows with the highest _id first. Errors raised inside each method's
 * try block become 0, null or nothing instead of reaching the caller.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.calllog.BlockRule;

public class NumberDao {
	/**
	 * Used only to build a new NumberDbHelper on each call.
	 */
	private Context context;

	public NumberDao(Context context) {
		this.context = context;
	}

	/**
	 * Returns 1 when execSQL runs without throwing and 0 when it throws. A number that matches no
	 * row still gives 1, because a DELETE that removes nothing is not an error. Every row with
	 * exactly that number is removed.
	 */
	public int deleteByNumber(String number) {
		String querySQL = "DELETE FROM  number WHERE number = ?";
		int errorCode;
		NumberDbHelper DBHelper = new NumberDbHelper(context);
		SQLiteDatabase db = DBHelper.getReadableDatabase();

		try {
			db.execSQL(querySQL, new Object[] {String.valueOf(number)});
			db.close();
			errorCode = 1;
		} catch (Exception e) {
			errorCode = 0;
			db.close();
		}

		return errorCode;
	}

	/**
	 * Adds one row with all thirteen columns bound by position, so the args array must keep the
	 * order of the column list. Returns 1 on success and 0 if execSQL throws. number, name and
	 * appStart pass through String.valueOf, so a null field is stored as the text "null".
	 */
	public int insert(BlockRule blockRule) {
		String querySQL = "INSERT INTO number (number ,name ,answer, recall, endcall, delayInCall, bMute ,bSpeaker ,location,image_answer, image_mute, image_speaker,app_start ) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[] {
				String.valueOf(blockRule.number),
				String.valueOf(blockRule.name), //number,name
				blockRule.answer, //answer
				blockRule.recall, //recall
				blockRule.endCall, //endcall
				blockRule.delayInCall, // delayInCall
				blockRule.mute, // bMute
				blockRule.speaker, //bSpeaker
				blockRule.location, //location
				blockRule.imageAnswer, //image_answer
				blockRule.imageMute, // image_mute
				blockRule.imageSpeaker, //image_speaker
				String.valueOf(blockRule.appStart) //app_start
		};

		NumberDbHelper DBHelper = new NumberDbHelper(context);
		SQLiteDatabase db = DBHelper.getReadableDatabase();
		int errorCode;
		try {
			db.execSQL(querySQL, args);
			db.close();
			errorCode = 1;
		} catch (Exception e) {
			errorCode = 0;
			db.close();
		}

		return errorCode;
	}

	/**
	 * Reads every row into an array one longer than the row count. If reading a row throws, j does
	 * not advance, so the next row fills the same slot and the last filled slots keep a default
	 * BlockRule. With no rows, moveToFirst fails and the body touches the null slot 0; the inner
	 * catch swallows that, so the result is an array holding one null. Returns null if the query
	 * itself throws.
	 */
	public BlockRule[] getAll() {
		NumberDbHelper DBHelper = new NumberDbHelper(context);
		SQLiteDatabase db = DBHelper.getReadableDatabase();
		try {
			String querySQL = "SELECT * FROM number ORDER BY _id DESC";
			Cursor c = db.rawQuery(querySQL, null);
			int numberRow = c.getCount();        // size ban ghi
			// one extra slot is left null at the end
			BlockRule[] blockRule = new BlockRule[numberRow + 1];
			for (int i = 0; i < numberRow; i++) {
				blockRule[i] = new BlockRule();
			}
			c.moveToFirst();
			int j = 0; //Sub-position blockRule
			do {
				try {
					blockRule[j].number = c.getString(c.getColumnIndex("number"));
					blockRule[j].name = c.getString(c.getColumnIndex("name"));
					blockRule[j].answer = c.getInt(c.getColumnIndex("answer"));
					blockRule[j].endCall = c.getInt(c.getColumnIndex("endcall"));
					blockRule[j].recall = c.getInt(c.getColumnIndex("recall"));
					blockRule[j].delayInCall = c.getInt(c.getColumnIndex("delayInCall"));
					blockRule[j].mute = c.getInt(c.getColumnIndex("bMute"));
					blockRule[j].speaker = c.getInt(c.getColumnIndex("bSpeaker"));
					blockRule[j].location = c.getInt(c.getColumnIndex("location"));
					blockRule[j].imageAnswer = c.getInt(c.getColumnIndex("image_answer"));
					blockRule[j].imageMute = c.getInt(c.getColumnIndex("image_mute"));
					blockRule[j].imageSpeaker = c.getInt(c.getColumnIndex("image_speaker"));
					blockRule[j].appStart = c.getString(c.getColumnIndex("app_start"));
					j++;
				} catch (Exception e) {
				}
			} while (c.moveToNext());
			c.close();
			db.close();
			return blockRule;
		} catch (Exception e) {
			db.close();
			return null;
		}
	}

	/**
	 * Returns the first row whose number equals the argument exactly and ignores any further
	 * matches. When nothing matches, moveToFirst fails and the first getString throws. The catch
	 * then closes both handles and returns null.
	 */
	public BlockRule findByNumber(String number) {
		BlockRule blockRule = new BlockRule();
		String querySQL = "SELECT * FROM number WHERE number =  ?";
		NumberDbHelper DBHelper = new NumberDbHelper(context);
		SQLiteDatabase db = DBHelper.getReadableDatabase();
		Cursor c = db.rawQuery(querySQL, new String[] {String.valueOf(number)});
		c.moveToFirst();

		try {
			blockRule.number = c.getString(c.getColumnIndex("number"));
			blockRule.name = c.getString(c.getColumnIndex("name"));
			blockRule.answer = c.getInt(c.getColumnIndex("answer"));
			blockRule.recall = c.getInt(c.getColumnIndex("recall"));
			blockRule.endCall = c.getInt(c.getColumnIndex("endcall"));
			blockRule.delayInCall = c.getInt(c.getColumnIndex("delayInCall"));
			blockRule.mute = c.getInt(c.getColumnIndex("bMute"));
			blockRule.speaker = c.getInt(c.getColumnIndex("bSpeaker"));
			blockRule.location = c.getInt(c.getColumnIndex("location"));
			blockRule.imageAnswer = c.getInt(c.getColumnIndex("image_answer"));
			blockRule.imageMute = c.getInt(c.getColumnIndex("image_mute"));
			blockRule.imageSpeaker = c.getInt(c.getColumnIndex("image_speaker"));
			blockRule.appStart = c.getString(c.getColumnIndex("app_start"));
			c.close();
			db.close();
			return blockRule;
		} catch (Exception e) {
			c.close();
			db.close();
			return null;
		}
	}

	/**
	 * Does a prefix search on both columns by appending "%" to the keyword, so "09" matches
	 * numbers or names that start with 09. A "%" or "_" inside the keyword also acts as a LIKE
	 * wildcard, and SQLite LIKE ignores ASCII case by default. The result array and the empty case
	 * behave as in getAll.
	 */
	public BlockRule[] searchByNumberOrName(String keyword) {
		String querySQL = "SELECT * FROM number WHERE number LIKE  ?  or  name LIKE  ?  ORDER BY _id DESC";
		NumberDbHelper DBHelper = new NumberDbHelper(context);
		SQLiteDatabase db = DBHelper.getReadableDatabase();

		try {

			Cursor c = db.rawQuery(querySQL, new String[] {keyword + "%", keyword + "%"});
			int numberRow = c.getCount();        //size ban ghi

			// one extra slot is left null at the end
			BlockRule[] blockRule = new BlockRule[numberRow + 1];
			for (int i = 0; i < numberRow; i++) {
				blockRule[i] = new BlockRule();
			}
			c.moveToFirst();
			int j = 0; //Sub-position blockRule
			do {
				try {
					blockRule[j].number = c.getString(c.getColumnIndex("number"));
					blockRule[j].name = c.getString(c.getColumnIndex("name"));
					blockRule[j].answer = c.getInt(c.getColumnIndex("answer"));
					blockRule[j].recall = c.getInt(c.getColumnIndex("recall"));
					blockRule[j].endCall = c.getInt(c.getColumnIndex("endcall"));
					blockRule[j].delayInCall = c.getInt(c.getColumnIndex("delayInCall"));
					blockRule[j].mute = c.getInt(c.getColumnIndex("bMute"));
					blockRule[j].speaker = c.getInt(c.getColumnIndex("bSpeaker"));
					blockRule[j].location = c.getInt(c.getColumnIndex("location"));
					blockRule[j].imageAnswer = c.getInt(c.getColumnIndex("image_answer"));
					blockRule[j].imageMute = c.getInt(c.getColumnIndex("image_mute"));
					blockRule[j].imageSpeaker = c.getInt(c.getColumnIndex("image_speaker"));
					blockRule[j].appStart = c.getString(c.getColumnIndex("app_start"));
					j++;
				} catch (Exception e) {
				}
			} while (c.moveToNext());
			c.close();
			db.close();
			return blockRule;
		} catch (Exception e) {
			db.close();
			return null;
		}
	}

	/**
	 * Overwrites every flag column and app_start in rows whose number equals the second argument;
	 * number and name stay unchanged. Placeholders are filled in order, so args must follow the
	 * SET list with the number last. Errors are swallowed and nothing is returned, so the caller
	 * cannot tell whether any row changed.
	 */
	public void updateByNumber(BlockRule blockRule, String number) {
		String querySQL = "UPDATE number" + " SET"
			+ " delayInCall = ?,"
			+ " answer = ?,"
			+ " recall= ?,"
			+ " endcall= ?,"
			+ " bMute= ?,"
			+ " bSpeaker = ?,"
			+ " location = ?,"
			+ " image_answer = ?,"
			+ " image_mute = ?,"
			+ " image_speaker =?,"
			+ " app_start =?"
			+ "  WHERE  number = ?";
		Object[] args = new Object[] {
			blockRule.delayInCall,
			blockRule.answer,
			blockRule.recall,
			blockRule.endCall,
			blockRule.mute,
			blockRule.speaker,
			blockRule.location,
			blockRule.imageAnswer,
			blockRule.imageMute,
			blockRule.imageSpeaker,
			blockRule.appStart,
			String.valueOf(number)
		};

		NumberDbHelper DBHelper = new NumberDbHelper(context);
		SQLiteDatabase db = DBHelper.getReadableDatabase();
		try {
			db.execSQL(querySQL, args);
			db.close();
		} catch (Exception e) {
			db.close();
		}
	}

}
