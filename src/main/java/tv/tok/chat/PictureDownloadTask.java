/*
 * Fetches a received picture attachment into the pictures directory, checks that it decodes as a
 * bitmap, adds it to the gallery through the media scanner, and records the gallery URI and
 * dimensions on the message content. performWork runs these steps in order, with interruption
 * checks between them. It reports progress from 5 to 95 during the download, then 96, 97 and 100.
 * A missing URL or missing storage permission ends in retryOrFail(false), while timeouts and other
 * errors are logged and end in retryOrFail(true). requeue and finish persist the updated content,
 * and finish marks an outgoing message still in progress as ERROR.
 */
package tv.tok.chat;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import tv.tok.AppConfig;
import tv.tok.permission.PermissionHelper;
import tv.tok.net.HttpClient;
import tv.tok.progress.ProgressListener;
import tv.tok.util.Completion;
import tv.tok.util.IoUtils;
import tv.tok.util.Md5Utils;
import tv.tok.util.PictureDetails;

class PictureDownloadTask extends ChatSendTask {
    private Message.Content.Picture content;

    PictureDownloadTask(Context context, Chat chat, Message message) {
        super(context, chat, message);
        content = (Message.Content.Picture) message.getContent();
    }

    /**
     * Reads the interrupt flag without clearing it and turns it into an InterruptedException,
     * giving the copy loop and each later step a point where cancellation takes effect.
     */
    private void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    protected void performWork(ProgressListener progressListener) throws InterruptedException {
        String url = content.getRemoteUrl();
        // Without a remote URL there is nothing to fetch, so the task gives up through
        // retryOrFail(false) before touching storage.
        if (url == null) {
            retryOrFail(false);
            return;
        }
        if (!PermissionHelper.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            retryOrFail(false);
            return;
        }

        File picturesDir = AppConfig.getPicturesDir(true);
        // The name is the MD5 of the URL, so the same URL always maps to the same file in this
        // directory, and a file left from an earlier run is found again.
        final File tmpFile = new File(picturesDir, Md5Utils.md5(url) + ".jpg");

        boolean saved = false;
        try {

            // An existing file skips the download and jumps to 95, but it still goes through the
            // bitmap check and is deleted if any later step fails.
            if (tmpFile.exists()) {
                progressListener.setProgress(95);
            } else {
                // Download picture
                InputStream urlIn = null;
                OutputStream fileOut = null;
                try {
                    HttpClient.Request rq = new HttpClient.Request();
                    // The cache is bypassed and the network required, so the bytes come from the
                    // server.
                    rq.useCache = false;
                    rq.useNetwork = true;
                    HttpClient.Response rp = HttpClient.get(context, url, rq);
                    urlIn = rp.getStream();
                    fileOut = new FileOutputStream(tmpFile);
                    int size = rp.getContentLength();
                    ProgressListener progressListenerPart = progressListener.subListener(5, 95);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    int read;
                    while((read = urlIn.read(buffer)) != -1) {
                        checkInterrupted();
                        fileOut.write(buffer, 0, read);
                        len += read;
                        // Progress needs a known positive length: 512 of 2048 bytes reports 25 to
                        // the sub-listener created for the 5 to 95 span, while a length of 0 or
                        // less leaves progress unchanged until the copy ends.
                        if (size > 0) {
                            progressListenerPart.setProgress(Math.round(len * 100.0f / size));
                        }
                    }
                } finally {
                    IoUtils.closeQuietly(urlIn);
                    IoUtils.closeQuietly(fileOut);
                }
                progressListener.setProgress(95);
            }

            checkInterrupted();

            //build options to avoid loading the entire picture in memory
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is decoded, which fills outWidth and outHeight without
            // allocating pixels; a file that cannot be decoded leaves them below 1 and is rejected
            // next.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), options);

            //test width and height
            if (options.outWidth < 1 || options.outHeight < 1) {
                throw new Exception("downloaded picture attachment file is not a valid bitmap: " + url);
            }

            progressListener.setProgress(96);
            checkInterrupted();

            //add the picture to the gallery
            final Completion<Uri, Exception> completion = new Completion<>();
            // The scan runs asynchronously and reports through the callback; a null URI means the
            // file was not added, and either outcome is stored in the completion awaited below.
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{tmpFile.getAbsolutePath()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                completion.setResult(uri);
                            } else {
                                completion.setError(new Exception("MediaScanner failure (returned URI is null)"));
                            }
                        }
                    }
            );
            completion.await();
            Uri attachUri = null;
            // A completion that did not finish successfully rethrows its stored error, or a
            // generic one when none was recorded, so every scanner failure ends in the catch
            // blocks.
            if (completion.isDone() && completion.isSucceeded()) {
                attachUri = completion.getResult();
                if (attachUri == null) {
                    throw new Exception("MediaScanner unknown failure");
                }
            } else {
                Exception failure = completion.getError();
                if (failure != null) {
                    throw failure;
                } else {
                    throw new Exception("MediaScanner unknown failure");
                }
            }

            progressListener.setProgress(97);
            checkInterrupted();

            //save attachment information
            PictureDetails.Size size = PictureDetails.read(context, attachUri);
            content.setLocalUrl(attachUri.toString());
            content.setLocalWidth(size != null ? size.width : options.outWidth);
            content.setLocalHeight(size != null ? size.height : options.outHeight);
            content.setLocalRotation(size != null ? size.orientation : 0);

            progressListener.setProgress(100);
            checkInterrupted();

            saved = true;

        } catch (InterruptedException e) {
            // Interruptions pass false, as the early exits do, and are rethrown. An
            // InterruptedIOException other than a socket timeout is turned into an
            // InterruptedException so callers see one type.
            retryOrFail(false);
            throw e;
        } catch (SocketTimeoutException e) {
            Log.e(AppConfig.chatLogTag, "Timed out while downloading picture attachment", e);
            retryOrFail(true);
        } catch (InterruptedIOException e) {
            retryOrFail(false);
            throw new InterruptedException(e.getMessage());
        } catch (Exception e) {
            Log.e(AppConfig.chatLogTag, "Unable to download and save picture attachment", e);
            retryOrFail(true);
        } finally {
            // the file is kept only once it has been added to the gallery
            if (!saved) {
                tmpFile.delete();
            }
        }

        resume();
    }

    @Override
    protected void requeue() {
        // Requeueing saves whatever content fields have been filled in so far.
        ChatManager.updateMessageContent(context, message);
    }

    @Override
    protected void finish() {
        // Only an outgoing message still in progress becomes ERROR; for any other message the
        // downloaded content fields are saved instead.
        if (message.getDirection() == Message.Direction.OUT && message.getStatus() == Message.Status.WIP) {
            message.setStatus(Message.Status.ERROR);
            ChatManager.updateMessageStatus(context, message);
        } else {
            ChatManager.updateMessageContent(context, message);
        }
    }
}
