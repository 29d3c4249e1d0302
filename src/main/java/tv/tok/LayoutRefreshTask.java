/*
 * Posted after an orientation rebuild. It refreshes the registration status, call status and
 * visibility, and re-runs onPanelShown if the panel is open.
 */
package tv.tok;

class LayoutRefreshTask implements Runnable {
    final LayoutChangeListener listener;

    LayoutRefreshTask(LayoutChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.overlay.updateRegistrationStatus();
        listener.overlay.updateCallStatus();
        listener.overlay.updateVisibility();
        if (listener.overlay.panelOpen) {
            listener.overlay.onPanelShown();
        }
    }
}
