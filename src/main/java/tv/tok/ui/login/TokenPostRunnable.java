/*
 * Posted to the main handler by FacebookLoginCallback; when run it takes the token string from the
 * login result and hands it to FacebookLoginActivity to start step 2.
 */
package tv.tok.ui.login;

import com.facebook.login.LoginResult;

class TokenPostRunnable implements Runnable {
    final LoginResult result;
    final FacebookLoginCallback callback;

    TokenPostRunnable(FacebookLoginCallback callback, LoginResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.activity.onFacebookTokenReceived(result.getAccessToken().getToken());
    }
}
