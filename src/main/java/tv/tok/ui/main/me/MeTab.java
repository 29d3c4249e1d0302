/*
 * Profile tab of the main screen, bound to a ProfileFragment in the same way as the friends tab
 * but with no toolbar actions of its own. The fragment comes from createFragment, or from the
 * fragment manager after recreation, and is given the action host and fab. Selection changes are
 * passed on as onUserVisible and onUserHidden, and isReady hands the choice of leaving to the
 * fragment.
 */
package tv.tok.ui.main.me;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;

import tv.tok.R;
import tv.tok.ui.main.MainActivity;

/**
 * The profile tab. The fragment is told when it becomes visible or hidden, and leaving is held
 * back while the profile has unsaved changes.
 */
public class MeTab extends MainActivity.TabItem {
    private final MainActivity owner;
    private final FloatingActionButton fab;
    private ProfileFragment fragment;
    /**
     * True while this tab is current; a fragment bound later is told it is visible only when this
     * is set.
     */
    private boolean selected;

    public MeTab(MainActivity activity, MainActivity.ToolbarController controller, FloatingActionButton fab) {
        super(activity, controller);
        this.owner = activity;
        this.fab = fab;
    }

    @Override
    public int getTitleRes() {
        return R.string.toktv_me;
    }

    @Override
    public int getIconRes() {
        return R.drawable.toktv_me;
    }

    @Override
    public Fragment createFragment() {
        // Binding comes first so that the fragment has its action host and fab before
        // onUserVisible.
        bind(new ProfileFragment());
        if (selected) fragment.onUserVisible();
        return fragment;
    }

    private void bind(ProfileFragment profileFragment) {
        fragment = profileFragment;
        fragment.setActionHost(controller);
        fragment.setFab(fab);
    }

    @Override
    public void onSelected() {
        selected = true;
        if (fragment != null) fragment.onUserVisible();
    }

    @Override
    public void onDeselected() {
        selected = false;
        if (fragment != null) fragment.onUserHidden();
    }

    /**
     * False after the discard dialog was shown; the dialog then decides whether to leave.
     */
    public boolean isReady() {
        // With no fragment bound there is nothing to discard, so leaving is allowed.
        return fragment == null || fragment.confirmDiscardChanges();
    }

    /**
     * A recreated activity gets its fragment back from the fragment manager, not from
     * createFragment, so it is looked up and bound here.
     */
    public void onAttach() {
        if (fragment == null) {
            for (Fragment f : owner.getSupportFragmentManager().getFragments()) {
                if (f instanceof ProfileFragment) bind((ProfileFragment) f);
            }
        }
        // This runs after binding, so a fragment restored while the tab was selected is told it is
        // visible again.
        if (selected && fragment != null) fragment.onUserVisible();
    }

    public void onDetach() {
        // selected stays set, so a later onAttach can show the fragment again.
        if (selected && fragment != null) fragment.onUserHidden();
    }
}
