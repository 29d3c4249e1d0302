/*
 * Uploads a chat attachment in two stages and returns the URL the server assigns to it. The
 * calling thread first asks the XMPP client for an upload token and waits on a Completion, which
 * the asynchronous callback fills with the server URL and the token. It then posts the bytes as a
 * multipart request to that server URL. Progress is reported as 10 once the token arrives, and the
 * upload gets a sub-listener built with the bounds 10 and 100.
 */
package tv.tok.chat;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.progress.ProgressListener;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.util.Completion;
import tv.tok.util.IoUtils;
import tv.tok.util.MultipartUploader;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.token.TokenResult;

class AttachmentUploader {
	/**
	 * Wraps the array in a stream sized by data.length, and the finally block closes that stream
	 * whether the upload returns or throws.
	 */
	static String upload(byte[] data, String fileName, String fileType, ProgressListener l)
		throws Exception {
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(data);
			return uploadStream(in, data.length, fileName, fileType, l);
		} finally {
			IoUtils.closeQuietly(in);
		}
	}

	/**
	 * The stream is read here but not closed; closing it stays with the caller, as upload does for
	 * its own stream.
	 */
	static String uploadStream(InputStream in, long size, String fileName, String fileType,
		ProgressListener l) throws Exception {
		final TokTvClient xmppClient = TokTvClient.getInstance();
		final User user = SessionManager.getCurrentUser();

		final Completion<Properties, Exception> tokenCp = new Completion<Properties, Exception>();
		final long startTs = SystemClock.elapsedRealtime();
		xmppClient.requestUploadToken(new TokTvClient.Callback<TokenResult, Exception>() {
			@Override
			public void onSuccess(TokenResult r) {
				// Validation runs inside the try so that a missing serverUrl or token reaches the
				// waiting thread through setError instead of escaping into the client's callback.
				try {
					final String serverUrl = r.getServerUrl();
					final String token = r.getToken();
					if (StringUtils.isEmpty(serverUrl))
						throw new Exception("Invalid attachment upload token response: empty or " +
							"missing serverUrl");
					if (StringUtils.isEmpty(token))
						throw new Exception("Invalid attachment upload token response: empty or " +
							"missing token");

					final Properties p = new Properties();
					p.setProperty("serverUrl", serverUrl);
					p.setProperty("token", token);

					tokenCp.setResult(p);

				} catch (Exception e) {
					tokenCp.setError(e);
				}
			}

			@Override
			public void onError(Exception ex) {
				tokenCp.setError(ex);
			}
		});

		tokenCp.await();

		// Checking isDone as well as isSucceeded turns both an unfinished and a failed completion
		// into an exception that wraps whatever error was set.
		if (!tokenCp.isDone() || !tokenCp.isSucceeded())
			throw new Exception("Unable to retrieve attachment upload token", (Throwable)
				tokenCp.getError());

		long elapsedMs = SystemClock.elapsedRealtime() - startTs;
		AppConfig.logDebug(AppConfig.chatLogTag, "Upload token retrieved in " + elapsedMs + "ms");

		if (l != null)
			l.setProgress(10);

		final Properties p = (Properties) tokenCp.getResult();
		final String serverUrl = p.getProperty("serverUrl");
		final String token = p.getProperty("token");

		// The user parameter is sent only when a session user exists, while the token is sent
		// every time.
		final Properties params = new Properties();
		if (user != null)
			params.put("user", user.getEscapedUsername());
		params.put("token", token);

		ProgressListener l2 = (l != null) ? l.subListener(10, 100) : null;
		String r = MultipartUploader.uploadStream(serverUrl, params, fileName, fileType, in, size, l2);
		// getString throws if the JSON reply has no url key, so a reply without one never returns.
		String url = new JSONObject(r).getString("url");
		// rejects a malformed url in the server response
		new URL(url);
		return url;
	}
}
