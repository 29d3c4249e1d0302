/*
 * Sends an image from the device as a chat message. If no remote URL exists yet, the local image
 * is scaled so neither side exceeds 600 pixels, turned by its stored rotation, encoded as JPEG and
 * uploaded, and the URL and final dimensions are stored and persisted. The message then goes out
 * with the remote URL, dimensions and thumbnail data to the recipient chosen by the chat type, and
 * the task waits for the client callback. The task is a client listener only while performWork
 * runs. Success or failure is tracked and ends in resume() or retryOrFail(true), while an
 * interruption resets progress to 0 and propagates.
 */
package tv.tok.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import tv.tok.AppConfig;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.onboarding.ActionLogger;
import tv.tok.progress.ProgressListener;
import tv.tok.user.User;
import tv.tok.util.BitmapUtils;
import tv.tok.util.Completion;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

class PictureSendTask extends ChatSendTask {
    /**
     * Cast once in the constructor, which throws ClassCastException if the message content is not
     * a picture.
     */
    private Message.Content.Picture content;

    PictureSendTask(Context context, Chat chat, Message message) {
        super(context, chat, message);
        content = (Message.Content.Picture) message.getContent();
    }

    private void sendPicture(TokTvClient client, ProgressListener progressListener) throws InterruptedException {
        boolean success = false;
        try {
            //upload picture if necessary
            if (content.getRemoteUrl() == null) {
                PictureAttachment att = buildPictureAttachment();
                progressListener.setProgress(1);
                String url = AttachmentUploader.upload(att.data, att.fileName, att.mimeType,
                        progressListener.subListener(1, 95));
                content.setRemoteUrl(url);
                // The remote size is the encoded bitmap's size, so after a 90 or 270 degree
                // rotation its width and height are swapped relative to the scaled local size.
                content.setRemoteWidth(Integer.valueOf(att.width));
                content.setRemoteHeight(Integer.valueOf(att.height));
                ChatManager.updateMessageContent(context, message);
            }

            progressListener.setProgress(95);

            //send picture as chat message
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
                // The thumbnail bytes travel with the message alongside the remote URL and size.
                client.sendPictureMessage(message.getPid(), to, type, content.getRemoteUrl(),
                        content.getRemoteWidth(), content.getRemoteHeight(),
                        content.getThumbnailData(), new TokTvClient.Callback<Void, Exception>() {
                            @Override
                            public void onSuccess(Void v) {
                                completion.setResult(v);
                            }

                            @Override
                            public void onError(Exception ex) {
                                completion.setError(ex);
                            }
                        });
                // Waits on the completion that the callback fills with a result or an error, which
                // makes the asynchronous client call a blocking step of this task.
                completion.await();
            } else {
                throw new Exception("Unable to send picture attachment; unable to resolve JID/Type for chat: " + chat.toString());
            }
            if (completion.isDone() && completion.isSucceeded()) {
                progressListener.setProgress(100);
                success = true;
            } else {
                Exception failure = completion.getError();
                throw new Exception("Unable to send picture attachment", failure);
            }

        } catch (InterruptedException e) {
            // An interruption is not counted as a failed send: progress is reset and the exception
            // escapes before the tracking and retry code below.
            progressListener.setProgress(0);
            throw e;
        } catch (Exception e) {
            // Failures of building, uploading or sending are only logged here; success stays
            // false, so the code below tracks a failure and calls retryOrFail(true).
            Log.e(AppConfig.chatLogTag, "Unable to upload picture attachment", e);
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
            TokTvAnalyticsHelper.trackEvent(context, "Social", category, "Photo", (long)1);

            //finish successfully
            resume();
        } else {

            //track
            if (botJid != null) {
                TokTvAnalyticsHelper.trackEvent(context, "Bot", "Message", botJid, (long)0);
            }
            TokTvAnalyticsHelper.trackEvent(context, "Social", category, "Photo", (long)0);

            //finish with failure
            retryOrFail(true);
        }
    }

    /**
     * Produces the JPEG bytes and final pixel size for upload from the local picture URI and its
     * stored width, height and rotation.
     */
    private PictureAttachment buildPictureAttachment() throws Exception {
        //compute size
        String path = content.getLocalUrl();
        int width = content.getLocalWidth();
        int height = content.getLocalHeight();
        int rotation = content.getLocalRotation();
        boolean swapWidthAndHeight = rotation % 180 == 90;
        // This factor fits the larger side to 600. For example, 1200x800 gives min(0.5, 0.75) =
        // 0.5 and a 600x400 target, while 300x200 gives 2 and keeps its size, because only factors
        // up to 1 are applied.
        float r = Math.min(600/(float)width, 600/(float) height);
        if (r <= 1.0f) {
            width = Math.round(r*width);
            height = Math.round(r*height);

        }
        //load picture as bitmap
        Bitmap bitmap0 = BitmapUtils.loadSampledBitmap(context, Uri.parse(path), width, height);
        // The sampled bitmap need not match the target exactly, so its real size is read back and
        // compared with the target.
        int width0 = bitmap0.getWidth();
        int height0 = bitmap0.getHeight();
        //scales and rotates it if necessary
        Bitmap bitmap;
        // A matrix is applied only when the size differs or a rotation is set; scaling to the
        // exact target comes before rotating, so a 600x400 target rotated by 90 ends as 400x600.
        if (rotation != 0 || width0 != width || height0 != height) {
            Matrix bmMatrix = new Matrix();
            if (width0 != width || height0 != height) {
                float scaleWidth = ((float) width) / width0;
                float scaleHeight = ((float) height) / height0;
                bmMatrix.postScale(scaleWidth, scaleHeight);
            }
            if (rotation != 0) {
                bmMatrix.postRotate(rotation);
            }
            // createBitmap can return the source itself when nothing changes, so the source is
            // recycled only when a distinct bitmap came back, and the final size is read from the
            // result.
            bitmap = Bitmap.createBitmap(bitmap0, 0, 0, width0, height0, bmMatrix, true);
            if (bitmap != bitmap0) {
                bitmap0.recycle();
            }
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            bitmap = bitmap0;
        }
        //compress as jpeg image
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encodes at quality 80 into memory; closing a ByteArrayOutputStream has no effect, so its
        // bytes can still be read afterwards.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.close();
        //recycle bitmap for memory manager
        bitmap.recycle();

        //build attachment content
        PictureAttachment attachment = new PictureAttachment();
        attachment.data = bos.toByteArray();
        attachment.fileName = "attachment.jpg";
        attachment.mimeType = "image/jpeg";
        attachment.width = width;
        attachment.height = height;
        return attachment;
    }

    @Override
    protected void performWork(ProgressListener progressListener) throws InterruptedException {
        TokTvClient client = TokTvClient.getInstance();
        // Added before sending and removed in finally, so the listener is dropped even when
        // sendPicture throws InterruptedException.
        client.addListener(this);
        try {
            sendPicture(client, progressListener);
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

    /**
     * Holds the encoded bytes and the name and MIME type handed to the uploader, plus the final
     * pixel size that is stored as the remote size.
     */
    private static class PictureAttachment {
        public byte[] data;
        public String fileName;
        public String mimeType;
        public int width;
        public int height;
    }
}
