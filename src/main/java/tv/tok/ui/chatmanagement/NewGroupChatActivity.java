/*
 * Runs two steps on one screen over a single RecyclerView. In the first step, a loader lists
 * friends and the selection callbacks collect the picks into members. In the second step, those
 * picks are shown with a subject field. Each step swaps the toolbar confirm action and the back
 * listener, so the same menu button means next or create. Creating the group shows progress, then
 * invites the picked users one at a time through chained callbacks, and only after the last one
 * opens the chat and finishes.
 */
package tv.tok.ui.chatmanagement;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.session.SessionManager;
import tv.tok.onboarding.ActionLogger;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.KeyboardUtils;

/**
 * 
 * new group chat: pick the friends, then name the group; the group is created, the friends are
 * invited and the group chat opens
 * 
 */
public class NewGroupChatActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, GroupMemberSelectAdapter.SelectionCallback {

	// model
	private final List<User> members = new ArrayList<User>();

	// views
	private RecyclerView list;
	private EditText subjectField;

	// adapters
	private GroupMemberSelectAdapter memberAdapter;
	private GroupSubjectMemberAdapter subjectAdapter;

	public NewGroupChatActivity() {
		super(R.layout.toktv_activity_newgroupchat);
	}

	/**
	 * first step: the friends to invite
	 */
	private void showMembers() {
		setTitleRes(R.string.toktv_action_newgroupchat);
		subjectField.setVisibility(View.GONE);
		list.setAdapter(memberAdapter);
		// Clearing the back listener lets back leave the screen from the first step, which undoes
		// the listener showSubject sets.
		setBackPressListener(null);
		setMenuItems(new MenuEntry(R.drawable.toktv_action_confirm, R.string.toktv_action_next, true,
				new BackPressListener() {
					@Override
					public void onBackPressed2() {
						// Next does nothing until at least one friend is picked, so the second
						// step never shows an empty member list.
						if (!members.isEmpty()) {
							showSubject();
						}
					}
				}));
	}

	/**
	 * second step: the group's name, over the friends picked; back returns to the first step
	 */
	private void showSubject() {
		setTitleRes(R.string.toktv_newgroupchat_subject);
		// setMembers is called on every entry to this step, so picks changed after going back
		// reach the subject list.
		subjectAdapter.setMembers(members);
		list.setAdapter(subjectAdapter);
		subjectField.setVisibility(View.VISIBLE);
		subjectField.requestFocus();
		KeyboardUtils.showKeyboard(subjectField);
		setBackPressListener(new BackPressListener() {
			@Override
			public void onBackPressed2() {
				KeyboardUtils.hideKeyboard(subjectField);
				showMembers();
			}
		});
		setMenuItems(new MenuEntry(R.drawable.toktv_action_confirm, R.string.toktv_action_creategroupchat, true,
				new BackPressListener() {
					@Override
					public void onBackPressed2() {
						String subject = subjectField.getText().toString().trim();
						// A blank or whitespace-only subject is ignored, as the rename dialog does.
						if (subject.length() > 0) {
							KeyboardUtils.hideKeyboard(subjectField);
							createGroup(subject);
						}
					}
				}));
	}

	private void createGroup(String subject) {
		// Progress stays up through creation and every invite; invite dismisses it after the last
		// user, and onError here dismisses it on failure.
		showProgressSafely();
		ChatManager.createGroupChat(this, SessionManager.getCurrentUser(), subject,
				new ChatManager.Callback<Chat>() {
					@Override
					public void onSuccess(Chat chat) {
						ActionLogger.logAction(NewGroupChatActivity.this, ActionLogger.Type.GROUP_CHAT_CREATED);
						TokTvAnalyticsHelper.trackEvent(NewGroupChatActivity.this, "Social", "Chat", "New Group", 1L);
						// Starts the invite chain at index 0 only after the group exists.
						invite(chat, 0);
					}

					@Override
					public void onError(Exception error) {
						Log.e(AppConfig.chatLogTag, "unexpected error while creating group chat", error);
						dismissProgressSafely();
						Toast.makeText(NewGroupChatActivity.this, R.string.toktv_toast_general_error,
								Toast.LENGTH_LONG).show();
						TokTvAnalyticsHelper.trackEvent(NewGroupChatActivity.this, "Social", "Chat", "New Group", 0L);
					}
				});
	}

	/**
	 * invites the picked friends one after the other, as the group options add a member, then
	 * opens the group chat
	 */
	private void invite(final Chat chat, final int index) {
		// The chain ends when index reaches the size: with 3 members, invites run for 0, 1 and 2,
		// and the call with 3 opens the chat; finish keeps this screen out of the back stack.
		if (index == members.size()) {
			dismissProgressSafely();
			ChatActivity.openGroup(this, chat.getId());
			finish();
			return;
		}
		final User user = members.get(index);
		ChatManager.addGroupMember(this, chat, user, new ChatManager.Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				// Each invite begins only when the previous one answers, so invites run in pick
				// order and never overlap.
				invite(chat, index + 1);
			}

			@Override
			public void onError(Exception error) {
				// The others are still invited; this one can be added from the group options.
				Log.e(AppConfig.chatLogTag, "unexpected error while inviting user "
						+ user.getJidWithoutResource() + " to group chat " + chat.getName(), error);
				Toast.makeText(NewGroupChatActivity.this, R.string.toktv_toast_general_error,
						Toast.LENGTH_LONG).show();
				invite(chat, index + 1);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated or finishing activity skips all setup, and onStart likewise skips the loader
		// while recreating.
		if (isRecreating() || isFinishing()) {
			return;
		}

		setHomeUpEnabled(true);

		// adapters
		memberAdapter = new GroupMemberSelectAdapter();
		memberAdapter.setCallback(this);
		subjectAdapter = new GroupSubjectMemberAdapter();

		// views
		list = (RecyclerView) findViewById(R.id.toktv_list);
		subjectField = (EditText) findViewById(R.id.toktv_subject);
		// the same 75 characters as the rename dialog
		subjectField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(75) });
		showMembers();

		TokTvAnalyticsHelper.trackScreenView(this, "New Group Chat");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isRecreating()) {
			return;
		}

		// Loader 0 lists friends in both directions, sorted by display name ascending, and
		// onLoadFinished hands each cursor to the member picker.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return UserManager.createUsersLoader(this,
				null, new UserManager.UserSelection[] { UserManager.UserSelection.FRIENDS_BOTH },
				new UserManager.UserSort[] { UserManager.UserSort.DISPLAY_NAME_ASC }, 0);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		memberAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor on reset keeps the adapter from reading a cursor the loader is
		// releasing.
		memberAdapter.changeCursor(null);
	}

	@Override
	public boolean shouldSelect(User user) {
		// Users without the CHAT capability cannot join; a toast names them, as the group options'
		// picker does.
		if (!user.hasCapability(User.Capability.CHAT)) {
			Toast.makeText(this, getString(R.string.toktv_groupchat_unsupported, user.getDisplayNameLong()),
					Toast.LENGTH_LONG).show();
			return false;
		}
		// Returning true lets the adapter mark the row; members keeps the pick order that the
		// invites follow.
		members.add(user);
		return true;
	}

	@Override
	public boolean shouldDeselect(User user) {
		// Removal relies on User equality, and deselecting always succeeds.
		members.remove(user);
		return true;
	}
}
