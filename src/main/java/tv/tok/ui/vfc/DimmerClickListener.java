/*
 * Closes the attachment panel when the dimmer behind it is tapped, reaching the activity through
 * the AttachOpenListener that installed this listener.
 */
package tv.tok.ui.vfc;

import android.view.View;

class DimmerClickListener implements View.OnClickListener {
	final AttachOpenListener attachOpenListener;

	DimmerClickListener(AttachOpenListener attachOpenListener) {
		this.attachOpenListener = attachOpenListener;
	}

	@Override
	public void onClick(View v) {
		attachOpenListener.activity.closeAttachments();
	}
}
