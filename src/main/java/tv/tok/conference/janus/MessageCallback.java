/*
 * Forwards each text frame received on the WebSocket to JanusSocket.handleMessage, reaching the
 * socket through the ConnectCallback that registered this handler.
 */
package tv.tok.conference.janus;

import com.koushikdutta.async.http.WebSocket;

class MessageCallback implements WebSocket.StringCallback {

    final ConnectCallback callback;

    MessageCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStringAvailable(String s) {
        callback.janusSocket.handleMessage(s);
    }
}
