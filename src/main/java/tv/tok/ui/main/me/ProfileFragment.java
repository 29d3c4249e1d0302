/*
 * Shows the signed-in user's profile (avatar, first name, last name, nickname, email) next to app
 * settings: group-photo auto-save, chat sounds, password, language, orientation and about. Each
 * edit is compared with the last saved values, and any difference adds a save entry to the host
 * toolbar. The session and user listeners supply the user and refresh the fields. A new avatar
 * comes from the camera or gallery, passes through the photo editor and returns in
 * onActivityResult as pending bytes. Saving validates the three names, then uploads them with the
 * avatar. A Facebook import fills the editable fields and the picture, which stay unsaved until
 * the user saves.
 */
package tv.tok.ui.main.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.ChatManager;
import tv.tok.BaseActivity.BackPressListener;
import tv.tok.BaseActivity.MenuEntry;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.me.AboutActivity;
import tv.tok.ui.me.ChangePasswordActivity;
import tv.tok.ui.me.EditPhotoActivity;
import tv.tok.ui.me.NotificationsActivity;
import tv.tok.ui.me.PasswordDialogFragment;
import tv.tok.ui.me.ShootPhotoActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.DialogUtils;
import tv.tok.util.FacebookUtils;
import tv.tok.util.GroupPhotoPrefs;
import tv.tok.util.IntentLauncher;
import tv.tok.util.IoUtils;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.PictureDetails;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.view.EditText;
import tv.tok.view.InitialsView;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.profile.ValidateProfileError;

/**
 * Fragment behind the profile and settings page; it is told about session changes and about
 * changes to the current user so the form stays in step with the account.
 */
public class ProfileFragment extends Fragment
        implements SessionManager.SessionListener, UserManager.UserListener {

    /**
     * Log tag built from the shared app prefix.
     */
    private static final String TAG = AppConfig.logTag + ".MeFragment";

    /**
     * Read permissions requested in the Facebook login started from the import button.
     */
    private static final String[] FACEBOOK_PERMISSIONS = new String[]{"public_profile", "email",
            "user_friends"};

    /**
     * Captured in onCreateView and reused by the dialogs, toasts and callbacks that run later.
     */
    Context context;

    /**
     * Host toolbar and FAB controller set through setActionHost. Most code here calls it without a
     * null check; only updateActions tolerates null, so it must be set before the fragment is
     * resumed or shown.
     */
    private MainActivity.ToolbarController actionHost;
    FloatingActionButton fab;

    /**
     * Normal and error text colours, read once from resources; validation paints a field with the
     * error colour and the next edit of that field restores the normal one.
     */
    private int fgColor;
    private int errorColor;

    /**
     * Guards view work in session callbacks that can arrive before onCreateView has run.
     */
    private boolean viewCreated;
    /**
     * Tracks the host's onUserVisible and onUserHidden calls; the FAB and toolbar entries change
     * only while this is true.
     */
    private boolean userVisible;
    /**
     * Last vertical scroll offset, clamped at 0; the camera FAB shows only while it is 0.
     */
    private int scrollY;

    private View rootView;
    private NestedScrollView scrollView;
    private View emptyView;
    private View avatarContainer;
    private View profileContainer;
    private InitialsView initialsView;
    private ImageView pictureView;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText nicknameEdit;
    private TextView emailView;

    /**
     * Bitmap now shown in pictureView, kept so setPicture can recycle it when it is replaced.
     */
    private Bitmap currentBitmap;

    /**
     * Per-field display modes read from string resources in onCreateView; the value "h" hides a
     * field and "ro" makes it read-only.
     */
    private boolean avatarHidden;
    private boolean avatarReadOnly;
    private boolean firstNameHidden;
    private boolean firstNameReadOnly;
    private boolean lastNameHidden;
    private boolean lastNameReadOnly;
    private boolean nicknameHidden;

    /**
     * Set while onUserUpdated writes server values into the edits, so the text watchers do not
     * count those writes as user changes.
     */
    private boolean suppressTextEvents;
    /**
     * Number of visible rows inside the profile container, counting names, email and the Facebook
     * action; at 0 the whole container is hidden.
     */
    private int visibleFieldCount;

    /**
     * Current session user, null when anonymous or logged out; its listener is registered only
     * between onStart and onStop.
     */
    private User user;
    /**
     * Last values known to be on the server, trimmed and with hidden fields forced to empty; the
     * watchers compare the trimmed edit text with these.
     */
    private String savedFirstName;
    private String savedLastName;
    private String savedNickname;
    /**
     * Avatar bytes last loaded from the user's picture file or last uploaded; kept only if they
     * decoded to a bitmap.
     */
    private byte[] savedAvatar;
    /**
     * Avatar bytes chosen but not saved yet; null together with pictureChanged set means the
     * picture was removed.
     */
    private byte[] pendingAvatar;

    /**
     * OR of the four per-field flags below, recomputed by updateHasChanges after any of them
     * changes.
     */
    private boolean hasUnsavedChanges;
    private boolean firstNameChanged;
    private boolean lastNameChanged;
    private boolean nicknameChanged;
    private boolean pictureChanged;
    /**
     * True while the toolbar holds the save entry, so refreshSaveAction does not rebuild the items
     * again.
     */
    private boolean saveActionShown;

    private CallbackManager callbackManager;
    private LoginManager loginManager;
    /**
     * Step of the Facebook import flow, from the FacebookState constants; the login callback acts
     * only while it is LOGIN.
     */
    private int facebookState;

    /**
     * Camera shot waiting to be edited; deleted and cleared on the next activity result or in
     * onStop.
     */
    private File tempPhotoFile;

    // =============================================================================================
    // Public methods
    // =============================================================================================

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Must be called by the host before the fragment is resumed.
     */
    public void setActionHost(MainActivity.ToolbarController actionHost) {
        this.actionHost = actionHost;
    }

    /**
     * FAB reused by FabSetupRunnable, which anchors it to the avatar and routes its clicks to the
     * picture chooser.
     */
    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    /**
     * Builds the view, reads the per-field display modes, wires the watchers, listeners, switches
     * and optional Facebook import, then calls setupViews to match the current session.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewCreated = true;

        // Stored for later callbacks, because getContext is only guaranteed while the fragment is
        // attached.
        context = getContext();
        fgColor = ResourceCompat.getColorCompat(context, R.color.toktv_general_fg);
        errorColor = ResourceCompat.getColorCompat(context, R.color.toktv_general_error_fg);

        rootView = inflater.inflate(R.layout.toktv_activity_main_fragment_me, container, false);

        scrollView = rootView.findViewById(R.id.toktv_scrollview);
        emptyView = rootView.findViewById(R.id.toktv_empty_anonymous);
        avatarContainer = rootView.findViewById(R.id.toktv_avatar_container);
        profileContainer = rootView.findViewById(R.id.toktv_profile_container);
        initialsView = rootView.findViewById(R.id.toktv_initials);
        pictureView = rootView.findViewById(R.id.toktv_picture);
        // Starts hidden so the initials show until setPicture receives a decoded bitmap.
        pictureView.setVisibility(View.INVISIBLE);

        firstNameEdit = rootView.findViewById(R.id.toktv_firstname);
        // The three watchers share one pattern: reset any validation colour, then, unless
        // onUserUpdated is writing, recompute that field's changed flag from the trimmed text. For
        // example, with saved first name "Ann", typing "Ann " trims back to "Ann" and the field is
        // not changed.
        firstNameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Clears the error colour set by showValidationErrors as soon as the user edits
                // the field.
                firstNameEdit.setTextColor(fgColor);
                if (!suppressTextEvents) {
                    String firstName = s.toString().trim();
                    // A null saved value compares as empty, so an empty field over a missing
                    // server name is not a change.
                    firstNameChanged = !firstName.equals(StringUtils.nullToEmpty(savedFirstName));
                    updateHasChanges();
                    refreshSaveAction();
                }
            }
        });
        lastNameEdit = rootView.findViewById(R.id.toktv_lastname);
        lastNameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                lastNameEdit.setTextColor(fgColor);
                if (!suppressTextEvents) {
                    String lastName = s.toString().trim();
                    lastNameChanged = !lastName.equals(StringUtils.nullToEmpty(savedLastName));
                    updateHasChanges();
                    refreshSaveAction();
                }
            }
        });
        nicknameEdit = rootView.findViewById(R.id.toktv_nickname);
        nicknameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                nicknameEdit.setTextColor(fgColor);
                if (!suppressTextEvents) {
                    String nickname = s.toString().trim();
                    nicknameChanged = !nickname.equals(StringUtils.nullToEmpty(savedNickname));
                    updateHasChanges();
                    refreshSaveAction();
                }
            }
        });

        emailView = rootView.findViewById(R.id.toktv_email);

        // Shows the camera FAB only at the very top of the page, and only when the avatar is
        // visible and editable; any other offset hides it.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Uses the view's real offset, not the callback's value, and clamps negatives so
                // overscroll still counts as the top.
                ProfileFragment.this.scrollY = Math.max(0, scrollView.getScrollY());
                // Skips FAB changes while paused, hidden or logged out, where the host's FAB
                // belongs to another page or there is no avatar.
                if (isResumed() && userVisible && user != null) {
                    if (ProfileFragment.this.scrollY == 0 && !avatarHidden && !avatarReadOnly) {
                        actionHost.setFabIconAndShow(R.drawable.toktv_action_camera, null);
                    } else {
                        actionHost.hideFabThenRun(null);
                    }
                }
            }
        });

        // Tapping anywhere in a row focuses its edit, moves the cursor to the end and opens the
        // keyboard; disabled edits (read-only or hidden) ignore the tap.
        rootView.findViewById(R.id.toktv_profile_firstname_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (firstNameEdit.isEnabled()) {
                    firstNameEdit.setSelection(firstNameEdit.getText().length());
                    firstNameEdit.requestFocus();
                    KeyboardUtils.showKeyboard(firstNameEdit);
                }
            }
        });
        rootView.findViewById(R.id.toktv_profile_lastname_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastNameEdit.isEnabled()) {
                    lastNameEdit.setSelection(lastNameEdit.getText().length());
                    lastNameEdit.requestFocus();
                    KeyboardUtils.showKeyboard(lastNameEdit);
                }
            }
        });
        rootView.findViewById(R.id.toktv_profile_nickname_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nicknameEdit.isEnabled()) {
                    nicknameEdit.setSelection(nicknameEdit.getText().length());
                    nicknameEdit.requestFocus();
                    KeyboardUtils.showKeyboard(nicknameEdit);
                }
            }
        });

        // Any value other than "ro" or "h" leaves the avatar visible and editable.
        String avatar = getString(R.string.toktv_profile_avatar);
        if ("ro".equals(avatar)) {
            avatarHidden = false;
            avatarReadOnly = true;
        } else if ("h".equals(avatar)) {
            avatarHidden = true;
            avatarReadOnly = false;
        } else {
            avatarHidden = false;
            avatarReadOnly = false;
        }

        // Counts each row that stays visible; read-only rows count too, hidden rows do not.
        visibleFieldCount = 0;

        // "ro" disables the edit but still shows it; "h" disables it and removes its row, so
        // onUserUpdated later empties its text.
        String firstName = getString(R.string.toktv_profile_firstname);
        if ("ro".equals(firstName)) {
            firstNameEdit.setEnabled(false);
            visibleFieldCount++;
            firstNameHidden = false;
            firstNameReadOnly = true;
        } else if ("h".equals(firstName)) {
            firstNameEdit.setEnabled(false);
            firstNameHidden = true;
            firstNameReadOnly = false;
            rootView.findViewById(R.id.toktv_profile_firstname_container).setVisibility(View.GONE);
        } else {
            firstNameHidden = false;
            firstNameReadOnly = false;
            visibleFieldCount++;
        }

        String lastName = getString(R.string.toktv_profile_lastname);
        if ("ro".equals(lastName)) {
            lastNameEdit.setEnabled(false);
            firstNameEdit.setText("");
            visibleFieldCount++;
            lastNameHidden = false;
            lastNameReadOnly = true;
        } else if ("h".equals(lastName)) {
            lastNameEdit.setEnabled(false);
            rootView.findViewById(R.id.toktv_profile_lastname_container).setVisibility(View.GONE);
            lastNameHidden = true;
            lastNameReadOnly = false;
        } else {
            lastNameHidden = false;
            lastNameReadOnly = false;
            visibleFieldCount++;
        }

        // The nickname has no read-only flag; the disabled edit alone keeps the applied Facebook
        // data away from it, since the import never writes the nickname.
        String nickname = getString(R.string.toktv_profile_nickname);
        if ("ro".equals(nickname)) {
            nicknameEdit.setEnabled(false);
            visibleFieldCount++;
            nicknameHidden = false;
        } else if ("h".equals(nickname)) {
            nicknameEdit.setEnabled(false);
            rootView.findViewById(R.id.toktv_profile_nickname_container).setVisibility(View.GONE);
            nicknameHidden = true;
        } else {
            nicknameHidden = false;
            visibleFieldCount++;
        }

        // Email is shown as text only, so "h" is the only mode that changes it.
        String email = getString(R.string.toktv_profile_email);
        if ("h".equals(email)) {
            rootView.findViewById(R.id.toktv_profile_email_container).setVisibility(View.GONE);
        } else {
            visibleFieldCount++;
        }

        // The import button is offered only when Facebook is enabled and at least one of avatar,
        // first name or last name can be edited, because only those fields are filled from
        // Facebook.
        if (AppConfig.facebookEnabled && ((!avatarHidden && !avatarReadOnly) || (!firstNameHidden && !firstNameReadOnly) || (!lastNameHidden && !lastNameReadOnly))) {
            visibleFieldCount++;
            rootView.findViewById(R.id.toktv_action_facebook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginWithFacebook();
                }
            });
            // The callback manager must exist before login starts, because onActivityResult passes
            // every result to it first.
            this.facebookState = FacebookState.DEFAULT;
            this.callbackManager = CallbackManager.Factory.create();
            this.loginManager = LoginManager.getInstance();
            this.loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Acts only when this fragment started the login, ignoring results while the
                    // state has moved on.
                    if (facebookState == FacebookState.LOGIN) {
                        Set<String> denied = loginResult.getRecentlyDeniedPermissions();
                        // If the user refused any requested permission the import stops quietly
                        // and only the toolbar is restored.
                        if (denied != null && denied.size() > 0) {
                            actionHost.restoreToolbarScroll();
                        } else {
                            onFacebookToken(loginResult.getAccessToken());
                        }
                    }
                }

                @Override
                public void onCancel() {
                    actionHost.restoreToolbarScroll();
                }

                @Override
                public void onError(FacebookException e) {
                    Log.w(TAG, "facebook login error", e);
                    actionHost.restoreToolbarScroll();
                    Toast.makeText(context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG)
                            .show();
                }
            });
        } else {
            rootView.findViewById(R.id.toktv_action_facebook).setVisibility(View.GONE);
        }

        // Starts checked only when auto-save is stored as on and storage write permission is still
        // granted, so a revoked permission shows as off.
        final Switch saveSwitch = rootView.findViewById(R.id.toktv_savegroupphoto_switch);
        saveSwitch.setChecked(GroupPhotoPrefs.isAutoSaveEnabled(context)
                && PermissionHelper.hasPermission(
                getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE));

        saveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // Turning the switch on asks for storage permission first and stores the setting
                // only once it is granted.
                if (checked) {
                    PermissionHelper.requestStorageWithRationale(getActivity(), new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            GroupPhotoPrefs.setAutoSaveEnabled(context, true);
                        }

                        @Override
                        public void onDenied() {
                            // Unchecking here fires this listener again with false, which runs the
                            // off branch and stores auto-save as disabled.
                            saveSwitch.setChecked(false);
                            Toast.makeText(context, R.string.toktv_permission_storage_missing,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Turning it off records the request flag in the global preferences as well as
                    // disabling auto-save.
                    SharedPreferences preferences = AppConfig.getGlobalPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("groupPhotoAutoSaveRequested", true);
                    editor.apply();
                    GroupPhotoPrefs.setAutoSaveEnabled(context, false);
                }
            }
        });

        // Chat sounds need no permission, so the switch writes the setting straight through.
        final Switch soundSwitch = rootView.findViewById(R.id.toktv_chatsounds_switch);
        soundSwitch.setChecked(ChatManager.isSoundEnabled(context));

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                ChatManager.setSoundEnabled(context, checked);
            }
        });

        rootView.findViewById(R.id.toktv_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        // Applies the session-dependent visibility for whatever user is already known.
        setupViews();

        return rootView;
    }

    /**
     * Listens for session changes while started; if a user is already known, re-registers for its
     * updates and reapplies its data, since updates are not received while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        SessionManager.addListener(this, true);

        if (user != null) {
            UserManager.addUserListener(user, this);
            onUserUpdated(user);
        }
    }

    /**
     * Stops listening for session and user updates and deletes any leftover camera file.
     */
    @Override
    public void onStop() {
        super.onStop();

        SessionManager.removeListener(this);

        if (user != null) {
            UserManager.removeUserListener(user, this);
        }

        if (tempPhotoFile != null) {
            //noinspection ResultOfMethodCallIgnored
            tempPhotoFile.delete();
            tempPhotoFile = null;
        }
    }

    /**
     * Ignores null and the same user. For a new user it drops unsaved edits, resets the views and
     * actions, moves the user listener, and loads the new user's data.
     */
    @Override
    public void onUserChanged(User user) {
        if (this.user != user && user != null) {
            if (this.user != null) {
                UserManager.removeUserListener(this.user, this);
            }
            // Clears edits made for the previous account so onUserUpdated overwrites all fields
            // and the save entry does not carry over.
            if (hasUnsavedChanges) {
                firstNameChanged = false;
                lastNameChanged = false;
                nicknameChanged = false;
                pictureChanged = false;
                pendingAvatar = null;
                updateHasChanges();
            }
            this.user = user;
            // Session callbacks can come before onCreateView, when there are no views yet to
            // update.
            if (viewCreated) {
                setupViews();
            }
            // The toolbar and FAB are shared with other pages, so they change only while this page
            // is visible and resumed.
            if (userVisible && isResumed()) {
                updateActions();
                setupFab();
            }
            // Registered after the user field is set so the listener and the onUserUpdated call
            // act on the new user.
            UserManager.addUserListener(this.user, this);
            onUserUpdated(this.user);
        }
    }

    /**
     * Switches to the anonymous view, clears the toolbar entries and hides the FAB, then drops
     * pending edits.
     */
    @Override
    public void onLoggedOut() {
        if (user != null) {
            UserManager.removeUserListener(user, this);
        }
        user = null;
        if (viewCreated) {
            setupViews();
        }
        if (userVisible) {
            updateActions();
            actionHost.hideFabThenRun(null);
        }
        // With user null updateActions has already cleared the save entry; this resets the flags
        // so a later login starts clean.
        if (hasUnsavedChanges) {
            firstNameChanged = false;
            lastNameChanged = false;
            nicknameChanged = false;
            pictureChanged = false;
            pendingAvatar = null;
            updateHasChanges();
        }
    }

    /**
     * Refreshes the scroll offset, sets up the FAB, and re-adds the save entry if edits are still
     * pending.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The scroll listener updates scrollY only on scroll, so the offset is read again after a
        // pause.
        scrollY = viewCreated ? Math.max(0, scrollView.getScrollY()) : 0;
        if (userVisible && user != null) {
            setupFab();
        }
        refreshSaveAction();
    }

    /**
     * Releases the shown avatar bitmap when a user was loaded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (user != null) {
            setPicture(null);
        }
    }

    /**
     * Handles results from the camera, the gallery, the photo editor and the Facebook login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result ends the life of the last camera file, including the editor result that
        // consumed it.
        if (tempPhotoFile != null) {
            //noinspection ResultOfMethodCallIgnored
            tempPhotoFile.delete();
            tempPhotoFile = null;
        }
        // The Facebook callback manager gets the result first; only results it does not claim are
        // matched against the request codes.
        if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)) {
            // handled by the Facebook SDK
        } else if (requestCode == Request.CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera screen returns a file path; it is kept in tempPhotoFile and handed to
                // the editor along with its rotation.
                String path = data.getStringExtra("path");
                if (path != null) {
                    tempPhotoFile = new File(path);
                    Intent intent = new Intent(context, EditPhotoActivity.class);
                    intent.putExtra("picture.path", path);
                    intent.putExtra("picture.rotation", data.getIntExtra("rotation", 0));
                    intent.putExtra("picture.source", "shoot");
                    IntentLauncher.startFragmentForResultWithOrientation(this, intent, Request.EDIT);
                }
            }
        } else if (requestCode == Request.PICK) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    // Rotation is read from the picked image when possible; otherwise the editor
                    // gets no rotation extra.
                    PictureDetails.Size picture = PictureDetails.read(context, uri);
                    Intent intent = new Intent(getActivity(), EditPhotoActivity.class);
                    intent.putExtra("picture.uri", uri);
                    if (picture != null) {
                        intent.putExtra("picture.rotation", picture.orientation);
                    }
                    intent.putExtra("picture.source", "gallery");
                    IntentLauncher.startFragmentForResultWithOrientation(this, intent, Request.EDIT);
                }
            }
        } else if (requestCode == Request.EDIT) {
            // The editor returns JPEG bytes. Empty or undecodable bytes give a null bitmap, which
            // counts as removing the picture.
            if (resultCode == Activity.RESULT_OK) {
                byte[] picture = data.getByteArrayExtra("picture.data");
                Bitmap bitmap = picture != null && picture.length > 0 ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
                setPicture(bitmap);
                pendingAvatar = bitmap != null ? picture : null;
                // Compares array references, so any edited picture counts as changed even if its
                // bytes equal the saved ones.
                pictureChanged = pendingAvatar != savedAvatar;
                updateHasChanges();
                refreshSaveAction();
                TokTvAnalyticsHelper.trackEvent(context, "User", "Change Avatar", null, null);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null && data.getBooleanExtra(
                    "repeat", false)) {
                // Cancelling with "repeat" reopens the source the picture came from, the camera or
                // the gallery.
                if ("shoot".equals(data.getStringExtra("source"))) {
                    shootPicture();
                } else {
                    pickPicture();
                }
            }
        }
    }

    /**
     * Copies the user's data into the form. Fields with unsaved edits keep their text, and the
     * saved values are always refreshed so change flags compare against the server copy.
     */
    @Override
    public void onUserUpdated(User user) {
        String firstName = StringUtils.nullToEmpty(user.getFirstName());
        String lastName = StringUtils.nullToEmpty(user.getLastName());
        String nickname = StringUtils.nullToEmpty(user.getNickName());
        String email = StringUtils.nullToEmpty(user.getUsername());
        // Blocks the watchers for the writes below, so filling fields from the server never marks
        // them changed.
        suppressTextEvents = true;
        if (!firstNameChanged) {
            firstNameEdit.setText(firstName);
        }
        // Hidden fields are emptied and saved as empty, so their trimmed empty text never counts
        // as a change and an empty value goes into the upload.
        if (firstNameHidden) {
            firstNameEdit.setText("");
            firstName = "";
        }
        if (!lastNameChanged) {
            lastNameEdit.setText(lastName);
        }
        if (lastNameHidden) {
            lastNameEdit.setText("");
            lastName = "";
        }
        if (!nicknameChanged) {
            nicknameEdit.setText(nickname);
        }
        if (nicknameHidden) {
            nicknameEdit.setText("");
            nickname = "";
        }
        suppressTextEvents = false;
        initialsView.setInitialsFrom(user.getDisplayNameLong());
        emailView.setText(email);
        savedFirstName = firstName;
        savedLastName = lastName;
        savedNickname = nickname;
        // Local copy that shadows the field; the field is updated only when no picture change is
        // pending.
        byte[] savedAvatar = null;
        String picturePath = user.getPicturePath();
        // A missing file, or one that cannot be read, leaves savedAvatar null, so the initials are
        // shown.
        if (picturePath != null && new File(picturePath).exists()) {
            try {
                savedAvatar = IoUtils.readFileBytes(new File(picturePath));
            } catch (IOException e) {
                Log.e(TAG, "unable to load profile picture at path: " + picturePath, e);
            }
        }
        // A pending picture or removal stays on screen; only without one is the server picture
        // displayed and recorded.
        if (!pictureChanged) {
            Bitmap bitmap = savedAvatar != null && savedAvatar.length > 0
                    ? BitmapFactory.decodeByteArray(savedAvatar, 0, savedAvatar.length)
                    : null;
            setPicture(bitmap);
            this.savedAvatar = bitmap != null ? savedAvatar : null;
        }
        // Flags may have changed in the saved values without any watcher firing, so the combined
        // flag and toolbar are recomputed.
        updateHasChanges();
        refreshSaveAction();
    }

    /**
     * Called by the host when this page comes into view; updates the toolbar and FAB if resumed
     * with a user, and logs a screen view.
     */
    public void onUserVisible() {
        userVisible = true;
        if (isResumed() && user != null) {
            updateActions();
            setupFab();
        }
        TokTvAnalyticsHelper.trackScreenView(AppConfig.appContext, "Settings");
    }

    /**
     * Called by the host when the page leaves view; hides the FAB if resumed.
     */
    public void onUserHidden() {
        userVisible = false;
        if (isResumed()) {
            actionHost.hideFabThenRun(null);
        }
    }

    /**
     * Returns true when nothing is unsaved. Otherwise it shows Save, Leave and Cancel and returns
     * false, so the caller must stay. Save finishes the activity only after a successful upload;
     * Leave finishes it without saving.
     */
    public boolean confirmDiscardChanges() {
        if (hasUnsavedChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.TokTv_Dialog));
            builder.setMessage(R.string.toktv_profile_unsaved_changes_message);
            builder.setPositiveButton(R.string.toktv_action_save, new SaveDialogClickListener());
            builder.setNegativeButton(R.string.toktv_action_leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });
            builder.setNeutralButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces all toolbar items. The list holds only the save entry when a user has unsaved
     * edits, and is empty otherwise, which also removes a stale save entry.
     */
    public void updateActions() {
        List<MenuEntry> items = new ArrayList<>();
        if (user != null && hasUnsavedChanges) {
            saveActionShown = true;
            items.add(new MenuEntry(R.drawable.toktv_action_confirm, R.string.toktv_action_save,
                    true, new BackPressListener() {
                @Override
                public void onBackPressed2() {
                    // Saves without leaving the page, so no runnable is passed.
                    saveProfile(null);
                }
            }));
        } else {
            saveActionShown = false;
        }
        // actionHost may still be unset here, and then only saveActionShown is updated.
        if (actionHost != null) {
            actionHost.setItems(items);
        }
    }

    // =============================================================================================
    // Private methods
    // =============================================================================================

    private void setupViews() {
        // Updates the rows that depend on the session and configuration. It is called from
        // onCreateView and after login or logout, so every branch sets visibility both ways.
        // Notifications need a user and the feature enabled.
        if (user != null && AppConfig.notificationsEnabled) {
            rootView.findViewById(R.id.toktv_notifications).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.toktv_notifications).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.startFragmentWithOrientation(ProfileFragment.this,
                            new Intent(context, NotificationsActivity.class));
                }
            });
        } else {
            rootView.findViewById(R.id.toktv_notifications).setVisibility(View.GONE);
        }
        Configuration configuration = getResources().getConfiguration();
        // Masks out the screen size bits from screenLayout; sizes large and xlarge both pass.
        boolean largeScreen = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        final boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        View container = rootView.findViewById(R.id.toktv_orientation);
        // The label names the other orientation, and a tap asks to restart in it, for example from
        // landscape to portrait.
        if (largeScreen && getResources().getBoolean(R.bool.toktv_profile_orientation)) {
            ((TextView) container.findViewById(R.id.toktv_orientation_label)).setText(landscape
                    ? R.string.toktv_profile_action_orientation_portrait
                    : R.string.toktv_profile_action_orientation_landscape);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRestart(!landscape);
                }
            });
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }

        // The password row needs both a user and stored credentials that allow changes. If
        // credentials are null, the row keeps its previous visibility.
        if (user != null) {
            Credentials credentials = SessionManager.getCredentials();
            if (credentials != null) {
                if (credentials.isPasswordChangeable()) {
                    rootView.findViewById(R.id.toktv_password).setVisibility(View.VISIBLE);
                    // A generated password is offered as "set" rather than "change", matching
                    // changePassword, which skips the current-password check in that case.
                    if (credentials.isPasswordGenerated()) {
                        ((TextView) rootView.findViewById(R.id.toktv_password_label)).setText(R.string.toktv_profile_action_password_set);
                    } else {
                        ((TextView) rootView.findViewById(R.id.toktv_password_label)).setText(R.string.toktv_profile_action_password_change);
                    }
                } else {
                    rootView.findViewById(R.id.toktv_password).setVisibility(View.GONE);
                }
            }
        } else {
            rootView.findViewById(R.id.toktv_password).setVisibility(View.GONE);
        }
        // Language choice is offered only when there are at least two languages and the resource
        // flag allows it.
        String[] LANGUAGES = getResources().getStringArray(R.array.toktv_supported_languages);
        if (LANGUAGES.length > 1 && getResources().getBoolean(R.bool.toktv_profile_language)) {
            rootView.findViewById(R.id.toktv_language).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseLanguage();
                }
            });
        } else {
            rootView.findViewById(R.id.toktv_language).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.toktv_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.startFragmentWithOrientation(ProfileFragment.this,
                        new Intent(context, AboutActivity.class));
            }
        });

        // Without a user only the empty placeholder shows; with one, the avatar follows its hidden
        // flag and the form shows only if at least one row is visible.
        if (user == null) {
            avatarContainer.setVisibility(View.GONE);
            profileContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (avatarHidden) {
                avatarContainer.setVisibility(View.GONE);
            } else {
                avatarContainer.setVisibility(View.VISIBLE);
            }
            profileContainer.setVisibility(visibleFieldCount > 0 ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bitmap or, for null, the initials. The view is given the new bitmap before the
     * previous one is recycled, so a recycled bitmap is never left on screen.
     */
    private void setPicture(Bitmap bitmap) {
        pictureView.setImageBitmap(bitmap);
        if (bitmap != null) {
            initialsView.setVisibility(View.INVISIBLE);
            pictureView.setVisibility(View.VISIBLE);
        } else {
            initialsView.setVisibility(View.VISIBLE);
            pictureView.setVisibility(View.INVISIBLE);
        }
        if (currentBitmap != null) {
            currentBitmap.recycle();
        }
        currentBitmap = bitmap;
    }

    /**
     * Must run after any per-field flag changes; refreshSaveAction and updateActions read the
     * result.
     */
    private void updateHasChanges() {
        hasUnsavedChanges = firstNameChanged || lastNameChanged || nicknameChanged
                || pictureChanged;
    }

    /**
     * Only adds the save entry when it is missing; removing it is left to updateActions, which is
     * called after save, login change and logout.
     */
    private void refreshSaveAction() {
        if (hasUnsavedChanges && !saveActionShown && userVisible && isResumed()) {
            updateActions();
        }
    }

    /**
     * The runnable anchors the FAB to the avatar and routes its clicks to the chooser; it is
     * handed to the host whether the FAB is shown or hidden.
     */
    private void setupFab() {
        final FabSetupRunnable action = new FabSetupRunnable();
        // Same rule as the scroll listener: the camera FAB only at the top with an editable
        // avatar.
        if (scrollY == 0 && !avatarHidden && !avatarReadOnly) {
            actionHost.setFabIconAndShow(R.drawable.toktv_action_camera, action);
        } else {
            actionHost.hideFabThenRun(action);
        }
    }

    /**
     * "Remove" is offered only while a picture is on screen: a pending one, or the saved one when
     * no change or removal is pending.
     */
    final void showPictureChooser() {
        List<Object> actions = new ArrayList<>();
        if (pendingAvatar != null || (!pictureChanged && savedAvatar != null)) {
            actions.add(getString(R.string.toktv_profile_change_picture_chooser_action_remove));
        }
        actions.add(getString(R.string.toktv_profile_change_picture_chooser_action_shoot));
        actions.add(getString(R.string.toktv_profile_change_picture_chooser_action_choose));
        final String[] items = actions.toArray(new String[actions.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.TokTv_Dialog));
        builder.setTitle(R.string.toktv_profile_change_picture_chooser_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // counted from the end, since the "remove" entry is optional
                int index = items.length - which;
                // With "remove" present there are 3 items, so which 0, 1, 2 give index 3 (remove),
                // 2 (shoot), 1 (choose). Without it there are 2 items, so which 0, 1 give 2
                // (shoot), 1 (choose).
                if (index == 1) {
                    pickPicture();
                } else if (index == 2) {
                    shootPicture();
                } else if (index == 3) {
                    removePicture();
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Shows the initials and marks a removal pending; if nothing was saved, there is nothing to
     * remove and no change is recorded.
     */
    private void removePicture() {
        setPicture(null);
        pendingAvatar = null;
        pictureChanged = savedAvatar != null;
        updateHasChanges();
        refreshSaveAction();
        TokTvAnalyticsHelper.trackEvent(getActivity(), "User", "Change Avatar", null, null);
    }

    /**
     * The camera screen returns a file path to onActivityResult under Request.CAMERA.
     */
    private void shootPicture() {
        IntentLauncher.startFragmentForResultWithOrientation(this,
                new Intent(getActivity(), ShootPhotoActivity.class), Request.CAMERA);
    }

    /**
     * Opens a gallery picker only if some app can handle ACTION_PICK for images; otherwise the tap
     * does nothing.
     */
    private void pickPicture() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(intent, null);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                startActivityForResult(chooserIntent, Request.PICK);
            }
        }
    }

    /**
     * Hides the keyboard, lets the host refresh, and sends the trimmed names for server
     * validation. Upload happens only if no error needs showing; goBack runs after a successful
     * upload.
     */
    private void saveProfile(final Runnable goBack) {
        KeyboardUtils.hideKeyboard(rootView);
        actionHost.refreshContent();
        final String firstName = firstNameEdit.getText().toString().trim();
        final String lastName = lastNameEdit.getText().toString().trim();
        final String nickname = nicknameEdit.getText().toString().trim();
        UserManager.validateProfile(firstName, lastName, nickname,
                new TokTvClient.Callback<ValidateProfileError[], Exception>() {
                    @Override
                    public void onSuccess(ValidateProfileError[] errors) {
                        // Errors that showValidationErrors filters out, such as "required" on a
                        // hidden field, still lead to the upload.
                        if (errors == null || errors.length == 0 || showValidationErrors(errors)) {
                            uploadProfile(firstName, lastName, nickname, goBack);
                        } else {
                            actionHost.restoreToolbarScroll();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        actionHost.restoreToolbarScroll();
                        Toast.makeText(
                                getActivity(), R.string.toktv_toast_general_error, Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    /**
     * Sends the names with the avatar: the pending bytes (null on removal) when the picture
     * changed, otherwise the saved bytes. On success the sent values become the saved ones and all
     * change flags are cleared.
     */
    private void uploadProfile(
            final String firstName, final String lastName, final String nickname, final Runnable goBack) {
        actionHost.refreshContent();
        UserManager.updateProfilePicture(context, firstName, lastName, nickname,
                pictureChanged ? pendingAvatar : savedAvatar,
                new TokTvClient.Callback<Void, Exception>() {
                    @Override
                    public void onSuccess(Void response) {
                        actionHost.restoreToolbarScroll();
                        // Must be read before pictureChanged is cleared a few lines below, which
                        // selects which bytes were sent.
                        savedAvatar = pictureChanged ? pendingAvatar : savedAvatar;
                        savedFirstName = firstName;
                        savedLastName = lastName;
                        savedNickname = nickname;
                        pendingAvatar = null;
                        pictureChanged = false;
                        firstNameChanged = false;
                        lastNameChanged = false;
                        nicknameChanged = false;
                        updateHasChanges();
                        // Rebuilds the toolbar now that nothing is unsaved, which removes the save
                        // entry.
                        updateActions();
                        if (goBack != null) {
                            goBack.run();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        actionHost.restoreToolbarScroll();
                        Toast.makeText(getActivity(), R.string.toktv_toast_general_error,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Builds one dialog message for all errors, marks each affected field red, and returns false
     * when something was shown. Returns true when every error was filtered out, for example only
     * "required" errors on hidden fields, so the caller uploads anyway.
     */
    private boolean showValidationErrors(ValidateProfileError[] errors) {
        int errorCount = 0;
        StringBuilder builder = new StringBuilder();
        for (ValidateProfileError error : errors) {
            // Stays 0 for an unknown error type, yet it is still passed to getString for any
            // matched field.
            @StringRes
            int message = 0;
            switch (error.getType()) {
                case REQUIRED:
                    message = R.string.toktv_profile_field_required;
                    break;
                case NOT_ACCEPTABLE:
                    message = R.string.toktv_profile_field_not_accepted;
                    break;
                case CONFLICT:
                    message = R.string.toktv_profile_field_conflict;
                    break;
                case FORBIDDEN:
                    message = R.string.toktv_profile_field_forbidden;
                    break;
                default:
                    break;
            }
            List<String> fields = new ArrayList<>();

            // "Required" errors on hidden fields are skipped because the user cannot fill them;
            // other error types on hidden fields are still reported.
            if (error.getFirstName() != null
                    && (!ValidateProfileError.Type.REQUIRED.equals(error.getType()) || !firstNameHidden)) {
                errorCount++;
                firstNameEdit.setTextColor(errorColor);
                fields.add(getString(R.string.toktv_profile_name_label));
            }
            if (error.getLastName() != null
                    && (!ValidateProfileError.Type.REQUIRED.equals(error.getType()) || !lastNameHidden)) {
                errorCount++;
                lastNameEdit.setTextColor(errorColor);
                fields.add(getString(R.string.toktv_profile_surname_label));
            }
            if (error.getNickname() != null
                    && (!ValidateProfileError.Type.REQUIRED.equals(error.getType()) || !nicknameHidden)) {
                errorCount++;
                nicknameEdit.setTextColor(errorColor);
                fields.add(getString(R.string.toktv_profile_alias_label));
            }
            // Each field gets its own message, with the field label inserted, separated by blank
            // lines; two fields in one error give two paragraphs.
            for (String fieldName : fields) {
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }
                builder.append(getString(message, fieldName));
            }
        }
        if (errorCount > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.toktv_error);
            alert.setMessage(builder);
            alert.setPositiveButton(R.string.toktv_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(true);
            alert.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marks the flow as started so the registered callback accepts the result, then asks for the
     * read permissions.
     */
    private void loginWithFacebook() {
        facebookState = FacebookState.LOGIN;
        List<String> permissions = new ArrayList<>();
        Collections.addAll(permissions, FACEBOOK_PERMISSIONS);
        loginManager.logInWithReadPermissions(this, permissions);
    }

    /**
     * Fetches the Facebook profile with the new token, then links and imports; a fetch error
     * restores the toolbar and shows a generic toast.
     */
    private void onFacebookToken(final AccessToken token) {
        actionHost.refreshContent();
        facebookState = FacebookState.GET_PROFILE;
        FacebookUtils.fetchProfile(token, new FacebookUtils.ProfileCallback() {
            @Override
            public void onProfileFetched(String id, final String firstName, final String lastName,
                    String extra) {
                linkFacebookAccount(token, id, firstName, lastName);
            }

            @Override
            public void onProfileError(String message) {
                actionHost.restoreToolbarScroll();
                Toast.makeText(context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Starts the account link and the picture download side by side; the link result is only
     * logged, so the import goes on even if linking fails.
     */
    private void linkFacebookAccount(
            AccessToken token, String id, final String firstName, final String lastName) {
        facebookState = FacebookState.LINK_ACCOUNT;
        TokTvClient.getInstance().linkFacebook(token.getToken(), new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void response) {
                // noop
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "facebook link failed", e);
            }
        });
        FacebookUtils.loadProfilePicture(context, id, new FacebookUtils.PictureCallback() {
            @Override
            public void onPictureLoaded(@Nullable Bitmap picture) {
                if (picture != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Re-encodes the picture as JPEG at quality 80 so pendingAvatar holds the same
                    // kind of bytes as the editor returns; the source bitmap is recycled once
                    // encoded.
                    picture.compress(Bitmap.CompressFormat.JPEG, 80, output);
                    IoUtils.closeQuietly(output);
                    picture.recycle();
                    applyFacebookProfile(firstName, lastName, output.toByteArray());
                } else {
                    applyFacebookProfile(firstName, lastName, null);
                }
            }

            @Override
            public void onPictureError(Exception e) {
                // A picture failure still applies the names, with no picture.
                onPictureLoaded(null);
            }
        });
    }

    /**
     * Writes names only into editable, visible fields. Each write fires its watcher, since
     * suppressTextEvents is false, so the change flags update as if typed. The picture replaces
     * the avatar only when the avatar is editable.
     */
    private void applyFacebookProfile(
            String firstName, String lastName, @Nullable byte[] picture) {
        facebookState = FacebookState.UPDATE_PROFILE;
        if (firstNameEdit.isEnabled() && !firstNameHidden && !firstNameReadOnly) {
            firstNameEdit.setText(StringUtils.nullToEmpty(firstName).trim());
        }
        if (lastNameEdit.isEnabled() && !lastNameHidden && !lastNameReadOnly) {
            lastNameEdit.setText(StringUtils.nullToEmpty(lastName).trim());
        }
        if (!avatarHidden && !avatarReadOnly) {
            Bitmap bitmap = picture != null && picture.length > 0 ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
            setPicture(bitmap);
            pendingAvatar = picture;
            // A null picture counts as changed when a saved avatar exists, so an import without a
            // picture clears the avatar on save.
            pictureChanged = savedAvatar != pendingAvatar;
        }
        updateHasChanges();
        updateActions();
        actionHost.restoreToolbarScroll();
        TokTvAnalyticsHelper.trackEvent(context, "User", "Change Avatar", null, null);
    }

    /**
     * Stores the requested orientation under "forcedOrientation" and restarts the app only after
     * confirmation; the dialog cannot be dismissed by tapping outside it.
     */
    private void confirmRestart(final boolean landscape) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.TokTv_Dialog));
        builder.setTitle(R.string.toktv_profile_restart_application_title);
        builder.setMessage(R.string.toktv_profile_restart_application_message);
        builder.setPositiveButton(R.string.toktv_profile_restart_application_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences prefs = AppConfig.getGlobalPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("forcedOrientation", landscape ? "landscape" : "portrait");
                        editor.apply();
                        restartApp();
                    }
                });
        builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Schedules the launch intent for 100 ms from now, then ends the process. Without an
     * AlarmManager the app only exits and must be reopened by hand.
     */
    private void restartApp() {
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        }
        System.exit(0);
    }

    /**
     * A generated password is changed directly; otherwise the user must first re-enter the current
     * one, which is compared with the stored credentials. Without credentials nothing happens.
     */
    private void changePassword() {
        final Credentials credentials = SessionManager.getCredentials();
        if (credentials != null) {
            if (credentials.isPasswordGenerated()) {
                openChangePasswordScreen();
            } else {
                final PasswordDialogFragment dialog = PasswordDialogFragment.newInstance();
                dialog.setListener(new PasswordDialogFragment.PasswordListener() {
                    @Override
                    public void onPasswordEntered(String password) {
                        dialog.dismiss();
                        if (password.equals(credentials.getPassword())) {
                            openChangePasswordScreen();
                        } else {
                            DialogUtils.createAlertDialog(context,
                                    R.string.toktv_password_update_wrong_title,
                                    R.string.toktv_password_update_wrong_message).show();
                        }
                    }
                });
                dialog.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * The password screen is started for a result under Request.CHANGE_PASSWORD, which
     * onActivityResult does not match.
     */
    private void openChangePasswordScreen() {
        IntentLauncher.startFragmentForResultWithOrientation(this,
                new Intent(context, ChangePasswordActivity.class), Request.CHANGE_PASSWORD);
    }

    /**
     * Lists each supported language by its own name, with the first letter upper-cased in that
     * locale. A one-character name is upper-cased whole. The index picked in the list maps back to
     * the same index in languages.
     */
    private void chooseLanguage() {
        final String[] languages = getResources().getStringArray(R.array.toktv_supported_languages);
        final String[] items = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            Locale locale = AppConfig.toLocale(languages[i]);
            items[i] = locale.getDisplayLanguage(locale);
            if (items[i].length() > 1) {
                items[i] = items[i].substring(0, 1).toUpperCase(locale) + items[i].substring(1);
            } else {
                items[i] = items[i].toUpperCase(locale);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.TokTv_Dialog));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setLanguage(languages[which]);
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Asks to restart only when the pick differs from the stored "app.language". On confirm it
     * stores the code, updates AppConfig.language and restarts so the new locale applies at start.
     */
    private void setLanguage(final String language) {
        final SharedPreferences prefs = AppConfig.getGlobalPreferences(context);
        String current = prefs.getString("app.language", null);
        if (!language.equals(current)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.TokTv_Dialog));
            builder.setTitle(R.string.toktv_profile_restart_application_title);
            builder.setMessage(R.string.toktv_profile_restart_application_message);
            builder.setPositiveButton(
                    R.string.toktv_profile_restart_application_ok, new DialogInterface.OnClickListener() {
                        @SuppressLint("CommitPrefEdits")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("app.language", language);
                            editor.apply();
                            AppConfig.language = language;
                            restartApp();
                        }
                    });
            builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            // Any failure while showing the dialog is swallowed, leaving the language unchanged.
            try {
                builder.show();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    // =============================================================================================
    // Private classes
    // =============================================================================================

    private static abstract class FacebookState {

        /**
         * Steps of the Facebook import, stored in facebookState in this order as the flow moves
         * on.
         */
        static final int DEFAULT = 0;
        static final int LOGIN = 1;
        static final int GET_PROFILE = 2;
        static final int LINK_ACCOUNT = 3;
        static final int UPDATE_PROFILE = 4;
    }

    /**
     * Request codes for activity results; each start and its branch in onActivityResult must use
     * the same constant.
     */
    private static abstract class Request {

        static final int CAMERA = 200;
        static final int PICK = 300;
        static final int EDIT = 400;
        static final int CHANGE_PASSWORD = 100;
    }

    /**
     * Save button of the unsaved-changes dialog: saves, and finishes the activity only once the
     * upload succeeds.
     */
    private class SaveDialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            saveProfile(new LeaveActivityRunnable());
        }
    }


    /**
     * Passed as goBack, so the activity closes only after a successful save.
     */
    private class LeaveActivityRunnable implements Runnable {

        @Override
        public void run() {
            getActivity().finish();
        }
    }


    /**
     * Run through the host's FAB show or hide call; it re-anchors the shared FAB to the avatar
     * holder and makes its clicks open the picture chooser.
     */
    @SuppressWarnings("ConstantConditions")
    private class FabSetupRunnable implements Runnable {
        @Override
        public void run() {
            fab.setOnClickListener(new FabClickListener());
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            layoutParams.setAnchorId(R.id.toktv_picture_action_holder);
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.anchorGravity = Gravity.END | Gravity.CENTER_VERTICAL;
            fab.setLayoutParams(layoutParams);
        }
    }

    /**
     * Opens the remove, shoot or choose dialog.
     */
    private class FabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showPictureChooser();
        }
    }

    /**
     * No-op versions of the two unused TextWatcher callbacks, so the field watchers override only
     * afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignore event
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // ignore event
        }
    }
}
