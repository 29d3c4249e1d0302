/*
 * Shows a VFC chat's cover image, name, member count and description, found from the "vfcId"
 * intent extra, and keeps them current while the screen is visible. onCreate looks up the chat and
 * binds the views, or shows an error toast and finishes when the id is empty or matches no chat.
 * onStart fills the views through updateOrientation and registers for updates to that chat id, and
 * onStop unregisters. Each update replaces the stored chat and fills the views again.
 */
package tv.tok.ui.vfc;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.util.StringUtils;
import tv.tok.view.TextView;
import tv.tok.view.WebImageView;

/**
 * This activity show details of a group chat.
 *
 * It shows name, picture, members and description and react to update of the {@link Chat} details.
 */
public class VFCGroupInfoActivity extends BaseActivity implements ChatManager.ChatUpdateListener {

  /**
   * Current chat showed by the activity
   */
  private Chat chat;

  /**
   * Components of the screen
   */
  private WebImageView coverImage;

  private TextView nameView;

  private TextView membersView;

  private TextView descriptionView;

  public VFCGroupInfoActivity() {
    super(R.layout.toktv_activity_vfc_group_info);
  }

  /**
   * Refreshes the information of the {@link #chat} shown in the interface
   */
  private void updateOrientation() {
    // The count is passed twice: once to pick the plural form and once as the format argument
    // printed in the text.
    int membersCount = chat.getMembersCount();

    // An empty cover URL becomes null for the image view, while a missing name or description
    // becomes an empty string, so setText never gets null.
    coverImage.setImageUrl(StringUtils.nullIfEmpty(chat.getCoverUrl()));
    this.nameView.setText(StringUtils.emptyIfNull(chat.getName()));
    this.membersView.setText(this.getResources().getQuantityString(R.plurals.toktv_vfc_members, membersCount, membersCount));
    this.descriptionView.setText(StringUtils.emptyIfNull(chat.getDescription()));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (isRecreating()) {
      return;
    }

    Intent intent = getIntent();
    String vfcId = intent.getStringExtra("vfcId");

    if (StringUtils.isEmpty(vfcId)) {
      Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    this.chat = ChatManager.getVfcChat(this, vfcId, false);

    if (this.chat == null) {
      Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    setHomeUpEnabled(true);
    setTitle(StringUtils.emptyIfNull(getString(R.string.toktv_vfc_group_info_title)));

    //Bind component of the interface
    this.coverImage = (WebImageView) findViewById(R.id.toktv_cover);
    this.nameView = (TextView) findViewById(R.id.toktv_name);
    this.membersView = (TextView) findViewById(R.id.toktv_members);
    this.descriptionView = (TextView) findViewById(R.id.toktv_description);

    TokTvAnalyticsHelper.trackScreenView(this, "VFC - Group Details");
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (isRecreating()) {
      return;
    }

    updateOrientation();

    if (this.chat != null) {
      // The listener is keyed by chat id, so onStop must remove it with the same id to stop
      // updates once the screen is hidden.
      ChatManager.addChatUpdateListener(this.chat.getId(), this);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (isRecreating()) {
      return;
    }

    if (this.chat != null) {
      ChatManager.removeChatUpdateListener(this.chat.getId(), this);
    }
  }

  // ChatUpdateListener

  @Override public void onChatUpdated(Chat chat) {
    // The new chat replaces the stored one, so the views refresh from it and onStop unregisters
    // with its id.
    this.chat = chat;
    updateOrientation();
  }
}
