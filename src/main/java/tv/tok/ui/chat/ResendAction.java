/*
 * Completion step run after an outgoing audio upload is cancelled: it asks ChatManager to delete
 * the cell's message and hands the outcome to ResendCallback.
 */
package tv.tok.ui.chat;

import tv.tok.LoaderDialog;
import tv.tok.chat.ChatManager;

class ResendAction implements Runnable {

    final ChatCell_Audio cell;
    final LoaderDialog dialog;

    ResendAction(final ChatCell_Audio cell, final LoaderDialog dialog) {
        this.cell = cell;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ChatManager.deleteMessage(cell.activity, cell.chat, cell.message, true, new ResendCallback(this));
    }

}
