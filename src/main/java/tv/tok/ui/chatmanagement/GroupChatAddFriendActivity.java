/*
 * Lets the user pick one friend from a searchable list and returns that friend's id to the
 * activity that started it. A users loader, built from the current search query, feeds its cursor
 * into FriendPickerAdapter. Typing in the action-bar search field stores the trimmed text and
 * restarts that loader. Closing the search sets the query to null and restarts the loader again.
 * User refreshes only redraw the adapter, and only between onStart and onStop. Picking a friend
 * who lacks chat capability shows a toast and keeps the picker open.
 */
package tv.tok.ui.chatmanagement;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.BaseActivity;
import tv.tok.BaseActivity.BackPressListener;
import tv.tok.BaseActivity.MenuEntry;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.util.KeyboardUtils;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * 
 * select friend to add to a group chat
 * 
 */
public class GroupChatAddFriendActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, FriendPickerAdapter.FriendPickerListener {

	// data
	private String searchQuery;

	// views
	private EditText searchField;

	// adapters
	private FriendPickerAdapter adapter;

	/**
	 * Redraws the existing rows when user data refreshes, without reloading the cursor. It is
	 * added in onStart and removed in onStop, so it fires only while the activity is started.
	 */
	private UserManager.RefreshListener userChangeListener = new UserManager.RefreshListener() {
		@Override
		public void onRefresh() {
			adapter.notifyDataSetChanged();
		}
	};

	public GroupChatAddFriendActivity() {
		super(R.layout.toktv_activity_groupchat_addfriend);
	}

	/**
	 * Default action-bar state, with a single search entry that switches the bar into search mode.
	 * hideSearchView calls this again to restore that state after a search.
	 */
	private void setupMenuActions() {
		List<MenuEntry> menu = new ArrayList<MenuEntry>();
		menu.add(new MenuEntry(R.drawable.toktv_action_search,
				R.string.toktv_action_search, true, new BackPressListener() {
					@Override
					public void onBackPressed2() {
						showSearchView();
					}
				}));

		setMenuItemList(menu);
	}

	/**
	 * view to input search query
	 */
	@SuppressLint("InflateParams")
	private void showSearchView() {
		View view = getLayoutInflater().inflate(
				R.layout.toktv_view_actionbar_search, null);

		searchField = (EditText) view
				.findViewById(R.id.toktv_action_search_et);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reruns the query with trimmed text, so "  ab " and "ab" load the same
				// results.
				applyQuery(s.toString().trim());
			}
		});

		setCustomView(view);
		// While the search bar is shown, back closes the search instead of leaving the activity.
		setBackPressListener(new BackPressListener() {
			@Override
			public void onBackPressed2() {
				hideSearchView();
			}
		});

		List<MenuEntry> menu = new ArrayList<MenuEntry>();
		menu.add(new MenuEntry(R.drawable.toktv_action_clear,
				R.string.toktv_action_clear, true, new BackPressListener() {
					@Override
					public void onBackPressed2() {
						// Setting empty text triggers afterTextChanged, which restarts the loader
						// with an empty query.
						searchField.setText("");
					}
				}));

		setMenuItemList(menu);

		// focus and open keyboard
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on a later pass of the main handler, after setCustomView has installed the
				// search view.
				searchField.requestFocus();
				KeyboardUtils.showKeyboard(searchField);
			}
		});
	}

	/**
	 * restore default view
	 */
	private void hideSearchView() {
		// searchField is null when search was never opened, so the keyboard step is skipped.
		// Setting it to null marks the search as closed.
		if (searchField != null) {
			KeyboardUtils.hideKeyboard(searchField);
			searchField = null;
		}

		setBackPressListener(null);
		setCustomView(null);
		setupMenuActions();

		// clear query
		applyQuery(null);
	}

	/**
	 * onCreateLoader reads searchQuery only when the loader is created, so the loader must be
	 * restarted for a new query to take effect. hideSearchView passes null here to drop the
	 * search.
	 */
	private void applyQuery(String query) {
		this.searchQuery = query;
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If isRecreating or isFinishing reports true, all setup below is skipped.
		if (isRecreating() || isFinishing()) {
			return;
		}

		setTitleRes(R.string.toktv_action_addfriendtogroupchat);
		setHomeUpEnabled(true);
		setupMenuActions();

		// adapters
		adapter = new FriendPickerAdapter();
		adapter.setListener(this);

		// view
		RecyclerView list = (RecyclerView) findViewById(R.id.toktv_list);
		list.setAdapter(adapter);

		TokTvAnalyticsHelper.trackScreenView(this, "Group Chat Member Picker");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isRecreating()) {
			return;
		}

		// initLoader creates loader 0 on first use with the current searchQuery, which is null
		// until a search is typed. Later calls reuse the existing loader.
		getSupportLoaderManager().initLoader(0, null, this);
		UserManager.addRefreshListener(userChangeListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isRecreating()) {
			return;
		}

		UserManager.removeRefreshListener(userChangeListener);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Limits results to FRIENDS_BOTH users, sorted by display name ascending, and filtered by
		// the query that was current when the loader was created.
		return UserManager.createUsersLoader(this,
				searchQuery, new UserManager.UserSelection[] { UserManager.UserSelection.FRIENDS_BOTH },
				new UserManager.UserSort[] { UserManager.UserSort.DISPLAY_NAME_ASC }, 0);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	@Override
	public void onFriendSelected(User user) {
		// The result contract is a "userId" extra holding the JID without resource, returned with
		// RESULT_OK. GroupChatOptionsActivity reads it under request code 10.
		if (user.hasCapability(User.Capability.CHAT)) {
			Intent result = new Intent();
			result.putExtra("userId", user.getJidWithoutResource());
			setResult(RESULT_OK, result);
			finish();
		} else {
			Toast.makeText(
					this,
					getString(R.string.toktv_groupchat_unsupported,
							user.getDisplayNameLong()), Toast.LENGTH_LONG)
					.show();
		}
	}
}
