/*
 * Opens the add-friends screen when the floating action button is tapped, reaching the host
 * activity through the fragment held by the setup task.
 */
package tv.tok.ui.main.friends;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import tv.tok.util.IntentLauncher;
import tv.tok.ui.addfriends.AddFriendsActivity;

class FabClickListener implements View.OnClickListener {

  final FabSetupTask setupTask;

  FabClickListener(FabSetupTask setupTask) {
    this.setupTask = setupTask;
  }

  public void onClick(View v) {
    FragmentActivity activity;
    // The fragment may no longer be attached when the tap arrives, and with no activity the tap
    // does nothing.
    if ((activity = setupTask.fragment.getActivity()) != null) {
      IntentLauncher.startActivityWithOrientation(
        activity, new Intent(activity, AddFriendsActivity.class));
    }
  }
}
