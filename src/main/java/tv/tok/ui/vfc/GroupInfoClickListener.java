/*
 * Opens VFCGroupInfoActivity for the current chat when the title is tapped, passing the chat's vfc
 * id under the "vfcId" extra and launching through IntentLauncher.startActivityWithOrientation.
 */
package tv.tok.ui.vfc;

import android.content.Intent;
import android.view.View;

import tv.tok.util.IntentLauncher;

class GroupInfoClickListener implements View.OnClickListener {
	final ChatLoadListener loadListener;

	GroupInfoClickListener(ChatLoadListener loadListener) {
		this.loadListener = loadListener;
	}

	@Override
	public void onClick(View v) {
		final Intent intent = new Intent(loadListener.activity, VFCGroupInfoActivity.class);
		// The chat is read at click time, so a chat swapped in by a later update is the one whose
		// id is sent.
		intent.putExtra("vfcId", loadListener.activity.chat.getVfcId());
		IntentLauncher.startActivityWithOrientation(loadListener.activity, intent);
	}
}
