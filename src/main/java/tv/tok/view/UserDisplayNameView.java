/*
 * Shows a user's long or short display name, chosen by the toktvLongName attribute (long by
 * default). When no user is set, it shows a fallback name or empty text. While the view is
 * attached to a window and has a user, it keeps a listener registered with UserManager for that
 * user and asks UserManager.loadUser for that user once. It rewrites the text when the listener
 * reports the current user. setUser, onAttachedToWindow and onDetachedFromWindow together keep
 * exactly one registration for the current user while attached.
 */
package tv.tok.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.user.UserManager.UserListener;

/**
 * Displays a user's display name.
 */
public class UserDisplayNameView extends TextView {

    /**
     * Display name shown while no user is set.
     */
    private String fallbackName;
	private User user;
	private boolean attached;
	private UserListener userListener;
	private boolean showLongName;
	/**
	 * Ensures loadUser runs at most once per user; only setUser, when it replaces a non-null user,
	 * resets it, so detaching and reattaching does not load again.
	 */
	private boolean requested;

	public UserDisplayNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(attrs);
	}
	
	public UserDisplayNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}
	
	public UserDisplayNameView(Context context) {
		super(context);
		applyAttributes(null);
	}
	
	private void applyAttributes(AttributeSet attrs) {
		attached = false;
		user = null;
		
		// Default used by the context-only constructor, which passes null attributes.
		showLongName = true;
		
		if (attrs != null) {
			final TypedArray array = this.getContext().obtainStyledAttributes(attrs,
					R.styleable.TokTvUserDisplayNameView);
			
			showLongName = array.getBoolean(R.styleable.TokTvUserDisplayNameView_toktvLongName, true);
			
			array.recycle();
		}
		
		// One listener instance is reused, so removeUserListener can match the instance added
		// earlier.
		userListener = new UserNameListener();
	}

	private void updateDisplayName(final User user) {
		if (user != null) {
			String name = (showLongName ? user.getDisplayNameLong() :
				user.getDisplayNameShort());
			setText(name);
		} else if (fallbackName != null) {
			setText(fallbackName);
		} else {
			setText("");
		}
	}
	
	private void requestUser(final User user) {
		if (!requested) {
			requested = true;
			UserManager.loadUser(getContext(), user);
		}
	}

	/**
	 * Sets a fallback display name to be shown while no user is set.
	 * 
	 * @param fallbackName	The name to show
	 */
	public void setFallbackDisplayName(final String fallbackName) {
		this.fallbackName = fallbackName;

		/*
		 * Only show the fallback name while no user is set.
		 */
		if (user == null) {
			setText(this.fallbackName);
		}
	}
	
	/**
	 * Sets the user.
	 * 
	 * @param user	The user or null
	 */
	public void setUser(final User user) {
		if (this.user != null) {
			// The same user again returns early without redrawing the name or re-registering.
			if (this.user.equals(user)) {
				return;
			}
			// A listener is only registered while attached, so removal is skipped otherwise.
			if (attached) {
				UserManager.removeUserListener(this.user, userListener);
			}
			requested = false;
		}
		
		this.user = user;
		updateDisplayName(this.user);
		
		// When detached, registration and loading wait for onAttachedToWindow.
		if (attached && this.user != null) {
			UserManager.addUserListener(this.user, userListener);
			requestUser(this.user);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		attached = true;
		
		if (user != null) {
			UserManager.addUserListener(user, userListener);
			requestUser(user);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		attached = false;

		if (user != null) {
			// Registration is dropped, but requested stays set.
			UserManager.removeUserListener(user, userListener);
		}
	}
	
	private class UserNameListener implements UserListener {
		@Override
		public void onUserUpdated(final User user) {
			// Ignores updates for users other than the current one, such as ones arriving after
			// setUser switched users. requestUser here does nothing once requested is set.
			if (user.equals(UserDisplayNameView.this.user)) {
				updateDisplayName(user);
				requestUser(UserDisplayNameView.this.user);
			}
		}
	}
}
