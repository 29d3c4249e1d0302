/*
 * Chat list cell that shows one audio attachment and lets the user play, stop, upload, download or
 * cancel it. addContent inflates the layout and finds the views; bindContent and
 * setOnLongClickListener use those views, so it must run first. bindContent maps the message's
 * direction, status and local file to one of five attachment states. setAttachmentStatus then
 * picks the single visible control and attaches either the SoundPlayer playback listener or the
 * progress listener registered under "cm-" plus the message id. unbindContent clears the state and
 * detaches both listeners, so a recycled cell stops hearing events for its old message.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.sound.SoundPlayer;
import tv.tok.progress.EventRegistry;
import tv.tok.view.CircularProgressBar;

/**
 * Lint's check for the standard View constructors is suppressed because the only constructor takes
 * an activity, a direction and an avatar flag.
 */
@SuppressLint("ViewConstructor")
class ChatCell_Audio extends ChatCell {

    /**
     * OK means a local file exists and can be played. SENDING and RECEIVING mean a transfer is
     * running and show cancel. CAN_SEND is an outgoing message in error and shows upload.
     * CAN_RECEIVE is a file that is neither local nor queued and shows download.
     */
    private enum AttachmentStatus {
        OK,
        RECEIVING,
        SENDING,
        CAN_RECEIVE,
        CAN_SEND,
        ;
    }

    /**
     * Null until the first bind and again after unbindContent, so the next setAttachmentStatus
     * call is never skipped as a duplicate.
     */
    private AttachmentStatus attachmentStatus;

    private Message.Content.Audio audioContent;
    /**
     * Package-private because ProgressUpdate writes progress into it from outside this class.
     */
    CircularProgressBar transferProgress;
    private ImageView cancelButton;
    private ImageView downloadButton;
    private ImageView uploadButton;
    private ImageView playButton;
    private ImageView stopButton;
    private ChatAudioPlayerSliderView playerSlider;
    private TextView durationView;
    private TextView errorView;
    private View cellView;

    /**
     * A single instance per cell, so the add and remove calls on EventRegistry pass the same
     * object.
     */
    private final CellProgressListener progressListener = new CellProgressListener(this);
    /**
     * Only this listener ever shows the play or stop button, so in the OK state the controls stay
     * hidden until SoundPlayer reports a playing change. The slider returns to 0 both on start and
     * on stop.
     */
    private final SoundPlayer.SoundListener playbackListener = new SoundPlayer.SoundListener() {
        @Override
        public void onPlayingChanged(boolean playing) {
            if(playing) {
                showOnly(stopButton);
                playerSlider.setPlaying(true);
                playerSlider.setSliderPosition(0);
            } else {
                showOnly(playButton);
                playerSlider.setPlaying(false);
                playerSlider.setSliderPosition(0);
            }
            playerSlider.setPlaying(playing);
        }
        @Override
        public void onProgress(float progress, float duration) {
            // Only values in (0, duration] are applied, which also skips a zero duration and so
            // avoids dividing by it. For example, progress 1.5 and duration 6 put the slider at
            // 0.25.
            if(progress > 0 && progress <= duration) {
                playerSlider.setSliderPosition(progress / duration);
            }
        }
    };

    public ChatCell_Audio(final Activity activity, final Message.Direction direction, final boolean showAvatar) {
        super(activity, direction, showAvatar);
    }

    /**
     * The early return keeps a rebind with an unchanged state from registering listeners again and
     * resetting the progress bar.
     */
    private void setAttachmentStatus(final AttachmentStatus status) {
        if(status == attachmentStatus)
            return;

        attachmentStatus = status;

        // showOnly(null) hides all five buttons here; the playback listener then reveals play or
        // stop.
        if(attachmentStatus == AttachmentStatus.OK) {
            transferProgress.setProgress(0f);
            showOnly(null);
            startPlayback();
        } else if(attachmentStatus == AttachmentStatus.SENDING || attachmentStatus == AttachmentStatus.RECEIVING) {
            stopPlayback();
            registerProgressListener();
            transferProgress.setProgress(0f);
            showOnly(cancelButton);
        } else if(attachmentStatus == AttachmentStatus.CAN_SEND) {
            stopPlayback();
            registerProgressListener();
            transferProgress.setProgress(0f);
            showOnly(uploadButton);
        } else if(attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
            stopPlayback();
            registerProgressListener();
            transferProgress.setProgress(0f);
            showOnly(downloadButton);
        }
    }

    /**
     * The key must match the one built in unregisterProgressListener, or the listener stays
     * attached. Without a message, nothing is registered.
     */
    private void registerProgressListener() {
        if(message != null) {
            EventRegistry.addListener("cm-" + message.getId(), progressListener);
        }
    }

    private void unregisterProgressListener() {
        if(message != null) {
            EventRegistry.removeListener("cm-" + message.getId(), progressListener);
        }
    }

    /**
     * The first argument 4 and the local path must be the same pair used in stopPlayback for the
     * removal to match.
     */
    private void startPlayback() {
        if(audioContent != null) {
            SoundPlayer.addFileListener(4, audioContent.getLocalPath(), playbackListener);
        }
    }

    private void stopPlayback() {
        if(audioContent != null) {
            SoundPlayer.removeFileListener(4, audioContent.getLocalPath(), playbackListener);
        }
    }

    /**
     * Each button is visible only if it is the very view passed in. Passing null hides all five,
     * and transferProgress is never touched.
     */
    private void showOnly(final View view) {
        cancelButton.setVisibility(cancelButton == view ? ImageView.VISIBLE : ImageView.GONE);
        uploadButton.setVisibility(uploadButton == view ? ImageView.VISIBLE : ImageView.GONE);
        downloadButton.setVisibility(downloadButton == view ? ImageView.VISIBLE : ImageView.GONE);
        playButton.setVisibility(playButton == view ? ImageView.VISIBLE : ImageView.GONE);
        stopButton.setVisibility(stopButton == view ? ImageView.VISIBLE : ImageView.GONE);
    }


    /**
     * A muted or zero volume only produces a toast warning; playback still starts.
     */
    private void onPlayClick() {
        if(audioContent != null && audioContent.getLocalPath() != null) {
            final int volume = SoundPlayer.getStreamVolume(activity, 4);
            if(volume <= 0) {
                Toast.makeText(activity, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
            }
            SoundPlayer.playFile(activity, 4, audioContent.getLocalPath());
        }
    }

    private void onStopClick() {
        if(audioContent != null && audioContent.getLocalPath() != null) {
            SoundPlayer.stop(4);
        }
    }

    /**
     * While sending, a loader dialog is shown and cancelMessage runs ResendAction, which deletes
     * the message; ResendCallback later closes the dialog. While receiving, the cancel callback
     * moves the cell back to CAN_RECEIVE, which differs from RECEIVING and so is applied. In any
     * other state the click does nothing.
     */
    private void onCancelClick() {
        if(attachmentStatus == AttachmentStatus.SENDING) {
            transferProgress.setProgress(0f);
            cancelButton.setVisibility(ImageView.GONE);
            final LoaderDialog dialog = new LoaderDialog(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
            dialog.show();
            ChatManager.cancelMessage(message, new ResendAction(this, dialog));
        } else if(attachmentStatus == AttachmentStatus.RECEIVING) {
            transferProgress.setProgress(0f);
            cancelButton.setVisibility(ImageView.GONE);
            ChatManager.cancelMessage(message, new Runnable() {
                @Override
                public void run() {
                    setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
                }
            });
        }
    }

    /**
     * Only the upload button is hidden here; attachmentStatus itself stays CAN_SEND.
     */
    private void onUploadClick() {
        if(attachmentStatus == AttachmentStatus.CAN_SEND) {
            transferProgress.setProgress(0f);
            uploadButton.setVisibility(ImageView.GONE);
            ChatManager.retryMessage(activity, chat, message);
        }
    }

    private void onDownloadClick() {
        if(attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
            // The state switches to RECEIVING before the download starts, so the cancel button and
            // the progress listener are in place when progress arrives.
            setAttachmentStatus(AttachmentStatus.RECEIVING);
            ChatManager.downloadMessageContent(activity, chat, message);
        }
    }

    /**
     * MULTIPLY tints the button images by the given color, while the progress ring gets the color
     * directly.
     */
    private void applyColor(final int color) {
        transferProgress.setBorderColor(color);
        transferProgress.setProgressColor(color);
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        cancelButton.setColorFilter(filter);
        downloadButton.setColorFilter(filter);
        uploadButton.setColorFilter(filter);
        playButton.setColorFilter(filter);
        stopButton.setColorFilter(filter);
    }

    /**
     * API 23 and later use the theme-aware getColor overload; older releases fall back to the
     * single-argument form.
     */
    private int getColorCompat(final int id) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(id, null);
        }
        return getResources().getColor(id);
    }

    @Override
    protected void addContent(final LinearLayout contentPane) {

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating with attachToRoot false still yields layout params from this parent, which are
        // adjusted and then passed to contentPane explicitly.
        cellView = inflater.inflate(R.layout.toktv_view_chat_cell_audio, this, false);

        transferProgress = (CircularProgressBar)cellView.findViewById(R.id.toktv_chat_attachment_audio_transfer_progress);
        cancelButton = (ImageView)cellView.findViewById(R.id.toktv_chat_attachment_audio_cancel);
        downloadButton = (ImageView)cellView.findViewById(R.id.toktv_chat_attachment_audio_download);
        uploadButton = (ImageView)cellView.findViewById(R.id.toktv_chat_attachment_audio_upload);
        playButton = (ImageView)cellView.findViewById(R.id.toktv_chat_attachment_audio_play);
        stopButton = (ImageView)cellView.findViewById(R.id.toktv_chat_attachment_audio_stop);
        playerSlider = (ChatAudioPlayerSliderView)cellView.findViewById(R.id.toktv_chat_attachment_audio_player_slider);
        durationView = (TextView)cellView.findViewById(R.id.toktv_chat_attachment_audio_duration);

        // Incoming cells align to the start. Outgoing cells align to the end and also get
        // errorView, so errorView stays null for incoming cells. Any other direction adds no view
        // at all.
        if(direction == Message.Direction.IN) {
            applyColor(getColorCompat(R.color.toktv_chat_audio_in_fg));
            playerSlider.setSliderColor(getColorCompat(R.color.toktv_chat_audio_in_fg));
            final LayoutParams cellParams = (LayoutParams)cellView.getLayoutParams();
            cellParams.gravity = Gravity.START;
            contentPane.addView(cellView, cellParams);
        } else if(direction == Message.Direction.OUT) {
            applyColor(getColorCompat(R.color.toktv_chat_audio_out_fg));
            playerSlider.setSliderColor(getColorCompat(R.color.toktv_chat_audio_out_fg));
            final LayoutParams cellParams = (LayoutParams)cellView.getLayoutParams();
            cellParams.gravity = Gravity.END;
            contentPane.addView(cellView, cellParams);
            errorView = (TextView)inflater.inflate(R.layout.toktv_view_chat_cell_error, this, false);
            final LayoutParams errorParams = (LayoutParams)errorView.getLayoutParams();
            errorParams.gravity = Gravity.END;
            contentPane.addView(errorView, errorParams);
        }
        durationView.setTextColor(foregroundColor);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                onPlayClick();
            }
        });
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                onStopClick();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                onCancelClick();
            }
        });
        uploadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                onUploadClick();
            }
        });
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                onDownloadClick();
            }
        });
    }

    /**
     * The child buttons have click listeners and handle touches themselves; forwarding lets a long
     * press anywhere in the cell reach the same listener. transferProgress must already exist, so
     * addContent has to have run.
     */
    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        transferProgress.setOnLongClickListener(listener);
        cancelButton.setOnLongClickListener(listener);
        downloadButton.setOnLongClickListener(listener);
        uploadButton.setOnLongClickListener(listener);
        playButton.setOnLongClickListener(listener);
        stopButton.setOnLongClickListener(listener);
    }

    @Override
    protected void bindContent() {
        final Message.Status status = message.getStatus();
        // An errored message gets errorColor multiplied into the bubble background; every other
        // status gets backgroundColor.
        cellView.getBackground().setColorFilter(new PorterDuffColorFilter(status == Message.Status.ERROR ? errorColor : backgroundColor, PorterDuff.Mode.MULTIPLY));
        // The cast assumes every message bound to this cell carries audio content.
        audioContent = (Message.Content.Audio)message.getContent();
        final String localFile = audioContent.getLocalPath() != null
                ? audioContent.getLocalPath()
                : null;

        transferProgress.setProgress(0f);
        // Outgoing WIP maps to SENDING and outgoing ERROR to CAN_SEND. Every other case, including
        // all incoming messages, is decided by the local file: with a file the state is OK;
        // without one it is RECEIVING if ChatManager has the message queued, otherwise
        // CAN_RECEIVE.
        if(direction == Message.Direction.OUT && status == Message.Status.WIP) {
            setAttachmentStatus(AttachmentStatus.SENDING);
        } else if(direction == Message.Direction.OUT && status == Message.Status.ERROR) {
            setAttachmentStatus(AttachmentStatus.CAN_SEND);
        } else {
            if (localFile == null) {
                if(ChatManager.isMessageQueued(message)) {
                    setAttachmentStatus(AttachmentStatus.RECEIVING);
                } else {
                    setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
                }
            } else {
                setAttachmentStatus(AttachmentStatus.OK);
            }
        }

        // The duration is in milliseconds and rounded to whole seconds. For example, 75400 ms
        // becomes 75 s, shown as "01:15", and 59600 ms rounds to "01:00". Minutes are not capped,
        // so 3725 s shows "62:05".
        final long duration = audioContent.getDuration();
        if(duration > 0) {
            final int durationSecs = (int)Math.round(duration / 1000.0);
            durationView.setVisibility(durationView.VISIBLE);
            durationView.setText(String.format(Locale.getDefault(), "%02d:%02d", durationSecs / 60, durationSecs % 60));
        } else {
            durationView.setVisibility(durationView.GONE);
            durationView.setText("");
        }

        // Only outgoing cells have errorView. On error, tapping the whole cell retries sending.
        // Otherwise the click listener is cleared so a recycled cell does not retry a different
        // message.
        if(errorView != null) {
            if(status == Message.Status.ERROR && direction == Message.Direction.OUT) {
                errorView.setText(R.string.toktv_chat_status_error);
                errorView.setVisibility(TextView.VISIBLE);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ChatManager.retryMessage(activity, chat, message);
                    }
                });
            } else {
                errorView.setText("");
                errorView.setVisibility(TextView.GONE);
                setOnClickListener(null);
            }
        }
    }

    @Override
    protected void unbindContent() {
        // Clearing the state must come first, so the next bind re-applies even an identical state.
        // Both removals use the message and audio content still held from this bind.
        attachmentStatus = null;
        unregisterProgressListener();
        stopPlayback();
    }

}
