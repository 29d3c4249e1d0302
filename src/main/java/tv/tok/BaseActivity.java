/*
 * Base class for the library's screens. On each create it picks a screen orientation from the
 * saved state, the launching intent, a global preference or the screen size. If the requested
 * orientation changes, it recreates the activity instead of building the UI; otherwise it installs
 * a toolbar with an inflated title/subtitle view and hooks UIHelper into resume and pause.
 * Subclasses call the protected setters after onCreate to drive the title, the home-up arrow and
 * the options menu. The menu is rebuilt from a MenuEntry list each time it is invalidated. A
 * shared main-thread Handler lets any thread show or dismiss a single progress dialog.
 */
package tv.tok;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.util.MenuTinter;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.util.TintUtils;
import tv.tok.permission.PermissionHelper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shared by every instance; used to move progress-dialog work onto the main thread when the
     * caller is on another thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A value of 0 skips setContentView and the toolbar setup, so actionBar, titleView and
     * subtitleView stay null and the title and subtitle setters do nothing.
     */
    private int layoutResId;
    /**
     * True only for the instance that called recreate() from onCreate. That instance never assigns
     * tracker, so onResume and onPause must skip it.
     */
    private boolean recreating;
    /**
     * Holds an ActivityInfo screen-orientation constant, or -1 when neither the saved state nor
     * the intent supplies one. Only the four fixed orientations are honoured; any other value
     * falls to the default branch of updateOrientation.
     */
    private int orientation;
    private UIHelper tracker;
    private ActionBar actionBar;
    private View actionBarCustomView;
    private TextView titleView;
    private TextView subtitleView;
    private boolean homeUpEnabled;
    private BackPressListener backPressListener;
    /**
     * Position i in this list becomes menu item id i + 1000 in onCreateOptionsMenu, and
     * onOptionsItemSelected maps ids back to positions with the same offset.
     */
    private final List<MenuEntry> menuItems = new ArrayList<>();
    /**
     * Stays false until the system first builds the options menu. Until then the setters only
     * change state and do not invalidate, because onCreateOptionsMenu will read the current state
     * anyway.
     */
    private boolean optionsMenuCreated;
    protected boolean doNotForceOrientation = false;
    private ProgressDialog progressDialog;

    protected BaseActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is always AppConfig.appContext; the context passed in by the system is not
        // used.
        super.attachBaseContext(AppConfig.appContext);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before the orientation logic below, which it can switch off entirely.
        doNotForceOrientation = getResources().getBoolean(R.bool.toktv_do_not_force_orientation);

        // disable Autofill for the whole window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // A value saved by onSaveInstanceState takes priority, then the intent extra, then -1.
        if (savedInstanceState != null) {
            orientation = savedInstanceState.getInt("orientation", getIntent().getIntExtra("orientation", -1));
        }
        else {
            orientation = getIntent().getIntExtra("orientation", -1);
        }

        // The && skips updateOrientation when forcing is disabled. For example, an intent asking
        // for portrait while another orientation is requested makes updateOrientation return true,
        // so this instance recreates without setting a layout. On a later create where the
        // requested orientation already matches, it returns false and the UI is built.
        if (!doNotForceOrientation && updateOrientation()) {
            // we enforced a different orientation - recreate activity
            recreating = true;
            recreate();
        }
        else {
            recreating = false;
            // Only assigned on this branch, which is why onResume and onPause check recreating
            // first.
            tracker = UIHelper.getInstance();
            if (layoutResId != 0) {
                setContentView(layoutResId);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toktv_toolbar);
                if (toolbar != null) {
                    toolbar.setOverflowIcon(TintUtils.tintDrawable(ResourceCompat.getDrawableCompat(this, R.drawable.toktv_action_overflow), ResourceCompat.getColorCompat(this, R.color.toktv_actionbar_fg_action_active)));
                    // The white icons need the theme colour under them, as the main screen's app bar has.
                    toolbar.setBackgroundColor(ResourceCompat.getColorCompat(this, R.color.toktv_theme_color));
                    setSupportActionBar(toolbar);
                    actionBar = getSupportActionBar();
                    assert actionBar != null;
                    actionBar.setDisplayUseLogoEnabled(false);
                    // Inflated with no parent, which is what the InflateParams suppression on
                    // onCreate covers; the layout params are supplied by setCustomView below
                    // instead.
                    actionBarCustomView = getLayoutInflater().inflate(R.layout.toktv_view_actionbar_title, null);
                    titleView = (TextView) actionBarCustomView.findViewById(R.id.toktv_actionbar_title);
                    subtitleView = (TextView) actionBarCustomView.findViewById(R.id.toktv_actionbar_subtitle);
                    actionBar.setCustomView(actionBarCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
                    actionBar.setDisplayShowCustomEnabled(true);
                    // The built-in title is hidden so that only the custom view's titleView and
                    // subtitleView show text.
                    actionBar.setDisplayShowTitleEnabled(false);
                }
            }
            // Reset on every successful create so that invalidation waits until this instance's
            // menu has been built.
            optionsMenuCreated = false;
        }
    }

    @Override
    public void onBackPressed() {
        // A registered listener fully replaces the default finish(); the home-up arrow also routes
        // here through onOptionsItemSelected.
        if (backPressListener != null) {
            backPressListener.onBackPressed2();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!recreating) {
            tracker.attach(this, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!recreating) {
            tracker.detach(this);
            // Hides any soft keyboard using the window token of the content view as the activity
            // leaves the foreground.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View decor = findViewById(android.R.id.content);
            if (imm != null) {
                imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!doNotForceOrientation) {
            // The boolean result is ignored here, so a configuration change only re-requests the
            // orientation and does not recreate.
            updateOrientation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // An empty array, as delivered when the request is interrupted, or a length mismatch drops
        // the whole result; otherwise each permission is forwarded individually to
        // PermissionHelper.
        if (permissions.length <= 0 || grantResults.length != permissions.length) {
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            PermissionHelper.dispatchResult(permissions[i], granted);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A value of 0 is not written, so on restore onCreate falls back to the intent extra for
        // it.
        if (orientation != 0) {
            outState.putInt("orientation", orientation);
        }
    }

    /**
     * Works out the target orientation and requests it. Returns true only when the requested
     * orientation actually changed, which is what onCreate uses to decide whether to recreate.
     */
    private boolean updateOrientation() {
        int targetOrientation;
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                // Consulted only when no fixed orientation was given; recognised values are
                // "landscape" and "portrait", and anything else, including a missing key, falls
                // through to the size check.
                String forcedOrientation = AppConfig.getGlobalPreferences(this).getString("forcedOrientation", null);
                if ("landscape".equals(forcedOrientation)) {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else if ("portrait".equals(forcedOrientation)) {
                    targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else {
                    // large screens default to landscape, smaller ones to portrait
                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    else {
                        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
                break;
        }

        if (getRequestedOrientation() != targetOrientation) {
            setRequestedOrientation(targetOrientation);
            return true;
        }
        else {
            return false;
        }
    }

    protected boolean isRecreating() {
        return recreating;
    }

    /**
     * Does nothing without a toolbar. Disabling only turns off the home button; the
     * display-home-as-up flag and the indicator set earlier are left as they were.
     */
    protected void setHomeUpEnabled(boolean homeUpEnabled) {
        if (actionBar != null) {
            if (homeUpEnabled) {
                // set up home-up indicator
                Drawable upIcon = ResourceCompat.getDrawableCompat(this, R.drawable.toktv_action_back);
                int color = ResourceCompat.getColorCompat(this, R.color.toktv_actionbar_fg_action_active);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeActionContentDescription(R.string.toktv_back);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(TintUtils.tintDrawable(upIcon, color));
            }
            else {
                actionBar.setHomeButtonEnabled(false);
            }

            this.homeUpEnabled = homeUpEnabled;

            // Rebuilding the menu matters because onCreateOptionsMenu's return value depends on
            // homeUpEnabled.
            if (optionsMenuCreated) {
                invalidateOptionsMenu();
            }
        }
    }

    protected void setBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    protected void setTitleRes(int titleRes) {
        if (titleView != null) {
            titleView.setText(titleRes);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A resource id of 0 clears and hides the subtitle row rather than looking up a string.
     */
    protected void setSubtitleRes(int subtitleRes) {
        if (subtitleView != null) {
            if (subtitleRes != 0) {
                subtitleView.setText(subtitleRes);
                subtitleView.setVisibility(View.VISIBLE);
            }
            else {
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    public void setSubtitle(String subtitle) {
        if (subtitleView != null) {
            // A null or empty subtitle clears the text and collapses the view to GONE, so the
            // title is laid out alone.
            if (!StringUtils.isEmpty(subtitle)) {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
            else {
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        // Depends on onCreate having inflated the toolbar title view, that is, on a non-zero
        // layout with a toolbar.
        actionBarCustomView.setOnClickListener(listener);
    }

    protected void setCustomView(View actionBarCustomView) {
        // Passing null restores the title view inflated in onCreate.
        if (actionBarCustomView == null) {
            actionBar.setCustomView(this.actionBarCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
        else {
            actionBar.setCustomView(actionBarCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    protected void setMenuItems(MenuEntry... menuItems) {
        // Replaces the whole list. changed is true if old items were removed or new ones added, so
        // an empty list given no new items causes no invalidation.
        boolean changed = false;
        if (this.menuItems.size() > 0) {
            this.menuItems.clear();
            changed = true;
        }
        if (menuItems != null && menuItems.length > 0) {
            Collections.addAll(this.menuItems, menuItems);
            changed = true;
        }
        if (changed) {
            if (optionsMenuCreated) {
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Same replace-and-invalidate rule as setMenuItems, taking a List instead of varargs; null is
     * treated as empty.
     */
    protected void setMenuItemList(List<MenuEntry> menuItems) {
        boolean changed = false;
        if (this.menuItems.size() > 0) {
            this.menuItems.clear();
            changed = true;
        }
        if (menuItems != null && menuItems.size() > 0) {
            this.menuItems.addAll(menuItems);
            changed = true;
        }
        if (changed) {
            if (optionsMenuCreated) {
                invalidateOptionsMenu();
            }
        }
    }

    protected void clearMenuItems() {
        if (menuItems.size() > 0) {
            menuItems.clear();
            if (optionsMenuCreated) {
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean hasItems = false;
        optionsMenuCreated = true;
        if (menuItems.size() > 0) {
            for (int i = 0; i < menuItems.size(); i++) {
                MenuEntry entry = menuItems.get(i);
                // Ids start at 1000 and the order follows list position; for example, the third
                // entry gets id 1002 and order 2.
                MenuItem item = menu.add(0, i + 1000, i, entry.title);
                int showAs = entry.showAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER;
                item.setShowAsAction(showAs);
                if (entry.iconRes != 0) {
                    item.setIcon(entry.iconRes);
                }
            }
            // Tinting runs after all items are added so that every icon gets the action-bar
            // foreground colour.
            MenuTinter.tintMenu(menu, ResourceCompat.getColorCompat(this, R.color.toktv_actionbar_fg_action_active));
            hasItems = true;
        }

        // Returning false keeps the menu hidden when there is neither an up arrow nor any entries.
        return homeUpEnabled || hasItems;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home id is handled only while home-up is enabled; otherwise it falls through to the
        // entry lookup and, being outside the 1000 range, is not consumed.
        if (itemId == android.R.id.home && homeUpEnabled) {
            onBackPressed();
            return true;
        }
        else if (menuItems.size() > 0) {
            // Reverses the offset from onCreateOptionsMenu; for example, id 1002 gives position 2.
            // Out-of-range ids return false.
            int pos = itemId - 1000;
            if (pos >= 0 && pos < menuItems.size()) {
                MenuEntry entry = menuItems.get(pos);
                if (entry.listener != null) {
                    entry.listener.onBackPressed2();
                }
                // An entry without a listener still counts as handled.
                return true;
            }
        }
        return false;
    }

    private void showProgressDialog() {
        // At most one dialog exists at a time; a second show call while one is held does nothing.
        if (progressDialog == null) {
            progressDialog = new LoaderDialog(this);
            try {
                // Any failure while showing is swallowed, and the field stays set until
                // dismissProgressDialog clears it.
                progressDialog.show();
            }
            catch (Throwable ignored) {}
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            catch (Throwable ignored) {}
            // Cleared even if dismissing failed, so the next show creates a fresh dialog.
            progressDialog = null;
        }
    }

    public void showProgressSafely() {
        // Runs directly on the main thread and otherwise posts to mainHandler, so the dialog field
        // is only touched on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showProgressDialog();
        }
        else {
            // not on the main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }
    }

    public void dismissProgressSafely() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            dismissProgressDialog();
        }
        else {
            // not on the main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Describes one options-menu item; it is read only by onCreateOptionsMenu and
     * onOptionsItemSelected.
     */
    public static class MenuEntry {
        /**
         * 0 means the item is added without an icon.
         */
        private int iconRes; // optional
        private String title;
        private boolean showAsAction;
        private BackPressListener listener;

        /**
         * The title is resolved at once through AppConfig.appContext, not the activity.
         */
        public MenuEntry(int iconRes, int titleRes, boolean showAsAction, BackPressListener listener) {
            this.iconRes = iconRes;
            this.title = AppConfig.appContext.getString(titleRes);
            this.showAsAction = showAsAction;
            this.listener = listener;
        }

        public MenuEntry(int iconRes, String title, boolean showAsAction, BackPressListener listener) {
            this.iconRes = iconRes;
            this.title = title;
            this.showAsAction = showAsAction;
            this.listener = listener;
        }
    }

    /**
     * Callback used both for back presses, through setBackPressListener, and for menu item clicks,
     * through MenuEntry.
     */
    public interface BackPressListener {
        public void onBackPressed2();
    }

}
