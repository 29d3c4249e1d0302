/*
 * Shows one chat's messages from a loader cursor and lets the user send text, a chosen picture, a
 * chosen sound, or a voice message recorded while the mic is held. editorStatus is the single
 * state that decides which input views and buttons are visible, and every change to it goes
 * through setEditorStatus. The connection flag and chat updates come from listeners registered in
 * onResume, and onPause removes them along with the open-chat mark. attachmentPanel is non-null
 * only while the panel is open, and that state makes back presses and activity results go to the
 * panel first.
 */
package tv.tok.ui.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.ImageEncoder;
import tv.tok.emojicon.EmojiconPicker;
import tv.tok.emojicon.EmojiconsPopup;
import tv.tok.emojicon.emoji.Emojicon;
import tv.tok.permission.PermissionHelper;
import tv.tok.sound.SoundPlayer;
import tv.tok.ui.chatmanagement.GroupChatOptionsActivity;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;
import tv.tok.util.KeyboardUtils;
import tv.tok.view.ImageView;
import tv.tok.xmpp.TokTvClient;

/**
 * Chat screen for a private or group chat, given by the "chatId" extra. Like VFCActivity, the
 * editor shows one of text, picture, sound or a recorded voice message, and send is enabled only
 * with content and a live connection.
 */
public class ChatActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ChatManager.ChatUpdateListener, ChatAttachmentPanel.AttachmentListener, ChatAudioRecorderView.RecordingListener {

    /**
     * EMPTY and TEXT both show the text field. PICTURE, SOUND and AUDIO each hide it and show one
     * attachment view instead.
     */
    private enum EditorStatus {
        EMPTY, TEXT, PICTURE, SOUND, AUDIO
    }

    /**
     * Read from the intent. A missing extra gives -1, and onCreate then closes the screen.
     */
    private int chatId;
    private Chat chat;
    private ChatMessageAdapter messageAdapter;
    private ListView messageList;
    private EditText messageInput;
    private ChatPictureView pictureAttach;
    private ChatSoundView soundAttach;
    private ChatAudioRecorderView recorder;
    private ImageView emojiButton, cancelButton, attachButton, micButton, sendButton;
    private View dimmerView;
    private FrameLayout bottomArea;
    private ChatAttachmentPanel attachmentPanel;
    private EmojiconsPopup emojiPopup;
    private EditorStatus editorStatus;
    private boolean connected;
    /**
     * Tells onLoadFinished whether this is the first cursor, which scrolls to the end, or a later
     * one, which keeps the scroll position.
     */
    private boolean initialLoadDone;
    /**
     * These fields hold the last selected image until it is sent or cleared. clearAttachment nulls
     * only pictureUri.
     */
    private Uri pictureUri;
    private int pictureWidth, pictureHeight, pictureOrientation;
    /**
     * Four strings in order: streamUrl, streamKey, audioUrl, audioKey. They are passed to
     * sendSoundMessage in that order.
     */
    private String[] sound;

    private final TokTvClient.StatusListener connectionListener = new TokTvClient.StatusListener() {
        @Override
        public void onConnectionStatusChanged(TokTvClient.ConnectionStatus status) {
            // Any status other than CONNECTED turns sending off.
            connected = TokTvClient.ConnectionStatus.CONNECTED == status;
            updateSendButton();
        }
    };

    public ChatActivity() {
        super(R.layout.toktv_activity_chat);
    }

    public static void open(Activity activity, User user) {
        start(activity, user);
    }

    public static void startChat(Activity activity, User user) {
        start(activity, user);
    }

    /**
     * The private chat with the user is created if it does not exist yet.
     */
    public static void start(Context context, User user) {
        // If ChatManager returns no chat, nothing is opened.
        Chat chat = ChatManager.getPrivateChat(context, user, true);
        if (chat != null) {
            openGroup(context, chat.getId());
        }
    }

    public static void openGroup(Context context, int chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chatId", chatId);
        IntentLauncher.startActivityWithOrientation(context, intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume and onPause have the same guard, and both use the chat and views that are set
        // up below.
        if (isRecreating()) return;

        chatId = getIntent().getIntExtra("chatId", -1);
        // A negative id skips the lookup and leaves chat null.
        chat = chatId < 0 ? null : ChatManager.getChatById(this, chatId);
        if (chat == null) {
            Log.e(AppConfig.logTag, "ChatActivity launched with invalid chatId parameter (" + chatId + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setHomeUpEnabled(true);

        messageAdapter = new ChatMessageAdapter(this, chat);
        messageList = (ListView) findViewById(R.id.toktv_chat_messages);
        // Normal transcript mode, together with stacking from the bottom, keeps the newest message
        // at the bottom. The list scrolls to new messages only when the end is already in view.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setStackFromBottom(true);
        messageList.setAdapter(messageAdapter);

        dimmerView = findViewById(R.id.toktv_chat_dimmer);
        bottomArea = (FrameLayout) findViewById(R.id.toktv_chat_bottomarea);
        pictureAttach = (ChatPictureView) findViewById(R.id.toktv_chat_attach_picture);
        soundAttach = (ChatSoundView) findViewById(R.id.toktv_chat_attach_sound);
        recorder = (ChatAudioRecorderView) findViewById(R.id.toktv_chat_audio_recorder);
        recorder.setListener(this);

        messageInput = (EditText) findViewById(R.id.toktv_chat_message_edit);
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return sendText();
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Typing only switches between EMPTY and TEXT. While an attachment is shown the
                // field is hidden, and its changes leave the status alone.
                if (editorStatus == EditorStatus.EMPTY || editorStatus == EditorStatus.TEXT) {
                    setEditorStatus(s.toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);
                }
            }
        });

        emojiButton = (ImageView) findViewById(R.id.toktv_chat_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiPopup();
            }
        });
        emojiPopup = new EmojiconsPopup(getWindow().getDecorView().findViewById(android.R.id.content), this);
        emojiPopup.setUp();
        emojiPopup.setOnSoftKeyboardListener(new EmojiconsPopup.PopupListener() {
            @Override
            public void onKeyboardSizeChanged(int height) {
            }

            @Override
            public void onDismiss() {
                // The popup is dismissed only if it is still showing, and the button icon is reset
                // to match.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                    emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
                }
            }
        });
        emojiPopup.setOnEmojiconClickedListener(new EmojiconPicker.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                int start = messageInput.getSelectionStart();
                int end = messageInput.getSelectionEnd();
                // With no cursor the emoji is appended at the end. Otherwise it replaces the
                // selection; the ends are ordered first because selection start can be greater
                // than end.
                if (start < 0) {
                    messageInput.append(emojicon.getEmoji());
                } else {
                    messageInput.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
                }
            }
        });
        emojiPopup.setOnBackspaceClickedListener(new EmojiconsPopup.BackspaceListener() {
            @Override
            public void onBackspace(View v) {
                // Sends a delete key event marked as coming from the soft keyboard, so the field
                // removes a character or the selection, as the keyboard's own backspace does.
                messageInput.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            }
        });

        cancelButton = (ImageView) findViewById(R.id.toktv_chat_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAttachment();
            }
        });
        attachButton = (ImageView) findViewById(R.id.toktv_chat_attachment);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel opens only once storage permission is granted. A denial does nothing.
                PermissionHelper.requestStorageWithRationale(ChatActivity.this, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        openAttachments();
                    }

                    @Override
                    public void onDenied() {
                    }
                });
            }
        });
        micButton = (ImageView) findViewById(R.id.toktv_chat_mic);
        micButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A press starts recording, and a release or cancel stops it after a delay.
                    // Returning true keeps the rest of the touch events coming to this listener.
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        recorder.stopRecordingDelayed();
                        return true;
                }
                return false;
            }
        });
        sendButton = (ImageView) findViewById(R.id.toktv_chat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // editorStatus starts as null, so setting EMPTY here passes the equality check in
        // setEditorStatus and applies the initial visibility.
        initialLoadDone = false;
        connected = false;
        setEditorStatus(EditorStatus.EMPTY);
        // Loader id 0 is the only loader here. Its cursors arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);

        TokTvAnalyticsHelper.trackScreenView(this, Chat.Type.GROUP.equals(chat.getType()) ? "Group Chat" : "Chat");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRecreating()) return;
        // Reloads the chat before listening, so changes made while paused appear. If the chat was
        // removed meanwhile, the screen finishes.
        onChatUpdated(ChatManager.getChatById(this, chatId));
        ChatManager.addOpenChat(chat);
        ChatManager.addChatUpdateListener(chatId, this);
        TokTvClient.getInstance().addStatusListener(connectionListener, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isRecreating()) return;
        // Audio stops when the screen is left: both the SoundPlayer call and recorder.stopActive
        // run before the listeners are removed.
        SoundPlayer.stop(4);
        recorder.stopActive();
        if (emojiPopup.isShowing()) {
            emojiPopup.dismiss();
            emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
        }
        // Listeners are removed in the reverse order of their registration in onResume.
        TokTvClient.getInstance().removeStatusListener(connectionListener);
        ChatManager.removeChatUpdateListener(chatId, this);
        ChatManager.removeOpenChat(chat);
    }

    @Override
    public void onBackPressed() {
        // If the attachment panel is open, back only closes it and the screen stays.
        if (attachmentPanel != null) {
            closeAttachments();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The panel consumes the results it started. Everything else goes to the default handling.
        if (attachmentPanel != null && attachmentPanel.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null update means the chat is gone and closes the screen. Group chats open their options
     * from the title.
     */
    @Override
    public void onChatUpdated(Chat updated) {
        if (updated == null) {
            finish();
            return;
        }
        chat = updated;
        messageAdapter.setChat(chat);
        // A chat with no name gets an empty title.
        setTitle(chat.getName() != null ? chat.getName() : "");
        // Only group chats get a title click listener. It is set again on every update.
        if (Chat.Type.GROUP.equals(chat.getType())) {
            setTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, GroupChatOptionsActivity.class);
                    intent.putExtra("chatId", chatId);
                    IntentLauncher.startActivityWithOrientation(ChatActivity.this, intent);
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The messages loader for this chat, created with the argument 100.
        return ChatManager.createMessagesLoader(this, chatId, 100);
    }

    /**
     * The first load jumps to the newest message; later loads keep the rows in view when older
     * messages are added above.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int countBefore = messageList.getCount();
        final int positionBefore = messageList.getFirstVisiblePosition();
        messageAdapter.swapCursor(data);
        final int countAfter = messageList.getCount();
        if (!initialLoadDone) {
            initialLoadDone = true;
            if (countAfter > 0) messageList.setSelection(countAfter - 1);
        } else {
            // Rows added above shift the position by the change in count. For example, 100 rows
            // with row 10 first visible, then 120 rows, selects row 30, which is the same message.
            // A result outside the list leaves the position as it was.
            final int positionAfter = countAfter - countBefore + positionBefore;
            if (positionAfter >= 0 && positionAfter < countAfter) messageList.setSelection(positionAfter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        messageAdapter.swapCursor(null);
    }

    @Override
    public void onImageSelected(Uri uri, int width, int height, int orientation) {
        // The panel closes before the picture appears. Size and orientation are kept so the image
        // can be encoded at send time.
        closeAttachments();
        pictureUri = uri;
        pictureWidth = width;
        pictureHeight = height;
        pictureOrientation = orientation;
        pictureAttach.setPicture(uri, width, height, orientation);
        setEditorStatus(EditorStatus.PICTURE);
    }

    @Override
    public void onSoundSelected(String streamUrl, String streamKey, String audioUrl, String audioKey) {
        closeAttachments();
        // Only the stream URL and key are used for the preview. All four strings go into the
        // message.
        sound = new String[]{streamUrl, streamKey, audioUrl, audioKey};
        soundAttach.setSource(streamUrl, streamKey);
        setEditorStatus(EditorStatus.SOUND);
    }

    @Override
    public void onDismissed() {
        closeAttachments();
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onRecordingStarted() {
        setEditorStatus(EditorStatus.AUDIO);
    }

    @Override
    public void onRecordingFinished() {
        // A finished recording with no file returns to the text editor. If there is a file, the
        // send button is recomputed so it can turn on.
        if (recorder.getRecordingFile() == null) clearAttachment();
        else updateSendButton();
    }

    @Override
    public void onRecordingCancelled() {
        clearAttachment();
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackStopped() {
    }

    /**
     * Recording needs the microphone; without it the permission is asked and the press ignored.
     */
    private void startRecording() {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            // No callback is passed, so after granting the permission the user has to press the
            // mic again.
            PermissionHelper.requestMicrophoneWithRationale(this, null);
            return;
        }
        // Recording starts only from an empty editor, and only when the recorder reports it is
        // ready.
        if (editorStatus != EditorStatus.EMPTY || !recorder.isReadyToRecord()) return;
        try {
            recorder.startRecording(chat);
        } catch (Exception e) {
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
        }
    }

    private void send() {
        // Nothing is sent while disconnected.
        if (!connected) return;
        switch (editorStatus) {
            case TEXT:
                sendText();
                break;
            case PICTURE:
                // The picture values are copied into final locals because clearAttachment, which
                // nulls pictureUri, runs while the thread may still be reading them.
                final Uri uri = pictureUri;
                final int width = pictureWidth, height = pictureHeight, orientation = pictureOrientation;
                final Chat target = chat;
                // Encoding runs off the main thread; the editor is cleared at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = ImageEncoder.encodeScaled(ChatActivity.this, uri, width, height, orientation);
                        ChatManager.sendPictureMessage(ChatActivity.this, target, uri.toString(), width, height, orientation, data);
                    }
                }).start();
                clearAttachment();
                break;
            case SOUND:
                // sound holds the four strings set in onSoundSelected.
                ChatManager.sendSoundMessage(this, chat, sound[0], sound[1], sound[2], sound[3]);
                clearAttachment();
                break;
            case AUDIO:
                File file = recorder.getRecordingFile();
                // With no recording file the press does nothing, and the editor stays as it is.
                if (file == null) return;
                ChatManager.sendAudioMessage(this, chat, file.getAbsolutePath(), recorder.getRecordingType(), recorder.getRecordingDuration());
                // The sent message owns the file now, so clearing the recorder must keep it.
                recorder.setPreserveAudioFileOnClear(true);
                clearAttachment();
                // The flag is reset right after clearing, so later clears behave as they normally
                // do.
                recorder.setPreserveAudioFileOnClear(false);
                break;
        }
    }

    /**
     * Blank or over-1000-character text is not sent, and the editor action falls back to the
     * default handling.
     */
    private boolean sendText() {
        final String text = messageInput.getText().toString().trim();
        // For example, 1001 characters after trimming stay in the field and are not sent.
        if (text.length() == 0 || text.length() > 1000 || !connected) return false;
        // The field is emptied before sending, and the text watcher then sets the editor back to
        // EMPTY.
        messageInput.setText("");
        ChatManager.sendTextMessage(this, chat, text);
        return true;
    }

    private void clearAttachment() {
        pictureAttach.reset();
        soundAttach.reset();
        recorder.clear();
        pictureUri = null;
        sound = null;
        // Returns to TEXT if text is still in the hidden field, and to EMPTY otherwise.
        setEditorStatus(messageInput.getText().toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);
    }

    private void toggleEmojiPopup() {
        if (!emojiPopup.isShowing()) {
            // With the keyboard already open the popup shows at once. Otherwise the field is
            // focused, the keyboard is requested, and showAtBottomPending is used instead.
            if (emojiPopup.isKeyboardOpen()) {
                emojiPopup.showAtBottom();
            } else {
                messageInput.setFocusableInTouchMode(true);
                messageInput.requestFocus();
                emojiPopup.showAtBottomPending();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
            }
            // The button shows the keyboard icon while the popup is up, and the emoji icon once it
            // is dismissed.
            emojiButton.setImageResource(R.drawable.toktv_chat_keyboard);
        } else {
            emojiPopup.dismiss();
            emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
        }
    }

    private void openAttachments() {
        // Only one panel can be open at a time. Opening while one is shown does nothing.
        if (attachmentPanel != null) return;
        KeyboardUtils.hideKeyboard(messageInput);
        attachmentPanel = new ChatAttachmentPanel(this);
        attachmentPanel.setListener(this);
        // The panel spans the full width of the bottom area. The dimmer behind it closes the panel
        // when tapped.
        bottomArea.addView(attachmentPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        bottomArea.setVisibility(View.VISIBLE);
        dimmerView.setVisibility(View.VISIBLE);
        dimmerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAttachments();
            }
        });
        TokTvAnalyticsHelper.trackScreenView(this, "Chat Attachments");
    }

    private void closeAttachments() {
        if (attachmentPanel == null) return;
        // Nulling the field first marks the panel as closed, which onBackPressed and
        // onActivityResult check.
        attachmentPanel = null;
        dimmerView.setOnClickListener(null);
        dimmerView.setVisibility(View.GONE);
        bottomArea.setVisibility(View.GONE);
        bottomArea.removeAllViews();
    }

    private void updateSendButton() {
        // For example, in AUDIO while still recording there is no file yet, so send stays off
        // until onRecordingFinished calls back here.
        boolean enabled = connected && (editorStatus == EditorStatus.TEXT || editorStatus == EditorStatus.PICTURE
                || editorStatus == EditorStatus.SOUND || (editorStatus == EditorStatus.AUDIO && recorder.getRecordingFile() != null));
        sendButton.setEnabled(enabled);
        // A disabled send button is shown at a quarter of full opacity.
        sendButton.setAlpha(enabled ? 1f : 0.25f);
    }

    /**
     * Shows exactly one input view, and the emoji button only for text, the cancel button for
     * attachments.
     */
    private void setEditorStatus(EditorStatus status) {
        // Setting the same status again does nothing. The connection listener and
        // onRecordingFinished call updateSendButton directly for that reason.
        if (editorStatus == status) return;
        editorStatus = status;
        boolean text = status == EditorStatus.EMPTY || status == EditorStatus.TEXT;
        messageInput.setVisibility(text ? View.VISIBLE : View.GONE);
        pictureAttach.setVisibility(status == EditorStatus.PICTURE ? View.VISIBLE : View.GONE);
        soundAttach.setVisibility(status == EditorStatus.SOUND ? View.VISIBLE : View.GONE);
        // INVISIBLE, not GONE, so the recorder stays laid out and ready to record.
        recorder.setVisibility(status == EditorStatus.AUDIO ? View.VISIBLE : View.INVISIBLE);
        emojiButton.setVisibility(text ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(text ? View.GONE : View.VISIBLE);
        attachButton.setVisibility(status == EditorStatus.EMPTY ? View.VISIBLE : View.GONE);
        // The attach button shows only in EMPTY. The mic shows in EMPTY and also stays visible
        // during AUDIO.
        micButton.setVisibility(status == EditorStatus.EMPTY || status == EditorStatus.AUDIO ? View.VISIBLE : View.GONE);
        updateSendButton();
    }
}
