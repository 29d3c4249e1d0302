/*
 * Renders a picture message as a chat cell, with a caption whose sender name is clickable and
 * coloured, a ChatPictureView, and an overlay showing progress with a cancel, upload or download
 * control. refresh reads the message's timestamp, direction and user, then bind builds the
 * caption, picks the picture size, chooses an attachment status and hands the picture and a
 * PictureCallback to the view. setAttachmentStatus keeps the overlay and the progress subscription
 * in step with that status. The subscription is keyed by message id, and progress reaches the bar
 * through AttachmentProgressListener and ProgressUpdater. unbind drops the subscription and user
 * listener and clears message, after which registration is skipped until a message is set again.
 */
package tv.tok.ui.vfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.permission.PermissionHelper;
import tv.tok.progress.EventRegistry;
import tv.tok.progress.ProgressListener;
import tv.tok.session.SessionManager;
import tv.tok.ui.chat.ChatPictureView;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.view.CircularProgressBar;

@SuppressLint("ViewConstructor")
class VFCChatCell_Picture extends ChatCellView implements UserManager.UserListener {
    /**
     * OK means a usable local uri; SENDING and RECEIVING are transfers in progress with a cancel
     * control; CAN_SEND and CAN_RECEIVE offer an upload retry or a download.
     */
    private enum AttachmentStatus { OK, RECEIVING, SENDING, CAN_RECEIVE, CAN_SEND }
    private TextView timestampView2;
    private TextView messageView;
    /**
     * Package-private because PictureCallback and PictureClickListener read it.
     */
    ChatPictureView pictureView;

    /**
     * Package-private because ProgressUpdater sets its progress from the posted runnable.
     */
    CircularProgressBar progressBar;
    private View cancelView;
    private View uploadView;
    private View downloadView;

    /**
     * Null after unbind, so the first setAttachmentStatus after a new bind never short-circuits on
     * its equality check.
     */
    private AttachmentStatus attachmentStatus;
    private DateFormat dateFormat;
    /**
     * Set by refresh just before bind; bind uses it to treat outgoing messages apart from incoming
     * ones.
     */
    private Message.Direction direction;
    private User user;

    /**
     * One listener per cell, reused across bindings; only the registration key changes with the
     * message.
     */
    private ProgressListener progressListener = new AttachmentProgressListener(this);

    public VFCChatCell_Picture(Activity activity) {
        super(activity);
        dateFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    /**
     * Rebuilds the cell from the message; called from refresh and again from onUserUpdated. Status
     * is read from the message field and content from the parameter, and both callers pass the
     * field.
     */
    private void bind(User user, Message message) {
        Message.Status status = this.message.getStatus();
        int nameColor = 0;
        String fullName = null;
        if (user != null) {
            fullName = user.getDisplayNameShort();
            nameColor = NameColorPicker.colorForUser(activity, user);
            // Updates come back through onUserUpdated, which rebinds the whole cell.
            UserManager.addUserListener(user, this);
            UserManager.loadUser(activity, user);
        }
        // With no user or an empty short name, only the plain caption is shown, with no spans and
        // no clickable name.
        if (StringUtils.isEmpty(fullName)) {
            messageView.setText(R.string.toktv_vfc_message_picture_caption);
        } else {
            int nameLength = fullName.length();
            // Example: name "Ann" gives "Ann " plus the caption; nameLength 3 makes the name spans
            // cover [0,3), and the action colour covers [3,end), including the space.
            String fullMessage = fullName + " " + activity.getString(R.string.toktv_vfc_message_picture_caption);
            SpannableString spanString = new SpannableString(fullMessage);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Tapping the name passes the bound user to notifyUserChanged.
                    notifyUserChanged(user);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Not calling super skips the default link colour and underline, so the name
                    // keeps its ForegroundColorSpan colour.
                    ds.setUnderlineText(false);
                }
            };

            spanString.setSpan(clickableSpan, 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(nameColor), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanString.setSpan(new ForegroundColorSpan(ResourceCompat.getColorCompat(activity, R.color.toktv_vfc_action_fg)),
                nameLength, fullMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            messageView.setText(spanString);
            // Without LinkMovementMethod the ClickableSpan would receive no taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Message.Content.Picture pictureContent = (Message.Content.Picture) message.getContent();
        String remoteUrl = pictureContent.getRemoteUrl();
        String linkUrl = pictureContent.getLinkUrl();
        Uri uri = null;
        int width = 0;
        int height = 0;
        int rotation = 0;

        // A parse failure leaves uri null, which the status choice below treats like an absent
        // local file.
        if (pictureContent.getLocalUrl() != null) {
            try {
                uri = Uri.parse(pictureContent.getLocalUrl());
            } catch (Exception e) {
                // ignore
            }
        }

        // Local dimensions win and are the only source of rotation; remote ones are used only when
        // a local side is missing, and rotation then stays 0.
        if (pictureContent.getLocalWidth() != null && pictureContent.getLocalHeight() != null) {
            width = pictureContent.getLocalWidth();
            height = pictureContent.getLocalHeight();
            rotation = pictureContent.getLocalRotation() != null ? pictureContent.getLocalRotation() : 0;
        } else if (pictureContent.getRemoteWidth() != null && pictureContent.getRemoteHeight() != null) {
            width = pictureContent.getRemoteWidth();
            height = pictureContent.getRemoteHeight();
        }

        // Any non-positive side or a rotation not a multiple of 90 (for example 45) replaces all
        // three values with the maximum picture dimensions and rotation 0; -90 passes because -90
        // % 90 is 0.
        if (width < 1 || height < 1 || (rotation % 90) != 0) {
            width = Math.round(activity.getResources().getDimension(R.dimen.toktv_chat_picture_max_width));
            height = Math.round(activity.getResources().getDimension(R.dimen.toktv_chat_picture_max_height));
            rotation = 0;
        }

        // Clears the previous binding's callback before the new one is set below; progress
        // restarts at 0 for this binding.
        pictureView.setListener(null);
        progressBar.setProgress(0);

        //noinspection ConstantConditions
        if (direction == Message.Direction.OUT && status == Message.Status.WIP) {
            // Outgoing WIP and ERROR are checked before the uri, so an outgoing picture with a
            // local file still shows sending or retry. Otherwise a missing uri means receiving if
            // ChatManager has the message queued, or a download offer if not.
            setAttachmentStatus(AttachmentStatus.SENDING);
        } else if (direction == Message.Direction.OUT && status == Message.Status.ERROR) {
            setAttachmentStatus(AttachmentStatus.CAN_SEND);
        } else if (uri == null) {
            if (ChatManager.isMessageQueued(this.message)) {
                setAttachmentStatus(AttachmentStatus.RECEIVING);
            } else {
                setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
            }
        } else {
            setAttachmentStatus(AttachmentStatus.OK);
        }

        // Created after the uri and link are final; PictureCallback installs the tap handling only
        // once the picture reports it has loaded.
        pictureView.setListener(new PictureCallback(this, remoteUrl, linkUrl, uri));
        pictureView.setPicture(uri, width, height, rotation, pictureContent.getThumbnailData());
    }

    void openImage(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");

        Intent openIntent = Intent.createChooser(intent, activity.getString(R.string.toktv_chat_attachment_gallery));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(openIntent);
        }
    }

    /**
     * In-app fallback for picture links; the extras give WebActivity the URL and its analytics
     * category, actions and label, with the URL reused as the label.
     */
    void openLink(String linkUrl) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", linkUrl);
        intent.putExtra("analytics_category", "ImageLink");
        intent.putExtra("analytics_action_loaded", "PageLoaded");
        intent.putExtra("analytics_action_failed", "PageFailed");
        intent.putExtra("analytics_label", linkUrl);
        IntentLauncher.startActivityWithOrientation(activity, intent);
    }



    /**
     * Repeating the current status does nothing, so registration and the progress reset run only
     * on a real change. OK drops the subscription and hides the bar and all controls, while each
     * of the other four statuses subscribes and shows the bar with exactly one control.
     */
    private void setAttachmentStatus(AttachmentStatus status) {
        if (status == attachmentStatus) return;
        attachmentStatus = status;

        if (attachmentStatus == AttachmentStatus.OK) {
            unregisterListener();
            progressBar.setVisibility(View.GONE);
            showOnlyView(null);
        } else if (attachmentStatus == AttachmentStatus.SENDING || attachmentStatus == AttachmentStatus.RECEIVING) {
            registerListener();

            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnlyView(cancelView);
        } else if (attachmentStatus == AttachmentStatus.CAN_SEND) {
            // CAN_SEND and CAN_RECEIVE also subscribe, so a retry started from the upload control
            // reports progress even though onUploadClick leaves the status unchanged.
            registerListener();

            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnlyView(uploadView);
        } else if (attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
            registerListener();

            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnlyView(downloadView);
        }
    }

    /**
     * Key is "cm-" plus the message id, for example "cm-42"; both methods skip when message is
     * null, as after unbind.
     */
    private void registerListener() {
        if (message != null)
            EventRegistry.addListener("cm-" + message.getId(), progressListener);
    }

    private void unregisterListener() {
        if (message != null)
            EventRegistry.removeListener("cm-" + message.getId(), progressListener);
    }

    /**
     * Passing null hides all three controls; otherwise only the given one is visible.
     */
    private void showOnlyView(View view) {
        cancelView.setVisibility(cancelView == view ? View.VISIBLE : View.GONE);
        uploadView.setVisibility(uploadView == view ? View.VISIBLE : View.GONE);
        downloadView.setVisibility(downloadView == view ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancelling a send shows a loader dialog and passes SendRunnable, which deletes the message;
     * cancelling a receive returns the cell to CAN_RECEIVE instead. In both cases the cancel
     * control is hidden at once while the status stays as it is, and any other status ignores the
     * tap.
     */
    private void onCancelClick() {
        if (attachmentStatus == AttachmentStatus.SENDING) {
            progressBar.setProgress(0);
            cancelView.setVisibility(View.GONE);

            // The themed wrapper gives the loader dialog the TokTv dialog style.
            LoaderDialog dialog = new LoaderDialog(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
            dialog.show();
            ChatManager.cancelMessage(message, new SendRunnable(this, dialog));
        } else if (attachmentStatus == AttachmentStatus.RECEIVING) {
            progressBar.setProgress(0);
            cancelView.setVisibility(View.GONE);
            ChatManager.cancelMessage(message, new Runnable() {
                @Override
                public void run() {
                    setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
                }
            });
        }
    }

    /**
     * Retries a failed outgoing picture once storage permission is granted. The status is checked
     * again in onGranted because the cell may have been rebound while the prompt was open. Denial
     * leaves the upload control visible.
     */
    private void onUploadClick() {
        if (attachmentStatus == AttachmentStatus.CAN_SEND) {
            PermissionHelper.requestStorageWithRationale(activity, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (attachmentStatus == AttachmentStatus.CAN_SEND) {
                        progressBar.setProgress(0);
                        uploadView.setVisibility(View.GONE);
                        ChatManager.retryMessage(activity, chat, message);
                    }
                }

                @Override
                public void onDenied() {

                }
            });
        }
    }

    /**
     * Same permission pattern as upload. On grant the cell moves to RECEIVING before the download
     * starts, so the cancel control and progress bar appear before any progress arrives.
     */
    private void onDownloadClick() {
        if (attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
            PermissionHelper.requestStorageWithRationale(activity, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
                        setAttachmentStatus(AttachmentStatus.RECEIVING);
                        ChatManager.downloadMessageContent(activity, chat, message);
                    }
                }

                @Override
                public void onDenied() {

                }
            });
        }
    }

    /**
     * Inflates the layout without attaching it and caches the child views and click handlers;
     * every view field stays null until this runs, so unbind null-checks the text views.
     */
    @Override
    protected View createView(ViewGroup parentView) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View rootView = inflater.inflate(R.layout.toktv_view_vfc_chat_cell_picture, parentView, false);
        timestampView2 = (TextView) rootView.findViewById(R.id.toktv_timestamp);
        messageView = (TextView) rootView.findViewById(R.id.toktv_message);
        pictureView = (ChatPictureView) rootView.findViewById(R.id.toktv_chat_cell_picture_pv);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.toktv_chat_attachment_progress);
        cancelView = rootView.findViewById(R.id.toktv_chat_attachment_cancel);
        uploadView = rootView.findViewById(R.id.toktv_chat_attachment_upload);
        downloadView = rootView.findViewById(R.id.toktv_chat_attachment_download);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });

        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadClick();
            }
        });

        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick();
            }
        });

        return rootView;
    }

    @Override
    protected void refresh() {
        // A null timestamp leaves the timestamp text as it was, which after unbind is empty.
        Date timestamp = message.getTimestamp();
        if (timestamp != null) {
            timestampView2.setText(dateFormat.format(timestamp));
        }
        direction = message.getDirection();
        // Incoming pictures show the sender and outgoing ones the signed-in user; any other
        // direction gets no name.
        switch (direction) {
            case IN:
                user = message.getUser();
                break;
            case OUT:
                user = SessionManager.getCurrentUser();
                break;
            default:
                user = null;
                break;
        }
        bind(user, message);
    }

    @Override
    protected void unbind() {
        // The progress listener is removed under the old key and the status reset, then message is
        // cleared so listener (un)registration is skipped for this cell until the next bind.
        unregisterListener();
        attachmentStatus = null;
        message = null;
        // Stops user updates from rebinding a cell that no longer has a message.
        if (user != null) {
            UserManager.removeUserListener(user, this);
            user = null;
        }
        if (timestampView2 != null)
            timestampView2.setText("");
        if (messageView != null)
            messageView.setText("");
    }

    /**
     * Replaces the tracked user and rebuilds the whole cell; bind registers this listener with the
     * new user again.
     */
    @Override
    public void onUserUpdated(User user) {
        this.user = user;
        bind(this.user, message);
    }
}
