/*
 * Private-storage set request that stores the given bookmarks under storage:bookmarks.
 */
package tv.tok.xmpp.bookmarks;

import tv.tok.xmpp.privatestorage.PrivateStorageSet;

public class BookmarksPrivateDataSet extends PrivateStorageSet {
    public BookmarksPrivateDataSet(BookmarkStorage data) {
        super("storage:bookmarks", data);
    }
}
