package tv.tok.ui.vfc;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.TokTvAuthHandler;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.SessionManager;
import tv.tok.ui.chat.ChatSoundView;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.UIHelper;

/**
 * This activity fakes the real {@link VFCActivity}.
 * It doesn't connect to a real VFC chat, instead, it shows two layouts according to the type.
 * <p/>
 * There are two type:
 * <ol>
 * <li>{@link Type#LOGIN}: when location access is granted but the user is anonymous, show the wizard to login</li>
 * <li>{@link Type#LOCATION}: when location access is missing, show the wizard to setup permissions</li>
 * </ol>
 */
public class VFCFakeActivity extends BaseActivity {

  /**
   * Type of fake chat room
   */
  private enum Type {
    /**
     * used when the location permission is missing
     */
    LOCATION,
    /**
     * used when a anonymous user enter occurs
     */
    LOGIN
  }

  /**
   * Current chat for information pourpose
   */
  private Chat chat = null;
  /**
   * Current type of the activities
   */
  private Type type = null;

  public VFCFakeActivity() {
    super(R.layout.toktv_activity_vfc_fake);
  }

  /**
   * Builds "name message" joined by one space: the name gets a clickable span, a foreground color
   * and bold, and the message gets its own color. Both colors are resource ids, not color values.
   * For example, name "abc" and message "hi" give "abc hi", with the name styled over [0,3) and
   * the message over [3,6).
   */
  private void styleNameMessage(String name, String message, TextView textview, int nameColor, int messageColor) {
    int nameLength = name.length();
    String concat = name + " " + message;

    Spannable word = new SpannableString(concat);

    // The click handler does nothing. Overriding updateDrawState turns off the underline a
    // clickable span draws by default.
    word.setSpan(new ClickableSpan() {
      @Override public void onClick(View widget) {}

      @Override public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
      }
    }, 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, nameColor)), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    word.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    // The message span starts at nameLength, so it also covers the separating space.
    word.setSpan(new ForegroundColorSpan(ResourceCompat.getColorCompat(this, messageColor)), nameLength, concat.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    textview.setText(word);
  }

  /**
   * Verify if the location permission exists.
   * In negative case, it requests access to the user.
   *
   * @see PermissionHelper#requestLocationPermission
   */
  private void updateOrientation() {

    // Only the LOCATION type acts on a grant. chat is non-null then, because onCreate returns
    // before setting type when no chat is found. finish() does not end this method, so the teaser
    // chat under the location permission is dropped (the server lists the channels near the user
    // once the location is reported), and the location update still runs. A denial leaves the
    // screen as it is, so the button can be tapped again.
    PermissionHelper.requestLocationWithRationale(this, new PermissionHelper.PermissionCallback() {

      @Override public void onGranted() {
        if (Type.LOCATION.equals(VFCFakeActivity.this.type)) {
          finish();
          if ("vfc.location.permission".equals(VFCFakeActivity.this.chat.getAccessRequirement())) {
            ChatManager.deleteChat(VFCFakeActivity.this, VFCFakeActivity.this.chat, false, null);
          }

          TokTvClient.getInstance().updateLocation();
        }
      }

      @Override public void onDenied() {
        // nothing
      }
    });
  }

  /**
   * Listener attached to the {@link UIHelper}.
   * It closes the activity when a login occurs.
   */
  private final UIHelper.StateListener loginListener = new UIHelper.StateListener() {

    // Login and sign-up both close this screen; a canceled login keeps it open.
    @Override public void onFinish() {
      super.onFinish();

      finish();
    }

    @Override public void onFailure() {
      super.onFailure();

      // nothing
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When recreating, none of the setup below runs, so chat and type stay null and the lifecycle
    // methods below skip their type checks.
    if (isRecreating()) {
      return;
    }

    Intent intent = getIntent();
    String vfcId = intent.getStringExtra("vfcId");

    // A missing or empty vfcId, or one with no matching chat, shows the general error and closes
    // the screen.
    if (StringUtils.isEmpty(vfcId)) {
      Log.e(AppConfig.chatLogTag, "VFCActivity launched without vfcId parameter");
      Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    chat = ChatManager.getVfcChat(this, vfcId, false);

    if (chat == null) {
      Log.e(AppConfig.chatLogTag, "VFCActivity launched with invalid vfcId parameter (" + vfcId + ")");
      Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    setTitle(StringUtils.emptyIfNull(chat.getName()));
    setHomeUpEnabled(true);

    // A missing fine location permission selects LOCATION whether or not the user is logged in.
    if (!PermissionHelper.hasPermission(VFCFakeActivity.this,
        Manifest.permission.ACCESS_FINE_LOCATION)) {
      type = Type.LOCATION;

      TextView infoText = (TextView) findViewById(R.id.toktv_vfc_fake_welcome);
      infoText.setText(R.string.toktv_vfc_welcome_location_header);

      findViewById(R.id.toktv_vfc_location_gears).setVisibility(View.VISIBLE);

      findViewById(R.id.toktv_action_location).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          updateOrientation();
        }
      });

      TokTvAnalyticsHelper.trackScreenView(this, "VFC - Fake screen missing location permission");

    } else {
      // A logged-in user who has the permission has nothing to be shown here, so the screen closes
      // with the general error.
      if (SessionManager.isLoggedIn()) {
        Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
        finish();
        return;
      } else {
        type = Type.LOGIN;

        TextView infoText = (TextView) findViewById(R.id.toktv_vfc_fake_welcome);
        infoText.setText(R.string.toktv_vfc_welcome_registration_header);

        findViewById(R.id.toktv_vfc_registration_gears).setVisibility(View.VISIBLE);

        TextView startRegistrationButton = (TextView) findViewById(R.id.toktv_action_register);
        View registerFacebookButton = findViewById(R.id.toktv_action_register_facebook);
        TextView registerEmailButton = (TextView) findViewById(R.id.toktv_action_register_email);

        // The sign-in options are chosen in this order: an auth handler, then Facebook with
        // optional email when facebookEnabled is set, then email alone. If none applies, the
        // screen closes. When the handler returns false, email login is opened instead.
        final TokTvAuthHandler authHandler = TokTv.getAuthHandler();
        if (authHandler != null) {
          startRegistrationButton.setVisibility(View.VISIBLE);
          registerFacebookButton.setVisibility(View.GONE);
          registerEmailButton.setVisibility(View.GONE);

          startRegistrationButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              boolean isHandled = authHandler.onLoginActionRequested(VFCFakeActivity.this);
              if (!isHandled) {
                IntentLauncher.startActivityWithOrientation(VFCFakeActivity.this, new Intent(VFCFakeActivity.this, EmailLoginActivity.class));
              }
            }
          });
        } else if (AppConfig.facebookEnabled) {
          startRegistrationButton.setVisibility(View.GONE);
          registerFacebookButton.setVisibility(View.VISIBLE);

          registerFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              IntentLauncher.startActivityWithOrientation(VFCFakeActivity.this, new Intent(VFCFakeActivity.this, FacebookLoginActivity.class));
            }
          });

          if (TokTv.isEmailSignupAllowed()) {
            registerEmailButton.setVisibility(View.VISIBLE);
            registerEmailButton.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                IntentLauncher.startActivityWithOrientation(VFCFakeActivity.this, new Intent(VFCFakeActivity.this, EmailLoginActivity.class));
              }
            });
          } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            registerEmailButton.setVisibility(View.INVISIBLE);
          }
        } else {
          if (TokTv.isEmailSignupAllowed()) {
            startRegistrationButton.setVisibility(View.VISIBLE);
            registerFacebookButton.setVisibility(View.GONE);
            registerEmailButton.setVisibility(View.GONE);

            startRegistrationButton.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                IntentLauncher.startActivityWithOrientation(VFCFakeActivity.this, new Intent(VFCFakeActivity.this, EmailLoginActivity.class));
              }
            });
          } else {
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
          }
        }

        // This is tracked only once a sign-in option has been set up, because the branch without
        // one returns first.
        TokTvAnalyticsHelper.trackScreenView(this, "VFC - Fake screen anonymous user");
      }
    }

    TextView message1 = (TextView) findViewById(R.id.toktv_message_one);
    TextView message2 = (TextView) findViewById(R.id.toktv_message_two);
    TextView message3 = (TextView) findViewById(R.id.toktv_message_three);
    TextView message4 = (TextView) findViewById(R.id.toktv_message_four);
    TextView message5 = (TextView) findViewById(R.id.toktv_message_five);

    // Five sample rows are built from three names. username1 posts rows one and five, username2
    // posts rows two and three, and username3 posts row four. Rows three and five use caption
    // strings in the action color.
    String username1 = getString(R.string.toktv_vfc_welcome_username1);
    String username3 = getString(R.string.toktv_vfc_welcome_username3);
    String username2 = getString(R.string.toktv_vfc_welcome_username2);

    String messageone = getString(R.string.toktv_vfc_welcome_message1);
    String messagetwo = getString(R.string.toktv_vfc_welcome_message2);
    String messagethree = getString(R.string.toktv_vfc_welcome_message3);

    styleNameMessage(username1, messageone, message1, R.color.toktv_vfc_display_name_fg_04, R.color.toktv_vfc_fg);

    styleNameMessage(username2, messagetwo, message2, R.color.toktv_vfc_display_name_fg_02, R.color.toktv_vfc_fg);
    styleNameMessage(username2, getString(R.string.toktv_vfc_message_sound_caption), message3, R.color.toktv_vfc_display_name_fg_02, R.color.toktv_vfc_action_fg);

    // Any Throwable from the sound view is ignored, so rows four and five are still styled.
    try {
      ((ChatSoundView) findViewById(R.id.toktv_chat_sound_view)).setSource("https://media.sample.example/goal.png", "https://media.sample.example/goal.mp3");
    } catch (Throwable th) {
    }

    styleNameMessage(username3, messagethree, message4, R.color.toktv_vfc_display_name_fg_07, R.color.toktv_vfc_fg);
    styleNameMessage(username1, getString(R.string.toktv_vfc_message_picture_caption), message5, R.color.toktv_vfc_display_name_fg_04, R.color.toktv_vfc_action_fg);
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (isRecreating()) {
      return;
    }

    // Only the LOGIN type tracks login state. An existing session closes the screen on return.
    // Otherwise the listener is added, and a login the helper already reports as completed also
    // closes the screen.
    if (Type.LOGIN.equals(this.type)) {
      if (SessionManager.isLoggedIn()) {
        finish();
      } else {
        UIHelper helper = UIHelper.getInstance();
        helper.addListener(this.loginListener);

        if (SessionManager.isLoggedIn()) finish();
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (isRecreating()) {
      return;
    }

    // This removes the listener added in onResume, under the same type and recreating checks, so
    // the two calls stay paired.
    if (Type.LOGIN.equals(this.type)) {
      UIHelper.getInstance().removeListener(this.loginListener);
    }
  }
}
