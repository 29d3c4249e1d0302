/*
 * Shows a user's avatar in one of three child views: a picture file, initials taken from the
 * user's names, or a fallback drawable resource, with an empty initials view as the last resort.
 * setUser binds the user. While the view is attached to a window, setUser also registers a
 * listener with UserManager and asks it to load the user and download the picture.
 * onAttachedToWindow and onDetachedFromWindow add and remove that listener, so updates reach the
 * view only while it is attached. Each bind takes the initials, picture file and picture URL from
 * the User again and repaints through updateViews.
 */
package tv.tok.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import tv.tok.R;
import tv.tok.util.StringUtils;
import tv.tok.user.User;
import tv.tok.user.UserManager;

public class AvatarView extends FrameLayout {

    /**
     * Becomes true at the end of initViews; setFallbackPicture repaints only once this is set.
     */
    private boolean initialized;
    private boolean attached;
    /**
     * Holds the value of the user's getPictureUrl, which requestPictureIfNeeded compares with
     * lastRequestedName so the same URL is requested at most once per bound user.
     */
    private String userName;
    private File pictureFile;
    private String initials;
    private int fallbackResId;

    private User user;
    /**
     * Last URL passed to downloadPicture; setUser resets it to null when a different user is
     * bound.
     */
    private String lastRequestedName;
    /**
     * Whether loadUser was already called for the current user; setUser also resets it when the
     * user changes.
     */
    private boolean requested;

    private InitialsView initialsView;
    private android.widget.ImageView pictureView;
    private android.widget.ImageView fallbackView;

    private UserManager.UserListener userListener;

    public AvatarView(Context context) {
        super(context);
        initViews(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.attached = false;
        this.user = null;
        LayoutInflater.from(context).inflate(R.layout.toktv_view_avatar, this, true);
        this.initialsView = (InitialsView) findViewById(R.id.toktv_initials);
        this.pictureView = (android.widget.ImageView) findViewById(R.id.toktv_picture);
        this.fallbackView = (android.widget.ImageView) findViewById(R.id.toktv_fallback);
        // Runs before any user or fallback is set, so every field is null or zero and the last
        // branch shows an empty initials view.
        updateViews();
        this.userListener = new UserUpdateListener();

        this.initialized = true;
    }

    /**
     * Matches an update to the bound user through User.equals. The incoming object then replaces
     * the stored one, so later reads see its new fields.
     */
    private class UserUpdateListener implements UserManager.UserListener {
        @Override
        public void onUserUpdated(User user) {
            if (user.equals(AvatarView.this.user)) {
                AvatarView.this.user = user;
                bindUser(AvatarView.this.user);
                requestPictureIfNeeded(AvatarView.this.user);
            }
        }
    }

    /**
     * Shows exactly one child, chosen by priority: a non-null picture file first, then initials,
     * then the fallback resource, and otherwise an empty initials view. bindUser stores a non-null
     * initials string for any non-null user, so the fallback resource appears only when no user is
     * bound.
     */
    private void updateViews() {
        if (pictureFile != null) {
            fallbackView.setImageBitmap(null);
            fallbackView.setVisibility(GONE);
            pictureView.setImageURI(Uri.fromFile(pictureFile));
            pictureView.setVisibility(VISIBLE);
            initialsView.setInitials(null);
            initialsView.setVisibility(GONE);
        } else if (initials != null) {
            fallbackView.setImageBitmap(null);
            fallbackView.setVisibility(GONE);
            pictureView.setImageBitmap(null);
            pictureView.setVisibility(GONE);
            initialsView.setInitials(initials);
            initialsView.setVisibility(VISIBLE);
        } else if (fallbackResId != 0) {
            fallbackView.setImageResource(fallbackResId);
            fallbackView.setVisibility(VISIBLE);
            pictureView.setImageBitmap(null);
            pictureView.setVisibility(GONE);
            initialsView.setInitials(null);
            initialsView.setVisibility(GONE);
        } else {
            fallbackView.setImageBitmap(null);
            fallbackView.setVisibility(GONE);
            pictureView.setImageBitmap(null);
            pictureView.setVisibility(GONE);
            initialsView.setInitials("");
            initialsView.setVisibility(VISIBLE);
        }
    }

    /**
     * Initials are the first letters of the first and last names, so "ada" and "lovelace" give
     * "AL". Only when both are missing does it use the nickname's first letter, and after that the
     * username's. A null user clears the initials, URL and file.
     */
    private void bindUser(User user) {
        if (user != null) {
            String firstName = user.getFirstName();
            String lastName = user.getLastName();
            String nickName = user.getNickName();
            String username = user.getUsername();
            StringBuilder initials = new StringBuilder();
            if (firstName != null && firstName.length() > 0) {
                initials.append(firstName.charAt(0));
            }
            if (lastName != null && lastName.length() > 0) {
                initials.append(lastName.charAt(0));
            }
            if (initials.length() == 0) {
                if (nickName != null && nickName.length() > 0) {
                    initials.append(nickName.charAt(0));
                }
            }
            if (initials.length() == 0) {
                if (username != null && username.length() > 0) {
                    initials.append(username.charAt(0));
                }
            }
            String picturePath = user.getPicturePath();
            // A null or empty path gives no file, so updateViews falls through to the initials.
            File pictureFile = StringUtils.isEmpty(picturePath) ? null : new File(picturePath);
            this.initials = initials.toString().toUpperCase();
            this.userName = user.getPictureUrl();
            this.pictureFile = pictureFile;
        } else {
            this.initials = null;
            this.userName = null;
            this.pictureFile = null;
        }
        updateViews();
    }

    /**
     * Calls loadUser once per bound user. It then requests a download only when no picture file
     * exists on disk, a URL is known, and that URL differs from the last one requested; a second
     * update with the same URL starts no second download.
     */
    private void requestPictureIfNeeded(User user) {
        if (!requested) {
            requested = true;
            UserManager.loadUser(getContext(), user);
        }
        if (pictureFile == null || !pictureFile.exists()) {
            if (!StringUtils.isEmpty(userName)) {
                if (!StringUtils.areEqual(userName, lastRequestedName)) {
                    lastRequestedName = userName;
                    UserManager.downloadPicture(getContext(), user);
                }
            }
        }
    }

    public void setFallbackPicture(int fallbackResId) {
        this.fallbackResId = fallbackResId;
        if (initialized) {
            updateViews();
        }
    }

    /**
     * Setting a user equal to the current one does nothing. When a different user replaces the
     * current one, the old listener is removed only if the view is attached, because it is only
     * ever added while attached. The request flags are also reset, so the new user gets its own
     * load and download.
     */
    public void setUser(User user) {
        if (this.user != null) {
            if (this.user.equals(user)) {
                return;
            } else {
                if (attached) {
                    UserManager.removeUserListener(this.user, userListener);
                }
                lastRequestedName = null;
                requested = false;
            }
        }
        this.user = user;
        bindUser(this.user);
        // While detached, the user is bound but nothing is registered or requested until
        // onAttachedToWindow.
        if (attached && this.user != null) {
            UserManager.addUserListener(this.user, userListener);
            requestPictureIfNeeded(this.user);
        }
    }

    /**
     * Writes straight to the initials view without changing the stored initials, so the next
     * updateViews call overwrites it.
     */
    public void setInitialsFrom(String username) {
        initialsView.setInitialsFrom(username);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (user != null) {
            // Updates made while detached went unheard (a picture downloaded meanwhile): read the
            // user again.
            bindUser(user);
            UserManager.addUserListener(user, userListener);
            requestPictureIfNeeded(user);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (user != null) {
            // Mirrors the add in onAttachedToWindow; setUser relies on this pairing when it swaps
            // users.
            UserManager.removeUserListener(user, userListener);
        }
    }

}
