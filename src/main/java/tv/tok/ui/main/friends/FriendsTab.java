/*
 * Friends tab of the main screen, which puts a search action in the shared toolbar and passes the
 * typed query to a FriendsFragment as a list filter. The activity reaches the tab through
 * createFragment or onAttach to get the fragment bound, and through onSelected and onDeselected as
 * the tab gains or loses focus. Opening the search swaps the toolbar items for an inflated search
 * view, and closing it swaps them back. The selected and searching flags are the state shared by
 * these paths, and a null fragment is allowed everywhere, since selection can come before the
 * fragment exists.
 */
package tv.tok.ui.main.friends;

import android.annotation.SuppressLint;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.ui.main.MainActivity;
import tv.tok.util.KeyboardUtils;

/**
 * The friends tab, with a search action that filters the list from the toolbar.
 */
public class FriendsTab extends MainActivity.TabItem {
    /**
     * Holds the same activity that was passed to super, kept with its MainActivity type so that
     * onAttach can reach its fragment manager.
     */
    private final MainActivity owner;
    private final FloatingActionButton fab;
    private FriendsFragment fragment;
    /**
     * True while this tab is the current one; it decides whether a newly bound fragment is told it
     * is shown and whether closeSearch puts the search action back.
     */
    private boolean selected;
    /**
     * True while the search view replaces the toolbar, from openSearch until closeSearch.
     */
    private boolean searching;

    public FriendsTab(MainActivity activity, MainActivity.ToolbarController controller, FloatingActionButton fab) {
        super(activity, controller);
        this.owner = activity;
        this.fab = fab;
    }

    @Override
    public int getTitleRes() {
        return R.string.toktv_friends_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.toktv_action_addfriend;
    }

    @Override
    public Fragment createFragment() {
        // Binding comes before onScreenShown so that the fragment already has the toolbar
        // controller and fab when it is told it is visible.
        bind(new FriendsFragment());
        if (selected) fragment.onScreenShown();
        return fragment;
    }

    /**
     * Every path that gets a fragment goes through here, so a new or restored fragment always
     * receives the controller and fab.
     */
    private void bind(FriendsFragment friendsFragment) {
        fragment = friendsFragment;
        fragment.setToolbarController(controller);
        fragment.setFab(fab);
    }

    @Override
    public void onSelected() {
        selected = true;
        // The search action is set on each selection because the toolbar items are shared, and
        // another tab may have replaced them.
        showSearchAction();
        if (fragment != null) fragment.onScreenShown();
    }

    @Override
    public void onDeselected() {
        // selected is cleared before closeSearch, so closing the search while leaving the tab does
        // not add the search action back to the toolbar.
        selected = false;
        if (searching) closeSearch();
        if (fragment != null) fragment.onScreenHidden();
    }

    private void showSearchAction() {
        // A single toolbar entry whose listener opens the search.
        List<BaseActivity.MenuEntry> items = new ArrayList<>();
        items.add(new BaseActivity.MenuEntry(R.drawable.toktv_action_search, R.string.toktv_action_search, true, new BaseActivity.BackPressListener() {
            @Override
            public void onBackPressed2() {
                openSearch();
            }
        }));
        controller.setItems(items);
    }

    @SuppressLint("InflateParams")
    private void openSearch() {
        searching = true;
        // Inflated with no parent because the view goes into the toolbar through
        // setCustomToolbarView, not into a layout here.
        View searchView = activity.getLayoutInflater().inflate(R.layout.toktv_view_actionbar_search, null);
        EditText searchEditText = (EditText) searchView.findViewById(R.id.toktv_action_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed, and a blank one is passed as null, so "  " clears the
                // filter and " ann " filters by "ann".
                String query = s.toString().trim();
                if (fragment != null) fragment.setSearchQuery(query.length() > 0 ? query : null);
            }
        });
        controller.setCustomToolbarView(searchView);
        // The toolbar items are removed while the search view is shown, so the search action
        // cannot be pressed a second time.
        controller.setItems(null);
        // Registers closeSearch as the controller's ready callback, which gives the toolbar a way
        // to end the search.
        controller.setReadyCallback(new BaseActivity.BackPressListener() {
            @Override
            public void onBackPressed2() {
                closeSearch();
            }
        });
        KeyboardUtils.showKeyboard(searchEditText);
    }

    /**
     * Undoes openSearch step by step: it removes the custom view and the callback, clears the
     * filter, and puts the search action back only if the tab is still selected.
     */
    private void closeSearch() {
        searching = false;
        controller.setCustomToolbarView(null);
        controller.setReadyCallback(null);
        if (fragment != null) fragment.setSearchQuery(null);
        if (selected) showSearchAction();
    }

    /**
     * An open search is closed first instead of leaving.
     */
    public boolean isReady() {
        if (searching) {
            closeSearch();
            return false;
        }
        return true;
    }

    /**
     * A recreated activity gets its fragment back from the fragment manager, not from
     * createFragment, so it is looked up and bound here.
     */
    public void onAttach() {
        // Binds only when no fragment is held yet; if more than one FriendsFragment is found, the
        // last one found stays bound.
        if (fragment == null) {
            for (Fragment f : owner.getSupportFragmentManager().getFragments()) {
                if (f instanceof FriendsFragment) bind((FriendsFragment) f);
            }
        }
        if (selected && fragment != null) fragment.onScreenShown();
    }

    public void onDetach() {
        // selected is left as it is, so a later onAttach shows the fragment again.
        if (selected && fragment != null) fragment.onScreenHidden();
    }
}
