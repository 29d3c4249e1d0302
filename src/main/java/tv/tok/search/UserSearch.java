/*
 * Runs user searches against the configured search URL on a background thread and hands matches to
 * a listener on the main thread. search() cleans and lowercases the query and stores it as the
 * pending query under the lock. It then interrupts any running search thread and starts a fresh
 * SearchTask. The task reads the pending query and the listener under the same lock and calls
 * fetchResults, which posts a JSON query, parses the hits and drops the logged-in user and
 * friends. The task then posts the results through MAIN_HANDLER. A replaced task stops at its next
 * interrupt check and delivers nothing, while network and parse errors are only logged.
 */
package tv.tok.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IoUtils;
import tv.tok.util.Md5Utils;
import tv.tok.util.StringUtils;

public class UserSearch {

  /**
   * One displayable hit, created only inside fetchResults and exposed read-only through getters.
   */
  public static class SearchResult {

    private String id;
    private String name;
    private String imageUrl;

    private SearchResult(String id, String name, String imageUrl) {
      this.id = id;
      this.name = name;
      this.imageUrl = imageUrl;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getImageUrl() {
      return imageUrl;
    }

  }

  private static final String TAG = AppConfig.logTag + ".UserSearch";
  /**
   * Bound to the main looper, so listener callbacks run on the UI thread whichever search thread
   * produced the results.
   */
  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  /**
   * Guards the hand-off of pendingQuery and searchThread between search() and each SearchTask.
   */
  private final Object lock = new Object();

  private SearchListener listener;
  private Thread searchThread;
  private String pendingQuery;

  /**
   * Returns an empty array when no URL is configured. Otherwise it throws IOException on a non-200
   * status or malformed JSON, and InterruptedException when the thread was interrupted by the time
   * of any check point between the network and filtering steps.
   */
  private SearchResult[] fetchResults(String searchQuery) throws InterruptedException, IOException {
    if (AppConfig.userSearchUrl == null) {
      AppConfig.logDebug(TAG, "Globals.USERSEARCH_URL = null");
      return new SearchResult[0];
    }

    AppConfig.logDebug(TAG, "going to search for: " + searchQuery);

    // JSONObject.quote wraps the query in quotes and escapes it, so input such as al"ice stays a
    // single string value.
    String queryFormat = "{query:{match_phrase_prefix:{_all:%s}}}";

    URL url = new URL(AppConfig.userSearchUrl);
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(20000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setRequestProperty("User-Agent", AppConfig.sdkVersion);
    connection.setRequestProperty("Cache-Control", "no-cache");
    connection.addRequestProperty("Content-Type", "application/json");

    OutputStreamWriter streamWriter = null;
    try {
      streamWriter = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
      streamWriter.write(String.format(queryFormat, JSONObject.quote(searchQuery)));
      streamWriter.flush();
    }
    finally {
      IoUtils.closeQuietly(streamWriter);
    }

    // Interrupt checks sit between the blocking steps, so a search replaced mid-flight stops
    // before reading, parsing or filtering further.
    checkInterrupted();

    int statusCode = connection.getResponseCode();
    if (statusCode == HttpURLConnection.HTTP_OK) {
      checkInterrupted();
      StringBuilder builder = new StringBuilder();
      InputStreamReader streamReader = null;
      try {
        streamReader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        char[] buffer = new char[1024];
        int read;
        while ((read = streamReader.read(buffer)) != -1) {
          builder.append(buffer, 0, read);
        }
      }
      finally {
        IoUtils.closeQuietly(streamReader);
      }
      checkInterrupted();

      List<SearchResult> parsedResults = new ArrayList<>();
      try {
        // A response without hits.hits, or a hit without a string _id, fails the whole response as
        // IOException. A missing _source, name or imageUrl affects only that hit.
        JSONArray hits = new JSONObject(builder.toString())
            .getJSONObject("hits")
            .getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
          JSONObject hit = hits.getJSONObject(i);
          String id = StringUtils.normalize(StringUtils.sanitize(hit.getString("_id")));
          String name = null;
          String imageUrl = null;
          JSONObject item = null;
          try {
            item = hit.getJSONObject("_source");
          }
          catch (JSONException e) {
            // IGNORE
          }
          if (item != null) {
            try {
              name = StringUtils.normalize(StringUtils.sanitize(item.getString("name")));
            }
            catch (JSONException e) {
              // IGNORE
            }
            try {
              imageUrl = StringUtils.normalize(StringUtils.sanitize(item.getString("imageUrl")));
            }
            catch (JSONException e) {
              // IGNORE
            }
          }
          // Hits whose id or name ends up null are dropped, while imageUrl may stay null.
          if (id != null && name != null) {
            parsedResults.add(new SearchResult(id, name, imageUrl));
          }
        }
      }
      catch (JSONException e) {
        Log.w(TAG, "JSON error", e);
        throw new IOException("invalid service response");
      }
      checkInterrupted();

      // The Md5Utils.md5 value of the username is what gets compared, case-insensitively, against
      // hit ids.
      String loggedInUserId = null;
      if (SessionManager.isLoggedIn()) {
        User loggedInUser = SessionManager.getCurrentUser();
        if (loggedInUser != null) {
          loggedInUserId = Md5Utils.md5(loggedInUser.getUsername());
        }
      }

      // drop friends and the logged-in user from the results
      List<SearchResult> exclusions = new ArrayList<>();
      if (loggedInUserId != null) {
        // Every result matching the logged-in user is collected.
        for (SearchResult result : parsedResults) {
          if (loggedInUserId.equalsIgnoreCase(result.getId())) {
            exclusions.add(result);
          }
        }
      }
      // Because of the break, only the first matching result is collected for each friend.
      // removeAll then removes by identity, since SearchResult does not override equals.
      for (User friend : UserManager.queryUsers(AppConfig.appContext, null,
          new UserManager.UserSelection[] {UserManager.UserSelection.FRIENDS_ANY}, null, 0)) {
        String friendUserId = Md5Utils.md5(friend.getUsername());
        for (SearchResult result : parsedResults) {
          if (friendUserId.equalsIgnoreCase(result.getId())) {
            exclusions.add(result);
            break;
          }
        }
      }
      parsedResults.removeAll(exclusions);

      checkInterrupted();
      return parsedResults.toArray(new SearchResult[parsedResults.size()]);
    }
    else {
      throw new IOException("unexpected response code " + statusCode);
    }
  }

  /**
   * Thread.interrupted clears the flag as it reads it, so each interrupt produces one
   * InterruptedException.
   */
  private static void checkInterrupted() throws InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
  }

  public void setListener(SearchListener listener) {
    this.listener = listener;
  }

  /**
   * For example, "al" is rejected with false and leaves the running search alone, while "Alice"
   * becomes "alice" and starts a new thread. Returns true only when a search was started.
   */
  public boolean search(String query) {
    boolean accepted = false;
    query = StringUtils.normalize(StringUtils.sanitize(query));
    if (query != null && query.length() >= 3) {
      query = query.toLowerCase(Locale.getDefault());
      synchronized (lock) {
        pendingQuery = query;
        // The previous thread is interrupted but not joined; it exits at its next check instead of
        // delivering results.
        if (searchThread != null) {
          searchThread.interrupt();
        }
        searchThread = new Thread(new SearchTask());
        searchThread.start();
      }
      accepted = true;
    }
    return accepted;
  }

  public static interface SearchListener {

    void onSearchResults(String searchQuery, SearchResult[] results);

  }

  private class SearchTask implements Runnable {

    @Override
    public void run() {
      String query;
      SearchListener registeredListener;
      // The query and listener are read together, so a listener set after this point does not
      // receive this task's results.
      synchronized (lock) {
        query = pendingQuery;
        registeredListener = listener;
      }
      final String searchQuery = query;
      final SearchResult[] results;
      try {
        results = fetchResults(query);
      }
      catch (InterruptedException e) {
        return;
      }
      catch (IOException e) {
        Log.w(TAG, "user search error", e);
        return;
      }
      // Results are posted together with the query they answer.
      final SearchListener listener = registeredListener;
      if (listener != null) {
        MAIN_HANDLER.post(new Runnable() {

          @Override
          public void run() {
            listener.onSearchResults(searchQuery, results);
          }

        });
      }
    }

  }

}
