/*
 * Base for progress receivers: setProgress and report clamp to 0..100 and call onProgress, and
 * setProgress also drops repeats. subRange scales a child's 0..100 into a slice of this listener,
 * and combine fans one stream out to several listeners.
 */
package tv.tok.progress;

/**
 * Receives progress as a percentage, 0 to 100. Sub-range listeners let one stage of a task report
 * 0 to 100 on its own part of the parent's range.
 */
public abstract class ProgressListener {

    /**
     * Starts at -1 so the first value, even 0, always passes.
     */
    private int lastProgress = -1;

    protected abstract void onProgress(int progress);

    /**
     * Values are clamped to 0..100. A repeat of the last value is not passed on.
     */
    public void setProgress(int progress) {
        progress = Math.max(0, Math.min(100, progress));
        synchronized (this) {
            if (progress == lastProgress) {
                return;
            }
            lastProgress = progress;
        }
        // onProgress runs outside the lock, so a slow receiver does not block other callers of
        // setProgress.
        onProgress(progress);
    }

    /**
     * Like setProgress, but always passed on, e.g. for a final 100.
     */
    public void report(int progress) {
        progress = Math.max(0, Math.min(100, progress));
        synchronized (this) {
            // Updating lastProgress here means a following setProgress with the same value is
            // dropped.
            lastProgress = progress;
        }
        onProgress(progress);
    }

    /**
     * 0..100 on the returned listener maps to from..to here; subRange(5, 95) turns 50 into 50.
     */
    public ProgressListener subRange(final int from, final int to) {
        final ProgressListener parent = this;
        return new ProgressListener() {
            @Override
            protected void onProgress(int progress) {
                // For example, subRange(10, 20) given 33 yields 10 + round(3.3) = 13. The child
                // drops its own repeats, and the parent's setProgress drops repeats again.
                parent.setProgress(from + Math.round((to - from) * progress / 100f));
            }
        };
    }

    public ProgressListener subListener(int from, int to) {
        return subRange(from, to);
    }

    /**
     * Passes every value on to each non-null listener.
     */
    public static ProgressListener combine(final ProgressListener[] listeners) {
        return new ProgressListener() {
            @Override
            protected void onProgress(int progress) {
                for (ProgressListener l : listeners) {
                    if (l != null) {
                        // report is used so each listener gets every value, whatever it last
                        // received.
                        l.report(progress);
                    }
                }
            }
        };
    }
}
