/*
 * Relays the WebSocket's closed notification to the owning JanusSocket's listener as onClosed,
 * reaching it through the ConnectCallback that installed this handler; nothing happens when no
 * listener is set.
 */
package tv.tok.conference.janus;

import android.util.Log;

class CloseCallback implements com.koushikdutta.async.callback.CompletedCallback {

    final ConnectCallback callback;

    CloseCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(Exception e) {
        Log.d(JanusSocket.TAG, "onCompleted received");

        if (callback.janusSocket.listener != null) {
            callback.janusSocket.listener.onClosed();
        }
    }
}
