/*
 * Keeps an in-memory list of at most seven recent entries (users, chats, group chats), ordered by
 * priority and then by newest timestamp, backed by rows in a content-provider table. Touch methods
 * look an entry up in memory, then in the database, insert or update its row, and call placeSorted
 * to move or add it and notify listeners. Remove methods delete the row and reload the list. These
 * methods run under the static lock, and the list stays empty until refresh or a touch fills it.
 * Listeners receive array snapshots posted to the main thread.
 */
package tv.tok.avatar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.session.SessionManager;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;

public class RecentManager {

	private final static String         TAG         = AppConfig.logTag + ".RecentManager";
	/**
	 * Callbacks from notifyListeners are posted here, so they run on the main thread as separate
	 * tasks.
	 */
	private final static Handler        handler     = new Handler(Looper.getMainLooper());
	/**
	 * Guards the list and the database steps of the refresh, touch, remove, clear and containsUser
	 * methods, so a find, a write and a reposition happen as one step.
	 */
	private final static Object         lock        = new Object();
	/**
	 * The visible list: highest priority first, and newest first within a priority. placeSorted
	 * and loadRecents keep it at seven entries or fewer.
	 */
	private final static List<RecentItem>       recents     = new ArrayList<RecentItem>();
	/**
	 * Projection for every query. readRecent reads the cursor by position, so the order must stay
	 * _id, type, value, priority, ts.
	 */
	private final static String[]       COLUMNS     =
	{
		"_id", "type", "value", "priority", "ts"
	};

	/**
	 * Receives an array copy of the list each time it changes.
	 */
	public interface RecentsListener {
		void onRecentsChanged(RecentItem[] recents);
	}

	/**
	 * Reloads the list of recents from the database.
	 */
	public static void refresh(Context context) {
		synchronized (lock) {
			loadRecents(context);
		}
	}

	/**
	 * Checks only the in-memory list, so a user whose row exists in the database but falls outside
	 * the top seven is reported as absent.
	 */
	public static boolean containsUser(User user) {
		synchronized (lock) {
			for (RecentItem recent : recents) {
				if (recent instanceof RecentUser) {
					if (((RecentUser) recent).user.equals(user)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds a type 1 entry if none exists; otherwise it only moves the timestamp forward. The
	 * signed-in user is never added.
	 */
	public static void touchUser(Context context, User user, Date timestamp) {
		// ignore self
		{
			User me = SessionManager.getCurrentUser();
			if (me != null && me.equals(user)) {
				return;
			}
		}

		synchronized (lock) {

			// timestamp must not be null; its millisecond value is what gets stored and compared.
			final long ts = timestamp.getTime();
			// May return an entry read from the database that is not in the list; placeSorted then
			// adds it if it ranks in the top seven.
			RecentUser recentUser = findUser(context, user);

			if (recentUser == null) {
				RecentUser newRecent = new RecentUser();
				newRecent.user = user;
				newRecent.priority = 0;
				newRecent.timestamp = ts;
				insertRecent(context, newRecent);
				placeSorted(context, newRecent);
			} else if (ts > recentUser.timestamp) { // update timestamp
				recentUser.timestamp = ts;
				// Matches the row by type 1 and the bare jid, the same key insertRecent stored
				// through recentValue.
				updateTimestamp(context, 1, user.getJidWithoutResource(), ts);
				placeSorted(context, recentUser);
			}
		}
	}

	/**
	 * Same flow as touchUser for a chat, keyed by its jid under type 2 with priority 0, and
	 * without the self check.
	 */
	public static void touchChat(Context context, Chat chat, Date timestamp) {
		synchronized (lock) {

			final long ts = timestamp.getTime();
			RecentChat recentUser = findChat(context, chat.getJid());

			if (recentUser == null) {
				RecentChat newRecent = new RecentChat();
				newRecent.chat = chat;
				newRecent.priority = 0;
				newRecent.timestamp = ts;
				insertRecent(context, newRecent);
				placeSorted(context, newRecent);
			} else if (ts > recentUser.timestamp) { // update timestamp
				recentUser.timestamp = ts;
				updateTimestamp(context, 2, chat.getJid(), ts);
				placeSorted(context, recentUser);
			}
		}
	}

	/**
	 * Unlike the other touch methods, this one always rewrites the stored chat and priority, so a
	 * change in isLowPriority reorders the entry even when the timestamp is older. Priority 1 puts
	 * a normal group chat above every priority 0 user and chat.
	 */
	public static void touchGroupChat(Context context, Chat chat, Date timestamp) {
		synchronized (lock) {

			final long ts = timestamp.getTime();
			RecentGroupChat recentUser = findGroupChat(context, chat.getVfcId());
			if (recentUser == null) {
				RecentGroupChat newRecent = new RecentGroupChat();
				newRecent.chat = chat;
				newRecent.priority = chat.isLowPriority() ? 0 : 1;
				newRecent.timestamp = ts;
				insertRecent(context, newRecent);
				placeSorted(context, newRecent);
			} else {
				recentUser.chat = chat;
				recentUser.priority = chat.isLowPriority() ? 0 : 1;
				if (ts > recentUser.timestamp) { // update timestamp
					recentUser.timestamp = ts;
				}
				// Writes both priority and ts to every row with this type and value.
				updateRecent(context, recentUser);
				placeSorted(context, recentUser);
			}
		}
	}

	/**
	 * Deletes by row id. The list is reloaded, and listeners are told, only when the entry was
	 * visible; the reload lets the next stored row fill its place.
	 */
	public static void removeUser(Context context, User user) {
		synchronized (lock) {

			RecentItem recent = findUser(context, user);
			if (recent != null) {
				if (context.getContentResolver().delete(buildUri(context, "recents"),
					                                       "_id = " + recent.id, null) > 0) {
					// contains compares through RecentUser.equals, that is by user, not by
					// identity.
					if (recents.contains(recent)) { // reload and notify
						loadRecents(context);
						notifyListeners();
					}
				}
			}
		}
	}

	/**
	 * Same as removeUser for a chat, matched by its jid.
	 */
	public static void removeChat(Context context, String id) {
		synchronized (lock) {

			RecentItem recent = findChat(context, id);
			if (recent != null) {
				if (context.getContentResolver().delete(buildUri(context, "recents"),
					                                       "_id = " + recent.id, null) > 0) {
					if (recents.contains(recent)) { // reload and notify
						loadRecents(context);
						notifyListeners();
					}
				}
			}
		}
	}

	/**
	 * Same as removeUser for a group chat, matched by getVfcId.
	 */
	public static void removeGroupChat(Context context, String id) {
		synchronized (lock) {

			RecentItem recent = findGroupChat(context, id);
			if (recent != null) {
				if (context.getContentResolver().delete(buildUri(context, "recents"),
					                                       "_id = " + recent.id, null) > 0) {
					if (recents.contains(recent)) { // reload and notify
						loadRecents(context);
						notifyListeners();
					}
				}
			}
		}
	}

	/**
	 * Deletes every row, empties the list and notifies even when the list was already empty.
	 */
	public static void clear(Context context) {
		synchronized (lock) {
			context.getContentResolver().delete(buildUri(context, "recents"), null, null);
			recents.clear();
			notifyListeners();
		}
	}

	/**
	 * Looks in the list first, then asks the database for one type 1 row; the LIMIT 1 is carried
	 * in the sort-order argument. A row that fails to parse is treated as absent.
	 */
	private static RecentUser findUser(Context context, User user) {

		// find in memory
		for (RecentItem recent : recents) {
			if (recent instanceof RecentUser) {
				RecentUser recentUser = (RecentUser) recent;
				if (recentUser.user.equals(user)) {
					return recentUser;
				}
			}
		}

		// find in db
		Cursor cursor = context.getContentResolver().query(buildUri(context, "recents"), COLUMNS,
			                                                    "type = 1 AND value = ?",
			                                                    new String[]
		{
			user.getJidWithoutResource()
		}, "priority DESC, ts DESC LIMIT 1");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					try {
						// readRecent returns null for an unknown user and throws for an unknown
						// type; both end here as null.
						return (RecentUser) readRecent(context, cursor);
					} catch (Exception e) {
						return null;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	private static RecentChat findChat(Context context, String id) {

		// find in memory
		for (RecentItem recent : recents) {
			if (recent instanceof RecentChat) {
				RecentChat recentChat = (RecentChat) recent;
				// Compares by jid string, the key stored for type 2 rows.
				if (recentChat.chat.getJid().equals(id)) {
					return recentChat;
				}
			}
		}

		// find in db
		Cursor cursor = context.getContentResolver().query(buildUri(context, "recents"), COLUMNS,
			                                                    "type = 2 AND value = ?",
			                                                    new String[]
		                                                    {
			                                                    id
		                                                    }, "priority DESC, ts DESC LIMIT 1");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					try {
						return (RecentChat) readRecent(context, cursor);
					} catch (Exception e) {
						return null;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	private static RecentGroupChat findGroupChat(Context context, String id) {

		// find in memory
		for (RecentItem recent : recents) {
			if (recent instanceof RecentGroupChat) {
				RecentGroupChat recentChat = (RecentGroupChat) recent;
				// Matches by getVfcId, the key stored for type 3 rows.
				if (recentChat.chat.getVfcId().equals(id)) {
					return recentChat;
				}
			}
		}

		// find in db
		Cursor cursor = context.getContentResolver().query(buildUri(context, "recents"), COLUMNS,
			                                                    "type = 3 AND value = ?",
			                                                    new String[]
		                                                    {
			                                                    id
		                                                    }, "priority DESC, ts DESC LIMIT 1");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					try {
						return (RecentGroupChat) readRecent(context, cursor);
					} catch (Exception e) {
						return null;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The caller must hold lock. Replaces the list with up to seven rows in display order. Rows
	 * that throw or resolve to null are skipped and not replaced, so the list can hold fewer than
	 * seven even when more rows exist.
	 */
	private static void loadRecents(Context context) {
		// load from db
		recents.clear();

		Cursor cursor = context.getContentResolver().query(buildUri(context, "recents"), COLUMNS,
			                                                    null, null, "priority DESC, ts DESC LIMIT 7");

		if (cursor != null) {
			try {
				while (cursor.moveToNext() && recents.size() < 7) {
					try {
						RecentItem recent = readRecent(context, cursor);
						if (recent != null) {
							recents.add(recent);
						}
					} catch (Exception e) {
						// invalid item failed to parse
					}
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Sorts the recent in the list and notifies listeners if position changed.
	 */
	private static void placeSorted(Context context, RecentItem recent) {

		// find recent equal to this one
		int previousPosition = -1;

		for (int i = 0; i < recents.size(); i++) {
			if (recents.get(i).equals(recent)) {
				previousPosition = i;
				break;
			}
		}

		/*
		 * Count the items that sort before this one: higher priority,
		 * or same priority and newer timestamp.
		 */
		int sortedPosition = 0;
		// Counts only the leading run and stops at the first item that does not sort ahead,
		// relying on the list being sorted. Example: A(p0,ts50), B(p0,ts40), C(p0,ts30) with B
		// touched to ts60. At i=0, A's 50 is not above 60, so the count stays 0 and B moves to the
		// front.
		for (int i = 0; i < recents.size(); i++) {
			if (i == previousPosition) {
				continue;
			}
			RecentItem item = recents.get(i);
			if (item.priority > recent.priority
			    || item.priority == recent.priority && item.timestamp > recent.timestamp) {
				sortedPosition++;
			} else {
				break;
			}
		}

		// For a new entry with seven items ahead of it, this gives -1. That equals
		// previousPosition -1, so the early return keeps the entry out of the list while its row
		// stays stored.
		if (sortedPosition == 7) {
			sortedPosition = -1;
		}

		// The loop skipped the item itself; count it back when it moves down.
		if (previousPosition != -1 && sortedPosition > previousPosition) {
			sortedPosition++;
		}

		// item stays in place
		if (sortedPosition == previousPosition) {
			return;
		}

		if (previousPosition != -1) {
			if (sortedPosition == -1) {
				// item dropped below the user view, refresh
				loadRecents(context);
			} else {
				// Example: G(p1,ts10), A(p0,ts50), B(p0,ts40), and G drops to priority 0. The
				// count is 2, raised to 3 above and back to 2 here; removing index 0 and adding at
				// 2 gives A, B, G.
				if (sortedPosition > previousPosition) {
					sortedPosition--;
				}
				// move recent item to new position
				recents.remove(previousPosition);
				recents.add(sortedPosition, recent);
				notifyListeners();
			}
		} else {
			// add recent at position provided by priority and timestamp
			recents.add(sortedPosition, recent);
			// remove from list if list if too long
			if (recents.size() > 7) {
				// The entry pushed past seventh place leaves the list, but its row remains and
				// loadRecents can bring it back.
				recents.remove(recents.size() - 1);
			}

			notifyListeners();
		}

	}


	/*
	 * D A T A B A S E   O P E R A T I O N S
	 */
	private static RecentItem readRecent(Context context, Cursor cursor) {

		// Positions follow COLUMNS.
		final int _id = cursor.getInt(0);
		final int type = cursor.getInt(1);
		final String jidOrId = cursor.getString(2);
		final int priority = cursor.getInt(3);
		final long timestamp = cursor.getLong(4);

		// Type codes must match recentType and the queries. Any other value throws, which the find
		// methods and loadRecents catch.
		switch (type) {
			case 1:
				User user = null;

				try {
					// An invalid jid is logged and handled like an unknown user: the row yields
					// null.
					user = UserManager.getUserFromJid(context, jidOrId);
				} catch (InvalidJidException e) {
					Log.e(TAG, "invalid user jid in recent item: " + jidOrId, e);
				}
				if (user == null) {
					return null;
				}

				RecentUser recentUser = new RecentUser();
				recentUser.id = _id;
				recentUser.user = user;
				recentUser.priority = priority;
				recentUser.timestamp = timestamp;

				return recentUser;

			case 2:
				Chat chat;

				// Type 2 rows resolve through getGroupChat and type 3 rows through getVfcChat; a
				// missing chat yields null.
				chat = ChatManager.getGroupChat(context, jidOrId, false);
				if (null == chat) {
					return null;
				}

				RecentChat recentChat = new RecentChat();
				recentChat.id = _id;
				recentChat.chat = chat;
				recentChat.priority = priority;
				recentChat.timestamp = timestamp;

				return recentChat;

			case 3:

				chat = ChatManager.getVfcChat(context, jidOrId, false);
				if (null == chat) {
					return null;
				}

				RecentGroupChat recentVfChat = new RecentGroupChat();
				recentVfChat.id = _id;
				recentVfChat.chat = chat;
				recentVfChat.priority = priority;
				recentVfChat.timestamp = timestamp;

				return recentVfChat;

			default:
				throw new RuntimeException("unsupported recent type: " + type);
		}
	}

	/**
	 * Writes a new row and stores its id, parsed from the last segment of the returned URI. If the
	 * insert returns null or the segment is not a number, id stays 0.
	 */
	private static void insertRecent(Context context, RecentItem recent) {
		ContentValues cv = new ContentValues();
		cv.put("type", recentType(recent));
		cv.put("value", recentValue(recent));
		cv.put("priority", recent.priority);
		cv.put("ts", recent.timestamp);

		int _id = 0;
		Uri insertedUri = null;

		insertedUri = context.getContentResolver().insert(buildUri(context, "recents"), cv);

		if (insertedUri != null) {
			try {
				String idSegment = insertedUri.getLastPathSegment();
				_id = Integer.parseInt(idSegment);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		recent.id = _id;
	}

	/**
	 * Returns true when at least one row matched the type and value.
	 */
	private static boolean updateRecent(Context context, RecentItem recent) {

		final int type = recentType(recent);
		final String value = recentValue(recent);

		ContentValues cv = new ContentValues();

		cv.put("priority", recent.priority);
		cv.put("ts", recent.timestamp);

		int c = context.getContentResolver().update(buildUri(context, "recents"), cv,
			                                                 "type = ? AND value = ?",
			                                                 new String[]
		{
			String.valueOf(type), value
		});
		return c >= 1;
	}

	/**
	 * Changes only ts and leaves the stored priority as it is.
	 */
	private static boolean updateTimestamp(Context context, int type, String value, long ts) {

		ContentValues cv = new ContentValues();

		cv.put("ts", ts);

		int c = context.getContentResolver().update(buildUri(context, "recents"), cv,
			                                                 "type = ? AND value = ?",
			                                                 new String[]
		{
			String.valueOf(type), value
		});
		return c >= 1;
	}

	/**
	 * These codes are the type column values used by the queries and by readRecent.
	 */
	private static int recentType(RecentItem recent) {

		if (recent instanceof RecentUser) {
			return 1;
		} else if (recent instanceof RecentChat) {
			return 2;
		} else if (recent instanceof RecentGroupChat) {
			return 3;
		} else {
			throw new RuntimeException("unsupported recent type: " + recent.getClass());
		}
	}

	/**
	 * The value column key: the bare user jid, the chat jid, or the chat's getVfcId.
	 */
	private static String recentValue(RecentItem recent) {
		if (recent instanceof RecentUser) {
			return ((RecentUser) recent).getUser().getJidWithoutResource();
		} else if (recent instanceof RecentChat) {
			return ((RecentChat) recent).getChat().getJid();
		} else if (recent instanceof RecentGroupChat) {
			return ((RecentGroupChat) recent).getChat().getVfcId();
		} else {
			throw new RuntimeException("unsupported recent type: " + recent.getClass());
		}
	}

	private static Uri buildUri(Context context, String table) {
		return Uri.parse("content://" + context.getPackageName() + ".toktv_provider/recents/" + table);
	}

	/*
	 * L I S T E N E R S
	 */
	private final static List <RecentsListener> listeners = new ArrayList <RecentsListener>();

	/**
	 * Registers under the listeners monitor, not lock. With updateInitial, the first callback runs
	 * at once on the caller's thread, not through handler.
	 */
	public static void addListener(RecentsListener listener, boolean updateInitial) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		if (updateInitial) {
			listener.onRecentsChanged(snapshot());
		}
	}

	public static void removeListener(RecentsListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Takes one snapshot shared by all listeners and posts one callback per listener. Because
	 * posting is deferred, a listener may receive it after later changes.
	 */
	private static void notifyListeners() {
		final RecentItem[] snapshot = snapshot();

		synchronized (listeners) {
			for (final RecentsListener listener : listeners) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onRecentsChanged(snapshot);
					}
				});
			}
		}
	}

	/**
	 * Copies the list into a new array so listeners do not see later additions or removals. The
	 * entries are the same objects that the touch methods change.
	 */
	private static RecentItem[] snapshot() {

		RecentItem[] snapshot;

		synchronized (recents) {
			snapshot = recents.toArray(new RecentItem[recents.size()]);
		}

		return snapshot;
	}
}
