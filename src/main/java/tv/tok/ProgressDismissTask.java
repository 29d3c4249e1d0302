/*
 * Starts an asynchronous logout for the listener's overlay activity. The loader dialog it holds
 * stays up until ProgressDismissListener dismisses it.
 */
package tv.tok;

import tv.tok.session.SessionManager;

class ProgressDismissTask implements Runnable {
    final LoaderDialog dialog;
    final TokTvOverlay.RecentListListener listener;

    ProgressDismissTask(TokTvOverlay.RecentListListener listener, LoaderDialog loaderDialog) {
        this.listener = listener;
        this.dialog = loaderDialog;
    }

    @Override
    public void run() {
        SessionManager.logoutAsync(listener.overlay.activity, new ProgressDismissListener(this));
    }
}
