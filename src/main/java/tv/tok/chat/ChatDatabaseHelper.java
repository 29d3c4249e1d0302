/*
 * Opens the chat SQLite database, with one file per environment id, at schema version 4. onCreate
 * builds the whole version 4 schema for a new file, while onUpgrade brings an older file forward
 * through cumulative steps. A version 1 file runs the <2, <3 and <4 blocks in that order, and a
 * version 3 file runs only the <4 block. The tables from onCreate and from the upgrade steps must
 * stay in step, so a schema change needs both a higher version number and a matching block.
 */
package tv.tok.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
	public ChatDatabaseHelper(Context context) {
		// Putting the environment id in the file name keeps chats from different environments in
		// separate databases.
		super(context, "toktv_chats_" + TokTvEnvironment.getInstance(context).getEnvironmentId() +
			".db", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY,type INTEGER," +
				"user_id TEXT,group_id TEXT,group_subject TEXT,group_password TEXT," +
				"group_left INTEGER,vfc_id TEXT,vfc_name TEXT,vfc_description TEXT,vfc_welcome TEXT," +
				"vfc_default INTEGER,vfc_persisted INTEGER,vfc_members INTEGER,picture_url TEXT," +
				"cover_url TEXT,ts INTEGER,messages INTEGER,unread INTEGER,lm_ts INTEGER)");
		db.execSQL("CREATE INDEX chats_user_id_idx ON chats (user_id)");
		db.execSQL("CREATE INDEX chats_group_id_idx ON chats (group_id)");
		db.execSQL("CREATE TABLE group_chat_members (_id INTEGER PRIMARY KEY," +
				"chat_id INTEGER,user_id TEXT,role INTEGER)");
		db.execSQL("CREATE INDEX group_chat_members_chat_id_idx ON group_chat_members (chat_id)");
		db.execSQL("CREATE INDEX group_chat_members_chat_id_user_id_idx ON group_chat_members " +
				"(chat_id, user_id)");
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY," +
				"pid TEXT,chat_id INTEGER,direction INTEGER,user_id TEXT,ts INTEGER,status " +
				"INTEGER,read_ts INTEGER," +
				"delivery INTEGER,recipients_c INTEGER,type INTEGER,content TEXT)");
		db.execSQL("CREATE INDEX messages_chat_id_idx ON messages (chat_id)");
		db.execSQL("CREATE INDEX messages_pid_idx ON messages (pid)");

		db.execSQL("CREATE TABLE message_markers (_id INTEGER PRIMARY KEY," +
				"message_id INTEGER,type INTEGER,user_id TEXT,ts INTEGER)");
		db.execSQL("CREATE INDEX message_markers_message_id_idx ON message_markers (message_id)");

		db.execSQL("CREATE TABLE chat_history_ts (_id INTEGER PRIMARY KEY," +
			"chat_id INTEGER,chat_type INTEGER,value INTEGER)");
		db.execSQL("CREATE INDEX chat_history_ts_chat_id_idx ON chat_history_ts (chat_id)");
		db.execSQL("CREATE INDEX chat_history_ts_chat_type_idx ON chat_history_ts (chat_type)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Appends '@' and the current XMPP host to every member user_id, so a stored name becomes
		// name@host. It touches all rows, and the version check makes sure it runs only once.
		if (oldVersion < 2)
			db.execSQL("UPDATE group_chat_members SET user_id = user_id || '@" +
				TokTvEnvironment.getInstance(AppConfig.appContext).getXmppHost() + "'");

		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE messages ADD COLUMN delivery INTEGER");
			db.execSQL("ALTER TABLE messages ADD COLUMN recipients_c INTEGER");
			// Existing messages get delivery 0 or 4 according to their direction column, and
			// recipients_c starts at 0, since the new columns would otherwise be NULL.
			db.execSQL("UPDATE messages SET delivery = 0 WHERE direction = 2");
			db.execSQL("UPDATE messages SET delivery = 4 WHERE direction = 1");
			db.execSQL("UPDATE messages SET recipients_c = 0");

			// message_markers here, and chat_history_ts in the next block, are created only for
			// files that predate them; onCreate already makes both for a new file.
			db.execSQL("CREATE TABLE message_markers (_id INTEGER PRIMARY KEY," +
					"message_id INTEGER,type INTEGER,user_id TEXT,ts INTEGER)");
			db.execSQL("CREATE INDEX message_markers_message_id_idx ON message_markers " +
					"(message_id)");
		}

		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE chats ADD COLUMN vfc_id TEXT");
			db.execSQL("ALTER TABLE chats ADD COLUMN vfc_name TEXT");
			db.execSQL("ALTER TABLE chats ADD COLUMN vfc_description TEXT");
			db.execSQL("ALTER TABLE chats ADD COLUMN vfc_welcome TEXT");
			db.execSQL("ALTER TABLE chats ADD COLUMN vfc_default INTEGER");
			db.execSQL("ALTER TABLE chats ADD COLUMN vfc_persisted INTEGER");
			db.execSQL("ALTER TABLE chats ADD COLUMN vfc_members INTEGER");
			db.execSQL("ALTER TABLE chats ADD COLUMN cover_url TEXT");
			db.execSQL("CREATE INDEX chats_vfc_id_idx ON chats (vfc_id)");

			db.execSQL("ALTER TABLE messages ADD COLUMN read_ts INTEGER");
			// Rows with no read time get the wall-clock time of the upgrade, so no row keeps 0 or
			// NULL in read_ts.
			db.execSQL("UPDATE messages SET " + "read_ts" +
					" = " + System.currentTimeMillis() + " WHERE " + "read_ts" + " = " +
					0 + " OR " + "read_ts" + " IS NULL");

			db.execSQL("CREATE TABLE chat_history_ts (_id INTEGER PRIMARY KEY,chat_id INTEGER," +
				"chat_type INTEGER,value INTEGER)");
			db.execSQL("CREATE INDEX chat_history_ts_chat_id_idx ON chat_history_ts (chat_id)");
			db.execSQL("CREATE INDEX chat_history_ts_chat_type_idx ON chat_history_ts (chat_type)");
		}
	}
}
