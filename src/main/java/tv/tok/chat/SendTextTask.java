/*
 * Sends a chat text message through the shared TokTvClient, blocking the worker thread until the
 * client's callback sets a result or an error. The flow matches the sound task: resolve the target
 * JID and type code, send, await, then record analytics and either resume or call the inherited
 * retryOrFail. requeue stores the message as OK with the current server time; finish stores it as
 * ERROR.
 */
package tv.tok.chat;

import android.content.Context;
import android.util.Log;

import tv.tok.AppConfig;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.onboarding.ActionLogger;
import tv.tok.progress.ProgressListener;
import tv.tok.user.User;
import tv.tok.util.Completion;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

class SendTextTask extends ChatSendTask {
	
	SendTextTask(Context context, Chat chat, Message message) {
		super(context, chat, message);
	}
	
	private void sendText(TokTvClient client) throws InterruptedException {
		boolean success;
		try {
			final Completion<Void, Exception> completion = new Completion<>();
			int type = 0;
			String jid = null;
			// Type codes are 0 private, 1 group and 2 VFC; the JID check below turns an unresolved
			// target into a failed send rather than a client call.
			switch (chat.getType()) {
				case PRIVATE:
					type = 0;
					jid = chat.getOtherUser().getJidWithoutResource();
					break;
				case GROUP:
					type = 1;
					jid = chat.getGroupJid();
					break;
				case VFC:
					type = 2;
					jid = chat.getVfcJid();
					break;
			}
			if(StringUtils.isEmpty(jid)) {
				throw new Exception("Unable to send text message; unable to resolve JID/Type for chat: " + chat.toString());
			}
			
			// The content cast sits inside the try, so a message without Text content is logged
			// and routed to retryOrFail rather than thrown.
			client.sendTextMessage(message.getPid(), jid, type, ((Message.Content.Text)message.getContent()).getText(), new TokTvClient.Callback<Void, Exception>() {
				@Override
				public void onSuccess(Void response) {
					completion.setResult(response);
				}

				@Override
				public void onError(Exception error) {
					completion.setError(error);
				}
			});
			// Waits for the callback, which may arrive on another thread; an interrupt here leaves
			// the method through the rethrow below.
			completion.await();
			if(!completion.isDone() || !completion.isSucceeded()) {
				throw new Exception("Unable to send text message", completion.getError());
			}
			success = true;
		} catch(InterruptedException e) {
			throw e;
		} catch(Exception e) {
			Log.w(AppConfig.chatLogTag, "Unable to send chat text message", e);
			success = false;
		}
		// track an action ...
		User otherUser = null;

		if(Chat.Type.PRIVATE.equals(chat.getType())) {

			final User user = chat.getOtherUser();

			if(user.isBot()) {

				otherUser = user;
			}
		}

		// VFC chats report under their own analytics category; private and group chats share
		// Message.
		String category = Chat.Type.VFC.equals(chat.getType()) ? "VFC Message" : "Message";

		if(success) {

			if(otherUser != null) {
				ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT_TO_BOT);
				TokTvAnalyticsHelper.trackEvent(context, "Bot", "Message", otherUser.getJidWithoutResource(), 1L);
			} else {
				ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT);
			}

			TokTvAnalyticsHelper.trackEvent(context, "Social", category, "Text", 1L);

			resume();
		} else {
			if(otherUser != null) {
				TokTvAnalyticsHelper.trackEvent(context, "Bot", "Message", otherUser.getJidWithoutResource(), 0L);
			}
			TokTvAnalyticsHelper.trackEvent(context, "Social", category, "Text", 0L);

			retryOrFail(true);
		}
	}

	@Override
	protected void performWork(ProgressListener progressListener) throws InterruptedException {
		TokTvClient client = TokTvClient.getInstance();
		client.addListener(this);
		// The listener is removed in finally so that an interrupt or exception does not leave this
		// task registered on the singleton client.
		try {
			sendText(client);
		} finally {
			client.removeListener(this);
		}
	}

	@Override
	protected void requeue() {
		message.setStatus(Message.Status.OK);
		message.setTimestamp(ServerClock.currentDate());
		ChatManager.updateMessageStatusAndTs(context, message);
	}

	@Override
	protected void finish() {
		message.setStatus(Message.Status.ERROR);
		ChatManager.updateMessageStatus(context, message);
	}
}
