/*
 * Passed to ChatManager.cancelMessage by the cell's cancel handler; when run, it deletes the
 * cell's message with a SendCallback that closes the loader dialog.
 */
package tv.tok.ui.vfc;

import tv.tok.LoaderDialog;
import tv.tok.chat.ChatManager;

class SendRunnable implements Runnable {
    final VFCChatCell_Picture picture;
    final LoaderDialog dialog;

    SendRunnable(VFCChatCell_Picture picture, LoaderDialog dialog) {
        this.picture = picture;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ChatManager.deleteMessage(picture.activity, picture.chat, picture.message, true, new SendCallback(this));
    }
}
