/*
 * Posted to the main thread by RevokeAdapter to deliver onRevoked to its callback.
 */
package tv.tok.servicetoken;

class RevokeNotifier implements Runnable {
    final RevokeAdapter adapter;

    RevokeNotifier(RevokeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.callback.onRevoked();
    }
}
