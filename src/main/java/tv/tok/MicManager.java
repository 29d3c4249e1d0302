/*
 * Runs the microphone on a background thread with echo cancelling, noise suppression and gain
 * control, and decides when that thread should exist. Three flags take part: the request set by
 * enable and disable, a user suspension and a call pause. updateCapture starts capture only when
 * it is requested and neither suspended nor paused; otherwise it schedules a stop 2.5 seconds
 * later on the main looper, so a quick disable followed by enable keeps the running thread. Pause
 * and suspend stop at once, without the delay. init must run first, because it creates the handler
 * and chooses the sample rate and buffer size.
 */
package tv.tok;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import tv.tok.permission.PermissionHelper;

@SuppressWarnings("unused")
public class MicManager {

    private static final String logTag = AppConfig.logTag + ".MicManager";

    @SuppressLint("StaticFieldLeak")
    private static final MicManager INSTANCE = new MicManager();

    /**
     * Shared single instance; state lives in its fields, and every entry point below synchronizes
     * on it.
     */
    public static MicManager getInstance() {
        return INSTANCE;
    }

    /**
     * Kept for the capture thread's permission wait.
     */
    private Context context;
    /**
     * Main-looper handler created in init; startCapture, scheduleStop and stopCapture use it, so
     * calling them before init fails.
     */
    private Handler handler;
    /**
     * Non-null only while a delayed stop is pending; clearing it marks that no stop is scheduled.
     */
    private Runnable stopRunnable;
    private Thread captureThread;

    /**
     * Set by init when some sample rate works, and cleared by the capture thread if the recorder
     * cannot be built. While false, starting only flips capturing and no thread runs.
     */
    private boolean captureAvailable = false;
    private boolean captureRequested = false;
    private boolean suspendedByUser = false;
    private boolean pausedForCall = false;
    /**
     * Logical state, not thread state: it can be true with no thread when capture is unavailable.
     */
    private boolean capturing = false;

    private int sampleRate;
    private int bufferSize;
    /**
     * Always false after init, so both init and the capture thread select mono input.
     */
    private boolean stereo;

    private MicManager() {
    }

    /**
     * Cancels a pending delayed stop first, so a stop scheduled by a recent disable does not end
     * the capture being asked for now. It then returns early if capture is already on.
     */
    private synchronized void startCapture() {
        if (stopRunnable != null) {
            handler.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }

        if (capturing) {
            return;
        }

        capturing = true;
        if (captureAvailable) {
            captureThread = new Thread(new CaptureRoutine());
            captureThread.start();
        }
    }

    /**
     * Only one delayed stop is pending at a time, and repeat calls do not push it back. For
     * example, disable at 0 s schedules a stop for 2.5 s; enable at 1 s cancels it; disable at 2 s
     * schedules a new stop for 4.5 s.
     */
    private synchronized void scheduleStop() {
        if (!capturing) {
            return;
        }

        if (stopRunnable == null) {
            stopRunnable = new Runnable() {
                @Override
                public void run() {
                    stopCapture();
                }
            };
            handler.postDelayed(stopRunnable, 2500L);
        }
    }

    /**
     * Clears the flag and any pending stop, then interrupts the thread and waits for it to exit.
     * The caller holds the monitor during the join, and when the delayed runnable triggers it, the
     * wait happens on the main thread.
     */
    private synchronized void stopCapture() {
        if (!capturing) {
            return;
        }

        capturing = false;

        if (stopRunnable != null) {
            handler.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }

        if (captureThread != null) {
            // The thread sees the interrupt in the permission wait or after its current read
            // returns.
            captureThread.interrupt();
            try {
                captureThread.join();
            } catch (final Throwable e) {
                // ignored
            }
            captureThread = null;
        }
    }

    /**
     * Not synchronized itself; every caller is a synchronized method, so the flag reads and the
     * start or stop decision happen under one lock.
     */
    private void updateCapture() {
        if (captureRequested && !suspendedByUser && !pausedForCall) {
            startCapture();
        } else {
            scheduleStop();
        }
    }

    /**
     * Picks the first rate from 48000 down to 8000 for which getMinBufferSize returns a positive
     * size; errors come back as negative codes. For example, if 48000 gives an error and 44100
     * gives 3584, then sampleRate is 44100 and bufferSize is 3584.
     */
    public synchronized void init(final Context context) {
        this.context = context;

        handler = new Handler(Looper.getMainLooper());

        stereo = false;

        for (final int rate : new int[] { 48000, 44100, 22050, 16000, 11025, 8000 }) {
            int channels = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int bufferSize = AudioRecord.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);

            if (bufferSize > 0) {
                captureAvailable = true;
                sampleRate = rate;
                this.bufferSize = bufferSize;
                break;
            }
        }

        if (!captureAvailable) {
            Log.e(logTag, "unable to determine sample rate and buffer size, audio capture will not run");
        }

        stopRunnable = null;
    }

    /**
     * Acts only on a change, so repeated calls are harmless; the actual start still depends on the
     * suspend and pause flags.
     */
    public synchronized void enableCapture() {
        if (!captureRequested) {
            captureRequested = true;
            updateCapture();
        }
    }

    public synchronized void disableCapture() {
        if (captureRequested) {
            captureRequested = false;
            updateCapture();
        }
    }

    /**
     * Stops immediately rather than through the delayed path. resumeCapture later re-applies the
     * request and suspend flags through updateCapture.
     */
    public synchronized void pauseCapture() {
        if (!pausedForCall) {
            pausedForCall = true;
            stopCapture();
        }
    }

    public synchronized void resumeCapture() {
        if (pausedForCall) {
            pausedForCall = false;
            updateCapture();
        }
    }

    /**
     * Same pattern as pauseCapture, but tracked by a separate flag, so a call and a user
     * suspension must both end before capture resumes.
     */
    public synchronized void suspendCapture() {
        if (!suspendedByUser) {
            suspendedByUser = true;
            stopCapture();
        }
    }

    public synchronized void resumeFromSuspend() {
        if (suspendedByUser) {
            suspendedByUser = false;
            updateCapture();
        }
    }

    /**
     * Both loops end only once stop is set, so a full session ends the thread. Failure to build or
     * initialize the recorder marks capture unavailable and returns without the final stop log.
     */
    private class CaptureRoutine implements Runnable {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void run() {
            AppConfig.logDebug(logTag, "CaptureRoutine started");

            // Gives the thread the audio priority class so reads keep up with the device buffer.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            boolean stop = false;

            while (!stop) {
                try {
                    // Blocks until RECORD_AUDIO is granted. An interrupt here ends the routine
                    // before any recorder exists.
                    PermissionHelper.waitForPermission(context, Manifest.permission.RECORD_AUDIO);
                } catch (final InterruptedException e) {
                    stop = true;
                    continue;
                }

                AudioRecord audioRecord = null;

                try {
                    int channels = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                            channels, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                } catch (final Throwable e) {
                    Log.e(logTag, "unable to start capturing audio", e);
                    captureAvailable = false;
                    return;
                }

                // The constructor can return an object that failed to initialize instead of
                // throwing; that case is also treated as unavailable.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    captureAvailable = false;
                    return;
                }

                AcousticEchoCanceler echoCanceler = null;
                NoiseSuppressor noiseSuppressor = null;
                AutomaticGainControl gainControl = null;

                // Each effect is attached to this recorder's session id so it processes this
                // input. An effect is created only when the platform reports it available, may
                // come back null, and is switched on if it is not already.
                int sessionId = audioRecord.getAudioSessionId();

                if (AcousticEchoCanceler.isAvailable()) {
                    AppConfig.logDebug(logTag, "AcousticEchoCanceler available");

                    echoCanceler = AcousticEchoCanceler.create(sessionId);

                    if (echoCanceler != null && !echoCanceler.getEnabled()) {
                        echoCanceler.setEnabled(true);
                    }
                } else {
                    AppConfig.logDebug(logTag, "AcousticEchoCanceler not available");
                }

                if (NoiseSuppressor.isAvailable()) {
                    AppConfig.logDebug(logTag, "NoiseSuppressor available");

                    noiseSuppressor = NoiseSuppressor.create(sessionId);

                    if (noiseSuppressor != null && !noiseSuppressor.getEnabled()) {
                        noiseSuppressor.setEnabled(true);
                    }
                } else {
                    AppConfig.logDebug(logTag, "NoiseSuppressor not available");
                }

                if (AutomaticGainControl.isAvailable()) {
                    AppConfig.logDebug(logTag, "AutomaticGainControl available");

                    gainControl = AutomaticGainControl.create(sessionId);

                    if (gainControl != null && !gainControl.getEnabled()) {
                        gainControl.setEnabled(true);
                    }
                } else {
                    AppConfig.logDebug(logTag, "AutomaticGainControl not available");
                }

                while (!stop) {
                    // Starting is retried on every pass while the recorder is not recording. A
                    // failure is only logged, and the loop goes on to read.
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        try {
                            audioRecord.startRecording();
                        } catch (final Throwable e) {
                            Log.e(logTag, "unable to start recording", e);
                        }
                    }

                    // A fresh buffer is made for each read. The loop only checks the result for
                    // the three error codes and does not pass the bytes anywhere within this
                    // class.
                    final byte[] audioData = new byte[bufferSize];
                    int readBytes = audioRecord.read(audioData, 0, bufferSize);

                    if (readBytes == AudioRecord.ERROR_INVALID_OPERATION) {
                        Log.e(logTag, "Invalid operation error");
                    } else if (readBytes == AudioRecord.ERROR_BAD_VALUE) {
                        Log.e(logTag, "Bad value error");
                    } else if (readBytes == AudioRecord.ERROR) {
                        Log.e(logTag, "Unknown error");
                    }

                    // Checked after each blocking read, so stopping can wait up to one buffer:
                    // 3584 bytes of 16-bit mono at 44100 Hz is 1792 samples, about 41 ms.
                    // interrupted() also clears the flag.
                    if (Thread.interrupted()) {
                        stop = true;
                    }
                }

                // The recorder is stopped only if it is recording, then released together with
                // each effect that was created.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }

                audioRecord.release();

                if (echoCanceler != null) {
                    echoCanceler.release();
                }

                if (noiseSuppressor != null) {
                    noiseSuppressor.release();
                }

                if (gainControl != null) {
                    gainControl.release();
                }
            }

            Log.d(logTag, "CaptureRoutine stopped");
        }
    }

}
