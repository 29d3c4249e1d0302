/*
 * Encodes and sends one picture away from the UI thread. It scales the image at the uri to the
 * stored width, height and size limit via ImageEncoder, then passes the bytes along with the same
 * values and the uri string to ChatManager.sendPictureMessage.
 */
package tv.tok.ui.vfc;

import tv.tok.chat.ChatManager;
import tv.tok.chat.ImageEncoder;

class PictureSendTask implements Runnable {
	final PictureSendClickListener clickListener;

	PictureSendTask(PictureSendClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		final byte[] b = ImageEncoder.encodeScaled(clickListener.activity, clickListener.uri, clickListener.width, clickListener.height, clickListener.maxSize);
		// The chat is read from the activity when the task runs, not when the send button was
		// tapped.
		ChatManager.sendPictureMessage(clickListener.activity, clickListener.activity.chat, clickListener.uri.toString(), clickListener.width, clickListener.height, clickListener.maxSize, b);
	}
}
