/*
 * Logout completion hook. It dismisses the loader dialog held by its ProgressDismissTask once
 * SessionManager reports that logout has completed.
 */
package tv.tok;

import android.app.ProgressDialog;

import tv.tok.session.SessionManager;

class ProgressDismissListener implements SessionManager.LogoutCallback {
    final ProgressDismissTask task;

    ProgressDismissListener(ProgressDismissTask task) {
        this.task = task;
    }

    @Override
    public void onComplete() {
        ((ProgressDialog) task.dialog).dismiss();
    }
}
