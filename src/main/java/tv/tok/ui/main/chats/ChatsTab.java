/*
 * Ties the main screen's tab lifecycle to a fragment that holds a RecyclerView of chats. The tab
 * tracks a started flag through onEnter and onExit and passes it to whichever fragment exists.
 * That fragment may be created before or after the activity starts, or restored by the fragment
 * manager. The fragment keeps the flag until its view and adapter exist, loads the chat list
 * through loader 0 and routes taps by chat type.
 */
package tv.tok.ui.main.chats;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.chatmanagement.NewGroupChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.vfc.VFCActivity;
import tv.tok.util.IntentLauncher;

/**
 * The chats tab: every chat from the chat list loader. A tap opens the VFC or chat screen.
 */
public class ChatsTab extends MainActivity.TabItem {
    private final MainActivity owner;
    private final FloatingActionButton fab;
    private ChatsFragment fragment;
    /**
     * Mirrors onEnter and onExit, and is handed to any fragment created later.
     */
    private boolean started;

    public ChatsTab(MainActivity activity, MainActivity.ToolbarController controller, FloatingActionButton fab) {
        super(activity, controller);
        this.owner = activity;
        this.fab = fab;
    }

    @Override
    public int getTitleRes() {
        return R.string.toktv_action_chat;
    }

    @Override
    public int getIconRes() {
        return R.drawable.toktv_chat_emoji;
    }

    @Override
    public Fragment createFragment() {
        fragment = new ChatsFragment();
        // A fragment created while started begins refreshing as soon as its view exists.
        fragment.setRefreshing(started);
        return fragment;
    }

    /**
     * The fab opens the new-group screen.
     */
    @Override
    public void onSelected() {
        // The fab click listener is attached inside the runnable handed to the controller, not
        // directly here.
        controller.setFabIconAndShow(R.drawable.toktv_action_addfriend, new Runnable() {
            @Override
            public void run() {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentLauncher.startActivityWithOrientation(owner, new Intent(owner, NewGroupChatActivity.class));
                    }
                });
            }
        });
        TokTvAnalyticsHelper.trackScreenView(AppConfig.appContext, "Chats");
    }

    @Override
    public void onDeselected() {
        // Stops any running fling when the tab is left.
        if (fragment != null && fragment.list != null) fragment.list.stopScroll();
    }

    /**
     * Nothing on this tab can be lost by leaving.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * The timestamps of the rows are refreshed every minute while the activity is started.
     */
    public void onEnter() {
        started = true;
        if (fragment == null) {
            // After recreation, the fragment manager may hold a restored ChatsFragment that
            // createFragment never made, so it is looked up here.
            for (Fragment f : owner.getSupportFragmentManager().getFragments()) {
                if (f instanceof ChatsFragment) fragment = (ChatsFragment) f;
            }
        }
        // The fragment is still null if none exists yet; createFragment applies started in that
        // case.
        if (fragment != null) fragment.setRefreshing(true);
    }

    public void onExit() {
        started = false;
        if (fragment != null) fragment.setRefreshing(false);
    }

    public static class ChatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ChatListAdapter.ChatClickListener {
        ChatListAdapter adapter;
        RecyclerView list;
        private boolean refreshing;

        void setRefreshing(boolean on) {
            // The flag is stored first so that onCreateView can apply it when the adapter does not
            // exist yet.
            refreshing = on;
            if (adapter != null) {
                if (on) adapter.startRefreshing();
                else adapter.stopRefreshing();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            adapter = new ChatListAdapter(getActivity());
            adapter.setOnChatClickListener(this);
            list = new RecyclerView(inflater.getContext());
            list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            list.setAdapter(adapter);
            // Applies a flag that was set before the view existed.
            setRefreshing(refreshing);
            return list;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Starts loader 0 on this fragment's own loader manager; each cursor it delivers is
            // swapped into the adapter.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Refreshing stops with the view, but the refreshing flag is kept, so a new view
            // restarts it if the tab is still started.
            adapter.stopRefreshing();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return ChatManager.createChatListLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }

        @Override
        public void onChatClick(Chat chat) {
            // A click arriving after the fragment has detached is ignored.
            if (getActivity() == null) return;
            // VFC chats open the VFC screen by their vfc id, and every other type opens as a group
            // chat by chat id.
            if (Chat.Type.VFC.equals(chat.getType())) {
                VFCActivity.start(getActivity(), chat.getVfcId());
            } else {
                ChatActivity.openGroup(getActivity(), chat.getId());
            }
        }
    }
}
