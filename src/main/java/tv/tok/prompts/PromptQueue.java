/*
 * Matches queued prompts with users who asked for attention and shows the newest prompt to each
 * user in turn on the main thread. request loads a user, at most once per 10 minutes after the
 * first request, and adds them to the users list. showNext pairs the first waiting user with the
 * first pending prompt. Each prompt gets a PromptResponder whose accept or reject calls the client
 * and then moves on to the next user. All shared lists and the timestamp map are touched only
 * under lock.
 */
package tv.tok.prompts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

public class PromptQueue {
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private static final Object lock = new Object();
  private static final List<Prompt> pending = new ArrayList<>();
  private static final List<User> users = new ArrayList<>();
  private static final Map<User, Long> lastPrompted = new HashMap<>();

  public interface Prompt {
    void show(User user, Decision decision);

    interface Decision {
      void accept();

      void reject();
    }
  }

  public static void enqueue(final Context context, Prompt prompt) {
    synchronized (lock) {
      // Duplicates are ignored. New prompts go to the front, so the most recently enqueued one is
      // shown. Display starts only when the list goes from empty to one entry.
      if (!pending.contains(prompt)) {
        pending.add(0, prompt);
        if (pending.size() == 1)
          showNext(context);
      }
    }
  }

  public static void cancel(Prompt prompt) {
    synchronized (lock) {
      pending.remove(prompt);
    }
  }

  public static void request(final Context context, User user) {
    synchronized (lock) {
      // The first request records the time. A later request within 600,000 ms (10 minutes) of that
      // recorded time returns without loading; for example, a request 5 minutes after the first is
      // dropped.
      if (lastPrompted.containsKey(user)) {
        long lastTime = lastPrompted.get(user);
        long now = SystemClock.elapsedRealtime();

        if (now - lastTime < 1000 * 60 * 10)
          return;
      } else {
        lastPrompted.put(user, SystemClock.elapsedRealtime());
      }

      UserManager.loadUserWithCallback(context, user, new UserManager.LoadCallback() {
        @Override
        public void onLoaded(User user) {
          if (!users.contains(user))
            users.add(user);
          showNext(context);
        }
      });
    }
  }

  /**
   * Takes the first user off the list, but leaves the prompt in pending, so the same prompt is
   * reused for each following user until cancel removes it.
   */
  static void showNext(final Context context) {
    synchronized (lock) {
      if (users.size() == 0 || pending.size() == 0)
        return;

      User user = users.remove(0);
      dispatch(pending.get(0), user, new PromptResponder(user, context));
    }
  }

  private static void dispatch(final Prompt prompt, final User user, final Prompt.Decision decision) {
    // show always runs on the main thread: it is called directly when already there, otherwise it
    // is posted to the main handler.
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
      prompt.show(user, decision);
    else
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          prompt.show(user, decision);
        }
      });
  }

  static final class PromptResponder implements Prompt.Decision {
    final User user;
    final Context context;

    PromptResponder(User user, Context context) {
      this.user = user;
      this.context = context;
    }

    @Override
    public void accept() {
      // showNext runs right after acceptUser is issued, without waiting for its callback. A
      // failure only surfaces as a toast.
      TokTvClient client = TokTvClient.getInstance();
      client.acceptUser(user, new AcceptCallback(this));
      showNext(context);
    }

    static class AcceptCallback implements TokTvClient.Callback<Void, Exception> {
      final PromptResponder responder;

      AcceptCallback(PromptResponder responder) {
        this.responder = responder;
      }

      @Override
      public void onSuccess(Void result) {
      }

      @Override
      public void onError(Exception e) {
        // Uses the context captured when the prompt was dispatched to show a generic error toast.
        Toast.makeText(responder.context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void reject() {
      // Mirrors accept: the rejection is sent and the next user is shown without waiting for the
      // result.
      TokTvClient client = TokTvClient.getInstance();
      client.rejectUser(user, new RejectCallback(this));
      showNext(context);
    }

    static class RejectCallback implements TokTvClient.Callback<Void, Exception> {
      final PromptResponder responder;

      RejectCallback(PromptResponder responder) {
        this.responder = responder;
      }

      @Override
      public void onSuccess(Void result) {
      }

      @Override
      public void onError(Exception e) {
        Toast.makeText(responder.context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      }
    }
  }
}
