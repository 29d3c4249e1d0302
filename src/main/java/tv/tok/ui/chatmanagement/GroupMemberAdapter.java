/*
 * Feeds the group-options member list by handing the loader's cursor to swapCursor.
 */
package tv.tok.ui.chatmanagement;

import android.database.Cursor;

/**
 * The member list of the group options screen, fed by the members loader.
 */
class GroupMemberAdapter extends GroupChatMemberAdapter {

    void setCursor(Cursor cursor) {
        swapCursor(cursor);
    }
}
