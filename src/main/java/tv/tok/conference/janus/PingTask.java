/*
 * Timer task that asks the connected JanusSocket to send a ping on every tick.
 */
package tv.tok.conference.janus;

import java.util.TimerTask;

class PingTask extends TimerTask {

    final ConnectCallback callback;

    PingTask(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.janusSocket.sendPing();
    }
}
