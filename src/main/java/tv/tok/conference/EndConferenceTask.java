/*
 * Tears down the active conference. The room is removed from the client and the shared
 * ConferenceManager fields are reset under its lock. The shake detector, Janus controller and
 * ConferenceService are then stopped and listeners hear onEnded. A non-null callback gets success
 * on the main thread.
 */
package tv.tok.conference;

import android.content.Context;
import android.content.Intent;

import tv.tok.ui.conference.ConferenceService;
import tv.tok.xmpp.TokTvClient;

final class EndConferenceTask implements Runnable {

    final Context context;
    final ConferenceManager.EndConferenceCallback callback;

    EndConferenceTask(Context context, ConferenceManager.EndConferenceCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {

        // removeRoom runs before state is nulled below, since it is handed the current state.
        TokTvClient.getInstance().removeRoom(ConferenceManager.state);
        synchronized (ConferenceManager.lock) {
            ConferenceManager.inConference = false;
            ConferenceManager.pendingRequest = null;
            ConferenceManager.state = null;
            ConferenceManager.talking = false;
            ConferenceManager.autoStartScheduled = false;
            ConferenceManager.publishedVideos.clear();
        }

        ShakeDetector.stop();
        ConferenceManager.mumbleClient.stop();
        context.stopService(new Intent(context, ConferenceService.class));
        ConferenceManager.notifyEnded();

        if (callback != null) {
            ConferenceManager.mainHandler.post(new EndConferenceCallbackTask(this));
        }
    }
}
