/*
 * Runs one conference media session on a TOKWebRTC instance: start2 configures and starts it, a
 * nested listener turns its peer and state events into a roster of users and video views, and
 * every change reaches the registered JanusListeners as runnables posted to the main thread. The
 * users list is shared by the listener callbacks and guarded by synchronizing on itself. rtc is
 * null before start2 and after stop, and the video and proximity calls do nothing while it is
 * null. Mute state lives in audioMuted and is pushed to rtc both when it changes and when
 * publishing becomes ready.
 */
package tv.tok.conference;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.MediaStream;

import tv.tok.AppConfig;
import tv.tok.conference.janus.TOKJanusPeer;
import tv.tok.conference.janus.TOKWebRTC;
import tv.tok.session.SessionManager;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;

class JanusController {

	private static final String TAG = AppConfig.logTag + ".JanusController";

	/**
	 * Listener callbacks are always posted to this main-looper handler, whatever thread the rtc
	 * events arrive on.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface JanusListener {

		void onUserAdded(User user);

		void onUserRemoved(User user);

		void onAudioChanged(boolean isAudioRunning);

		void onVideoAdded(User user, TextureView view);

		void onVideoRemoved(User user, TextureView view);

		void onReady();

	}

	private class JanusWebRtcListener implements TOKWebRTC.EventListener {
		final JanusController owner = JanusController.this;

		@Override
		public void onPublishReady(TOKWebRTC sender) {
			AppConfig.logDebug(TAG, "tokWebRTCDidPublishAudio");

			// apply the current audio flag now that publishing is ready
			if (owner.rtc != null) {
				owner.rtc.setMuted(owner.audioMuted);
			}
		}

		@Override
		public void onPublishGone(TOKWebRTC sender) {
			AppConfig.logDebug(TAG, "tokWebRTCDidUnpublishAudio");
		}

		@Override
		public void onSubscriberAdded(TOKWebRTC sender, MediaStream stream, TOKJanusPeer peer) {
			AppConfig.logDebug(TAG, "tokWebRTCDidAddAudioStream: " + peer);
			// Only peers whose isIncoming is false are added as users; the feed id is tried as a
			// JID first and, on InvalidJidException, as a local part, and a null or failed lookup
			// adds nobody.
			if (!peer.isIncoming()) {

				final String feedId = peer.getFeedId();

				User user = null;

				try {
					user = UserManager.getUserFromJid(owner.context, feedId);
				} catch (InvalidJidException e) {
					// not a jid; fall back to a local part lookup
					try {
						user = UserManager.getUserFromLocalPart(owner.context, feedId);
					} catch (Exception e2) {
						// do nothing
					}
				}

				if (user != null) {
					owner.addUser(user);
				}
			}
		}

		@Override
		public void onPublisherStream(TOKWebRTC sender, MediaStream stream, TOKJanusPeer peer) {
			AppConfig.logDebug(TAG, "tokWebRTCDidAddVideoStream: " + peer);
		}

		@Override
		public void onSubscriberStreamRemoved(TOKWebRTC sender, MediaStream stream, TOKJanusPeer peer) {
			AppConfig.logDebug(TAG, "tokWebRTCDidRemoveAudioStream: " + peer);
			final String feedId = peer.getFeedId();
			// Removal checks only for an empty feed id, not isIncoming, so any peer whose feed id
			// resolves to a listed user removes that user.
			if (!StringUtils.isEmpty(feedId)) {

				User user = null;

				try {
					user = UserManager.getUserFromJid(owner.context, feedId);
				} catch (InvalidJidException e) {
					// not a jid; fall back to a local part lookup
					try {
						user = UserManager.getUserFromLocalPart(owner.context, feedId);
					} catch (Exception e2) {
						// do nothing
					}
				}

				if (user != null) {
					owner.removeUser(user);
				}
			}
		}

		@Override
		public void onStreamRemoved(TOKWebRTC sender, MediaStream stream, TOKJanusPeer peer) {
			AppConfig.logDebug(TAG, "tokWebRTCDidRemoveVideoStream: " + peer);
		}

		@Override
		public void onViewAdded(TOKWebRTC sender, TextureView local, TOKJanusPeer peer) {
			AppConfig.logDebug(TAG, "tokWebRTCDidPublishVideo");

			// An incoming peer's view is reported with a null user; other peers' views go out only
			// if their feed id resolves to a user.
			if (peer.isIncoming()) {
				owner.addVideo(null, local);
			} else {
				final String feedId = peer.getFeedId();

				User user = null;

				try {
					user = UserManager.getUserFromJid(owner.context, feedId);
				} catch (InvalidJidException e) {
					// not a jid; fall back to a local part lookup
					try {
						user = UserManager.getUserFromLocalPart(owner.context, feedId);
					} catch (Exception e2) {
						// do nothing
					}
				}

				if (user != null) {
					owner.addVideo(user, local);
				}
			}
		}

		@Override
		public void onViewRemoved(TOKWebRTC sender, TextureView local, TOKJanusPeer peer) {
			AppConfig.logDebug(TAG, "tokWebRTCDidUnpublishVideo");

			if (peer.isIncoming()) {
				owner.removeVideo(null, local);
			} else {
				final String feedId = peer.getFeedId();

				User user = null;

				try {
					user = UserManager.getUserFromJid(owner.context, feedId);
				} catch (InvalidJidException e) {
					// not a jid; fall back to a local part lookup
					try {
						user = UserManager.getUserFromLocalPart(owner.context, feedId);
					} catch (Exception e2) {
						// do nothing
					}
				}

				if (user != null) {
					owner.removeVideo(user, local);
				}
			}
		}

		@Override
		public void onVideoStarted(TOKWebRTC sender, String peerId) {
			// notify that the video has now started
			owner.notifyReady();
		}

		@Override
		public void onStateChanged(TOKWebRTC sender, TOKWebRTC.TOKWebRTCState currentState) {
			AppConfig.logDebug(TAG, "tokWebRTCDidChangeConnectionStatus: " + currentState);
			switch (currentState) {
				case TOKWebRTCStateInitializing:
					AppConfig.logDebug(TAG, "TOKJANUS: WEBSOCKET STARTING");
					break;
				case TOKWebRTCStateConnecting:
					AppConfig.logDebug(TAG, "TOKJANUS: WEBSOCKET CONNECTING");
					break;
				case TOKWebRTCStateReconnecting:
					AppConfig.logDebug(TAG, "TOKJANUS: WEBSOCKET RECONNECTING");
					break;
				case TOKWebRTCStateConnected:
					AppConfig.logDebug(TAG, "TOKJANUS: JANUS CONNECTED");
					break;
				case TOKWebRTCStateDisconnecting:
					AppConfig.logDebug(TAG, "TOKJANUS: DISCONNECTING");
					break;
				case TOKWebRTCStateDisconnected:
					AppConfig.logDebug(TAG, "TOKJANUS: DISCONNECTED");
					// A clean disconnect reports false to onAudioChanged and clears the roster.
					owner.notifyConnectionStatus(false);
					break;
				case TOKWebRTCStateErrorConnecting:
					AppConfig.logDebug(TAG, "TOKJANUS: ErrorConnecting");
					// A connection error reports true, then stop disconnects rtc and resets the
					// mute and ready flags; execution falls through to the ErrorDisconnecting log.
					owner.notifyConnectionStatus(true);
					owner.stop();
					// falls through
				case TOKWebRTCStateErrorDisconnecting:
					AppConfig.logDebug(TAG, "TOKJANUS: ErrorDisconnecting");
					break;
				default:
					break;
			}
		}
	}

	private Context context;

	/**
	 * Roster of users currently in the call; User.equals decides duplicates, and video and
	 * connection changes empty it.
	 */
	private final List<User> users = new ArrayList<>();
	private final List<JanusListener> listeners = new ArrayList<>();

	/**
	 * audioMuted is the wanted mute state, applied when it changes and again on publish ready;
	 * started is true once onReady has been sent for the current run.
	 */
	private boolean audioMuted = false;
	private TOKWebRTC rtc;
	private boolean started = false;

	private void addUser(final User user) {
		synchronized (users) {
			if (!users.contains(user)) {
				users.add(user);

				// The listener list is read only when the outer runnable runs on the main thread,
				// so a listener added before then still gets this user; removeUser instead reads
				// the list at once, under the lock.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (final JanusListener listener : listeners) {
							mainHandler.post(new Runnable() {
								public void run() {
									listener.onUserAdded(user);
								}
							});
						}
					}
				});
			}
		}
	}

	private void removeUser(final User user) {
		synchronized (users) {
			// remove returns true only for a listed user, so unknown users cause no callback.
			if (users.remove(user)) {
				for (final JanusListener listener : listeners) {
					mainHandler.post(new Runnable() {
						public void run() {
							listener.onUserRemoved(user);
						}
					});
				}
			}
		}
	}

	private void addVideo(final User nullUser, final TextureView videoView) {
		synchronized (users) {
			// Each video change empties the roster, so a user seen before is added and announced
			// again on the next subscriber event.
			users.clear();
			for (final JanusListener listener : listeners) {
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onVideoAdded(nullUser, videoView);
					}
				});
			}
		}
	}

	private void removeVideo(final User nullUser, final TextureView videoView) {
		synchronized (users) {
			users.clear();
			for (final JanusListener listener : listeners) {
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onVideoRemoved(nullUser, videoView);
					}
				});
			}
		}
	}

	private void notifyReady() {
		// One-shot until stop, pause or resume resets started: a second onVideoStarted in the same
		// run sends nothing.
		if (!started) {
			started = true;
			for (final JanusListener listener : listeners) {
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onReady();
					}
				});
			}
		}
	}

	private void notifyConnectionStatus(final boolean isAudioRunning) {
		synchronized (users) {
			users.clear();
			for (final JanusListener listener : listeners) {
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onAudioChanged(isAudioRunning);
					}
				});
			}
		}
	}

	void addListener(JanusListener listener) {
		// Duplicate registrations are ignored, so each listener gets one post per event.
		if (listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}

	public void start2(Context context,
					   String gateUrl,
					   int postIndex,
					   String jwt,
					   boolean mixAudio,
					   String[] rtcGates) {
		// A second start2 while rtc exists does nothing, so stop must come first to connect with
		// new parameters.
		if (rtc == null) {
			this.context = context;

			final User user = SessionManager.getCurrentUser();
			rtc = new TOKWebRTC();
			rtc.setContext(context);
			// With no current user, the session id falls back to a fixed anonymous id.
			rtc.setSessionId((user != null) ? user.getEscapedUsername() : "*anonymous*");

			rtc.setServerUrl("wss://" + gateUrl + ":" + postIndex);
			rtc.setAuthToken(jwt);


			ArrayList<String> rtcGateServers = new ArrayList<>();
			// A null rtcGates array yields an empty ICE server list.
			if (rtcGates != null) {
				Collections.addAll(rtcGateServers, rtcGates);
			}
			rtc.setIceServers(rtcGateServers);

			if (mixAudio) {
				rtc.useMixAudio();
			} else {
				rtc.useAudioOnly();
			}

			JanusWebRtcListener rtcListener = new JanusWebRtcListener();
			rtc.setListener(rtcListener);
			// Publishing and subscribing are both set from AppConfig.videoSupported.
			rtc.publishEnabled = rtc.subscribeEnabled = AppConfig.videoSupported;
			rtc.start();
		}
	}

	public void stop() {
		if (rtc != null) {
			rtc.disconnect();
			rtc = null;
			// Resets the flags so the next start2 begins unmuted and onReady not yet fired.
			audioMuted = false;
			started = false;
		}
	}


	void setAudioMuted(boolean muted) {
		// Only a real change starts a thread, and that thread reads rtc when it runs; a change
		// made before start2 is therefore not sent then, but onPublishReady applies it once
		// publishing is ready.
		if (audioMuted != muted) {
			audioMuted = muted;

			new Thread(new Runnable() {
				@Override
				public void run() {
					if (rtc != null) {
						rtc.setMuted(audioMuted);
					}
				}
			}).start();
		}
	}

	void resume() {
		if (rtc != null) {
			// Clearing started lets the re-enqueued video peer fire onReady again when its video
			// starts.
			started = false;
			rtc.enqueueVideoPeer();
		}
	}

	void pause() {
		if (rtc != null) {
			// Pause also clears started, so the next onVideoStarted after resume sends onReady.
			rtc.removeVideoPeer();
			started = false;
		}
	}

	void refreshVideo() {
		if (rtc != null) {
			rtc.enableProximity();
		}
	}

	void stopPublishing() {
		if (rtc != null) {
			rtc.disableProximity();
		}
	}

	/**
	 * Returns the wanted state, which may not yet have reached rtc while the mute thread is
	 * pending.
	 */
	boolean isAudioMuted() {
		return this.audioMuted;
	}
}
