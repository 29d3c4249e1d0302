/*
 * Opens a SQLite database whose file name includes the environment id, so each environment keeps
 * its own recents. Version 1 creates the recents table with an index on ts and one on (type,
 * value), the pair RecentManager filters on when finding and updating rows.
 */
package tv.tok.avatar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.tok.TokTvEnvironment;

public class RecentsDbHelper extends SQLiteOpenHelper {

	public RecentsDbHelper(Context context) {
		super(context, "toktv_recents_" + TokTvEnvironment.getInstance(context).getEnvironmentId() + ".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE recents (_id INTEGER PRIMARY KEY,type INTEGER,value TEXT,priority INTEGER,ts INTEGER)");
		db.execSQL("CREATE INDEX recents_ts_idx ON recents (ts)");
		db.execSQL("CREATE INDEX recents_type_value_idx ON recents (type, value)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
