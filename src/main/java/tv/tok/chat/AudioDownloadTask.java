/*
 * Downloads the remote audio of a chat message into a new local file, reports progress, and
 * records the file's path on the message content. It runs as a ChatSendTask, so failures go
 * through retryOrFail, which may sleep and run performWork again, and cancellation surfaces as
 * InterruptedException. The new file is deleted unless every step, including the final
 * interruption checks, succeeds.
 */
package tv.tok.chat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import tv.tok.AppConfig;
import tv.tok.net.HttpClient;
import tv.tok.progress.ProgressListener;
import tv.tok.util.IoUtils;

class AudioDownloadTask extends ChatSendTask {

	private Message.Content.Audio audioContent;
	
	AudioDownloadTask(Context context, Chat chat, Message message)
	{
		super(context, chat, message);

		// The cast assumes the message carries audio content; any other content type throws
		// ClassCastException here.
		this.audioContent = (Message.Content.Audio) message.getContent();
	}
	
	private void throwIfInterrupted() throws InterruptedException
	{
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}		
	}

	@Override
	protected void performWork(ProgressListener listener)
			throws InterruptedException {

		String url = audioContent.getRemoteUrl();
		if (url == null) {
			// Without a remote URL there is nothing to fetch, so the task fails at once without
			// retrying and skips resume.
			retryOrFail(false);
			return;
		} else {
			File f = ChatAudioFiles.newAudioFile(context, chat);
			InputStream is = null;
			OutputStream os = null;
			// the file is kept only once the download has been stored
			boolean saved = false;
			try {
				try {
					HttpClient.Request req = new HttpClient.Request();
					req.useCache = false;
					req.useNetwork = true;
					HttpClient.Response resp = HttpClient.get(context, url, req);
					is = resp.getStream();
					os = new FileOutputStream(f);
					int totalLength = resp.getContentLength();
					ProgressListener downloadListener = listener.subListener(5, 95);
					int bytesRead = 0;
					int read;
					byte[] arr = new byte[1024];
					while ((read = is.read(arr)) != -1) {
						// Checked after each read and before the write, so a cancellation stops
						// the copy within one buffer of at most 1024 bytes.
						throwIfInterrupted();
						os.write(arr, 0, read);
						bytesRead += read;
						// A content length of zero or less is treated as unknown, so no per-chunk
						// progress is reported; otherwise, for example, 512 of 2048 bytes gives
						// round(25.0) = 25 percent for the sub-listener.
						if (totalLength > 0) {
							int newProgress = Math.round(bytesRead * 100.0f / totalLength);
							downloadListener.setProgress(newProgress);
						}
					}
				} finally {
					IoUtils.closeQuietly(is);
					IoUtils.closeQuietly(os);
				}

				listener.setProgress(95);
				throwIfInterrupted();
				audioContent.setLocalPath(f.getAbsolutePath());

				listener.setProgress(100);
				throwIfInterrupted();
				saved = true;
			} catch (InterruptedException e) {
				retryOrFail(false);
				throw e;				
			} catch (SocketTimeoutException e) {
				Log.e(AppConfig.chatLogTag, "Timed out while downloading audio attachment", e);
				retryOrFail(true);
			} catch (InterruptedIOException e) {
				retryOrFail(false);
				throw new InterruptedException(e.getMessage());
			} catch (Exception e) {
				Log.e(AppConfig.chatLogTag, "Unable to download and save audio attachment", e);
				retryOrFail(true);
			} finally {
				if (!saved) {
					f.delete();
				}
			}
		}
		resume();
	}

	@Override
	protected void requeue() {
		ChatManager.updateMessageContent(context, message);
	}

	@Override
	protected void finish() {
		if (message.getDirection() == Message.Direction.OUT && message.getStatus() == Message.Status.WIP) {
			message.setStatus(Message.Status.ERROR);
			ChatManager.updateMessageStatus(context, message);
		} else {
			ChatManager.updateMessageContent(context, message);					
		}
	}
}
