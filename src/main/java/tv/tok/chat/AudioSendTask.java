/*
 * Delivers a recorded audio message: when the content has no remote URL yet, the local file is
 * streamed to the attachment uploader, and the returned URL is stored on the content and
 * persisted. The URL, duration and MIME type are then sent through the chat client to the
 * recipient chosen by the chat type, and the task waits for the client callback. performWork
 * registers the task as a client listener only for the length of the send. Progress goes from 1
 * through the upload to 95, and reaches 100 on success. The outcome is tracked and ends in
 * resume() or retryOrFail(true), while an interruption resets progress to 0 and propagates.
 */
package tv.tok.chat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import tv.tok.AppConfig;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.onboarding.ActionLogger;
import tv.tok.progress.ProgressListener;
import tv.tok.user.User;
import tv.tok.util.Completion;
import tv.tok.util.IoUtils;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

class AudioSendTask extends ChatSendTask {
    /**
     * Cast once in the constructor, which throws ClassCastException if the message content is not
     * audio.
     */
    private Message.Content.Audio content;

    AudioSendTask(Context context, Chat chat, Message message) {
        super(context, chat, message);
        content = (Message.Content.Audio) message.getContent();
    }

    private void sendAudio(TokTvClient client, ProgressListener progressListener) throws InterruptedException {
        boolean success = false;
        try {
            //upload audio if necessary
            if (content.getRemoteUrl() == null) {
                File file = new File(content.getLocalPath());
                FileInputStream fileIn = null;
                String fileUrl;
                try {
                    fileIn = new FileInputStream(file);
                    progressListener.setProgress(1);
                    fileUrl = AttachmentUploader.uploadStream(fileIn, file.length(),
                            file.getName(), content.getType(), progressListener.subListener(1, 95));
                } finally {
                    // Closed whether or not the upload throws; a failure to open or upload skips
                    // the URL update and lands in the generic catch below.
                    IoUtils.closeQuietly(fileIn);
                }
                content.setRemoteUrl(fileUrl);
                ChatManager.updateMessageContent(context, message);
            }

            progressListener.setProgress(95);

            //send audio as chat message
            final Completion<Void, Exception> completion = new Completion<>();
            int type;
            String to;

            // The chat type picks the numeric type code and the recipient JID; an unlisted type
            // leaves the recipient null, which the empty check below turns into a failure.
            switch (chat.getType()) {
                case PRIVATE:
                    type = 0;
                    to = chat.getContact().getJidWithoutResource();
                    break;
                case GROUP:
                    type = 1;
                    to = chat.getGroupJid();
                    break;
                case VFC:
                    type = 2;
                    to = chat.getVfcJid();
                    break;
                default:
                    type = 0;
                    to = null;
            }
            if (!StringUtils.isEmpty(to)) {
                client.sendAudioMessage(message.getPid(), to, type, content.getRemoteUrl(), "audio/mp4", content.getDuration(),
                        new TokTvClient.Callback<Void, Exception>() {
                            @Override
                            public void onSuccess(Void v) {
                                completion.setResult(v);
                            }
                            @Override
                            public void onError(Exception ex) {
                                completion.setError(ex);
                            }
                        }
                );
                // Waits on the completion that the callback fills with a result or an error, which
                // makes the asynchronous client call a blocking step of this task.
                completion.await();
            } else {
                throw new Exception("Unable to send audio attachment; unable to resolve JID/Type for chat: " + chat.toString());
            }
            // Anything but a finished success is rethrown wrapped around the recorded error, which
            // may be null, so it reaches the logging catch and counts as a failure.
            if (completion.isDone() && completion.isSucceeded()) {
                progressListener.setProgress(100);
                success = true;
            } else {
                Exception failure = completion.getError();
                throw new Exception("Unable to send audio attachment", failure);
            }

        } catch (InterruptedException e) {
            // An interruption is not counted as a failed send: progress is reset and the exception
            // escapes before the tracking and retry code below.
            progressListener.setProgress(0);
            throw e;
        } catch (Exception e) {
            // Every other failure is only logged here; success stays false, so the code below
            // tracks a failure and calls retryOrFail(true).
            Log.e(AppConfig.chatLogTag, "Unable to upload audio attachment", e);
        }

        // Only a private chat whose contact is a bot yields a JID, which switches tracking to the
        // bot event and action type.
        String botJid = null;
        if (Chat.Type.PRIVATE.equals(chat.getType())) {
            User contact = chat.getContact();
            botJid = contact.isBot()?contact.getJidWithoutResource():null;
        }
        String category = Chat.Type.VFC.equals(chat.getType())?"VFC Message":"Message";

        if (success) {

            //track
            if (botJid != null) {
                ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT_TO_BOT);
                TokTvAnalyticsHelper.trackEvent(context, "Bot", "Message", botJid, (long)1);
            } else {
                ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT);
            }
            TokTvAnalyticsHelper.trackEvent(context, "Social", category, "PTT", (long)1);

            //finish successfully
            resume();
        } else {

            //track
            if (botJid != null) {
                TokTvAnalyticsHelper.trackEvent(context, "Bot", "Message", botJid, (long)0);
            }
            TokTvAnalyticsHelper.trackEvent(context, "Social", category, "PTT", (long)0);

            //finish with failure
            retryOrFail(true);
        }
    }

    @Override
    protected void performWork(ProgressListener progressListener) throws InterruptedException {
        TokTvClient client = TokTvClient.getInstance();
        // Added before sending and removed in finally, so the listener is dropped even when
        // sendAudio throws InterruptedException.
        client.addListener(this);
        try {
            sendAudio(client, progressListener);
        } finally {
            client.removeListener(this);
        }
    }

    @Override
    protected void requeue() {
        // Requeueing resets the status to OK and restamps the message with server time, persisting
        // both together.
        message.setStatus(Message.Status.OK);
        message.setTimestamp(ServerClock.currentDate());
        ChatManager.updateMessageStatusAndTs(context, message);
    }

    @Override
    protected void finish() {
        // When the task gives up, the message is marked ERROR and only its status is saved.
        message.setStatus(Message.Status.ERROR);
        ChatManager.updateMessageStatus(context, message);
    }
}
