/*
 * Finishes a WebSocket connect attempt for a JanusSocket. On failure it prints the error, reports
 * onError and stops. On success it stores the socket, resets the missed-ping count and starts the
 * ping timer. It then installs the message, close, ping and pong handlers before reporting
 * onConnected.
 */
package tv.tok.conference.janus;

import android.util.Log;

import java.util.Timer;

import com.koushikdutta.async.http.WebSocket;

class ConnectCallback implements com.koushikdutta.async.http.AsyncHttpClient.WebSocketConnectCallback {

    final JanusSocket janusSocket;

    ConnectCallback(JanusSocket janusSocket) {
        this.janusSocket = janusSocket;
    }

    @Override
    public void onCompleted(Exception ex, WebSocket webSocket) {

        if (ex != null) {
            ex.printStackTrace();

            if (janusSocket.listener != null) {
                janusSocket.listener.onError();
            }
            return;
        }

        janusSocket.socket = webSocket;
        // Starts the count from zero so misses left from an earlier connection of the same
        // JanusSocket cannot trip the disconnect threshold in sendPing.
        janusSocket.missedPings = 0;

        janusSocket.pingTimer = new Timer("pingers", Boolean.FALSE);
        // Non-daemon timer that fires PingTask first after 5 seconds, then every 5 seconds, until
        // disconnect cancels it.
        janusSocket.pingTimer.scheduleAtFixedRate(new PingTask(this), 5 * 1000L, 5 * 1000L);


        webSocket.setStringCallback(new MessageCallback(this));
        webSocket.setClosedCallback(new CloseCallback(this));

        webSocket.setPingCallback(new WebSocket.PingCallback() {
            @Override
            public void onPingReceived(String payload) {
                Log.d(JanusSocket.TAG, "PING received " + payload);
            }
        });

        webSocket.setPongCallback(new WebSocket.PongCallback(){
            @Override
            public void onPongReceived(String payload) {
                Log.d(JanusSocket.TAG, "PONG received " + payload);
            }
        });

        if (janusSocket.listener != null) {
            janusSocket.listener.onConnected();
        }
    }
}
