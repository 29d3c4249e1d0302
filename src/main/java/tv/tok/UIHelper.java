/*
 * Acts as a process-wide singleton that ties the SDK's user interface to whichever activity is
 * currently attached, and runs the sign-in flows. attach and detach register and unregister three
 * presenters: call invites, friend requests and request-queue errors. Each presenter shows its
 * dialogs on the attached activity. handleLogin sends each provider to a register method. That
 * method calls TokTvClient, retries failures with a growing delay, logs the session in through
 * SessionManager, and finally runs a success or failure runnable. Those runnables clear the login
 * state and report onStart, onFinish or onFailure to the StateListeners on the main thread.
 */
package tv.tok;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

import tv.tok.conference.ConferenceManager;
import tv.tok.crashreport.CrashReporter;
import tv.tok.prompts.PromptQueue;
import tv.tok.dispatch.RequestQueue;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.accesstoken2.AccessTokenResult;
import tv.tok.xmpp.facebook.FacebookRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationemail.RegistrationEmailResult;

public class UIHelper {
  static final String TAG = AppConfig.logTag + ".UIHelper";
  
  /**
   * Bound to the main looper. Used for delayed retries and for posting listener notifications that
   * start on other threads.
   */
  static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  /**
   * Built eagerly when the class loads. The private constructor creates the three presenters here,
   * once for the whole process.
   */
  @SuppressLint("StaticFieldLeak") private static final UIHelper INSTANCE = new UIHelper();

  /**
   * Set by attach only when savePendingIntent is true. detach does not clear it, so it holds the
   * last saved intent until the next save.
   */
  private Intent pendingIntent = null;
  /**
   * The attached activity, or null after a matching detach. The presenters build their dialogs and
   * intents on whatever this holds when they are called.
   */
  private Activity currentActivity = null;

  /**
   * Guarded by its own monitor. The notify methods copy it under that lock, so add and remove can
   * run from any thread.
   */
  private final List<StateListener> listeners = new ArrayList<>();
  /**
   * Providers whose login request is in progress. handleLogin ignores a second request for the
   * same provider until the first one removes its entry.
   */
  private final List<String> pendingLogins = new ArrayList<>();

  /**
   * True from the start of a registration until its success or failure runnable runs. While it is
   * true, handleLogin postpones new requests.
   */
  private boolean loggingIn = false;

  /**
   * All three presenters are created once in the constructor. attach registers them and detach
   * unregisters them.
   */
  private final ConferenceManager.InviteHandler conferenceListener;
  private final PromptQueue.Prompt friendRequestListener;
  private final RequestQueue.TaskListener errorListener;

  public static UIHelper getInstance() {
    return INSTANCE;
  }

  /**
   * Runs the task straight away on the main thread. From any other thread it posts the task to
   * MAIN_HANDLER, so it runs later and asynchronously.
   */
  private void runOnMainThread(Runnable runnable) {
    if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
      runnable.run();
    } else {
      MAIN_HANDLER.post(runnable);
    }
  }

  /**
   * Links a Facebook token to the session that is already logged in. It does nothing when no one
   * is logged in, or when the token equals the one stored under "fb.token" in user preferences.
   */
  private void linkFacebookToken(final String token) {
    if(!SessionManager.isLoggedIn()) {
      return;
    }

    String oldToken = AppConfig.getUserPreferences(AppConfig.appContext).getString("fb.token", null);
    if(oldToken != null && oldToken.equals(token)) {
      return;
    }

    //------------------------------------------------------------------------
    // Link the facebook token.
    //------------------------------------------------------------------------

    TokTvClient.getInstance().linkFacebook(token, new TokTvClient.Callback<Void, Exception>() {
      // A failed link is only logged. It is not retried, and the StateListeners are not notified.
      @Override
      public void onError(Exception error) {
        Log.e(TAG, "facebook link failed", error);
      }

      @Override
      public void onSuccess(Void result) {
      }
    });
  }

  /**
   * Registers with a Facebook token, then logs in with the returned credentials. attempt starts at
   * 1, and each failed call is retried after attempt seconds. Trace: delays of 1, 2, ..., 9
   * seconds give at most 10 calls and 45 seconds of waiting, and the failure at attempt 10 runs
   * onFailure. Both runnables may be null.
   */
  final void registerFacebook(final String token, final Runnable onSuccess, final Runnable onFailure, final int attempt) {
    TokTvClient.getInstance().registerFacebook(token, null, new TokTvClient.Callback<FacebookRegistrationResult, Exception>() {
      @Override
      public void onSuccess(FacebookRegistrationResult response) {
        try {
          // Any exception here or during login setup goes to the catch block. That block turns it
          // into onFailure without a retry.
          User user = UserManager.getUserFromJid(AppConfig.appContext, response.getJid());
          String password = response.getPassword();

          TokTvAnalyticsHelper.trackEvent(AppConfig.appContext, "User", "Authentication", "Facebook", (long) 1);
          SessionManager.login(AppConfig.appContext, new Credentials(user.getUsername(), password, "facebook", true, false), new SessionManager.LoginCallback() {
            @Override
            public void onLoginFailure(Exception error) {
              // Both a login error and wrong credentials end in onFailure. Callers cannot tell the
              // two apart.
              if(onFailure != null) {
                onFailure.run();
              }
            }

            @Override
            public void onLoginSuccess() {
              if(onSuccess != null) {
                onSuccess.run();
              }
            }

            @Override
            public void onWrongCredentials() {
              if(onFailure != null) {
                onFailure.run();
              }
            }
          });
        } catch(Exception error) {
          Log.e(TAG, "unable to handle success facebook registration response", error);
          if(onFailure != null) {
            onFailure.run();
          }
        }
      }

      @Override
      public void onError(Exception error) {
        // Same delay rule as the other register methods: attempt × 1000 ms. So attempt 3 waits 3
        // seconds before attempt 4.
        if(attempt < 10) {
          MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
              registerFacebook(token, onSuccess, onFailure, attempt + 1);
            }
          }, attempt * 1000);
        } else {
          if(onFailure != null) {
            onFailure.run();
          }
        }
      }
    });
  }

  /**
   * Registers an email account using the extra values first and second, then logs in with the
   * returned credentials. It retries like registerFacebook, except that a conflict error fails at
   * once.
   */
  final void registerEmail(final String email, final String first, final String second, final Runnable onSuccess, final Runnable onFailure, final int attempt) {
    TokTvClient.getInstance().registerEmail(email, first, second, new TokTvClient.Callback<RegistrationEmailResult, RegistrationEmailException>() {
      @Override
      public void onSuccess(RegistrationEmailResult response) {
        try {
          User user = UserManager.getUserFromJid(AppConfig.appContext, response.getJid());
          String password = response.getPassword();

          TokTvAnalyticsHelper.trackEvent(AppConfig.appContext, "User", "Registration", "Email", (long) 1);
          SessionManager.login(AppConfig.appContext, new Credentials(user.getUsername(), password, "email", true, true), new SessionManager.LoginCallback() {
            @Override
            public void onLoginFailure(Exception error) {
              if(onFailure != null) {
                onFailure.run();
              }
            }

            @Override
            public void onLoginSuccess() {
              if(onSuccess != null) {
                onSuccess.run();
              }
            }

            @Override
            public void onWrongCredentials() {
              if(onFailure != null) {
                onFailure.run();
              }
            }
          });
        } catch(Exception error) {
          Log.e(TAG, "unable to handle success email registration response", error);
          if(onFailure != null) {
            onFailure.run();
          }
        }
      }

      @Override
      public void onError(RegistrationEmailException error) {
        // A conflict is final: it tracks the registration event with value 0 and runs onFailure
        // without retrying. Any other error falls through to the delayed retry.
        if(error.isConflict()) {
          TokTvAnalyticsHelper.trackEvent(AppConfig.appContext, "User", "Registration", "Email", (long) 0);
          if(onFailure != null) {
            onFailure.run();
          }
        } else {
          if(attempt < 10) {
            MAIN_HANDLER.postDelayed(new Runnable() {
              @Override
              public void run() {
                registerEmail(email, first, second, onSuccess, onFailure, attempt + 1);
              }
            }, attempt * 1000);
          } else {
            if(onFailure != null) {
              onFailure.run();
            }
          }
        }
      }
    });
  }

  /**
   * Registers with an access token, then logs in with the returned credentials. Failures are
   * retried with delays of 1 to 9 seconds, up to 10 calls, before onFailure runs.
   */
  private void registerAccessToken(final String token, final Runnable onSuccess, final Runnable onFailure, final int attempt) {
    TokTvClient.getInstance().registerAccessToken(token, new TokTvClient.Callback<AccessTokenResult, Exception>() {
      @Override
      public void onSuccess(AccessTokenResult response) {
        try {
          User user = UserManager.getUserFromJid(AppConfig.appContext, response.getJid());
          String password = response.getPassword();

          TokTvAnalyticsHelper.trackEvent(AppConfig.appContext, "User", "Authentication", "AccessToken", (long) 1);
          SessionManager.login(AppConfig.appContext, new Credentials(user.getUsername(), password, "access_token", true, false), new SessionManager.LoginCallback() {
            @Override
            public void onLoginFailure(Exception error) {
              if(onFailure != null) {
                onFailure.run();
              }
            }

            @Override
            public void onLoginSuccess() {
              if(onSuccess != null) {
                onSuccess.run();
              }
            }

            @Override
            public void onWrongCredentials() {
              if(onFailure != null) {
                onFailure.run();
              }
            }
          });
        } catch(Exception error) {
          Log.e(TAG, "unable to handle success access token registration response", error);
          if(onFailure != null) {
            onFailure.run();
          }
        }
      }

      @Override
      public void onError(Exception error) {
        if(attempt < 10) {
          MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
              registerAccessToken(token, onSuccess, onFailure, attempt + 1);
            }
          }, attempt * 1000);
        } else {
          if(onFailure != null) {
            onFailure.run();
          }
        }
      }
    });
  }

  /**
   * The listener list is copied under the lock before it is posted. Listeners can then add or
   * remove themselves during the callback without changing the list being iterated, and no
   * callback runs while the lock is held.
   */
  private void notifyStart() {
    final List<StateListener> copy;

    synchronized(listeners) {
      copy = new ArrayList<StateListener>(listeners);
    }

    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        for(StateListener l : copy) {
          l.onStart();
        }
      }
    });
  }

  /**
   * Same copy-then-post pattern as notifyStart, used after a successful login.
   */
  private void notifyFinish() {
    final List<StateListener> copy;

    synchronized(listeners) {
      copy = new ArrayList<StateListener>(listeners);
    }

    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        for(StateListener l : copy) {
          l.onFinish();
        }
      }
    });
  }

  /**
   * Same copy-then-post pattern, used when a login flow ends in failure.
   */
  private void notifyFailure() {
    final List<StateListener> copy;

    synchronized(listeners) {
      copy = new ArrayList<StateListener>(listeners);
    }

    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        for(StateListener l : copy) {
          l.onFailure();
        }
      }
    });
  }

  private UIHelper() {
    super();

    this.conferenceListener = new CallRejoinPresenter();

    this.friendRequestListener = new FriendRequestPresenter();

    this.errorListener = new ErrorPresenter();
  }

  /**
   * Listeners receive only notifications that start after they are added. A notification already
   * copied still goes to the old set.
   */
  public void addListener(StateListener l) {
    synchronized(listeners) {
      listeners.add(l);
    }
  }

  public void removeListener(StateListener l) {
    synchronized(listeners) {
      listeners.remove(l);
    }
  }

  /**
   * Makes the activity the target for SDK dialogs. It initializes CrashReporter on every call,
   * even for an activity that is already attached.
   */
  public void attach(Activity activity, boolean savePendingIntent) {
    CrashReporter.init(activity);

    // The intent is captured before the same-activity check. Attaching the same activity again
    // with true still refreshes pendingIntent.
    if(savePendingIntent) {
      pendingIntent = activity.getIntent();
    }

    if (currentActivity == activity) {
      //-------------------------------------------------------------------------------------------
      // This activity is already attached.
      //-------------------------------------------------------------------------------------------

      return;
    }

    // Set before the handlers are registered, because any handler may build a dialog on
    // currentActivity as soon as it is registered.
    currentActivity = activity;

    TokTvClient.getInstance().setActivity(activity);

    ConferenceManager.addInviteHandler(currentActivity, conferenceListener);

    PromptQueue.enqueue(currentActivity, friendRequestListener);

    RequestQueue.addListener(errorListener);

    // Microphone capture follows the attached state: enabled here, disabled in detach.
    MicManager.getInstance().enableCapture();
  }

  /**
   * Undoes attach, but only for the activity that is currently attached. A late detach from an
   * older activity is ignored, so it cannot unregister a newer one.
   */
  public void detach(Activity activity) {
    if (currentActivity != activity) {
      //-------------------------------------------------------------------------------------------
      // The activity being detached doesn't match with our current activity.
      //-------------------------------------------------------------------------------------------

      return;
    }

    // Unregisters in roughly the reverse order of attach. currentActivity is cleared only after
    // the presenters stop receiving events.
    RequestQueue.removeListener(errorListener);

    ConferenceManager.removeInviteHandler(conferenceListener);

    PromptQueue.cancel(friendRequestListener);

    TokTvClient.getInstance().clearActivity(activity);

    currentActivity = null;

    MicManager.getInstance().disableCapture();
  }

  public Intent getPendingIntent() {
    return pendingIntent;
  }

  public Activity getActivity() {
    return currentActivity;
  }

  public boolean isLoggingIn() {
    return loggingIn;
  }

  /**
   * Logs out asynchronously, with no callback, and only when credentials are stored. Otherwise it
   * does nothing.
   */
  synchronized void clearSession() {
    if(SessionManager.getCredentials() != null) {
      SessionManager.logoutAsync(AppConfig.appContext, null);
    }
  }

  /**
   * Entry point for a sign-in request. provider chooses the flow ("facebook", "email" or
   * "access_token"), and value holds the token or email. Synchronized so the pendingLogins and
   * loggingIn checks stay consistent across concurrent callers.
   */
  synchronized void handleLogin(final String provider, final String value, final String first, final String second) {
    // Drops a repeated request for a provider that is already in progress.
    if(pendingLogins.contains(provider)) {
      return;
    } else {
      pendingLogins.add(provider);
    }

    // When a login is already running, the request is retried every 5 seconds on the main thread
    // until the running login clears loggingIn.
    if(loggingIn) {
      //-------------------------------------------------------------------------------------------
      // Another login is running: try again later.
      //-------------------------------------------------------------------------------------------

      pendingLogins.remove(provider);
      // The provider was removed just above, so the retried call is not dropped by the duplicate
      // check.
      MAIN_HANDLER.postDelayed(new Runnable() {
        @Override
        public void run() {
          UIHelper.this.handleLogin(provider, value, first, second);
        }
      }, 5000L);

      return;
    }

    //---------------------------------------------------------------------------------------------
    // Switch the login mechanism.
    //---------------------------------------------------------------------------------------------

    boolean loggedIn = SessionManager.isLoggedIn();

    // A Facebook token received while logged in is linked to the current account instead of
    // starting a new registration.
    if("facebook".equals(provider)) {
      //-------------------------------------------------------------------------------------------
      // Facebook login.
      //-------------------------------------------------------------------------------------------

      if(loggedIn) {
        // Linking does not set loggingIn, so the provider is released at once and no listener is
        // notified.
        pendingLogins.remove(provider);
        linkFacebookToken(value);
      } else {
        // Set before registration starts, so other providers wait until this flow ends.
        loggingIn = true;
        notifyStart();
        registerFacebook(value, new Runnable() {
          @Override
          public void run() {
            // Success and failure both release the provider and loggingIn before notifying
            // listeners. A listener that reacts by starting another login is then not postponed.
            pendingLogins.remove(provider);
            loggingIn = false;
            notifyFinish();
          }
        }, new Runnable() {
          @Override
          public void run() {
            pendingLogins.remove(provider);
            loggingIn = false;
            notifyFailure();
          }
        }, 1);
      }
    } else if("email".equals(provider)) {
      //-------------------------------------------------------------------------------------------
      // Email login.
      //-------------------------------------------------------------------------------------------

      if(loggedIn || !StringUtils.isValidEmail(value)) {
        //-----------------------------------------------------------------------------------------
        // We are already logged in or the email is invalid.
        //-----------------------------------------------------------------------------------------

        pendingLogins.remove(provider);
      } else {
        //-----------------------------------------------------------------------------------------
        // Not logged in and the email is valid: register with it.
        //-----------------------------------------------------------------------------------------

        loggingIn = true;
        // Reached only when no one is logged in and StringUtils.isValidEmail accepts the address.
        // An invalid email is dropped silently, with no failure notification.
        notifyStart();
        registerEmail(value, first, second, new Runnable() {
          @Override
          public void run() {
            pendingLogins.remove(provider);
            loggingIn = false;
            notifyFinish();
          }
        }, new Runnable() {
          @Override
          public void run() {
            pendingLogins.remove(provider);
            loggingIn = false;
            notifyFailure();
          }
        }, 1);
      }
    } else if("access_token".equals(provider)) {
      //-------------------------------------------------------------------------------------------
      // Access token login.
      //-------------------------------------------------------------------------------------------

      if(loggedIn) {
        //-----------------------------------------------------------------------------------------
        // We are already logged in.
        //-----------------------------------------------------------------------------------------

        pendingLogins.remove(provider);
      } else {
        //-----------------------------------------------------------------------------------------
        // Not logged in: register with the access token.
        //-----------------------------------------------------------------------------------------

        loggingIn = true;
        // The access-token flow starts only when no one is logged in. If a session exists, the
        // request is ignored.
        notifyStart();
        registerAccessToken(value, new Runnable() {
          @Override
          public void run() {
            pendingLogins.remove(provider);
            loggingIn = false;
            notifyFinish();
          }
        }, new Runnable() {
          @Override
          public void run() {
            pendingLogins.remove(provider);
            loggingIn = false;
            notifyFailure();
          }
        }, 1);
      }
    } else {
      // An unknown provider is dropped without notifying listeners.
      pendingLogins.remove(provider);
    }
  }

  /**
   * Logs out only when the current session was created by the given provider. For example, "email"
   * ends a session whose credentials say "email" but leaves a "facebook" session alone.
   */
  synchronized void clearSessionFor(@NonNull String provider) {
    //---------------------------------------------------------------------------------------------
    // Get the current login.
    //---------------------------------------------------------------------------------------------

    Credentials credentials = SessionManager.getCredentials();

    //---------------------------------------------------------------------------------------------
    // If not null and equals to the provided one, logout.
    //---------------------------------------------------------------------------------------------

    if(credentials != null && provider.equals(credentials.getProvider())) {
      SessionManager.logoutAsync(AppConfig.appContext, null);
    }
  }

  /**
   * Callbacks for the login flows, delivered on the main thread. Every method has an empty
   * default, so subclasses override only what they need.
   */
  public abstract static class StateListener {
    public void onStart() {
    }

    public void onFinish() {
    }

    public void onFailure() {
    }
  }

  /**
   * Shows RequestQueue events on the attached activity. For each event, the queue's callback is
   * completed either when the user closes the dialog or, for inline messages, right away.
   */
  private class ErrorPresenter implements RequestQueue.TaskListener {
    @Override
    public void onReset(final Callback callback) {
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.TokTv_Dialog));
      builder.setTitle(R.string.toktv_login_alert_login_failure_title);
      builder.setMessage(R.string.toktv_login_alert_login_failure_msg);
      builder.setPositiveButton(R.string.toktv_close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
          // The queue is told the event is handled only after the user closes the dialog.
          callback.onComplete();
        }
      });
      // Not cancelable, so the close button is the only way to dismiss the dialog. Back or an
      // outside tap cannot skip the callback.
      builder.setCancelable(false);
      builder.show();
    }

    /**
     * Same modal pattern as onReset, with the disconnection title and message.
     */
    @Override
    public void onSync(final Callback callback) {
      //-------------------------------------------------------------------------------------------
      // Show a disconnection dialog.
      //-------------------------------------------------------------------------------------------

      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.TokTv_Dialog));
      builder.setTitle(R.string.toktv_dialog_disconnection_title);
      builder.setMessage(R.string.toktv_dialog_disconnection_msg);
      builder.setPositiveButton(R.string.toktv_close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
          callback.onComplete();
        }
      });
      builder.setCancelable(false);
      builder.show();
    }

    /**
     * Opens a full-screen inline message screen that shows the given text. Unlike the dialogs, it
     * does not wait for the user.
     */
    @Override
    public void onValue(String message, final Callback callback) {
      //-------------------------------------------------------------------------------------------
      // Show an inline full screen message.
      //-------------------------------------------------------------------------------------------

      Intent intent = new Intent(currentActivity, TokTvMessageActivity.class);
      intent.putExtra("type", "inline");
      intent.putExtra("message", message);
      // Needed because the launch may start from a context outside an existing task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      IntentLauncher.startActivityWithOrientation(currentActivity, intent);

      //-------------------------------------------------------------------------------------------
      // Run the callback immediately.
      //-------------------------------------------------------------------------------------------

      callback.onComplete();
    }
  }

  /**
   * Shows one friend request at a time through PromptQueue. The matching Decision method runs only
   * when the user presses accept or reject.
   */
  private class FriendRequestPresenter implements PromptQueue.Prompt {
    /**
     * @param user The user asking to be friends.
     * @param decision The decision to take.
     */
    @Override
    public void show(User user, final Decision decision) {
      //-----------------------------------------------------------------------------------------
      // Show a dialog asking the user to decide between rejecting and accepting
      // the friend request.
      //-----------------------------------------------------------------------------------------

      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.TokTv_Dialog));
      builder.setTitle(R.string.toktv_dialog_friend_request_title);
      // Inserts the requester's long display name into the localized message format.
      builder.setMessage(String.format(AppConfig.appContext.getString(R.string.toktv_dialog_friend_request_msg), user.getDisplayNameLong()));
      builder.setPositiveButton(R.string.toktv_accept, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
          decision.accept();
        }
      });
      builder.setNegativeButton(R.string.toktv_reject, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
          decision.reject();
        }
      });
      // Not cancelable, so the prompt always ends in accept or reject.
      builder.setCancelable(false);
      builder.show();
    }
  }

  /**
   * Answers call invites through dialogs. Accepting goes through the microphone permission check
   * in the listener classes. Rejecting answers the invite at once.
   */
  class CallRejoinPresenter implements ConferenceManager.InviteHandler {
    /**
     * @param user The user inviting the local user into a session.
     * @param inviteResponse The response to the invite.
     */
    @Override
    public void promptForUser(User user, final InviteResponse inviteResponse) {
      //-----------------------------------------------------------------------------------------
      // Ask the local user to accept or reject the call request of the given user.
      //-----------------------------------------------------------------------------------------

      final Activity activity = currentActivity;

      // Inserts the inviter's long display name into the localized call message.
      String messageFormat = AppConfig.appContext.getString(R.string.toktv_dialog_call_rejoin_message);
      String message = String.format(messageFormat, user.getDisplayNameLong());

          AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.TokTv_Dialog));
          builder.setTitle(R.string.toktv_dialog_call_request_title);
          builder.setMessage(message);
          // The activity captured at prompt time goes to the accept listener, so the permission
          // request and any denial toast use that activity even if currentActivity changes later.
          builder.setPositiveButton(R.string.toktv_accept, new AcceptRejoinClickListener(this, activity, inviteResponse));
          builder.setNegativeButton(R.string.toktv_reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
              inviteResponse.reject();
            }
          });
          builder.setCancelable(false);
          builder.show();


    }

    /**
     * @param inviteResponse The response to the invite.
     */
    @Override
    public void prompt(final InviteResponse inviteResponse) {
      //-----------------------------------------------------------------------------------------
      // Ask the local user to accept or reject rejoining the call.
      //-----------------------------------------------------------------------------------------

      final Activity activity = currentActivity;

      // Same flow as promptForUser for rejoining a call, with no user named in the message.
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.TokTv_Dialog));
      builder.setTitle(R.string.toktv_dialog_call_request_rejoin_title);
      builder.setMessage(R.string.toktv_dialog_call_request_rejoin);
      // Accepting a rejoin also requires microphone permission. The permission result decides
      // whether the invite is accepted or rejected.
      builder.setPositiveButton(R.string.toktv_accept, new AcceptRejoinRequestClickListener(this, activity, inviteResponse));
      builder.setNegativeButton(R.string.toktv_reject, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
          inviteResponse.reject();
        }
      });
      builder.setCancelable(false);
      builder.show();
    }
  }
}
