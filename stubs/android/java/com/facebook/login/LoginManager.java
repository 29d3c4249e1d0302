// Stand-in for the Facebook login manager, with no Facebook service behind it: a login succeeds
// only for the account named by the system property toktv.facebook.account, which gets the token
// "fb-stand-in-<id>" with every requested permission granted; without that setting the login is
// cancelled. The outcome reaches the registered callback through the CallbackManager on the main
// thread, as an activity result would.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

  private static final int REQUEST_CODE = 0xface;
  private static final String EXTRA_ACCOUNT = "com.facebook.login.account";
  private static LoginManager instance;

  private CallbackManager callbackManager;

  public static synchronized LoginManager getInstance() {
    if (instance == null) {
      instance = new LoginManager();
    }
    return instance;
  }

  public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
    this.callbackManager = callbackManager;
    callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
      @Override
      public boolean onActivityResult(int resultCode, Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_ACCOUNT) : null;
        if (resultCode == Activity.RESULT_OK && id != null) {
          AccessToken token = new AccessToken("fb-stand-in-" + id, id);
          AccessToken.setCurrentAccessToken(token);
          // The denied set is always empty here; the SDK lists the permissions the user declined.
          callback.onSuccess(new LoginResult(token, new HashSet<String>()));
        } else {
          callback.onCancel();
        }
        return true;
      }
    });
  }

  /**
   * Both overloads ignore the caller and the permissions and open no login screen, unlike the SDK,
   * which starts its login activity and waits for its result.
   */
  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    logIn();
  }

  public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
    logIn();
  }

  public void logOut() {
    AccessToken.setCurrentAccessToken(null);
  }

  private void logIn() {
    final CallbackManager manager = callbackManager;
    final Intent data = new Intent();
    String id = System.getProperty("toktv.facebook.account");
    final int resultCode = id == null || id.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    data.putExtra(EXTRA_ACCOUNT, id);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        manager.onActivityResult(REQUEST_CODE, resultCode, data);
      }
    });
  }
}
