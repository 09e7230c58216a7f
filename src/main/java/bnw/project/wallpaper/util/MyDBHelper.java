package bnw.project.wallpaper.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * mylist.db: the acticons this member has sent. The screens read the columns by position.
 */
public class MyDBHelper extends SQLiteOpenHelper {

	public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE list (seq INTEGER, name TEXT, msg TEXT, subject INTEGER, position INTEGER, color INTEGER, align INTEGER, time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
