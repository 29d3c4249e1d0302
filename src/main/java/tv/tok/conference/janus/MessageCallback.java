package tv.tok.conference.janus;

import tv.tok.conference.janus.com.koushikdutta.async.http.q;

/**
 * Forwards each received string to JanusSocket.handleMessage.
 */
class MessageCallback implements q.c {

    final ConnectCallback callback;

    MessageCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(String s) {
        callback.janusSocket.handleMessage(s);
    }
}
