/*
 * Shows a group chat's subject, member list and member count, and offers actions that depend on
 * the current user's role and on whether the chat was exited. The chat id from the launching
 * intent selects the chat. onStart reloads the chat, pushes it through onChatUpdated, starts the
 * members loader and subscribes to updates for that chat until onStop. Most actions follow one
 * path: a confirmation dialog, a progress indicator, a ChatManager call, then a callback that
 * dismisses progress and either records an analytics event or shows an error toast. Adding a
 * member goes through GroupChatAddFriendActivity with request code 10 and comes back through
 * onActivityResult.
 */
package tv.tok.ui.chatmanagement;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.BaseActivity.BackPressListener;
import tv.tok.BaseActivity.MenuEntry;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.util.IntentLauncher;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.StringUtils;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.GroupChatMember;
import tv.tok.session.SessionManager;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * 
 * shows group chat participants and actions
 * 
 */
public class GroupChatOptionsActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, ChatManager.ChatUpdateListener {

	// model
	private int chatId;
	/**
	 * Null until onStart loads it. onChatUpdated replaces it whenever the chat changes.
	 */
	private Chat chat;

	// adapters
	private GroupMemberAdapter memberAdapter;

	// views
	private TextView subjectView;
	/**
	 * Filled from the members cursor count each time the loader delivers.
	 */
	private TextView memberCountView;

	public GroupChatOptionsActivity() {
		super(R.layout.toktv_activity_groupchat_options);
	}

	/**
	 * Rebuilds the whole menu from the current chat, so it is called on every chat update to
	 * follow role changes and exits. With no chat loaded it leaves the menu untouched.
	 */
	private void setupOptions() {
		if (chat == null) {
			return;
		}

		List<MenuEntry> menu = new ArrayList<MenuEntry>();
		if (!chat.isExited()) {
			// With no current user, a chat that is not exited gets an empty menu.
			User self = SessionManager.getCurrentUser();
			if (self != null) {
				GroupChatMember selfMember = ChatManager.getGroupMember(this,
						chatId, self);
				// Admins get add-member and change-subject entries ahead of the clear-history and
				// leave entries that every participant gets.
				if (selfMember != null
						&& GroupChatMember.Role.ADMIN.equals(selfMember.getRole())) {
					// admin only options
					menu.add(new MenuEntry(R.drawable.toktv_action_addfriend,
							R.string.toktv_action_addfriendtogroupchat, true,
							new BackPressListener() {
								@Override
								public void onBackPressed2() {
									openAddFriend();
								}
							}));
					menu.add(new MenuEntry(0,
							R.string.toktv_action_changegroupsubject, false,
							new BackPressListener() {
								@Override
								public void onBackPressed2() {
									showRenameDialog();
								}
							}));
				}

				// options for all normal participants
				menu.add(new MenuEntry(0,
						R.string.toktv_action_clearhistory, false,
						new BackPressListener() {
							@Override
							public void onBackPressed2() {
								confirmClearHistory();
							}
						}));

				menu.add(new MenuEntry(0,
						R.string.toktv_action_leavegroupchat, false,
						new BackPressListener() {
							@Override
							public void onBackPressed2() {
								confirmLeaveChat();
							}
						}));
			}
		} else {
			// options for exited chats
			menu.add(new MenuEntry(0, R.string.toktv_action_delete, false,
					new BackPressListener() {
						@Override
						public void onBackPressed2() {
							confirmDeleteChat();
						}
					}));
		}

		// set options menu
		setMenuItemList(menu);
	}

	@SuppressLint("InflateParams")
	private void showRenameDialog() {
		if (chat == null) {
			return;
		}

		// nullToEmpty gives setSelection a valid length. Selecting the whole current subject means
		// typing replaces it.
		final String subject = StringUtils.nullToEmpty(chat.getSubject());

		View view = getLayoutInflater().inflate(
				R.layout.toktv_activity_groupchat_options__groupsubject, null);

		final EditText input = (EditText) view.findViewById(R.id.toktv_subject);
		// Caps the subject at 75 characters.
		InputFilter lengthFilter = new InputFilter.LengthFilter(75);
		ViewGroup.LayoutParams layout = input.getLayoutParams();
		int inputType = InputType.TYPE_CLASS_TEXT;

		input.setInputType(inputType);
		input.setFilters(new InputFilter[] { lengthFilter });
		input.setText(subject);
		input.setSelection(0, subject.length());

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_action_changegroupsubject);
		builder.setView(view);
		builder.setNegativeButton(R.string.toktv_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.toktv_action_changegroupsubject,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Input is trimmed, and empty or whitespace-only input is ignored, so this
						// dialog never clears the subject.
						String subject = input.getText().toString().trim();
						if (subject.length() > 0) {
							changeSubject(subject);
						}
					}
				});
		builder.setCancelable(true);
		builder.show();

		// open keyboard
		KeyboardUtils.showKeyboard(input);
	}

	private void changeSubject(final String subject) {
		if (chat == null) {
			return;
		}

		// An unchanged subject skips the server call and the progress indicator. For example,
		// editing "News" back to "News" does nothing.
		if (subject.equals(chat.getSubject())) {
			return;
		}

		showProgressSafely();

		ChatManager.changeGroupSubject(this, chat, subject,
				new ChatManager.Callback<Void>() {
					@Override
					public void onSuccess(Void result) {
						// On success the subject view is set directly. The analytics value is 1L
						// on success and 0L on failure.
						subjectView.setText(subject);

						dismissProgressSafely();
						TokTvAnalyticsHelper.trackEvent(
								GroupChatOptionsActivity.this, "Social",
								"Chat", "New Subject", 1L);
					}

					@Override
					public void onError(Exception e) {
						dismissProgressSafely();
						Toast.makeText(GroupChatOptionsActivity.this,
								R.string.toktv_toast_general_error,
								Toast.LENGTH_LONG).show();
						TokTvAnalyticsHelper.trackEvent(
								GroupChatOptionsActivity.this, "Social",
								"Chat", "New Subject", 0L);
					}
				});
	}

	private void confirmClearHistory() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_action_clearhistory);
		builder.setMessage(R.string.toktv_clearchat_confirm);
		builder.setNegativeButton(R.string.toktv_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.toktv_action_clearhistory,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearHistory();
					}
				});
		builder.setCancelable(true);
		builder.show();
	}

	private void clearHistory() {
		// On success the activity finishes. On failure the error is logged with the chat's JID and
		// a toast is shown.
		showProgressSafely();
		ChatManager.deleteChatHistory(this, chat, true,
				new ChatManager.Callback<Void>() {
					@Override
					public void onSuccess(Void result) {
						dismissProgressSafely();
						finish();
						TokTvAnalyticsHelper.trackEvent(
								GroupChatOptionsActivity.this, "Social",
								"Chat", "Clear");
					}

					@Override
					public void onError(Exception error) {
						Log.e(AppConfig.chatLogTag,
								"unexpected error while deleting history for chat "
										+ chat.getJid(), error);
						dismissProgressSafely();
						Toast.makeText(GroupChatOptionsActivity.this,
								R.string.toktv_toast_general_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	private void confirmDeleteChat() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_action_delete);
		builder.setMessage(R.string.toktv_deletechat_confirm);
		builder.setNegativeButton(R.string.toktv_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.toktv_action_delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteChat();
					}
				});
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Unlike clearHistory, the success path dismisses progress and records the event without
	 * finishing the activity.
	 */
	private void deleteChat() {
		showProgressSafely();
		ChatManager.deleteChat(this, chat, true,
				new ChatManager.Callback<Void>() {
					@Override
					public void onSuccess(Void result) {
						dismissProgressSafely();
						TokTvAnalyticsHelper.trackEvent(
								GroupChatOptionsActivity.this, "Social",
								"Chat", "Delete");
					}

					@Override
					public void onError(Exception error) {
						Log.e(AppConfig.chatLogTag,
								"unexpected error while deleting chat "
										+ chat.getJid(), error);
						dismissProgressSafely();
						Toast.makeText(GroupChatOptionsActivity.this,
								R.string.toktv_toast_general_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	private void confirmLeaveChat() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_action_leavegroupchat);
		builder.setMessage(R.string.toktv_leavegroupchat_confirm);
		builder.setNegativeButton(R.string.toktv_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.toktv_action_leavegroupchat,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						leaveChat();
					}
				});
		builder.setCancelable(true);
		builder.show();
	}

	private void leaveChat() {
		showProgressSafely();

		User self = SessionManager.getCurrentUser();
		if (self != null) {
			// Leaves the group as the current session user. Success only dismisses progress and
			// records a "Leave" event.
			ChatManager.leaveGroup(this, chat, self,
					new ChatManager.Callback<Void>() {
						@Override
						public void onSuccess(Void result) {
							dismissProgressSafely();
							TokTvAnalyticsHelper.trackEvent(
									GroupChatOptionsActivity.this, "Social",
									"Chat", "Leave");
						}

						@Override
						public void onError(Exception error) {
							Log.e(AppConfig.chatLogTag,
									"unexpected error while leaving group chat "
											+ chat.getJid(), error);
							dismissProgressSafely();
							Toast.makeText(GroupChatOptionsActivity.this,
									R.string.toktv_toast_general_error,
									Toast.LENGTH_LONG).show();
						}
					});
		}
	}

	private void openAddFriend() {
		Intent intent = new Intent(this, GroupChatAddFriendActivity.class);
		// Request code 10 must match the case handled in onActivityResult.
		IntentLauncher.startActivityForResultWithOrientation(this, intent, 10);
	}

	private void confirmAddFriend(final User user) {
		// check if already a member
		GroupChatMember participant = ChatManager.getGroupMember(
				this, chatId, user);
		// A user who is already a member gets a toast instead of the confirmation dialog.
		if (participant != null) {
			Toast.makeText(this,
					R.string.toktv_action_friendalreadyingroupchat,
					Toast.LENGTH_LONG).show();
			return;
		}

		// ask for confirmation
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_action_addfriendtogroupchat_confirm_title);
		builder.setMessage(getString(
				R.string.toktv_action_addfriendtogroupchat_confirm_message,
				user.getDisplayNameLong()));
		builder.setNegativeButton(R.string.toktv_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.toktv_confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						addFriend(user);
					}
				});
		builder.setCancelable(true);
		builder.show();
	}

	private void addFriend(final User user) {
		showProgressSafely();
		// Sends the invite for the confirmed user. As in changeSubject, the analytics value is 1L
		// on success and 0L on failure.
		ChatManager.addGroupMember(this, chat, user,
				new ChatManager.Callback<Void>() {
					@Override
					public void onSuccess(Void result) {
						dismissProgressSafely();
						TokTvAnalyticsHelper.trackEvent(
								GroupChatOptionsActivity.this, "Social",
								"Chat", "Add", 1L);
					}

					@Override
					public void onError(Exception error) {
						Log.e(AppConfig.chatLogTag,
								"unexpected error while inviting user "
										+ user.getJidWithoutResource()
										+ " to group chat " + chat.getName(),
								error);
						dismissProgressSafely();
						Toast.makeText(GroupChatOptionsActivity.this,
								R.string.toktv_toast_general_error,
								Toast.LENGTH_LONG).show();
						TokTvAnalyticsHelper.trackEvent(
								GroupChatOptionsActivity.this, "Social",
								"Chat", "Add", 0L);
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isRecreating() || isFinishing()) {
			return;
		}

		// get chat id from intent
		this.chatId = getIntent().getIntExtra("chatId", -1);
		if (chatId < 0) {
			Log.e(AppConfig.chatLogTag,
					"ChatActivity launched without chatId parameter");
			Toast.makeText(this, R.string.toktv_toast_general_error,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// basic layout
		setTitleRes(R.string.toktv_action_groupoptions);
		setHomeUpEnabled(true);
		// The chat is still null at this point, so this returns without changing the menu. The
		// real menu is built once onStart loads the chat.
		setupOptions();

		// adapters
		memberAdapter = new GroupMemberAdapter();

		// views
		RecyclerView list = (RecyclerView) findViewById(R.id.toktv_list);
		list.setAdapter(memberAdapter);

		this.subjectView = (TextView) findViewById(R.id.toktv_subject);
		this.memberCountView = (TextView) findViewById(R.id.toktv_count_members);

		TokTvAnalyticsHelper.trackScreenView(this, "Chat Details");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isRecreating()) {
			return;
		}

		// get chat info
		this.chat = ChatManager.getChatById(this, chatId);
		onChatUpdated(chat);

		// register loaders etc
		getSupportLoaderManager().initLoader(0, null, this);
		// The listener is registered for this chatId only and is removed in onStop with the same
		// id.
		ChatManager.addChatUpdateListener(chatId, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isRecreating()) {
			return;
		}

		ChatManager.removeChatUpdateListener(chatId, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ChatManager.createMembersLoader(this, chatId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A count of 1 uses the singular string. Any other count, such as 0 or 3, is formatted
		// into the plural string.
		int memberCount = cursor.getCount();
		if (memberCount == 1) {
			memberCountView.setText(R.string.toktv_groupchat_onemember);
		} else {
			memberCountView.setText(getString(
					R.string.toktv_groupchat_moremembers, memberCount));
		}
		memberAdapter.setCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		memberAdapter.setCursor(null);
	}

	@Override
	public void onChatUpdated(Chat chat) {
		this.chat = chat;
		// Only a non-null chat of type GROUP keeps the screen open. A missing chat or any other
		// type logs the id and finishes.
		if (chat != null && Chat.Type.GROUP.equals(chat.getType())) {
			// update subject
			subjectView.setText(StringUtils.nullToEmpty(this.chat
					.getSubject()));
			// show/hide options according to participation
			setupOptions();
		} else {
			// invalid chat, close
			Log.e(AppConfig.chatLogTag,
					"ChatActivity launched with invalid chatId parameter ("
							+ chatId + ")");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case 10: // select friend
			if(resultCode == RESULT_OK) {
				// A missing extra becomes an empty string before lookup. If getUserFromJid throws
				// InvalidJidException, the selection is logged and dropped without any dialog.
				String userId = StringUtils.nullToEmpty(intent.getStringExtra("userId")).trim();
				try {
					confirmAddFriend(UserManager.getUserFromJid(
							this, userId));
				} catch (InvalidJidException e) {
					Log.e(AppConfig.chatLogTag,
							"invalid jid in user selection: " + userId, e);
				}
			}
			break;
		}
	}
}
