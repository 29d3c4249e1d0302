/*
 * Bridges the token client's revoke result to a TPServiceManager.RevokeCallback, delivering
 * onRevoked or onError on the main thread through the shared mainHandler. A null callback makes
 * both outcomes silent.
 */
package tv.tok.servicetoken;

import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.accesstoken.AccessTokenRevokeResult;

final class RevokeAdapter implements TokTvClient.Callback<AccessTokenRevokeResult, Exception> {

    final TPServiceManager.RevokeCallback callback;

    RevokeAdapter(final TPServiceManager.RevokeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(final AccessTokenRevokeResult authenticationResult) {
        if (callback == null)
            return;

        TPServiceManager.mainHandler.post(new RevokeNotifier(this));
    }


    @Override
    public void onError(final Exception error) {
        if (callback == null)
            return;

        TPServiceManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The exception's own message becomes the message argument.
                callback.onError(error, error.getMessage());
            }
        });
    }
}
