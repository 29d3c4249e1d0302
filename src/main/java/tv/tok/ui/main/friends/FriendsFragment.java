/*
 * Shows the friends tab: a list of friends and pending requests, an empty placeholder, or an
 * anonymous view when nobody is signed in. The session, user-refresh and conference listeners are
 * registered in onStart and removed in onStop. Session changes start or destroy loader 0, whose
 * cursor goes to the adapter and decides which layout updateContentView inflates. Flags for view
 * creation, started state, user visibility and loader activity let these events arrive in any
 * order. The shared floating action button is set up through the toolbar controller only while the
 * tab is resumed and visible.
 */
package tv.tok.ui.main.friends;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.UIHelper;
import tv.tok.conference.ConferenceManager;
import tv.tok.session.SessionManager;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

public class FriendsFragment extends Fragment
  implements LoaderManager.LoaderCallbacks<Cursor>, FriendsAdapter.FriendsListener {

  private MainActivity.ToolbarController toolbarController;
  private FriendsAdapter adapter;
  private ViewGroup contentContainer;

  private SessionManager.SessionListener userChangeListener = new SessionManager.SessionListener() {
    @Override
    public void onUserChanged(User user) {
      // This compares identity, so getting the same user object again changes nothing.
      if (currentUser == user)
        return;
      currentUser = user;
      if (isViewCreated)
        updateContentView();
      // loaderActive keeps initLoader and destroyLoader paired, so loader 0 is neither started
      // twice nor destroyed when it is absent.
      if (isStarted && !loaderActive) {
        loaderActive = true;
        getLoaderManager().initLoader(0, null, FriendsFragment.this);
      }
      if (isResumed() && isUserVisible)
        installFabAction();
    }

    @Override
    public void onLoggedOut() {
      currentUser = null;
      if (isViewCreated)
        updateContentView();
      if (isStarted && loaderActive) {
        loaderActive = false;
        getLoaderManager().destroyLoader(0);
      }
      // On sign-out the add-friend button is hidden with no follow-up action.
      if (isUserVisible && isResumed())
        toolbarController.hideFabThenRun(null);
    }
  };

  private UserManager.RefreshListener userListener = new UserManager.RefreshListener() {
    @Override
    public void onRefresh() {
      // A refresh only redraws rows from the current cursor and does not reload it.
      adapter.notifyDataSetChanged();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter lives as long as the fragment, so a recreated view reuses it and its cursor.
    adapter = new FriendsAdapter();
    adapter.setListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    isStarted = true;
    SessionManager.addListener(userChangeListener, true);
    UserManager.addRefreshListener(userListener);

    ConferenceManager.addListener(conferenceListener, false);

    // With no user yet, the loader waits until onUserChanged starts it.
    if (currentUser != null) {
      loaderActive = true;
      getLoaderManager().initLoader(0, null, this);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    isStarted = false;
    // Destroying the loader goes through onLoaderReset, which clears the adapter's cursor.
    if (loaderActive) {
      loaderActive = false;
      getLoaderManager().destroyLoader(0);
    }

    ConferenceManager.removeListener(conferenceListener);

    UserManager.removeRefreshListener(userListener);
    SessionManager.removeListener(userChangeListener);
  }

  /**
   * Called by the host when the tab becomes visible. The button is installed only if the fragment
   * is also resumed and someone is signed in, and the screen view is tracked every time.
   */
  public void onScreenShown() {
    isUserVisible = true;
    if (isResumed() && currentUser != null) {
      installFabAction();
    }
    TokTvAnalyticsHelper.trackScreenView(AppConfig.appContext, "Friends");
  }

  public void onScreenHidden() {
    isUserVisible = false;
    if (isResumed()) {
      // A fragment that is not resumed leaves the shared button alone.
      toolbarController.hideFabThenRun(null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (isUserVisible && currentUser != null) {
      installFabAction();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    isViewCreated = true;
    // Clearing uiStatus makes the next updateContentView inflate into this new container even if
    // the status is unchanged.
    uiStatus = null;
    contentContainer = new FrameLayout(getContext());
    return contentContainer;
  }

  /**
   * Inflates one of three layouts, chosen by sign-in state and isListEmpty. uiStatus skips the
   * inflation when the choice is unchanged, so the list decoration and scroll listener are added
   * once per inflated list.
   */
  private void updateContentView() {
    if (currentUser != null) {
      if (isListEmpty) {
        if (!UIStatus.REGISTERED_EMPTY.equals(uiStatus)) {
          uiStatus = UIStatus.REGISTERED_EMPTY;
          contentContainer.removeAllViews();
          LayoutInflater.from(getContext()).inflate(R.layout.toktv_activity_main_fragment_friends_empty, contentContainer, true);
        }
      } else {
        if (!UIStatus.REGISTERED.equals(uiStatus)) {
          uiStatus = UIStatus.REGISTERED;
          contentContainer.removeAllViews();
          LayoutInflater.from(getContext()).inflate(R.layout.toktv_activity_main_fragment_friends, contentContainer, true);
          RecyclerView recyclerView = (RecyclerView) contentContainer.findViewById(R.id.toktv_list);
          recyclerView.setAdapter(adapter);
          recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
              // Adds extra bottom space only under the last row; with 10 items that is position 9.
              if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.toktv_list_space_after_last));
              }
            }
          });
          recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
              super.onScrolled(recyclerView, dx, dy);
              boolean listInTop = recyclerView.computeVerticalScrollOffset() == 0;
              if (isResumed() && isUserVisible && currentUser != null) {
                // The button is shown at the top of the list or while scrolling up (negative dy),
                // and hidden while scrolling down.
                if (listInTop || dy < 0)
                  toolbarController.setFabIconAndShow(R.drawable.toktv_action_addfriend, null);
                else
                  toolbarController.hideFabThenRun(null);
              }
            }
          });
        }
      }
    } else {
      if (!UIStatus.ANONYMOUS.equals(uiStatus)) {
        uiStatus = UIStatus.ANONYMOUS;
        contentContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.toktv_activity_main_fragment_friends_anonymous, contentContainer, true);
      }
    }
  }

  public void setToolbarController(MainActivity.ToolbarController toolbarController) {
    this.toolbarController = toolbarController;
  }

  public void setFab(FloatingActionButton fab) {
    this.fab = fab;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Loads mutual and outgoing friends filtered by searchQuery, sorted by status, then online
    // first, then name, which is the order the adapter's section headers depend on.
    return UserManager.createUsersLoader(
      getContext(),
      searchQuery,
      new UserManager.UserSelection[] {
        UserManager.UserSelection.FRIENDS_BOTH, UserManager.UserSelection.FRIENDS_TO
      },
      new UserManager.UserSort[] {
        UserManager.UserSort.FRIEND_STATUS_ASC, UserManager.UserSort.FRIEND_ONLINE_DESC, UserManager.UserSort.DISPLAY_NAME_ASC
      },
      0);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    adapter.swapCursor(data);
    // The empty placeholder appears only with no search active, so a search that finds nothing
    // keeps the list layout with no rows.
    isListEmpty = (data == null || data.getCount() == 0) && searchQuery == null;
    if (isViewCreated)
      updateContentView();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    adapter.swapCursor(null);
  }

  public void setSearchQuery(String query) {
    searchQuery = query;
    // restartLoader rebuilds the loader with the new query. When stopped or signed out, the query
    // is only stored and is used at the next start.
    if (isStarted && currentUser != null) {
      getLoaderManager().restartLoader(0, null, this);
    }
  }

  @Override
  public void openChat(User user) {
    FragmentActivity activity;
    if ((activity = getActivity()) != null)
      ChatActivity.start(activity, user);
  }

  @Override
  public void startCall(User user) {
    Intent intent;
    // With no pending intent from UIHelper the call is ignored. Otherwise the intent is sent with
    // a "call" action and the user's JID without resource, clearing activities above its target.
    if ((intent = UIHelper.getInstance().getPendingIntent()) != null) {
      intent.putExtra("toktv.action", "call");
      intent.putExtra("toktv.user", user.getJidWithoutResource());
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }

  @Override
  public void confirmRemove(final User user) {
    Context context = getContext();

    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
    builder.setTitle(R.string.toktv_friend_remove_prompt_title);
    builder.setMessage(context.getString(R.string.toktv_friend_remove_prompt_message, user.getDisplayNameLong()));
    builder.setPositiveButton(R.string.toktv_confirm, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Removal starts before the dialog closes, and its outcome is handled in removeFriend.
        removeFriend(user);
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setCancelable(true);
    builder.show();
  }

  /**
   * Every conference event redraws all rows, because call and add-to-call availability depend on
   * whether a conference is running and who is invited.
   */
  private ConferenceManager.ConferenceListener conferenceListener = new ConferenceManager.ConferenceListenerAdapter() {
    @Override
    public void onStarted(boolean creator, User[] participants) {
      // acknowledging notifyDataSetChanged() being not optimal
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onEnded() {
      // acknowledging notifyDataSetChanged() being not optimal
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onAdded(User user) {
      // acknowledging notifyDataSetChanged() being not optimal
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onRemoved(User user) {
      // acknowledging notifyDataSetChanged() being not optimal
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onAudioConnected(User user) {
      // acknowledging notifyDataSetChanged() being not optimal
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onAudioDisconnected(User user) {
      // acknowledging notifyDataSetChanged() being not optimal
      adapter.notifyDataSetChanged();
    }
  };

  /**
   * A progress dialog stays up while the request runs. Success only closes it, and an error also
   * shows a toast through the application context, which does not depend on the fragment still
   * being attached.
   */
  private void removeFriend(User user) {
    final ProgressDialog dialog = new LoaderDialog(getContext());
    dialog.show();
    TokTvClient.getInstance().removeFriend(user, new TokTvClient.Callback<Void, Exception>() {
      @Override
      public void onSuccess(Void result) {
        dialog.dismiss();
      }

      @Override
      public void onError(Exception error) {
        dialog.dismiss();
        Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * FabSetupTask is the action the controller is given along with the add-friend icon, and it
   * configures the fab passed in through setFab.
   */
  protected void installFabAction() {
    Runnable r = new FabSetupTask(this);
    toolbarController.setFabIconAndShow(R.drawable.toktv_action_addfriend, r);
  }

  /**
   * Set by the host through setFab, and read directly by FabSetupTask.
   */
  FloatingActionButton fab;
  private String searchQuery;

  private boolean isViewCreated;
  private boolean isStarted;
  private boolean isUserVisible;

  private User currentUser;
  private boolean loaderActive;

  /**
   * Records which layout currently fills contentContainer, and null means none yet.
   */
  private UIStatus uiStatus;
  /**
   * True only when a load returned no rows and no search query is set.
   */
  private boolean isListEmpty;

  private enum UIStatus {

    REGISTERED,

    REGISTERED_EMPTY,

    ANONYMOUS
  }
}
