/*
 * Feeds a RecyclerView with chat rows read from a Cursor, turning each row into a Chat through
 * ChatManager and picking one of four row layouts by chat type and login state. Each view holder
 * subscribes to chat and user updates only while its view is attached to the window, and redraws
 * itself when they arrive. Visible timestamps are tracked in a shared map and rewritten once a
 * minute by a task on the main looper, which runs between startRefreshing and stopRefreshing.
 * Long-pressing a private or group row opens a menu whose actions pass through a confirmation
 * dialog, a progress dialog and an asynchronous ChatManager call.
 */
package tv.tok.ui.main.chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.ChatStatusMessage;
import tv.tok.chat.GroupChatMember;
import tv.tok.chat.Message;
import tv.tok.session.SessionManager;
import tv.tok.ui.chatmanagement.GroupChatOptionsActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.view.AvatarView;
import tv.tok.view.InitialsView;
import tv.tok.view.WebImageView;

/**
 * Holds the activity for strings, dialogs and ChatManager calls; cursor reads in the RecyclerView
 * callbacks assume swapCursor has supplied a non-null cursor whenever getItemCount is above zero.
 */
class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Receives taps on every row kind; the long-press menu also stays off while no listener is
	 * set.
	 */
	public interface ChatClickListener
	{
		void onChatClick(Chat chat);
	}
	
	
	/**
	 * One main-looper handler shared by all adapters, used for the minute refresh and to move
	 * dialog and toast work onto the UI thread from ChatManager callbacks.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	
	private Activity activity;
	/**
	 * Non-null means showProgress created a dialog and hideProgress has not run yet, so at most
	 * one progress dialog exists at a time.
	 */
	private ProgressDialog progressDialog;
	private ChatClickListener listener;
	
	/**
	 * Maps each attached holder's timestamp TextView to its chat's last-activity time in ms, 0
	 * when the chat has none. Entries are added on attach or bind and removed on detach or rebind,
	 * so refreshTimestamps only rewrites rows on screen.
	 */
	private final Map<TextView, Long> timestamps = new HashMap<TextView, Long>();
	/**
	 * Runs refreshTimestamps, which posts this same runnable again, so once started it repeats
	 * every minute until removeCallbacks drops it.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run()
		{
			refreshTimestamps();
		}
	};
	
	private Cursor cursor;
	/**
	 * False until a non-null cursor is set, and again after the cursor reports invalidation;
	 * getItemCount then reports 0 so no row reads the cursor.
	 */
	private boolean dataValid;
	private final ChatDataObserver observer = new ChatDataObserver();
	
	
	ChatListAdapter(Activity activity)
	{
		this.activity = activity;
	}


	//
	// Private methods
	//
	
	private String buildPreview(Chat chat)
	{
		// Builds the one-line preview from the chat's last stored message, e.g. "Ann: hello" for
		// an incoming group text. Returns an empty string when there is no last message or its
		// type is none of the five handled cases.
		Message lastMessage = ChatManager.getLastMessage(activity, chat.getId());
		if (lastMessage != null)
		{
			String prefix = "";
			// The sender prefix is added only for incoming messages in group chats; private
			// previews and the user's own messages show the bare content.
			if (Chat.Type.GROUP.equals(chat.getType()) && Message.Direction.IN.equals(lastMessage.getDirection()))
			{
				User user = lastMessage.getUser();
				if (user != null) prefix = user.getDisplayNameShort() + ": ";
			}

			switch (lastMessage.getType())
			{
			case STATUS:
				Message.Content.Status contentStatus = (Message.Content.Status) lastMessage.getContent();
				return prefix + ChatStatusMessage.render(activity, contentStatus);
			case TEXT:
				Message.Content.Text contentText = (Message.Content.Text) lastMessage.getContent();
				return prefix + contentText.getText();
			case PICTURE:
				// Media messages show a fixed symbol character and a localized type label instead
				// of their content; audio and sound share the same symbol.
				return prefix + new String(Character.toChars(0x1F5FB)) + " " + activity.getString(R.string.toktv_chat_message_type_picture);
			case AUDIO:
				return prefix + new String(Character.toChars(0x1F50A)) + " " + activity.getString(R.string.toktv_chat_message_type_audio);
			case SOUND:
				return prefix + new String(Character.toChars(0x1F50A)) + " " + activity.getString(R.string.toktv_chat_message_type_sound);
			}
		}

		return "";
	}
	
	
	/**
	 * Rewrites every tracked timestamp and schedules the next run 60 s later; since only one
	 * runnable is ever pending, a single removeCallbacks in stopRefreshing ends the chain.
	 */
	private void refreshTimestamps()
	{
		for (TextView tv : timestamps.keySet()) {
			tv.setText(formatTimestamp(timestamps.get(tv)));
		}

		mainHandler.postDelayed(refreshTask, 60 * 1000);
	}
	
	
	/**
	 * Builds the long-press menu from the chat type: private chats get Delete; group chats get
	 * Group options plus Delete if the user already left, or Clear history and Leave otherwise.
	 * Any other type produces an empty list.
	 */
	private void showChatMenu(final Chat chat, String title)
	{
		final String deleteText = activity.getString(R.string.toktv_action_delete);
		final String groupOptionsText = activity.getString(R.string.toktv_action_groupoptions);
		final String clearHistoryText = activity.getString(R.string.toktv_action_clearhistory);
		final String leaveText = activity.getString(R.string.toktv_action_leavegroupchat);

		List<String> items = new ArrayList<String>();
		if (Chat.Type.PRIVATE.equals(chat.getType()))
		{
			items.add(deleteText);
		}
		else if (Chat.Type.GROUP.equals(chat.getType()))
		{
			items.add(groupOptionsText);
			if (chat.hasLeft())
				items.add(deleteText);
			else
			{
				items.add(clearHistoryText);
				items.add(leaveText);
			}
		}
		
		final String[] itemsArray = items.toArray(new String[items.size()]);
		
		AlertDialog.Builder menu = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
		menu.setTitle(title);
		menu.setItems(itemsArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The clicked entry is mapped back by comparing its label with the localized
				// strings rather than by position, because the item list differs per chat type.
				if (itemsArray[which].equals(deleteText))
				{
					confirmDelete(chat);
				}
				else if (itemsArray[which].equals(groupOptionsText))
				{
					Intent i = new Intent(activity, GroupChatOptionsActivity.class);
					// The options screen finds the chat through the "chatId" extra.
					i.putExtra("chatId", chat.getId());
					IntentLauncher.startActivityWithOrientation(activity, i);
				}
				else if (itemsArray[which].equals(clearHistoryText))
				{
					confirmClearHistory(chat);
				}
				else if (itemsArray[which].equals(leaveText))
				{
					confirmLeave(chat);
				}
			}
		});

		menu.setCancelable(true);
		menu.show();
	}
	
	
	/**
	 * Turns an epoch-ms time into a short relative label, taking "now" from the server clock and
	 * the day boundaries from the device calendar; 0 means no activity and gives an empty label.
	 */
	private String formatTimestamp(long stamp)
	{
		// Return empty string for no timestamp
		if (stamp == 0) return "";
		
		// Get current server timestamp
		long now = ServerClock.currentTimeMillis();
		
		// Get today's 00:00 timestamp and set the calendar for later use
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long todayZero = cal.getTimeInMillis();
		
		// If timestamp occurred today, return either a symbolic 'now', or a numerical timespan in minutes or hours
		if (stamp >= todayZero)
		{
			// Example: now 14:30 and stamp 14:00 give a delta of 1 800 000 ms, under an hour, so
			// the minute label gets 30; stamp 09:50 gives 4 h 40 min and integer division yields 4
			// for the hour label. A stamp later than now gives a negative delta and shows as now.
			long delta = now - stamp;
			if (delta < 1 * 60 * 1000)
			{
				return activity.getString(R.string.toktv_now);
			}
			else if (delta < 60 * 60 * 1000)
			{
				return activity.getString(R.string.toktv_minute_symbol, delta / (1 * 60 * 1000));
			}
			else
			{
				return activity.getString(R.string.toktv_hour_symbol, delta / (60 * 60 * 1000));
			}
		}
		
		// If timestamp occurred yesterday, return a symbolic 'Yesterday'; within the last week return the weekday name, otherwise a date
		else {
			// Yesterday is the 24 h span just before today's midnight, so a stamp at 00:01 or
			// 23:59 yesterday both get the yesterday label.
			long yesterdayZero = todayZero - 24 * 60 * 60 * 1000;
			
			if (stamp >= yesterdayZero) {
				return activity.getString(R.string.toktv_yesterday);
				
			} else {
				// Stamps within the 7 days before today's midnight give the full weekday name;
				// older ones give day and month if in the current year, else the locale's medium
				// date. 7*24*60*60*1000 = 604 800 000 still fits in an int.
				long lastWeekZero = todayZero - 7 * 24 * 60 * 60 * 1000;
				
				if (stamp >= lastWeekZero) {
					return DateFormat.format("EEEE", stamp).toString();
				
				} else {
					Calendar stampCal = Calendar.getInstance();
					stampCal.setTimeInMillis(stamp);
					if (stampCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
						return DateFormat.format("dd MMMM", stamp).toString();
					} else {
						return DateFormat.getMediumDateFormat(activity).format(stamp);
					}
				}
			}
		}  
	}
	
	
	/**
	 * Only the positive button goes on to clearHistory; cancel, back or a tap outside just close
	 * the dialog.
	 */
	private void confirmClearHistory(final Chat chat) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_action_clearhistory);
		builder.setMessage(R.string.toktv_clearchat_confirm);
		builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setPositiveButton(R.string.toktv_action_clearhistory, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				clearHistory(chat);
			}
		});
		
		
		builder.setCancelable(true);
		builder.show();
	}
	
	
	/**
	 * Shows the progress dialog before the asynchronous call and hides it in both callbacks;
	 * because those callbacks may arrive off the UI thread, the progress and toast helpers check
	 * or switch threads. Success only records an analytics event; the row itself is not touched
	 * here.
	 */
	private void clearHistory(final Chat chat) {
		showProgressSafely();
		
		ChatManager.deleteChatHistory(activity, chat, true, new ChatManager.Callback<Void>() {
			@Override
			public void onSuccess(Void result)
			{
				hideProgressSafely();
				TokTvAnalyticsHelper.trackEvent(activity, "Social", "Chat", "Clear");
			}

			@Override
			public void onError(Exception e)
			{
				Log.e(AppConfig.chatLogTag, "unexpected error while deleting history for chat " + chat.getId(), e);
				hideProgressSafely();
				showErrorToastSafely();
			}
		});
	}
	
	
	/**
	 * Same confirm pattern as confirmClearHistory: only the positive button reaches deleteChat.
	 */
	private void confirmDelete(final Chat chat)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_action_delete);
		builder.setMessage(R.string.toktv_deletechat_confirm);
		builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setPositiveButton(R.string.toktv_action_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteChat(chat);
			}
		});
		
		
		builder.setCancelable(true);
		builder.show();
	}
	
	
	/**
	 * Mirrors clearHistory: progress around the ChatManager call, analytics on success, and on
	 * failure a log entry with the chat id plus an error toast.
	 */
	private void deleteChat(final Chat chat)
	{
		showProgressSafely();
		
		ChatManager.deleteChat(activity, chat, true, new ChatManager.Callback<Void>() {
			@Override
			public void onSuccess(Void result)
			{
				hideProgressSafely();
				TokTvAnalyticsHelper.trackEvent(activity, "Social", "Chat", "Delete");
			}

			@Override
			public void onError(Exception e)
			{
				Log.e(AppConfig.chatLogTag, "unexpected error while deleting chat " + chat.getId(), e);
				hideProgressSafely();
				showErrorToastSafely();
			}
		});
	}
	
	
	/**
	 * Only the positive button reaches leaveGroup; the entry is offered only for group chats the
	 * user has not left.
	 */
	private void confirmLeave(final Chat chat)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_action_leavegroupchat);
		builder.setMessage(R.string.toktv_leavegroupchat_confirm);
		builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setPositiveButton(R.string.toktv_action_leavegroupchat, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				leaveGroup(chat);
			}
		});
		
		builder.setCancelable(true);
		builder.show();
	}
	
	
	private void leaveGroup(final Chat chat)
	{
		showProgressSafely();
		
		// The leave request names the session user; with no current user no request is sent.
		User currentUser = SessionManager.getCurrentUser();
		if (currentUser != null)
		{
			ChatManager.leaveGroup(activity, chat, currentUser, new ChatManager.Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
					hideProgressSafely();
					TokTvAnalyticsHelper.trackEvent(activity, "Social", "Chat", "Leave");
				}

				@Override
				public void onError(Exception e) {
					Log.e(AppConfig.chatLogTag, "unexpected error while leaving group chat " + chat.getId(), e);
					hideProgressSafely();
					showErrorToastSafely();
				}
			});
		}
	}
	
	
	/**
	 * Creates a dialog only when none exists; a failure in show() is swallowed but the dialog
	 * stays referenced, so later calls do nothing until hideProgress runs.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new LoaderDialog(activity);
			try {
				progressDialog.show();

			} catch(Throwable tr) {
				// do nothing
			}
		}
	}


	/**
	 * Clears the reference even if dismiss throws, so the next showProgress creates a fresh
	 * dialog.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();

			} catch(Throwable tr) {
				// do nothing
			}
			progressDialog = null;
		}
	}


	
	//
	// Public methods
	//
	
	public void setOnChatClickListener(ChatClickListener listener)
	{
		this.listener = listener;
	}


	/**
	 * Stops observing the old cursor before switching, so its change events no longer reach this
	 * adapter; the old cursor is not closed here. Passing null empties the list.
	 */
	public void swapCursor(Cursor newCursor) {
		if (cursor != null) {
			cursor.unregisterDataSetObserver(observer);
			cursor = null;
		}

		cursor = newCursor;
		if (cursor != null) {
			dataValid = true;
			cursor.registerDataSetObserver(observer);
		} else {
			dataValid = false;
		}

		notifyDataSetChanged();
	}
	
	
	/**
	 * The first rewrite comes a minute later; rows already get their text when they attach or are
	 * bound.
	 */
	public void startRefreshing()
	{
		mainHandler.postDelayed(refreshTask, 60 * 1000);
	}
	
	
	public void stopRefreshing()
	{
		mainHandler.removeCallbacks(refreshTask);
	}
	
	
	//
	// RecyclerView methods
	//
	
	@Override
	public int getItemViewType(int position)
	{
		// Reads the chat at the position to choose a layout code: 0 private, 1 group, 2 VFC for
		// logged-in users, 3 VFC for anonymous users. These codes must match the cases in
		// onCreateViewHolder; an unlisted chat type throws.
		cursor.moveToPosition(position);
		Chat chat = ChatManager.chatFromCursor(cursor);
		switch (chat.getType())
		{
		case VFC:
			if (SessionManager.isLoggedIn())
				return 2;
			return 3;
		case PRIVATE:
			return 0;
		case GROUP:
			return 1;
		default:
			throw new RuntimeException("unhandled chat type: " + chat.getType());
		}
	}
	
	


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		// Each code inflates its own layout without attaching it to the parent, which RecyclerView
		// requires, and wraps it in the matching holder.
		switch (viewType)
		{
		case 0:
			View view0 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.toktv_activity_main_fragment_chats__item_private, viewGroup, false);
			return new PrivateViewHolder(view0);
		case 1:
			View view1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.toktv_activity_main_fragment_chats__item_group, viewGroup, false);
			return new GroupViewHolder(view1);
		case 2:
			View view2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.toktv_activity_main_fragment_chats__item_vfc, viewGroup, false);
			return new VfcViewHolder(view2);
		case 3:
			View view3 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.toktv_activity_main_fragment_chats__item_vfc_anonymous, viewGroup, false);
			return new AnonymousVfcViewHolder(view3);
		}
		
		throw new RuntimeException("unhandled chat view type: " + viewType);
	}


	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		// The cursor position is moved on every call, so it only means this row while the call
		// runs.
		cursor.moveToPosition(position);
		Chat chat = ChatManager.chatFromCursor(cursor);
		// Regular chat rows also show a divider after the first row; anonymous VFC rows are only bound
		if (viewHolder instanceof BaseChatViewHolder) {
			BaseChatViewHolder baseChatViewHolder = (BaseChatViewHolder) viewHolder;
			// VfcViewHolder also extends BaseChatViewHolder, so logged-in VFC rows take this
			// branch and get the divider too.
			baseChatViewHolder.bind(chat);
			if (position > 0)
				baseChatViewHolder.dividerView.setVisibility(View.VISIBLE);
			else
				baseChatViewHolder.dividerView.setVisibility(View.GONE);
		} else if (viewHolder instanceof AnonymousVfcViewHolder) {
			((AnonymousVfcViewHolder) viewHolder).bind(chat);
		}
	}


	@Override
	public int getItemCount()
	{
		// Reports no rows while the data is invalid, which keeps getItemViewType and
		// onBindViewHolder from reading a null or invalidated cursor.
		return dataValid ? cursor.getCount() : 0;
	}
	
	
	/**
	 * Redraws the whole list on any cursor event; onChanged also marks the data usable again after
	 * an invalidation.
	 */
	private class ChatDataObserver extends DataSetObserver {
		final ChatListAdapter adapter;

		private ChatDataObserver() {
			super();
			adapter = ChatListAdapter.this;
		}

		@Override
		public void onChanged() {
			super.onChanged();
			adapter.dataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			adapter.dataValid = false;
			notifyDataSetChanged();
		}
	}

	/* 
	 * View Holders
	 */
	
	private abstract class BaseChatViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Shared row logic for private, group and logged-in VFC rows: the chat reference, the
		 * update subscription and the timestamp entry are kept in step with the view's attach
		 * state, while subclasses supply bindData and the onAttached/onDetached hooks.
		 */
		View itemView, dividerView;
		TextView nameView;
		TextView timeView;
		protected Chat chat;
		
		/**
		 * Mirrors window attachment; bind uses it to decide whether a subscription exists that
		 * must be swapped.
		 */
		boolean attached = false;
		/**
		 * Replaces the held chat with the updated one and redraws subclass content; the timestamp
		 * entry keeps the time read at bind or attach.
		 */
		private ChatManager.ChatUpdateListener chatListener = new ChatManager.ChatUpdateListener() {
			@Override
			public void onChatUpdated(Chat chat)
			{
				BaseChatViewHolder.this.chat = chat;
				bindData();
			}
		};
		
		BaseChatViewHolder(View view)
		{
			super(view);
			itemView = view;
			dividerView = itemView.findViewById(R.id.toktv_divider);
			nameView = (TextView) itemView.findViewById(R.id.toktv_displayname);
			timeView = (TextView) itemView.findViewById(R.id.toktv_timestamp);


			// Subscriptions are made on attach and dropped on detach so recycled off-screen rows
			// receive no updates; if bind ran while detached, this is where the listener and
			// timestamp get set.
			itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
			{
				@Override
				public void onViewAttachedToWindow(View v)
				{
					attached = true;
					
					if (chat != null)
					{
						long timestamp = 0;
						Date ds = chat.getLastActivityDate();
						if (ds != null) timestamp = ds.getTime();
						
						timestamps.put(timeView, timestamp);
						timeView.setText(formatTimestamp(timestamp));
						
						ChatManager.addChatUpdateListener(chat.getId(), chatListener);
					}
					
					// The subclass hook runs after the base registration, so it always sees the
					// chat that bind set.
					onAttached();
				}

				@Override
				public void onViewDetachedFromWindow(View v)
				{
					attached = false;

					if (chat != null)
					{
						timestamps.remove(timeView);

						ChatManager.removeChatUpdateListener(chat.getId(), chatListener);
					}
					
					onDetached();
				}
			});

			itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// The menu needs a listener, a chat and a logged-in session; returning false
					// lets the long press fall through. VfcViewHolder removes this listener
					// altogether.
					if (listener != null && chat != null && SessionManager.isLoggedIn())
					{
						// The menu title is the name currently shown in the row.
						showChatMenu(chat, nameView.getText().toString());
						return true;
					}
					
					return false;
				}
			});

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null && BaseChatViewHolder.this.chat != null)
					{
						listener.onChatClick(BaseChatViewHolder.this.chat);
					}
				}
			});
		}
		
		
		protected void onAttached()
		{
		}
		
		
		protected void onDetached()
		{
		}
		
		
		/**
		 * Order matters: the old chat's listener and timestamp entry are removed before this.chat
		 * is replaced, because removal is keyed by the old chat id. While detached only the data
		 * is set, and the attach listener registers later.
		 */
		public void bind(Chat chat)
		{
			if (this.chat != null && attached)
			{
				timestamps.remove(this.timeView);
				ChatManager.removeChatUpdateListener(this.chat.getId(), chatListener);
			}

			this.chat = chat;
			bindData();

			if (this.chat != null && attached)
			{
				long timestamp = 0;
				Date ds = chat.getLastActivityDate();
				if (ds != null) timestamp = ds.getTime();

				timestamps.put(timeView, timestamp);
				timeView.setText(formatTimestamp(timestamp));

				ChatManager.addChatUpdateListener(chat.getId(), chatListener);
			}
		}
		
		
		/**
		 * Redraws content from this.chat; called on bind and on every chat update, and must cope
		 * with a null chat.
		 */
		protected abstract void bindData();
	}


	/**
	 * A RecyclerView Holder object for Anonymous VFC Chat.
	 */
	private class AnonymousVfcViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Kept apart from BaseChatViewHolder: no timestamp, divider or long press, only cover,
		 * name and member count, with the same attach-scoped chat subscription.
		 */
		private Chat chat;
		private View itemView;
		private WebImageView cover;
		private TextView nameView, membersView;

		private boolean attached = false;
		private ChatManager.ChatUpdateListener chatListener = new ChatManager.ChatUpdateListener() {
			@Override
			public void onChatUpdated(Chat chat)
			{
				AnonymousVfcViewHolder.this.chat = chat;
				bindDetails();
			}
		};


		private AnonymousVfcViewHolder(View view)
		{
			super(view);
			itemView = view;

			itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
			{
				@Override
				public void onViewAttachedToWindow(View v)
				{
					attached = true;
					if (chat != null)
						ChatManager.addChatUpdateListener(chat.getId(), chatListener);
				}

				@Override
				public void onViewDetachedFromWindow(View v)
				{
					attached = false;
					if (chat != null)
						ChatManager.removeChatUpdateListener(chat.getId(), chatListener);
				}
			});

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null && chat != null)
					{
						listener.onChatClick(chat);
					}
				}
			});

			cover = (WebImageView) itemView.findViewById(R.id.toktv_cover);
			nameView = (TextView) itemView.findViewById(R.id.toktv_name);
			membersView = (TextView) itemView.findViewById(R.id.toktv_members);
		}


		/**
		 * A null chat shows an empty name, no cover and zero members; an empty cover URL is passed
		 * on as null.
		 */
		private void bindDetails() {
			String name = null;
			String pictureUrl = null;
			int joinedTally = 0;

			if (chat != null) {
				name = chat.getName();
				pictureUrl = chat.getCoverUrl();
				joinedTally = chat.getMemberCount();
			}

			cover.setImageUrl(!StringUtils.isEmpty(pictureUrl) ? pictureUrl : null);
			nameView.setText(StringUtils.emptyIfNull(name));
			// The quantity string picks the plural form from the count and also formats it, e.g. 1
			// and 5 members use different forms.
			membersView.setText(activity.getResources().getQuantityString(R.plurals.toktv_vfc_members, joinedTally, joinedTally));
		}


		/**
		 * Same order rule as the base bind: drop the old chat's listener, set the new chat, then
		 * subscribe only if attached.
		 */
		public void bind(Chat chat)
		{
			if (this.chat != null && attached)
				ChatManager.removeChatUpdateListener(this.chat.getId(), chatListener);

			this.chat = chat;
			bindDetails();

			if (this.chat != null && attached)
				ChatManager.addChatUpdateListener(chat.getId(), chatListener);
		}
	}
	
	
	/**
	 * Row for a one-to-one chat; the other user's avatar and long name come from the chat's user,
	 * which has its own UserManager listener while the row is attached.
	 */
	private class PrivateViewHolder extends BaseChatViewHolder
	{
		private User user;
		private AvatarView avatarView;
		private TextView previewView;
		private TextView badgeView;

		private UserManager.UserListener userListener = new UserManager.UserListener() {
			@Override
			public void onUserUpdated(User user)
			{
				bindUser();
			}
		};


		private PrivateViewHolder(View view)
		{
			super(view);
			
			avatarView = (AvatarView) view.findViewById(R.id.toktv_avatar);
			previewView = (TextView) view.findViewById(R.id.toktv_preview);
			badgeView = (TextView) view.findViewById(R.id.toktv_badge);
		}
		
		
		private void bindUser()
		{
			avatarView.setUser(user);
			super.nameView.setText(user != null ? user.getDisplayNameLong() : "");
		}


		@Override
		protected void onAttached()
		{
			super.onAttached();
			
			if (user != null) UserManager.addUserListener(user, userListener);
		}


		@Override
		protected void onDetached()
		{
			super.onDetached();
			
			if (user != null) UserManager.removeUserListener(user, userListener);
		}
		
		
		/**
		 * super.bind runs first so super.chat is the new chat; the old user's listener is removed
		 * before user is reassigned, and the new user is subscribed only if attached, otherwise
		 * onAttached does it.
		 */
		@Override
		public void bind(Chat chat)
		{
			super.bind(chat);

			if (user != null && attached) UserManager.removeUserListener(user, userListener);

			user = super.chat.getUser();

			bindUser();

			if (attached && user != null) UserManager.addUserListener(user, userListener);
		}

		@Override
		protected void bindData()
		{
			// The badge shows the unread count when above zero; INVISIBLE, unlike GONE, still
			// takes layout space.
			previewView.setText(super.chat != null ? buildPreview(super.chat) : "");
			if (super.chat != null && super.chat.getUnreadCount() > 0)
			{
				badgeView.setVisibility(View.VISIBLE);
				badgeView.setText(String.valueOf(super.chat.getUnreadCount()));
			}
			else
			{
				badgeView.setVisibility(View.INVISIBLE);
				badgeView.setText("");
			}
		}
	}
	
	
	/**
	 * Group row; it listens to every distinct member user while attached, so a member change
	 * redraws the preview whose prefix uses the sender's short name.
	 */
	private class GroupViewHolder extends BaseChatViewHolder
	{
		private InitialsView initialsView;
		private TextView previewView;
		private TextView badgeView;

		private User[] members;

		private UserManager.UserListener userListener = new UserManager.UserListener() {
			@Override
			public void onUserUpdated(User user)
			{
				bindData();
			}
		};


		private GroupViewHolder(View view)
		{
			super(view);
			
			initialsView = (InitialsView) view.findViewById(R.id.toktv_initials);
			previewView = (TextView) view.findViewById(R.id.toktv_preview);
			badgeView = (TextView) view.findViewById(R.id.toktv_badge);
		}
		
		
		/**
		 * Collects the distinct users of the chat's current members, compared with equals through
		 * list.contains, and registers the listener once per user: members A, B, A give two users
		 * and two registrations. Members without a user are skipped.
		 */
		private void loadMembers()
		{
			List<User> list = new ArrayList<User>();
			
			for (GroupChatMember member : ChatManager.getGroupMembers(activity, super.chat.getId()))
			{
				User user = member.getUser();
				if (user != null && !list.contains(user))
				{
					UserManager.addUserListener(user, userListener);
					list.add(user);
				}
			}

			members = list.toArray(new User[list.size()]);
		}
		
		
		/**
		 * Unregisters every collected user and nulls the array, so a second call does nothing.
		 */
		private void releaseMembers()
		{
			if (members != null)
			{
				for (User user : members)
				{
					UserManager.removeUserListener(user, userListener);
				}
				
				members = null;
			}
		}


		@Override
		protected void bindData()
		{
			String displayName = super.chat != null ? super.chat.getDisplayName() : null;
			initialsView.setInitialsFrom(StringUtils.toInitialsText(displayName));
			super.nameView.setText(StringUtils.emptyIfNull(displayName));
			previewView.setText(super.chat != null ? buildPreview(super.chat) : "");
			if (super.chat != null && super.chat.getUnreadCount() > 0)
			{
				badgeView.setVisibility(View.VISIBLE);
				badgeView.setText(String.valueOf(super.chat.getUnreadCount()));
			}
			else
			{
				badgeView.setVisibility(View.INVISIBLE);
				badgeView.setText("");
			}
		}
		
		
		@Override
		protected void onAttached()
		{
			super.onAttached();
			
			if (super.chat != null) loadMembers();
		}
		
		
		@Override
		protected void onDetached()
		{
			super.onDetached();
			
			if (super.chat != null) releaseMembers();
		}
		
		
		/**
		 * Releases the old chat's members before super.bind replaces the chat, then loads the new
		 * chat's members only if attached; detached rows get them through onAttached.
		 */
		@Override
		public void bind(Chat chat)
		{
			if (super.chat != null && super.attached)
			{
				releaseMembers();
				members = null;
			}
			
			super.bind(chat);

			if (super.chat != null && super.attached) loadMembers();
		}
	}
	
	
	/**
	 * Row for a VFC seen by a logged-in user: name, description, picture, member count and an
	 * unseen marker.
	 */
	private class VfcViewHolder extends BaseChatViewHolder
	{
		private InitialsView initialsView;
		private WebImageView pictureView;
		private TextView descriptionView;
		private TextView membersView;
		private TextView badgeView;
		
		private VfcViewHolder(View view)
		{
			super(view);
			
			initialsView = (InitialsView) view.findViewById(R.id.toktv_initials);
			pictureView = (WebImageView) view.findViewById(R.id.toktv_picture);
			descriptionView = (TextView) view.findViewById(R.id.toktv_description);
			membersView = (TextView) view.findViewById(R.id.toktv_members);
			badgeView = (TextView) view.findViewById(R.id.toktv_badge);
			
			// Removes the base long-press listener so VFC rows never open the chat menu.
			itemView.setOnLongClickListener(null);
		}

		@Override
		protected void bindData()
		{
			String displayName = super.chat != null ? super.chat.getName() : null;
			String description = super.chat != null ? super.chat.getDescription() : null;
			String pictureUrl = super.chat != null ? super.chat.getPictureUrl() : null;
			int members = super.chat != null ? super.chat.getMemberCount() : 0;
			initialsView.setInitialsFrom(StringUtils.toInitialsText(displayName));
			super.nameView.setText(StringUtils.emptyIfNull(displayName));
			pictureView.setImageUrl(!StringUtils.isEmpty(pictureUrl) ? pictureUrl : null);
			descriptionView.setText(StringUtils.emptyIfNull(description));
			membersView.setText(activity.getResources().getQuantityString(R.plurals.toktv_vfc_members, members, members));
			// Here the badge is only an unseen marker, without a count.
			if (super.chat != null && (!super.chat.isSeen()))
				badgeView.setVisibility(View.VISIBLE);
			else
				badgeView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Runs at once on the UI thread, otherwise posts to the main handler, because dialogs are
	 * touched only on the UI thread.
	 */
	protected void showProgressSafely()
	{
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			showProgress();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showProgress();
				}
			});
		}
	}
	
	
	/**
	 * When posted, the hide runs after any show posted earlier, since the handler runs posts in
	 * order.
	 */
	protected void hideProgressSafely()
	{
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			hideProgress();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
				}
			});
		}
	}
	
	
	/**
	 * Always posts, even from the UI thread, so the toast appears after the current message
	 * finishes.
	 */
	private void showErrorToastSafely()
	{
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
			}
		});
	}
}
