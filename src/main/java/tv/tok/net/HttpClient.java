/*
 * Fetches URLs over GET or POST through a disk cache keyed by method, URL and parameters. execute
 * lazily runs init to build the user agent and the FileCache. It then serves a fresh cache entry
 * directly, discards one older than maxStaleMillis, or revalidates it with If-Modified-Since and
 * If-None-Match. A 200 body is written to the cache and then re-read from it, unless caching is
 * off, in which case the connection stream is returned. Interruption is checked between steps and
 * during the download, so a request can be cancelled by interrupting its thread.
 */
package tv.tok.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.cache.FileCache;
import tv.tok.progress.ProgressListener;
import tv.tok.util.IoUtils;

public class HttpClient {
  private static final String logTag = AppConfig.logTag + ".HttpClient";
  /**
   * Cache size cap of 1024 * 1024 * 50 = 52,428,800 bytes, handed to FileCache.
   */
  private static long maxCacheBytes = 1024 * 1024 * 50;
  /**
   * Thirty days in milliseconds, 2,592,000,000. The l suffix makes the multiplication long,
   * because the result exceeds the int maximum of 2,147,483,647.
   */
  private static long defaultMaxStaleMillis = 1000l * 60 * 60 * 24 * 30;

  /**
   * initLock guards the four fields below, and initialized is set only after cache and userAgent
   * are assigned.
   */
  private static final Object initLock = new Object();
  private static boolean initialized = false;
  private static FileCache cache = null;
  private static String userAgent = null;

  @TargetApi(17)
  private static void init(Context context) {
    synchronized (initLock) {
      if (initialized)
        return;

      PackageManager pm = context.getPackageManager();
      String packageName = context.getPackageName();
      String appCodename = null;
      String appVersion = null;

      try {
        appCodename = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString("app_codename");

        if (appCodename != null) {
          try {
            appVersion = pm.getPackageInfo(packageName, 0).versionName;
          } catch (PackageManager.NameNotFoundException ignored) {
          }
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }

      userAgent = AppConfig.userAgent;

      if (userAgent == null) {
        Looper.prepare();
        userAgent = new WebView(context).getSettings().getUserAgentString();
      }

      // With codename "x" and version "1.2", the user agent gains the suffix " x/1.2". Both values
      // must be present for the suffix to be added.
      if (appCodename != null && appVersion != null)
        userAgent += " " + appCodename + "/" + appVersion;

      cache = new FileCache(context, "toktv-http-client", maxCacheBytes);

      initialized = true;
    }
  }

  public enum Method {
    GET, POST
  }

  public static class Request {
    public Method method = Method.GET;
    public Map<String, String> params = null;
    public Map<String, String> headers = null;
    public boolean useCache = true;
    public boolean useNetwork = true;
    /**
     * Entries younger than this (one minute by default) are served without any network access. A
     * value of -1 turns fresh serving off.
     */
    public long freshMillis = 1000l * 60;
    /**
     * Entries older than this are discarded rather than revalidated. A value of -1 means entries
     * never expire this way.
     */
    public long maxStaleMillis = defaultMaxStaleMillis;
  }

  public static class Response {
    private InputStream stream;
    /**
     * -1 when the length is unknown.
     */
    private int contentLength;

    public InputStream getStream() {
      return stream;
    }

    public int getContentLength() {
      return contentLength;
    }
  }

  @NonNull
  public static Response get(Context context, String url) throws InterruptedException, IOException {
    // Plain GET with default Request settings and no progress listener.
    return get(context, url, new Request());
  }

  @NonNull
  public static Response get(Context context, String url, Request request) throws InterruptedException, IOException {
    return HttpClient.execute(context, url, request, null);
  }

  /**
   * Performs the request, serving it from the cache when possible.
   * The caller is responsible for closing the returned stream.
   */
  @NonNull
  public static Response execute(Context context,
                                 String url, Request request, ProgressListener tl)
          throws InterruptedException, IOException {
    // Every call passes through init, which returns at once after the first run.
    init(context);

    long now = System.currentTimeMillis();
    // The key uses the URL before any parameters are appended. For params {q=1} it is "GET <url>
    // {q=1}", the map's toString form, so key equality depends on that map's iteration order.
    final String entryName = request.method.name() + " " + url
            + (request.params != null && request.params.size() > 0 ? " " + request.params : "");

    Log.d(logTag, "Request: " + entryName);

    // reading cache metadata
    FileCache.CacheEntry cacheEntry = null;

    if (request.useCache) {
      try {
        // An unreadable entry is removed, so the next call does not hit the same error.
        cacheEntry = cache.get(entryName);
      } catch (IOException e) {
        e.printStackTrace();
        cache.remove(entryName);
      }
    }

    // Thread.interrupted clears the flag as it tests it, so each interruption is reported once as
    // InterruptedException.
    checkInterrupted();

    if (cacheEntry != null) {
      Log.d(logTag, "Cache entry found for \"" + entryName + "\"");

      // if cached entry is not too old, we don't make any network request,
      // we just return the cached entry
      if (request.freshMillis > -1
              && now - cacheEntry.getLastModified() <= request.freshMillis) {
        Log.d(logTag, "No request will be performed, using fresh cache contents");
        Response response = new Response();
        response.stream = cacheEntry.getStream();
        response.contentLength = -1;

        // "Length" is the header this class stores at download time. An unparsable value leaves
        // -1, and anything below -1 is clamped to -1.
        if (cacheEntry.getHeaders().containsKey("Length")) {
          try {
            response.contentLength = Integer.parseInt(cacheEntry.getHeaders().get("Length"));
          } catch (NumberFormatException ignored) {
          }

          if (response.contentLength < -1)
            response.contentLength = -1;
        }

        return response;
      } else if (request.maxStaleMillis > -1
              && now - cacheEntry.getLastModified() > request.maxStaleMillis) {
        Log.d(logTag, "Cache entry found, but it is discarded since too old");
        IoUtils.closeQuietly(cacheEntry.getStream());
        cacheEntry = null;
      } else {
        Log.d(logTag, "Cache entry found, but its validity has to be checked with the server");
      }
    }

    // formatting url parameters, if any
    String urlParams = null;

    // URLEncoder form-encodes each key and value, so {"q":"a b"} becomes "q=a+b". The same string
    // serves as the GET query or the POST body.
    if (request.params != null && request.params.size() > 0) {
      StringBuilder sb = new StringBuilder();

      for (Map.Entry<String, String> entry : request.params.entrySet()) {
        if (sb.length() > 0)
          sb.append('&');

        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        sb.append('=');
        sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      }

      urlParams = sb.toString();
    }

    if (urlParams != null && Method.GET.equals(request.method)) {
      // Three cases: no '?' adds "?q=a+b"; a trailing '?' adds "q=a+b"; an existing query such as
      // "?x=1" becomes "?x=1&q=a+b".
      int quoteIx = url.indexOf('?');

      if (quoteIx == -1)
        url += '?' + urlParams;
      else if (quoteIx == url.length() - 1)
        url += urlParams;
      else
        url += '&' + urlParams;
    }

    checkInterrupted();

    if (request.useNetwork) {
      // making network request
      HttpURLConnection.setFollowRedirects(true);
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      // Ten-second limits apply both to connecting and to each read.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setRequestMethod(request.method.name());

      // adding "Accept-Language" header with all suitable values and weights
      Locale locale = Locale.getDefault();
      // For an Italian-in-Italy locale the header is "it-IT,it;q=0.8". A locale with a language
      // but no country sends just "it".
      String lang = locale.getLanguage();

      if (lang != null && lang.length() > 0) {
        String country = locale.getCountry();

        if (country != null && country.length() > 0)
          lang += "-" + country.toUpperCase(locale) + "," + lang + ";q=0.8";

        conn.setRequestProperty("Accept-Language", lang);
      }

      conn.setRequestProperty("User-Agent", userAgent);

      // The Date and Etag values saved from the earlier 200 response become the conditional
      // headers, so the server can answer 304 instead of resending the body.
      if (cacheEntry != null) {
        // during If-Modified-Since check, we send headers taken from the previous response
        Map<String, String> headers = cacheEntry.getHeaders();

        if (headers != null) {
          if (headers.get("Date") != null) {
            String ifModifiedSinceValue = headers.get("Date");

            conn.setRequestProperty("If-Modified-Since", ifModifiedSinceValue);
            Log.d(logTag, "Client request If-Modified-Since header value: " + ifModifiedSinceValue);
          }

          if (headers.get("Etag") != null) {
            String ifNoneMatchValue = headers.get("Etag");
            conn.setRequestProperty("If-None-Match", ifNoneMatchValue);
            Log.d(logTag, "Client request If-None-Match header value: " + ifNoneMatchValue);
          }
        }
      }

      // Set before the caller's headers, which are applied next and can therefore override this,
      // the User-Agent or Accept-Language.
      conn.setRequestProperty("Cache-Control", "max-age=0");

      if (request.headers != null && request.headers.size() > 0)
        for (Map.Entry<String, String> entry : request.headers.entrySet())
          conn.setRequestProperty(entry.getKey(), entry.getValue());

      // POST sends the encoded parameters as a form body instead of in the URL.
      if (urlParams != null && Method.POST.equals(request.method)) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        Writer writer = null;

        try {
          writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
          writer.write(urlParams);
          writer.flush();
        } finally {
          IoUtils.closeQuietly(writer);
        }
      }

      checkInterrupted();

      // getResponseCode sends the request and waits for the status line.
      int responseCode = conn.getResponseCode();

      // if the server accepts our If-Modified-Since check, we can read data from the previous
      // response, which is saved in the cacheEntry object
      if (cacheEntry != null) {
        // On 304 the cached body is served, with the same length rules as the fresh path. Any
        // other code means the cached stream must be closed and the body fetched again.
        if (responseCode == 304) {
          Log.d(logTag, "Cache entry has been validated by the server, using cached contents");
          cacheEntry.touch();

          Response response = new Response();
          response.stream = cacheEntry.getStream();
          response.contentLength = -1;

          if (cacheEntry.getHeaders().containsKey("Length")) {
            try {
              response.contentLength = Integer.parseInt(cacheEntry.getHeaders().get("Length"));
            } catch (NumberFormatException ignored) {
            }

            if (response.contentLength < -1)
              response.contentLength = -1;
          }

          return response;
        } else {
          Log.d(logTag, "Cache entry has not been validated by the server, new contents will be downloaded");
        }
      }

      // we won't need the stream from the previous request anymore, the If-Modified-Since
      // request has been refused
      if (cacheEntry != null) {
        IoUtils.closeQuietly(cacheEntry.getStream());
      }

      // Only 200 yields content. Any other status, including a 304 received without a cache entry,
      // ends in an IOException.
      if (responseCode == 200) {
        int contentLength = conn.getContentLength();

        if (request.useCache) {
          // The first 5% of progress covers the connection. The body is reported through the
          // listener from subRange(5, 100); with contentLength 2048, reading 1024 bytes reports 50
          // on that sub-listener.
          if (tl != null)
            tl.setProgress(5);

          InputStream stream = null;
          OutputStream os = null;

          Map<String, String> headers = new HashMap<>();

          // Stored so later cache hits can report a length. It is omitted when the server sends
          // none (-1).
          if (contentLength >= 0)
            headers.put("Length", String.valueOf(contentLength));

          String separatorDate = conn.getHeaderField("Date");
          String etag = conn.getHeaderField("Etag");

          Log.d(logTag, "Server response Date header value: " + separatorDate);
          Log.d(logTag, "Server response Etag header value: " + etag);

          if (separatorDate != null)
            headers.put("Date", separatorDate);

          if (etag != null)
            headers.put("Etag", etag);

          // Both streams are closed in finally whatever happens. Interruption is rethrown
          // unchanged, while any other failure is wrapped as an IOException.
          try {
            stream = conn.getInputStream();
            os = cache.edit(entryName, headers);

            ProgressListener progressListener = null;

            if (tl != null)
              progressListener = tl.subRange(5, 100);

            int readTotal = 0;
            byte[] buf = new byte[1024];

            while (true) {
              int read = stream.read(buf);

              if (read == -1)
                break;

              checkInterrupted();

              os.write(buf, 0, read);
              readTotal += read;

              if (contentLength > 0 && progressListener != null)
                progressListener.setProgress(Math.round((float) readTotal * 100f / contentLength));
            }
          } catch (InterruptedException e) {
            throw e;
          } catch (Exception e) {
            Log.w(logTag, "error while reading response body", e);
            throw new IOException("error while reading response body", e);
          } finally {
            IoUtils.closeQuietly(stream);
            IoUtils.closeQuietly(os);
          }

          Log.d(logTag, "Cache entry has been created or updated for " + entryName);

          checkInterrupted();

          // marking the download as complete
          if (tl != null)
            tl.setProgress(100);

          try {
            Response response = new Response();
            // The caller reads the copy just stored in the cache, not the connection, and
            // contentLength may be -1 when the server gave none.
            response.stream = cache.get(entryName).getStream();
            response.contentLength = contentLength;
            return response;
          } catch (Exception e) {
            throw new IOException("unable to retrieve fresh cache entry!");
          }
        } else {
          try {
            Response response = new Response();
            // With caching off, the live connection stream is returned and the caller must close
            // it.
            response.stream = conn.getInputStream();
            response.contentLength = contentLength;
            return response;
          } catch (Exception e) {
            Log.w(logTag, "error while reading response body", e);
            throw new IOException("error while reading response body", e);
          }
        }
      } else {
        throw new IOException("response code " + responseCode);
      }
    } else {
      // we don't want to use the network, and the cache gave us no fresh copy
      throw new IOException("useNetwork is false, but no local copy in cache is found");
    }
  }

  private static void checkInterrupted() throws InterruptedException {
    if (Thread.interrupted())
      throw new InterruptedException();
  }
}
