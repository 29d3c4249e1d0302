/*
 * Hosts three tabs (me, chats, friends) in a ViewPager tied to a TabLayout, each shown through a
 * TabView that fades between selected and unselected icons. Tabs drive the shared toolbar, back
 * handling and floating action button through the ToolbarController that TabControllerImpl
 * implements. Requests to show or hide the button go into pendingActions and run one at a time on
 * mainHandler. Each finished step calls updateOrientation to post the next, and pendingRunning
 * marks that a chain is in progress. onCreate reads the "showBack" and "section" extras, and
 * onStart/onStop forward lifecycle calls to the tabs.
 */
package tv.tok.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.ui.main.chats.ChatsTab;
import tv.tok.ui.main.friends.FriendsTab;
import tv.tok.ui.main.me.MeTab;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;

/**
 * 主Activity: 首页Tabs
 *
 */
public class MainActivity extends BaseActivity
{
	public static abstract class TabItem
	{
		protected Activity activity;
		protected ToolbarController controller;
		/**
		 * Assigned in onCreate once the tab strip exists, so it is null before then.
		 */
		protected TabView tabView;

		protected TabItem(Activity activity, ToolbarController controller) {
			this.activity = activity;
			this.controller = controller;
		}

		public abstract int getTitleRes();
		public abstract int getIconRes();
		public abstract Fragment createFragment();
		public abstract void onSelected();
		public abstract void onDeselected();
	}

	@SuppressLint("ViewConstructor")
	public static class TabView extends FrameLayout
	{
		/**
		 * Tracks window attachment so state changes animate only while the view is on screen;
		 * otherwise visibility is set directly.
		 */
		private boolean attached = false;
		private boolean selectedState = false;
		private boolean badgeVisible = false;

		private ImageView selectedIcon;
		private ImageView unselectedIcon;
		private View badgeView;

		public TabView(@NonNull Context context, int titleRes, int iconRes) {
			super(context);

			String description = context.getString(titleRes);
			LayoutInflater.from(context).inflate(R.layout.toktv_activity_main_tab, this, true);

			selectedIcon = (ImageView) findViewById(R.id.toktv_tab_selected);
			selectedIcon.setImageResource(iconRes);
			selectedIcon.setContentDescription(description);

			unselectedIcon = (ImageView) findViewById(R.id.toktv_tab_unselected);
			unselectedIcon.setImageResource(iconRes);
			unselectedIcon.setContentDescription(description);

			badgeView = findViewById(R.id.toktv_tab_badge);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			attached = true;
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			attached = false;
		}

		@Override
		public void setSelected(boolean selected) {
			// Repeated calls with the same state do nothing, so an already running fade is not
			// restarted.
			if (selected == selectedState) return;
			selectedState = selected;

			if (attached) {
				if (selectedState) {
					FadeIn.create(selectedIcon).start();
					FadeOut.create(unselectedIcon).start();
				} else {
					FadeOut.create(selectedIcon).start();
					FadeIn.create(unselectedIcon).start();
				}
			} else {
				if (selectedState) {
					selectedIcon.setVisibility(VISIBLE);
					unselectedIcon.setVisibility(INVISIBLE);
				} else {
					selectedIcon.setVisibility(INVISIBLE);
					unselectedIcon.setVisibility(VISIBLE);
				}
			}
		}

		public void setBadgeVisibility(boolean show) {
			if (show == badgeVisible) return;
			badgeVisible = show;

			if (attached) {
				if (badgeVisible) {
					FadeIn.create(badgeView).start();
				} else {
					FadeOut.create(badgeView).start();
				}
			} else {
				if (badgeVisible) {
					badgeView.setVisibility(VISIBLE);
				} else {
					badgeView.setVisibility(INVISIBLE);
				}
			}
		}
	}

	/**
	 * {@link PagerAdapter} for the tabs
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter
	{
		private final TabItem[] tabs;

		private TabPagerAdapter(FragmentManager fm) {
			super(fm);
			// Index order (0 me, 1 chats, 2 friends) must match the tab indexes onCreate uses for
			// the "section" extra. The tabs must be built before this adapter, or the array holds
			// nulls.
			tabs = new TabItem[3];
			tabs[0] = meTab;
			tabs[1] = chatsTab;
			tabs[2] = friendsTab;
		}

		private TabItem getTab(int index) {
			return tabs[index];
		}

		/**
		 * Builds a new fragment from the tab; FragmentPagerAdapter only asks for it when no
		 * fragment exists yet for that position.
		 */
		@Override
		public Fragment getItem(int position) {
			return getTab(position).createFragment();
		}

		@Override
		public int getCount() {
			return tabs.length;
		}
	}

	public interface ToolbarController
	{
		void setTitle(String title);
		void setReadyCallback(@Nullable BackPressListener callback);
		void setItems(@Nullable List<MenuEntry> items);
		void setCustomToolbarView(@Nullable View view);
		void refreshContent();
		void restoreToolbarScroll();
		void setFabIconAndShow(@DrawableRes final int iconRes, @Nullable final Runnable action);
		void hideFabThenRun(@Nullable final Runnable action);
	}

	private class TabControllerImpl implements ToolbarController
	{
		@Override
		public void setTitle(String title) {
			owner.setTitle(title);
		}

		@Override
		public void setReadyCallback(@Nullable BackPressListener callback) {
			// A null callback restores the activity's own back handling through
			// dismissProgressDialog.
			if (callback != null) {
				owner.setHomeUpEnabled(true);
				owner.setBackPressListener(callback);
			} else {
				owner.dismissProgressDialog();
			}
		}

		@Override
		public void setItems(@Nullable List<MenuEntry> items) {
			owner.setMenuItemList(items);
		}

		@Override
		public void setCustomToolbarView(@Nullable View view) {
			owner.setCustomView(view);
			// A custom view pins the toolbar by clearing its scroll flags; null restores the flags
			// captured in onCreate.
			if (view != null) {
				owner.setToolbarScrollFlags(0);
			} else {
				owner.setToolbarScrollFlags(owner.defaultScrollFlags);
			}
		}

		@Override
		public void refreshContent() {
			owner.showProgressSafely();
		}

		@Override
		public void restoreToolbarScroll() {
			owner.dismissProgressSafely();
		}

		@Override
		public void setFabIconAndShow(@DrawableRes final int iconRes, @Nullable final Runnable action) {
			// The icon is only changed when it differs, and the change is posted to the button's
			// own queue.
			if (owner.fabIconRes != iconRes) {
				owner.fabIconRes = iconRes;
				owner.fab.post(new Runnable() {
					@Override
					public void run() {
						owner.fab.setImageResource(iconRes);
					}
				});
			}
			// Holding the lock while queueing and testing pendingRunning means a chain cannot end
			// between the two steps. Example: hideFabThenRun(a) then setFabIconAndShow(i, b) when
			// idle: the hide is posted at once, the show waits. After the hide animation, a runs
			// and the show is posted; b runs, the button appears, and the empty queue clears
			// pendingRunning.
			synchronized (owner.pendingActions) {
				owner.pendingActions.add(new ShowFabRunnable(action));
				if (!owner.pendingRunning) {
					owner.updateOrientation();
				}
			}
		}

		@Override
		public void hideFabThenRun(@Nullable final Runnable action) {
			synchronized (owner.pendingActions) {
				owner.pendingActions.add(new HideFabRunnable(action));
				if (!owner.pendingRunning) {
					owner.updateOrientation();
				}
			}
		}

		final MainActivity owner;

		private TabControllerImpl() {
			this.owner = MainActivity.this;
		}
	}

	private class ShowFabRunnable implements Runnable
	{
		@Override
		public void run() {
			// The caller's action runs before the button appears. If it is already visible, the
			// chain advances at once.
			if (action != null) {
				action.run();
			}
			if (!owner.fabVisible) {
				owner.fabVisible = true;
				owner.fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
					@Override
					public void onShown(FloatingActionButton fab) {
						super.onShown(fab);
						owner.updateOrientation();
					}
				});
			} else {
				owner.updateOrientation();
			}
		}

		private Runnable action;
		final MainActivity owner;

		private ShowFabRunnable(@Nullable Runnable action) {
			this.owner = MainActivity.this;
			this.action = action;
		}
	}

	private class HideFabRunnable implements Runnable
	{
		@Override
		public void run() {
			if (owner.fabVisible) {
				owner.fabVisible = false;
				owner.fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
					@Override
					public void onHidden(FloatingActionButton fab) {
						super.onHidden(fab);
						// Here the action runs only after the hide animation finishes, so it sees
						// the button gone.
						if (action != null) {
							action.run();
						}
						owner.updateOrientation();
					}
				});
			} else {
				if (action != null) {
					action.run();
				}
				owner.updateOrientation();
			}
		}

		private Runnable action;
		final MainActivity owner;

		private HideFabRunnable(@Nullable Runnable action) {
			this.owner = MainActivity.this;
			this.action = action;
		}
	}

	private boolean showBack;
	private Toolbar toolbar;
	private FloatingActionButton fab;
	@DrawableRes private int fabIconRes;
	private int defaultScrollFlags;

	/**
	 * Starts false, so the first show request animates the button in.
	 */
	private boolean fabVisible = false;
	private boolean pendingRunning = false;
	/**
	 * Holds the ShowFabRunnable and HideFabRunnable steps waiting to run, first in first out; it
	 * is also the lock for pendingRunning.
	 */
	private final List<Runnable> pendingActions = new ArrayList<>();

	private MeTab meTab;
	private ChatsTab chatsTab;
	private tv.tok.ui.main.friends.FriendsTab friendsTab;

	public MainActivity() {
		super(R.layout.toktv_activity_main);
	}

	/**
	 * With the "showBack" extra, back finishes the activity only when all three tabs report
	 * isReady(). Otherwise the back listener and the home-up button are cleared.
	 */
	private void dismissProgressDialog() {
		// Called from onCreate, on every tab selection and from setReadyCallback(null), so a tab's
		// own back listener is dropped whenever tabs change.
		if (showBack) {
			setHomeUpEnabled(true);
			setBackPressListener(new BackPressListener() {
				@Override
				public void onBackPressed2() {
					if (chatsTab.isReady() && meTab.isReady() && friendsTab.isReady()) {
						finish();
					}
				}
			});
		} else {
			setHomeUpEnabled(false);
			setBackPressListener(null);
		}
	}

	private void setToolbarScrollFlags(int scrollFlags) {
		AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		// Reassigning the params makes the toolbar lay out again with the new flags.
		layoutParams.setScrollFlags(scrollFlags);
		toolbar.setLayoutParams(layoutParams);
	}

	private void updateOrientation() {
		// Takes the oldest step and posts it; with nothing left, it clears pendingRunning so the
		// next request starts a new chain.
		synchronized (pendingActions) {
			if (pendingActions.size() > 0) {
				pendingRunning = true;
				mainHandler.post(pendingActions.remove(0));
			} else {
				pendingRunning = false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isRecreating()) return;

		Intent intent = getIntent();
		showBack = intent != null && intent.getBooleanExtra("showBack", false);

		String section = intent != null ? intent.getStringExtra("section") : null;

		dismissProgressDialog();

		// find views
		toolbar = (Toolbar)findViewById(R.id.toktv_toolbar);
		// Taken before any tab sets a custom view, so it holds the layout's own flags for later
		// restoring.
		defaultScrollFlags = ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).getScrollFlags();
		fab = (FloatingActionButton)findViewById(R.id.toktv_fab);
		// create tabs
		ToolbarController controller = new TabControllerImpl();
		// Tabs are created before the adapter because its constructor copies these fields.
		meTab = new MeTab(this, controller, fab);
		chatsTab = new ChatsTab(this, controller, fab);
		friendsTab = new FriendsTab(this, controller, fab);
		// create pager adapter
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		// setup pager
		ViewPager viewPager = (ViewPager) findViewById(R.id.toktv_container);
		viewPager.setAdapter(adapter);
		// setup tab strip
		TabLayout tabLayout = (TabLayout)findViewById(R.id.toktv_tabs);
		tabLayout.setupWithViewPager(viewPager);
		// setup custom views
		final Map<TabLayout.Tab, TabItem> tabItems = new HashMap<>();
		for (int i = 0; i < tabLayout.getTabCount(); ++i) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			assert tab != null;

			TabItem current = adapter.getTab(i);
			current.tabView = new TabView(this, current.getTitleRes(), current.getIconRes());
			// The map lets the selection listener find the TabItem behind each TabLayout.Tab.
			if (i == tabLayout.getSelectedTabPosition()) {
				current.tabView.setSelected(true);
			} else {
				current.tabView.setSelected(false);
			}
			tab.setCustomView(current.tabView);

			tabItems.put(tab, current);
		}
		// setup listener
		TabLayout.ViewPagerOnTabSelectedListener listener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);
				// Custom view, back handling and menu are reset before the new tab's onSelected,
				// so that tab starts from the defaults and can install its own.
				setCustomView(null);
				dismissProgressDialog();
				clearMenuItems();
				TabItem current = tabItems.get(tab);
				current.onSelected();
				current.tabView.setSelected(true);
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				super.onTabUnselected(tab);
				TabItem current = tabItems.get(tab);
				current.onDeselected();
				current.tabView.setSelected(false);
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				super.onTabReselected(tab);
			}
		};
		// Tries the direct call first, then the same method by reflection, then
		// setOnTabSelectedListener. If none works, it logs and throws RuntimeException, since tab
		// switching would otherwise never reach the tabs.
		try {
			tabLayout.addOnTabSelectedListener(listener);
		} catch (Throwable t) {
			try {
				TabLayout.class.getMethod("addOnTabSelectedListener", TabLayout.OnTabSelectedListener.class).invoke(tabLayout, listener);
			} catch (Throwable t2) {
				try {
					TabLayout.class.getMethod("setOnTabSelectedListener", TabLayout.OnTabSelectedListener.class).invoke(tabLayout, listener);
				} catch (Throwable t3) {
					String msg = "Unable to find a suitable TabLayout.addOnTabSelectedListener/setOnTabSelectedListener method in current Support Library version";
					Log.e(AppConfig.logTag + ".MainActivity", msg);
					throw new RuntimeException(msg);
				}
			}
		}
		// choose initial tab
		if ("me".equals(section)) {
			// Tab 0 is already selected after setupWithViewPager, so its onSelected is called
			// directly; the other sections go through select(), which fires the listener.
			TabItem current = tabItems.get(tabLayout.getTabAt(0));
			current.onSelected();
			current.tabView.setSelected(true);
		} else if ("chats".equals(section)) {
			// select() here triggers onTabUnselected for tab 0 and onTabSelected for this tab
			// through the listener above.
			tabLayout.getTabAt(1).select();
		} else if ("friends".equals(section)) {
			tabLayout.getTabAt(2).select();
		} else {
			TabItem current = tabItems.get(tabLayout.getTabAt(0));
			current.onSelected();
			current.tabView.setSelected(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isRecreating()) return;
		// Skipped while recreating; meTab and friendsTab get onAttach, chatsTab gets onEnter.
		meTab.onAttach();
		chatsTab.onEnter();
		friendsTab.onAttach();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isRecreating()) return;
		// Mirrors onStart: each tab gets its matching detach or exit call.
		meTab.onDetach();
		chatsTab.onExit();
		friendsTab.onDetach();
	}
}
