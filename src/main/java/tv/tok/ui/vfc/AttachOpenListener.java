/*
 * Opens the attachment panel once storage permission is granted, working directly on the fields of
 * the VFCActivity it was built with. It hides the keyboard, adds a new AttachmentPanel to the
 * activity's bottom area, and makes a tap on the dimmer close the panel through
 * DimmerClickListener. It then fades the dimmer in and slides the bottom area in. The
 * attachmentsOpen flag it sets is the same one closeAttachments clears.
 */
package tv.tok.ui.vfc;

import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import tv.tok.TokTvAnalyticsHelper;
import tv.tok.permission.PermissionHelper;
import tv.tok.util.KeyboardUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.SlideDirection;
import tv.tok.view.anim.SlideIn;

class AttachOpenListener implements PermissionHelper.PermissionCallback {
	final VFCActivity activity;

	AttachOpenListener(VFCActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDenied() {

	}

	@Override
	public void onGranted() {
		// A second grant while the panel is open returns here, so a second panel is never stacked
		// in the bottom area.
		if (activity.attachmentsOpen) return;
		activity.attachmentsOpen = true;

		KeyboardUtils.hideKeyboard(activity.messageInput);

		activity.attachmentView = new AttachmentPanel(activity);
		activity.attachmentView.setListener(activity.new AttachmentCallback());
		activity.bottomArea.addView(activity.attachmentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		activity.dimmerView.setOnClickListener(new DimmerClickListener(this));
		FadeIn.create(activity.dimmerView, 300L, new DecelerateInterpolator(), null, null).start();
		SlideIn.create(activity.bottomArea, SlideDirection.BOTTOM, 300L, new DecelerateInterpolator(), null, null).start();

		TokTvAnalyticsHelper.trackScreenView(activity, "VFC - Chat Attachments");
	}
}
