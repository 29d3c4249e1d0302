/*
 * Keeps one XMPPTCPConnection open while any holder exists: hold adds an object and calls
 * ensureConnected, and release removes it and arms idleCheck, which closes the connection once
 * none is left and lastUse is REPLY_TIMEOUT old. Opening, login, post-login setup and logout run
 * on the single connector thread, while requests run on a cached pool and wait in awaitConnection
 * until the status leaves CONNECTING. Shared fields are guarded by lock, and the notifyAll in
 * setStatus wakes those waiters. Incoming messages and presences go through one stanza listener to
 * the managers, and callbacks are posted to the main looper.
 */
package tv.tok.xmpp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.ads.AdsManager;
import tv.tok.avatar.RecentManager;
import tv.tok.chat.ChatManager;
import tv.tok.conference.ConferenceManager;
import tv.tok.customvars.CustomVariables;
import tv.tok.dispatch.RequestQueue;
import tv.tok.geolocation.GeoLocation;
import tv.tok.groupphoto.GroupPhotoManager;
import tv.tok.model.MatchInfo;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.sound.SoundManager;
import tv.tok.sound.SoundPlayer;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.LocationHelper;
import tv.tok.util.ServerClock;
import tv.tok.xmpp.accesstoken.AccessTokenRetrieve;
import tv.tok.xmpp.accesstoken.AccessTokenRevoke;
import tv.tok.xmpp.accesstoken.AccessTokenRevokeProvider;
import tv.tok.xmpp.accesstoken.AccessTokenRevokeResult;
import tv.tok.xmpp.accesstoken2.AccessTokenRequest;
import tv.tok.xmpp.advertising.AdvertisingExtension;
import tv.tok.xmpp.advertising.AdvertisingExtensionProvider;
import tv.tok.xmpp.attachment.Attachment;
import tv.tok.xmpp.attachment.AttachmentProvider;
import tv.tok.xmpp.bookmarks.BookmarkStorage;
import tv.tok.xmpp.bookmarks.BookmarkStorageProvider;
import tv.tok.xmpp.bookmarks.BookmarksPrivateDataGet;
import tv.tok.xmpp.bookmarks.BookmarksPrivateDataSet;
import tv.tok.xmpp.chatdelete.ClearHistoryExtension;
import tv.tok.xmpp.chatdelete.ClearHistoryExtensionProvider;
import tv.tok.xmpp.chatdelete.DeleteInviteExtensionProvider;
import tv.tok.xmpp.chatdelete.DeleteMessageExtension;
import tv.tok.xmpp.chatdelete.DeleteMessageExtensionProvider;
import tv.tok.xmpp.chatmarkers.DisplayedMarker;
import tv.tok.xmpp.chatmarkers.DisplayedMarkerProvider;
import tv.tok.xmpp.emailregistration.EmailRegistration;
import tv.tok.xmpp.extroster.ExtRosterItemProvider;
import tv.tok.xmpp.extroster.ExtRosterRequest;
import tv.tok.xmpp.extroster.ExtRosterResult;
import tv.tok.xmpp.extroster.ExtRosterResultProvider;
import tv.tok.xmpp.extroster.RosterItem;
import tv.tok.xmpp.extroster.ExtRosterCapability;
import tv.tok.xmpp.facebook.FacebookRegistrationProvider;
import tv.tok.xmpp.facebook.FacebookRegistrationRequest;
import tv.tok.xmpp.facebook.FacebookRegistrationResult;
import tv.tok.xmpp.facebook2.FacebookLinkRequest;
import tv.tok.xmpp.groupphoto.GroupPhotoProvider;
import tv.tok.xmpp.groupphoto.GroupPhotoRequest;
import tv.tok.xmpp.groupphoto.GroupPhotoResult;
import tv.tok.xmpp.groupphoto.GroupPhotoResultProvider;
import tv.tok.xmpp.h.VarIq;
import tv.tok.xmpp.h0.VfcPersistIq;
import tv.tok.xmpp.h0.VfcsElement;
import tv.tok.xmpp.h0.VfcsProvider;
import tv.tok.xmpp.i.DelayedDeliveryElement;
import tv.tok.xmpp.i.DelayedDeliveryProvider;
import tv.tok.xmpp.j.AddTokenIq;
import tv.tok.xmpp.j.RemoveTokenIq;
import tv.tok.xmpp.k.GroupPhotoElement;
import tv.tok.xmpp.location.LocationRequest;
import tv.tok.xmpp.location.LocationUnauthorizedRequest;
import tv.tok.xmpp.logactions.LogActionProvider;
import tv.tok.xmpp.logactions.LogActionRequest;
import tv.tok.xmpp.logactions.LogActionResponse;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;
import tv.tok.xmpp.logadvertising.LogAdvertisingProvider;
import tv.tok.xmpp.logadvertising.LogAdvertisingRequest;
import tv.tok.xmpp.logadvertising.LogAdvertisingResponse;
import tv.tok.xmpp.logfriends.LogFriendsRequest;
import tv.tok.xmpp.login.ClientInfo;
import tv.tok.xmpp.login.LoginMessageProvider;
import tv.tok.xmpp.login.LoginResult;
import tv.tok.xmpp.mam.ArchivedMessage;
import tv.tok.xmpp.mam.ArchivedMessageProvider;
import tv.tok.xmpp.mam.ArchivedMessages;
import tv.tok.xmpp.mam.MamFin;
import tv.tok.xmpp.mam.MamFinProvider;
import tv.tok.xmpp.mam.MamQuery;
import tv.tok.xmpp.muc.MucAffiliationRequest;
import tv.tok.xmpp.notifications.GetNotificationSettingsRequest;
import tv.tok.xmpp.notifications.NotificationSettings;
import tv.tok.xmpp.notifications.NotificationSettingsProvider;
import tv.tok.xmpp.notifications.SetNotificationSettingsRequest;
import tv.tok.xmpp.password.PasswordResetRequest;
import tv.tok.xmpp.play.RoomSoundIQ;
import tv.tok.xmpp.play.SoundExtension;
import tv.tok.xmpp.play.SoundProvider;
import tv.tok.xmpp.privatestorage.PrivateStorageProvider;
import tv.tok.xmpp.privatestorage.PrivateStorageResult;
import tv.tok.xmpp.profile.ProfileErrorUtils;
import tv.tok.xmpp.profile.SetProfile;
import tv.tok.xmpp.profile.ValidateProfileError;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationemail.RegistrationEmailProvider;
import tv.tok.xmpp.registrationemail.RegistrationEmailRequest;
import tv.tok.xmpp.registrationemail.RegistrationEmailResult;
import tv.tok.xmpp.search.HashSearchProvider;
import tv.tok.xmpp.search.HashSearchRequest;
import tv.tok.xmpp.search.HashSearchResult;
import tv.tok.xmpp.soundcarousel.SoundCarouselExtension;
import tv.tok.xmpp.soundcarousel.SoundCarouselExtensionProvider;
import tv.tok.xmpp.soundcarousel.SoundCarouselIqProvider;
import tv.tok.xmpp.soundcarousel.SoundCarouselList;
import tv.tok.xmpp.soundcarousel.SoundCarouselRequest;
import tv.tok.xmpp.soundcarousel.SoundCarouselResult;
import tv.tok.xmpp.timestamp.TimestampElement;
import tv.tok.xmpp.timestamp.TimestampProvider;
import tv.tok.xmpp.token.TokenProvider;
import tv.tok.xmpp.token.TokenRequest;
import tv.tok.xmpp.token.TokenResult;
import tv.tok.xmpp.tokens.ClaimIQ;
import tv.tok.xmpp.tokens.EventExtension;
import tv.tok.xmpp.tokens.EventProvider;
import tv.tok.xmpp.tokens.InviteIQ;
import tv.tok.xmpp.tokens.RetractIQ;
import tv.tok.xmpp.tokens.ReturnIQ;
import tv.tok.xmpp.tokens.RoomData;
import tv.tok.xmpp.tokens.TokensGetIQ;
import tv.tok.xmpp.tokens.TokensProvider;
import tv.tok.xmpp.tokens.TokensResult;
import tv.tok.xmpp.usersearch.UserSearchRequest;
import tv.tok.xmpp.vcard.VCardUpdateExtension;
import tv.tok.xmpp.vcard.VCardUpdateProvider;

/**
 * The XMPP client of the SDK. One instance per process (setInstance from TokTv). The connection is
 * opened on demand and kept while anything holds it (activity, overlay, login screen, a message
 * being sent, a ringing invite, a conference); it closes after REPLY_TIMEOUT of idleness once
 * nothing holds it. Without stored credentials the session is anonymous, for the requests made
 * before registration. Callbacks run on the main thread.
 */
public class TokTvClient {

	private static final String TAG = AppConfig.logTag + ".TokTvClient";
	/**
	 * In milliseconds, with three uses: the wait for each IQ reply and MUC join, the longest wait
	 * in awaitConnection, and the grace period after the last use before idleCheck closes the
	 * connection.
	 */
	private static final long REPLY_TIMEOUT = 30000;
	/**
	 * Messages asked for per archive page. restoreArchive keeps asking from the last id until the
	 * server marks the page complete.
	 */
	private static final int MAM_PAGE_SIZE = 50;

	/**
	 * Null until setInstance is called, so getInstance and getClient return null before that.
	 */
	private static TokTvClient instance;

	/**
	 * For requests started through run, exactly one of the two methods is called, posted to the
	 * main thread. Room callbacks can be called again after each rejoin.
	 */
	public interface Callback<T1, T2> {
		void onSuccess(T1 result);

		void onError(T2 error);
	}

	/**
	 * Called on the main thread with each new status, in order. A status set twice in a row is
	 * reported once, because setStatus ignores unchanged values.
	 */
	public interface StatusListener {
		void onConnectionStatusChanged(ConnectionStatus status);
	}

	/** OFFLINE: the connection failed or was lost and a new attempt is due. */
	public enum ConnectionStatus {
		NOT_CONNECTED, CONNECTING, CONNECTED, OFFLINE
	}

	/**
	 * wrongCredentials is true when the login failed with a SASL error. Failures at the network or
	 * TLS stage set it to false.
	 */
	public static class LoginException extends Exception {
		private final boolean wrongCredentials;

		LoginException(Exception cause, boolean wrongCredentials) {
			super(cause);
			this.wrongCredentials = wrongCredentials;
		}

		public boolean isWrongCredentials() {
			return wrongCredentials;
		}
	}

	/**
	 * The application context, so the client never keeps an activity alive through this field.
	 */
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so openSession, afterLogin, logout and idle closing never overlap. A logout
	 * queued after a login waits until that login's whole post-login setup has run.
	 */
	private final ExecutorService connector = Executors.newSingleThreadExecutor();
	/**
	 * Request jobs run here, several at once. Each may block in awaitConnection without stalling
	 * the connector.
	 */
	private final ExecutorService requests = Executors.newCachedThreadPool();
	/**
	 * Guards connection, anonymous, status, activity, holders, lastUse, roomCallbacks and
	 * roomPasswords. It is also the monitor that awaitConnection waits on.
	 */
	private final Object lock = new Object();
	private final List<StatusListener> statusListeners = new ArrayList<>();
	/**
	 * A hash set, so adding the same holder twice needs only one release to undo it.
	 */
	private final Set<Object> holders = new HashSet<>();
	/**
	 * Keyed by room JID. joinNow reports to the callback stored here, and these entries survive
	 * reconnections, so every rejoin reports again.
	 */
	private final Map<String, Callback<Void, Exception>> roomCallbacks = new HashMap<>();
	/**
	 * Rooms entered through joinRoom, with their password (possibly null). afterLogin rejoins them
	 * after every login until setRoomCallback(room, null) or logout drops them.
	 */
	private final Map<String, String> roomPasswords = new HashMap<>();
	/**
	 * Null before a connection is set up and after it is closed or replaced. The connection
	 * listener compares this field with its own connection to ignore errors from stale ones.
	 */
	private XMPPTCPConnection connection;
	/**
	 * True when the current session was opened without credentials. awaitUserConnection refuses
	 * such sessions.
	 */
	private boolean anonymous;
	private ConnectionStatus status = ConnectionStatus.NOT_CONNECTED;
	private Activity activity;
	/**
	 * The elapsedRealtime of the last ensureConnected or release. isWanted keeps the connection
	 * wanted for REPLY_TIMEOUT after it.
	 */
	private long lastUse;
	/**
	 * The count that scales the reconnect delay in connectionLost. It is reset to 0 after every
	 * successful login.
	 */
	private int reconnectAttempts;

	public TokTvClient(Context context) {
		this.context = context.getApplicationContext();
		// Smack's own providers load first, so the ones below replace them where both exist
		// (jabber:x:delay, vcard-temp:x:update).
		SmackConfiguration.getVersion();
		tv.tok.xmpp.accesstoken.AccessTokenProvider.register();
		AccessTokenRevokeProvider.register();
		tv.tok.xmpp.accesstoken2.AccessTokenProvider.register();
		AdvertisingExtensionProvider.register();
		AttachmentProvider.register();
		BookmarkStorageProvider.register();
		PrivateStorageProvider.register();
		ClearHistoryExtensionProvider.register();
		DeleteInviteExtensionProvider.register();
		DeleteMessageExtensionProvider.register();
		DisplayedMarkerProvider.register();
		ExtRosterItemProvider.register();
		ExtRosterResultProvider.register();
		FacebookRegistrationProvider.register();
		GroupPhotoProvider.register();
		GroupPhotoResultProvider.register();
		tv.tok.xmpp.k.GroupPhotoProvider.register();
		VfcsProvider.register();
		DelayedDeliveryProvider.register();
		LogActionProvider.register();
		LogAdvertisingProvider.register();
		LoginMessageProvider.registerProviders();
		ArchivedMessageProvider.register();
		MamFinProvider.register();
		NotificationSettingsProvider.register();
		SoundProvider.register();
		ProfileErrorUtils.registerProviders();
		RegistrationEmailProvider.register();
		HashSearchProvider.register();
		SoundCarouselExtensionProvider.register();
		SoundCarouselIqProvider.register();
		TimestampProvider.register();
		TokenProvider.register();
		EventProvider.register();
		TokensProvider.register();
		VCardUpdateProvider.register();
	}

	public static TokTvClient getInstance() {
		return instance;
	}

	public static TokTvClient getClient() {
		return instance;
	}

	public static void setInstance(TokTvClient client) {
		instance = client;
	}

	/**
	 * XEP-0106 escaping of a user name into a JID local part.
	 */
	public static String escapeUsername(String username) {
		// Example: "a b" becomes "a\20b", and an @ in a name becomes \40, so the local part stays
		// a valid JID part.
		return XmppStringUtils.escapeLocalpart(username);
	}

	public static String unescapeUsername(String localPart) {
		return XmppStringUtils.unescapeLocalpart(localPart);
	}

	/* HOLDERS OF THE CONNECTION */

	public void setActivity(Activity activity) {
		// The stored activity is what handleRoomEvent checks to pick queueCall over startCall. It
		// is kept under lock because that check runs on other threads. The activity is also
		// registered as a holder.
		synchronized (lock) {
			this.activity = activity;
		}
		hold(activity);
	}

	public void clearActivity(Activity activity) {
		synchronized (lock) {
			// The field is cleared only while it still points to this activity, so a late clear
			// from an old activity leaves a newer one in place. The hold is released either way.
			if (this.activity == activity) {
				this.activity = null;
			}
		}
		release(activity);
	}

	/**
	 * Holds the connection without touching the activity field that handleRoomEvent reads.
	 */
	public void attach(Activity activity) {
		hold(activity);
	}

	public void detach(Activity activity) {
		release(activity);
	}

	public void addOverlay(Object overlay) {
		hold(overlay);
	}

	public void removeOverlay(Object overlay) {
		release(overlay);
	}

	/**
	 * A chat send task holds the connection while its message goes out.
	 */
	public void addListener(Object sendTask) {
		hold(sendTask);
	}

	public void removeListener(Object sendTask) {
		release(sendTask);
	}

	public void addConferenceInvite(Object invite) {
		hold(invite);
	}

	public void removeConferenceInvite(Object invite) {
		release(invite);
	}

	/**
	 * Called once the media of a conference is up: the conference holds the connection until
	 * removeRoom.
	 */
	public void sendJoinRoom(Object conferenceState) {
		hold(conferenceState);
	}

	public void removeRoom(Object conferenceState) {
		release(conferenceState);
	}

	/**
	 * The holder is added before ensureConnected, so an idleCheck that runs between the two
	 * already sees it and keeps the connection.
	 */
	private void hold(Object holder) {
		synchronized (lock) {
			holders.add(holder);
		}
		ensureConnected();
	}

	/**
	 * Each release refreshes lastUse, so the connection outlives its last holder by REPLY_TIMEOUT.
	 * The idle check runs one second after that point. For example, a release at t = 100 s
	 * schedules a check at 131 s, when idle is 31 s and the connection can close.
	 */
	private void release(Object holder) {
		synchronized (lock) {
			holders.remove(holder);
			lastUse = SystemClock.elapsedRealtime();
		}
		mainHandler.removeCallbacks(idleCheck);
		mainHandler.postDelayed(idleCheck, REPLY_TIMEOUT + 1000);
	}

	/**
	 * Every caller holds lock. True while any holder exists or within REPLY_TIMEOUT of lastUse.
	 * For example, 20 s after the last release with no holders it is still true, and after 31 s it
	 * is false.
	 */
	private boolean isWanted() {
		return !holders.isEmpty() || SystemClock.elapsedRealtime() - lastUse < REPLY_TIMEOUT;
	}

	/**
	 * Runs on the main thread. When a holder exists or there is no connection, it returns without
	 * rescheduling; the next release or ensureConnected arms it again.
	 */
	private final Runnable idleCheck = new Runnable() {
		@Override
		public void run() {
			final XMPPTCPConnection c;
			synchronized (lock) {
				if (!holders.isEmpty() || connection == null) {
					return;
				}
				long idle = SystemClock.elapsedRealtime() - lastUse;
				// When not idle long enough, the check comes back one second after REPLY_TIMEOUT
				// will have passed since lastUse. For example, idle 12 s gives a delay of 30 − 12
				// + 1 = 19 s.
				if (idle < REPLY_TIMEOUT || status == ConnectionStatus.CONNECTING) {
					mainHandler.postDelayed(this, REPLY_TIMEOUT - idle + 1000);
					return;
				}
				// The connection is captured under lock and closed on the connector, so the close
				// is ordered after any openSession already queued there. closeConnection clears
				// the field only if it still refers to c.
				c = connection;
			}
			connector.execute(new Runnable() {
				@Override
				public void run() {
					closeConnection(c);
				}
			});
		}
	};

	/* STATUS */

	public void addStatusListener(StatusListener listener, boolean notify) {
		// A listener already present is not added twice. With notify, the current status is passed
		// at once on the caller's thread, while later changes arrive on the main thread.
		synchronized (statusListeners) {
			if (!statusListeners.contains(listener)) {
				statusListeners.add(listener);
			}
		}
		if (notify) {
			listener.onConnectionStatusChanged(getConnectionStatus());
		}
	}

	public void removeStatusListener(StatusListener listener) {
		synchronized (statusListeners) {
			statusListeners.remove(listener);
		}
	}

	public ConnectionStatus getConnectionStatus() {
		synchronized (lock) {
			return status;
		}
	}

	/**
	 * Callable with lock held, because the monitor is reentrant. notifyAll makes threads in
	 * awaitConnection recheck. newStatus is captured per call, so posts that run late still report
	 * each change in order.
	 */
	private void setStatus(final ConnectionStatus newStatus) {
		synchronized (lock) {
			if (status == newStatus) {
				return;
			}
			status = newStatus;
			lock.notifyAll();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Copied so a listener can remove itself from inside its callback.
				List<StatusListener> copy;
				synchronized (statusListeners) {
					copy = new ArrayList<>(statusListeners);
				}
				for (StatusListener listener : copy) {
					listener.onConnectionStatusChanged(newStatus);
				}
			}
		});
	}

	/* CONNECTION */

	private void ensureConnected() {
		// While CONNECTING or CONNECTED, this only refreshes lastUse. From NOT_CONNECTED or
		// OFFLINE it claims CONNECTING under lock, so among concurrent callers only one queues a
		// connection attempt.
		synchronized (lock) {
			lastUse = SystemClock.elapsedRealtime();
			if (status == ConnectionStatus.CONNECTING || status == ConnectionStatus.CONNECTED) {
				return;
			}
			setStatus(ConnectionStatus.CONNECTING);
		}
		// Arms the idle check, so a connection opened for a request with no holder still closes
		// after REPLY_TIMEOUT.
		mainHandler.removeCallbacks(idleCheck);
		mainHandler.postDelayed(idleCheck, REPLY_TIMEOUT + 1000);
		connector.execute(new Runnable() {
			@Override
			public void run() {
				// The credentials are read when the task runs on the connector, so a login or
				// logout queued earlier is already reflected.
				Credentials credentials = SessionManager.getCredentials();
				try {
					openSession(credentials);
				} catch (Exception e) {
					Log.w(TAG, "unable to connect", e);
					// closeConnection sets NOT_CONNECTED, which lets the ensureConnected below
					// start a new attempt instead of returning early.
					closeConnection(connection);
					if (e instanceof SASLErrorException && credentials != null) {
						// The stored credentials are rejected: the session is over.
						SessionManager.logout(context);
						RequestQueue.enqueueReset();
						// Retries at once with whatever credentials SessionManager holds after the
						// logout.
						ensureConnected();
					} else {
						// Any other failure goes through the backoff in connectionLost, and so
						// does a SASL error on an anonymous login.
						connectionLost();
					}
					return;
				}
				// An anonymous session gets no post-login setup.
				if (credentials != null) {
					afterLogin(connection);
				}
			}
		});
	}

	/**
	 * Runs on the connector thread. Credentials null opens an anonymous session.
	 */
	private void openSession(Credentials credentials) throws Exception {
		// The old connection is taken out of the field before it is disconnected, so its own
		// connectionClosedOnError sees connection != c and doesn't start a reconnect.
		XMPPTCPConnection old;
		synchronized (lock) {
			old = connection;
			connection = null;
			setStatus(ConnectionStatus.CONNECTING);
		}
		if (old != null && old.isConnected()) {
			old.disconnect();
		}
		TokTvEnvironment env = TokTvEnvironment.getInstance(context);
		// TLS is required. The initial presence is off, so the first availability comes from
		// afterLogin after the roster request. The resource and the login resource are the app id.
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setServiceName(env.getXmppHost())
				.setHost(env.getXmppHost())
				.setPort(env.getXmppPort())
				.setResource(env.getAppId())
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setSendPresence(false)
				.build();
		final XMPPTCPConnection c = new XMPPTCPConnection(config);
		Roster roster = Roster.getInstanceFor(c);
		// Smack neither loads the roster at login nor answers subscription requests by itself
		// (manual mode). The extended roster request and handlePresence do that work.
		roster.setRosterLoadedAtLogin(false);
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		// A synchronous listener, so messages and presences are handled one at a time in arrival
		// order. Archive results are skipped here because restoreArchive collects them and passes
		// their archive timestamp.
		c.addSyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza stanza) {
				try {
					if (stanza instanceof Message) {
						if (ArchivedMessages.fromStanza(stanza) == null) {
							handleMessage((Message) stanza, null);
						}
					} else {
						// The filter lets only Message and Presence through, so anything that
						// isn't a Message is a Presence.
						handlePresence((Presence) stanza);
					}
				} catch (Exception e) {
					// A failure is logged for that stanza alone and isn't thrown back to Smack.
					Log.e(TAG, "unable to handle stanza " + stanza.getStanzaId(), e);
				}
			}
		}, new StanzaFilter() {
			@Override
			public boolean accept(Stanza stanza) {
				return stanza instanceof Message || stanza instanceof Presence;
			}
		});
		// Invitations go straight to ChatManager.joinGroupChat with the inviter, reason and
		// password. The date is taken from the invitation message through messageDate.
		MultiUserChatManager.getInstanceFor(c).addInvitationListener(new InvitationListener() {
			@Override
			public void invitationReceived(XMPPConnection conn, MultiUserChat room, String inviter, String reason,
					String password, Message message) {
				ChatManager.joinGroupChat(context, userFromJid(inviter), room.getRoom(), reason, null, password,
						messageDate(message, null));
			}
		});
		c.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void connectionClosedOnError(Exception e) {
				// Errors from a connection that has already been replaced or cleared are ignored.
				synchronized (lock) {
					if (connection != c) {
						return;
					}
					connection = null;
				}
				if (e instanceof XMPPException.StreamErrorException && StreamError.Condition.conflict.equals(
						((XMPPException.StreamErrorException) e).getStreamError().getCondition())) {
					// Another login with the same resource replaced this one: no reconnection.
					Log.w(TAG, "session replaced", e);
					setStatus(ConnectionStatus.NOT_CONNECTED);
					RequestQueue.enqueueSync();
					return;
				}
				Log.w(TAG, "connection lost", e);
				connectionLost();
			}
		});
		// The field is set before connect, so the caller can clean up through it if connect or
		// login throws, and so the listener above accepts errors from c.
		synchronized (lock) {
			connection = c;
			anonymous = credentials == null;
		}
		c.connect();
		if (credentials != null) {
			c.login(escapeUsername(credentials.getUsername()), credentials.getPassword(), env.getAppId());
		} else {
			c.loginAnonymously();
		}
		// Only a completed login resets the backoff. Reaching CONNECTED wakes the threads waiting
		// in awaitConnection.
		reconnectAttempts = 0;
		setStatus(ConnectionStatus.CONNECTED);
	}

	/**
	 * Accepts null. The status always ends as NOT_CONNECTED, whichever connection c is.
	 */
	private void closeConnection(XMPPTCPConnection c) {
		if (c != null) {
			synchronized (lock) {
				if (connection == c) {
					connection = null;
				}
			}
			if (c.isConnected()) {
				c.disconnect();
			}
		}
		setStatus(ConnectionStatus.NOT_CONNECTED);
	}

	private void connectionLost() {
		// With no holder and no recent use, the client settles in NOT_CONNECTED. Otherwise it goes
		// OFFLINE and retries after 5 s times the attempt count, capped at 60 s: attempt 1 waits 5
		// s, attempt 3 waits 15 s, and attempt 12 or later waits 60 s.
		synchronized (lock) {
			if (!isWanted()) {
				setStatus(ConnectionStatus.NOT_CONNECTED);
				return;
			}
			setStatus(ConnectionStatus.OFFLINE);
			reconnectAttempts++;
		}
		// Removing first leaves at most one pending reconnect.
		mainHandler.removeCallbacks(reconnect);
		mainHandler.postDelayed(reconnect, Math.min(reconnectAttempts * 5000L, 60000L));
	}

	private final Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			// Checked again when it fires, because holders may have left during the backoff.
			synchronized (lock) {
				if (!isWanted()) {
					setStatus(ConnectionStatus.NOT_CONNECTED);
					return;
				}
			}
			ensureConnected();
		}
	};

	/**
	 * Waits while a connection is being opened; fails when no session results.
	 */
	private XMPPTCPConnection awaitConnection() throws Exception {
		// Also refreshes lastUse, so every request keeps an idle connection open for another
		// REPLY_TIMEOUT.
		ensureConnected();
		synchronized (lock) {
			long deadline = SystemClock.elapsedRealtime() + REPLY_TIMEOUT;
			long left;
			// notifyAll fires on every status change and wait can wake spuriously, so the loop
			// rechecks each time. It ends on any status other than CONNECTING, or once
			// REPLY_TIMEOUT has passed in total.
			while (status == ConnectionStatus.CONNECTING && (left = deadline - SystemClock.elapsedRealtime()) > 0) {
				lock.wait(left);
			}
			// The connection must be authenticated. A wait that timed out while still connecting
			// ends here with NotConnectedException.
			if (connection == null || !connection.isAuthenticated()) {
				throw new SmackException.NotConnectedException();
			}
			return connection;
		}
	}

	private XMPPTCPConnection awaitUserConnection() throws Exception {
		XMPPTCPConnection c = awaitConnection();
		synchronized (lock) {
			// User requests never go out on an anonymous session.
			if (anonymous) {
				throw new SmackException.NotLoggedInException();
			}
		}
		return c;
	}

	private static <T extends IQ> T query(XMPPConnection c, IQ iq) throws Exception {
		// Waits up to REPLY_TIMEOUT for the reply with the same id. An error reply or no reply
		// throws. The cast to T is unchecked, so a wrong expected type only fails where the caller
		// assigns the result.
		return c.createPacketCollectorAndSend(iq).nextResultOrThrow(REPLY_TIMEOUT);
	}

	private String myJid() {
		synchronized (lock) {
			// The bare JID of the session, or null before login. For an anonymous session it is
			// the JID the server assigned.
			return connection != null && connection.getUser() != null
					? XmppStringUtils.parseBareJid(connection.getUser()) : null;
		}
	}

	private User currentUser() {
		return SessionManager.getCurrentUser();
	}

	/* LOGIN / LOGOUT */

	/**
	 * Opens a session with the given credentials, replacing the current one; on success they become
	 * the SessionManager's session.
	 */
	public void login(final Credentials credentials, final Callback<Void, LoginException> callback) {
		synchronized (lock) {
			lastUse = SystemClock.elapsedRealtime();
			// Forcing CONNECTING makes request threads wait for this login instead of using the
			// current session, and keeps ensureConnected from starting a second open meanwhile.
			setStatus(ConnectionStatus.CONNECTING);
		}
		connector.execute(new Runnable() {
			@Override
			public void run() {
				try {
					openSession(credentials);
				} catch (Exception e) {
					Log.w(TAG, "login failed", e);
					// The error is posted first. connectionLost may then reconnect with the
					// credentials SessionManager already had, since these new ones are stored only
					// on success.
					closeConnection(connection);
					fail(callback, new LoginException(e, e instanceof SASLErrorException));
					connectionLost();
					return;
				}
				// The session is stored before the callback is posted, so the callback sees the
				// new user. afterLogin follows on the same thread.
				SessionManager.setSession(context, credentials,
						UserManager.getUserFromNickname(context, credentials.getUsername()));
				deliver(callback, null);
				afterLogin(connection);
			}
		});
	}

	public void logout(final Callback<Void, Exception> callback) {
		connector.execute(new Runnable() {
			@Override
			public void run() {
				// The field is read on the connector, after any queued login has finished.
				XMPPTCPConnection c = connection;
				try {
					// Only an authenticated user session talks to the server here. The stored push
					// token is removed there first, then unavailable presence is sent.
					if (c != null && c.isAuthenticated() && !anonymous) {
						String token = AppConfig.getGlobalPreferences(context).getString("toktv.gcm.device_token", null);
						if (!StringUtils.isNullOrEmpty(token)) {
							query(c, new RemoveTokenIq(token));
						}
						c.sendStanza(new Presence(Presence.Type.unavailable));
					}
					// Succeeds even with no session. If the token removal fails, the error is
					// reported, but the local clean-up in finally still runs.
					deliver(callback, null);
				} catch (Exception e) {
					fail(callback, e);
				} finally {
					// Room state is dropped, so the next session, even an anonymous one, rejoins
					// nothing.
					synchronized (lock) {
						roomCallbacks.clear();
						roomPasswords.clear();
					}
					closeConnection(c);
					UserManager.resetOnlineStatus(context);
					// Nothing of the user signed out stays on the device; the server keeps the history.
					RecentManager.clear(context);
					ChatManager.deleteAllChats(context, false, null);
					ChatManager.clearHistoryTimestamps(context);
					UserManager.resetFriendStatuses(context);
				}
				// Whatever still holds the connection goes on with an anonymous session.
				synchronized (lock) {
					if (!isWanted()) {
						return;
					}
				}
				ensureConnected();
			}
		});
	}

	public void changePassword(final String password, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				// Only the server account changes. The credentials held by SessionManager are not
				// touched here.
				AccountManager.getInstance(awaitUserConnection()).changePassword(password);
				return null;
			}
		});
	}

	/* AFTER LOGIN */

	/**
	 * Runs on the connector thread after every (re)login with credentials. Each step stands alone.
	 */
	private void afterLogin(XMPPTCPConnection c) {
		if (c == null) {
			return;
		}
		// The roster is queued for its sync before the friends' presences can come in: their statuses need it.
		try {
			UserManager.syncRoster(context, ((ExtRosterResult) query(c, new ExtRosterRequest())).getItems(), true);
		} catch (Exception e) {
			Log.e(TAG, "unable to refresh the roster", e);
		}
		// Presence and client info share one try block, so a failed presence also skips the
		// capabilities and the LoginResult.
		try {
			c.sendStanza(new Presence(Presence.Type.available));
			// Chat capabilities are always advertised. The talk and video ones follow the
			// AppConfig flags.
			List<ExtRosterCapability> capabilities = new ArrayList<>();
			capabilities.add(ExtRosterCapability.CHAT);
			capabilities.add(ExtRosterCapability.CHAT_PICTURES);
			capabilities.add(ExtRosterCapability.CHAT_SOUNDS);
			capabilities.add(ExtRosterCapability.CHAT_PTT);
			if (AppConfig.talkSupported) {
				capabilities.add(ExtRosterCapability.TALK);
				capabilities.add(ExtRosterCapability.TALK_WEBRTC);
			}
			if (AppConfig.videoSupported) {
				capabilities.add(ExtRosterCapability.TALK_S2V);
			}
			// The ClientInfo reply is the LoginResult that applyLoginResult applies.
			applyLoginResult((LoginResult) query(c, new ClientInfo(capabilities, CustomVariables.snapshot())));
		} catch (Exception e) {
			Log.e(TAG, "login message failed", e);
		}
		// registerPushToken goes through the request pool, so the token is registered on every
		// login without blocking the rest of this setup.
		String token = AppConfig.getGlobalPreferences(context).getString("toktv.gcm.device_token", null);
		if (!StringUtils.isNullOrEmpty(token)) {
			registerPushToken(token, null);
		}
		// If the bookmark request fails, this stays null and restoreHistory restores only the user
		// archive.
		List<BookmarkStorage.Bookmark> bookmarks = null;
		try {
			BookmarkStorage storage = ((PrivateStorageResult) query(c, new BookmarksPrivateDataGet())).getContent();
			// A missing storage counts as an empty list.
			bookmarks = storage != null ? storage.getBookmarks() : new ArrayList<BookmarkStorage.Bookmark>();
			// added holds the group ids new on this device. Only their members are fetched below.
			List<String> added = ChatManager.syncGroupChats(context, bookmarks);
			for (BookmarkStorage.Bookmark b : bookmarks) {
				// Joins run one after another on the connector thread, each waiting up to
				// REPLY_TIMEOUT.
				if (b.isAutojoin()) {
					joinNow(c, b.getJid(), b.getPassword(), null, null);
				}
			}
			for (String groupId : added) {
				tv.tok.chat.Chat chat = ChatManager.getGroupChat(context, groupId, false);
				if (chat != null) {
					ChatManager.syncGroupMembers(context, chat, roomMembers(c, groupId), false);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to sync group chats", e);
		}
		// Rooms from joinRoom are joined again even without a bookmark. joinNow skips the MUC join
		// when the room is already joined and still reports to its callback.
		Map<String, String> pending;
		synchronized (lock) {
			pending = new HashMap<>(roomPasswords);
		}
		for (Map.Entry<String, String> room : pending.entrySet()) {
			joinNow(c, room.getKey(), room.getValue(), null, null);
		}
		restoreHistory(c, bookmarks);
		ChatManager.resendDisplayedMarkers(context);
		try {
			SoundCarouselResult carousel = query(c, new SoundCarouselRequest());
			prepareSounds(carousel.getCarousel());
		} catch (Exception e) {
			Log.e(TAG, "unable to load the sound carousel", e);
		}
		// Queued on the request pool like the push token, so a failure is only logged.
		updateLocation();
		// Calls and group calls that hold a token for this user, as if their events came now.
		try {
			// Each room goes through handleRoomEvent, which starts or queues a call when the
			// room's tokens invite this user.
			for (RoomData room : ((TokensResult) query(c, new TokensGetIQ())).getRooms()) {
				handleRoomEvent(room);
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to fetch the rooms", e);
		}
	}

	private void applyLoginResult(LoginResult result) {
		SharedPreferences prefs = AppConfig.getUserPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (result.getDimensions() != null) {
			for (LoginResult.Dimension d : result.getDimensions()) {
				// One key per dimension index. For example, index 3 is stored under
				// ga.customDimensionValue.3.
				editor.putString("ga.customDimensionValue." + d.getIndex(), d.getValue());
			}
		}
		LoginResult.ConfigSettings config = result.getConfigSettings();
		if (config != null) {
			AppConfig.userSearchUrl = config.getUserSearchUrl();
			AppConfig.geolocationUrl = config.getGeolocationUrl();
			AppConfig.notificationsEnabled = config.isNotifications();
			AppConfig.ntpEnabled = config.isNtpEnabled();
			editor.putBoolean("ntp.enabled", config.isNtpEnabled());
			// An empty or missing host keeps the current NTP server and port.
			if (!StringUtils.isNullOrEmpty(config.getNtpHost())) {
				AppConfig.ntpServer = config.getNtpHost();
				AppConfig.ntpPort = config.getNtpPort();
				editor.putString("ntp.host", AppConfig.ntpServer);
				editor.putInt("ntp.port", AppConfig.ntpPort);
			}
		}
		editor.apply();
		ServerClock.sync();
		LoginResult.PreviewSettings preview = result.getPreviewSettings();
		if (preview != null && !StringUtils.isNullOrEmpty(preview.getBackgroundUrl())) {
			GroupPhotoManager.downloadBackground(context, preview.getBackgroundUrl(), preview.isPreview(),
					preview.isPreviewSound(), preview.getPreviewSoundUrl(), false);
		}
		if (result.getVfcs() != null) {
			ChatManager.syncVfcChats(context, result.getVfcs());
		}
		RequestQueue.enqueueValue(result.getMessage());
	}

	private void prepareSounds(SoundCarouselList carousel) {
		// A null carousel or sound list leaves SoundManager untouched.
		if (carousel == null || carousel.getSounds() == null) {
			return;
		}
		List<SoundManager.SoundInfo> sounds = new ArrayList<>();
		for (SoundCarouselList.Sound sound : carousel.getSounds()) {
			SoundManager.SoundInfo info = new SoundManager.SoundInfo();
			info.url = sound.getIconUrl();
			info.key = sound.getUrl();
			info.extraUrl = sound.getName();
			info.extraKey = sound.getAuthor();
			info.enabled = true;
			sounds.add(info);
		}
		SoundManager.prepare(context, sounds.toArray(new SoundManager.SoundInfo[sounds.size()]), false,
				ServerClock.currentTimeMillis());
	}

	/**
	 * Restores the user archive and the archive of every joined group from their history
	 * timestamps, page by page.
	 */
	private void restoreHistory(XMPPTCPConnection c, List<BookmarkStorage.Bookmark> bookmarks) {
		// Insertion order sets the restore order: the user archive first (key null), then the
		// groups in bookmark order. A room bookmarked twice is restored once.
		Map<String, Date> archives = new LinkedHashMap<>();
		archives.put(null, ChatManager.getGlobalHistoryTs(context));
		if (bookmarks != null) {
			for (BookmarkStorage.Bookmark b : bookmarks) {
				// Only autojoin bookmarks whose group chat exists locally are restored.
				tv.tok.chat.Chat chat = b.isAutojoin() ? ChatManager.getGroupChat(context, b.getJid(), false) : null;
				if (chat != null) {
					archives.put(b.getJid(), ChatManager.getChatHistoryTs(context, chat.getId()));
				}
			}
		}
		// start runs before the first query and complete runs in finally, so listeners get
		// onCompleted even when a query throws.
		ChatHistoryRestoreStatus.start();
		try {
			int done = 0;
			for (Map.Entry<String, Date> archive : archives.entrySet()) {
				restoreArchive(c, archive.getKey(), archive.getValue());
				// Progress is archives done over their total. With the user archive and three
				// groups it reports 0.25, 0.5, 0.75 and 1. A failure stops the remaining archives.
				ChatHistoryRestoreStatus.setProgress(++done / (float) archives.size());
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to restore chat history", e);
		} finally {
			ChatHistoryRestoreStatus.complete();
		}
	}

	private void restoreArchive(XMPPTCPConnection c, String to, Date start) throws Exception {
		// to null queries the own account's archive, and a room JID queries that room. start is
		// the stored history timestamp.
		String after = null;
		MamFin fin;
		do {
			final MamQuery q = new MamQuery(to, start, after, MAM_PAGE_SIZE);
			// The collector exists before the query is sent, so no result of this page is missed.
			// It matches by query id, which is new for every page.
			PacketCollector results = c.createPacketCollector(new StanzaFilter() {
				@Override
				public boolean accept(Stanza stanza) {
					ArchivedMessage archived = ArchivedMessages.fromStanza(stanza);
					return archived != null && q.getQueryId().equals(archived.getQueryId());
				}
			});
			try {
				// Per MAM, the server sends the fin IQ after the page's messages, so once query
				// returns they are all in the collector.
				fin = query(c, q);
				Stanza stanza;
				while ((stanza = results.pollResult()) != null) {
					ArchivedMessage archived = ArchivedMessages.fromStanza(stanza);
					if (archived.getMessage() != null) {
						handleMessage(archived.getMessage(), archived.getTimestamp());
					}
				}
			} finally {
				// Cancelled even on failure, so collectors don't pile up on the connection.
				results.cancel();
			}
			// Example: 120 new messages take three queries of 50, 50 and 20, and the third fin is
			// complete. A fin without a last id also ends the loop.
			after = fin.getLast();
		} while (!fin.isComplete() && after != null);
	}

	/* INBOUND */

	private User userFromJid(String jid) {
		try {
			// The resource is dropped before the lookup. A JID that can't be resolved gives null
			// with a warning.
			return UserManager.getUserFromJid(context, XmppStringUtils.parseBareJid(jid));
		} catch (Exception e) {
			Log.w(TAG, "invalid jid " + jid, e);
			return null;
		}
	}

	private static Date messageDate(Stanza stanza, Date archived) {
		// Order of precedence: the tok:timestamp extension, then the archive date, then
		// jabber:x:delay, then the server clock. A live message with no stamps therefore gets the
		// current server time.
		TimestampElement ts = stanza.getExtension("data", "tok:timestamp");
		if (ts != null && ts.getTimestamp() != null) {
			return ts.getTimestamp();
		}
		if (archived != null) {
			return archived;
		}
		DelayedDeliveryElement delay = stanza.getExtension("x", "jabber:x:delay");
		if (delay != null && delay.getStamp() != null) {
			return delay.getStamp();
		}
		return ServerClock.currentDate();
	}

	/**
	 * Live messages come with archived null; archived ones carry their archive date.
	 */
	private void handleMessage(Message m, Date archived) {
		// MUC invitations (muc#user) reach the invitation listener instead.
		if (Message.Type.error.equals(m.getType()) || m.getFrom() == null
				|| m.getExtension("x", "http://jabber.org/protocol/muc#user") != null) {
			return;
		}
		// The date is fixed before anything else, so extensions and stored messages use the same
		// date.
		final Date date = messageDate(m, archived);
		final String me = myJid();
		final String from = XmppStringUtils.parseBareJid(m.getFrom());
		final String groupId;
		final String vfcId;
		final User user;
		final boolean incoming;
		// In a room the sender is the resource (the nick). The room counts as a VFC when
		// ChatManager has a VFC chat for that JID, and as a group otherwise.
		if (Message.Type.groupchat.equals(m.getType())) {
			String nick = XmppStringUtils.parseResource(m.getFrom());
			boolean vfc = ChatManager.getVfcChat(context, from, false) != null;
			groupId = vfc ? null : from;
			vfcId = vfc ? from : null;
			if (StringUtils.isNullOrEmpty(nick)) {
				// A group's subject is never blank here; the empty one is the new room's notice at
				// its creation, which may be handled after the creator has stored the subject.
				if (groupId != null && !StringUtils.isNullOrEmpty(m.getSubject())) {
					ChatManager.updateGroupSubject(context, groupId, null, m.getSubject(), date, false);
				}
				return;
			}
			// The nick is read as a local part, matching the escaped user name that joinNow joins
			// with.
			user = UserManager.getUserFromLocalPart(context, nick);
			// The room's echo of one's own message counts as outgoing.
			incoming = !user.getJidWithoutResource().equals(me);
			// A subject without a body changes the group subject and is not stored as a message.
			if (groupId != null && m.getSubject() != null && m.getBody() == null) {
				ChatManager.updateGroupSubject(context, groupId, user, m.getSubject(), date, false);
				return;
			}
		} else {
			groupId = null;
			vfcId = null;
			// A message from the own account, such as a copy of what this user sent, is outgoing,
			// and its user comes from the recipient.
			incoming = !from.equals(me);
			// Service components (no local part) send only extensions.
			user = from.indexOf('@') > 0 ? userFromJid(incoming ? m.getFrom() : m.getTo()) : null;
		}
		// Extensions are applied before the duplicate check below, so they act every time the
		// stanza is seen, live or from the archive.
		for (ExtensionElement ext : m.getExtensions()) {
			if (ext instanceof EventExtension) {
				handleRoomEvent(((EventExtension) ext).getRoom());
			} else if (ext instanceof AdvertisingExtension) {
				AdvertisingExtension ad = (AdvertisingExtension) ext;
				AdsManager.getInstance().requestAd(ad.getServerUrl(), ad.getId());
			} else if (ext instanceof SoundCarouselExtension) {
				prepareSounds(((SoundCarouselExtension) ext).getCarousel());
			} else if (ext instanceof GroupPhotoElement) {
				GroupPhotoElement gp = (GroupPhotoElement) ext;
				GroupPhotoManager.downloadBackground(context, gp.getBackgroundUrl(), gp.isPreview(),
						gp.isPreviewSound(), gp.getPreviewSoundUrl(), gp.isPreviewVibrate());
			} else if (ext instanceof VfcsElement) {
				ChatManager.syncVfcChats(context, (VfcsElement) ext);
			} else if (ext instanceof SoundExtension) {
				SoundPlayer.playRemote(context, 3, ((SoundExtension) ext).getUrl());
			} else if (ext instanceof RosterItem) {
				UserManager.updateFromRoster(context, (RosterItem) ext);
			} else if (ext instanceof DisplayedMarker && user != null && vfcId == null) {
				ChatManager.handleDisplayedMarker(context, groupId, user, date,
						((DisplayedMarker) ext).getMessageId(), incoming, true);
			} else if (ext instanceof DeleteMessageExtension) {
				DeleteMessageExtension d = (DeleteMessageExtension) ext;
				// For a group the target is the room JID. For a chat it is the user resolved from
				// the JID.
				boolean group = DeleteMessageExtension.Type.GROUPCHAT.equals(d.getType());
				ChatManager.deleteMessageByPid(context, group ? d.getJid() : null, group ? null : userFromJid(d.getJid()),
						d.getId(), date);
			} else if (ext instanceof ClearHistoryExtension) {
				ClearHistoryExtension d = (ClearHistoryExtension) ext;
				boolean group = ClearHistoryExtension.Type.GROUPCHAT.equals(d.getType());
				ChatManager.deleteChatHistoryUpTo(context, group ? d.getJid() : null,
						group ? null : userFromJid(d.getJid()), date, true);
			}
		}
		String pid = m.getStanzaId();
		// Messages with no resolvable user, or whose stanza id is already stored, end here after
		// their extensions. A message without an id is never treated as a duplicate.
		if (user == null || (pid != null && ChatManager.hasMessageWithPid(context, pid))) {
			return;
		}
		Attachment attachment = m.getExtension("attachment", "toktv:protocol:attachments");
		// Own messages are stored as read.
		boolean read = !incoming;
		// The attachment is tried as image, then audio, then sound. The body is stored as text
		// only when none of these is present.
		if (attachment != null && attachment.getContent() instanceof Attachment.ImageAttachment) {
			Attachment.ImageAttachment img = (Attachment.ImageAttachment) attachment.getContent();
			ChatManager.insertPictureMessage(context, pid, groupId, vfcId, user, date, img.getSrc(), img.getUrl(),
					img.getWidth(), img.getHeight(), img.getData(), incoming, read, true);
		} else if (attachment != null && attachment.getContent() instanceof Attachment.AudioAttachment) {
			Attachment.AudioAttachment audio = (Attachment.AudioAttachment) attachment.getContent();
			ChatManager.insertAudioMessage(context, pid, groupId, vfcId, user, date, audio.getSrc(), audio.getType(),
					audio.getLength(), incoming, read, true);
		} else if (attachment != null && attachment.getContent() instanceof Attachment.SoundAttachment) {
			Attachment.SoundAttachment sound = (Attachment.SoundAttachment) attachment.getContent();
			ChatManager.insertSoundMessage(context, pid, groupId, vfcId, user, date, sound.getIconUrl(),
					sound.getSoundUrl(), sound.getName(), sound.getAuthor(), incoming, read, true);
		} else if (m.getBody() != null) {
			ChatManager.insertTextMessage(context, pid, groupId, vfcId, user, date, m.getBody(), incoming, read, true);
		}
	}

	private void handlePresence(Presence p) {
		if (p.getFrom() == null || Presence.Type.error.equals(p.getType())
				|| p.getExtension("x", "http://jabber.org/protocol/muc#user") != null) {
			return;
		}
		// MUC and error presences were dropped above. Presences from the own account end here.
		String from = XmppStringUtils.parseBareJid(p.getFrom());
		if (from.equals(myJid())) {
			return;
		}
		// A roster item carried in the presence updates the user before the online status is set.
		RosterItem item = p.getExtension("item", "toktv:protocol:extroster");
		if (item != null) {
			UserManager.updateFromRoster(context, item);
		}
		User user = userFromJid(from);
		if (user == null) {
			return;
		}
		switch (p.getType()) {
			case unavailable:
				UserManager.setOnline(context, user, false, false);
				break;
			case available:
				UserManager.setOnline(context, user, true, false);
				if (item != null || p.getExtension("x", "vcard-temp:x:update") == null) {
					break;
				}
				// A vCard photo hash: the roster item carries the picture's URL. Fall through.
			case subscribe:
			// Every path to the fetch below uses evenOffline false, so a presence handled while
			// NOT_CONNECTED or OFFLINE fetches nothing and only logs the failure.
			case subscribed:
			case unsubscribe:
			case unsubscribed:
				// The friend status lives in the extended roster; an incoming request turns it to
				// FROM there, which raises the prompt.
				fetchRosterItem(from, false, new Callback<RosterItem, Exception>() {
					@Override
					public void onSuccess(RosterItem result) {
						UserManager.updateFromRoster(context, result);
					}

					@Override
					public void onError(Exception error) {
						Log.w(TAG, "unable to refresh the roster item", error);
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Call signalling. The room's server, node and channel are what ConferenceManager calls roomid,
	 * token and channel.
	 */
	private void handleRoomEvent(RoomData room) {
		if (room == null) {
			return;
		}
		String me = myJid();
		String server = room.getServer();
		String channel = room.getChannel();
		// Claims and returns by others are reported as answers and declines. The user's own ones,
		// coming back, are skipped.
		for (RoomData.ClaimEntry claim : room.getClaims()) {
			User user = userFromJid(claim.getFrom());
			if (user != null && !user.getJidWithoutResource().equals(me)) {
				ConferenceManager.onUserAnswered(user, server, channel);
			}
		}
		for (RoomData.ReturnEntry ret : room.getReturns()) {
			User user = userFromJid(ret.getFrom());
			if (user != null && !user.getJidWithoutResource().equals(me)) {
				ConferenceManager.onUserDeclined(context, user, server, channel);
			}
		}
		// Any retract ends the call in that room, after the answers and declines above have been
		// reported.
		if (room.getRetracts().length > 0) {
			ConferenceManager.endCallByRoom(context, server, channel);
			return;
		}
		// Only a plain token list is an invitation.
		if (room.getClaims().length > 0 || room.getReturns().length > 0) {
			return;
		}
		User caller = null;
		Set<User> others = new HashSet<>();
		// The caller is whoever sent the token addressed to this user, and everyone else on either
		// side of any token is a participant. For example, A→me and A→B give caller A and others
		// {A, B}, a group call; A→me alone gives {A}, a one-to-one call.
		for (RoomData.TokenEntry token : room.getTokens()) {
			User from = userFromJid(token.getFrom());
			User to = userFromJid(token.getTo());
			if (to != null && to.getJidWithoutResource().equals(me)) {
				caller = from;
			}
			for (User u : new User[] { from, to }) {
				if (u != null && !u.getJidWithoutResource().equals(me)) {
					others.add(u);
				}
			}
		}
		// A room with no token addressed to this user starts nothing.
		if (caller == null) {
			return;
		}
		RoomData.JanusEntry janus = room.getJanus();
		String janusToken = janus != null ? janus.getToken() : null;
		boolean mix = janus != null && "mix".equals(janus.getMode());
		String[] ice = janus != null ? janus.getIceServers() : null;
		// One-to-one calls are queued while an activity is set and started directly otherwise.
		// Group calls are always queued.
		if (others.size() > 1) {
			ConferenceManager.queueGroupCall(context, others.toArray(new User[others.size()]), server, room.getPort(),
					room.getNode(), channel, janusToken, mix, ice);
		} else if (getActivity() != null) {
			ConferenceManager.queueCall(context, caller, server, room.getPort(), room.getNode(), channel, janusToken,
					mix, ice);
		} else {
			ConferenceManager.startCall(context, caller, server, room.getPort(), room.getNode(), channel, janusToken,
					mix, ice);
		}
	}

	private Activity getActivity() {
		synchronized (lock) {
			return activity;
		}
	}

	/* REQUESTS */

	private abstract static class Job<T> {
		/**
		 * The work that run performs. Any exception it throws reaches the callback's onError.
		 */
		abstract T call() throws Exception;
	}

	private <T> void run(final Callback<T, Exception> callback, final Job<T> job) {
		// Posts exactly one of onSuccess or onError to the main thread. With a null callback the
		// result is dropped and errors are only logged.
		requests.execute(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = job.call();
				} catch (Exception e) {
					fail(callback, e);
					return;
				}
				deliver(callback, result);
			}
		});
	}

	/**
	 * Sends an IQ over the current session (anonymous or not) and hands back the reply.
	 */
	private <T extends IQ> void send(final IQ iq, Callback<T, Exception> callback) {
		// Works on an anonymous session too, so it is usable before registration.
		run(callback, new Job<T>() {
			@Override
			T call() throws Exception {
				return query(awaitConnection(), iq);
			}
		});
	}

	private void sendVoid(final IQ iq, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				query(awaitConnection(), iq);
				return null;
			}
		});
	}

	private void sendStanza(final Stanza stanza, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				// Unlike send and sendVoid, this needs a user session, and it succeeds once the
				// stanza is written; no reply is awaited.
				awaitUserConnection().sendStanza(stanza);
				return null;
			}
		});
	}

	private <T> void deliver(final Callback<T, ?> callback, final T result) {
		// A null callback receives nothing.
		if (callback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(result);
				}
			});
		}
	}

	private <E extends Exception> void fail(final Callback<?, E> callback, final E error) {
		if (callback == null) {
			Log.w(TAG, "request failed", error);
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(error);
			}
		});
	}

	/* REGISTRATION (anonymous session) */

	public void registerEmail(String email, String firstName, String lastName,
			final Callback<RegistrationEmailResult, RegistrationEmailException> callback) {
		// Every error, whatever its kind, is wrapped in RegistrationEmailException. The wrapper
		// calls callback directly, so callback must not be null.
		send(new RegistrationEmailRequest(email, firstName, lastName), new Callback<RegistrationEmailResult, Exception>() {
			@Override
			public void onSuccess(RegistrationEmailResult result) {
				callback.onSuccess(result);
			}

			@Override
			public void onError(Exception error) {
				callback.onError(new RegistrationEmailException(error));
			}
		});
	}

	public void registerWithEmail(String email, String firstName, String lastName,
			Callback<RegistrationEmailResult, RegistrationEmailException> callback) {
		registerEmail(email, firstName, lastName, callback);
	}

	public void registerFacebook(String token, String privacy, Callback<FacebookRegistrationResult, Exception> callback) {
		send(new FacebookRegistrationRequest(token, privacy), callback);
	}

	public void registerWithFacebook(String token, String privacy,
			Callback<FacebookRegistrationResult, Exception> callback) {
		registerFacebook(token, privacy, callback);
	}

	public void registerAccessToken(String token,
			Callback<tv.tok.xmpp.accesstoken2.AccessTokenResult, Exception> callback) {
		send(new AccessTokenRequest(token), callback);
	}

	public void logRegistration(String privacy, Callback<Void, Exception> callback) {
		sendVoid(new EmailRegistration(privacy), callback);
	}

	public void logEmailRegistration(String privacy, Callback<Void, Exception> callback) {
		logRegistration(privacy, callback);
	}

	public void requestPasswordReset(User user, Callback<Void, Exception> callback) {
		sendVoid(new PasswordResetRequest(user, AppConfig.language), callback);
	}

	public void resetPassword(User user, Callback<Void, Exception> callback) {
		requestPasswordReset(user, callback);
	}

	public void linkFacebook(String token, Callback<Void, Exception> callback) {
		sendVoid(new FacebookLinkRequest(token), callback);
	}

	/* SERVICE TOKENS */

	public void requestAccessToken(String serviceId,
			Callback<tv.tok.xmpp.accesstoken.AccessTokenResult, Exception> callback) {
		send(new AccessTokenRetrieve(serviceId), callback);
	}

	public void revokeAccessToken(String serviceId, Callback<AccessTokenRevokeResult, Exception> callback) {
		send(new AccessTokenRevoke(serviceId), callback);
	}

	public void requestUploadToken(Callback<TokenResult, Exception> callback) {
		send(new TokenRequest(), callback);
	}

	/* ROSTER AND PROFILE */

	public void refreshRoster() {
		// The result syncs UserManager, and a failure is only logged.
		send(new ExtRosterRequest(), new Callback<ExtRosterResult, Exception>() {
			@Override
			public void onSuccess(ExtRosterResult result) {
				UserManager.syncRoster(context, result.getItems(), true);
			}

			@Override
			public void onError(Exception error) {
				Log.e(TAG, "unable to refresh the roster", error);
			}
		});
	}

	/**
	 * Without a session the request fails at once unless evenOffline, which opens one.
	 */
	public void fetchRosterItem(final String jid, final boolean evenOffline, Callback<RosterItem, Exception> callback) {
		run(callback, new Job<RosterItem>() {
			@Override
			RosterItem call() throws Exception {
				if (!evenOffline && (getConnectionStatus() == ConnectionStatus.NOT_CONNECTED
						|| getConnectionStatus() == ConnectionStatus.OFFLINE)) {
					throw new SmackException.NotConnectedException();
				}
				List<RosterItem> items = ((ExtRosterResult) query(awaitConnection(), new ExtRosterRequest(jid, false)))
						.getItems();
				// The first item of the reply, or null when the server returns none.
				return items == null || items.isEmpty() ? null : items.get(0);
			}
		});
	}

	public void sendFriendRequest(final User user, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				// Sent as an extended roster request for the user's bare JID with the flag true,
				// where fetchRosterItem passes false. The items in the reply update UserManager at
				// once.
				List<RosterItem> items = ((ExtRosterResult) query(awaitUserConnection(),
						new ExtRosterRequest(user.getJidWithoutResource(), true))).getItems();
				if (items != null) {
					for (RosterItem item : items) {
						UserManager.updateFromRoster(context, item);
					}
				}
				return null;
			}
		});
	}

	public void acceptUser(final User user, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				// Approves the user's subscription, then asks for theirs back, so presence can
				// flow both ways.
				c.sendStanza(presence(Presence.Type.subscribed, user));
				c.sendStanza(presence(Presence.Type.subscribe, user));
				return null;
			}
		});
	}

	public void rejectUser(User user, Callback<Void, Exception> callback) {
		sendStanza(presence(Presence.Type.unsubscribed, user), callback);
	}

	public void removeFriend(final User user, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				// Cancels both directions, then drops the local roster entry without waiting for a
				// reply from the server.
				c.sendStanza(presence(Presence.Type.unsubscribe, user));
				c.sendStanza(presence(Presence.Type.unsubscribed, user));
				UserManager.removeFromRoster(context, user.getJidWithoutResource());
				return null;
			}
		});
	}

	private static Presence presence(Presence.Type type, User user) {
		Presence p = new Presence(type);
		p.setTo(user.getJidWithoutResource());
		return p;
	}

	public void lookupUsername(String hash, Callback<HashSearchResult, Exception> callback) {
		send(new HashSearchRequest(hash), callback);
	}

	public void sendEmailInvite(String email, Callback<Void, Exception> callback) {
		sendVoid(new UserSearchRequest(email), callback);
	}

	/** The user's own and the device contacts' e-mails and phones, logged with the server. */
	public void logFriends(String[] emails, String[] phones, String[] friendEmails, String[] friendPhones) {
		sendVoid(new LogFriendsRequest(emails, phones, friendEmails, friendPhones), null);
	}

	/**
	 * The server answers with the fields it refuses; an answer without them means valid.
	 */
	public void validateProfile(final String firstName, final String lastName, final String nickname,
			Callback<ValidateProfileError[], Exception> callback) {
		run(callback, new Job<ValidateProfileError[]>() {
			@Override
			ValidateProfileError[] call() throws Exception {
				try {
					query(awaitUserConnection(), new SetProfile(firstName, lastName, nickname));
					return new ValidateProfileError[0];
				} catch (XMPPException.XMPPErrorException e) {
					ValidateProfileError[] errors = ProfileErrorUtils.extractErrors(e.getXMPPError());
					// An error without field errors is passed on as a failure, not as an empty
					// array.
					if (errors.length == 0) {
						throw e;
					}
					return errors;
				}
			}
		});
	}

	/**
	 * Names go through extroster#profile; the JPEG becomes the vCard photo, announced by its hash in
	 * presence.
	 */
	public void updateProfile(final String firstName, final String lastName, final String nickname,
			final byte[] jpeg, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				query(c, new SetProfile(firstName, lastName, nickname));
				if (jpeg != null) {
					VCardManager vcards = VCardManager.getInstanceFor(c);
					// The current vCard is loaded first, so only the photo changes and the other
					// fields are saved back.
					VCard vcard = vcards.loadVCard();
					vcard.setAvatar(jpeg, "image/jpeg");
					vcards.saveVCard(vcard);
					Presence presence = new Presence(Presence.Type.available);
					// The announced hash is the hex SHA-1 of these exact JPEG bytes, in the
					// vcard-temp:x:update form of XEP-0153.
					presence.addExtension(new VCardUpdateExtension(StringUtils.encodeHex(
							java.security.MessageDigest.getInstance("SHA-1").digest(jpeg))));
					c.sendStanza(presence);
				}
				return null;
			}
		});
	}

	public void getNotificationSettings(Callback<NotificationSettings, Exception> callback) {
		send(new GetNotificationSettingsRequest(), callback);
	}

	public void setNotificationSettings(Map<String, Boolean> settings, Callback<Void, Exception> callback) {
		sendVoid(new SetNotificationSettingsRequest(settings), callback);
	}

	public void registerPushToken(String token, Callback<Void, Exception> callback) {
		// afterLogin also calls this, with a null callback, on every login.
		sendVoid(new AddTokenIq(token), callback);
	}

	public void setCustomVariable(String name, String value) {
		// No callback, so a failure is only logged.
		sendVoid(new VarIq(name, value), null);
	}

	public void logAction(String type, Callback<LogActionResponse, Exception> callback) {
		send(new LogActionRequest(type), callback);
	}

	public void logAdvertising(LogAdvertisingEvent event, Map<String, String> params,
			Callback<LogAdvertisingResponse, Exception> callback) {
		send(new LogAdvertisingRequest(event, params), callback);
	}

	/* LOCATION */

	public void onLocationPermissionGranted() {
		updateLocation();
	}

	/**
	 * Reports the position, or that it may not be read (opted out or no permission).
	 */
	public void updateLocation() {
		// Runs with a null callback, so failures, including an anonymous session, are only logged.
		run(null, new Job<Void>() {
			@Override
			Void call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				boolean allowed = !AppConfig.locationOptOut
						&& (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
								== PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED);
				if (!allowed) {
					query(c, new LocationUnauthorizedRequest());
					return null;
				}
				// With a current user, GeoLocation is also asked, by user name. With no location
				// available from LocationHelper, nothing is sent to the server.
				User user = currentUser();
				if (user != null) {
					GeoLocation.requestGeolocation(context, user.getUsername());
				}
				Location location = LocationHelper.getBestLocation(context);
				if (location != null) {
					query(c, new LocationRequest(location.getLatitude(), location.getLongitude()));
				}
				return null;
			}
		});
	}

	/* CHAT MESSAGES (type 0 private, 1 group, 2 VFC) */

	private void sendChatMessage(String pid, String to, int type, String body, ExtensionElement ext,
			Callback<Void, Exception> callback) {
		// Type 0 sends a chat message and any other value a groupchat one, VFCs included.
		Message m = new Message(to, type == 0 ? Message.Type.chat : Message.Type.groupchat);
		// pid becomes the stanza id, which handleMessage checks against stored messages to skip
		// duplicates.
		if (pid != null) {
			m.setStanzaId(pid);
		}
		m.setBody(body);
		if (ext != null) {
			m.addExtension(ext);
		}
		sendStanza(m, callback);
	}

	public void sendTextMessage(String pid, String jid, int type, String text, Callback<Void, Exception> callback) {
		sendChatMessage(pid, jid, type, text, null, callback);
	}

	public void sendPictureMessage(String pid, String to, int type, String url, Integer width, Integer height,
			byte[] thumbnail, Callback<Void, Exception> callback) {
		// The URL also goes in the body. A null width or height is sent as 0.
		sendChatMessage(pid, to, type, url, new Attachment(new Attachment.ImageAttachment(url, null,
				width != null ? width : 0, height != null ? height : 0, thumbnail)), callback);
	}

	public void sendAudioMessage(String pid, String to, int type, String url, String mimeType, long duration,
			Callback<Void, Exception> callback) {
		// duration is cast to int, so values beyond the int range wrap.
		sendChatMessage(pid, to, type, url, new Attachment(new Attachment.AudioAttachment(url, mimeType, (int) duration)),
				callback);
	}

	public void sendSoundMessage(String pid, String jid, int type, String name, String author, String iconUrl,
			String soundUrl, Callback<Void, Exception> callback) {
		sendChatMessage(pid, jid, type, soundUrl, new Attachment(new Attachment.SoundAttachment(name, author, iconUrl,
				soundUrl)), callback);
	}

	public void sendDisplayedMarker(String jid, int type, String pid, Callback<Void, Exception> callback) {
		// No body and no stanza id of its own. pid names the message marked as displayed.
		sendChatMessage(null, jid, type, null, new DisplayedMarker(pid), callback);
	}

	/**
	 * History deletions go to the own account, so the archive and the other devices get them.
	 */
	public void clearHistory(final String jid, final boolean group, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				// When a message like this is received, handleMessage applies the extension with
				// the date from messageDate, whether it arrives live or from the archive.
				Message m = new Message(myJid(), Message.Type.chat);
				m.addExtension(new ClearHistoryExtension(group ? ClearHistoryExtension.Type.GROUPCHAT
						: ClearHistoryExtension.Type.CHAT, jid));
				c.sendStanza(m);
				return null;
			}
		});
	}

	public void deleteMessage(final String jid, final boolean group, final String pid,
			Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				// Takes the same self-addressed path as clearHistory. jid is the chat partner or
				// room, and pid is the message to delete.
				Message m = new Message(myJid(), Message.Type.chat);
				m.addExtension(new DeleteMessageExtension(group ? DeleteMessageExtension.Type.GROUPCHAT
						: DeleteMessageExtension.Type.CHAT, jid, pid));
				c.sendStanza(m);
				return null;
			}
		});
	}

	/* GROUP CHATS (MUC rooms, listed in the bookmarks) */

	private String nickname() {
		User user = currentUser();
		// Falls back to the session JID's local part when no user is stored. handleMessage maps
		// room senders back through getUserFromLocalPart.
		return user != null ? user.getEscapedUsername() : XmppStringUtils.parseLocalpart(myJid());
	}

	private MultiUserChat room(XMPPTCPConnection c, String room) {
		return MultiUserChatManager.getInstanceFor(c).getMultiUserChat(room);
	}

	/**
	 * Changes one bookmark; null name, timestamp or password keep the stored ones.
	 */
	private void updateBookmark(XMPPTCPConnection c, String room, String name, Date timestamp, boolean autojoin,
			String password) throws Exception {
		// The whole storage is read, and after one bookmark is changed it is written back whole.
		BookmarkStorage storage = ((PrivateStorageResult) query(c, new BookmarksPrivateDataGet())).getContent();
		if (storage == null) {
			storage = new BookmarkStorage();
		}
		for (BookmarkStorage.Bookmark b : storage.getBookmarks()) {
			if (room.equals(b.getJid())) {
				name = name != null ? name : b.getName();
				timestamp = timestamp != null ? timestamp : b.getTimestamp();
				password = password != null ? password : b.getPassword();
			}
		}
		// With no timestamp passed or stored, the server clock's date is used. The nick written is
		// always the current one.
		storage.addBookmark(room, name, timestamp != null ? timestamp : ServerClock.currentDate(), autojoin,
				nickname(), password);
		query(c, new BookmarksPrivateDataSet(storage));
	}

	/**
	 * Joins without room history (history comes from the archive) and reports to the room callback.
	 */
	private void joinNow(XMPPTCPConnection c, String room, String password, String subject, Date date) {
		Callback<Void, Exception> callback;
		try {
			MultiUserChat muc = room(c, room);
			// Skipping the join when already joined makes repeated calls after reconnection
			// harmless.
			if (!muc.isJoined()) {
				DiscussionHistory history = new DiscussionHistory();
				history.setMaxStanzas(0);
				muc.join(nickname(), password, history, REPLY_TIMEOUT);
			}
			// joinRoom always passes a subject (empty when none), so its joins also bookmark the
			// room with autojoin on, and an empty subject keeps the stored name. afterLogin passes
			// null and leaves the bookmarks alone.
			if (subject != null) {
				updateBookmark(c, room, subject.isEmpty() ? null : subject, date, true, password);
			}
			synchronized (lock) {
				callback = roomCallbacks.get(room);
			}
			// deliver ignores a null callback, so a room without one simply joins.
			deliver(callback, null);
		} catch (Exception e) {
			synchronized (lock) {
				callback = roomCallbacks.get(room);
			}
			if (callback != null) {
				fail(callback, e);
			} else {
				Log.e(TAG, "unable to join " + room, e);
			}
		}
	}

	/**
	 * The callback is told the outcome of the join, and again after every reconnection until it is
	 * set to null.
	 */
	public void setRoomCallback(String room, Callback<Void, Exception> callback) {
		synchronized (lock) {
			if (callback != null) {
				roomCallbacks.put(room, callback);
			} else {
				// Dropping the password too means afterLogin stops rejoining the room unless a
				// bookmark marks it autojoin.
				roomCallbacks.remove(room);
				roomPasswords.remove(room);
			}
		}
	}

	public void joinRoom(final String room, final String subject, final String password, final Date date,
			Callback<Void, Exception> callback) {
		synchronized (lock) {
			// Registered before the job runs, so a login that finishes meanwhile rejoins the room
			// too.
			roomCallbacks.put(room, callback);
			roomPasswords.put(room, password);
		}
		// run(null, …): a failure in awaitUserConnection is only logged, and the callback hears
		// only the outcome of joinNow.
		run(null, new Job<Void>() {
			@Override
			Void call() throws Exception {
				joinNow(awaitUserConnection(), room, password, StringUtils.isNullOrEmpty(subject) ? "" : subject, date);
				return null;
			}
		});
	}

	public void createGroup(final String subject, Callback<String, Exception> callback) {
		run(callback, new Job<String>() {
			@Override
			String call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				// The first MUC service found hosts the room, and its local part is a random UUID.
				List<String> services = MultiUserChatManager.getInstanceFor(c).getServiceNames();
				if (services.isEmpty()) {
					throw new Exception("no group chat service");
				}
				String room = java.util.UUID.randomUUID().toString() + "@" + services.get(0);
				MultiUserChat muc = room(c, room);
				muc.create(nickname());
				// An empty submitted form accepts the room's default configuration.
				muc.sendConfigurationForm(new org.jivesoftware.smackx.xdata.Form(
						org.jivesoftware.smackx.xdata.packet.DataForm.Type.submit));
				muc.changeSubject(subject);
				updateBookmark(c, room, subject, ServerClock.currentDate(), true, null);
				return room;
			}
		});
	}

	public void changeSubject(final String room, final String subject, Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				room(c, room).changeSubject(subject);
				updateBookmark(c, room, subject, null, true, null);
				return null;
			}
		});
	}

	public void addMember(final User user, final String room, final String subject,
			Callback<Void, Exception> callback) {
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				MultiUserChat muc = room(awaitUserConnection(), room);
				// Membership comes first, then the invite. The subject travels as the reason,
				// which the invitee's invitation listener passes to ChatManager.joinGroupChat.
				muc.grantMembership(user.getJidWithoutResource());
				muc.invite(user.getJidWithoutResource(), subject);
				return null;
			}
		});
	}

	/**
	 * Leaving keeps the bookmark with autojoin off, which is how the other devices learn of it.
	 */
	public void leaveRoom(final String room, Callback<Void, Exception> callback) {
		// The callback and password are dropped first, so a reconnection during the leave doesn't
		// rejoin the room through roomPasswords.
		setRoomCallback(room, null);
		run(callback, new Job<Void>() {
			@Override
			Void call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				MultiUserChat muc = room(c, room);
				if (muc.isJoined()) {
					muc.leave();
				}
				updateBookmark(c, room, null, null, false, null);
				return null;
			}
		});
	}

	private Collection<MUCUser> roomMembers(XMPPTCPConnection c, String room) throws Exception {
		Map<String, MUCUser> members = new LinkedHashMap<>();
		// Queried in the order owner, admin, member, and a user keeps the first entry found, so an
		// owner also listed as a member stays MODERATOR. Items with no JID, or one that can't be
		// resolved, are skipped.
		for (String affiliation : new String[] { "owner", "admin", "member" }) {
			MUCAdmin reply = query(c, new MucAffiliationRequest(room, affiliation));
			for (MUCItem item : reply.getItems()) {
				User user = item.getJid() != null ? userFromJid(item.getJid()) : null;
				if (user != null && !members.containsKey(user.getJidWithoutResource())) {
					members.put(user.getJidWithoutResource(), new MUCUser(user,
							"member".equals(affiliation) ? MUCUser.Role.PARTICIPANT : MUCUser.Role.MODERATOR));
				}
			}
		}
		return members.values();
	}

	public void getRoomMembers(final String room, Callback<Collection<MUCUser>, Exception> callback) {
		run(callback, new Job<Collection<MUCUser>>() {
			@Override
			Collection<MUCUser> call() throws Exception {
				return roomMembers(awaitUserConnection(), room);
			}
		});
	}

	public void fetchMembers(String room, Callback<Collection<MUCUser>, Exception> callback) {
		getRoomMembers(room, callback);
	}

	/* CALLS, GROUP PHOTO, VFC */

	public void inviteToConference(final User[] users, final String node, final String game,
			Callback<TokensResult, Exception> callback) {
		run(callback, new Job<TokensResult>() {
			@Override
			TokensResult call() throws Exception {
				XMPPTCPConnection c = awaitUserConnection();
				return query(c, new InviteIQ(myJid(), users, node, game));
			}
		});
	}

	/**
	 * Like the call requests below, this goes through sendVoid, which waits for any session,
	 * anonymous included, and reports only success or error.
	 */
	public void claimRoom(User owner, String node, String channel, String server, Callback<Void, Exception> callback) {
		sendVoid(new ClaimIQ(owner, node, channel, server), callback);
	}

	public void retractInvite(User user, String node, String channel, String server,
			Callback<Void, Exception> callback) {
		sendVoid(new RetractIQ(user, node, channel, server), callback);
	}

	public void sendLeaveRoom(String node, String channel, String server, Callback<Void, Exception> callback) {
		sendVoid(new ReturnIQ(node, channel, server), callback);
	}

	public void changeRoomState(String server, String channel, String soundUrl, Callback<Void, Exception> callback) {
		sendVoid(new RoomSoundIQ(server, channel, soundUrl), callback);
	}

	public void requestGroupPhoto(String channel, MatchInfo matchInfo, Callback<GroupPhotoResult, Exception> callback) {
		send(new GroupPhotoRequest(channel, matchInfo), callback);
	}

	public void persistVfc(String jid, Callback<Void, Exception> callback) {
		sendVoid(new VfcPersistIq(jid), callback);
	}
}
