package tv.tok.ui.vfc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;
import tv.tok.xmpp.TokTvClient;
import tv.tok.LoaderDialog;

/**
 * This activity allow to show public information of a {@link User}.
 *
 * <b>The JabberID of that user must be present in the intent with the key <code>jid</code>.</b>
 */
public class VFCUserInfoActivity extends BaseActivity {

  /**
   * Object showed by the Activity
   */
  private User user;

  public VFCUserInfoActivity() {
    super(R.layout.toktv_activity_vfc_user_info);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (isRecreating()) {
      return;
    }

    Intent intent = getIntent();
    // A missing or empty jid, or one that UserManager rejects as invalid, shows the general error
    // and closes the screen.
    String jid = intent.getStringExtra("jid");

    if (StringUtils.isEmpty(jid)) {
      Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    try {
      this.user = UserManager.getUserFromJid(this, jid);
    } catch (InvalidJidException ex) {
      ex.printStackTrace();
      Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    //Show the home-up button in the bar of the activity
    setHomeUpEnabled(true);

    //Set title
    setTitle(StringUtils.emptyIfNull(getString(R.string.toktv_vfc_user_info_title)));

    // Picture of the user
    AvatarView avatarView = (AvatarView) this.findViewById(R.id.toktv_user_info_picture);
    avatarView.setUser(this.user);

    //Name of the user
    UserDisplayNameView displayName = (UserDisplayNameView) this.findViewById(R.id.toktv_vfc_user_info_name);
    displayName.setUser(this.user);

    //Action "Add as friend": sends a friend request to the user
    final View addFriendButton = this.findViewById(R.id.toktv_user_info_add_as_friend);
    // A loader dialog stays up until the request callback runs, and it is dismissed only while the
    // activity is not finishing. Success hides the button so the request cannot be sent again from
    // this screen. Failure leaves the button visible so the user can retry.
    addFriendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final LoaderDialog loaderDialog = new LoaderDialog(VFCUserInfoActivity.this);
        loaderDialog.show();

        TokTvClient.getInstance().sendFriendRequest(VFCUserInfoActivity.this.user, new TokTvClient.Callback<Void, Exception>() {
          @Override public void onSuccess(Void result) {
            if (!isFinishing()) loaderDialog.dismiss();
            addFriendButton.setVisibility(View.GONE);
            Toast.makeText(VFCUserInfoActivity.this, R.string.toktv_addfriends_inviteuser_requestsent, Toast.LENGTH_LONG).show();
          }

          @Override public void onError(Exception exception) {
            if (!isFinishing()) loaderDialog.dismiss();
            Toast.makeText(VFCUserInfoActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
          }
        });
      }
    });

    // The listener above is always attached, but the button is visible only for the NONE friend
    // status; every other status hides it.
    switch (this.user.getFriendStatus()) {
      case NONE:
        addFriendButton.setVisibility(View.VISIBLE);
        break;
      default:
        addFriendButton.setVisibility(View.GONE);
        break;
    }

    TokTvAnalyticsHelper.trackScreenView(this, "VFC - User Profile");
  }
}
