/*
 * Holds the conference bookmarks that the bookmarks private-storage codec reads and writes.
 * addBookmark updates the first entry with the same jid or appends a new one, and removeBookmark
 * drops the first match; both lock on the list. The provider adds parsed entries to the list
 * directly while reading XML.
 */
package tv.tok.xmpp.bookmarks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.tok.util.StringUtils;

public class BookmarkStorage {
    /**
     * Package-private so BookmarkStorageProvider can append parsed entries without going through
     * addBookmark.
     */
    final List<Bookmark> bookmarks;

    public BookmarkStorage() {
        bookmarks = new ArrayList<>();
    }

    @NonNull
    public List<Bookmark> getBookmarks() {
        // Returns the list itself, not a copy, so later add and remove calls show through it.
        return bookmarks;
    }

    public void addBookmark(@NonNull String jid,
                            @Nullable String name,
                            @Nullable Date timestamp,
                            boolean autojoin,
                            @Nullable String nickname,
                            @Nullable String password) {

        // Locking on the list turns the lookup and the insert into one step, so two concurrent
        // calls for the same jid cannot both append.
        synchronized (bookmarks) {
            Bookmark b = null;
            for (Bookmark x : bookmarks)
                if (StringUtils.equals(jid, x.jid)) {
                    b = x;
                    break;
                }

            if (b == null) {
                b = new Bookmark();
                b.jid = jid;
                bookmarks.add(b);
            }

            // Every optional field is overwritten, so passing null clears a value an existing
            // bookmark had.
            b.name = name;
            b.timestamp = timestamp;
            b.autojoin = autojoin;
            b.nickname = nickname;
            b.password = password;
        }
    }

    public boolean removeBookmark(@NonNull String jid) {
        synchronized (bookmarks) {
            int i = -1;
            // Only the first entry with this jid is removed; the method returns false when none
            // matches.
            for (int x = 0; x < bookmarks.size(); x++)
                if (StringUtils.equals(jid, bookmarks.get(x).jid)) {
                    i = x;
                    break;
                }

            if (i != -1) {
                bookmarks.remove(i);
                return true;
            }

            return false;
        }
    }

    public static class Bookmark {
        String jid;
        String name;
        Date timestamp;
        boolean autojoin;
        String nickname;
        String password;

        Bookmark() {
        }

        @NonNull
        public String getJid() {
            return jid;
        }

        @Nullable
        public String getName() {
            return name;
        }

        public boolean isAutojoin() {
            return autojoin;
        }

        @Nullable
        public Date getTimestamp() {
            return timestamp;
        }

        @Nullable
        public String getPassword() {
            return password;
        }
    }
}
