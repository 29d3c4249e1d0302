/*
 * Runs after a cancelled upload and deletes the message through ChatManager. It passes a
 * TransferCallback that reaches back to this object for the cell and for the loader dialog to
 * dismiss.
 */
package tv.tok.ui.chat;

import tv.tok.LoaderDialog;
import tv.tok.chat.ChatManager;

class StartTransferRunnable implements Runnable {

    final ChatCell_Picture cell;
    final LoaderDialog dialog;

    StartTransferRunnable(ChatCell_Picture cell, LoaderDialog dialog) {
        this.cell = cell;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ChatManager.deleteMessage(cell.activity, cell.chat,
                cell.message, true, new TransferCallback(this));
    }
}
