/*
 * Private-storage get request for the storage:bookmarks namespace.
 */
package tv.tok.xmpp.bookmarks;

import tv.tok.xmpp.privatestorage.PrivateStorageGet;

public class BookmarksPrivateDataGet extends PrivateStorageGet {
    public BookmarksPrivateDataGet() {
        super("storage:bookmarks");
    }
}
