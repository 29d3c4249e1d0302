/*
 * Keeps the app's chat data in five content-provider tables (chats, messages, message_markers,
 * group_chat_members and chat_history_ts) and turns their rows into Chat, Message, MessageMarker
 * and GroupChatMember objects. It also drives the XMPP client for sending, deleting and group
 * operations. Server calls report back through TokTvClient callbacks and then through Callback
 * objects posted to the main thread. Lookups that may insert a missing chat run under DB_LOCK, and
 * so do reads and writes of the weak-reference ChatCache, so each chat id maps to at most one live
 * Chat object. Every updateChat or updateMessage write ends by posting the matching per-chat or
 * per-message listeners, and writes that touch a private or group unread count also refresh the
 * global unread total.
 */
package tv.tok.chat;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.UIHelper;
import tv.tok.avatar.RecentManager;
import tv.tok.session.SessionManager;
import tv.tok.sound.SoundPlayer;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.Completion;
import tv.tok.util.NotificationUtils;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.util.WakeLockTask;
import tv.tok.xmpp.MUCUser;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.bookmarks.BookmarkStorage;
import tv.tok.xmpp.h0.VfcElement;
import tv.tok.xmpp.h0.VfcsElement;

/**
 * Every member is static: the class holds process-wide state (caches, listener maps, the sound
 * throttle) and is never instantiated by the code shown.
 */
public class ChatManager
{
    /**
     * Result sink for the asynchronous operations in this class; postSuccess and postError deliver
     * both methods through mainHandler, so implementations run on the UI thread.
     */
    public interface Callback<R>
    {
        public void onSuccess(R result);
        public void onError(Exception error);
    }

    /**
     * Bound to the main looper, so every listener and callback posted through it runs on the UI
     * thread, whatever thread made the database change.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null means the preference has not been read yet; isSoundEnabled fills it on first use and
     * setSoundEnabled overwrites it, so later reads skip SharedPreferences.
     */
    private static Boolean soundsEnabledCache = null;

    /**
     * Reads the "chat.soundsEnabled" preference only while the cache is null, defaulting to true
     * when the key has never been written.
     */
    public static boolean isSoundEnabled(Context context)
    {
        if (soundsEnabledCache == null)
        {
            SharedPreferences prefs = AppConfig.getUserPreferences(context);
            soundsEnabledCache = prefs.getBoolean("chat.soundsEnabled", true);
        }
        return soundsEnabledCache;
    }

    public static void setSoundEnabled(Context context, boolean enabled)
    {
        // The cache is updated before the write, so the new value takes effect at once even though
        // apply() saves the preference asynchronously.
        soundsEnabledCache = enabled;
        SharedPreferences prefs = AppConfig.getUserPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("chat.soundsEnabled", enabled);
        editor.apply();
    }

    /**
     * Chats currently on screen; isChatOpen matches them by id, so sounds pick the in-chat tone
     * instead of the notification tone for these ids.
     */
    private static final List<Chat> openChats = new ArrayList<>();

    public static void addOpenChat(Chat chat)
    {
        synchronized (openChats)
        {
            // Adding the same chat twice stores two entries, and a single removeOpenChat then
            // removes only one of them.
            openChats.add(chat);
        }
    }

    public static void removeOpenChat(Chat chat)
    {
        synchronized (openChats)
        {
            // List.remove deletes the first element that equals the given chat.
            openChats.remove(chat);
        }
    }

    public interface ChatUpdateListener
    {
        public void onChatUpdated(Chat chat);
    }

    public interface ChatMessagesListener
    {
        public void onMessagesChanged();
    }

    // Number of milliseconds to wait between notification/signal sounds
    private static final long INTER_SOUND_PAUSE = 500;

    /**
     * The minimum elapsed real time in which the next sound can be played and/or notified.
     */
    private static long nextSoundTime = 0;

    /**
     * Current number of unread messages.
     */
    private static int unreadCount = -1;

    /**
     * Listeners (wanting) to be notified whenever the unread message count changes.
     */
    private static final List<UnreadListener> unreadListeners = new ArrayList<>();

    public interface UnreadListener
    {
        public void onUnreadCountChanged(int unread);
    }

    /**
     * Per-chat listener lists keyed by chat id; lists are created on first add and dropped when
     * they become empty.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, List<ChatUpdateListener>> chatUpdateListeners = new HashMap<>();

    /**
     * Per-message listener lists keyed by message id, fired by updateMessage through
     * notifyChatMessagesChanged.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, List<ChatMessagesListener>> chatMessageListeners = new HashMap<>();

    /**
     * Guards multi-step lookups that may insert a missing chat and the ChatCache maps; Java
     * monitors are reentrant, so methods holding it can call getGroupChat or insertChat without
     * deadlocking.
     */
    private static final Object DB_LOCK = new Object();

    /**
     * Looks up the "id-" cache key first and falls back to the chats table; chatFromCursor caches
     * the loaded row, and the result is null when no row has this id.
     */
    public static Chat getChatById(Context context, int id) {
        synchronized (DB_LOCK) {
            // Cached entries hold weak references, so a miss here can also mean the Chat object
            // was garbage collected and must be rebuilt from its row.
            Chat chat = ChatCache.getCachedChat("id-" + id);
            if (chat == null) {
                Cursor cursor = queryTable(context, "chats", CHAT_COLUMNS, "_id = ?", id);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            chat = chatFromCursor(cursor);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return chat;
        }
    }

    /**
     * Returns the 1-1 chat for a given user. If the chat does not exist yet,
     * it will be created only if create is set to true.
     */
    public static Chat getPrivateChat(Context context, User user, boolean create)
    {
        synchronized (DB_LOCK) {
            // Private chats are keyed by the bare JID, so all resources of one user share a single
            // chat.
            Chat chat = ChatCache.getCachedChat("private-" + user.getJidWithoutResource());
            if (chat == null) {
                // Check if the corresponding chat is already on the db
                String id = user.getJidWithoutResource();
                // Passes the PRIVATE type as the int 1 from chatTypeToInt together with the bare
                // JID as query arguments; a match is converted and cached by chatFromCursor.
                Cursor cursor = queryTable(context, "chats", CHAT_COLUMNS, "type = ? AND user_id = ?",
                        chatTypeToInt(Chat.Type.PRIVATE), id);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            chat = chatFromCursor(cursor);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // If not, create it
                if (chat == null && create) {
                    // A new chat starts with an epoch-zero ts and a null last-message time;
                    // insertChat assigns the row id and caches the object under both of its keys.
                    chat = new Chat();
                    chat.setType(Chat.Type.PRIVATE);
                    chat.setUser(user);
                    chat.setTs(new Date(0));
                    chat.setMessageCount(0);
                    chat.setUnreadCount(0);
                    chat.setLastMessageTs((Date) null);
                    insertChat(context, chat);
                }
            }
            return chat;
        }
    }

    /**
     * Obtains the chat that correspond to a given group chat room. If the chat does not
     * exist it will only be created if the create flag is set to true;
     * 
     * @param context The context to use.
     * @param groupId The group ID.
     * @param create Create if chat does not already exist?
     * @return The chat object or null if not present and create is set to false.
     */
    public static Chat getGroupChat(Context context, String groupId, boolean create)
    {
        // Works like getPrivateChat, but keyed on "group-" plus the group id and the GROUP type
        // int 2.
        synchronized (DB_LOCK) {
            Chat chat = ChatCache.getCachedChat("group-" + groupId);
            if (chat == null) {
                // First check if the chat is already into the database
                Cursor cursor = queryTable(context, "chats", CHAT_COLUMNS, "type = ? AND group_id = ?",
                        chatTypeToInt(Chat.Type.GROUP), groupId);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            chat = chatFromCursor(cursor);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // If not, check if it must be created
                if (chat == null && create) {
                    chat = new Chat();
                    chat.setType(Chat.Type.GROUP);
                    chat.setGroupId(groupId);
                    chat.setTs(new Date(0));
                    chat.setMessageCount(0);
                    chat.setUnreadCount(0);
                    chat.setLastMessageTs((Date) null);
                    insertChat(context, chat);
                }
            }
            return chat;
        }
    }

    /**
     * Obtains the chat that correspond to a given VFC. If the chat does not
     * exist it will only be created if the create flag is set to true;
     * 
     * @param context The context to use.
     * @param vfcId The VFC ID.
     * @param create Create if chat does not already exist?
     * @return The chat object or null if not present and create is set to false.
     */
    public static Chat getVfcChat(Context context, String vfcId, boolean create)
    {
        // Same lookup-or-create pattern as getGroupChat, keyed on "vfc-" plus the VFC id and the
        // VFC type int 3.
        synchronized (DB_LOCK) {
            Chat chat = ChatCache.getCachedChat("vfc-" + vfcId);
            if (chat == null) {
                // First check if the chat is already into the database
                Cursor cursor = queryTable(context, "chats", CHAT_COLUMNS, "type = ? AND vfc_id = ?",
                        chatTypeToInt(Chat.Type.VFC), vfcId);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            chat = chatFromCursor(cursor);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // If not, check if it must be created
                if (chat == null && create) {
                    chat = new Chat();
                    chat.setType(Chat.Type.VFC);
                    chat.setVfcId(vfcId);
                    chat.setTs(new Date(0));
                    chat.setMessageCount(0);
                    chat.setUnreadCount(0);
                    chat.setLastMessageTs((Date) null);
                    insertChat(context, chat);
                }
            }
            return chat;
        }
    }

    /**
     * Obtains a loader for chat lists.
     */
    public static CursorLoader createChatListLoader(Context context)
    {
        // Private chats are listed only once they hold at least one message; group and VFC chats
        // are always listed, even when empty.
        String selection = "(type = " + chatTypeToInt(Chat.Type.PRIVATE) + " AND messages > 0)"
                + " OR (type = " + chatTypeToInt(Chat.Type.GROUP) + ")"
                + " OR (type = " + chatTypeToInt(Chat.Type.VFC) + ")";
        String sortOrder = "priority DESC, lm_ts DESC";
        // Copies CHAT_COLUMNS with one extra slot at the end, so the COL_CHAT_* indices stay valid
        // for rows from this loader.
        String[] cols = Arrays.copyOf(CHAT_COLUMNS, CHAT_COLUMNS.length + 1);
        // The computed priority is 1 for a VFC whose vfc_persisted flag is 0 and 0 for every other
        // row, so with "priority DESC" those VFCs sort above all chats, and ties are then ordered
        // by newest lm_ts.
        cols[CHAT_COLUMNS.length] = "(CASE WHEN type = " + chatTypeToInt(Chat.Type.VFC)
                + " AND vfc_persisted = 0 THEN 1 ELSE 0 END) as priority";
        return new CursorLoader(context, getTableUri(context, "chats"), cols, selection, null,
                sortOrder);
    }

    /**
     * Obtains a loader for the messages inside a given chat.
     */
    public static CursorLoader createMessagesLoader(Context context, int chatId, int limit)
    {
        // The subquery picks the newest limit rows and the outer sort returns them oldest first;
        // with 200 messages and a limit of 50, the cursor holds messages 151 to 200 in
        // chronological order.
        String selection = "_id IN (SELECT _id FROM messages WHERE chat_id = ? ORDER BY ts DESC LIMIT "
                + limit + ")";
        // Only the chat id is bound as an argument; the limit is concatenated into the SQL text as
        // an int.
        String[] selectionArgs = toStringArgs(chatId);
        String sortOrder = "ts ASC";
        return new CursorLoader(context, getTableUri(context, "messages"), MESSAGE_COLUMNS, selection,
            selectionArgs, sortOrder);
    }

    /**
     * Adds a chat update specific listener.
     */
    public static void addChatUpdateListener(int chatId, ChatUpdateListener listener)
    {
        // Lists are created on demand, and the contains check makes adding the same listener twice
        // a no-op.
        synchronized (chatUpdateListeners)
        {
            List<ChatUpdateListener> listeners = chatUpdateListeners.get(chatId);
            if (listeners == null) {
                listeners = new ArrayList<>();
                chatUpdateListeners.put(chatId, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes a chat update specific listener.
     */
    public static void removeChatUpdateListener(int chatId, ChatUpdateListener listener)
    {
        synchronized (chatUpdateListeners) 
        {
            List<ChatUpdateListener> listeners = chatUpdateListeners.get(chatId);
            if (listeners != null) {
                listeners.remove(listener);
                // Drops the emptied list so the map does not keep keys for chats nobody listens
                // to.
                if (listeners.size() == 0) {
                    chatUpdateListeners.remove(chatId);
                }
            }
        }
    }

    /**
     * Adds a listener for the updates of one message, keyed by its id.
     */
    public static void addChatMessageListener(int messageId, ChatMessagesListener listener)
    {
        // Keyed by message id, not chat id; updateMessage fires only the listeners registered for
        // the id of the row it wrote.
        synchronized (chatMessageListeners)
        {
            List<ChatMessagesListener> listeners = chatMessageListeners.get(messageId);
            if (listeners == null) {
                listeners = new ArrayList<>();
                chatMessageListeners.put(messageId, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes a listener added for one message's id.
     */
    public static void removeChatMessageListener(int messageId, ChatMessagesListener listener)
    {
        synchronized (chatMessageListeners)
        {
            List<ChatMessagesListener> listeners = chatMessageListeners.get(messageId);
            if (listeners != null) {
                listeners.remove(listener);
                // An emptied list is removed from the map so its id key goes away as well.
                if (listeners.size() == 0) {
                    chatMessageListeners.remove(messageId);
                }
            }
        }
    }

    /**
     * Checks if there is at least one message for a given message pId.
     */
    public static boolean hasMessageWithPid(Context context, String pid)
    {
        int count = 0;
        // A count(*) projection returns one row; a null cursor leaves count at 0, so the method
        // answers false.
        Cursor cursor = queryTable(context, "messages", new String[]{"count(*)"}, "pid = ?", pid);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    count = cursor.getInt(0);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Retrieves the last message (if exists) for a given chat.
     */
    public static Message getLastMessage(Context context, int chatId) {
        // The subquery selects only the newest row of the chat by ts; null is returned when the
        // chat has no messages or the query fails.
        String selection = "_id IN (SELECT _id FROM messages WHERE chat_id = ? ORDER BY ts DESC LIMIT 1)";
        Cursor cursor = queryTable(context, "messages", MESSAGE_COLUMNS, selection, chatId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return messageFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Gets the global chat history TS if exists.
     */
    public static Date getGlobalHistoryTs(Context context) {
        long value = 0;
        // chat_type 1 is the value chatTypeToInt gives PRIVATE, so this is the newest history
        // timestamp stored for any private chat.
        Cursor cursor = queryTable(context, "chat_history_ts", new String[] { "MAX(value)" },
                "chat_type = 1");
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    value = cursor.getLong(0);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        // A stored value of 0, or no row at all, is reported as null instead of the epoch.
        return value > 0 ? new Date(value) : null;
    }

    /**
     * Gets the persisted history TS of a given chat.
     */
    public static Date getChatHistoryTs(Context context, int chatId) {
        long value = 0;
        // Reads the first row for the chat id; the id is concatenated into the selection instead
        // of bound as an argument.
        Cursor cursor = queryTable(context, "chat_history_ts", new String[] { "value" },
                "chat_id = " + chatId);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    value = cursor.getLong(0);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return value > 0 ? new Date(value) : null;
    }

    /**
     * Obtains a message based on its unique ID or returns null if not present.
     */
    public static Message getMessageById(Context context, int id)
    {
        // The id is inlined into the selection; both a failed query and a missing row give null.
        Cursor cursor = queryTable(context, "messages", MESSAGE_COLUMNS, "_id = " + id);
        if (cursor == null) {
            return null;
        }
        try 
        {
            if (cursor.moveToFirst()) {
                return messageFromCursor(cursor);
            }
        } 
        finally
        {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns a list of all group members in a given chat.
     */
    public static List<GroupChatMember> getGroupMembers(Context context, int chatId)
    {
        List<GroupChatMember> members = new ArrayList<>();
        // Returns an empty list, not null, when the chat has no members or the query fails.
        Cursor cursor = queryTable(context, "group_chat_members", MEMBER_COLUMNS, "chat_id = ?", chatId);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    members.add(memberFromCursor(cursor));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return members;
    }

    /**
     * Obtains a single group member object based on the group chat-id and the user.
     */
    public static GroupChatMember getGroupMember(Context context, int chatId, User user)
    {
        GroupChatMember member = null;
        // Matches on the chat id and the user's bare JID, so different resources of one user
        // resolve to the same member row.
        Cursor cursor = queryTable(context, "group_chat_members", MEMBER_COLUMNS,
                "chat_id = ? AND user_id = ?", chatId, user.getJidWithoutResource());
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    member = memberFromCursor(cursor);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return member;
    }

    /**
     * Obtains a loader for group members.
     */
    public static CursorLoader createMembersLoader(Context context, int chatId)
    {
        // The selection inlines the chat id and no sort order is given, so row order is left to
        // the provider.
        return new CursorLoader(context, getTableUri(context, "group_chat_members"), MEMBER_COLUMNS,
                "chat_id = " + chatId, null, null);
    }

    /**
     * Obtains a loader for message markers.
     */
    public static CursorLoader createMarkersLoader(Context context, int messageId,
            MessageMarker.Type type)
    {
        // Filters on the marker type's int code (2 for DISPLAYED) and returns markers oldest
        // first.
        return new CursorLoader(context, getTableUri(context, "message_markers"), MARKER_COLUMNS,
                "message_id = " + messageId + " AND type = " + markerTypeToInt(type), null, "ts ASC");
    }

    /**
     * Converts a row from a chat table cursor to a chat object.
     *
     * @param cursor The cursor to convert.
     */
    public static Chat chatFromCursor(Cursor cursor) {
        // An id already cached returns the live object and ignores the row's values, so every
        // caller shares and mutates one Chat per id; only a miss builds a new object from the
        // cursor.
        synchronized (DB_LOCK) {
            int id = cursor.getInt(COL_ID);
            Chat chat = ChatCache.getCachedChat("id-" + id);
            if (chat == null) {
                chat = new Chat();
                chat.setId(id);
                chat.setType(intToChatType(cursor.getInt(COL_CHAT_TYPE)));
                // userFromJid gives null for empty user_id values, which is the normal case for
                // group and VFC rows.
                chat.setUser(userFromJid(cursor.getString(COL_CHAT_USER_ID)));
                chat.setGroupId(cursor.getString(COL_CHAT_GROUP_ID));
                chat.setGroupSubject(cursor.getString(COL_CHAT_GROUP_SUBJECT));
                chat.setGroupPassword(cursor.getString(COL_CHAT_GROUP_PASS));
                chat.setLeft(cursor.getInt(COL_CHAT_LEFT) != 0);
                chat.setVfcId(cursor.getString(COL_CHAT_VFC_ID));
                chat.setVfcName(cursor.getString(COL_CHAT_VFC_NAME));
                chat.setVfcDescription(cursor.getString(COL_CHAT_VFD_DESCRIPTION));
                chat.setVfcWelcome(cursor.getString(COL_CHAT_VFC_WELCOME));
                chat.setVfcDefault(cursor.getInt(COL_CHAT_VFC_DEFAULT) != 0);
                chat.setVfcPersisted(cursor.getInt(COL_CHAT_VFC_PERSISTED) != 0);
                chat.setVfcMembers(cursor.getInt(COL_CHAT_VFC_MEMBERS));
                chat.setPictureUrl(cursor.getString(COL_CHAT_PICTURE_URL));
                chat.setCoverUrl(cursor.getString(COL_CHAT_COVER_URL));
                chat.setTs(new Date(cursor.getLong(COL_CHAT_TS)));
                chat.setMessageCount(cursor.getInt(COL_CHAT_MESSAGE_COUNT));
                chat.setUnreadCount(cursor.getInt(COL_CHAT_UNREAD_COUNT));
                // A NULL lm_ts column stays null instead of becoming the epoch, matching what
                // insertChat writes for chats without messages.
                chat.setLastMessageTs(cursor.isNull(COL_CHAT_LM_TS) ? null : new Date(cursor
                        .getLong(COL_CHAT_LM_TS)));
                // A row whose type int is not 1, 2 or 3 maps to a null type and is returned
                // without being cached.
                Chat.Type type = chat.getType();
                if (Chat.Type.PRIVATE.equals(type)) {
                    ChatCache.putInCache(chat, "id-" + id, "private-" +
                            chat.getUser().getJidWithoutResource());
                } else if (Chat.Type.GROUP.equals(type)) {
                    ChatCache.putInCache(chat, "id-" + id, "group-" + chat.getGroupId());
                } else if (Chat.Type.VFC.equals(type)) {
                    ChatCache.putInCache(chat, "id-" + id, "vfc-" + chat.getVfcId());
                }
            }
            return chat;
        }
    }

    /**
     * Converts a row from a message table cursor to a message object.
     * 
     * @param cursor The cursor to convert.
     * @return The message object.
     */
    public static Message messageFromCursor(Cursor cursor)
    {
        // Builds a fresh Message for every row and never caches it, so each call returns an
        // independent object.
        Message message = new Message();
        message.setId(cursor.getInt(COL_ID));
        message.setPid(cursor.getString(COL_MESSAGE_PID));
        message.setChatId(cursor.getInt(COL_MESSAGE_CHAT_ID));
        message.setUser(userFromJid(cursor.getString(COL_MESSAGE_USER_ID)));
        Message.Direction direction = intToDirection(cursor.getInt(COL_MESSAGE_DIRECTION));
        message.setDirection(direction);
        message.setTimestamp(new Date(cursor.getLong(COL_MESSAGE_TS)));
        message.setReadTimestamp(cursor.isNull(COL_MESSAGE_READ_TS) ? null : new Date(cursor
                .getLong(COL_MESSAGE_READ_TS)));
        message.setStatus(intToStatus(cursor.getInt(COL_MESSAGE_STATUS)));
        // The stored delivery int needs the direction to decode, because 0 means OUT_NO_ACK for
        // outgoing rows and IN_NO_ACK for incoming ones.
        message.setDelivery(intToDelivery(direction, cursor.getInt(COL_MESSAGE_DELIVERY)));
        message.setRecipientsCount(cursor.getInt(COL_MESSAGE_RECIPIENTS_C));
        Message.Type messageType = intToMessageType(cursor.getInt(COL_MESSAGE_TYPE));
        String jsonContent = cursor.getString(COL_MESSAGE_CONTENT);
        Message.Content content = null;
        // The content column holds JSON for the structured types; the JSON decoders return an
        // object even when parsing fails.
        if (messageType != null)
        {
            switch (messageType)
            {
                case STATUS:
                    content = statusContentFromJson(jsonContent);
                    break;
                case ACTION:
                    content = actionContentFromJson(jsonContent);
                    break;
                case PICTURE:
                    content = pictureContentFromJson(jsonContent);
                    break;
                case SOUND:
                    content = soundContentFromJson(jsonContent);
                    break;
                case AUDIO:
                    content = audioContentFromJson(jsonContent);
                    break;
                default:
                    break;
            }
        }
        // TEXT has no case above, so text messages, unknown types and undecodable rows end up here
        // with the raw column string as their text.
        if (content == null)
        {
            content = new Message.Content.Text();
            ((Message.Content.Text) content).setText(jsonContent);
        }
        message.setType(messageType);
        message.setContent(content);
        return message;
    }

    /**
     * Returns only the direction from a cursor row.
     */
    public static Message.Direction directionFromCursor(Cursor cursor)
    {
        // Decodes only the direction column, for callers that do not need a full Message built.
        return intToDirection(cursor.getInt(COL_MESSAGE_DIRECTION));
    }

    /**
     * Returns only the type from a cursor row.
     */
    public static Message.Type typeFromCursor(Cursor cursor)
    {
        // Decodes only the type column; unknown ints give null.
        return intToMessageType(cursor.getInt(COL_MESSAGE_TYPE));
    }

    /**
     * Returns a message status marker object from a cursor row.
     */
    public static MessageMarker markerFromCursor(Cursor cursor)
    {
        // Columns are read by the COL_MARKER_* indices, so the cursor must use the MARKER_COLUMNS
        // projection.
        MessageMarker marker = new MessageMarker();
        marker.setId(cursor.getInt(COL_MARKER_ID));
        marker.setMessageId(cursor.getInt(COL_MARKER_MESSAGE_ID));
        marker.setType(intToMarkerType(cursor.getInt(COL_MARKER_TYPE)));
        marker.setUser(userFromJid(cursor.getString(COL_MARKER_USER_ID)));
        marker.setTimestamp(new Date(cursor.getLong(COL_MARKER_TS)));
        return marker;
    }

    /**
     * Returns a group chat member from a cursor row.
     */
    public static GroupChatMember memberFromCursor(Cursor cursor)
    {
        // Columns are read by the COL_MEMBER_* indices, so the cursor must use the MEMBER_COLUMNS
        // projection.
        GroupChatMember member = new GroupChatMember();
        member.setId(cursor.getInt(COL_MEMBER_ID));
        member.setChatId(cursor.getInt(COL_MEMBER_CHATID));
        member.setUser(userFromJid(cursor.getString(COL_MEMBER_USER_ID)));
        member.setRole(intToRole(cursor.getInt(COL_MEMBER_ROLE)));
        return member;
    }

    /**
     * Creates a new group chat in the TOK.tv server and sync its data later from the XMPP service.
     * 
     * @param context The context
     * @param user Initial member
     * @param subject Group subject
     * @param callback A callback
     */
    public static void createGroupChat(final Context context, final User user, final String subject,
        final Callback<Chat> callback)
    {
        // Steps run in order: create the room on the server, create or load the local row, add the
        // given user as ADMIN, then fetch the occupants and sync them before reporting success.
        final TokTvClient client = TokTvClient.getInstance();
        client.createGroup(subject, new TokTvClient.Callback<String, Exception>() {
            @Override
            public void onSuccess(final String groupId) {
                // One server-clock date is used as the chat ts, the history timestamp and the
                // recents time, so all three agree.
                final Date now = ServerClock.currentDate();
                final Chat chat;
                synchronized (DB_LOCK) {
                    chat = getGroupChat(context, groupId, true);
                    if (chat == null) {
                        // This onError is the enclosing client callback's own method, so the
                        // failure reaches the caller through postError.
                        onError(new Exception("unable to create group chat entry on database"));
                        return;
                    }
                    chat.setGroupSubject(subject);
                    chat.setTs(now);
                    updateChat(context, chat, "group_subject");
                    updateChatHistoryTs(context, chat, now);
                }
                if (user != null) {
                    GroupChatMember member = new GroupChatMember();
                    member.setChatId(chat.getId());
                    member.setUser(user);
                    member.setRole(GroupChatMember.Role.ADMIN);
                    // Runs after DB_LOCK is released and only when a user was given;
                    // syncGroupMembers below then compares this row with the server's occupant
                    // list.
                    insertMember(context, chat, member);
                }
                client.getRoomMembers(groupId, new TokTvClient.Callback<Collection<MUCUser>, Exception>() {
                    @Override
                    public void onSuccess(Collection<MUCUser> result) {
                        // With notify set, occupants that had no local row yet also get a
                        // MEMBER_ADDED status message, and local members missing from the list are
                        // removed.
                        syncGroupMembers(context, chat, result, true);
                        RecentManager.touchChat(context, chat, now);
                        // If we reach this point everything is fine locally and remotely, so lets proceed
                        postSuccess(callback, chat);
                    }

                    @Override
                    public void onError(Exception error) {
                        // A failure here arrives after the group and its local row already exist;
                        // only the callback learns of it.
                        postError(callback, error);
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                postError(callback, error);
            }
        });
    }

    /**
     * Changes the subject of a group chat on the server and locally.
     * 
     * @param context The context
     * @param chat The group to change
     * @param subject The new subject
     * @param callback A callback
     */
    public static void changeGroupSubject(final Context context, final Chat chat,
                                          final String subject, final Callback<Void> callback) {
        final TokTvClient client = TokTvClient.getInstance();
        // The local subject is changed only after the server accepts it, so a failure leaves the
        // stored subject untouched.
        client.changeSubject(chat.getGroupId(), subject, new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                chat.setGroupSubject(subject);
                updateChat(context, chat, "group_subject");
                postEmptySuccess(callback);
            }

            @Override
            public void onError(Exception error) {
                postError(callback, error);
            }
        });
    }

    /**
     * Adds a new group chat member.
     * 
     * @param context The context
     * @param chat The group to change
     * @param user The new member
     * @param callback A callback
     */
    public static void addGroupMember(final Context context, final Chat chat, final User user,
                                      final Callback<Void> callback) {
        final TokTvClient client = TokTvClient.getInstance();
        // The server call goes first; only on success is the member row written locally with the
        // MEMBER role.
        client.addMember(user, chat.getGroupId(), chat.getGroupSubject(),
                new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                GroupChatMember member = new GroupChatMember();
                member.setChatId(chat.getId());
                member.setUser(user);
                member.setRole(GroupChatMember.Role.MEMBER);
                insertMember(context, chat, member);
                // Create a status message for the group chat
                int code = ChatStatusMessage.MEMBER_ADDED.getCode();
                Message.Content.Status.Param[] params = new Message.Content.Status.Param[1];
                params[0] = new Message.Content.Status.Param();
                params[0].setType(Message.Content.Status.Param.Type.USER);
                params[0].setValue(user.getJidWithoutResource());
                insertStatusMessage(context, null, chat.getGroupId(), null,
                        null, ServerClock.currentDate(), code, params, false, false);
                postEmptySuccess(callback);
            }

            @Override
            public void onError(Exception error) {
                postError(callback, error);
            }
        });
    }

    /**
     * Marks a message as read and, for incoming messages, sends the displayed marker.
     */
    public static void markMessageDisplayed(final Context context, final Chat chat, final Message message) {
        // The whole read-and-write sequence runs under DB_LOCK so the recount of unread messages
        // sees the read_ts just written.
        synchronized (DB_LOCK) {
            boolean readChanged = false;
            List<String> fields = new ArrayList<>();
            // read_ts is set only the first time, so reopening an already read message does not
            // move its read time.
            if (message.getReadTimestamp() == null) {
                message.setReadTimestamp(ServerClock.currentDate());
                fields.add("read_ts");
                readChanged = true;
            }
            if (Message.Direction.IN.equals(message.getDirection())) {
                Message.Delivery delivery = message.getDelivery();
                // A displayed marker is sent only from IN_NO_ACK; the PENDING state is stored
                // together with read_ts before the network call, so resendDisplayedMarkers can
                // retry it later.
                if (Message.Delivery.IN_NO_ACK.equals(delivery)) {
                    message.setDelivery(Message.Delivery.IN_DISPLAYED_PENDING);
                    fields.add("delivery");
                    int chatType;
                    String jid;
                    // These 0, 1 and 2 codes are what sendDisplayedMarker receives; they differ
                    // from the 1, 2 and 3 type ints stored in the chats table.
                    switch (chat.getType()) {
                        case PRIVATE:
                            chatType = 0;
                            jid = chat.getUser().getJidWithoutResource();
                            break;
                        case GROUP:
                            chatType = 1;
                            jid = chat.getGroupId();
                            break;
                        case VFC:
                            chatType = 2;
                            jid = chat.getVfcId();
                            break;
                        default:
                            chatType = 0;
                            jid = null;
                            break;
                    }
                    // With no JID the marker is not sent and the message keeps its PENDING
                    // delivery in the database.
                    if (!StringUtils.isEmpty(jid)) {
                        TokTvClient.getInstance().sendDisplayedMarker(jid, chatType, message.getPid(),
                                new TokTvClient.Callback<Void, Exception>() {
                            @Override
                            public void onSuccess(Void result) {
                                // Promotes the message only from PENDING, so a delivery already
                                // moved on by another path is not overwritten.
                                Message.Delivery current = message.getDelivery();
                                if (Message.Delivery.IN_DISPLAYED_PENDING.equals(current)) {
                                    message.setDelivery(Message.Delivery.IN_DISPLAYED_NOTIFIED);
                                    updateMessage(context, message, "delivery");
                                }
                            }

                            @Override
                            public void onError(Exception error) {
                                Log.w(AppConfig.chatLogTag, "unable to send displayed marker for message "
                                        + message.getPid(), error);
                            }
                        });
                    }
                }
            }
            if (fields.size() > 0) {
                updateMessage(context, message, fields.toArray(new String[fields.size()]));
            }
            // The unread count is recounted from the messages table instead of decremented, so it
            // stays exact even if earlier counts had drifted.
            if (readChanged) {
                chat.setUnreadCount(countUnreadMessages(context, chat));
                updateChat(context, chat, "unread");
            }
        }
    }

    /**
     * Sends again the displayed markers of incoming messages still pending notification.
     */
    public static void resendDisplayedMarkers(final Context context) {
        synchronized (DB_LOCK) {
            // direction 1 is IN and delivery 3 is IN_DISPLAYED_PENDING in the int codes of this
            // class, so this selects incoming messages whose marker is still unsent.
            Cursor cursor = queryTable(context, "messages", MESSAGE_COLUMNS, "direction = 1 AND delivery = 3");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        final Message message = messageFromCursor(cursor);
                        // The chat comes from the cache or the table; the jid choice below repeats
                        // the mapping used by markMessageDisplayed.
                        Chat chat = getChatById(context, message.getChatId());
                        int chatType;
                        String jid;
                        switch (chat.getType()) {
                            case PRIVATE:
                                chatType = 0;
                                jid = chat.getUser().getJidWithoutResource();
                                break;
                            case GROUP:
                                chatType = 1;
                                jid = chat.getGroupId();
                                break;
                            case VFC:
                                chatType = 2;
                                jid = chat.getVfcId();
                                break;
                            default:
                                chatType = 0;
                                jid = null;
                                break;
                        }
                        if (!StringUtils.isEmpty(jid)) {
                            // Each message gets its own callback; its Message object is freshly
                            // built from the row, so only that object and its row are moved to
                            // NOTIFIED on success.
                            TokTvClient.getInstance().sendDisplayedMarker(jid, chatType, message.getPid(),
                                    new TokTvClient.Callback<Void, Exception>() {
                                @Override
                                public void onSuccess(Void result) {
                                    Message.Delivery delivery = message.getDelivery();
                                    if (Message.Delivery.IN_DISPLAYED_PENDING.equals(delivery)) {
                                        message.setDelivery(Message.Delivery.IN_DISPLAYED_NOTIFIED);
                                        updateMessage(context, message, "delivery");
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    Log.w(AppConfig.chatLogTag, "unable to send displayed marker for message "
                                            + message.getPid(), error);
                                }
                            });
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Marks all messages still being sent as failed.
     */
    public static void markPendingMessagesFailed(Context context) {
        ContentValues cv = new ContentValues();
        // Sets every row with status 0 (WIP) to 2 (ERROR) directly, bypassing updateMessage, so no
        // message listeners fire and no failure sound plays.
        cv.put("status", 2);
        updateRows(context, "messages", cv, "status = ?", 0);
    }

    /**
     * Checks if a message has a queued task.
     */
    public static boolean isMessageQueued(Message message) {
        // The message id is the key the send and download tasks are queued under.
        return ChatTaskQueue.isQueued(message.getId());
    }

    /**
     * Cancels the queued task of a message; the runnable is run once the task is cancelled.
     */
    public static void cancelMessage(Message message, Runnable runnable) {
        // When the queue reports false the runnable is run here directly on the calling thread, so
        // callers get their continuation in both cases.
        if (!ChatTaskQueue.cancel(message.getId(), runnable) && runnable != null) {
            runnable.run();
        }
    }

    /**
     * Package-level entry point for code that finishes a send; an ERROR status also plays the
     * failure sound when allowed.
     */
    static void updateMessageStatus(Context context, Message message) {
        updateMessage(context, message, "status");
        if (Message.Status.ERROR.equals(message.getStatus())) {
            playFailedSound(context, message.getChatId());
        }
    }

    /**
     * Also writes the timestamp, for callers that change ts together with the status.
     */
    static void updateMessageStatusAndTs(Context context, Message message) {
        updateMessage(context, message, "status", "ts");
        if (Message.Status.ERROR.equals(message.getStatus())) {
            playFailedSound(context, message.getChatId());
        }
    }

    /**
     * Rewrites only the JSON content column, for example after a media task changes the local or
     * remote URL of the content.
     */
    static void updateMessageContent(Context context, Message message) {
        updateMessage(context, message, "content");
    }

    /**
     * Leaves a group and marks it as left locally.
     *
     * @param context The context.
     * @param chat The chat to mark as left.
     * @param user Our current user.
     * @param callback Optional callback
     */
    public static void leaveGroup(final Context context, final Chat chat, final User user,
                                  final Callback<Void> callback) {
        TokTvClient cli = TokTvClient.getInstance();
        // Local state changes only after the server confirms the leave; on error the chat stays
        // joined locally.
        cli.leaveRoom(chat.getGroupId(), new TokTvClient.Callback<Void, Exception>()
        {
            @Override
            public void onSuccess(Void result)
            {
                chat.setLeft(true);
                // The chat row is kept and only flagged as left, so its history stays readable.
                updateChat(context, chat, "group_left");
                // Remove our user from the group chat members
                deleteRows(context, "group_chat_members", "chat_id = ? AND user_id = ?", chat.getId(),
                        user.getJidWithoutResource());
                // Notify the callback
                postEmptySuccess(callback);
            }

            @Override
            public void onError(Exception error)
            {
                postError(callback, error);
            }
        });
    }

    /**
     * Marks a group as left only in the local database.
     */
    public static void markLeftGroupLocally(final Context context, final Chat chat,
                                            final User user) {
        // Same local effect as a successful leaveGroup, but with no server call and no callback.
        chat.setLeft(true);
        updateChat(context, chat, "group_left");
        // Remove our user from the group chat members
        deleteRows(context, "group_chat_members", "chat_id = ? AND user_id = ?", chat.getId(),
                user.getJidWithoutResource());
    }

    /**
     * Deletes a chat and its history from the database.
     *
     * @param context The context
     * @param chat The chat
     * @param deleteRemote Delete remote history?
     * @param callback A callback
     */
    public static void deleteChat(final Context context, final Chat chat, final boolean deleteRemote,
                                  final Callback<Void> callback) {
        // Read before deleting, because the chat id is needed for the row deletes and the cache
        // eviction after the history is gone.
        final int chatId = chat.getId();
        // The chat and member rows are removed only after the history deletion succeeds; if it
        // fails the chat row survives and the error is passed on.
        deleteChatHistory(context, chat, deleteRemote, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Remove chat from DB
                synchronized (DB_LOCK)
                {
                    // Only group chats have member rows to remove.
                    if (Chat.Type.GROUP.equals(chat.getType()))
                    {
                        deleteRows(context, "group_chat_members", "chat_id = ?", chatId);
                    }
                    deleteRows(context, "chats", "_id = ?", chatId);
                }
                // Recents are keyed differently per type: groups by group id through removeChat,
                // VFCs by VFC id through removeGroupChat; private chats keep their recents entry.
                switch (chat.getType()) {
                    case GROUP:
                        RecentManager.removeChat(context, chat.getGroupId());
                        break;
                    case VFC:
                        RecentManager.removeGroupChat(context, chat.getVfcId());
                        break;
                    default:
                        break;
                }
                // Make sure we don't have this chat in our cache it may be invalid now
                ChatCache.evictChat(chatId);
                // Reloads the summed unread count, because the deleted chat's unread value no
                // longer counts.
                notifyUnreadListeners(context);
                postEmptySuccess(callback);
            }

            @Override
            public void onError(Exception error) {
                postError(callback, error);
            }
        });
    }

    /**
     * Deletes all messages of a given chat.
     * 
     * @param context The context
     * @param chat The chat
     * @param deleteRemote Delete remote history?
     */
    public static void deleteChatHistory(final Context context, final Chat chat,
                                         final boolean deleteRemote,
                                         final Callback<Void> callback) {
        // The work runs on a new thread inside a WakeLockTask, because it blocks on the server
        // reply and on task cancellation.
        Thread task = new Thread(new WakeLockTask(context, "TOK.tv-ChatManager-DeleteChatHistory") {
            @Override
            public void doWork() {
                final int chatId = chat.getId();
                final Chat.Type type = chat.getType();
                // VFC histories are only removed locally; for other chats the server history is
                // cleared first and the thread waits on the Completion for the reply.
                if (deleteRemote && !Chat.Type.VFC.equals(type)) {
                    final Completion completion = new Completion();
                    boolean isGroup = Chat.Type.GROUP.equals(chat.getType());
                    // Groups use the group id as the JID; any other chat type falls back to the
                    // chat user's bare JID.
                    String jid = isGroup ? chat.getGroupId() : chat.getUser().getJidWithoutResource();
                    TokTvClient cli = TokTvClient.getInstance();
                    cli.clearHistory(jid, isGroup, new TokTvClient.Callback<Void, Exception>()
                    {
                        @Override
                        public void onSuccess(Void result)
                        {
                            completion.setResult(null);
                        }
    
                        @Override
                        public void onError(Exception error)
                        {
                            completion.setError(error);
                        }
                    });
                    try
                    {
                        completion.await();
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupted wait ends the task with no callback and no local
                        // deletion.
                        return;
                    }
                    if (!completion.isSucceeded())
                    {
                        if (callback != null)
                        {
                            // A remote failure stops the task before any local row is touched, so
                            // local and server histories stay consistent.
                            postError(callback, (Exception) completion.getError());
                        }
                        return;
                    }
                }
                synchronized (DB_LOCK) {
                    // The cursor query and all row deletes run under DB_LOCK; one Completion
                    // object serves every row of the loop.
                    Cursor cursor = queryTable(context, "messages", MESSAGE_COLUMNS, "chat_id = ?", chatId);
                    if (cursor != null) {
                        try {
                            final Completion completion = new Completion();
                            while (cursor.moveToNext()) {
                                Message m = messageFromCursor(cursor);
                                // Each message's queued task is cancelled, and its rows are
                                // deleted only after cancellation is confirmed, so a running send
                                // or download cannot touch a deleted row.
                                if (!ChatTaskQueue.cancel(m.getId(), new Runnable() {
                                    @Override
                                    public void run() {
                                        completion.setResult(null);
                                    }
                                })) {
                                    completion.setResult(null);
                                }
                                completion.awaitUninterruptibly();

                                // Marker rows are deleted by message id right after their message
                                // row.
                                deleteRows(context, "messages", "_id = ?", m.getId());
                                deleteRows(context, "message_markers", "message_id = ?", m.getId());
                                // Audio messages also lose their local file; playback on
                                // SoundPlayer channel 4 is stopped first if it is playing that
                                // same file.
                                if (m.getType() == Message.Type.AUDIO) {
                                    Message.Content.Audio content = (Message.Content.Audio) m.getContent();
                                    if (content != null && content.getLocalPath() != null) {
                                        if (SoundPlayer.isPlaying(4, content.getLocalPath())) {
                                            SoundPlayer.stop(4);
                                        }
                                        new File(content.getLocalPath()).delete();
                                    }
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    // Counters are reset directly instead of recounted, since every message of the
                    // chat was just deleted.
                    chat.setMessageCount(0);
                    chat.setUnreadCount(0);
                    chat.setLastMessageTs((Date) null);
                    updateChat(context, chat, "messages", "unread", "lm_ts");
                }
                if (callback != null) {
                    postEmptySuccess(callback);
                }
            }
        });
        task.start();
    }

    /**
     * Delete messages of a chat up to a given timestamp.
     */
    public static void deleteChatHistoryUpTo(final Context context, final String groupId,
            final User user, final Date date, final boolean updateTs) {
        // A null date means nothing to delete, so the call returns before any chat lookup.
        if (date == null) {
            return;
        }
        synchronized (DB_LOCK) {
            Chat c;
            if (groupId != null) {
                c = getGroupChat(context, groupId, false);
            } else if (user != null) {
                // A missing private chat is created, while a missing group chat makes the call a
                // no-op.
                c = getPrivateChat(context, user, true);
            } else {
                throw new RuntimeException("wrong call to method, both groupId and user are null");
            }
            final Chat chat = c;
            if (chat == null) {
                return;
            }
            // The worker takes DB_LOCK itself, so it cannot start deleting until this method has
            // released the lock.
            Thread task = new Thread(new WakeLockTask(context,
                    "TOK.tv-ChatManager-DeleteChatHistory-Notifier") {
                @Override
                public void doWork() {
                    synchronized (DB_LOCK) {
                        Cursor cursor = queryTable(context, "messages", MESSAGE_COLUMNS,
                                "chat_id = ? AND ts <= ?", chat.getId(), date.getTime());
                        if (cursor != null) {
                            try {
                                final Completion completion = new Completion();
                                while (cursor.moveToNext()) {
                                    Message m = messageFromCursor(cursor);
                                    if (!ChatTaskQueue.cancel(m.getId(), new Runnable() {
                                        @Override
                                        public void run() {
                                            completion.setResult(null);
                                        }
                                    })) {
                                        completion.setResult(null);
                                    }
                                    completion.awaitUninterruptibly();
            
                                    deleteRows(context, "messages", "_id = ?", m.getId());
                                    deleteRows(context, "message_markers", "message_id = ?", m.getId());
                                    if (m.getType() == Message.Type.AUDIO) {
                                        Message.Content.Audio content = (Message.Content.Audio) m.getContent();
                                        if (content != null && content.getLocalPath() != null) {
                                            if (SoundPlayer.isPlaying(4, content.getLocalPath())) {
                                                SoundPlayer.stop(4);
                                            }
                                            new File(content.getLocalPath()).delete();
                                        }
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                        // Counters are recomputed from the remaining rows because only part of the
                        // history was deleted.
                        chat.setMessageCount(countMessages(context, chat));
                        chat.setUnreadCount(countUnreadMessages(context, chat));
                        chat.setLastMessageTs(getLastMessageTs(context, chat));
                        updateChat(context, chat, "messages", "unread", "lm_ts");
                        // When requested, the history timestamp moves up to the deletion date, if
                        // it is newer than the stored value.
                        if (updateTs) {
                            updateChatHistoryTs(context, chat, date);
                        }
                    }
                }
            });
            task.start();
        }
    }

    /**
     * Deletes all chats.
     * 
     * @param context The context
     * @param deleteRemote Delete remote history?
     * @param callback A callback
     */
    public static void deleteAllChats(final Context context,
                                      final boolean deleteRemote,
                                      final Callback<Void> callback) {
        // Chats are deleted one at a time on this worker thread, each through the full deleteChat
        // path.
        Thread task = new Thread(new WakeLockTask(context, "TOK.tv-ChatManager-DeleteAllChats") {
            @Override
            protected void doWork() {
                Cursor cursor = queryTable(context, "chats", CHAT_COLUMNS, null);
                if (null != cursor) {
                    try {
                        while (cursor.moveToNext()) {
                            final Chat chat = chatFromCursor(cursor);
                            final Completion completion = new Completion();
                            // deleteChat reports through mainHandler, so this wait ends only once
                            // the main thread has run the posted callback.
                            deleteChat(context, chat, deleteRemote, new Callback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    completion.setResult(null);
                                }

                                @Override
                                public void onError(Exception error) {
                                    // A failed chat is recorded in its Completion but does not
                                    // stop the loop; the remaining chats are still deleted.
                                    completion.setError(error);
                                }
                            });
                            completion.awaitUninterruptibly();
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // Emptying the cache after the loop also drops the aliases of any chats whose
                // deletion failed.
                ChatCache.clearCache();
                postEmptySuccess(callback);
            }
        });
        task.start();
    }

    public static void clearHistoryTimestamps(Context context) {
        deleteRows(context, "chat_history_ts", "");
    }

    /**
     * Deletes a message asynchronously.
     * 
     * @param context The context
     * @param chat The chat
     * @param message The message to delete
     * @param deleteRemote Delete remote message on server?
     * @param callback A callback if notified after delete
     */
    public static void deleteMessage(final Context context, final Chat chat, final Message message,
                                     final boolean deleteRemote, final Callback<Void> callback) {
        // Runs on its own wake-locked thread because it waits for task cancellation and possibly
        // for the server.
        Thread task = new Thread(new WakeLockTask(context, "TOK.tv-ChatManager-DeleteMessage") {
            @Override
            public void doWork() {
                // First cancel the message
                final int messageId = message.getId();
                final Completion completion = new Completion();
                // The queued send or download of this message is cancelled first, so it cannot
                // write to the row after it is deleted.
                if (!ChatTaskQueue.cancel(messageId, new Runnable() {
                    @Override
                    public void run() {
                        completion.setResult(null);
                    }
                })) {
                    completion.setResult(null);
                }
                completion.awaitUninterruptibly();
                // Now remove messages from server
                if (deleteRemote) {
                    Message.Direction direction = message.getDirection();
                    Message.Status status = message.getStatus();
                    // Only incoming messages and outgoing messages with OK status are deleted on
                    // the server; outgoing WIP or ERROR messages are removed only locally.
                    if (Message.Direction.IN.equals(direction)
                            || (Message.Direction.OUT.equals(direction) && Message.Status.OK
                                    .equals(status))) {
                        final Completion completion2 = new Completion();
                        boolean isGroup = Chat.Type.GROUP.equals(chat.getType());
                        String jid = isGroup ? chat.getGroupId() : chat.getUser().getJidWithoutResource();
                        TokTvClient cli = TokTvClient.getInstance();
                        cli.deleteMessage(jid, isGroup, message.getPid(), new TokTvClient.Callback<Void, Exception>()
                        {
                            @Override
                            public void onSuccess(Void result)
                            {
                                completion2.setResult(null);
                            }
        
                            @Override
                            public void onError(Exception error)
                            {
                                completion2.setError(error);
                            }
                        });
                        try
                        {
                            completion2.await();
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupted wait ends the task with no callback and no local
                            // deletion.
                            return;
                        }
                        if (!completion2.isSucceeded())
                        {
                            if (callback != null)
                            {
                                postError(callback, (Exception) completion2.getError());
                            }
                            // If the server refuses, the local row is kept and the error goes to
                            // the callback.
                            return;
                        }
                    }
                }
                // Remove message from database
                synchronized (DB_LOCK) {
                    // The message row and its markers are deleted together, then the three chat
                    // counters are recomputed from what is left.
                    deleteRows(context, "messages", "_id = ?", messageId);
                    deleteRows(context, "message_markers", "message_id = ?", messageId);
                    chat.setMessageCount(countMessages(context, chat));
                    chat.setUnreadCount(countUnreadMessages(context, chat));
                    chat.setLastMessageTs(getLastMessageTs(context, chat));
                    updateChat(context, chat, "messages", "unread", "lm_ts");
                }
                // Do some local file cleanup if message is audio
                if (message.getType() == Message.Type.AUDIO) {
                    Message.Content.Audio content = (Message.Content.Audio) message.getContent();
                    if (content != null && content.getLocalPath() != null) {
                        if (SoundPlayer.isPlaying(4, content.getLocalPath())) {
                            SoundPlayer.stop(4);
                        }
                        new File(content.getLocalPath()).delete();
                    }
                }
                if (callback != null) {
                    postEmptySuccess(callback);
                }
            }
        });
        task.start();
    }

    /**
     * Deletes the chat message with a given PID and updates the chat history timestamp
     * in the local database.
     */
    public static void deleteMessageByPid(Context context, String groupId, User user, String pid,
            Date date) {
        // Chat lookup follows the same rule as deleteChatHistoryUpTo: groups must already exist,
        // private chats are created.
        synchronized (DB_LOCK) {
            Chat c;
            if (groupId != null) {
                c = getGroupChat(context, groupId, false);
            } else if (user != null) {
                c = getPrivateChat(context, user, true);
            } else {
                throw new RuntimeException("wrong call to method, both groupId and user are null");
            }
            Chat chat = c;
            if (chat == null) {
                return;
            }
            // The history timestamp is advanced even when no message with this pid is found below.
            if (date != null) {
                updateChatHistoryTs(context, chat, date);
            }
            Message m = null;
            Cursor cursor = queryTable(context, "messages", MESSAGE_COLUMNS,
                    "pid = ?  AND chat_id = " + chat.getId(), pid);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        m = messageFromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (m == null) {
                return;
            }
            // Delegates to deleteMessage with remote deletion off and no callback; its worker
            // thread waits on DB_LOCK until this method returns.
            deleteMessage(context, chat, m, false, null);
        }
    }

    /**
     * Counts the recipients of a message sent to a chat.
     * 
     * @param context The context
     * @param chat The chat to count
     * @return The number of group members other than the current user. If chat is not a group it returns 1
     */
    private static int countOtherMembers(Context context, Chat chat) {
        // For groups, counts member rows whose user is not the current user; with members me, A
        // and B the result is 2, and with no logged-in user it is 0.
        if (Chat.Type.GROUP.equals(chat.getType())) {
            int count = 0;
            final User currentUser = SessionManager.getCurrentUser();
            List<GroupChatMember> members = getGroupMembers(context, chat.getId());
            if (currentUser != null) {
                for (GroupChatMember m: members) {
                    if (!currentUser.equals(m.getUser())) {
                        count++;
                    }
                }
            }
            return count;
        }
        return 1;
    }

    /**
     * Touches the recents entry of a chat.
     */
    private static void updateRemoteHistoryTs(Context context, Chat chat, Date date)
    {
        // Picks the recents method matching the chat type; a chat of any other type is not
        // touched.
        if (Chat.Type.PRIVATE.equals(chat.getType())) {
            RecentManager.touchUser(context, chat.getUser(), date);
        } else if (Chat.Type.GROUP.equals(chat.getType())) {
            RecentManager.touchChat(context, chat, date);
        } else if (Chat.Type.VFC.equals(chat.getType())) {
            RecentManager.touchGroupChat(context, chat, date);
        }
    }

    /**
     * Sends a text message.
     *
     * @param context The context.
     * @param chat The chat to send to.
     * @param text The text message to send.
     */
    public static void sendTextMessage(Context context, Chat chat,
                                       String text) {
        // The server-clock time is used as send time, read time and chat times, so the new message
        // sorts as the chat's latest.
        final Date ts = ServerClock.currentDate();
        Message.Content.Text content;
        Message textMessage;

        synchronized (DB_LOCK) {
            // Fill in message object
            content = new Message.Content.Text();
            content.setText(text);
            // And the corresponding text message object
            textMessage = new Message();
            textMessage.setChatId(chat.getId());
            textMessage.setUser(null);
            // A fresh stanza id becomes the pid, the key later used to match displayed markers and
            // remote deletion.
            textMessage.setPid(StanzaIdUtil.newStanzaId());
            textMessage.setTimestamp(ts);
            // Read time equals send time so the own message is never unread; countUnreadMessages
            // also skips outgoing rows.
            textMessage.setReadTimestamp(ts);
            textMessage.setDirection(Message.Direction.OUT);
            // WIP marks the message as being sent until the send task records OK or ERROR.
            textMessage.setStatus(Message.Status.WIP);
            textMessage.setDelivery(Message.Delivery.OUT_NO_ACK);
            // Stored so handleDisplayedMarker knows how many displayed markers mean "seen by
            // everyone".
            textMessage.setRecipientsCount(countOtherMembers(context, chat));
            textMessage.setType(Message.Type.TEXT);
            textMessage.setContent(content);
            // The insert gives the message its row id, which the queued send task needs.
            insertMessage(context, textMessage);
            // Update the chat with both ts and id to the same date
            chat.setTs(ts);
            chat.setLastMessageTs(ts);
            // Incremented in memory instead of recounted; the unread count is left unchanged for
            // outgoing messages.
            chat.setMessageCount(chat.getMessageCount() + 1);
            updateChat(context, chat, "ts", "lm_ts", "messages");
        }

        // Sending happens after DB_LOCK is released; the task queue runs it.
        sendMessageToServer(context, chat, textMessage);
        // The outgoing tone plays only while this chat is open, and only if sounds are enabled and
        // not throttled.
        playOutgoingSound(context, chat.getId());
        updateRemoteHistoryTs(context, chat, ts);
    }

    /**
     * Sends a picture message.
     */
    public static void sendPictureMessage(Context context, Chat chat,
                                          String localUrl, int localWidth,
                                          int localHeight, int localRotation,
                                          byte[] thumbData) {
        // Same flow as sendTextMessage, with the local picture data stored as content for the
        // picture send task to upload.
        final Date ts = ServerClock.currentDate();
        Message.Content.Picture content;
        Message pictureMessage;

        synchronized (DB_LOCK) {
            // Fill in message object
            content = new Message.Content.Picture();
            content.setLocalUrl(localUrl);
            content.setLocalWidth(localWidth);
            content.setLocalHeight(localHeight);
            content.setLocalRotation(localRotation);
            // The thumbnail bytes are kept in the JSON content column, Base64 encoded by
            // pictureContentToJson.
            content.setThumbnailData(thumbData);
            // And the corresponding picture message object
            pictureMessage = new Message();
            pictureMessage.setChatId(chat.getId());
            pictureMessage.setUser(null);
            pictureMessage.setPid(StanzaIdUtil.newStanzaId());
            pictureMessage.setTimestamp(ts);
            pictureMessage.setReadTimestamp(ts);
            pictureMessage.setDirection(Message.Direction.OUT);
            pictureMessage.setStatus(Message.Status.WIP);
            pictureMessage.setDelivery(Message.Delivery.OUT_NO_ACK);
            pictureMessage.setRecipientsCount(countOtherMembers(context, chat));
            pictureMessage.setType(Message.Type.PICTURE);
            pictureMessage.setContent(content);
            insertMessage(context, pictureMessage);
            // Update the chat with both ts and id to the same date
            chat.setTs(ts);
            chat.setLastMessageTs(ts);
            chat.setMessageCount(chat.getMessageCount() + 1);
            updateChat(context, chat, "ts", "lm_ts", "messages");
        }

        sendMessageToServer(context, chat, pictureMessage);
        playOutgoingSound(context, chat.getId());
        updateRemoteHistoryTs(context, chat, ts);
    }

    /**
     * Sends a sound message.
     */
    public static void sendSoundMessage(Context context, Chat chat,
            String iconUrl, String soundUrl, String name, String author) {
        // Same flow as sendTextMessage, except that no read time is set; the message still never
        // counts as unread because it is outgoing.
        final Date ts = ServerClock.currentDate();
        Message.Content.Sound content;
        Message soundMessage;

        synchronized (DB_LOCK) {
            // Fill in the message object
            content = new Message.Content.Sound();
            content.setIconUrl(iconUrl);
            content.setSoundUrl(soundUrl);
            content.setName(name);
            content.setAuthor(author);
            // And the corresponding sound message object
            soundMessage = new Message();
            soundMessage.setChatId(chat.getId());
            soundMessage.setUser(null);
            soundMessage.setPid(StanzaIdUtil.newStanzaId());
            soundMessage.setTimestamp(ts);
            soundMessage.setDirection(Message.Direction.OUT);
            soundMessage.setStatus(Message.Status.WIP);
            soundMessage.setDelivery(Message.Delivery.OUT_NO_ACK);
            soundMessage.setRecipientsCount(countOtherMembers(context, chat));
            soundMessage.setType(Message.Type.SOUND);
            soundMessage.setContent(content);
            insertMessage(context, soundMessage);
            // Update the chat with both ts and id to the same date
            chat.setTs(ts);
            chat.setLastMessageTs(ts);
            chat.setMessageCount(chat.getMessageCount() + 1);
            updateChat(context, chat, "ts", "lm_ts", "messages");
        }

        sendMessageToServer(context, chat, soundMessage);
        playOutgoingSound(context, chat.getId());
        updateRemoteHistoryTs(context, chat, ts);
    }

    /**
     * Sends an audio message.
     */
    public static void sendAudioMessage(Context context, Chat chat,
                                        String localPath, String audioType, long duration) {
        // Same flow as sendTextMessage; the local file path is stored so the audio send task can
        // upload it.
        final Date ts = ServerClock.currentDate();
        Message.Content.Audio content;
        Message audioMessage;

        synchronized (DB_LOCK) {
            // Fill in the message object
            content = new Message.Content.Audio();
            content.setLocalPath(localPath);
            content.setType(audioType);
            content.setDuration(duration);
            // And the corresponding audio message object
            audioMessage = new Message();
            audioMessage.setChatId(chat.getId());
            audioMessage.setUser(null);
            audioMessage.setPid(StanzaIdUtil.newStanzaId());
            audioMessage.setTimestamp(ts);
            audioMessage.setReadTimestamp(ts);
            audioMessage.setDirection(Message.Direction.OUT);
            audioMessage.setStatus(Message.Status.WIP);
            audioMessage.setDelivery(Message.Delivery.OUT_NO_ACK);
            audioMessage.setRecipientsCount(countOtherMembers(context, chat));
            audioMessage.setType(Message.Type.AUDIO);
            audioMessage.setContent(content);
            insertMessage(context, audioMessage);
            // Update the chat with both ts and id to the same date
            chat.setTs(ts);
            chat.setLastMessageTs(ts);
            chat.setMessageCount(chat.getMessageCount() + 1);
            updateChat(context, chat, "ts", "lm_ts", "messages");
        }

        sendMessageToServer(context, chat, audioMessage);
        playOutgoingSound(context, chat.getId());
        updateRemoteHistoryTs(context, chat, ts);
    }

    /**
     * Retries sending a previously sent message.
     */
    public static void retryMessage(Context context, Chat chat, Message message) {
        // Resets the message to WIP with a new timestamp and queues it again; message count,
        // unread count and sounds are left alone.
        final Date ts = ServerClock.currentDate();
        synchronized (DB_LOCK) {
            message.setStatus(Message.Status.WIP);
            message.setTimestamp(ts);
            updateMessage(context, message, "status", "ts");
        }

        sendMessageToServer(context, chat, message);
        updateRemoteHistoryTs(context, chat, ts);
    }

    private static void sendMessageToServer(Context context, Chat chat, Message message) {
        // Only the four media types have send tasks; STATUS and ACTION messages are never sent by
        // this method.
        switch (message.getType()) {
            case TEXT:
                ChatTaskQueue.enqueue(new SendTextTask(context, chat, message));
                break;
            case PICTURE:
                ChatTaskQueue.enqueue(new PictureSendTask(context, chat, message));
                break;
            case SOUND:
                ChatTaskQueue.enqueue(new SendSoundTask(context, chat, message));
                break;
            case AUDIO:
                ChatTaskQueue.enqueue(new AudioSendTask(context, chat, message));
                break;
            default:
                break;
        }
    }

    /**
     * Joins a room chat. It also creates it locally if it does not exist.
     */
    public static void joinGroupChat(final Context context, final User user,
                                      final String groupId, final String subject,
                                      final String pictureUrl, final String password,
                                      Date roomTs) {
        // An existing chat that is not flagged as left returns early, so no second join is sent; a
        // left chat is un-left and joined again.
        Chat chat = getGroupChat(context, groupId, false);
        final boolean created;
        if (chat == null) {
            chat = new Chat();
            chat.setType(Chat.Type.GROUP);
            chat.setUser(null);
            chat.setGroupId(groupId);
            chat.setGroupSubject(subject);
            chat.setPictureUrl(pictureUrl);
            chat.setGroupPassword(password);
            chat.setLeft(false);
            // A new group chat takes the room timestamp as its ts.
            chat.setTs(roomTs);
            chat.setMessageCount(0);
            chat.setUnreadCount(0);
            chat.setLastMessageTs((Date) null);
            insertChat(context, chat);
            created = true;
        } else if (!chat.isLeft()) {
            // Already joined
            return;
        } else {
            chat.setLeft(false);
            updateChat(context, chat, "group_left");
            created = false;
        }
        // When a user is given, that user's private chat is created if needed and its history
        // timestamp is moved to the room time as well.
        if (user != null) {
            Chat privateChat = getPrivateChat(context, user, true);
            updateChatHistoryTs(context, privateChat, roomTs);
        }
        updateChatHistoryTs(context, chat, roomTs);
        final TokTvClient client = TokTvClient.getInstance();
        // GroupJoinCallback receives the created flag, so it can tell a new chat from a rejoined
        // one.
        client.joinRoom(groupId, subject, password, roomTs,
                new GroupJoinCallback(client, groupId, chat, subject, pictureUrl, password, context, roomTs,
                        created));
    }

    /**
     * Updates the subject of a group chat if it changed, inserting a status message unless silent.
     */
    public static void updateGroupSubject(Context context, String groupId, @Nullable User user, String subject,
            @Nullable Date date, boolean silent) {
        Chat chat = getGroupChat(context, groupId, false);
        if (chat != null) {
            // Null and surrounding spaces are ignored in the comparison, but the untrimmed subject
            // is what gets stored.
            String newSubject = StringUtils.nullToEmpty(subject).trim();
            String oldSubject = StringUtils.nullToEmpty(chat.getGroupSubject()).trim();
            List<String> fields = new ArrayList<>();
            if (!newSubject.equals(oldSubject)) {
                chat.setGroupSubject(subject);
                fields.add("group_subject");
                Date chatTs = chat.getTs();
                // The chat ts only moves forward: a date equal to or older than the current ts
                // leaves it unchanged.
                if (date != null && (chatTs == null || date.after(chatTs))) {
                    chat.setTs(date);
                    fields.add("ts");
                }
                updateChat(context, chat, fields.toArray(new String[fields.size()]));
                // A status message is added only when not silent and the change time is known;
                // insertSubjectChangeMessage names the changer when a user is given.
                if (!silent && date != null) {
                    insertSubjectChangeMessage(context, groupId, user, subject, date, false, false);
                }
            }
        }
    }

    /**
     * Inserts a subject change status message into a group chat.
     */
    public static void insertSubjectChangeMessage(Context context, String groupId, @Nullable User user,
            String subject, Date date, boolean read, boolean updateHistoryTs) {
        int code;
        Message.Content.Status.Param[] params;
        // With a known user the message carries two params, the user's bare JID and the subject;
        // the anonymous variant carries only the subject.
        if (user != null) {
            code = ChatStatusMessage.SUBJECT_CHANGE.getCode();
            params = new Message.Content.Status.Param[2];
            params[0] = new Message.Content.Status.Param();
            params[0].setType(Message.Content.Status.Param.Type.USER);
            params[0].setValue(user.getJidWithoutResource());
            params[1] = new Message.Content.Status.Param();
            params[1].setType(Message.Content.Status.Param.Type.TEXT);
            params[1].setValue(subject);
        } else {
            code = ChatStatusMessage.SUBJECT_CHANGE_ANONYMOUS.getCode();
            params = new Message.Content.Status.Param[1];
            params[0] = new Message.Content.Status.Param();
            params[0].setType(Message.Content.Status.Param.Type.TEXT);
            params[0].setValue(subject);
        }
        insertStatusMessage(context, null, groupId, null, null, date, code, params, read, updateHistoryTs);
    }

    /**
     * Adds a member to a group chat or updates its role if already present.
     */
    public static void addOrUpdateGroupMember(Context context, String groupId, User user,
            GroupChatMember.Role role) {
        // Does nothing if the group is not stored locally.
        Chat chat = getGroupChat(context, groupId, false);
        if (chat != null) {
            GroupChatMember member = getGroupMember(context, chat.getId(), user);
            // A new member gets a row and a MEMBER_ADDED status message; an existing member whose
            // role differs only has the role updated, with no status message.
            if (member == null) {
                GroupChatMember newMember = new GroupChatMember();
                newMember.setChatId(chat.getId());
                newMember.setUser(user);
                newMember.setRole(role);
                insertMember(context, chat, newMember);
                int code = ChatStatusMessage.MEMBER_ADDED.getCode();
                Message.Content.Status.Param[] params = new Message.Content.Status.Param[1];
                params[0] = new Message.Content.Status.Param();
                params[0].setType(Message.Content.Status.Param.Type.USER);
                params[0].setValue(user.getJidWithoutResource());
                insertStatusMessage(context, null, groupId, null, null, ServerClock.currentDate(), code,
                        params, false, false);
            } else if (!role.equals(member.getRole())) {
                member.setRole(role);
                updateMemberRole(context, chat, member, "role");
            }
        }
    }

    /**
     * Removes a member from a group chat.
     */
    public static void removeGroupMember(Context context, String groupId, User user) {
        // The row is deleted by its own id, then a MEMBER_REMOVED status message naming the user
        // is added; an unknown chat or member does nothing.
        Chat chat = getGroupChat(context, groupId, false);
        GroupChatMember member;
        if (chat != null && (member = getGroupMember(context, chat.getId(), user)) != null) {
            deleteRows(context, "group_chat_members", "_id = ?", member.getId());
            int code = ChatStatusMessage.MEMBER_REMOVED.getCode();
            Message.Content.Status.Param[] params = new Message.Content.Status.Param[1];
            params[0] = new Message.Content.Status.Param();
            params[0].setType(Message.Content.Status.Param.Type.USER);
            params[0].setValue(user.getJidWithoutResource());
            insertStatusMessage(context, null, groupId, null, null, ServerClock.currentDate(), code, params,
                    false, false);
        }
    }

    /**
     * Inserts a status message into a VFC, group or private chat.
     */
    private static void insertStatusMessage(Context context, String pid, String groupId, String vfcId,
            User user, Date date, int code, Message.Content.Status.Param[] params, boolean read,
            boolean updateHistoryTs) {
        // Codes of 0 or below are logged and dropped.
        if (code <= 0) {
            Log.w(AppConfig.chatLogTag, "invalid status message received: code=" + code);
            return;
        }
        // A null date falls back to the current server time for the message, but the original null
        // is what the history and recents steps below receive.
        Date messageTs = date != null ? date : ServerClock.currentDate();
        Chat chat;
        synchronized (DB_LOCK) {
            // The chat is chosen by the first non-null id in the order VFC, group, user; only the
            // private chat is created when missing.
            if (vfcId != null) {
                chat = getVfcChat(context, vfcId, false);
            } else if (groupId != null) {
                chat = getGroupChat(context, groupId, false);
            } else if (user != null) {
                chat = getPrivateChat(context, user, true);
            } else {
                throw new RuntimeException("wrong call to method, groupId, vfcId and userId are null");
            }
            if (chat == null) {
                return;
            }
            Message.Content.Status content = new Message.Content.Status();
            content.setCode(code);
            content.setParams(params);
            Message message = new Message();
            message.setChatId(chat.getId());
            message.setUser(user);
            message.setPid(pid);
            // STATUS direction with a null delivery; deliveryToInt stores that as 0, and
            // intToDelivery gives null back for this direction.
            message.setDirection(Message.Direction.STATUS);
            message.setTimestamp(messageTs);
            message.setReadTimestamp((Date) null);
            message.setStatus(Message.Status.OK);
            message.setDelivery((Message.Delivery) null);
            message.setRecipientsCount(0);
            message.setType(Message.Type.STATUS);
            message.setContent(content);
            insertMessage(context, message);
            // Chat ts and lm_ts only move forward, so an older status message does not reorder the
            // chat list.
            if (messageTs.after(chat.getTs())) {
                chat.setTs(messageTs);
            }
            chat.setMessageCount(chat.getMessageCount() + 1);
            // Unread counts rise for any chat type, but updateChat only refreshes the global total
            // for private and group chats.
            if (!read) {
                chat.setUnreadCount(chat.getUnreadCount() + 1);
            }
            if (chat.getLastMessageTs() == null || messageTs.after(chat.getLastMessageTs())) {
                chat.setLastMessageTs(messageTs);
            }
            updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            if (updateHistoryTs && date != null) {
                updateChatHistoryTs(context, chat, date);
            }
        }
        // A notification is raised only for unread, non-VFC messages; recents are always touched
        // for status messages.
        notifyIncoming(context, chat, user, date, true, !read && vfcId == null, true);
    }

    /**
     * Inserts an action message into a VFC, group or private chat.
     */
    private static void insertActionMessage(Context context, String pid, String groupId, String vfcId,
            User user, Date date, int code, Message.Content.Action.Param[] params, boolean incoming,
            boolean read, boolean updateLastMessageTs, boolean updateHistoryTs, boolean touchRecents) {
        // Codes of 0 or below are logged and dropped; a null date becomes the current server time.
        if (code <= 0) {
            Log.w(AppConfig.chatLogTag, "invalid action message received: code=" + code);
            return;
        }
        if (date == null) {
            date = ServerClock.currentDate();
        }
        Chat chat;
        synchronized (DB_LOCK) {
            if (vfcId != null) {
                chat = getVfcChat(context, vfcId, false);
            } else if (groupId != null) {
                chat = getGroupChat(context, groupId, false);
            } else if (user != null) {
                chat = getPrivateChat(context, user, true);
            } else {
                throw new RuntimeException("wrong call to method, groupId, vfcId and userId are null");
            }
            if (chat == null) {
                return;
            }
            Message.Content.Action content = new Message.Content.Action();
            content.setCode(code);
            content.setParams(params);
            Message message = new Message();
            message.setChatId(chat.getId());
            message.setUser(user);
            message.setPid(pid);
            // Action messages are the only status-like rows with a real IN or OUT direction, taken
            // from the incoming flag.
            message.setDirection(incoming ? Message.Direction.IN : Message.Direction.OUT);
            message.setTimestamp(date);
            message.setReadTimestamp((Date) null);
            message.setStatus(Message.Status.OK);
            message.setDelivery((Message.Delivery) null);
            message.setRecipientsCount(0);
            message.setType(Message.Type.ACTION);
            message.setContent(content);
            insertMessage(context, message);
            if (date.after(chat.getTs())) {
                chat.setTs(date);
            }
            chat.setMessageCount(chat.getMessageCount() + 1);
            // For incoming actions, non-VFC chats count as unread regardless of the read flag,
            // while VFC chats count only when read is false; outgoing actions never count.
            if (incoming && (vfcId == null || !read)) {
                chat.setUnreadCount(chat.getUnreadCount() + 1);
            }
            // The VFC join and leave helpers pass false here, so those actions do not move the
            // chat in the list.
            if (updateLastMessageTs && (chat.getLastMessageTs() == null || date.after(chat.getLastMessageTs()))) {
                chat.setLastMessageTs(date);
            }
            updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            if (updateHistoryTs) {
                updateChatHistoryTs(context, chat, date);
            }
        }
        // The incoming argument is always true here, so notification depends only on read and on
        // the chat not being a VFC.
        notifyIncoming(context, chat, user, date, true, !read && vfcId == null, touchRecents);
    }

    /**
     * Inserts a received (or own, from history) text message into a chat.
     */
    public static void insertTextMessage(Context context, String pid, String groupId, String vfcId, User user,
            Date date, String text, boolean incoming, boolean read, boolean updateHistoryTs) {
        // Null or empty text is logged and discarded before any chat lookup.
        if (text == null || text.length() == 0) {
            Log.w(AppConfig.chatLogTag, "invalid text message received: text=" + text);
            return;
        }
        Chat chat;
        synchronized (DB_LOCK) {
            if (vfcId != null) {
                chat = getVfcChat(context, vfcId, false);
            } else if (groupId != null) {
                chat = getGroupChat(context, groupId, false);
            } else if (user != null) {
                chat = getPrivateChat(context, user, true);
            } else {
                throw new RuntimeException("wrong call to method, both groupId and userId are null");
            }
            if (chat == null) {
                return;
            }
            Message.Content.Text content = new Message.Content.Text();
            content.setText(text);
            Message message = new Message();
            message.setChatId(chat.getId());
            // Only incoming messages record their sender; own messages loaded from history store
            // no user.
            message.setUser(incoming ? user : null);
            message.setPid(pid);
            message.setDirection(incoming ? Message.Direction.IN : Message.Direction.OUT);
            message.setTimestamp(date);
            // read_ts starts null even when read is true; the read flag only affects the unread
            // counter and the notification.
            message.setReadTimestamp((Date) null);
            message.setStatus(Message.Status.OK);
            // Incoming messages start at IN_NO_ACK, so markMessageDisplayed will later send a
            // displayed marker for them.
            message.setDelivery(incoming ? Message.Delivery.IN_NO_ACK : Message.Delivery.OUT_NO_ACK);
            message.setRecipientsCount(0);
            message.setType(Message.Type.TEXT);
            message.setContent(content);
            insertMessage(context, message);
            if (date.after(chat.getTs())) {
                chat.setTs(date);
            }
            chat.setMessageCount(chat.getMessageCount() + 1);
            // Same unread rule as insertActionMessage: non-VFC incoming messages always count, VFC
            // ones only when not read.
            if (incoming && (vfcId == null || !read)) {
                chat.setUnreadCount(chat.getUnreadCount() + 1);
            }
            if (chat.getLastMessageTs() == null || date.after(chat.getLastMessageTs())) {
                chat.setLastMessageTs(date);
            }
            updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            // Moves the per-chat history timestamp up to this message's date, if it is newer than
            // the stored value.
            if (updateHistoryTs) {
                updateChatHistoryTs(context, chat, date);
            }
        }
        notifyIncoming(context, chat, user, date, incoming, !read && vfcId == null, true);
    }

    /**
     * Inserts a received (or own, from history) picture message into a chat.
     */
    public static void insertPictureMessage(Context context, String pid, String groupId, String vfcId, User user,
            Date date, String src, String url, int width, int height, byte[] thumbnail, boolean incoming,
            boolean read, boolean updateHistoryTs) {
        // Requires a source URL and positive dimensions; otherwise the whole payload is logged and
        // the message dropped.
        if (src == null || src.length() == 0 || width < 1 || height < 1) {
            Log.w(AppConfig.chatLogTag, "invalid picture message received: src=" + src + ", url=" + url
                    + ", width=" + width + ", height=" + height + ", thumbnail=" + Arrays.toString(thumbnail));
            return;
        }
        Chat chat;
        Message message;
        synchronized (DB_LOCK) {
            if (vfcId != null) {
                chat = getVfcChat(context, vfcId, false);
            } else if (groupId != null) {
                chat = getGroupChat(context, groupId, false);
            } else if (user != null) {
                chat = getPrivateChat(context, user, true);
            } else {
                throw new RuntimeException("wrong call to method, both groupId and userId are null");
            }
            if (chat == null) {
                return;
            }
            Message.Content.Picture content = new Message.Content.Picture();
            // Received pictures fill the remote fields only; the local fields are left for the
            // download task to fill in.
            content.setRemoteUrl(src);
            content.setRemoteWidth(width);
            content.setRemoteHeight(height);
            content.setLinkUrl(url);
            content.setThumbnailData(thumbnail);
            message = new Message();
            message.setChatId(chat.getId());
            message.setUser(incoming ? user : null);
            message.setPid(pid);
            message.setDirection(incoming ? Message.Direction.IN : Message.Direction.OUT);
            message.setTimestamp(date);
            message.setReadTimestamp((Date) null);
            message.setStatus(Message.Status.OK);
            message.setDelivery(incoming ? Message.Delivery.IN_NO_ACK : Message.Delivery.OUT_NO_ACK);
            message.setRecipientsCount(0);
            message.setType(Message.Type.PICTURE);
            message.setContent(content);
            insertMessage(context, message);
            if (date.after(chat.getTs())) {
                chat.setTs(date);
            }
            chat.setMessageCount(chat.getMessageCount() + 1);
            if (incoming && (vfcId == null || !read)) {
                chat.setUnreadCount(chat.getUnreadCount() + 1);
            }
            if (chat.getLastMessageTs() == null || date.after(chat.getLastMessageTs())) {
                chat.setLastMessageTs(date);
            }
            updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            if (updateHistoryTs) {
                updateChatHistoryTs(context, chat, date);
            }
        }
        // Only download pictures received in the last 24 hours
        if (incoming && !date.before(new Date(ServerClock.currentTimeMillis() - 86400000L))) {
            downloadMessageContent(context, chat, message);
        }
        // Outgoing history messages pass incoming as false and so never notify, but recents are
        // still touched.
        notifyIncoming(context, chat, user, date, incoming, !read && vfcId == null, true);
    }

    /**
     * Inserts a received (or own, from history) sound message into a chat.
     */
    public static void insertSoundMessage(Context context, String pid, String groupId, String vfcId, User user,
            Date date, String iconUrl, String soundUrl, String name, String author, boolean incoming,
            boolean read, boolean updateHistoryTs) {
        // Both the icon URL and the sound URL must be non-empty; name and author are optional.
        if (iconUrl == null || iconUrl.length() == 0 || soundUrl == null || soundUrl.length() == 0) {
            Log.w(AppConfig.chatLogTag, "invalid sound message received: iconUrl=" + iconUrl + ", soundUrl="
                    + soundUrl);
            return;
        }
        Chat chat;
        synchronized (DB_LOCK) {
            if (vfcId != null) {
                chat = getVfcChat(context, vfcId, false);
            } else if (groupId != null) {
                chat = getGroupChat(context, groupId, false);
            } else if (user != null) {
                chat = getPrivateChat(context, user, true);
            } else {
                throw new RuntimeException("wrong call to method, both groupId and userId are null");
            }
            if (chat == null) {
                return;
            }
            Message.Content.Sound content = new Message.Content.Sound();
            content.setIconUrl(iconUrl);
            content.setSoundUrl(soundUrl);
            content.setName(name);
            content.setAuthor(author);
            Message message = new Message();
            message.setChatId(chat.getId());
            message.setUser(incoming ? user : null);
            message.setPid(pid);
            message.setDirection(incoming ? Message.Direction.IN : Message.Direction.OUT);
            message.setTimestamp(date);
            message.setReadTimestamp((Date) null);
            message.setStatus(Message.Status.OK);
            message.setDelivery(incoming ? Message.Delivery.IN_NO_ACK : Message.Delivery.OUT_NO_ACK);
            message.setRecipientsCount(0);
            message.setType(Message.Type.SOUND);
            message.setContent(content);
            insertMessage(context, message);
            if (date.after(chat.getTs())) {
                chat.setTs(date);
            }
            chat.setMessageCount(chat.getMessageCount() + 1);
            if (incoming && (vfcId == null || !read)) {
                chat.setUnreadCount(chat.getUnreadCount() + 1);
            }
            if (chat.getLastMessageTs() == null || date.after(chat.getLastMessageTs())) {
                chat.setLastMessageTs(date);
            }
            updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            if (updateHistoryTs) {
                updateChatHistoryTs(context, chat, date);
            }
        }
        // Sound messages carry only URLs, so unlike pictures and audio no download is queued for
        // them.
        notifyIncoming(context, chat, user, date, incoming, !read && vfcId == null, true);
    }

    /**
     * Inserts a received (or own, from history) audio message into a chat.
     */
    public static void insertAudioMessage(Context context, String pid, String groupId, String vfcId, User user,
            Date date, String url, String type, long duration, boolean incoming, boolean read,
            boolean updateHistoryTs) {
        // Only the remote URL is required; type and duration are stored as given.
        if (url == null || url.length() == 0) {
            Log.w(AppConfig.chatLogTag, "invalid audio message received: url=" + url + ", type=" + type
                    + ", duration=" + duration);
            return;
        }
        Chat chat;
        Message message;
        synchronized (DB_LOCK) {
            if (vfcId != null) {
                chat = getVfcChat(context, vfcId, false);
            } else if (groupId != null) {
                chat = getGroupChat(context, groupId, false);
            } else if (user != null) {
                chat = getPrivateChat(context, user, true);
            } else {
                throw new RuntimeException("wrong call to method, both groupId and userId are null");
            }
            if (chat == null) {
                return;
            }
            Message.Content.Audio content = new Message.Content.Audio();
            content.setRemoteUrl(url);
            content.setType(type);
            content.setDuration(duration);
            message = new Message();
            message.setChatId(chat.getId());
            message.setUser(incoming ? user : null);
            message.setPid(pid);
            message.setDirection(incoming ? Message.Direction.IN : Message.Direction.OUT);
            message.setTimestamp(date);
            message.setReadTimestamp((Date) null);
            message.setStatus(Message.Status.OK);
            message.setDelivery(incoming ? Message.Delivery.IN_NO_ACK : Message.Delivery.OUT_NO_ACK);
            message.setRecipientsCount(0);
            message.setType(Message.Type.AUDIO);
            message.setContent(content);
            insertMessage(context, message);
            if (date.after(chat.getTs())) {
                chat.setTs(date);
            }
            chat.setMessageCount(chat.getMessageCount() + 1);
            if (incoming && (vfcId == null || !read)) {
                chat.setUnreadCount(chat.getUnreadCount() + 1);
            }
            if (chat.getLastMessageTs() == null || date.after(chat.getLastMessageTs())) {
                chat.setLastMessageTs(date);
            }
            updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            if (updateHistoryTs) {
                updateChatHistoryTs(context, chat, date);
            }
        }
        // Only download audio clips received in the last 24 hours
        if (incoming && !date.before(new Date(ServerClock.currentTimeMillis() - 86400000L))) {
            downloadMessageContent(context, chat, message);
        }
        notifyIncoming(context, chat, user, date, incoming, !read && vfcId == null, true);
    }

    /**
     * Notifies a new incoming message (system notification or sound) and touches the recents.
     */
    private static void notifyIncoming(Context context, Chat chat, User user, Date date, boolean incoming,
            boolean notify, boolean touchRecents) {
        // With no visible activity a system notification is shown, using the vibration pattern {0,
        // 250} (start at once, vibrate 250 ms); otherwise an in-app signal and a sound are used.
        if (incoming && notify) {
            if (UIHelper.getInstance().getActivity() == null) {
                SystemNotification.show(context, SystemNotification.Type.MESSAGE,
                        context.getApplicationInfo().icon,
                        context.getString(context.getApplicationInfo().labelRes),
                        context.getString(R.string.toktv_notification_new_message), (Uri) null,
                        new long[] { 0L, 250L }, UIHelper.getInstance().getPendingIntent());
            } else {
                NotificationUtils.signalIncoming(context);
                playIncomingSound(context, chat.getId());
            }
        }
        // Recents are touched per chat type; a private chat is touched only when a user is known.
        if (touchRecents) {
            if (Chat.Type.VFC.equals(chat.getType())) {
                RecentManager.touchGroupChat(context, chat, date);
            } else if (Chat.Type.GROUP.equals(chat.getType())) {
                RecentManager.touchChat(context, chat, date);
            } else if (user != null) {
                RecentManager.touchUser(context, user, date);
            }
        }
    }

    /**
     * Handles a displayed marker for a message identified by its PID. For outgoing messages the
     * marker of the given user is stored; for incoming ones the message is marked as read.
     */
    public static void handleDisplayedMarker(Context context, String groupId, User user, Date date, String pid,
            boolean outgoing, boolean updateHistoryTs) {
        // A marker without a user is ignored, since markers are stored per user.
        if (user == null) {
            return;
        }
        synchronized (DB_LOCK) {
            // Group markers need an existing chat, while a private chat is created on demand.
            Chat chat = groupId != null ? getGroupChat(context, groupId, false) : getPrivateChat(context, user, true);
            if (chat == null) {
                return;
            }
            Message message = null;
            Cursor cursor = queryTable(context, "messages", MESSAGE_COLUMNS, "chat_id = " + chat.getId()
                    + " AND direction = " + (outgoing ? 2 : 1) + " AND pid = ?", pid);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        message = messageFromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (message == null) {
                return;
            }
            // Each user is stored at most once per message; markers from a user already recorded
            // are ignored.
            if (outgoing) {
                boolean alreadyMarked = false;
                int markerCount = 0;
                Cursor markers = queryTable(context, "message_markers", MARKER_COLUMNS,
                        "message_id = " + message.getId());
                if (markers != null) {
                    // The count is taken before the new marker is inserted, so the check below
                    // adds one for it.
                    markerCount = markers.getCount();
                    try {
                        while (markers.moveToNext()) {
                            if (user.equals(markerFromCursor(markers).getUser())) {
                                alreadyMarked = true;
                                break;
                            }
                        }
                    } finally {
                        markers.close();
                    }
                }
                if (!alreadyMarked) {
                    MessageMarker marker = new MessageMarker();
                    marker.setMessageId(message.getId());
                    marker.setType(MessageMarker.Type.DISPLAYED);
                    marker.setUser(user);
                    marker.setTimestamp(date != null ? date : ServerClock.currentDate());
                    insertMarker(context, marker);
                    // Displayed by everybody
                    if (!Message.Delivery.OUT_DISPLAYED.equals(message.getDelivery())
                            && markerCount + 1 >= message.getRecipientsCount()) {
                        message.setDelivery(Message.Delivery.OUT_DISPLAYED);
                        updateMessage(context, message, "delivery");
                    }
                }
            } else {
                // An incoming marker means the message was displayed elsewhere, so it is marked
                // read and NOTIFIED and no marker is sent from here.
                boolean changed = false;
                List<String> fields = new ArrayList<>();
                if (message.getReadTimestamp() == null) {
                    message.setReadTimestamp(date != null ? date : ServerClock.currentDate());
                    fields.add("read_ts");
                }
                if (!Message.Delivery.IN_DISPLAYED_NOTIFIED.equals(message.getDelivery())) {
                    message.setDelivery(Message.Delivery.IN_DISPLAYED_NOTIFIED);
                    fields.add("delivery");
                }
                if (fields.size() > 0) {
                    updateMessage(context, message, fields.toArray(new String[fields.size()]));
                    changed = true;
                }
                int unread;
                // The unread count drops by one only when the message row really changed, and
                // never below zero.
                if (changed && (unread = chat.getUnreadCount()) > 0) {
                    chat.setUnreadCount(unread - 1);
                    updateChat(context, chat, "unread");
                }
            }
            // updateChatHistoryTs itself ignores a null date.
            if (updateHistoryTs) {
                updateChatHistoryTs(context, chat, date);
            }
        }
    }

    /**
     * Enqueues the download of the content of a picture or audio message.
     */
    public static void downloadMessageContent(Context context, Chat chat, Message message) {
        // Only pictures and audio have download tasks; other message types are ignored.
        switch (message.getType()) {
            case PICTURE:
                ChatTaskQueue.enqueue(new PictureDownloadTask(context, chat, message));
                break;
            case AUDIO:
                ChatTaskQueue.enqueue(new AudioDownloadTask(context, chat, message));
                break;
            default:
                break;
        }
    }

    /**
     * Creates/updates all group chats present in the server into the local DB.
     * 
     * @param bookmarks The bookmarks, may be null.
     * @return The list of newly added group IDs.
     */
    public static List<String> syncGroupChats(Context context, List<BookmarkStorage.Bookmark> bookmarks) {
        // A working copy of the bookmarks: each one matched to a local chat is removed, so the
        // ones left at the end are groups not yet stored locally.
        Set<BookmarkStorage.Bookmark> oldBookmarks = new HashSet<>();

        if (bookmarks != null) {
            oldBookmarks.addAll(bookmarks);
        }
        // First lets check which are the chats to remove or update
        Cursor cursor = queryTable(context, "chats", CHAT_COLUMNS, "type = ?",
                chatTypeToInt(Chat.Type.GROUP));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Chat chat = chatFromCursor(cursor);
                    BookmarkStorage.Bookmark bookmark = null;
                    for (BookmarkStorage.Bookmark b : oldBookmarks) {
                        // Matches the stored group id against the untrimmed bookmark JID.
                        if (chat.getGroupId().equals(b.getJid())) {
                            bookmark = b;
                            break;
                        }
                    }
                    // A local group missing from the bookmarks is only flagged as left; its row
                    // and history are kept.
                    if (bookmark == null) {
                        // Mark as left, it was removed from bookmarks
                        if (!chat.isLeft()) {
                            chat.setLeft(true);
                            updateChat(context, chat, "group_left");
                        }
                    } else {
                        oldBookmarks.remove(bookmark);
                        // A bookmark without autojoin counts as left; the row is written only when
                        // the left flag or the password differs.
                        boolean bookLeft = !bookmark.isAutojoin();
                        boolean lastLeft = chat.isLeft();
                        String bookPassword = StringUtils.nullToEmpty(bookmark.getPassword());
                        String lastPassword = StringUtils.nullToEmpty(chat.getGroupPassword());
                        if (bookLeft != lastLeft || !bookPassword.equals(lastPassword)) {
                            // Left state or password changed
                            chat.setLeft(!bookmark.isAutojoin());
                            chat.setGroupPassword(bookPassword);
                            updateChat(context, chat, "group_left", "group_password");
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Add new bookmarks to the database
        List<String> groups = new ArrayList<>();
        // Remaining bookmarks become new chats; blank JIDs are skipped, and subject and password
        // are stored trimmed.
        for (BookmarkStorage.Bookmark bookmark : oldBookmarks) {
            String id = StringUtils.nullToEmpty(bookmark.getJid()).trim();
            if (id.length() > 0) {
                boolean left = !bookmark.isAutojoin();
                String subject = StringUtils.nullToEmpty(bookmark.getName()).trim();
                String pass = StringUtils.nullToEmpty(bookmark.getPassword()).trim();
                Date creationTs = bookmark.getTimestamp();
                // create is true, so getGroupChat inserts the row if needed before the fields are
                // set.
                Chat chat = getGroupChat(context, id, true);
                assert null != chat;
                chat.setLeft(left);
                chat.setGroupSubject(subject);
                chat.setGroupPassword(pass);
                updateChat(context, chat, "group_left", "group_subject", "group_password");
                // The bookmark's creation time, when present, seeds the history timestamp of the
                // new chat.
                if (creationTs != null) {
                    updateChatHistoryTs(context, chat, creationTs);
                }
                groups.add(id);
            }
        }
        return groups;
    }

    /**
     * Syncs all members of a group chat present in the XMPP server into the local database.
     * 
     * @param context The context
     * @param chat The chat to sync
     * @param occupants The arrays of XMPP occupants.
     * @param notify Insert status messages?
     */
    public static void syncGroupMembers(Context context, Chat chat, Collection<MUCUser> occupants,
            boolean notify) {
        // One timestamp is shared by every status message produced in this sync.
        final Date ts = ServerClock.currentDate();
        int chatId = chat.getId();
        List<GroupChatMember> members = getGroupMembers(context, chatId);
        // Add new members which are not already in the database
        for (MUCUser occupant : occupants) {
            GroupChatMember temp = new GroupChatMember();
            temp.setChatId(chatId);
            temp.setUser(occupant.getUser());
            // Occupants with the MODERATOR role are stored as ADMIN; every other role becomes
            // MEMBER.
            switch (occupant.getRole()) {
                case MODERATOR:
                    temp.setRole(GroupChatMember.Role.ADMIN);
                    break;
                default:
                    temp.setRole(GroupChatMember.Role.MEMBER);
                    break;
            }
            // List.remove compares with GroupChatMember.equals; a match is taken out of the list,
            // so whatever stays in members after the loop has no matching occupant.
            if (!members.remove(temp)) {
                insertMember(context, chat, temp);
                if (notify) {
                    int code = ChatStatusMessage.MEMBER_ADDED.getCode();
                    Message.Content.Status.Param[] params = new Message.Content.Status.Param[1];
                    params[0] = new Message.Content.Status.Param();
                    params[0].setType(Message.Content.Status.Param.Type.USER);
                    params[0].setValue(occupant.getUser().getJidWithoutResource());
                    // read is true, so these status messages raise no unread count and no
                    // notification, though they still touch recents.
                    insertStatusMessage(context, null, chat.getGroupId(), null, null, ts, code, params,
                            true, false);
                }
            }
        }
        // Remove all members still in database but not in XMPP
        for (GroupChatMember member : members) {
            // Local rows with no matching occupant are deleted one by one, each with a
            // MEMBER_REMOVED message when notify is set.
            deleteRows(context, "group_chat_members", "_id = ?", member.getId());
            if (notify) {
                int code = ChatStatusMessage.MEMBER_REMOVED.getCode();
                Message.Content.Status.Param[] params = new Message.Content.Status.Param[1];
                params[0] = new Message.Content.Status.Param();
                params[0].setType(Message.Content.Status.Param.Type.USER);
                params[0].setValue(member.getUser().getJidWithoutResource());
                insertStatusMessage(context, null, chat.getGroupId(), null, null, ts, code, params,
                        true, false);
            }
        }
    }

    /**
     * Creates/updates all VFC chats present in the server into the local DB.
     * Basically this creates a VFC only when it is announced for the first time,
     * and then it checks if it was removed or changed.
     *
     * @param context A non-null context.
     * @param remote The remote VFCs, may be null.
     */
    public static void syncVfcChats(final Context context, VfcsElement remote) {
        // Normalize set, getting DB cursor and reusing variables
        final List<Chat> removed = new ArrayList<>();
        // Three passes: dedupe the remote list, compare it with the stored VFC rows, then insert
        // new chats, write changed ones and delete vanished ones.
        List<Chat> updated = new ArrayList<>();
        List<VfcElement> added = new ArrayList<>();
        VfcElement[] elems;
        if (remote != null && (elems = remote.getElements()) != null) {
            for (VfcElement vfc: elems) {
                // JIDs are unescaped before comparing; blank JIDs are skipped and the first
                // element wins when the same JID appears twice.
                String jid = StringUtils.unescape(StringUtils.emptyToNull(vfc.getJid()));
                if (jid != null) {
                    boolean exists = false;
                    for (VfcElement temp: added) {
                        if (jid.equals(StringUtils.unescape(StringUtils.emptyToNull(temp.getJid())))) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        added.add(vfc);
                    }
                }
            }
        }
        Cursor cursor = queryTable(context, "chats", CHAT_COLUMNS, "type = ?",
                chatTypeToInt(Chat.Type.VFC));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Chat local = chatFromCursor(cursor);
                    String jid = local.getVfcId();
                    // Clean up invalid VFCs
                    if (StringUtils.isEmpty(jid)) {
                        removed.add(local);
                        continue;
                    }
                    // Linear search for the remote element with the same JID; the index is kept so
                    // the element can be removed from added afterwards.
                    int index = -1, i = 0;
                    for (VfcElement vfc: added) {
                        if (jid.equals(StringUtils.unescape(StringUtils.emptyToNull(vfc.getJid())))) {
                            index = i;
                            break;
                        }
                        i++;
                    }
                    // VFC removed, add to the deletion list
                    if (index == -1) {
                        removed.add(local);
                        continue;
                    }
                    VfcElement updatey = added.get(index);
                    String vfcName = StringUtils.unescape(StringUtils.emptyToNull(updatey.getName()));
                    String vfcDesc = StringUtils.unescape(StringUtils.emptyToNull(
                            updatey.getDescription()));
                    String vfcWelcome = StringUtils.unescape(StringUtils.emptyToNull(
                            updatey.getWelcome()));
                    String vfcPic = StringUtils.unescape(StringUtils.emptyToNull(
                            updatey.getAvatar()));
                    String vfcCover = StringUtils.unescape(StringUtils.emptyToNull(
                            updatey.getCover()));
                    int vfcMembers = updatey.getMembers();
                    boolean vfcDefault = updatey.isDefault();
                    boolean vfcPersisted = updatey.isPersisted();

                    // Each field is compared null-safely and copied when different; one difference
                    // is enough to schedule a full update of the VFC columns.
                    boolean sync = false;
                    if (!StringUtils.equalsSafe(vfcName, local.getVfcName())) {
                        local.setVfcName(vfcName);
                        sync = true;
                    }
                    if (!StringUtils.equalsSafe(vfcDesc, local.getVfcDescription())) {
                        local.setVfcDescription(vfcDesc);
                        sync = true;
                    }
                    if (!StringUtils.equalsSafe(vfcWelcome, local.getVfcWelcome())) {
                        local.setVfcWelcome(vfcWelcome);
                        sync = true;
                    }
                    if (!StringUtils.equalsSafe(vfcPic, local.getPictureUrl())) {
                        local.setPictureUrl(vfcPic);
                        sync = true;
                    }
                    if (!StringUtils.equalsSafe(vfcCover, local.getCoverUrl())) {
                        local.setCoverUrl(vfcCover);
                        sync = true;
                    }
                    if (vfcDefault != local.isVfcDefault()) {
                        local.setVfcDefault(vfcDefault);
                        sync = true;
                    }
                    if (vfcPersisted != local.isVfcPersisted()) {
                        local.setVfcPersisted(vfcPersisted);
                        sync = true;
                    }
                    if (vfcMembers != local.getVfcMembers()) {
                        local.setVfcMembers(vfcMembers);
                        sync = true;
                    }
                    if (sync) {
                        updated.add(local);
                    }
                    // Removing matched elements leaves only VFCs that have no local row yet.
                    added.remove(index);
                }
            } finally {
                cursor.close();
            }
        }
        Date now;
        // Add VFCs remaining
        now = ServerClock.currentDate();
        for (VfcElement vfc: added) {
            final String vfcId = StringUtils.unescape(StringUtils.emptyToNull(vfc.getJid()));
            if (StringUtils.isEmpty(vfcId)) {
                continue;
            }
            Chat chat = new Chat();
            chat.setType(Chat.Type.VFC);
            chat.setVfcId(vfcId);
            chat.setVfcName(StringUtils.unescape(StringUtils.emptyToNull(vfc.getName())));
            chat.setVfcDescription(StringUtils.unescape(StringUtils.emptyToNull(
                        vfc.getDescription())));
            chat.setVfcWelcome(StringUtils.unescape(StringUtils.emptyToNull(vfc.getWelcome())));
            chat.setVfcDefault(vfc.isDefault());
            chat.setVfcPersisted(vfc.isPersisted());
            chat.setVfcMembers(vfc.getMembers());
            chat.setPictureUrl(StringUtils.unescape(StringUtils.emptyToNull(vfc.getAvatar())));
            chat.setCoverUrl(StringUtils.unescape(StringUtils.emptyToNull(vfc.getCover())));
            chat.setTs(new Date(0));
            chat.setMessageCount(0);
            chat.setUnreadCount(0);
            // A persisted VFC starts with no last-message time and an epoch recents entry; a
            // non-persisted one gets the current time in both.
            if (vfc.isPersisted()) {
                chat.setLastMessageTs((Date) null);
            } else {
                chat.setLastMessageTs(now);
            }
            insertChat(context, chat);
            if (vfc.isPersisted()) {
                RecentManager.touchGroupChat(context, chat, new Date(0));
            } else {
                RecentManager.touchGroupChat(context, chat, now);
            }
        }
        // Lastly update changed VFCs
        for (Chat chat: updated) {
            // Every VFC column is rewritten for each changed chat, not just the fields that
            // differed.
            updateChat(context, chat, "picture_url", "cover_url", "vfc_name", "vfc_description",
                    "vfc_welcome", "vfc_default", "vfc_persisted", "vfc_members");
        }
        // Remove VFCs that had been removed and those with invalid ID, one after the other
        if (removed.size() > 0) {
            // Deletions run one after another: each finished deleteChat starts the next from its
            // callback on the main thread.
            Chat chat = removed.remove(0);
            deleteChat(context, chat, false, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (removed.size() > 0) {
                        deleteChat(context, removed.remove(0), false, this);
                    }
                }

                @Override
                public void onError(Exception error) {
                    Log.e(AppConfig.chatLogTag, "unable to delete VFC from database", error);
                    // A failed deletion is logged and the chain goes on with the next chat.
                    onSuccess(null);
                }
            });
        }
    }

    /**
     * Delete all histories of VFCs present in the database, but does not delete the VFCs themselves.
     */
    public static void deleteVfcHistories(final Context context) {
        // All VFC chats are loaded first, so the cursor is closed before any history deletion
        // starts.
        final List<Chat> chats = new ArrayList<>();
        Cursor cursor = queryTable(context, "chats", CHAT_COLUMNS, "type = ?",
                chatTypeToInt(Chat.Type.VFC));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Chat chat = chatFromCursor(cursor);
                    if (chat != null) {
                        chats.add(chat);
                    }
                }
            } finally {
                try {
                    cursor.close();
                } catch (Throwable t) {
                }
            }
        }
        if (chats.size() > 0) {
            final Completion completion = new Completion();
            final Chat chat = chats.remove(0);
            // The chain deletes one VFC history at a time, only locally; the last success releases
            // the Completion.
            deleteChatHistory(context, chat, false, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (chats.size() > 0) {
                        deleteChatHistory(context, chats.remove(0), false, this);
                    } else {
                        completion.setResult(null);
                    }
                }

                @Override
                public void onError(Exception error) {
                    // Errors are logged and handled as success, so one failure does not stop the
                    // remaining chats.
                    Log.e(AppConfig.chatLogTag,
                            "unable to delete VFC history from database", error);
                    onSuccess(null);
                }
            });
            try {
                // Blocks the calling thread until the whole chain ends; an interrupt returns early
                // while the chain keeps running.
                completion.await();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Inserts a VFC welcome message if the chat has it.
     */
    public static void insertVfcWelcomeMessage(Context context, @NonNull Chat chat) {
        // Only VFC chats with a non-empty welcome text get a message.
        if (!Chat.Type.VFC.equals(chat.getType())) {
            return;
        }
        String welcome = chat.getVfcWelcome();
        if (StringUtils.isEmpty(welcome)) {
            return;
        }
        // Insert the status message into chat
        int code = ChatStatusMessage.VFC_WELCOME_MESSAGE.getCode();
        Message.Content.Status.Param[] params = new Message.Content.Status.Param[1];
        params[0] = new Message.Content.Status.Param();
        params[0].setType(Message.Content.Status.Param.Type.TEXT);
        params[0].setValue(welcome);
        // read is false, so the message raises the unread count, but VFC status messages raise no
        // notification.
        insertStatusMessage(context, "", null, chat.getVfcId(), null, ServerClock.currentDate(), code, params,
                false, false);
    }

    /**
     * Inserts a VFC user join action message into a chat.
     */
    public static void insertVfcUserJoined(Context context, @NonNull String vfcId) {
        // With incoming false and every flag off, the action is stored as an outgoing row that
        // adds no unread count and does not touch lm_ts, history timestamp or recents.
        insertActionMessage(context, null, null, vfcId, null, ServerClock.currentDate(),
                ChatActionMessage.VFC_USER_JOINS.getCode(), null, false, false, false, false,
                false);
    }

    /**
     * Inserts a VFC user leave action message into a chat.
     */
    public static void insertVfcUserLeft(Context context, @NonNull String vfcId) {
        // Same flags as insertVfcUserJoined; only the action code differs.
        insertActionMessage(context, null, null, vfcId, null, ServerClock.currentDate(),
                ChatActionMessage.VFC_USER_LEAVES.getCode(), null, false, false, false, false,
                false);
    }

    /**
     * Make the VFC persist. This call is done by the user.
     */
    public static void persistVfc(final Context context, @NonNull final Chat chat) {
        // Non-VFC chats and VFCs already persisted are left as they are.
        if (!Chat.Type.VFC.equals(chat.getType()) || chat.isVfcPersisted()) {
            return;
        }
        // The local flag and recents change before the server replies; onError reverts both if the
        // server refuses.
        chat.setVfcPersisted(true);
        updateChat(context, chat, "vfc_persisted");
        // Update recents
        RecentManager.touchGroupChat(context, chat, ServerClock.currentDate());
        // Persist on the server
        TokTvClient client = TokTvClient.getInstance();
        client.persistVfc(chat.getVfcId(), new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                // Nothing to do
            }

            @Override
            public void onError(Exception error) {
                Log.e(AppConfig.chatLogTag, "unable to persist VFC with JID: " + chat.getVfcId(), error);
                chat.setVfcPersisted(false);
                updateChat(context, chat, "vfc_persisted");
                // On rollback the recents entry goes back to the chat's own ts instead of the
                // current time.
                RecentManager.touchGroupChat(context, chat, chat.getTs());
            }
        });
    }

    /**
     * Writes every column except messages and then caches the chat; chat.getTs() must not be null
     * here.
     */
    private static void insertChat(Context context, Chat chat)
    {
        synchronized (DB_LOCK) {
            ContentValues cv = new ContentValues();
            cv.put("type", chatTypeToInt(chat.getType()));
            cv.put("user_id", userToId(chat.getUser()));
            cv.put("group_id", chat.getGroupId());
            cv.put("group_subject", chat.getGroupSubject());
            cv.put("group_password", chat.getGroupPassword());
            cv.put("group_left", chat.isLeft() ? 1 : 0);
            cv.put("vfc_id", chat.getVfcId());
            cv.put("vfc_name", chat.getVfcName());
            cv.put("vfc_description", chat.getVfcDescription());
            cv.put("vfc_welcome", chat.getVfcWelcome());
            cv.put("vfc_default", chat.isVfcDefault() ? 1 : 0);
            cv.put("vfc_persisted", chat.isVfcPersisted() ? 1 : 0);
            cv.put("vfc_members", chat.getVfcMembers());
            cv.put("picture_url", chat.getPictureUrl());
            cv.put("cover_url", chat.getCoverUrl());
            cv.put("ts", chat.getTs().getTime());
            cv.put("unread", chat.getUnreadCount());
            if (null != chat.getLastMessageTs()) {
                cv.put("lm_ts", chat.getLastMessageTs().getTime());
            } else {
                cv.putNull("lm_ts");
            }
            // insertRow returns 0 when the provider returns no usable URI, so the chat then
            // carries id 0.
            int id = insertRow(context, "chats", cv);
            chat.setId(id);
            // Insert the chat in the cache under both its id and its type specific key
            Chat.Type type = chat.getType();
            // The same WeakReference is stored under the id key and the type key, so any lookup
            // path finds this one object.
            if (Chat.Type.PRIVATE.equals(type)) {
                ChatCache.putInCache(chat, "id-" + id, "private-" +
                        chat.getUser().getJidWithoutResource());
            } else if (Chat.Type.GROUP.equals(type)) {
                ChatCache.putInCache(chat, "id-" + id, "group-" + chat.getGroupId());
            } else if (Chat.Type.VFC.equals(type)) {
                ChatCache.putInCache(chat, "id-" + id, "vfc-" + chat.getVfcId());
            }
        }
    }

    /**
     * Builds a partial update from the listed column names; unknown names are skipped silently,
     * and the "ts" name requires a non-null chat ts.
     */
    static void updateChat(Context context, Chat chat, String... fields) {
        boolean unreadChanged = false;
        ContentValues update = new ContentValues();
        for (String field : fields) {
            switch (field) {
                case "group_subject":
                    update.put(field, chat.getGroupSubject());
                    break;
                case "group_password":
                    update.put(field, chat.getGroupPassword());
                    break;
                case "group_left":
                    update.put(field, chat.isLeft() ? 1 : 0);
                    break;
                case "vfc_name":
                    update.put(field, chat.getVfcName());
                    break;
                case "vfc_description":
                    update.put(field, chat.getVfcDescription());
                    break;
                case "vfc_welcome":
                    update.put(field, chat.getVfcWelcome());
                    break;
                case "vfc_default":
                    update.put(field, chat.isVfcDefault() ? 1 : 0);
                    break;
                case "vfc_persisted":
                    update.put(field, chat.isVfcPersisted() ? 1 : 0);
                    break;
                case "vfc_members":
                    update.put(field, chat.getVfcMembers());
                    break;
                case "picture_url":
                    update.put(field, chat.getPictureUrl());
                    break;
                case "cover_url":
                    update.put(field, chat.getCoverUrl());
                    break;
                case "ts":
                    update.put(field, chat.getTs().getTime());
                    break;
                case "messages":
                    update.put(field, chat.getMessageCount());
                    break;
                // Only private and group chats feed the global unread total, matching the "type IN
                // (1, 2)" sum in reloadUnreadCount.
                case "unread":
                    // Only private and group chats count as unread
                    switch (chat.getType()) {
                        case PRIVATE:
                        case GROUP:
                            unreadChanged = true;
                            break;
                        default:
                            break;
                    }
                    update.put(field, chat.getUnreadCount());
                    break;
                case "lm_ts":
                    // A null last-message time writes SQL NULL instead of 0, so chatFromCursor
                    // reads it back as null.
                    update.put(field, chat.getLastMessageTs() != null ? chat.getLastMessageTs()
                            .getTime() : null);
                    break;
                default:
                    break;
            }
        }
        // Listeners are notified after every call, even when the update wrote no columns.
        updateRows(context, "chats", update, "_id = ?", chat.getId());
        notifyChatUpdated(chat);
        if (unreadChanged) {
            notifyUnreadListeners(context);
        }
    }

    /**
     * Does nothing for a null date or when no user is logged in.
     */
    private static void updateChatHistoryTs(Context context, Chat chat, Date date) {
        if (date == null || !SessionManager.isLoggedIn()) {
            return;
        }
        long time = date.getTime();
        ContentValues cv = new ContentValues();
        cv.put("value", time);
        // The update matches only a row whose stored value is older, so the timestamp can only
        // grow: a stored 900 becomes 1000 when 1000 is given.
        int updated = context.getContentResolver().update(getTableUri(context, "chat_history_ts"),
                cv, "chat_id = " + chat.getId() + " AND value < " + time, null);
        // If no row matched, the values plus chat_id and chat_type are inserted as a new row.
        if (updated < 1) {
            cv.put("chat_id", chat.getId());
            cv.put("chat_type", chatTypeToInt(chat.getType()));
            context.getContentResolver().insert(getTableUri(context, "chat_history_ts"), cv);
        }
    }

    private static void insertMessage(Context context, Message message) {
        ContentValues cv = new ContentValues();
        cv.put("pid", message.getPid());
        cv.put("chat_id", message.getChatId());
        cv.put("user_id", userToId(message.getUser()));
        cv.put("direction", directionToInt(message.getDirection()));
        cv.put("ts", message.getTimestamp().getTime());
        cv.put("read_ts",
                message.getReadTimestamp() != null ? message.getReadTimestamp().getTime() : null);
        cv.put("status", statusToInt(message.getStatus()));
        cv.put("delivery", deliveryToInt(message.getDelivery()));
        cv.put("recipients_c", message.getRecipientsCount());
        cv.put("type", messageTypeToInt(message.getType()));
        cv.put("content", contentToJson(message.getContent()));
        Uri uri = context.getContentResolver().insert(getTableUri(context, "messages"), cv);
        // The provider's insert URI ends with the new row id, which becomes the message id used by
        // tasks and listeners.
        message.setId(Integer.parseInt(uri.getLastPathSegment()));
    }

    /**
     * Same partial-update scheme as updateChat, limited to the message columns that change after
     * insertion; unknown names are skipped.
     */
    private static void updateMessage(Context context, Message message, String... fields) {
        ContentValues update = new ContentValues();
        for (String field : fields) {
            switch (field) {
                case "ts":
                    update.put(field, message.getTimestamp().getTime());
                    break;
                case "read_ts":
                    update.put(
                            field,
                            message.getReadTimestamp() != null ? message.getReadTimestamp()
                                    .getTime() : null);
                    break;
                case "status":
                    update.put(field, statusToInt(message.getStatus()));
                    break;
                case "content":
                    update.put(field, contentToJson(message.getContent()));
                    break;
                case "delivery":
                    update.put(field, deliveryToInt(message.getDelivery()));
                    break;
                default:
                    break;
            }
        }
        updateRows(context, "messages", update, "_id = ?", message.getId());
        // Only listeners registered for this message id are notified.
        notifyChatMessagesChanged(message.getId());
    }

    private static Date getLastMessageTs(Context context, Chat chat)
    {
        long value = 0;
        // MAX(ts) over the chat's messages; an empty chat gives null instead of the epoch.
        Cursor cursor = queryTable(context, "messages", new String[] { "MAX(ts)" },
                "chat_id = " + chat.getId());
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    value = cursor.getLong(0);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return value > 0 ? new Date(value) : null;
    }

    /**
     * Counts the number of messages inside a chat.
     *
     * @param context The context
     * @param chat The chat object
     * @return The number of messages.
     */
    private static int countMessages(Context context, Chat chat) {
        return countRows(context, "messages", "chat_id = " + chat.getId());
    }

    /**
     * Counts the number of unread messages (not sent by us) inside a chat.
     *
     * @param context The context
     * @param chat The chat object
     * @return The number of messages.
     */
    private static int countUnreadMessages(Context context, Chat chat) {
        // Direction 2 is OUT, so incoming and status rows whose read_ts is NULL count as unread.
        return countRows(context, "messages", "chat_id = " + chat.getId()
                + " AND direction != " + 2 + " AND read_ts IS NULL");
    }

    /**
     * Inserts a message marker into the database.
     */
    private static void insertMarker(Context context, MessageMarker marker) {
        ContentValues cv = new ContentValues();
        cv.put("message_id", marker.getMessageId());
        cv.put("type", markerTypeToInt(marker.getType()));
        cv.put("user_id", userToId(marker.getUser()));
        cv.put("ts", marker.getTimestamp().getTime());
        Uri uri = context.getContentResolver().insert(getTableUri(context, "message_markers"), cv);
        // As in insertMessage, the row id is parsed from the returned URI and set on the marker.
        marker.setId(Integer.parseInt(uri.getLastPathSegment()));
    }

    /**
     * Updates the given fields of a group chat member.
     */
    private static void updateMemberRole(Context context, Chat chat, GroupChatMember member,
                                         String... fields) {
        // Only the "role" field name is handled; listeners of the chat are told the member list
        // changed.
        ContentValues cv = new ContentValues();
        for (String field : fields) {
            switch (field) {
                case "role":
                    cv.put(field, roleToInt(member.getRole()));
                    break;
                default:
                    break;
            }
        }
        updateRows(context, "group_chat_members", cv, "_id = ?", member.getId());
        notifyChatUpdated(chat);
    }

    /**
     * Adds a group chat member to the database.
     * 
     * @param context The Android context
     * @param chat The chat the member belongs to
     * @param member The member to insert
     */
    private static void insertMember(Context context, Chat chat, GroupChatMember member)
    {
        ContentValues cv = new ContentValues();
        cv.put("chat_id", member.getChatId());
        // Stores the bare JID, so member.getUser() must not be null.
        cv.put("user_id", member.getUser().getJidWithoutResource());
        cv.put("role", roleToInt(member.getRole()));
        int id = insertRow(context, "group_chat_members", cv);
        member.setId(id);
        notifyChatUpdated(chat);
    }

    /**
     * Transforms the chat type enum into its database integer representation.
     */
    private static int chatTypeToInt(Chat.Type type)
    {
        // 1, 2 and 3 are the codes that the queries in this class also spell out as literals; a
        // null type makes the enum switch throw NullPointerException.
        switch (type)
        {
            case PRIVATE:
                return 1;
            case GROUP:
                return 2;
            case VFC:
                return 3;
        }
        // Wrong type
        return -1;
    }

    /**
     * Transforms a user object into its database identifier representation.
     */
    private static String userToId(User user)
    {
        return user != null ? user.getJidWithoutResource() : null;
    }

    /**
     * Transforms the message direction enum into its database integer representation.
     */
    private static int directionToInt(Message.Direction direction)
    {
        // 0, 1 and 2 are the codes behind the literal "direction" filters used in
        // resendDisplayedMarkers, countUnreadMessages and handleDisplayedMarker.
        switch (direction)
        {
            case STATUS:
                return 0;
            case IN:
                return 1;
            case OUT:
                return 2;
        }
        // Wrong value
        return -1;
    }

    /**
     * Transforms the message status enum into its database integer representation.
     */
    private static int statusToInt(Message.Status status)
    {
        // 0 and 2 are the codes markPendingMessagesFailed uses to turn WIP rows into ERROR.
        switch (status)
        {
            case WIP:
                return 0;
            case OK:
                return 1;
            case ERROR:
                return 2;
        }
        // Wrong value
        return -1;
    }

    /**
     * Transforms the message delivery enum into its database integer representation.
     */
    private static int deliveryToInt(Message.Delivery delivery)
    {
        // Null, OUT_NO_ACK and IN_NO_ACK all store 0; intToDelivery tells the two no-ack states
        // apart using the row's direction.
        if (delivery == null)
        {
            return 0;
        }
        switch (delivery)
        {
            case OUT_NO_ACK:
                return 0;
            case OUT_DISPLAYED:
                return 2;
            case IN_NO_ACK:
                return 0;
            case IN_DISPLAYED_PENDING:
                return 3;
            case IN_DISPLAYED_NOTIFIED:
                return 4;
        }
        // Wrong type
        return -1;
    }

    /**
     * Transforms the message type enum into its database integer representation.
     * 
     * @param type The type to transform.
     * @return The database integer type id.
     */
    private static int messageTypeToInt(Message.Type type)
    {
        // ACTION uses 100, apart from the content types 0 to 4.
        switch (type)
        {
            case STATUS:
                return 0;
            case ACTION:
                return 100;
            case TEXT:
                return 1;
            case PICTURE:
                return 2;
            case SOUND:
                return 3;
            case AUDIO:
                return 4;
        }
        // Wrong value
        return -1;
    }

    /**
     * Converts a message content object (deduct type) to a string object to send on a query, this
     * is normally a JSON object serialization except for plain text messages which is plain string.
     * 
     * @param content The content to convert.
     * @return The JSON database content representation.
     */
    private static String contentToJson(Message.Content content)
    {
        // Text is stored as the raw string rather than JSON, which is why messageFromCursor treats
        // the column as plain text for TEXT rows.
        if (content instanceof Message.Content.Text)
        {
            return textFromContent((Message.Content.Text) content);
        }
        else if (content instanceof Message.Content.Picture)
        {
            return pictureContentToJson((Message.Content.Picture) content);
        }
        else if (content instanceof Message.Content.Sound)
        {
            return soundContentToJson((Message.Content.Sound) content);
        }
        else if (content instanceof Message.Content.Audio)
        {
            return audioContentToJson((Message.Content.Audio) content);
        }
        else if (content instanceof Message.Content.Status)
        {
            return statusContentToJson((Message.Content.Status) content);
        }
        else if (content instanceof Message.Content.Action)
        {
            return actionContentToJson((Message.Content.Action) content);
        }
        // Any other content, including null, is stored as the empty string.
        return "";
    }

    private static String textFromContent(Message.Content.Text content)
    {
        return content.getText();
    }

    /**
     * Returns the JSON serialized string of a message content status.
     */
    private static String statusContentToJson(Message.Content.Status content) {
        // Produces {"code":n,"params":[{"type":"user","value":"jid"}]}; the params key is omitted
        // when there are none, and any non-USER param type is written as "text".
        JSONObject object = new JSONObject();
        try {
            object.put("code", content.getCode());
            Message.Content.Status.Param[] params = content.getParams();
            if (params != null && params.length > 0) {
                JSONArray parray = new JSONArray();
                for (int i = 0; i < params.length; i++) {
                    JSONObject paramObject = new JSONObject();
                    switch (params[i].getType()) {
                        case USER:
                            paramObject.put("type", "user");
                            break;
                        default:
                            paramObject.put("type", "text");
                            break;
                    }
                    paramObject.put("value", params[i].getValue());
                    parray.put(i, paramObject);
                }
                object.put("params", parray);
            }
        } catch (Exception ex) {
            // Ignored, the JSON object keeps what was written so far
        }
        return object.toString();
    }

    /**
     * Returns the JSON serialized string of a message content action.
     */
    private static String actionContentToJson(Message.Content.Action content) {
        // Same layout as statusContentToJson, so both decoders share one format.
        JSONObject object = new JSONObject();
        try {
            object.put("code", content.getCode());
            Message.Content.Action.Param[] params = content.getParams();
            if (params != null && params.length > 0) {
                JSONArray parray = new JSONArray();
                for (int i = 0; i < params.length; i++) {
                    JSONObject paramObject = new JSONObject();
                    switch (params[i].getType()) {
                        case USER:
                            paramObject.put("type", "user");
                            break;
                        default:
                            paramObject.put("type", "text");
                            break;
                    }
                    paramObject.put("value", params[i].getValue());
                    parray.put(i, paramObject);
                }
                object.put("params", parray);
            }
        } catch (Exception ex) {
            // Ignored, the JSON object keeps what was written so far
        }
        return object.toString();
    }

    /**
     * Returns the JSON serialized database string of a picture content object.
     */
    private static String pictureContentToJson(Message.Content.Picture content)
    {
        // Only non-null fields are written, so decoding can tell absent values from zero.
        JSONObject object = new JSONObject();
        try
        {
            if (content.getLocalUrl() != null)
            {
                object.put("local_url", content.getLocalUrl());
            }
            if (content.getLocalWidth() != null)
            {
                object.put("local_width", content.getLocalWidth());
            }
            if (content.getLocalHeight() != null)
            {
                object.put("local_height", content.getLocalHeight());
            }
            if (content.getLocalRotation() != null)
            {
                object.put("local_rotation", content.getLocalRotation());
            }
            if (content.getRemoteUrl() != null)
            {
                object.put("remote_url", content.getRemoteUrl());
            }
            if (content.getRemoteWidth() != null)
            {
                object.put("remote_width", content.getRemoteWidth());
            }
            if (content.getRemoteHeight() != null)
            {
                object.put("remote_height", content.getRemoteHeight());
            }
            if (content.getLinkUrl() != null)
            {
                object.put("link_url", content.getLinkUrl());
            }
            if (content.getThumbnailData() != null)
            {
                // NO_WRAP keeps the Base64 text on one line; the decoder reads it with DEFAULT,
                // which also accepts unwrapped input.
                object.put("thumbnail", Base64.encodeToString(content.getThumbnailData(), Base64.NO_WRAP));
            }
        }
        catch (Exception ex)
        {
            // Ignored, the JSON object keeps what was written so far
        }
        return object.toString();
    }

    /**
     * Returns the JSON serialized database string of a sound content object.
     */
    private static String soundContentToJson(Message.Content.Sound content)
    {
        // Writes only the sound fields that are set.
        JSONObject object = new JSONObject();
        try
        {
            if (content.getIconUrl() != null)
            {
                object.put("icon_url", content.getIconUrl());
            }
            if (content.getSoundUrl() != null)
            {
                object.put("sound_url", content.getSoundUrl());
            }
            if (content.getName() != null)
            {
                object.put("name", content.getName());
            }
            if (content.getAuthor() != null)
            {
                object.put("author", content.getAuthor());
            }
        }
        catch (Exception ex)
        {
            // Ignored, the JSON object keeps what was written so far
        }
        return object.toString();
    }

    /**
     * Returns the JSON serialized database string of a audio content object.
     */
    private static String audioContentToJson(Message.Content.Audio content)
    {
        JSONObject object = new JSONObject();
        try
        {
            if (content.getLocalPath() != null)
            {
                object.put("local_path", content.getLocalPath());
            }
            if (content.getRemoteUrl() != null)
            {
                object.put("remote_url", content.getRemoteUrl());
            }
            if (content.getType() != null)
            {
                object.put("type", content.getType());
            }
            // A duration of 0 or below is left out, so it reads back as the content's default.
            if (content.getDuration() > 0)
            {
                object.put("duration", content.getDuration());
            }
        }
        catch (Exception ex)
        {
            // Ignored, the JSON object keeps what was written so far
        }
        return object.toString();
    }

    /**
     * Transforms the message status marker type enum into its database integer representation.
     * 
     * @param type The type to transform.
     * @return The database type id.
     */
    private static int markerTypeToInt(MessageMarker.Type type)
    {
        // DISPLAYED is the only marker type and maps to 2; any other value gives -1.
        switch (type)
        {
            case DISPLAYED:
                return 2;
        }
        // Wrong type
        return -1;
    }

    /**
     * Translates a group chat member role enum into its database integer value.
     */
    private static int roleToInt(GroupChatMember.Role role)
    {
        // MEMBER maps to 1 and ADMIN to 2; intToRole reverses this.
        switch (role)
        {
            case MEMBER:
                return 1;
            case ADMIN:
                return 2;
        }
        // Wrong value
        return -1;
    }

    /**
     * Translates chat type from the database column into its enum representation.
     *
     * @param value The int value to get the enum value
     * @return The enum value
     */
    private static Chat.Type intToChatType(int value) {
        // Reverses chatTypeToInt; unknown ints give null, which chatFromCursor then leaves out of
        // the cache.
        switch (value) {
            case 1:
                return Chat.Type.PRIVATE;
            case 2:
                return Chat.Type.GROUP;
            case 3:
                return Chat.Type.VFC;
        }
        return null;
    }

    /**
     * Returns a user object from a JID string.
     */
    private static User userFromJid(String jid)
    {
        // Empty JIDs give null without a lookup; an invalid JID is logged and also gives null.
        User u = null;
        if (StringUtils.isEmpty(jid))
        {
            return u;
        }
        try
        {
            u = UserManager.getUserFromJid(AppConfig.appContext, jid);
        }
        catch (InvalidJidException e)
        {
            Log.e(AppConfig.chatLogTag, "invalid jid found in chat database: " + jid, e);
        }
        return u;
    }

    /**
     * Reverses directionToInt; unknown ints give null.
     */
    private static Message.Direction intToDirection(int value) {
        switch (value) {
            case 0:
                return Message.Direction.STATUS;
            case 1:
                return Message.Direction.IN;
            case 2:
                return Message.Direction.OUT;
        }
        return null;
    }

    /**
     * Translates a message status int value to its enum representation.
     */
    private static Message.Status intToStatus(int value)
    {
        // Reverses statusToInt; unknown ints give null.
        switch (value)
        {
            case 0:
                return Message.Status.WIP;
            case 1:
                return Message.Status.OK;
            case 2:
                return Message.Status.ERROR;
        }
        return null;
    }

    /**
     * Transforms a message delivery int value into its enum representation taking account the
     * message direction.
     */
    private static Message.Delivery intToDelivery(Message.Direction direction, int value)
    {
        // The direction selects the table of codes; STATUS rows always decode to null, matching
        // the null delivery insertStatusMessage stores.
        switch (direction)
        {
            case OUT:
                switch (value)
                {
                    case 0:
                        return Message.Delivery.OUT_NO_ACK;
                    case 2:
                        return Message.Delivery.OUT_DISPLAYED;
                }
                // Other outgoing values are decoded as incoming ones
            case IN:
                switch (value)
                {
                    case 0:
                        return Message.Delivery.IN_NO_ACK;
                    case 3:
                        return Message.Delivery.IN_DISPLAYED_PENDING;
                    case 4:
                        return Message.Delivery.IN_DISPLAYED_NOTIFIED;
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Returns the message type enum from an integer.
     */
    private static Message.Type intToMessageType(int value)
    {
        // Reverses messageTypeToInt; unknown ints give null, and messageFromCursor then keeps the
        // column as plain text.
        switch (value)
        {
            case 0:
                return Message.Type.STATUS;
            case 100:
                return Message.Type.ACTION;
            case 1:
                return Message.Type.TEXT;
            case 2:
                return Message.Type.PICTURE;
            case 3:
                return Message.Type.SOUND;
            case 4:
                return Message.Type.AUDIO;
        }
        return null;
    }

    /**
     * Returns a message content status object from a JSON string.
     */
    private static Message.Content.Status statusContentFromJson(String json) {
        // The result is never null: missing keys keep the defaults, a param without type counts as
        // "text", and a missing value becomes "".
        Message.Content.Status content = new Message.Content.Status();
        try {
            JSONObject object = new JSONObject(json);
            if (!object.isNull("code")) {
                content.setCode(object.getInt("code"));
            }
            if (!object.isNull("params")) {
                JSONArray parray = object.getJSONArray("params");
                Message.Content.Status.Param[] params =
                        new Message.Content.Status.Param[parray.length()];
                for (int i = 0; i < params.length; i++) {
                    JSONObject paramObj = parray.getJSONObject(i);
                    String type = paramObj.optString("type", "text");
                    String value = paramObj.optString("value", "");
                    params[i] = new Message.Content.Status.Param();
                    if ("user".equals(type)) {
                        params[i].setType(Message.Content.Status.Param.Type.USER);
                    } else {
                        params[i].setType(Message.Content.Status.Param.Type.TEXT);
                    }
                    params[i].setValue(StringUtils.nullToEmpty(value));
                }
                content.setParams(params);
            }
        } catch (Exception ex) {
            // A parse error is logged and the content built so far is returned, for example a code
            // set before params failed.
            Log.e(AppConfig.chatLogTag, "unexpected error while decoding database status data", ex);
        }
        return content;
    }

    /**
     * Returns a message content action object from a JSON string.
     */
    private static Message.Content.Action actionContentFromJson(String json) {
        // Mirror of statusContentFromJson for action content, with the same defaults.
        Message.Content.Action content = new Message.Content.Action();
        try {
            JSONObject object = new JSONObject(json);
            if (!object.isNull("code")) {
                content.setCode(object.getInt("code"));
            }
            if (!object.isNull("params")) {
                JSONArray parray = object.getJSONArray("params");
                Message.Content.Action.Param[] params =
                        new Message.Content.Action.Param[parray.length()];
                for (int i = 0; i < params.length; i++) {
                    JSONObject paramObj = parray.getJSONObject(i);
                    String type = paramObj.optString("type", "text");
                    String value = paramObj.optString("value", "");
                    params[i] = new Message.Content.Action.Param();
                    if ("user".equals(type)) {
                        params[i].setType(Message.Content.Action.Param.Type.USER);
                    } else {
                        params[i].setType(Message.Content.Action.Param.Type.TEXT);
                    }
                    params[i].setValue(StringUtils.nullToEmpty(value));
                }
                content.setParams(params);
            }
        } catch (Exception ex) {
            Log.e(AppConfig.chatLogTag, "unexpected error while decoding database action data", ex);
        }
        return content;
    }

    /**
     * Returns a message content picture object from a JSON string.
     */
    private static Message.Content.Picture pictureContentFromJson(String json)
    {
        // Each key is read only when present and non-null, so missing fields keep the content's
        // default values.
        Message.Content.Picture content = new Message.Content.Picture();
        try
        {
            JSONObject object = new JSONObject(json);

            if (!object.isNull("local_url"))
            {
                content.setLocalUrl(object.getString("local_url"));
            }
            if (!object.isNull("local_width"))
            {
                content.setLocalWidth(object.getInt("local_width"));
            }
            if (!object.isNull("local_height"))
            {
                content.setLocalHeight(object.getInt("local_height"));
            }
            if (!object.isNull("local_rotation"))
            {
                content.setLocalRotation(object.getInt("local_rotation"));
            }
            if (!object.isNull("remote_url"))
            {
                content.setRemoteUrl(object.getString("remote_url"));
            }
            if (!object.isNull("remote_width"))
            {
                content.setRemoteWidth(object.getInt("remote_width"));
            }
            if (!object.isNull("remote_height"))
            {
                content.setRemoteHeight(object.getInt("remote_height"));
            }
            if (!object.isNull("link_url"))
            {
                content.setLinkUrl(object.getString("link_url"));
            }
            if (!object.isNull("thumbnail"))
            {
                // The thumbnail has its own try, so a bad Base64 string loses only the thumbnail,
                // not the other fields.
                try
                {
                    content.setThumbnailData(Base64.decode(object.getString("thumbnail"), Base64.DEFAULT));
                }
                catch (Exception e)
                {
                    Log.e(AppConfig.chatLogTag, "unexpected error while decoding database picture thumbnail", e);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(AppConfig.chatLogTag, "unexpected error while decoding database picture data", ex);
        }
        return content;
    }

    /**
     * Returns a message content sound object from a JSON string.
     */
    private static Message.Content.Sound soundContentFromJson(String json) {
        // Missing or null keys leave the matching sound fields unset.
        Message.Content.Sound content = new Message.Content.Sound();
        try {
            JSONObject object = new JSONObject(json);
            if (!object.isNull("icon_url")) {
                content.setIconUrl(object.getString("icon_url"));
            }
            if (!object.isNull("sound_url")) {
                content.setSoundUrl(object.getString("sound_url"));
            }
            if (!object.isNull("name")) {
                content.setName(object.getString("name"));
            }
            if (!object.isNull("author")) {
                content.setAuthor(object.getString("author"));
            }
        } catch (Exception ex) {
            Log.e(AppConfig.chatLogTag, "unexpected error while decoding database sound data", ex);
        }
        return content;
    }

    /**
     * Returns a message content audio object from a JSON string.
     */
    private static Message.Content.Audio audioContentFromJson(String json) {
        // Missing keys leave the audio fields unset; a missing duration keeps the default value.
        Message.Content.Audio content = new Message.Content.Audio();
        try
        {
            JSONObject object = new JSONObject(json);
            if (!object.isNull("local_path"))
            {
                content.setLocalPath(object.getString("local_path"));
            }
            if (!object.isNull("remote_url"))
            {
                content.setRemoteUrl(object.getString("remote_url"));
            }
            if (!object.isNull("type"))
            {
                content.setType(object.getString("type"));
            }
            if (!object.isNull("duration"))
            {
                content.setDuration(object.getLong("duration"));
            }
        } catch (Exception ex) {
            Log.e(AppConfig.chatLogTag, "unexpected error while decoding database audio data", ex);
        }
        return content;
    }

    /**
     * Translates a integer status marker type into the its enum value.
     */
    private static MessageMarker.Type intToMarkerType(int value)
    {
        // Reverses markerTypeToInt: only 2 maps to DISPLAYED, anything else gives null.
        switch (value)
        {
            case 2:
                return MessageMarker.Type.DISPLAYED;
        }
        return null;
    }

    /**
     * Translates an group chat member role ID into the its enum value.
     */
    private static GroupChatMember.Role intToRole(int value)
    {
        // Reverses roleToInt; unknown ints give null.
        switch (value)
        {
            case 1:
                return GroupChatMember.Role.MEMBER;
            case 2:
                return GroupChatMember.Role.ADMIN;
        }
        return null;
    }

    /**
     * The order of these names defines the COL_* indices below; inserting or moving a column
     * requires renumbering them.
     */
    private static final String[] CHAT_COLUMNS = new String[]{
            "_id", "type", 
            "user_id", "group_id", "group_subject", "group_password", "group_left",
            "vfc_id", "vfc_name", "vfc_description", "vfc_welcome", "vfc_default", "vfc_persisted", "vfc_members",
            "picture_url", "cover_url",
            "ts", "messages", "unread", "lm_ts", };

    /**
     * _id is the first column of both the chat and the message projections, so messageFromCursor
     * reuses this index for the message id.
     */
    private static final int COL_ID = 0;
    private static final int COL_CHAT_TYPE = 1;

    private static final int COL_CHAT_USER_ID = 2;
    private static final int COL_CHAT_GROUP_ID = 3;
    private static final int COL_CHAT_GROUP_SUBJECT = 4;
    private static final int COL_CHAT_GROUP_PASS = 5;
    private static final int COL_CHAT_LEFT = 6;
    private static final int COL_CHAT_VFC_ID = 7;
    private static final int COL_CHAT_VFC_NAME = 8;
    private static final int COL_CHAT_VFD_DESCRIPTION = 9;
    private static final int COL_CHAT_VFC_WELCOME = 10;
    private static final int COL_CHAT_VFC_DEFAULT = 11;
    private static final int COL_CHAT_VFC_PERSISTED = 12;
    private static final int COL_CHAT_VFC_MEMBERS = 13;
    private static final int COL_CHAT_PICTURE_URL = 14;
    private static final int COL_CHAT_COVER_URL = 15;
    private static final int COL_CHAT_TS = 16;
    private static final int COL_CHAT_MESSAGE_COUNT = 17;
    private static final int COL_CHAT_UNREAD_COUNT = 18;
    private static final int COL_CHAT_LM_TS = 19;

    /**
     * Index order must match the COL_MESSAGE_* constants; messageFromCursor reads by index only.
     */
    private static final String[] MESSAGE_COLUMNS = new String[] {
            "_id", "pid", "chat_id", "user_id", "direction", "ts",
            "read_ts", "status", "delivery", "recipients_c", "type",
            "content"
            };

    private static final int COL_MESSAGE_PID = 1;
    private static final int COL_MESSAGE_CHAT_ID = 2;
    private static final int COL_MESSAGE_USER_ID = 3;
    private static final int COL_MESSAGE_DIRECTION = 4;
    private static final int COL_MESSAGE_TS = 5;
    private static final int COL_MESSAGE_READ_TS = 6;
    private static final int COL_MESSAGE_STATUS = 7;
    private static final int COL_MESSAGE_DELIVERY = 8;
    private static final int COL_MESSAGE_RECIPIENTS_C = 9;
    private static final int COL_MESSAGE_TYPE = 10;
    private static final int COL_MESSAGE_CONTENT = 11;

    /**
     * Index order must match the COL_MARKER_* constants.
     */
    private static final String[] MARKER_COLUMNS = new String[] {
            "_id", "message_id", "type", "user_id", "ts" };

    private static final int COL_MARKER_ID = 0;
    private static final int COL_MARKER_MESSAGE_ID = 1;
    private static final int COL_MARKER_TYPE = 2;
    private static final int COL_MARKER_USER_ID = 3;
    private static final int COL_MARKER_TS = 4;


    //
    // Group chat member table
    //
    private static final String[] MEMBER_COLUMNS = new String[] {
        "_id", "chat_id", "user_id", "role" };

    /**
     * Index order must match the MEMBER_COLUMNS projection above.
     */
    private static final int COL_MEMBER_ID = 0;
    private static final int COL_MEMBER_CHATID = 1;
    private static final int COL_MEMBER_USER_ID = 2;
    private static final int COL_MEMBER_ROLE = 3;

    /**
     * Queries a given chats table.
     *
     * @param context The context.
     * @param table The table name.
     * @param columns The column names.
     * @param selection The query selection (WHERE).
     * @param selectionArgs The selection args.
     * @return The cursor or null.
     */
    private static Cursor queryTable(Context context, String table, String[] columns, String selection,
                                     Object... selectionArgs) {
        // The arguments are converted with toStringArgs, so numbers can be passed directly;
        // ContentResolver.query may return null, which every caller checks.
        ContentResolver cr = context.getContentResolver();
        Uri uri = getTableUri(context, table);
        return cr.query(uri, columns, selection, toStringArgs(selectionArgs), null);
    }

    /**
     * Counts the number of rows inside a table.
     * 
     * @param context The context.
     * @param table The table name.
     * @param selection The query where.
     * @param selectionArgs The selection arguments object array.
     * @return The number of rows or 0.
     */
    private static int countRows(Context context, String table, String selection,
                                 Object... selectionArgs) {
        // Returns 0 both for an empty result and for a failed query.
        ContentResolver cr = context.getContentResolver();
        Uri uri = getTableUri(context, table);
        Cursor cursor = cr.query(uri, new String[] { "count(*)" }, selection,
                toStringArgs(selectionArgs), null);
        if (cursor != null) {
            try {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Insert a database row into a table.
     *
     * @param context The context.
     * @param table The table name.
     * @param cv The content values.
     * @return The inserted row ID or 0;
     */
    private static int insertRow(Context context, String table, ContentValues cv) {
        // Returns 0 when the insert gives no URI or its last segment is not an int.
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(getTableUri(context, table), cv);
        if (uri != null) {
            try {
                return Integer.parseInt(uri.getLastPathSegment());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Updates some table rows identified by the where clause.
     * 
     * @param context The context.
     * @param table The table name.
     * @param cv The content values.
     * @param selection The same clause.
     * @param selectionArgs The where args.
     * @return The number of updates rows.
     */
    private static int updateRows(Context context, String table, ContentValues cv, String selection,
                                  Object... selectionArgs) {
        // Returns the provider's count of updated rows; callers here ignore it.
        ContentResolver cr = context.getContentResolver();
        Uri uri = getTableUri(context, table);
        return cr.update(uri, cv, selection, toStringArgs(selectionArgs));
    }

    /**
     * Deletes a table row.
     * 
     * @param context The context.
     * @param table The table name.
     * @param selection The where.
     * @param selectionArgs The where args.
     * @return The number or deleted rows.
     */
    private static int deleteRows(Context context, String table, String selection,
                                  Object... selectionArgs) {
        // Returns the provider's count of deleted rows; callers here ignore it.
        ContentResolver cr = context.getContentResolver();
        Uri uri = getTableUri(context, table);
        return cr.delete(uri, selection, toStringArgs(selectionArgs));
    }

    private static Uri getTableUri(Context context, String table)
    {
        return Uri.parse("content://" + context.getPackageName() + ".toktv_provider/chats/"
                + table);
    }

    /**
     * Translates the object arguments of a query into its string array representation.
     * 
     * @param args The object array.
     * @return The string array.
     */
    private static String[] toStringArgs(Object... args)
    {
        // Turns (5, "abc") into {"5", "abc"}; a null element stays null, and no arguments give a
        // null array as the selectionArgs.
        String[] stringArgs = null;
        if (args != null && args.length > 0)
        {
            stringArgs = new String[args.length];
            for (int i = 0; i < args.length; i++)
            {
                if (args[i] == null)
                {
                    stringArgs[i] = null;
                }
                else if (args[i] instanceof String)
                {
                    stringArgs[i] = (String) args[i];
                }
                else
                {
                    stringArgs[i] = String.valueOf(args[i]);
                }
            }
        }
        return stringArgs;
    }

    /**
     * Cache of chat objects by key.
     */
    static class ChatCache {
        /**
         * Weak references let unused Chat objects be collected; a collected entry makes
         * getCachedChat return null, and the caller reloads the row.
         */
        private static final Map<String, WeakReference<Chat>> chatsByKey =
                new HashMap<String, WeakReference<Chat>>();
        /**
         * Records every key a chat id was cached under, so evictChat can remove all its aliases at
         * once.
         */
        private static final SparseArray<List<String>> keysById =
                new SparseArray<List<String>>();

        /**
         * One WeakReference is shared by all the given keys, so they always point at the same
         * object.
         */
        private static void putInCache(Chat c, String... keys) {
            synchronized (DB_LOCK) {
                int chatId = c.getId();
                List<String> isolatedKeys = keysById.get(chatId);
                if (isolatedKeys == null) {
                    isolatedKeys = new ArrayList<String>();
                    keysById.put(chatId, isolatedKeys);
                }
                WeakReference<Chat> weakChat = new WeakReference<Chat>(c);
                for (String key : keys) {
                    chatsByKey.put(key, weakChat);
                    if (!isolatedKeys.contains(key)) {
                        isolatedKeys.add(key);
                    }
                }
            }
        }

        /**
         * Returns null both for unknown keys and for entries whose chat was collected.
         */
        private static Chat getCachedChat(String key) {
            synchronized (DB_LOCK) {
                WeakReference<Chat> weakChats = chatsByKey.get(key);
                if (null != weakChats) {
                    return weakChats.get();
                }
                return null;
            }
        }

        /**
         * Removes every key recorded for the id, then the id's key list itself.
         */
        static void evictChat(int id) {
            synchronized (DB_LOCK) {
                List<String> isolatedKeys = keysById.get(id);
                if (isolatedKeys != null) {
                    for (String key : isolatedKeys) {
                        chatsByKey.remove(key);
                    }
                }
                keysById.remove(id);
            }
        }

        /**
         * Used after all chats are deleted, so no stale object outlives its row.
         */
        static void clearCache() {
            synchronized (DB_LOCK) {
                chatsByKey.clear();
                keysById.clear();
            }
        }
    }

    //
    // Sound playing stuff
    //

    /**
     * Plays the outgoing sound if the chat is currently open.
     */
    private static void playOutgoingSound(Context context, int chatId)
    {
        // The outgoing tone plays only when the chat is open, and the throttle is armed only when
        // something actually played.
        if (!canPlaySound(context))
        {
            return;
        }
        if (isChatOpen(chatId))
        {
            SoundPlayer.playRaw(context, 1, R.raw.toktv_chat_outgoing);
            markSoundPlayed();
        }
    }

    /**
     * Plays an incoming sound if current chat is opened, otherwise a notification sound.
     * 
     * @param context The context
     * @param chatId the chat identifier
     */
    private static void playIncomingSound(Context context, int chatId)
    {
        // Picks the in-chat tone when the chat is open and the notification tone otherwise, then
        // arms the throttle.
        if (!canPlaySound(context))
        {
            return;
        }
        if (isChatOpen(chatId))
        {
            SoundPlayer.playRaw(context, 1, R.raw.toktv_chat_incoming);
        }
        else
        {
            SoundPlayer.playRaw(context, 1, R.raw.toktv_notify);
        }
        markSoundPlayed();
    }

    /**
     * Plays a failed sending sound.
     * 
     * @param context The context
     * @param chatId The chat ID to check if the chat is open
     */
    private static void playFailedSound(Context context, int chatId)
    {
        // The throttle is armed even when the chat is closed and nothing played.
        if (!canPlaySound(context))
        {
            return;
        }
        if (isChatOpen(chatId))
        {
            SoundPlayer.playRaw(context, 1, R.raw.toktv_chat_failed);
        }
        markSoundPlayed();
    }

    /**
     * Checks if sounds are enabled and enough time passed since the last sound played.
     */
    private static boolean canPlaySound(Context context)
    {
        // With a sound played at elapsed time 10000 ms, nextSoundTime is 10500, so a request at
        // 10300 is refused and one at 10500 is allowed.
        return isSoundEnabled(context) && nextSoundTime <= SystemClock.elapsedRealtime();
    }

    /**
     * Sets the next sound available time to 500 milliseconds from now.
     */
    private static void markSoundPlayed()
    {
        // Uses elapsedRealtime, which is unaffected by wall-clock changes.
        nextSoundTime = SystemClock.elapsedRealtime() + INTER_SOUND_PAUSE;
    }

    /**
     * Returns if a chat is currently open.
     */
    private static boolean isChatOpen(int id)
    {
        // Matches by id, so a different Chat instance with the same id also counts as open.
        for (Chat c : openChats)
        {
            if (id == c.getId())
            {
                return true;
            }
        }
        return false;
    }

    //
    // Unread messages count stuff
    //

    /**
     * Loads the current number of unread messages.
     * 
     * @param context The context
     */
    private static void reloadUnreadCount(Context context) {
        // Sums the unread column over private (1) and group (2) chats under DB_LOCK and stores the
        // result in the shared unreadCount.
        synchronized (DB_LOCK) {
            int count = 0;
            Cursor cursor = queryTable(context, "chats", new String[] { "SUM(unread)" },
                    "type IN (1, 2)");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            unreadCount = count;
        }
    }

    /**
     * Adds an unread listener. It is also able to trigger immediate callback routine.
     */
    public static void addUnreadListener(Context context, UnreadListener listener, boolean notify) {
        // With notify set, the listener is called at once on the calling thread, after a lazy load
        // if unreadCount is still -1.
        synchronized (unreadListeners) {
            unreadListeners.add(listener);
        }
        if (notify) {
            if (unreadCount < 0) {
                reloadUnreadCount(context);
            }
            listener.onUnreadCountChanged(unreadCount);
        }
    }

    /**
     * Removes an unread listener.
     */
    public static void removeUnreadListener(UnreadListener listener) {
        synchronized (unreadListeners) {
            unreadListeners.remove(listener);
        }
    }

    private static void notifyUnreadListeners(Context context) {
        // Reloads the total first, then posts one runnable per listener to the main thread.
        reloadUnreadCount(context);
        synchronized (unreadListeners) {
            for (final UnreadListener listener : unreadListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads unreadCount when it runs, so it reports the latest
                        // total rather than the one at post time.
                        listener.onUnreadCountChanged(unreadCount);
                    }
                });
            }
        }
    }

    /**
     * A null callback is ignored; otherwise the result is delivered on the main thread.
     */
    private static <R> void postSuccess(final Callback<R> callback, final R result) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    private static <R> void postEmptySuccess(Callback<R> callback) {
        postSuccess(callback, null);
    }

    /**
     * Same posting rule as postSuccess, for errors.
     */
    private static <R> void postError(final Callback<R> callback, final Exception error) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Listeners receive the same Chat instance the caller changed, posted to the main thread.
     */
    private static void notifyChatUpdated(final Chat chat) {
        synchronized (chatUpdateListeners) {
            List<ChatUpdateListener> listeners = chatUpdateListeners.get(chat.getId());
            if (listeners != null) {
                for (final ChatUpdateListener listener : listeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChatUpdated(chat);
                        }
                    });
                }
            }
        }
    }

    /**
     * Listeners registered for this message id are called on the main thread with no arguments.
     */
    private static void notifyChatMessagesChanged(int id) {
        synchronized (chatMessageListeners) {
            List<ChatMessagesListener> listeners = chatMessageListeners.get(id);
            if (listeners != null) {
                for (final ChatMessagesListener listener : listeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMessagesChanged();
                        }
                    });
                }
            }
        }
    }
}
