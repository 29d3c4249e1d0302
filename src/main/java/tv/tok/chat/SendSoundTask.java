/*
 * Sends a chat sound message (name, author, icon URL and sound URL) through the shared TokTvClient
 * and blocks the worker thread until its callback reports the outcome. performWork registers the
 * task as a client listener only for the length of the send. After the send, analytics are
 * recorded and the task either resumes or calls the inherited retryOrFail. requeue and finish then
 * store the message as OK with a fresh server timestamp, or as ERROR.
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

class SendSoundTask extends ChatSendTask {

	private Message.Content.Sound content;

	SendSoundTask(Context context, Chat chat, Message message) {
		super(context, chat, message);

		// The cast ties this task to Sound content; any other content type throws here in the
		// constructor, not during the send.
		this.content = (Message.Content.Sound)message.getContent();
	}

	private void sendSound(TokTvClient client) throws InterruptedException {
		boolean success;

		try {
			final Completion<Void, Exception> completion = new Completion<>();
			int type = 0;
			String jid = null;
			// Maps the chat type to the client's type code (0 private, 1 group, 2 VFC) and to the
			// target JID; a JID that StringUtils.isEmpty rejects is thrown as an exception and so
			// treated as a failed send.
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
				throw new Exception("Unable to send audio attachment; unable to resolve JID/Type for chat: " + chat.toString());
			}
			
			client.sendSoundMessage(message.getPid(), jid, type, content.getName(), content.getAuthor(), content.getIconUrl(), content.getSoundUrl(), new TokTvClient.Callback<Void, Exception>(){
				@Override
				public void onSuccess(Void response) {
					completion.setResult(response);
				}
		
				@Override
				public void onError(Exception error) {
					completion.setError(error);
				}
			});
			// Blocks until the callback sets a result or an error. An interrupt is passed on to the
			// caller; any other exception thrown in this block is caught below and counted as a failed send.
			completion.await();

			// A completion that ended with an error, or did not end at all, becomes a failed send
			// carrying that error as its cause.
			if(!completion.isDone() || !completion.isSucceeded()) {
				throw new Exception("Unable to send sound attachment", completion.getError());
			}

			success = true;
		} catch(InterruptedException e) {
			// Interrupts are rethrown so that a cancelled task skips the analytics and the retry
			// below.
			throw e;
		} catch(Exception e) {
			Log.w(AppConfig.chatLogTag, "Unable to send chat text message", e);
			success = false;
		}
		// track an action ...
		User otherUser = null;

		// Only a private chat with a bot gets the extra bot event and the bot action type.
		if(Chat.Type.PRIVATE.equals(chat.getType())) {

			final User user = chat.getOtherUser();

			if(user.isBot()) {

				otherUser = user;
			}
		}

		String category = Chat.Type.VFC.equals(chat.getType()) ? "VFC Message" : "Message";

		if(success) {

			if(otherUser != null) {
				ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT_TO_BOT);
				TokTvAnalyticsHelper.trackEvent(context, "Bot", "Message", otherUser.getJidWithoutResource(), 1L);
			} else {
				ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT);
			}

			TokTvAnalyticsHelper.trackEvent(context, "Social", category, "Sound", 1L);

			resume();
		} else {
			if(otherUser != null) {
				TokTvAnalyticsHelper.trackEvent(context, "Bot", "Message", otherUser.getJidWithoutResource(), 0L);
			}
			TokTvAnalyticsHelper.trackEvent(context, "Social", category, "Sound", 0L);

			retryOrFail(true);
		}
	}

	@Override
	protected void performWork(ProgressListener progressListener) throws InterruptedException {
		TokTvClient client = TokTvClient.getInstance();
		client.addListener(this);
		try {
			sendSound(client);
		} finally {
			client.removeListener(this);
		}
	}

	@Override
	protected void requeue() {
		message.setStatus(Message.Status.OK);
		// Restamps the pending message with the current server time before both status and
		// timestamp are stored.
		message.setTimestamp(ServerClock.currentDate());
		ChatManager.updateMessageStatusAndTs(context, message);
	}

	@Override
	protected void finish() {
		message.setStatus(Message.Status.ERROR);
		ChatManager.updateMessageStatus(context, message);
	}
}
