/*
 * Exposes three SQLite databases through one ContentProvider, routed by URI path: the first
 * segment picks the helper, the second names the table. Every query, insert, update and delete
 * repeats the same checks before touching SQL: database, then table segment, then table existence.
 * A RuntimeException is thrown if any check fails. Writes and non-count queries register or notify
 * the request URI so observers see changes. Notification failures are swallowed so the data
 * operation still returns its result.
 */
package tv.tok;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.List;

import tv.tok.avatar.RecentsDbHelper;
import tv.tok.chat.ChatDatabaseHelper;
import tv.tok.user.UserDatabaseHelper;

public class TokTvContentProvider extends ContentProvider {

    private UserDatabaseHelper userDatabase;
    private ChatDatabaseHelper chatDatabase;
    private RecentsDbHelper    recentsDatabase;

    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        // On older APIs or in a secondary process the helpers are left null, so
        // findDatabaseForPath returns null for every path and each operation fails with the
        // missing-database exception. Returning true still reports a successful start.
        if (!AppConfig.isApi19OrLater() ||
            !AppConfig.isMainProcess(ctx)) {
            return true;
        }
        userDatabase = new UserDatabaseHelper(ctx);
        chatDatabase = new ChatDatabaseHelper(ctx);
        recentsDatabase = new RecentsDbHelper(ctx);
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteOpenHelper db = findDatabaseForPath(path);
        if (db == null) {
            throw new RuntimeException("invalid uri (missing or invalid database)");
        }
        String table = getTableFromPath(path);
        if (table == null) {
            throw new RuntimeException("invalid uri (missing table)");
        }
        Cursor ret;
        SQLiteDatabase sql = db.getReadableDatabase();
        if (!tableExists(sql, table)) {
            throw new RuntimeException("invalid uri (missing table)");
        }
        // With count=true the caller's projection is replaced by a single count(*) column, so a
        // table of 5 matching rows yields one row holding 5. This branch registers no notification
        // URI.
        if (uri.getBooleanQueryParameter("count", false /* default */)) {
            ret = sql.query(table, new String[] { "count(*)" } /*projection*/, selection, selectionArgs, null /*groupBy*/, null /*having*/, sortOrder);
        } else {
            ret = sql.query(table, projection, selection, selectionArgs, null /*groupBy*/, null /*having*/, sortOrder);
            // Registering the request URI lets this cursor's observers hear the notifyChange calls
            // that insert, update and delete send for the same URI.
            try {
                ret.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (Throwable e) {
                // ignored
            }
        }
        return ret;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        SQLiteOpenHelper db = findDatabaseForPath(path);
        if (db == null) {
            throw new RuntimeException("invalid uri (missing or invalid database)");
        }
        String table = getTableFromPath(path);
        if (table == null) {
            throw new RuntimeException("invalid uri (missing table)");
        }
        SQLiteDatabase sql = db.getWritableDatabase();
        if (!tableExists(sql, table)) {
            throw new RuntimeException("invalid uri (missing table)");
        }
        // Returns the new row ID, or -1 on failure, which becomes an SQLException below.
        long id = sql.insert(table, null /*nullColumnHack*/, values);

        // If the insert succeeded, notify the change to all listeners
        if (id != -1) {
            try {
                getContext().getContentResolver().notifyChange(uri, null);
            } catch (Throwable e) {
                // ignored
            }
        } else {
            throw new SQLException("Failed to insert row");
        }

        // The row ID is appended as a new path segment, so segments [chats, messages] plus ID 42
        // give [chats, messages, 42]. Later calls with that URI still resolve to the same table,
        // because only the first two segments are read.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(
        @NonNull Uri uri,
        ContentValues values,
        String selection,
        String[] selectionArgs)
    {
        List<String> path = uri.getPathSegments();
        SQLiteOpenHelper db = findDatabaseForPath(path);
        if (db == null) {
            throw new RuntimeException("invalid uri (missing or invalid database)");
        }
        String table = getTableFromPath(path);
        if (table == null) {
            throw new RuntimeException("invalid uri (missing table)");
        }
        SQLiteDatabase sql = db.getWritableDatabase();
        if (!tableExists(sql, table)) {
            throw new RuntimeException("invalid uri (missing table)");
        }
        int ret = sql.update(table, values, selection, selectionArgs);

        // Observers are notified even when no row matched and ret is 0.
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Throwable e) {
            // ignored
        }

        return ret;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        SQLiteOpenHelper db = findDatabaseForPath(path);
        if (db == null) {
            throw new RuntimeException("invalid uri (missing or invalid database)");
        }
        String table = getTableFromPath(path);
        if (table == null) {
            throw new RuntimeException("invalid uri (missing table)");
        }
        SQLiteDatabase sql = db.getWritableDatabase();
        if (!tableExists(sql, table)) {
            throw new RuntimeException("invalid uri (missing table)");
        }
        int ret = sql.delete(table, selection, selectionArgs);

        // As in update, the change is announced even when nothing was deleted.
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Throwable e) {
            // ignored
        }

        return ret;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Looks in sqlite_master for a table or view with this name, ignoring case. A path segment
     * that names no existing object is rejected before any query runs on it, and the cursor is
     * closed in every case.
     */
    private static boolean tableExists(SQLiteDatabase sql, String table) {
        Cursor c = sql.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type IN ('table', 'view') AND name = ? COLLATE NOCASE",
            new String[] { table });
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * The database is the first path element:
     * content://authority/db/table
     */
    public SQLiteOpenHelper findDatabaseForPath(List<String> path) {
        if (path == null || path.size() <= 0) {
            return null;
        }
        // Segments [chats, messages] select chatDatabase; an unknown first segment gives null.
        switch (path.get(0)) {
            case "users":
                return userDatabase;
            case "chats":
                return chatDatabase;
            case "recents":
                return recentsDatabase;
            default:
                return null;
        }
    }

    /**
     * The table name is the second path element:
     * content://authority/db/table
     */
    public String getTableFromPath(List<String> path) {
        // A path with only a database segment, such as [users], has no table and returns null;
        // segments after the second are ignored.
        if (path == null || path.size() <= 1) {
            return null;
        }
        return path.get(1);
    }
}
