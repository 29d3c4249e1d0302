/*
 * Sends a one-off geolocation request, carrying the app id and the given username, to a configured
 * URL on a new background thread. Nothing is returned to the caller. Errors are only logged, and
 * the response stream, if one was obtained, is closed in the finally block.
 */
package tv.tok.geolocation;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.net.HttpClient;
import tv.tok.util.IoUtils;

public class GeoLocation {
    private static final String TAG = AppConfig.logTag + ".GeoLocationCall";

    public static void requestGeolocation(final Context context, final String username) {
        // A null URL turns the whole feature off, and then no thread is started.
        if (AppConfig.geolocationUrl == null)
            return;
        // Each call starts its own thread, which keeps the network call off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                HttpClient.Request req = new HttpClient.Request();
                req.method = HttpClient.Method.POST;
                req.params = new HashMap<>();
                req.params.put("appid", TokTvEnvironment.getInstance(context).getAppId());
                req.params.put("username",username);
                // The cache is off and the network on for this request.
                req.useCache = false;
                req.useNetwork = true;
                try {
                    HttpClient.Response resp = HttpClient.get(context,
                            AppConfig.geolocationUrl, req);
                    is = resp.getStream();
                } catch (Exception ex) {
                    Log.e(TAG, "errore while performing geolocation call", ex);
                } finally {
                    // This runs on success and on failure; is is still null if get threw before
                    // the stream was obtained.
                    IoUtils.closeQuietly(is);
                }
            }
        }).start();
    }

}
