/*
 * Delivers a successful end result to the task's callback, posted only when one exists.
 */
package tv.tok.conference;

class EndConferenceCallbackTask implements Runnable {

    final EndConferenceTask task;

    EndConferenceCallbackTask(EndConferenceTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        task.callback.onSuccess();
    }
}
