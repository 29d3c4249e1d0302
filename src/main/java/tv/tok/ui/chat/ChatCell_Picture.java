/*
 * Shows a picture message in a chat cell and lays controls over it for the picture's transfer
 * state. bindContent reads the message's picture content and picks a display size and rotation. It
 * then maps the message status and the local file to one of five attachment states and hands the
 * picture to ChatPictureView along with a PictureViewListener. setStatus is the one place that
 * switches the progress bar and the cancel, upload and download buttons, and it registers
 * PictureProgressListener with EventRegistry while a transfer can happen. Button clicks go through
 * the storage permission and then ChatManager, and unbindContent must clear the state before the
 * cell is reused.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.permission.PermissionHelper;
import tv.tok.progress.EventRegistry;
import tv.tok.progress.ProgressListener;
import tv.tok.ui.web.WebActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.view.CircularProgressBar;

@SuppressLint("ViewConstructor")
class ChatCell_Picture extends ChatCell {

    //--------------------------------------------------------------//
    // region ENUM
    //--------------------------------------------------------------//
    private enum AttachmentStatus {
        OK,          // The content is ready
        RECEIVING,   // Receiving
        SENDING,     // Sending
        CAN_RECEIVE, // Waiting to receive
        CAN_SEND     // Waiting to send
    }
    //--------------------------------------------------------------//
    // endregion ENUM
    //--------------------------------------------------------------//

    //--------------------------------------------------------------//
    // region FIELDS
    //--------------------------------------------------------------//
    private View cancelView;
    private View downloadView;
    private View uploadView;

    /**
     * Package visible so PictureViewListener, ImageClickListener and ProgressRunnable can reach
     * the picture and the progress bar.
     */
    ChatPictureView pictureView;
    CircularProgressBar progressBar;

    /**
     * Current overlay state; it is null until the first bind and after unbindContent, which makes
     * the next setStatus run in full.
     */
    private AttachmentStatus status;
    private TextView errorView;
    /**
     * One instance per cell, so the object that addListener registers is the same one
     * removeListener takes out.
     */
    private ProgressListener progressListener = new PictureProgressListener(this);
    //--------------------------------------------------------------//
    // endregion FIELDS
    //--------------------------------------------------------------//

    //--------------------------------------------------------------//
    // region LIFECYCLE
    //--------------------------------------------------------------//
    public ChatCell_Picture(Activity activity, Message.Direction messageDirection, boolean groupWithPrevious) {
        super(activity, messageDirection, groupWithPrevious);
    }
    //--------------------------------------------------------------//
    // endregion LIFECYCLE
    //--------------------------------------------------------------//

    //--------------------------------------------------------------//
    // region PUBLIC
    //--------------------------------------------------------------//
    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        // All these views must already exist, so this works only after addContent. The child views
        // take touches themselves, so each one gets the same listener and a long press anywhere on
        // the picture reaches it.
        super.setOnLongClickListener(l);
        pictureView.setOnLongClickListener(l);
        cancelView.setOnLongClickListener(l);
        downloadView.setOnLongClickListener(l);
        uploadView.setOnLongClickListener(l);
    }
    //--------------------------------------------------------------//
    // endregion PUBLIC
    //--------------------------------------------------------------//

    //--------------------------------------------------------------//
    // region PRIVATE
    //--------------------------------------------------------------//
    void openInGallery(Uri localUri) {
        // Asks the user to pick a viewer for the local image through a chooser whose title comes
        // from a string resource.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(localUri, "image/*");
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.toktv_chat_attachment_gallery));
        // The check runs on the base intent; if no installed app can view images, nothing is
        // started and the tap has no effect.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
        }
    }

    void openLink(String linkUrl) {
        // Opens the link inside WebActivity, passing the URL both as the target and as the
        // analytics label, along with fixed category and action names.
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", linkUrl);
        intent.putExtra("analytics_category", "ImageLink");
        intent.putExtra("analytics_action_loaded", "PageLoaded");
        intent.putExtra("analytics_action_failed", "PageFailed");
        intent.putExtra("analytics_label", linkUrl);
        IntentLauncher.startActivityWithOrientation(activity, intent);
    }

    private void setStatus(AttachmentStatus status) {
        // A call with the state already set is ignored, so listener registration and view
        // visibility change only on a real change of state.
        if (status == this.status) {
            return;
        }
        this.status = status;
        // OK means the picture is on the device, so progress events are no longer needed and every
        // overlay control is hidden.
        if (this.status == AttachmentStatus.OK) {
            removeListener();
            progressBar.setVisibility(View.GONE);
            showOnlyView(null);
        } else if ((this.status == AttachmentStatus.SENDING) || (this.status == AttachmentStatus.RECEIVING)) {
            // Every other state keeps the progress listener registered and resets the bar to 0,
            // then shows exactly one button: cancel while a transfer runs, upload after a failed
            // send, download when the picture is not yet local.
            addListener();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnlyView(cancelView);
        } else if (this.status == AttachmentStatus.CAN_SEND) {
            addListener();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnlyView(uploadView);
        } else if (this.status == AttachmentStatus.CAN_RECEIVE) {
            addListener();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnlyView(downloadView);
        }
    }

    private void addListener() {
        // The event key is "cm-" plus the message id; for example, id 42 gives "cm-42". With no
        // bound message, nothing is registered.
        if (message != null) {
            EventRegistry.addListener("cm-" + message.getId(), progressListener);
        }
    }

    private void removeListener() {
        // Uses the same key and the same listener instance as addListener, so the removal matches
        // the registration.
        if (message != null) {
            EventRegistry.removeListener("cm-" + message.getId(), progressListener);
        }
    }

    private void showOnlyView(View visibleView) {
        // Passing null hides all three buttons; passing one of them shows that button and hides
        // the other two.
        cancelView.setVisibility(cancelView == visibleView ? View.VISIBLE : View.GONE);
        uploadView.setVisibility(uploadView == visibleView ? View.VISIBLE : View.GONE);
        downloadView.setVisibility(downloadView == visibleView ? View.VISIBLE : View.GONE);
    }

    private void onCancelClick() {
        // A running upload is cancelled behind a loader dialog. StartTransferRunnable is handed to
        // cancelMessage and then deletes the message, and TransferCallback dismisses the dialog.
        if (status == AttachmentStatus.SENDING) {
            // Cancel the upload
            progressBar.setProgress(0);
            // The cancel button is hidden at once, so it can't be tapped again while the cancel is
            // still under way.
            cancelView.setVisibility(View.GONE);
            LoaderDialog dialog = new LoaderDialog(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
            dialog.show();
            ChatManager.cancelMessage(message, new StartTransferRunnable(this, dialog));
        } else if (status == AttachmentStatus.RECEIVING) {
            progressBar.setProgress(0);
            cancelView.setVisibility(View.GONE);
            // A cancelled download goes back to CAN_RECEIVE when cancelMessage runs this callback,
            // so the download button shows again.
            ChatManager.cancelMessage(message, new Runnable() {
                @Override
                public void run() {
                    setStatus(AttachmentStatus.CAN_RECEIVE); // It can receive the content
                }
            });
        }
    }

    private void onUploadClick() {
        // Ignores taps unless a failed send is waiting to be retried.
        if (status != AttachmentStatus.CAN_SEND) {
            return;
        }
        PermissionHelper.requestStorageWithRationale(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // The status is checked again because the permission request may finish after the
                // cell's state has changed.
                if (status != AttachmentStatus.CAN_SEND) {
                    return;
                }
                progressBar.setProgress(0);
                uploadView.setVisibility(View.GONE);
                // Hides the upload button and hands the retry to ChatManager; the attachment state
                // itself is not changed here.
                ChatManager.retryMessage(activity, chat, message);
            }

            @Override
            public void onDenied() {
                // It stays CAN_SEND
            }
        });
    }

    private void onDownloadClick() {
        // Ignores taps unless the picture is still waiting to be downloaded.
        if (status != AttachmentStatus.CAN_RECEIVE) {
            return;
        }
        PermissionHelper.requestStorageWithRationale(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if (status != AttachmentStatus.CAN_RECEIVE) {
                    return;
                }
                // Switches to RECEIVING before the download starts, so the cancel button and the
                // reset progress bar are already shown when progress arrives.
                setStatus(AttachmentStatus.RECEIVING);
                ChatManager.downloadMessageContent(activity, chat, message);
            }

            @Override
            public void onDenied() {
                // It stays CAN_RECEIVE
            }
        });
    }
    //--------------------------------------------------------------//
    // endregion PRIVATE
    //--------------------------------------------------------------//

    //--------------------------------------------------------------//
    // region ChatCell
    //--------------------------------------------------------------//
    @Override
    protected void addContent(LinearLayout contentView) {
        // Inflated against this cell without being attached, so the layout's params are created
        // and can take a gravity before the view is added to contentView.
        View view = LayoutInflater.from(activity).inflate(
                R.layout.toktv_view_chat_cell_picture, this, false);
        pictureView = (ChatPictureView) view.findViewById(R.id.toktv_chat_cell_picture_pv);
        progressBar = (CircularProgressBar) view.findViewById(R.id.toktv_chat_attachment_progress);
        cancelView = view.findViewById(R.id.toktv_chat_attachment_cancel);
        uploadView = view.findViewById(R.id.toktv_chat_attachment_upload);
        downloadView = view.findViewById(R.id.toktv_chat_attachment_download);
        // Incoming pictures sit at the start of the row and outgoing ones at the end. Only
        // outgoing cells get the error line below the picture, so errorView stays null for
        // incoming ones.
        if (direction == Message.Direction.IN) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.START;
            contentView.addView(view, params);
        } else if (direction == Message.Direction.OUT) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.END;
            contentView.addView(view, params);

            // Error view
            errorView = (TextView) LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
            params = (LinearLayout.LayoutParams) errorView.getLayoutParams();
            params.gravity = Gravity.END;
            contentView.addView(errorView, params);

        }

        // Listeners
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClick();
            }
        });
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUploadClick();
            }
        });
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDownloadClick();
            }
        });
    }

    @Override
    protected void bindContent() {
        Message.Status messageStatus = message.getStatus();
        // The content is cast to a picture, so this cell must only be bound to picture messages.
        Message.Content.Picture content = (Message.Content.Picture) message.getContent();
        String remoteUrl = content.getRemoteUrl();
        String linkUrl = content.getLinkUrl();
        Uri localUri = null;
        int desiredWidth = 0;
        int desiredHeight = 0;
        int desiredRotation = 0;
        if (content.getLocalUrl() != null) {
            // A local URL that fails to parse is treated as missing, which sends the cell down the
            // receive path below.
            try {
                localUri = Uri.parse(content.getLocalUrl());
            } catch (Exception e) {
                localUri = null;
            }
        }
        // The local size and rotation come before the remote size, and the remote size always
        // comes with rotation 0. For example, a local 800x600 picture with rotation 90 keeps those
        // values, while a picture with only a remote 1024x768 size shows at 1024x768 with rotation
        // 0.
        if ((content.getLocalWidth() != null) && (content.getLocalHeight() != null)) {
            desiredWidth = content.getLocalWidth();
            desiredHeight = content.getLocalHeight();
            desiredRotation = (content.getLocalRotation() != null) ? content.getLocalRotation() : 0;
        } else if ((content.getRemoteWidth() != null) && (content.getRemoteHeight() != null)) {
            desiredWidth = content.getRemoteWidth();
            desiredHeight = content.getRemoteHeight();
        }
        // A missing or non-positive size, or a rotation that is not a multiple of 90, falls back
        // to the maximum size from the dimension resources with no rotation; a rotation of 45 or a
        // width of 0 both take this path.
        if ((desiredWidth < 1) || (desiredHeight < 1) || (desiredRotation % 90) != 0) {
            desiredWidth  = Math.round(activity.getResources().getDimension(
                    R.dimen.toktv_chat_picture_max_width));
            desiredHeight = Math.round(activity.getResources().getDimension(
                    R.dimen.toktv_chat_picture_max_height));
            desiredRotation = 0;
        }

        // Update the UI
        pictureView.setListener(null);
        progressBar.setProgress(0);
        // An outgoing message still in progress maps to SENDING, and a failed one maps to
        // CAN_SEND. Any other case, incoming messages included, depends on whether the picture is
        // local: OK if it is, RECEIVING if ChatManager has the message queued, and CAN_RECEIVE
        // otherwise.
        if ((direction == Message.Direction.OUT) && (messageStatus == Message.Status.WIP)) {
            setStatus(AttachmentStatus.SENDING);
        } else if ((direction == Message.Direction.OUT) && (messageStatus == Message.Status.ERROR)) {
            setStatus(AttachmentStatus.CAN_SEND);
        } else {
            if (localUri == null) {
                if (ChatManager.isMessageQueued(message)) {
                    setStatus(AttachmentStatus.RECEIVING);
                } else {
                    setStatus(AttachmentStatus.CAN_RECEIVE);
                }
            } else {
                setStatus(AttachmentStatus.OK);
            }
        }
        pictureView.setListener(new PictureViewListener(this, remoteUrl, linkUrl, localUri));
        pictureView.setPicture(localUri, desiredWidth, desiredHeight,
                desiredRotation, content.getThumbnailData());
        // errorView exists only for outgoing cells. On a failed send the whole cell becomes a
        // retry button; otherwise the text and the click listener are cleared, so a reused cell
        // shows no stale error.
        if (errorView != null) {
            if ((messageStatus == Message.Status.ERROR) && (direction == Message.Direction.OUT)) {
                errorView.setText(R.string.toktv_chat_status_error);
                errorView.setVisibility(VISIBLE);
                setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ChatManager.retryMessage(activity, chat, message);
                    }
                });
            } else {
                errorView.setText("");
                errorView.setVisibility(GONE);
                setOnClickListener(null);
            }
        }
    }

    @Override
    protected void unbindContent() {
        // Resetting status makes the next bind apply its state in full even if it equals the old
        // one. The progress listener is removed while message still points to the message it was
        // registered for.
        status = null;
        removeListener();
    }
    //--------------------------------------------------------------//
    // endregion ChatCell
    //--------------------------------------------------------------//
}
