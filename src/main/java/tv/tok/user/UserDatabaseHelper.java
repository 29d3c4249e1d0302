/*
 * Creates and migrates the SQLite file that holds the users table, at schema version 2, with one
 * file per environment id taken from TokTvEnvironment.
 */
package tv.tok.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.tok.TokTvEnvironment;

public class UserDatabaseHelper extends SQLiteOpenHelper {
    public UserDatabaseHelper(final Context context) {
        // The environment id is part of the file name, so switching environments opens a separate
        // database instead of mixing rows.
        super(context, "toktv_users_" + TokTvEnvironment.getInstance(context).getEnvironmentId() + ".db", null, 2);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY," +
                                       "jid TEXT," +
                                       "type TEXT," +
                                       "profile_ts INTEGER," +
                                       "profile_firstname TEXT," +
                                       "profile_lastname TEXT," +
                                       "profile_nickname TEXT," +
                                       "profile_displayname_short TEXT," +
                                       "profile_displayname_long TEXT," +
                                       "profile_picture_url TEXT," +
                                       "profile_picture_path TEXT," +
                                       "friend_status INTEGER," +
                                       "friend_online INTEGER," +
                                       "capabilities TEXT)");
        // A single-column jid index, plus composite indexes that start with friend_status and add
        // friend_online and profile_displayname_long. These serve filtering and ordering users on
        // those columns.
        db.execSQL("CREATE INDEX users_jid_idx ON users (jid)");
        db.execSQL("CREATE INDEX users_friend_status_idx ON users (friend_status)");
        db.execSQL("CREATE INDEX users_friend_status_profile_displayname_long_idx ON users (friend_status, profile_displayname_long)");
        db.execSQL("CREATE INDEX users_friend_status_friend_online_profile_displayname_long_idx ON users (friend_status, friend_online, profile_displayname_long)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Upgrading from version 1 adds the type column, marks every existing row with type 'U',
        // and clears the stored picture URL and path on all rows. New files get the type column
        // from onCreate, so this step only touches older files.
        if(oldVersion < 2) {
            db.execSQL("ALTER TABLE users ADD COLUMN type TEXT");
            db.execSQL("UPDATE users SET type = 'U', profile_picture_url = NULL, profile_picture_path = NULL");
        }
    }
}
