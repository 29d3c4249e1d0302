/*
 * Keeps one ProgressListener per string key in a static map. A task reports to the listener it
 * gets for a key. When that listener is the default Hub, it forwards each value to every view
 * listener added under the key. All map access is synchronized on the class.
 */
package tv.tok.progress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress by key, e.g. "cm-<message id>". Work reports to the key's listener, and views add and
 * remove their own listeners on it as they are bound and recycled.
 */
public class EventRegistry {

    /**
     * Forwards with report, not setProgress, so every value the Hub passes on reaches each view,
     * even if it equals that view's last one.
     */
    private static class Hub extends ProgressListener {
        final List<ProgressListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        protected void onProgress(int progress) {
            for (ProgressListener l : listeners) {
                l.report(progress);
            }
        }
    }

    private static final Map<String, ProgressListener> registry = new HashMap<>();

    /**
     * Never null: a key with no listener gets one, which views added later also hear.
     */
    public static synchronized ProgressListener getListener(String key) {
        ProgressListener listener = registry.get(key);
        if (listener == null) {
            listener = new Hub();
            registry.put(key, listener);
        }
        return listener;
    }

    public static synchronized void setListener(String key, ProgressListener listener) {
        // Replaces any Hub with its view listeners. If the new listener is no Hub, addListener and
        // removeListener do nothing for this key.
        registry.put(key, listener);
    }

    public static synchronized void addListener(String key, ProgressListener listener) {
        ProgressListener registered = getListener(key);
        // The contains check keeps a view that is bound again from being added twice.
        if (registered instanceof Hub && !((Hub) registered).listeners.contains(listener)) {
            ((Hub) registered).listeners.add(listener);
        }
    }

    public static synchronized void removeListener(String key, ProgressListener listener) {
        // Uses get, not getListener, so removing under an unknown key creates no entry.
        ProgressListener registered = registry.get(key);
        if (registered instanceof Hub) {
            ((Hub) registered).listeners.remove(listener);
        }
    }
}
