/*
 * Holds one chosen picture's uri, dimensions and size limit, and on a send tap starts
 * PictureSendTask on a new thread while clearing the picture preview from the editor.
 */
package tv.tok.ui.vfc;

import android.net.Uri;
import android.view.View;

class PictureSendClickListener implements View.OnClickListener {
	final VFCActivity activity;
	final Uri uri;
	final int width;
	final int height;
	final int maxSize;

	PictureSendClickListener(VFCActivity activity, Uri uri, int width, int height, int maxSize) {
		this.activity = activity;
		this.uri = uri;
		this.width = width;
		this.height = height;
		this.maxSize = maxSize;
	}

	@Override
	public void onClick(View v) {
		final Thread t = new Thread(new PictureSendTask(this));
		t.start();

		// The task reads only this listener's final fields and the activity's chat, so resetting
		// the preview right after starting it does not change what gets sent.
		activity.clearPictureAttachment();
	}
}
