/*
 * Keeps one in-memory User object per bare XMPP address and mirrors its profile, friendship,
 * presence and capability fields into the "users" table of the app's content provider. Lookups go
 * through a cache of weak references, and a cache miss creates the User and either loads its row
 * or inserts a new one. Roster data from the server, local profile edits and presence changes are
 * wrapped in Task objects, which a single background thread runs in enqueue order while holding
 * the queue lock. Each applied change writes only the changed columns, then posts refresh,
 * per-user or presence notifications to registered listeners on the main thread. Server fetches of
 * non-friend users, picture downloads and the queries behind user lists also run through here.
 */
package tv.tok.user;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.avatar.RecentManager;
import tv.tok.net.FileDownloader;
import tv.tok.prompts.PromptQueue;
import tv.tok.session.SessionManager;
import tv.tok.util.IoUtils;
import tv.tok.util.Md5Utils;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.util.WakeLockTask;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.extroster.ExtRosterCapability;
import tv.tok.xmpp.extroster.ExtRosterUser;
import tv.tok.xmpp.extroster.RosterItem;
import tv.tok.xmpp.profile.ValidateProfileError;

public class UserManager {
    private static final String TAG = AppConfig.logTag + ".UserManager";

    /**
     * Refresh, presence and per-user listeners and every load callback are posted through this
     * handler, so they run on the main thread whichever thread produced the change.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps a bare jid (local part, '@', host, no resource) to the live User for it. The weak
     * reference lets a User be collected once nothing else holds it; a cleared entry is replaced
     * by a freshly loaded User on the next lookup. Every read-then-create runs under this map's
     * lock, so two threads never build two User objects for one jid.
     */
    private static final Map<String, WeakReference<User>> userCache = new HashMap<String, WeakReference<User>>();

    /**
     * Set by initPictureDir and read by pictureFile; until it is set, new File with a null parent
     * builds picture paths from the file name alone.
     */
    private static File pictureDir;

    /**
     * Users whose server fetch completed since the last clearLoadedUsers; loadUserWithCallback
     * does not fetch them again.
     */
    private static final List<User> loadedUsers = new ArrayList<User>();
    /**
     * Users with a fetch in flight. Besides blocking a second fetch, membership decides whether
     * the fetched data is applied, because updateProfile removes the entry to mark the result as
     * outdated.
     */
    private static final List<User> loadingUsers = new ArrayList<User>();
    /**
     * Callbacks waiting on a user's in-flight fetch; guarded by the loadingUsers lock and handed
     * out and removed together by finishLoading.
     */
    private static final Map<User, List<LoadCallback>> loadCallbacks = new HashMap<User, List<LoadCallback>>();
    /**
     * Users whose missing picture file is being downloaded, so downloadPicture does not start a
     * second request for them.
     */
    private static final List<User> pictureDownloads = new ArrayList<User>();

    /**
     * Projection used by every users query here. fillUserFromCursor reads by position (0 _id, 1
     * jid, 3 profile_ts, 11 friend_status, 13 capabilities), so adding or reordering a column
     * means updating those indexes as well.
     */
    private static final String[] USER_COLUMNS = {
            "_id", "jid",
            "type", "profile_ts", "profile_firstname", "profile_lastname", "profile_nickname",
            "profile_displayname_short", "profile_displayname_long",
            "profile_picture_url", "profile_picture_path", "friend_status", "friend_online",
            "capabilities"
    };

    /**
     * Receives the user on the main thread once loadUserWithCallback has nothing more to fetch for
     * it.
     */
    public interface LoadCallback {
        void onLoaded(User user);
    }

    /**
     * Puts pictures in a folder per environment id under the app cache, so two environments never
     * share picture files; the folder is created only when missing.
     */
    public static void initPictureDir(Context context) {
        pictureDir = new File(context.getCacheDir(),
                TokTvEnvironment.getInstance(context).getEnvironmentId() + "/toktv-pictures");
        if (!pictureDir.exists()) {
            pictureDir.mkdirs();
        }
    }

    /**
     * Turns a display nickname into its cached User. The nickname is escaped for the XMPP local
     * part, joined with the environment's XMPP host, and given the app id as resource. For
     * example, if escaping leaves "bob" unchanged on host h, the bare jid is "bob@h" and the full
     * jid is "bob@h/" plus the app id. On a cache miss the new User is filled from its row, or a
     * row is inserted for it.
     */
    public static User getUserFromNickname(Context context, String nickname) {
        nickname = StringUtils.trim(nickname);
        if (StringUtils.isEmpty(nickname)) {
            // Input that is null or empty after trimming throws an unchecked RuntimeException,
            // unlike getUserFromJid, which throws the checked InvalidJidException.
            throw new RuntimeException("Invalid empty or null username: " + nickname);
        }
        // The environment comes from the application context; the context passed in is only used
        // for the database access in loadFromDatabase.
        TokTvEnvironment env = TokTvEnvironment.getInstance(AppConfig.appContext);
        String username = TokTvClient.escapeUsername(nickname);
        String jid = username + "@" + env.getXmppHost();
        // Lookup, creation, the database load and publication all run under one lock, so other
        // threads asking for any user wait while a row is read or inserted.
        synchronized (userCache) {
            WeakReference<User> ref = userCache.get(jid);
            User user = (ref != null) ? ref.get() : null;
            if (user == null) {
                user = new User();
                user.username = nickname;
                user.escapedUsername = username;
                user.jidWithoutResource = jid;
                user.jidWithResource = jid + "/" + env.getAppId();
                user.friendStatus = User.FriendStatus.NONE;
                // The User is loaded before it is put in the cache, so no other thread can get it
                // with only its default fields set.
                loadFromDatabase(context, user);
                userCache.put(jid, new WeakReference<User>(user));
            }
            return user;
        }
    }

    /**
     * Same as getUserFromNickname, except the caller passes the already escaped local part and the
     * display username is produced by unescaping it.
     */
    public static User getUserFromLocalPart(Context context, String localPart) {
        localPart = StringUtils.trim(localPart);
        if (StringUtils.isEmpty(localPart)) {
            throw new RuntimeException("Invalid empty or null username: " + localPart);
        }
        TokTvEnvironment env = TokTvEnvironment.getInstance(AppConfig.appContext);
        String jid = localPart + "@" + env.getXmppHost();
        synchronized (userCache) {
            WeakReference<User> ref = userCache.get(jid);
            User user = (ref != null) ? ref.get() : null;
            if (user == null) {
                user = new User();
                user.username = TokTvClient.unescapeUsername(localPart);
                user.escapedUsername = localPart;
                user.jidWithoutResource = jid;
                user.jidWithResource = jid + "/" + env.getAppId();
                user.friendStatus = User.FriendStatus.NONE;
                loadFromDatabase(context, user);
                userCache.put(jid, new WeakReference<User>(user));
            }
            return user;
        }
    }

    /**
     * Accepts a bare or a full jid. The cache key is the bare form, so "ann@h/x" and "ann@h"
     * return the same User, whose full jid keeps whichever resource the first lookup used, or the
     * app id when that lookup had none.
     */
    public static User getUserFromJid(Context context, String jid)
            throws InvalidJidException {
        ParsedJid parsedJid = parseJid(jid);
        synchronized (userCache) {
            WeakReference<User> ref = userCache.get(parsedJid.bareJid);
            User user = (ref != null) ? ref.get() : null;
            if (user == null) {
                user = new User();
                user.username = parsedJid.displayName;
                user.escapedUsername = parsedJid.localPart;
                user.jidWithoutResource = parsedJid.bareJid;
                user.jidWithResource = parsedJid.fullJid;
                user.friendStatus = User.FriendStatus.NONE;
                loadFromDatabase(context, user);
                userCache.put(parsedJid.bareJid, new WeakReference<User>(user));
            }
            return user;
        }
    }

    /**
     * Result of parseJid: the raw local part, its unescaped form for display, the bare jid and a
     * full jid that always carries a resource.
     */
    private static class ParsedJid {
        String localPart;
        String displayName;
        String bareJid;
        String fullJid;
    }

    /**
     * Splits at the first '@' and then at the first '/' after it. Example: "ann@host/tv" gives
     * local part "ann", bare jid "ann@host" and full jid "ann@host/tv"; "ann@host" and "ann@host/"
     * both get the app id as resource.
     */
    private static ParsedJid parseJid(String jid) throws InvalidJidException {
        jid = StringUtils.trim(jid);
        if (StringUtils.isEmpty(jid)) {
            throw new InvalidJidException("Invalid jid: " + jid);
        }
        int atIdx = jid.indexOf('@');
        // Rejects an '@' at position 0 (empty local part) or as the last character (empty domain);
        // a missing '@' gives -1 and is rejected as well.
        if ((atIdx <= 0) || (atIdx >= jid.length() - 1)) {
            throw new InvalidJidException("Invalid jid: " + jid);
        }
        String localPart = jid.substring(0, atIdx);
        String domainAndResource = jid.substring(atIdx + 1);
        int slashIdx = domainAndResource.indexOf('/');
        String domain;
        String resource;
        if (slashIdx < 0) {
            domain = domainAndResource;
            resource = TokTvEnvironment.getInstance(AppConfig.appContext).getAppId();
        }
        else if (slashIdx > 0) {
            domain = domainAndResource.substring(0, slashIdx);
            resource = domainAndResource.substring(slashIdx + 1);
            if (resource.isEmpty()) {
                resource = TokTvEnvironment.getInstance(AppConfig.appContext).getAppId();
            }
        }
        else {
            // A '/' directly after the '@', as in "ann@/tv", means an empty domain.
            throw new InvalidJidException("Invalid jid: " + jid);
        }
        String bareJid = localPart + "@" + domain;
        ParsedJid parsedJid = new ParsedJid();
        parsedJid.displayName = TokTvClient.unescapeUsername(localPart);
        parsedJid.localPart = localPart;
        parsedJid.bareJid = bareJid;
        parsedJid.fullJid = bareJid + "/" + resource;
        return parsedJid;
    }

    /**
     * Fills the user from the row whose jid equals the bare jid. When no row matches, or the
     * resolver returned a null cursor, a row is inserted from the current default fields so the
     * user gets an _id that later column updates can target. An insert failure is only logged, and
     * the id keeps the value it had.
     */
    private static void loadFromDatabase(Context context, User user) {
        boolean dbUserFound = false;
        Cursor c = queryCursor(context, "users", USER_COLUMNS, "jid = ?", user.jidWithoutResource);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    dbUserFound = true;
                    fillUserFromCursor(c, user);
                }
            } finally {
                c.close();
            }
        }
        if (!dbUserFound) {
            try {
                insertUser(context, user);
            }
            catch (Exception e) {
                Log.e(TAG, "unable to insert new user on db", e);
            }
        }
    }

    /**
     * Reconciles the complete roster with the database. Each stored user with status BOTH, TO or
     * FROM (codes 1, 2, 3) whose jid is not in the roster drops to NONE and leaves the recents.
     * Each roster user is then applied without per-user refreshes, and one refresh is posted at
     * the end. Items that are not ExtRosterUser are ignored in both passes.
     */
    public static void syncRoster(final Context context, final List<RosterItem> rosterItems,
                                  final boolean useEpoch) {
        enqueueTask(context, new Task() {
            @Override
            protected void execute() {
                List<User> usersToRemove = new ArrayList<User>();
                Cursor c = queryCursor(context, "users", USER_COLUMNS,
                        "friend_status IN (1, 2, 3)");
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            // userFromCursor returns the shared cached instance and overwrites it
                            // with the row, so the reset below also changes objects held
                            // elsewhere.
                            User dbUser = userFromCursor(c);
                            if (dbUser != null) {
                                boolean found = false;
                                for (RosterItem rosterItem : rosterItems) {
                                    if (!(rosterItem instanceof ExtRosterUser)) {
                                        continue;
                                    }
                                    ExtRosterUser rosterUser = (ExtRosterUser) rosterItem;
                                    // Matching uses exact string equality against the stored bare
                                    // jid.
                                    if (rosterUser.getJid().equals(dbUser.getJidWithoutResource())) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    usersToRemove.add(dbUser);
                                }
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
                // The demotions run only after the whole result has been read and the cursor
                // closed.
                for (User user : usersToRemove) {
                    user.friendStatus = User.FriendStatus.NONE;
                    updateUserColumns(context, user, "friend_status");
                    RecentManager.removeUser(context, user);
                }
                for (RosterItem rosterItem : rosterItems) {
                    if (!(rosterItem instanceof ExtRosterUser)) {
                        continue;
                    }
                    // useEpoch is forwarded so that a user who becomes BOTH is added to the
                    // recents at time 0 rather than now. notify false keeps each user from posting
                    // its own refresh.
                    applyRosterUser(context, (ExtRosterUser) rosterItem, useEpoch, false);
                }
                notifyRefreshListeners();
            }
        });
    }

    /**
     * Marks every row offline, then clears friendOnline on each live cached User so the in-memory
     * objects match. A database error is swallowed so the cache is still reset. Only a refresh is
     * posted; presence listeners are not told.
     */
    public static void resetOnlineStatus(final Context context) {
        enqueueTask(context, new Task() {
            @Override
            protected void execute() {
                ContentValues updated = new ContentValues();
                updated.put("friend_online", 0);
                try {
                    updateRows(context, "users", updated, "friend_online != 0");
                } catch (Throwable ignored) {}
                synchronized (userCache) {
                    for (WeakReference<User> ref : userCache.values()) {
                        User user = ref.get();
                        if (user != null) {
                            user.friendOnline = false;
                        }
                    }
                }
                notifyRefreshListeners();
            }
        });
    }

    /**
     * Sets every row whose status is not NONE back to NONE and offline, then does the same to
     * every live cached User. Unlike resetOnlineStatus, a database error here is not caught.
     */
    public static void resetFriendStatuses(final Context context) {
        enqueueTask(context, new Task() {
            @Override
            protected void execute() {
                ContentValues updated = new ContentValues();
                updated.put("friend_status", 0);
                updated.put("friend_online", 0);
                updateRows(context, "users", updated, "friend_status != 0");
                // This list collects every live cached user, including those already NONE, and the
                // recents removals below run after the cache lock is released.
                List<User> reset = new ArrayList<User>();
                synchronized (userCache) {
                    for (WeakReference<User> ref : userCache.values()) {
                        User user = ref.get();
                        if (user != null) {
                            user.friendStatus = User.FriendStatus.NONE;
                            user.friendOnline = false;
                            reset.add(user);
                        }
                    }
                }
                // As for any user set to NONE, the users leave the recents.
                for (User user : reset) {
                    RecentManager.removeUser(context, user);
                }
                notifyRefreshListeners();
            }
        });
    }

    /**
     * Writes the row only when the status or the online flag actually changed, but always posts a
     * refresh and asks RecentManager to remove the user. An unparsable jid is logged and nothing
     * else happens.
     */
    public static void removeFromRoster(final Context context, final String jid) {
        enqueueTask(context, new Task() {
            @Override
            protected void execute() {
                User user;
                try {
                    user = getUserFromJid(context, jid);
                } catch (InvalidJidException e) {
                    Log.w(TAG, "invalid jid saved in remote roster", e);
                    return;
                }
                boolean statusChanged = !User.FriendStatus.NONE.equals(user.friendStatus);
                boolean wasOnline = user.friendOnline;
                if (statusChanged || wasOnline) {
                    user.friendStatus = User.FriendStatus.NONE;
                    user.friendOnline = false;
                    updateUserColumns(context, user, "friend_status", "friend_online");
                }
                notifyRefreshListeners();
                RecentManager.removeUser(context, user);
            }
        });
    }

    /**
     * Handles one pushed roster item. Items that are not ExtRosterUser are filtered out on the
     * caller's thread; the rest are applied on the queue with notify true and useEpoch false, so a
     * new BOTH friend enters the recents at the current server time.
     */
    public static void updateFromRoster(final Context context, final RosterItem item) {
        if ((item == null) || !(item instanceof ExtRosterUser)) {
            return;
        }
        enqueueTask(context, new Task() {
            @Override
            protected void execute() {
                applyRosterUser(context, (ExtRosterUser) item, false, true);
            }
        });
    }

    /**
     * Compares each roster field with the cached User, copies only the differences and collects
     * their column names, then writes them in one update. udpatedType marks any change visible on
     * the user and triggers that user's listeners; statusChanged drives recents, prompts and, when
     * notify is set, the refresh listeners. profile_ts is always added, so every call issues one
     * database update even when nothing else changed.
     */
    private static void applyRosterUser(Context context, ExtRosterUser rosterUser,
                                        boolean useEpoch, boolean notify) {
        String jid = rosterUser.getJid();
        User user;
        try {
            user = getUserFromJid(context, jid);
        } catch (InvalidJidException e) {
            Log.w(TAG, "invalid jid saved in remote roster", e);
            return;
        }
        List<String> updateColumns = new ArrayList<String>();

        boolean udpatedType;

        // Friend status...
        User.FriendStatus newFriendStatus;
        // Without a session every roster user is treated as a mutual friend (BOTH);
        // setFriendStatus does the opposite and uses NONE.
        if (SessionManager.isLoggedIn()) {
            newFriendStatus = toUserFriendStatus(rosterUser.getFriendStatus());
        }
        else {
            newFriendStatus = User.FriendStatus.BOTH;
        }
        boolean statusChanged = !newFriendStatus.equals(user.friendStatus);
        if (statusChanged) {
            user.friendStatus = newFriendStatus;
            updateColumns.add("friend_status");
        }

        // Profile info...
        udpatedType = false;
        // Each name goes through StringUtils.trim and emptyToNull before the comparison, so the
        // stored value is the normalised one.
        String firstName = StringUtils.emptyToNull(StringUtils.trim(rosterUser.getFirstName()));
        if (!StringUtils.equalsNullSafe(firstName, user.firstName)) {
            user.firstName = firstName;
            udpatedType = true;
            updateColumns.add("profile_firstname");
        }
        String lastName = StringUtils.emptyToNull(StringUtils.trim(rosterUser.getLastName()));
        if (!StringUtils.equalsNullSafe(lastName, user.lastName)) {
            user.lastName = lastName;
            udpatedType = true;
            updateColumns.add("profile_lastname");
        }
        String nickName = StringUtils.emptyToNull(StringUtils.trim(rosterUser.getNickName()));
        if (!StringUtils.equalsNullSafe(nickName, user.nickName)) {
            user.nickName = nickName;
            udpatedType = true;
            updateColumns.add("profile_nickname");
        }
        // Both display names are derived from all three names, so both derived columns are
        // rewritten whenever any one name changed.
        if (udpatedType) {
            updateDisplayNames(user);
            updateColumns.add("profile_displayname_short");
            updateColumns.add("profile_displayname_long");
        }

        // Picture...
        String newPictureUrl = rosterUser.getAvatarUrl();
       // A new avatar URL invalidates the downloaded file: it is deleted and the path cleared, so
       // downloadPicture sees no local file and fetches the new URL.
       if (!StringUtils.equalsNullSafe(newPictureUrl, user.pictureUrl)) {
           user.pictureUrl = newPictureUrl;
           udpatedType = true;
           updateColumns.add("profile_picture_url");
           if (user.picturePath != null) {
               new File(user.picturePath).delete();
               user.picturePath = null;
               updateColumns.add("profile_picture_path");
           }
        }

        // User type...
        boolean bot = rosterUser.isBot();
        if (user.bot != bot) {
            user.bot = bot;
            udpatedType = true;
            updateColumns.add("type");
        }
        // A bot counts as online once its friendship is BOTH or FROM. setOnline returns early for
        // bots, so in this class this is the only path that turns a bot online, and nothing here
        // turns one offline again.
        if (bot &&
            (User.FriendStatus.BOTH.equals(user.friendStatus) ||
                 User.FriendStatus.FROM.equals(user.friendStatus)) && !user.friendOnline) {
                user.friendOnline = true;
                udpatedType = true;
                updateColumns.add("friend_online");
        }

        // Capabilities...
        List<User.Capability> newCapabilities = new ArrayList<User.Capability>();
        List<ExtRosterCapability> rosterCapabilities = rosterUser.getCapabilities();
        User.Capability userCap;
        if (rosterCapabilities != null) {
            for (ExtRosterCapability cap : rosterCapabilities) {
                switch (cap) {
                    case CHAT:
                        userCap = User.Capability.CHAT;
                        break;

                    case CHAT_PICTURES:
                        userCap = User.Capability.CHAT_PICTURES;
                        break;

                    case CHAT_SOUNDS:
                        userCap = User.Capability.CHAT_SOUNDS;
                        break;

                    case CHAT_PTT:
                        userCap = User.Capability.CHAT_PTT;
                        break;

                    case TALK:
                        userCap = User.Capability.TALK;
                        break;

                    case TALK_WEBRTC:
                        userCap = User.Capability.TALK_WEBRTC;
                        break;

                    case TALK_S2V:
                        userCap = User.Capability.TALK_S2V;
                        break;

                    case PERMANENT:
                        userCap = User.Capability.PERMANENT;
                        break;

                    default:
                        userCap = null;
                        break;
                }
                if ((userCap != null) && !newCapabilities.contains(userCap)) {
                    newCapabilities.add(userCap);
                }
            }
        }
        boolean updatedCapabilities = false;
        // Order is ignored: equal sizes plus every new entry being found in the old list means no
        // change. Both lists are free of duplicates, so this amounts to set equality. A null old
        // list and an empty new list also count as unchanged.
        if (user.capabilities == null) {
            updatedCapabilities = newCapabilities.size() > 0;
        }
        else if (user.capabilities.size() != newCapabilities.size()) {
            updatedCapabilities = true;
        }
        else {
            for (User.Capability cap : newCapabilities) {
                if (!user.capabilities.contains(cap)) {
                    updatedCapabilities = true;
                    break;
                }
            }
        }
        if (updatedCapabilities) {
            user.capabilities = newCapabilities;
            udpatedType = true;
            updateColumns.add("capabilities");
        }
        
        // Epoch of profile update...
        user.profileTimestamp = ServerClock.currentDate();
        updateColumns.add("profile_ts");

        // Save to database and fire listeners...
        updateUserColumns(context, user, updateColumns.toArray(new String[updateColumns.size()]));
        if (udpatedType) {
            notifyUserListeners(user);
        }
        // Status side effects: BOTH touches the recents at time 0 when useEpoch is set and at the
        // current server time otherwise, NONE removes the user from the recents, and FROM queues a
        // prompt. TO and BLOCKED have no further effect.
        if (statusChanged) {
            if (User.FriendStatus.BOTH.equals(user.friendStatus)) {
                Date lastMsgDate;
                if (useEpoch) {
                    lastMsgDate = new Date(0L);
                }
                else {
                    lastMsgDate = ServerClock.currentDate();
                }
                RecentManager.touchUser(context, user, lastMsgDate);
            }
            else if (User.FriendStatus.NONE.equals(user.friendStatus)) {
                RecentManager.removeUser(context, user);
            }
            else if (User.FriendStatus.FROM.equals(user.friendStatus)) {
                PromptQueue.request(context, user);
            }
            if (notify) {
                notifyRefreshListeners();
            }
        }
    }

    public static void updateProfile(final Context context, final User user, final String firstName,
                                     final String lastName, final String nickName,
                                     final byte[] pictureData) {
        // The local user carries the saved names at once, so a user update before the task runs
        // shows them; the task compares with the names it had and stores them. A fetch started
        // before the save brings older names: its result is not applied. Holding the queue keeps
        // a running task from writing the names in between.
        final String[] before;
        synchronized (taskQueue) {
            synchronized (loadingUsers) {
                // A fetch task that is still queued checks loadingUsers before applying its
                // result; once the user is removed here, that check fails and applyRosterUser is
                // skipped.
                loadingUsers.remove(user);
            }
            // The previous names are captured so applyProfile can pick the changed columns; the
            // picture is not captured, because applyProfile compares it against the stored file
            // instead.
            before = new String[] {user.firstName, user.lastName, user.nickName};
            user.firstName = firstName;
            user.lastName = lastName;
            user.nickName = nickName;
            updateDisplayNames(user);
        }
        enqueueTask(context, new Task() {
            @Override
            protected void execute() {
                applyProfile(context, user, before, pictureData);
            }
        });
    }

    /**
     * Runs on the queue thread. The names are already on the User, so this only chooses columns by
     * comparing them with the captured values, e.g. before ("Ann", null, "ann") and now ("Ann",
     * "Lee", "ann") writes profile_lastname, both display names and profile_ts. The picture is
     * compared by Md5Utils.md5 of the new bytes against that of the stored file. Null or empty
     * pictureData counts as no picture, so it deletes an existing local picture.
     */
    private static void applyProfile(Context context, User user, String[] before, byte[] pictureData) {
        List<String> updateColumns = new ArrayList<String>();

        boolean udpatedType;

        udpatedType = false;
        if (!StringUtils.equalsNullSafe(before[0], user.firstName)) {
            udpatedType = true;
            updateColumns.add("profile_firstname");
        }
        if (!StringUtils.equalsNullSafe(before[1], user.lastName)) {
            udpatedType = true;
            updateColumns.add("profile_lastname");
        }
        if (!StringUtils.equalsNullSafe(before[2], user.nickName)) {
            udpatedType = true;
            updateColumns.add("profile_nickname");
        }
        if (udpatedType) {
            updateColumns.add("profile_displayname_short");
            updateColumns.add("profile_displayname_long");
        }

        String newPictureMd5 = null;
        if ((pictureData != null) && (pictureData.length > 0)) {
            newPictureMd5 = Md5Utils.md5(pictureData);
        }
        byte[] currentPictureData = null;
        String currentPictureMd5 = null;
        // If the current file cannot be read, its digest stays null and it counts as no picture,
        // so any non-empty new picture is written.
        String currentPicturePath = user.getPicturePath();
        if (currentPicturePath != null) {
            try {
                currentPictureData = IoUtils.readFileBytes(new File(currentPicturePath));
            }
            catch (IOException e) {
                Log.e(TAG, "unable to read local profile picture at path " +
                      currentPicturePath, e);
            }
            if ((currentPictureData != null) && (currentPictureData.length > 0)) {
                currentPictureMd5 = Md5Utils.md5(currentPictureData);
            }
        }
        if (!StringUtils.equalsNullSafe(newPictureMd5, currentPictureMd5)) {
            if (currentPicturePath != null) {
                new File(currentPicturePath).delete();
            }
            udpatedType = true;
            // Locally set pictures carry no URL; with a null URL, downloadPicture returns before
            // downloading anything over the local file.
            user.pictureUrl = null;
            user.picturePath = null;
            if (newPictureMd5 != null) {
                // The file name includes the digest of the new bytes, so it never collides with
                // the deleted file unless the content is the same.
                File pictureFile = pictureFile(user, newPictureMd5);
                boolean written = false;
                try {
                    IoUtils.writeBytes(pictureData, pictureFile);
                    written = true;
                }
                catch (IOException e) {
                    Log.e(TAG, "unable to write local picture, path " +
                          pictureFile.getAbsolutePath(), e);
                }
                // After a failed write the path stays null and both picture columns are still
                // written, leaving the user with no picture.
                if (written) {
                    user.picturePath = pictureFile.getAbsolutePath();
                }
            }
            updateColumns.add("profile_picture_url");
            updateColumns.add("profile_picture_path");
        }

        // Epoch of profile update...
        user.profileTimestamp = ServerClock.currentDate();
        updateColumns.add("profile_ts");

        // Save to database and fire listeners...
        updateUserColumns(context, user, updateColumns.toArray(new String[updateColumns.size()]));
        if (udpatedType) {
            notifyUserListeners(user);
        }
    }

    /**
     * The short name is the first non-empty value among first, last and nick name; the long name
     * adds the last name only when there is a first name. Examples: ("Ann", "Lee", x) gives "Ann"
     * and "Ann Lee", (null, "Lee", "lee") gives "Lee" for both, and all empty gives null for both.
     */
    private static void updateDisplayNames(User user) {
        if (!StringUtils.isEmpty(user.firstName)) {
            user.displayNameShort = user.firstName;
            if (!StringUtils.isEmpty(user.lastName)) {
                user.displayNameLong = user.firstName + " " + user.lastName;
            }
            else {
                user.displayNameLong = user.firstName;
            }
        }
        else if (!StringUtils.isEmpty(user.lastName)) {
            user.displayNameShort = user.lastName;
            user.displayNameLong = user.displayNameShort;
        }
        else if (!StringUtils.isEmpty(user.nickName)) {
            user.displayNameShort = user.nickName;
            user.displayNameLong = user.displayNameShort;
        }
        else {
            user.displayNameShort = null;
            user.displayNameLong = null;
        }
    }

    /**
     * Applies one friendship status chosen locally. Without a session the result is always NONE. A
     * change is written and refreshed, BOTH adds the user to the recents at the current server
     * time and NONE removes them; unlike applyRosterUser, FROM queues no prompt here.
     */
    public static void setFriendStatus(final Context context, final User user,
                                       final ExtRosterUser.FriendStatus rosterStatus) {
        enqueueTask(context, new Task() {
            @Override
            protected void execute() {
                User.FriendStatus newFriendStatus;
                if (SessionManager.isLoggedIn()) {
                    newFriendStatus = toUserFriendStatus(rosterStatus);
                }
                else {
                    newFriendStatus = User.FriendStatus.NONE;
                }
                if (!newFriendStatus.equals(user.friendStatus)) {
                    user.friendStatus = newFriendStatus;
                    UserManager.updateUserColumns(context, user, "friend_status");
                    notifyRefreshListeners();
                    if (User.FriendStatus.BOTH.equals(user.friendStatus)) {
                        RecentManager.touchUser(context, user, ServerClock.currentDate());
                    }
                    else if (User.FriendStatus.NONE.equals(user.friendStatus)) {
                        RecentManager.removeUser(context, user);
                    }
                }
            }
        });
    }

    /**
     * Bots are skipped before anything is queued. Otherwise the flag changes only for BOTH or FROM
     * friends, judged when the task runs, not when it is queued. Stealth mode still updates the
     * flag and posts the refresh, but keeps presence listeners silent.
     */
    public static void setOnline(final Context context, final User user, final boolean online,
                                 final boolean stealthMode) {
        if (user.isBot()) {
            return;
        }
        enqueueTask(context, new Task() {
            @Override
            protected void execute() {
                if (online != user.friendOnline) {
                    User.FriendStatus friendStatus = user.getFriendStatus();
                    if (!User.FriendStatus.BOTH.equals(friendStatus) &&
                        !User.FriendStatus.FROM.equals(friendStatus)) {
                        return;
                    }
                    user.friendOnline = online;
                    UserManager.updateUserColumns(context, user, "friend_online");
                    notifyRefreshListeners();
                    if (!stealthMode) {
                        notifyPresenceListeners(user, online);
                    }
                }
            }
        });
    }

    /**
     * Runs the query synchronously on the caller's thread and never returns null: a null or empty
     * cursor gives an empty array. Rows whose jid fails to parse are skipped, and every other row
     * overwrites the cached User for its jid, so the returned objects are shared with all other
     * holders.
     */
    public static @NonNull User[] queryUsers(Context context, final String fuzzyCapName,
                                             UserSelection[] selections, UserSort[] orders,
                                             int limit) {
        List<User> result = new ArrayList<User>();
        Cursor c = queryCursorSorted(context, "users", USER_COLUMNS,
                                     buildSelection(fuzzyCapName, selections), null,
                                     buildOrder(orders, limit));
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    User user = userFromCursor(c);
                    if (user != null) {
                        result.add(user);
                    }
                }
            } finally {
                c.close();
            }
        }
        return result.toArray(new User[result.size()]);
    }

    /**
     * Selections are ORed inside one parenthesised group, and the name filter is ANDed after it.
     * Example: [FRIENDS_BOTH, FRIENDS_FROM] with "a_b" gives "(friend_status = 1 OR friend_status
     * = 3) AND profile_displayname_long LIKE '%a\_b%' ESCAPE '\'". The result is null when nothing
     * applies, so the query matches every row.
     */
    private static String buildSelection(String fuzzyCapName,
                                         UserSelection[] selections) {
        StringBuilder selectionBuilder = new StringBuilder();
        if ((selections != null) && (selections.length > 0)) {
            selectionBuilder.append("(");
            for (int i = 0; i < selections.length; i++) {
                if (i > 0) {
                    selectionBuilder.append(" OR ");
                }
                switch (selections[i]) {
                    case FRIENDS_NONE:
                        selectionBuilder.append("friend_status")
                                .append(" = ")
                                .append(0);
                        break;

                    case FRIENDS_BOTH:
                        selectionBuilder.append("friend_status")
                                .append(" = ")
                                .append(1);
                        break;

                    case FRIENDS_TO:
                        selectionBuilder.append("friend_status")
                                .append(" = ")
                                .append(2);
                        break;

                    case FRIENDS_FROM:
                        selectionBuilder.append("friend_status")
                                .append(" = ")
                                .append(3);
                        break;

                    case FRIENDS_BLOCKED:
                        selectionBuilder.append("friend_status")
                                .append(" = ")
                                .append(4);
                        break;

                    case FRIENDS_ANY:
                        selectionBuilder.append("friend_status")
                                .append(" != ")
                                .append(0);
                        break;

                    default:
                        break;
                }
            }
            selectionBuilder.append(")");
        }
        if (!StringUtils.isEmpty(fuzzyCapName)) {
            if (selectionBuilder.length() > 0) {
                selectionBuilder.append(" AND ");
            }
            selectionBuilder.append("profile_displayname_long")
                    .append(" LIKE ")
                    .append("'%")
                    // Escape the escape character first, then the LIKE wildcards and quotes
                    .append(fuzzyCapName.replace("\\", "\\\\")
                                    .replace("%", "\\%")
                                    .replace("_", "\\_")
                                    .replace("'", "''"))
                    .append("%' ESCAPE '\\'");
        }
        return (selectionBuilder.length() > 0) ? selectionBuilder.toString() : null;
    }

    /**
     * Orders are joined with commas, and with none given rows come back in _id order. The limit is
     * appended to the ORDER BY text because the resolver query takes only a sort-order string.
     * Example: [DISPLAY_NAME_ASC] with limit 20 gives "profile_displayname_long IS NULL,
     * profile_displayname_long ASC  LIMIT 20"; IS NULL is 0 for named rows, which therefore sort
     * first.
     */
    private static String buildOrder(UserSort[] orders, int limit) {
        StringBuilder orderBuilder = new StringBuilder();
        if (orders != null && orders.length > 0) {
            for (int i = 0; i < orders.length; i++) {
                if (i > 0) {
                    orderBuilder.append(", ");
                }
                switch (orders[i]) {
                    case DISPLAY_NAME_ASC:
                        // We want null values at last in alphabetical lists...
                        orderBuilder.append("profile_displayname_long")
                                .append(" IS NULL, ").append("profile_displayname_long")
                                .append(" ASC");
                        break;

                    case FRIEND_STATUS_ASC:
                        orderBuilder.append("friend_status").append(" ASC");
                        break;
                    case FRIEND_ONLINE_DESC:
                        orderBuilder.append("friend_online").append(" DESC");
                        break;

                    default:
                        break;
                }
            }
        } else {
            orderBuilder.append("_id").append(" ASC");
        }
        if (limit > 0) {
            if (orderBuilder.length() > 0) {
                orderBuilder.append(" ");
            }
            orderBuilder.append(" LIMIT ")
                    .append(limit);
        }
        return (orderBuilder.length() > 0) ? orderBuilder.toString() : null;
    }

    /**
     * Builds the same query as queryUsers for a CursorLoader, so list screens get the raw cursor;
     * each row can be turned into a User with userFromCursor.
     */
    public static CursorLoader createUsersLoader(Context context, String fuzzyCapName,
                                                 UserSelection[] selections, UserSort[] orders,
                                                 int limit) {
        return new CursorLoader(context, usersUri(context, "users"), USER_COLUMNS,
                                buildSelection(fuzzyCapName, selections), /*selectionArgs*/null,
                                buildOrder(orders, limit));
    }

    /**
     * Any roster status other than BOTH, FROM, TO and BLOCKED maps to NONE. The argument must be
     * non-null, because a switch on a null enum throws NullPointerException.
     */
    private static User.FriendStatus toUserFriendStatus(ExtRosterUser.FriendStatus rosterStatus) {
        switch (rosterStatus) {
            case BOTH:
                return User.FriendStatus.BOTH;
            case FROM:
                return User.FriendStatus.FROM;
            case TO:
                return User.FriendStatus.TO;
            case BLOCKED:
                return User.FriendStatus.BLOCKED;
            default:
                return User.FriendStatus.NONE;
        }
    }

    /**
     * Forwards the names to the server check; nothing is stored or changed locally, and the
     * callback runs on whatever thread the client uses.
     */
    public static void validateProfile(String firstName, String lastName, String nickName,
                                       TokTvClient.Callback<ValidateProfileError[], Exception> callback) {
        TokTvClient client = TokTvClient.getClient();
        client.validateProfile(firstName, lastName, nickName, callback);
    }

    /**
     * Requires a logged-in current user; otherwise the callback gets an error posted to the main
     * thread. The picture's EXIF DateTime is set to the server clock time, the bytes go to the
     * server with the names, and only on success are the same names and bytes applied locally
     * through updateProfile. On error nothing local changes.
     */
    @SuppressLint("ExifInterface")
    public static void updateProfilePicture(final Context context, final String firstName,
                                            final String lastName, final String nickName,
                                            final byte[] pictureData,
                                            final TokTvClient.Callback<Void, Exception> callback) {
        final User user = SessionManager.isLoggedIn() ? SessionManager.getCurrentUser() : null;
        if (user == null) {
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new Exception("user not registered"));
                    }
                });
            }
            return;
        }

        // Stamp the EXIF date through a temporary file and read the bytes back
        byte[] rewrittenPictureData = null;
        if ((pictureData != null) && (pictureData.length > 0)) {
            File exifTemp = null;
            try {
                // createTempFile with no directory argument uses the default temporary directory.
                exifTemp = File.createTempFile(".exifm-", ".jpg");
                IoUtils.writeBytes(pictureData, exifTemp);
                ExifInterface exif = new ExifInterface(exifTemp.getAbsolutePath());
                SimpleDateFormat tsFormat =
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                exif.setAttribute(ExifInterface.TAG_DATETIME, tsFormat.format(ServerClock.currentDate()));
                exif.saveAttributes();
                rewrittenPictureData = IoUtils.readFileBytes(exifTemp);
            }
            catch (Exception e) {
                Log.e(TAG, "unable to manipulate EXIF data", e);
                rewrittenPictureData = pictureData;
            }
            finally {
                // The temporary file is removed whether or not the rewrite worked.
                if (exifTemp != null) {
                    boolean deleted = exifTemp.delete();
                    AppConfig.logDebug(TAG, exifTemp.getAbsolutePath() + " deleted: " + deleted);
                }
            }
        }
        // The rewritten bytes are sent and stored, or the original bytes when any EXIF step threw.
        // This is null when no picture was given.
        final byte[] finalImageData = rewrittenPictureData;

        TokTvClient client = TokTvClient.getClient();
        client.updateProfile(firstName, lastName, nickName, finalImageData,
                new TokTvClient.Callback<Void, Exception>() {
                    @Override
                    public void onSuccess(Void param) {
                        // Local state changes before the caller's success callback runs, so the
                        // callback already sees the new names on the user.
                        updateProfile(context, user, firstName, lastName, nickName, finalImageData);
                        if (callback != null) {
                            callback.onSuccess(param);
                        }
                    }
                    @Override
                    public void onError(Exception error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
    }

    /**
     * The name joins the digest of the bare jid with a digest of the content, so files of
     * different users never share a name. applyProfile passes the digest of the picture bytes,
     * while downloadPicture passes the digest of the URL.
     */
    private static File pictureFile(User user, String md5) {
        return new File(pictureDir, Md5Utils.md5(user.jidWithoutResource) + "_" + md5 + ".jpg");
    }

    /**
     * Forgets which users were fetched, so the next loadUser for a non-friend goes to the server
     * again.
     */
    public static void clearLoadedUsers() {
        synchronized (loadedUsers) {
            loadedUsers.clear();
        }
    }

    /**
     * Same as loadUserWithCallback with no callback.
     */
    public static void loadUser(@NonNull final Context context, @NonNull User user) {
        loadUserWithCallback(context, user, null);
    }

    /**
     * Friends, meaning any status other than NONE, get the callback at once with no fetch. A
     * non-friend who was already fetched gets it at once too. Otherwise a fetch starts, with the
     * logged-in flag passed as evenOffline.
     */
    public static void loadUserWithCallback(@NonNull final Context context,
                                            @NonNull final User user, final LoadCallback callback) {
        // Only users who are not friends are fetched from the server
        if (User.FriendStatus.NONE.equals(user.getFriendStatus())) {
            boolean alreadyLoaded;
            synchronized (loadedUsers) {
                alreadyLoaded = loadedUsers.contains(user);
            }
            if (!alreadyLoaded) {
                boolean doFetch = SessionManager.isLoggedIn();
                startRosterFetch(context, user, doFetch, callback);
            }
            else if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(user);
                    }
                });
            }
        }
        else if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoaded(user);
                }
            });
        }
    }

    /**
     * Keeps at most one fetch per user in flight, using loadingUsers as the guard; the callback
     * list for a user is created on first use. When a roster user comes back, it is applied on the
     * task queue only if the user is still in loadingUsers at that moment; the user is then marked
     * loaded and finishLoading delivers the callbacks. On error the user only leaves loadingUsers,
     * so a later loadUser can try again.
     */
    private static void startRosterFetch(final Context context, final User user, boolean evenOffline,
                                         final LoadCallback callback) {
        synchronized (loadingUsers) {
            if (!loadingUsers.contains(user)) {
                loadingUsers.add(user);
                if (callback != null) {
                    List<LoadCallback> callbacks = loadCallbacks.get(user);
                    if (callbacks == null) {
                        callbacks = new ArrayList<LoadCallback>();
                        loadCallbacks.put(user, callbacks);
                    }
                    if (!callbacks.contains(callback)) {
                        callbacks.add(callback);
                    }
                }
                TokTvClient client = TokTvClient.getClient();
                client.fetchRosterItem(user.jidWithoutResource, evenOffline,
                                       new TokTvClient.Callback<RosterItem, Exception>() {
                    @Override
                    public void onSuccess(final RosterItem item) {
                        // A reply with no roster user ends the load without marking the user
                        // loaded, so the next loadUser asks the server again.
                        if ((item == null) || !(item instanceof ExtRosterUser)) {
                            finishLoading(user);
                            return;
                        }
                        enqueueTask(context, new Task() {
                            @Override
                            protected void execute() {
                                boolean current;
                                synchronized (loadingUsers) {
                                    current = loadingUsers.contains(user);
                                }
                                // current is false when updateProfile ran after this fetch
                                // started; the fetched data is then dropped, but the user is still
                                // marked loaded and the callbacks still fire.
                                if (current) {
                                    applyRosterUser(context, (ExtRosterUser) item, false, true);
                                }
                                synchronized (loadedUsers) {
                                    loadedUsers.add(user);
                                }
                                finishLoading(user);
                            }
                        });
                    }
                    @Override
                    public void onError(Exception error) {
                        Log.e(TAG, "unable to load extroster item " + user.jidWithoutResource,
                              error);
                        synchronized (loadingUsers) {
                            loadingUsers.remove(user);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends the user's in-flight fetch and posts its waiting callbacks to the main thread.
     */
    private static void finishLoading(final User user) {
        synchronized (loadingUsers) {
            loadingUsers.remove(user);
            // The callbacks are taken out together with the user, so a later fetch starts with an
            // empty list; each one is posted to the main thread separately.
            List<LoadCallback> callbacks = loadCallbacks.remove(user);
            if (callbacks != null) {
                for (final LoadCallback callback : callbacks) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(user);
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing without a picture URL. When the stored file is missing, pictureDownloads keeps
     * a second request for the same user from starting. The target file is named after the digest
     * of the URL, and on completion its path is stored only if that URL is still the user's
     * current one.
     */
    public static void downloadPicture(@NonNull final Context context, @NonNull final User user) {
        final String pictureUrl = user.pictureUrl;
        if (pictureUrl == null) {
            return; // No picture, nothing to do...
        }
        String picturePath = user.picturePath;
        if ((picturePath == null) || !new File(picturePath).exists()) {
            synchronized (pictureDownloads) {
                if (pictureDownloads.contains(user)) {
                    return;
                }
                pictureDownloads.add(user);
            }
        }
        FileDownloader.download(context, pictureUrl, pictureFile(user, Md5Utils.md5(pictureUrl)),
                new FileDownloader.DownloadListener() {
            @Override
            public void onDownloaded(String url, File file) {
                synchronized (pictureDownloads) {
                    pictureDownloads.remove(user);
                }
                // The URL may have been replaced by applyRosterUser while this download ran; a
                // file for an old URL is then not attached to the user.
                if (StringUtils.equalsNullSafe(url, user.pictureUrl)) {
                    user.picturePath = file.getAbsolutePath();
                    updateUserColumns(context, user, "profile_picture_path");
                    notifyUserListeners(user);
                }
            }

            @Override
            public void onError(Exception e) {
                synchronized (pictureDownloads) {
                    pictureDownloads.remove(user);
                }
                Log.e(TAG, "unable to download picture for user " + user.jidWithoutResource, e);
            }

            @Override
            public void onFinished() {
                synchronized (pictureDownloads) {
                    pictureDownloads.remove(user);
                }
            }
        });
    }

    /**
     * Resolves a row to the cached User for its jid (column 1), creating one without any database
     * access if none is cached, and always overwrites its fields with the row. Returns null when
     * the stored jid fails to parse.
     */
    public static @Nullable User userFromCursor(Cursor c) {
        ParsedJid parsedJid;
        try {
            parsedJid = parseJid(c.getString(1));
        }
        catch (InvalidJidException e) {
            Log.e(TAG, "invalid jid, unable to fetch user", e);
            return null;
        }
        synchronized (userCache) {
            WeakReference<User> ref = userCache.get(parsedJid.bareJid);
            User user = (ref != null) ? ref.get() : null;
            if (user == null) {
                user = new User();
                user.username = parsedJid.displayName;
                user.escapedUsername = parsedJid.localPart;
                user.jidWithoutResource = parsedJid.bareJid;
                user.jidWithResource = parsedJid.fullJid;
                user.friendStatus = User.FriendStatus.NONE;
                userCache.put(parsedJid.bareJid, new WeakReference<User>(user));
            }
            fillUserFromCursor(c, user);
            return user;
        }
    }

    /**
     * Reads by position in USER_COLUMNS order. A NULL profile_ts stays a null Date, type "B" marks
     * a bot and any other value a person, friend_online above zero means online, and an unknown
     * status code reads as NONE.
     */
    private static void fillUserFromCursor(Cursor c, User user) {
        user.id = c.getInt(0);
        user.bot = "B".equals(c.getString(2));
        // profile_ts is stored as epoch milliseconds, matching getTime in insertUser and
        // updateUserColumns.
        user.profileTimestamp = c.isNull(3) ? null : new Date(c.getLong(3));
        user.firstName = c.getString(4);
        user.lastName = c.getString(5);
        user.nickName = c.getString(6);
        user.displayNameShort = c.getString(7);
        user.displayNameLong = c.getString(8);
        user.pictureUrl = c.getString(9);
        user.picturePath = c.getString(10);
        user.friendStatus = intToFriendStatus(c.getInt(11));
        user.friendOnline = (c.getInt(12) > 0);
        user.capabilities = capabilitiesFromString(c.getString(13));
    }

    /**
     * Writes every column from the current fields and keeps the new row id from the returned URI;
     * insertRow yields 0 when that URI is null or its last segment is not a number.
     */
    private static void insertUser(Context context, User user) {
        ContentValues updated = new ContentValues();
        updated.put("jid", user.jidWithoutResource);
        updated.put("type", user.bot ? "B" : "U");
        updated.put("profile_ts", (user.profileTimestamp != null) ? user.profileTimestamp.getTime() : null);
        updated.put("profile_firstname", user.firstName);
        updated.put("profile_lastname", user.lastName);
        updated.put("profile_nickname", user.nickName);
        updated.put("profile_displayname_short", user.displayNameShort);
        updated.put("profile_displayname_long", user.displayNameLong);
        updated.put("profile_picture_url", user.pictureUrl);
        updated.put("profile_picture_path", user.picturePath);
        updated.put("friend_status", friendStatusToInt(user.friendStatus));
        updated.put("friend_online", user.friendOnline ? 1 : 0);
        updated.put("capabilities", capabilitiesToString(user.capabilities));
        user.id = insertRow(context, "users", updated);
    }

    /**
     * Builds a partial update from the listed names, each encoded the same way insertUser encodes
     * it, and targets the row by _id. Names missing from the switch are ignored, and a repeated
     * name only sets the same value again.
     */
    private static void updateUserColumns(Context context, User user, String... columns) {
        ContentValues updated = new ContentValues();
        for (String column : columns) {
            switch (column) {
                case "type":
                    updated.put(column, user.bot ? "B" : "U");
                    break;

                case "profile_ts":
                    updated.put(column, (user.profileTimestamp != null) ? user.profileTimestamp.getTime() : null);
                    break;

                case "profile_firstname":
                    updated.put(column, user.firstName);
                    break;

                case "profile_lastname":
                    updated.put(column, user.lastName);
                    break;

                case "profile_nickname":
                    updated.put(column, user.nickName);
                    break;

                case "profile_displayname_short":
                    updated.put(column, user.displayNameShort);
                    break;

                case "profile_displayname_long":
                    updated.put(column, user.displayNameLong);
                    break;

                case "profile_picture_url":
                    updated.put(column, user.pictureUrl);
                    break;

                case "profile_picture_path":
                    updated.put(column, user.picturePath);
                    break;

                case "friend_status":
                    updated.put(column, friendStatusToInt(user.friendStatus));
                    break;

                case "friend_online":
                    updated.put(column, user.friendOnline ? 1 : 0);
                    break;

                case "capabilities":
                    updated.put(column, capabilitiesToString(user.capabilities));
                    break;
            }
        }
        // The id goes through toStringArray, which converts it with String.valueOf for the "_id =
        // ?" placeholder.
        updateRows(context, "users", updated, "_id = ?", user.getId());
    }

    /**
     * Storage codes are NONE 0, BOTH 1, TO 2, FROM 3 and BLOCKED 4; buildSelection, syncRoster and
     * intToFriendStatus all rely on these numbers. A null status is stored as 0.
     */
    private static int friendStatusToInt(User.FriendStatus friendStatus) {
        if (friendStatus == null) {
            return 0;
        }
        switch (friendStatus) {
            case NONE:
                return 0;
            case BOTH:
                return 1;
            case TO:
                return 2;
            case FROM:
                return 3;
            case BLOCKED:
                return 4;
        }
        return -1;
    }

    /**
     * Inverse of friendStatusToInt; every other code, including -1, reads as NONE.
     */
    private static User.FriendStatus intToFriendStatus(int status) {
        switch (status) {
            case 0:
                return User.FriendStatus.NONE;
            case 1:
                return User.FriendStatus.BOTH;
            case 2:
                return User.FriendStatus.TO;
            case 3:
                return User.FriendStatus.FROM;
            case 4:
                return User.FriendStatus.BLOCKED;
            default:
                return User.FriendStatus.NONE;
        }
    }

    /**
     * Encodes capabilities as space-separated tokens, e.g. [CHAT, TALK] becomes "chat talk". A
     * null list, or one with no known entries, gives an empty string, which capabilitiesFromString
     * reads back as an empty list.
     */
    private static String capabilitiesToString(List<User.Capability> capabilities) {
        if (capabilities == null) {
            return "";
        }
        StringBuilder capBuilder = new StringBuilder();
        for (User.Capability cap : capabilities) {
            String toAppend = null;
            if (cap != null) {
                switch (cap) {
                    case CHAT:
                        toAppend = "chat";
                        break;
                    case CHAT_PICTURES:
                        toAppend = "chat.pictures";
                        break;
                    case CHAT_SOUNDS:
                        toAppend = "chat.sounds";
                        break;
                    case CHAT_PTT:
                        toAppend = "chat.ptt";
                        break;
                    case TALK:
                        toAppend = "talk";
                        break;
                    case TALK_WEBRTC:
                        toAppend = "talk.webrtc";
                        break;
                    case TALK_S2V:
                        toAppend = "talk.s2v";
                        break;
                    case PERMANENT:
                        toAppend = "permanent";
                        break;
                    default:
                        break;
                }
            }
            if (toAppend != null) {
                if (capBuilder.length() > 0) {
                    capBuilder.append(' ');
                }
                capBuilder.append(toAppend);
            }
        }
        return capBuilder.toString();
    }

    private static List<User.Capability> capabilitiesFromString(String capsString) {
        List<User.Capability> capabilities = new ArrayList<User.Capability>();
        if (!StringUtils.isEmpty(capsString)) {
            User.Capability userCap;
            // Splits on single whitespace characters, so "chat  talk" yields an empty token
            // between the two; empty, unknown and repeated tokens are all dropped.
            for (String rosterCap : capsString.split("\\s")) {
                switch (rosterCap) {
                    case "chat":
                        userCap = User.Capability.CHAT;
                        break;
                    case "chat.pictures":
                        userCap = User.Capability.CHAT_PICTURES;
                        break;
                    case "chat.sounds":
                        userCap = User.Capability.CHAT_SOUNDS;
                        break;
                    case "chat.ptt":
                        userCap = User.Capability.CHAT_PTT;
                        break;
                    case "talk":
                        userCap = User.Capability.TALK;
                        break;
                    case "talk.webrtc":
                        userCap = User.Capability.TALK_WEBRTC;
                        break;
                    case "talk.s2v":
                        userCap = User.Capability.TALK_S2V;
                        break;
                    case "permanent":
                        userCap = User.Capability.PERMANENT;
                        break;
                    default:
                        userCap = null;
                        break;
                }
                if ((userCap != null) && !capabilities.contains(userCap)) {
                    capabilities.add(userCap);
                }
            }
        }
        return capabilities;
    }

    /**
     * The varargs selection arguments are converted to strings; with none given, toStringArray
     * returns null, which the resolver accepts for a selection without placeholders.
     */
    private static Cursor queryCursor(Context context, String table, String[] columns,
                                      String selection, Object... selectionArgs) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = usersUri(context, table);
        return resolver.query(uri, columns, selection, toStringArray(selectionArgs), null);
    }

    private static Cursor queryCursorSorted(Context context, String table, String[] columns,
                                      String selection, String[] selectionArgs,
                                      String orderBy) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = usersUri(context, table);
        return resolver.query(uri, columns, selection, toStringArray(selectionArgs), orderBy);
    }

    /**
     * Takes the last path segment of the returned URI as the numeric row id; a parse failure is
     * printed and gives 0.
     */
    private static int insertRow(Context context, String table, ContentValues values) {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = usersUri(context, table);
        uri = resolver.insert(uri, values);
        if (uri != null) {
            try {
                result = Integer.parseInt(uri.getLastPathSegment());

            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return result;
    }

    private static int updateRows(Context context, String table, ContentValues values,
                                  String selection, Object... selectionArgs) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = usersUri(context, table);
        return resolver.update(uri, values, selection, toStringArray(selectionArgs));
    }

    private static Uri usersUri(Context context, String table) {
        return Uri.parse("content://" + context.getPackageName()
                + ".toktv_provider/users/" + table);
    }

    /**
     * Null or empty input returns null rather than an empty array; non-string values go through
     * String.valueOf, e.g. an int id 42 becomes "42".
     */
    private static String[] toStringArray(Object[] selectionArgs) {
        String[] result = null;
        if (selectionArgs != null && selectionArgs.length > 0) {
            result = new String[selectionArgs.length];
            for (int i = 0; i < selectionArgs.length; i++) {
                if (selectionArgs[i] == null) {
                    result[i] = null;
                }
                else if (selectionArgs[i] instanceof String) {
                    result[i] = (String) selectionArgs[i];
                }
                else {
                    result[i] = String.valueOf(selectionArgs[i]);
                }
            }
        }
        return result;
    }

    /**
     * Unit of work run on the queue thread; enqueueTask sets context, while the tasks in this
     * class use the context they captured themselves.
     */
    private static abstract class Task {
        protected Context context;
        protected abstract void execute();
    }

    /**
     * FIFO of pending tasks and also the monitor for the worker thread: enqueueTask notifies it,
     * processTaskQueue waits on it and runs each task while holding it, which is what lets
     * updateProfile lock it to keep a task from running in between.
     */
    private static final List<Task> taskQueue = new ArrayList<Task>();
    /**
     * Null when no worker runs; it is set and cleared only under the taskQueue lock, so at most
     * one worker exists at a time.
     */
    private static Thread queueThread;

    /**
     * Adds the task and either starts a worker or wakes the waiting one. Because the worker clears
     * queueThread under the same lock before exiting, a task added after that point starts a new
     * thread rather than being left in the queue.
     */
    private static void enqueueTask(Context context, Task task) {
        task.context = context;
        synchronized (taskQueue) {
            taskQueue.add(task);
            if (queueThread == null) {
                // The WakeLockTask wrapper gets the context of the task that caused the worker to
                // start.
                queueThread = new Thread(new WakeLockTask(context, "Orbit-UserManager-Queue") {
                    @Override
                    public void doWork() {
                        processTaskQueue();
                    }
                }, "Orbit.UserManager.Queue");
                queueThread.start();
            }
            else {
                taskQueue.notify();
            }
        }
    }

    /**
     * Loops until the queue is empty, then clears queueThread and exits while still holding the
     * lock. Each task runs inside the lock, so tasks run one at a time in enqueue order, and
     * enqueueTask calls from other threads block until the current task returns. A task may
     * enqueue further tasks, since the lock is reentrant.
     */
    private static void processTaskQueue() {
        while (true) {
            Task task = null;
            synchronized (taskQueue) {
                if (taskQueue.size() > 0) {
                    // Short pause before each task; a new enqueue wakes the queue early
                    try {
                        taskQueue.wait(2500);
                    } catch (InterruptedException ignored) {}
                }
                if (taskQueue.size() == 0) {
                    queueThread = null;
                    break;
                }
                // The oldest task is taken first.
                task = taskQueue.remove(0);
                task.execute();
            }
        }
    }

    /**
     * Filters for queryUsers and createUsersLoader; each maps to one friend_status condition in
     * buildSelection, and several selections are ORed together.
     */
    public enum UserSelection {
        FRIENDS_NONE,
        FRIENDS_BOTH,
        FRIENDS_TO,
        FRIENDS_FROM,
        FRIENDS_BLOCKED,
        FRIENDS_ANY
    }

    /**
     * Sort keys applied in the order given by buildOrder; FRIEND_ONLINE_DESC puts online users
     * first, because friend_online is 1 for them.
     */
    public enum UserSort {
        DISPLAY_NAME_ASC,
        FRIEND_STATUS_ASC,
        FRIEND_ONLINE_DESC
    }

    public static interface RefreshListener {
        public void onRefresh();
    }

    /**
     * Listeners told on the main thread that the user list may have changed; they receive no
     * detail of what changed.
     */
    private static final List<RefreshListener> refreshListeners = new ArrayList<RefreshListener>();

    /**
     * Adding the same listener twice keeps a single entry.
     */
    public static void addRefreshListener(RefreshListener l) {
        synchronized (refreshListeners) {
            if (!refreshListeners.contains(l)) {
                refreshListeners.add(l);
            }
        }
    }

    public static void removeRefreshListener(RefreshListener l) {
        synchronized (refreshListeners) {
            refreshListeners.remove(l);
        }
    }

    /**
     * One runnable is posted per listener while the list is locked, so a listener removed after
     * this call can still receive a call that was already posted.
     */
    private static void notifyRefreshListeners() {
        synchronized (refreshListeners) {
            for (final RefreshListener l : refreshListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onRefresh();
                    }
                });
            }
        }
    }

    public static interface PresenceListener {
        public void onPresenceChanged(User user, boolean online);
    }

    /**
     * Only setOnline fires these, and never in stealth mode.
     */
    private static final List<PresenceListener> presenceListeners =
            new ArrayList<PresenceListener>();

    public static void addPresenceListener(PresenceListener l) {
        synchronized (presenceListeners) {
            if (!presenceListeners.contains(l)) {
                presenceListeners.add(l);
            }
        }
    }

    public static void removePresenceListener(PresenceListener l) {
        synchronized (presenceListeners) {
            presenceListeners.remove(l);
        }
    }

    private static void notifyPresenceListeners(final User user, final boolean online) {
        synchronized (presenceListeners) {
            for (final PresenceListener l : presenceListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onPresenceChanged(user, online);
                    }
                });
            }
        }
    }

    public static interface UserListener {
        public void onUserUpdated(User user);
    }

    /**
     * Listeners per User. The map holds each User key strongly, so that User's weak cache entry
     * stays alive while any listener is registered for it.
     */
    private static final Map<User, List<UserListener>> userListeners =
            new HashMap<User, List<UserListener>>();

    public static void addUserListener(User user, UserListener l) {
        synchronized (userListeners) {
            List<UserListener> listenerList = userListeners.get(user);
            if (listenerList == null) {
                listenerList = new ArrayList<UserListener>();
                userListeners.put(user, listenerList);
            }
            if (!listenerList.contains(l)) {
                listenerList.add(l);
            }
        }
    }

    /**
     * The map entry is dropped once its last listener is removed, which releases the strong
     * reference to the User.
     */
    public static void removeUserListener(User user, UserListener l) {
        synchronized (userListeners) {
            List<UserListener> listenerList = userListeners.get(user);
            if (listenerList != null) {
                listenerList.remove(l);
                if (listenerList.size() == 0) {
                    userListeners.remove(user);
                }
            }
        }
    }

    /**
     * Posts onUserUpdated only to the listeners registered for this user, each on the main thread.
     */
    private static void notifyUserListeners(final User user) {
        synchronized (userListeners) {
            List<UserListener> listenerList = userListeners.get(user);
            if (listenerList != null) {
                for (final UserListener l : listenerList) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onUserUpdated(user);
                        }
                    });
                }
            }
        }
    }

}
