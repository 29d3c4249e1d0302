/*
 * Reports a successful group-photo request to the listener, posted on the main thread.
 */
package tv.tok.conference;

class GroupPhotoCallbackTask implements Runnable {

    final GroupPhotoFetchCallback task;

    GroupPhotoCallbackTask(GroupPhotoFetchCallback task) {
        this.task = task;
    }

    @Override
    public void run() {

        task.listener.onSuccess();
    }
}
