/*
 * Chat screen for one VFC conversation. onCreate looks up the chat from the "vfcId" extra and
 * finishes with an error toast if the extra is missing or unknown. It then binds the message list
 * to a cursor loader and wires the text input, emoji popup, attachment button and send button. The
 * editor row has four EditorStatus states, and setEditorStatus fades between the text input, the
 * picture preview and the sound preview and sets whether there is content to send; the connection
 * listener supplies the other half of the send-button rule. Chat and connection listeners are
 * registered in onResume and removed in onPause.
 */
package tv.tok.ui.vfc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.AppConfig;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.emojicon.EmojiconPicker;
import tv.tok.emojicon.EmojiconsPopup;
import tv.tok.emojicon.emoji.Emojicon;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.SessionManager;
import tv.tok.sound.SoundPlayer;
import tv.tok.ui.chat.ChatPictureView;
import tv.tok.ui.chat.ChatSoundView;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.ImageView;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.view.anim.SlideDirection;
import tv.tok.view.anim.SlideOut;
import tv.tok.view.anim.ViewAnimation;
import tv.tok.xmpp.TokTvClient;

public class VFCActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Numeric id taken from chat.getId(); it keys the update-listener registration and the message
	 * loader, while the string extra is only used for the initial lookup.
	 */
	private int chatId;
	private ListView messageList;
	EditText messageInput;
	private ChatPictureView pictureAttach;
	private ChatSoundView soundAttach;
	private ImageView emojiButton;
	private ImageView attachButton;
	private ImageView sendButton;
	private ImageView cancelButton;

	private EmojiconsPopup emojiPopup;

	/**
	 * Package-visible so ChatLoadListener can hand it each updated chat.
	 */
	ChatMessageAdapter messageAdapter;
	/**
	 * Container for the attachment panel; AttachOpenListener fills it and slides it in, and
	 * closeAttachments slides it out and empties it.
	 */
	FrameLayout bottomArea;

	AttachmentPanel attachmentView;
	/**
	 * True while the panel is open; back presses and activity results are routed to the panel only
	 * while this is set.
	 */
	boolean attachmentsOpen;

	private boolean initialLoadDone;
	private EditorStatus editorStatus;
	/**
	 * The send button is enabled only when this and connected are both true.
	 */
	private boolean hasContent;
	private boolean connected;

	/**
	 * Fade animations still running on editor views; guarded by its own lock and emptied by
	 * clearAnimations, so each state change cancels the previous transition before starting its
	 * own.
	 */
	private final List<ViewAnimation> animators = new ArrayList<>();
	
	View dimmerView;

	/**
	 * Panel callbacks: picking a sound or an image shows the matching preview in the editor and
	 * then closes the panel, and a close request just closes it.
	 */
	class AttachmentCallback implements AttachmentPanel.AttachmentListener {
		@Override
		public void onItemSelected(String key, String id, String url, String picture) {
			showSoundAttachment(key, id, url, picture);
			closeAttachments();
		}

		@Override
		public void onImageSelected(Uri uri, int width, int height, int size) {
			showPictureAttachment(uri, width, height, size);
			closeAttachments();
		}

		@Override
		public void onClosed() {
			closeAttachments();
		}
	}

	/**
	 * Shows the sound preview and rebinds cancel and send to this sound; the values are captured
	 * by the listeners, so send delivers exactly the selected sound, and both paths end in
	 * clearSoundAttachment to return to text editing.
	 */
	private void showSoundAttachment(final String key, final String id, final String url, final String picture) {
		soundAttach.setSource(key, id);
		((AppCompatImageView) cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearSoundAttachment();
			}
		});
		((AppCompatImageView) sendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChatManager.sendSoundMessage(VFCActivity.this, chat, key, id, url, picture);
				clearSoundAttachment();
			}
		});
		setEditorStatus(EditorStatus.SOUND);
	}

	/**
	 * Same flow for a picture, except that send goes through PictureSendClickListener so encoding
	 * runs off the UI thread.
	 */
	private void showPictureAttachment(final Uri uri, final int width, final int height, final int size) {
		pictureAttach.setPicture(uri, width, height, size);
		((AppCompatImageView) cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearPictureAttachment();
			}
		});
		((AppCompatImageView) sendButton).setOnClickListener(new PictureSendClickListener(this, uri, width, height, size));
		setEditorStatus(EditorStatus.PICTURE);
	}

	/**
	 * Returns to text editing: the status comes from the trimmed input (for example "   " gives
	 * EMPTY), and the send button is rebound to sendMessage, undoing the rebinding done by the
	 * attachment previews.
	 */
	private void resetEditor() {
		setEditorStatus(messageInput.getText().toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);
		((AppCompatImageView) sendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
	}

	private void clearSoundAttachment() {
		resetEditor();
		soundAttach.reset();
	}
	
	private void toggleEmojiPopup() {
		// With the keyboard already up the popup is shown at once; otherwise the input must take
		// focus and the popup is left pending while the soft keyboard is requested.
		if (!emojiPopup.isShowing()) {
			if (emojiPopup.isKeyboardOpen()) {
				emojiPopup.showAtBottom();
			}
			else {
				messageInput.setFocusableInTouchMode(true);
				messageInput.requestFocus();
				emojiPopup.showAtBottomPending();

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
				}
			}

			// The icon shows what the next tap switches back to: the keyboard while emojis are
			// open, the emoji face otherwise.
			emojiButton.setImageResource(R.drawable.toktv_chat_keyboard);
		}
		else {
			emojiPopup.dismiss();
			emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
		}
	}

	public VFCActivity() {
		super(R.layout.toktv_activity_vfc);
	}

	public static void start(Activity activity, String vfcId) {
		Intent intent;
		// Users who are not logged in, and the "vfc.location.permission" id, are sent to
		// VFCFakeActivity instead of this screen; both paths pass the id under "vfcId".
		if (!SessionManager.isLoggedIn() || "vfc.location.permission".equals(vfcId)) {
			intent = new Intent(activity, VFCFakeActivity.class);
			intent.putExtra("vfcId", vfcId);
		}
		else {
			intent = new Intent(activity, VFCActivity.class);
			intent.putExtra("vfcId", vfcId);
		}

		IntentLauncher.startActivityWithOrientation(activity, intent);
	}

	private tv.tok.chat.ChatManager.ChatUpdateListener chatListener;
	Chat chat;

	private TokTvClient.StatusListener connectionListener;
	private class ConnectionListener implements TokTvClient.StatusListener {
		@Override
		public void onConnectionStatusChanged(TokTvClient.ConnectionStatus status) {
			// Any status other than CONNECTED disables sending, even when there is content.
			connected = TokTvClient.ConnectionStatus.CONNECTED == status;
			updateSendButton();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isRecreating()) return;

		final String chatId = getIntent().getStringExtra("vfcId");
		if (StringUtils.isNullOrEmpty(chatId)) {
			Log.e(AppConfig.logTag, "VFCActivity launched without vfcId parameter");
			Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// An unknown id yields null here and ends the screen the same way as a missing extra.
		chat = ChatManager.getVfcChat(this, chatId, false);
		if (chat == null) {
			Log.e(AppConfig.logTag, "VFCActivity launched with invalid vfcId parameter (" + chatId + ")");
			Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		this.chatId = chat.getId();

		setHomeUpEnabled(true);

		chatListener = new ChatLoadListener(this);
		connectionListener = new ConnectionListener();

		dimmerView = findViewById(R.id.toktv_vfc_dimmer);
		messageAdapter = new ChatMessageAdapter(this, chat);

		messageList = (ListView) findViewById(R.id.toktv_vfc_messages);
		// Normal transcript mode together with stacking from the bottom keeps the newest message
		// in view and only auto-scrolls when the user is already at the end of the list.
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		messageList.setStackFromBottom(true);
		messageList.setAdapter(messageAdapter);

		messageInput = (EditText) findViewById(R.id.toktv_chat_message_edit);
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning sendMessage's result leaves the editor action unhandled when the text
				// is empty or too long.
				return sendMessage();
			}
		});
		messageInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void afterTextChanged(Editable s) {
				// Every edit re-derives EMPTY or TEXT; setEditorStatus ignores a status that has
				// not changed, so typing does not restart the fade animations.
				setEditorStatus(s.toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);
			}
		});

		pictureAttach = (ChatPictureView) findViewById(R.id.toktv_chat_attach_picture);
		soundAttach = (ChatSoundView) findViewById(R.id.toktv_chat_attach_sound);

		bottomArea = (FrameLayout) findViewById(R.id.toktv_chat_bottomarea);

		emojiButton = (ImageView) findViewById(R.id.toktv_chat_emoji);
		((AppCompatImageView) emojiButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEmojiPopup();
			}
		});
		((AppCompatImageView) emojiButton).setVisibility(View.VISIBLE);

		emojiPopup = new EmojiconsPopup(getWindow().getDecorView().findViewById(android.R.id.content), this);
		emojiPopup.setUp();
		emojiPopup.setOnSoftKeyboardListener(new EmojiconsPopup.PopupListener() {
			@Override
			public void onKeyboardSizeChanged(int i) {

			}

			@Override
			public void onDismiss() {
				// Restores the emoji icon when the popup is dismissed from outside the toggle.
				if (emojiPopup.isShowing()) {
					emojiPopup.dismiss();
					emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
				}
			}
		});
		emojiPopup.setOnEmojiconClickedListener(new EmojiconPicker.OnEmojiconClickedListener() {
			@Override
			public void onEmojiconClicked(final Emojicon emojicon) {
				if (messageInput == null || emojicon == null) return;

				final int start = messageInput.getSelectionStart();
				final int end = messageInput.getSelectionEnd();
				// A negative start means the input has no cursor, so the emoji is appended;
				// otherwise it replaces the selection, using min and max because a selection can
				// run backwards (start 7, end 3 replaces characters 3 to 7).
				if (start < 0) {
					messageInput.append(emojicon.getEmoji());
				}
				else {
					messageInput.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
				}
			}
		});
		emojiPopup.setOnBackspaceClickedListener(new EmojiconsPopup.BackspaceListener() {
			@Override
			public void onBackspace(View v) {
				// A synthesized soft-keyboard DEL makes the input delete exactly as a real
				// backspace would, including removing a selected range.
				final KeyEvent keyEvent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				messageInput.dispatchKeyEvent(keyEvent);
			}
		});

		attachButton = (ImageView) findViewById(R.id.toktv_chat_attachment);
		((AppCompatImageView) attachButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAttachPermission();
			}
		});
		
		sendButton = (ImageView) findViewById(R.id.toktv_chat_send);
		((AppCompatImageView) sendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendMessage();
			}
		});

		cancelButton = (ImageView) findViewById(R.id.toktv_chat_cancel);

		// Starts in EMPTY with nothing open, matching the empty input, so the first text change
		// moves to TEXT through setEditorStatus.
		initialLoadDone = false;
		attachmentView = null;
		attachmentsOpen = false;
		hasContent = false;
		connected = false;
		editorStatus = EditorStatus.EMPTY;

		// Loader 0 feeds onLoadFinished with the message cursor for chatId.
		getSupportLoaderManager().initLoader(0, null, this);

		// A chat that is not yet stored is persisted and given its welcome message here, so the
		// welcome message is only added on the first open.
		if (!chat.isPersisted()) {
			ChatManager.persistVfc(this, chat);
			ChatManager.insertVfcWelcomeMessage(this, chat);
		}

		// Location is requested unless it is already granted or the app config opts out of it.
		if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && !AppConfig.locationOptOut) {
			PermissionHelper.requestLocationWithRationale(this, null);
		}

		TokTvAnalyticsHelper.trackScreenView(this, "VFC - Chat");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isRecreating()) return;

		// Calling the listener directly applies the current chat's title and subtitle before any
		// update arrives.
		chatListener.onChatUpdated(chat);
		ChatManager.addOpenChat(chat);
		ChatManager.addChatUpdateListener(chatId, chatListener);

		final TokTvClient client = TokTvClient.getInstance();
		client.addStatusListener(connectionListener, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isRecreating()) return;

		SoundPlayer.stop(4);

		final TokTvClient client = TokTvClient.getInstance();
		// Undoes the onResume registrations so that no updates reach a paused screen.
		client.removeStatusListener(connectionListener);

		ChatManager.removeChatUpdateListener(chatId, chatListener);
		ChatManager.removeOpenChat(chat);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open attachment panel and only leaves the screen when nothing is
		// open.
		if (attachmentsOpen) {
			closeAttachments();
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The panel gets the first chance at results only while open; anything it does not handle
		// goes to the base class.
		if (attachmentsOpen && attachmentView.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return ChatManager.createMessagesLoader(this, chatId, 100);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Captures the count and the top position before the swap so the view can stay on the same
		// message when older rows are added above it.
		final int countBefore = messageList.getCount();
		final int positionBefore = messageList.getFirstVisiblePosition();

		messageAdapter.swapCursor(data);

		final int countAfter = messageList.getCount();

		// On the first load the list jumps to the last message; later loads keep the current
		// position.
		if (!initialLoadDone) {
			initialLoadDone = true;
			if (countAfter > 0) {
				messageList.setSelection(messageList.getCount() - 1);
			}
		}
		else {
			// The top position moves by the number of added rows, e.g. 100 rows at position 10
			// growing to 103 gives 103 - 100 + 10 = 13; results outside the list leave the
			// selection alone.
			final int positionAfter = countAfter - countBefore + positionBefore;
			if (positionAfter >= 0 && positionAfter < countAfter) {
				messageList.setSelection(positionAfter);
			}
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		messageAdapter.swapCursor(null);
	}

	/**
	 * Sends the trimmed input and returns true only when something was sent; empty text or text
	 * over 1000 characters is left in place and false is returned.
	 */
	private boolean sendMessage() {
		final String text = messageInput.getText().toString().trim();
		if (text.length() == 0) return false;
		if (text.length() > 1000) return false;

		// Clearing the input also triggers the text watcher, which moves the editor back to EMPTY.
		messageInput.setText("");
		ChatManager.sendTextMessage(this, chat, text);

		return true;
	}

	final void clearPictureAttachment() {
		resetEditor();
		pictureAttach.reset();
	}

	final void closeAttachments() {
		if (attachmentsOpen) {
			// State is cleared before animating, so repeated calls while closing do nothing.
			attachmentsOpen = false;
			attachmentView = null;

			dimmerView.setOnClickListener(null);
			FadeOut.create(dimmerView, 300L, new AccelerateInterpolator(), null, null).start();
			SlideOut.create(bottomArea, SlideDirection.BOTTOM, 300L, new AccelerateInterpolator(), null, new ViewAnimation.EndListener() {
				@Override
				public void onEnd(@SuppressWarnings("UnusedParameters") ViewAnimation animator, boolean cancelled) {
					// Runs whether or not the slide was cancelled; it hides the area and discards
					// the panel so the next open builds a fresh one.
					bottomArea.setVisibility(View.GONE);
					bottomArea.removeAllViews();
				}
			}).start();
		}
	}

	private void updateSendButton() {
		((AppCompatImageView) sendButton).setEnabled(hasContent && connected);
		sendButton.setAlpha(hasContent && connected ? 1f : 0.25f);
	}

	private void setHasContent(boolean value) {
		hasContent = value;
		updateSendButton();
	}

	private void setAttachButtonVisible(boolean value) {
		attachButton.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	private void setEditorStatus(EditorStatus newStatus) {
		// Each state picks which input view and which side button stay visible: text states show
		// the input and emoji button, attachment states show their preview and the cancel button,
		// and only EMPTY shows the attach button.
		if (editorStatus == newStatus) return;
		editorStatus = newStatus;

		switch (editorStatus) {
			case EMPTY:
				clearAnimations();
				setAttachButtonVisible(true);
				setHasContent(false);
				animateInput(messageInput);
				animateButtons(emojiButton);
				break;

			case TEXT:
				clearAnimations();
				setAttachButtonVisible(false);
				setHasContent(true);
				animateInput(messageInput);
				animateButtons(emojiButton);
				break;

			case PICTURE:
				clearAnimations();
				setAttachButtonVisible(false);
				setHasContent(true);
				animateInput(pictureAttach);
				animateButtons(cancelButton);
				break;

			case SOUND:
				clearAnimations();
				setAttachButtonVisible(false);
				setHasContent(true);
				animateInput(soundAttach);
				animateButtons(cancelButton);
				break;
		}
	}

	private void clearAnimations() {
		synchronized (animators) {
			while (animators.size() > 0) {
				// Each animation is removed before it is cancelled; Java locks are reentrant, so
				// an end listener that runs inside cancel on this thread can still take the lock
				// and finds nothing left to remove.
				final ViewAnimation animator = animators.remove(0);
				animator.cancel();
			}
		}
	}

	private void animateInput(final View input) {
		// Exactly one of the three input views is the target, so it fades in (if hidden) while the
		// other two fade out (if shown).
		animateVisibility(messageInput, input);
		animateVisibility(pictureAttach, input);
		animateVisibility(soundAttach, input);
	}

	private void animateButtons(final View button) {
		animateVisibility(emojiButton, button);
		animateVisibility(cancelButton, button);
	}

	/**
	 * Fades out a shown view that is not the chosen one, fades in a hidden view that is, and
	 * leaves a view already in the right state alone.
	 */
	private void animateVisibility(final View target, final View visible) {
		synchronized (animators) {
			if (target.getVisibility() == View.VISIBLE) {
				if (target != visible) {
					final ViewAnimation animator = FadeOut.create(target, null, new ViewAnimation.EndListener() {
						@Override
						public void onEnd(ViewAnimation animator, boolean cancelled) {
							synchronized (animators) {
								animators.remove(animator);
							}

							// A cancelled fade-out keeps the view visible, so the next state's
							// transition starts from what is actually on screen.
							if (!cancelled) {
								target.setVisibility(View.GONE);
							}
						}
					});

					animators.add(animator);
					animator.start();
				}
			}
			else {
				if (target == visible) {
					final ViewAnimation animator = FadeIn.create(target, null, new ViewAnimation.EndListener() {
						@Override
						public void onEnd(ViewAnimation animator, boolean cancelled) {
							synchronized (animators) {
								animators.remove(animator);
							}
						}
					});

					animators.add(animator);
					animator.start();
				}
			}
		}
	}

	private void requestAttachPermission() {
		// The panel opens only from the permission callback, so no attachment UI appears without
		// storage access.
		PermissionHelper.requestStorageWithRationale(this, new AttachOpenListener(this));
	}

	/**
	 * Editor row states: no text, typed text, picture preview and sound preview.
	 */
	private enum EditorStatus {
		EMPTY, TEXT, PICTURE, SOUND
	}
}
